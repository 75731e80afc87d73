// Stand-in for the AMap map SDK's AMap: keeps the map type, camera, markers and circles that the
// app sets, for the placeholder MapView to show.
package com.amap.api.maps;

import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    final List<Marker> markers = new ArrayList<Marker>();
    final List<Circle> circles = new ArrayList<Circle>();
    int mapType = MAP_TYPE_NORMAL;
    CameraUpdate camera;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();

    AMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    /**
     * Unlike the real SDK, which places a marker at its position, this stub only stores it, and
     * MapView draws every marker at its centre.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options, view);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options, view);
        view.invalidate();
        return circle;
    }
}
