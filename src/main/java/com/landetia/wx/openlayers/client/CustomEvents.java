/*
 * Extends the wrapped OpenLayers events object with a register call that also passes a listenToAll
 * flag. The public overload unwraps the target and handler wrappers to their JSObjects, then the
 * native method calls register on the underlying JavaScript object.
 */
package com.landetia.wx.openlayers.client;

import org.gwtopenmaps.openlayers.client.OpenLayersObjectWrapper;
import org.gwtopenmaps.openlayers.client.event.EventHandler;
import org.gwtopenmaps.openlayers.client.event.Events;
import org.gwtopenmaps.openlayers.client.util.JSObject;

/**
 * Provides additional functionality for OpenLayer Events.
 */
public class CustomEvents extends Events {

    public CustomEvents(JSObject jsObject) {
        super(jsObject);
    }

    public void register(String name, OpenLayersObjectWrapper obj, EventHandler eventHandler, boolean listenToAll) {
        register(getJSObject(), name, obj.getJSObject(), eventHandler.getJSObject(), listenToAll);
    }
    
    /**
     * Runs as JavaScript, forwarding all four arguments unchanged to the wrapped object's own
     * register function.
     */
    private static native void register(JSObject jso, String type, JSObject obj, JSObject handler, boolean listenToAll) /*-{
        jso.register(type, obj, handler, listenToAll);
    }-*/;
}
