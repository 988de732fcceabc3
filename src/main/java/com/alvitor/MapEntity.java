package com.alvitor;

import com.google.android.gms.maps.model.Marker;

/**
 * A chest or vending machine on the map. Two entities are equal when they are of the same class
 * and have the same id and type, so a pending contribution never equals a map entity that shares
 * its number.
 */
public class MapEntity {
    private Long id;
    private MapEntityType type;
    private double lat;
    private double lng;
    private User addedBy;
    private String modifiedBy;
    private transient Marker marker;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MapEntityType getType() {
        return type;
    }

    public void setType(MapEntityType type) {
        this.type = type;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public User getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(User addedBy) {
        this.addedBy = addedBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MapEntity other = (MapEntity) o;
        return (id == null ? other.id == null : id.equals(other.id)) && type == other.type;
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (type == null ? 0 : type.hashCode());
    }
}
