// Stand-in for the AMap map SDK's MarkerOptions: what a marker is to show.
package com.amap.api.maps.model;

import java.util.ArrayList;

/**
 * Values are only stored; the stub MapView ignores them and draws each marker as a red dot.
 */
public class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    ArrayList<BitmapDescriptor> icons;
    int period;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icons(ArrayList<BitmapDescriptor> icons) {
        this.icons = icons;
        return this;
    }

    public MarkerOptions period(int period) {
        this.period = period;
        return this;
    }
}
