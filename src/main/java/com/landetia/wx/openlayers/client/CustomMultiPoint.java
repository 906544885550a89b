package com.landetia.wx.openlayers.client;

import org.gwtopenmaps.openlayers.client.geometry.MultiPoint;
import org.gwtopenmaps.openlayers.client.util.JSObject;

/**
 * Provides additional functionality for Openlayer MultiPoint.
 */
public class CustomMultiPoint extends MultiPoint {
    
    /**
     * Creates a new {@link CustomMultiPoint} instance from passed JSObject.
     * @param multiPoint The original multiPoint object.
     */
    public static CustomMultiPoint narrowToMultiPoint(JSObject multiPoint) {
        // Null in gives null out, so callers can wrap a geometry that may be absent without
        // checking first.
        return multiPoint == null ? null : new CustomMultiPoint(multiPoint);
    }
    
    protected CustomMultiPoint(JSObject jsObject) {
        super(jsObject);
    }

    /**
     * Remove all points from this MultiPoint object.
     */
    public void removeAllPoints() {
        removeAll(getJSObject());
    }
    
    /**
     * Empties the components array in place, so every other reference to that array sees it empty
     * too; nothing else on the geometry is updated.
     */
    private static native void removeAll(JSObject jso) /*-{
        jso.components.length = 0;
    }-*/;
}
