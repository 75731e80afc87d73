// Stand-in for the AMap map SDK's Marker: one marker kept on the placeholder map until removed.
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Marker {
    private final List<Marker> owner;
    private final View view;
    public final MarkerOptions options;

    public Marker(List<Marker> owner, MarkerOptions options, View view) {
        this.owner = owner;
        this.options = options;
        this.view = view;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
        view.invalidate();
    }
}
