// Stand-in for Google Maps' UiSettings: nothing is drawn, so no zoom controls are shown.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
