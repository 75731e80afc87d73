// Stand-in for the AMap map SDK's Circle: one circle kept on the placeholder map until removed.
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Circle {
    private final List<Circle> owner;
    private final View view;
    public final CircleOptions options;

    public Circle(List<Circle> owner, CircleOptions options, View view) {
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
