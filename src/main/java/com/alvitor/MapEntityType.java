/*
 * Each entity type pairs a drawable for its map marker with a string resource for its display
 * name. PENDING is the marker type for a contribution that has not been validated yet.
 */
package com.alvitor;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public enum MapEntityType {
    CHEST(R.drawable.ic_chest, R.string.chest),
    VENDING_MACHINE(R.drawable.ic_vending_machine, R.string.vending_machine),
    PENDING(R.drawable.ic_pending, R.string.pending_contribution);

    private final int resource;
    private final int nameResource;

    MapEntityType(int resource, int nameResource) {
        this.resource = resource;
        this.nameResource = nameResource;
    }

    public int getResource() {
        return resource;
    }

    /**
     * Returns the resolved text of the name, not the resource id.
     */
    public String getNameResource(Context context) {
        return context.getString(nameResource);
    }

    /**
     * Builds the marker icon from the same drawable that getResource returns.
     */
    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(resource);
    }
}
