// Stand-in for Google Maps' Marker: a marker's state on a stand-in GoogleMap; draws nothing.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private final BitmapDescriptor icon;
    private final boolean draggable;
    private final float alpha;
    private final String snippet;
    private LatLng position;
    private String title;
    private boolean visible;

    /** Made by the stand-in GoogleMap.addMarker; map is the map's marker list that remove() leaves. */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        icon = options.icon;
        draggable = options.draggable;
        alpha = options.alpha;
        snippet = options.snippet;
        position = options.position;
        title = options.title;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** No info window is ever drawn, so there is none to hide. */
    public void hideInfoWindow() {
    }

    public void remove() {
        map.remove(this);
    }

    public boolean isDraggable() {
        return draggable;
    }

    public float getAlpha() {
        return alpha;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
