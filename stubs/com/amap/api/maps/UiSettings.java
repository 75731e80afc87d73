// Stand-in for the AMap map SDK's UiSettings: the placeholder map has no controls to show.
package com.amap.api.maps;

public class UiSettings {
    boolean scaleControls;
    boolean compass;

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
