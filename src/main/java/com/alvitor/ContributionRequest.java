/*
 * Body of a contribution proposal: the signed-in user's id token, the kind of change, the target
 * entity's id and type, and a position. It offers setters only. mapEntityId is a boxed Long, so it
 * can stay null for a new entity.
 */
package com.alvitor;

public class ContributionRequest {
    private String idToken;
    private ContributionType type;
    private Long mapEntityId;
    private MapEntityType mapEntityType;
    private double lat;
    private double lng;

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setType(ContributionType type) {
        this.type = type;
    }

    public void setMapEntityId(Long mapEntityId) {
        this.mapEntityId = mapEntityId;
    }

    public void setMapEntityType(MapEntityType mapEntityType) {
        this.mapEntityType = mapEntityType;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
