package com.landetia.wx.openlayers.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.ScriptInjector;
import com.google.gwt.user.client.DOM;

import java.util.ArrayList;
import java.util.List;

import org.gwtopenmaps.openlayers.client.Bounds;
import org.gwtopenmaps.openlayers.client.LonLat;
import org.gwtopenmaps.openlayers.client.Map;
import org.gwtopenmaps.openlayers.client.MapOptions;
import org.gwtopenmaps.openlayers.client.OpenLayers;
import org.gwtopenmaps.openlayers.client.Pixel;
import org.gwtopenmaps.openlayers.client.Projection;
import org.gwtopenmaps.openlayers.client.geometry.Point;
import org.gwtopenmaps.openlayers.client.layer.Layer;
import org.gwtopenmaps.openlayers.client.util.JObjectArray;
import org.gwtopenmaps.openlayers.client.util.JSObject;

/**
 * Wrapper class for embedding Open Layers map and using JavaScript library from Java.
 */
public class MapUtils {

    /** Native JavaScript EPSG 4326 (WGS84 projection) */
    public static final String EPSG_4326 = "EPSG:4326"; // NOI18N
    /** Native JavaScript EPSG 900913 (Google Mercator projection) */
    public static final String EPSG_900913 = "EPSG:900913"; // NOI18N
    /** Parameter name for time */
    public static final String TIME_PARAMETER = "TIME"; // NOI18N
    /** Parameter name for start time in forecast case. */
    public static final String DIM_REFERENCE_TIME_PARAMETER = "DIM_REFERENCE_TIME"; // NOI18N

    /**
     * Created lazily by get(); set() can replace it, and setting null makes the next get() build a
     * new instance.
     */
    private static MapUtils mapUtilsInstance;

    public static MapUtils get() {
        synchronized (MapUtils.class) {
            if (mapUtilsInstance == null) {
                mapUtilsInstance = new MapUtils();
            }
        }
        return mapUtilsInstance;
    }

    public static void set(MapUtils instance) {
        synchronized (MapUtils.class) {
            mapUtilsInstance = instance;
        }
    }

    private MapUtils() {
        // to avoid direct instantiations
    }

    /**
     * Order matters: the image error color is written into $wnd.OpenLayers.Util, which exists only
     * after the library has been injected.
     */
    public void initialize() {
        injectOpenLayerJsLibraries();
        configureDefaultImageErrorColor();
    }

    /**
     * Inject the needed Open Layers JS libraries
     */
    public void injectOpenLayerJsLibraries() {
        // Skipping when already present keeps repeated calls from running the library again. It is
        // injected into the top window, which is where the $wnd references in the native methods
        // look.
        if (!isOpenLayerJsAvailable()) {

            // inject OpenLayers.js in the top window.
            ScriptInjector.fromString(OpenLayersResources.INSTANCE.openLayersJs().getText())
                          .setWindow(ScriptInjector.TOP_WINDOW)
                          .inject();
            // Util.js is added only when running as client code, because GWT.isClient() is false
            // outside the browser.
            if (GWT.isClient()) {
                // Inject OpenLayers Util.js as a script file
                org.gwtopenmaps.openlayers.client.ScriptInjector.injectResourceScriptAsFile(OpenLayers.Scripts.INSTANCE.scriptUtil().getText());
            }
        }
    }

    /**
     * Check if Open Layer JS library is already injected within browser window
     * @return true when injected.
     */
    public native boolean isOpenLayerJsAvailable() /*-{
        return !!$wnd.OpenLayers;
    }-*/;

    /**
     * Inject the needed Open Street Map JS libraries
     */
    public void injectOSMJsLibraries() {
        if (!isOSMJsAvailable()) {
            // inject OpenStreetMap.js in the top window.
            ScriptInjector.fromString(OpenLayersResources.INSTANCE.openStreetMapJs().getText())
                          .setWindow(ScriptInjector.TOP_WINDOW)
                          .inject();
        }
    }

    /**
     * Check if OSM JS library is already injected within browser window
     * @return true when injected.
     */
    public native boolean isOSMJsAvailable() /*-{
        return !!($wnd.OpenLayers && $wnd.OpenLayers.Layer && $wnd.OpenLayers.Layer.OSM
                && $wnd.OpenLayers.Layer.OSM.Mapnik);
    }-*/;

    /**
     * Set the OpenLayers Resources Path
     *
     * @param openLayersResourcesPath The OpenLayers Resources Path
     *
     */
    public native void setOpenLayersResourcesPath(String openLayersResourcesPath) /*-{
        $wnd.OpenLayers._getScriptLocation = function() {
            return openLayersResourcesPath;
        };
    }-*/;

    /**
     * Create basic {@link MapOptions}.
     * @return basic {@link MapOptions} with collection of controls.
     */
    public MapOptions makeBasicOptions() {
        // Create basic options
        MapOptions mapOptions = new MapOptions();
        // With eight levels, the zoomToMaxExtent options list below holds indices 0 to 9, which is
        // more than there are levels.
        mapOptions.setNumZoomLevels(8);

        //Set Controllers
        JSObject controlArray = makeControls().cast();
        // Only Navigation and Attribution are added; every other control has to be added by the
        // caller.
        mapOptions.setControls(JObjectArray.narrowToJObjectArray(controlArray));

        // Disable zoomMethod
        mapOptions.getJSObject().setProperty("zoomMethod", (String)null);

        return mapOptions;
    }

    /**
     * Set the "zoomToMaxExtent" property to invoke
     * the OL zoomToMaxExtent function internally with correct
     * additional parameter name
     *
     * @param options the MapOptions
     * @param bounds the bounds to zoom to
     */
    public void setZoomToMaxExtent(MapOptions options, Bounds bounds) {
        // The function object carries the centre of bounds plus a fixed zoom list. For example,
        // left -10, bottom 40, width 20, height 10 gives x 0, y 45.
        JSObject zoomToMaxExtentFunction = getZoomToMaxExtentFunction(bounds.getJSObject());
        options.getJSObject().setProperty("zoomToMaxExtent", zoomToMaxExtentFunction);
    }

    public native JavaScriptObject makeControls() /*-{
        var controls = [];
        controls.push(new $wnd.OpenLayers.Control.Navigation());
        controls.push(new $wnd.OpenLayers.Control.Attribution());
        return controls;
    }-*/;

    /**
     * Configure default image error color.
     */
    public native void configureDefaultImageErrorColor() /*-{
        $wnd.OpenLayers.Util.onImageLoadErrorColor = "transparent";
    }-*/;

    /**
     * Function executed when user zoom to max extent.
     * @return OL Event callback function for zoomToMaxExtent.
     */
    private native JSObject getZoomToMaxExtentFunction(JSObject bounds) /*-{
        var rv = function () {
        };
        rv.x = bounds.getWidth() / 2 + bounds.getLeft();
        rv.y = bounds.getHeight() / 2 + bounds.getBottom();
        rv.options = [0, 1, 2, 3, 4, 5, 6, 7, 8, 9];
        return rv;
    }-*/;

    /**
     * Get the page position, in pixels, of the map viewport's top-left corner.
     * @param map - Map instance.
     * @return {@link Pixel} of current map.
     */
    public Pixel mapOffset(Map map) {
        return Pixel.narrowToPixel(nativeMapOffset(map.getJSObject()));
    }

    private native JSObject nativeMapOffset(JSObject map) /*-{
        var position = $wnd.OpenLayers.Util.pagePosition(map.viewPortDiv);
        return new $wnd.OpenLayers.Pixel(Math.round(position[0]), Math.round(position[1]));
    }-*/;

    /**
     * Check if zoom box handler is active.
     * @return true if active.
     */
    public boolean isZoomBoxActive() {
        // Any element in the document with id "zoomBox" counts as an active zoom box.
        return DOM.getElementById("zoomBox") != null;
    }

    /**
     * Calculate array of Point regularly spaced along a great circle, which
     * passes through all the given points.
     *
     * @param startPoint
     * @param endPoint
     * @param distance In km.
     * @param nbPoints number of points calculated between startPoint and endPoint.
     * @return List of point on great circle.
     */
    public List<Point> greatCirclePoints(Point startPoint, Point endPoint, double distance, int nbPoints) {

        List<Point> points = new ArrayList<Point>();
        // Converts km to nautical miles, then to degrees of arc (one nautical mile is one arc
        // minute), then to radians. For example, 111.12 km gives 60 nm, 1 degree, about 0.01745
        // rad.
        double d = (distance * 0.5399568) / 60;
        d = d * Math.PI / 180;

        // Loops from 1 to nbPoints - 1, so both end points are left out and nbPoints - 1 points
        // are returned; nbPoints of 1 or less returns an empty list.
        for (int i = 1; i < nbPoints; i++) {
            double a = 1.0 * i / nbPoints;
            // These are spherical interpolation weights. A distance of 0 makes sin(d) zero, so
            // every coordinate comes out NaN.
            double A = Math.sin((1 - a) * d) / Math.sin(d);
            double B = Math.sin(a * d) / Math.sin(d);
            // X is read as longitude and Y as latitude, both in degrees, to build a point on the
            // unit sphere.
            double xm = A * Math.cos(startPoint.getY() * Math.PI / 180.0) * Math.cos(startPoint.getX() * Math.PI / 180.0)
                    + B * Math.cos(endPoint.getY() * Math.PI / 180.0) * Math.cos(endPoint.getX() * Math.PI / 180.0);
            double ym = A * Math.cos(startPoint.getY() * Math.PI / 180.0) * Math.sin(startPoint.getX() * Math.PI / 180.0)
                    + B * Math.cos(endPoint.getY() * Math.PI / 180.0) * Math.sin(endPoint.getX() * Math.PI / 180.0);
            double zm = A * Math.sin(startPoint.getY() * Math.PI / 180.0)
                    + B * Math.sin(endPoint.getY() * Math.PI / 180.0);
            double lat = Math.atan2(zm, Math.sqrt(Math.pow(xm, 2) + Math.pow(ym, 2))) * 180.0 / Math.PI;
            // atan2 keeps longitude within -180 to 180 even when the path crosses the dateline.
            double lon = Math.atan2(ym, xm) * 180.0 / Math.PI;
            Point p = new Point(lon, lat);
            points.add(p);
        }
        return points;
    }

    /**
     * Haversine formula on degree inputs, with the result in km. For example, 1 degree of latitude
     * difference gives about 111.19 km.
     */
    public double greatCircleDistance(LonLat p1, LonLat p2) {

        double R = 6371.0; // radius of earth
        double dLat = Math.toRadians(p2.lat() - p1.lat());
        double dLon = Math.toRadians(p2.lon() - p1.lon());
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(Math.toRadians(p1.lat())) * Math.cos(Math.toRadians(p2.lat())) * Math.sin(dLon / 2.0)
                        * Math.sin(dLon / 2.0);
        double c = 2.0 * Math.asin(Math.sqrt(a));
        return R * c;
    }

    /**
     * Check if two points are the same.
     * @param p1 First {@link Point}.
     * @param p2 Second {@link Point}.
     * @return true if same.
     */
    public boolean areSame(Point p1, Point p2) {

        // the error is bigger at lower zoom.
        // 1e-5 ~= 1 meter error at max zoom 
        double epsilon = 1e-5;
        double dX = Math.abs(p1.getX() - p2.getX());
        double dY = Math.abs(p1.getY() - p2.getY());
        // Each axis is checked on its own with a strict limit, so a difference of exactly 1e-5
        // counts as different.
        return dX < epsilon && dY < epsilon;
    }

    /**
     * Get the value of the passed parameter for the current layer.
     * @param layerJsObject JavaScript object for Layer
     * @param parameterName parameter name to search for.
     * @return the parameter value for the passed name, null if not found.
     */
    public native String getParameterFromLayer(JSObject layerJsObject, String parameterName) /*-{
        if (layerJsObject && layerJsObject.params) {
            return layerJsObject.params[parameterName];
        } else if (layerJsObject && layerJsObject.forecasted) {
            return layerJsObject.forecasted.timeName;
        } else {
            return null;
        }
    }-*/;

    /**
     * Get TIME request query parameter for the current layer.
     * @param layer the {@link Layer} instance.
     * @return TIME parameter value.
     */
    public String getTimeParameter(Layer layer) {
        // For a layer with no params but with forecasted, both time getters return
        // forecasted.timeName whatever name is asked for; a layer with params and no such key
        // returns no value.
        return getParameterFromLayer(layer.getJSObject(), TIME_PARAMETER);
    }

    /**
     * Get DIM_REFERENCE_TIME request query parameter for the current layer.
     * @param layer the {@link Layer} instance.
     * @return DIM_REFERENCE_TIME parameter value.
     */
    public String getDimReferenceTimeParameter(Layer layer) {
        return getParameterFromLayer(layer.getJSObject(), DIM_REFERENCE_TIME_PARAMETER);
    }

    public void setDisplay(Layer layer, boolean display) {
        setDisplay(layer.getJSObject(), display);
    }

    native void setDisplay(JSObject layerJavaScriptObject, boolean display) /*-{
        layerJavaScriptObject.display(display);
    }-*/;

    native boolean isDisplayed(JSObject layerJavaScriptObject) /*-{
        return layerJavaScriptObject.getVisibility();
    }-*/;

    public boolean isDisplayed(Layer layer) {
        return isDisplayed(layer.getJSObject());
    }

    /**
     * Stored as a plain property on the layer's JavaScript object; getReferenceId falls back to
     * the layer id when the property is unset.
     */
    static final String LAYER_REFERENCE_ID_VAR = "vaiReferenceId"; // NOI18N
    public void setReferenceId(Layer layer, String id) {
        layer.getJSObject().setProperty(LAYER_REFERENCE_ID_VAR, id);
    }

    public String getReferenceId(Layer layer) {
        // Setting a null id makes this take the fallback to layer.getId().
        if (layer.getJSObject().getProperty(LAYER_REFERENCE_ID_VAR) != null) {
            return layer.getJSObject().getPropertyAsString(LAYER_REFERENCE_ID_VAR);
        } else {
            return layer.getId();
        }
    }

    /**
     * Convert Point to LonLat.
     * @param point
     * @return
     */
    public LonLat getLonLatFromPoint(Point point) {
        // Coordinates are copied as they are, with no projection change; the same holds for the
        // reverse conversion.
        return new LonLat(point.getX(), point.getY());
    }

    /**
     * Convert LonLat to Point.
     * @param lonLat
     * @return
     */
    public Point getPointFromLonLat(LonLat lonLat) {
        return new Point(lonLat.lon(), lonLat.lat());
    }

    /**
     * Utility method to clone LonLat.
     * @param original LonLat to copy.
     * @return deep copy of passed LonLat.
     */
    public LonLat clone(LonLat original) {
        return new LonLat(original.lon(), original.lat());
    }

    /**
     * Built on first use and cached per instance, without any locking.
     */
    private Projection wgs84Projection;

    public Projection getWgs84Projection() {
        if (wgs84Projection == null) {
            wgs84Projection = new Projection(EPSG_4326);
        }
        return wgs84Projection;
    }

    public boolean isWgs84(String srsName) {
        // The match ignores case, so "epsg:4326" counts as WGS84; a null srsName gives false.
        return getWgs84Projection().getProjectionCode().equalsIgnoreCase(srsName);
    }

    /**
     * Transform from source projection to WGS84.
     * @param lonLat longitude latitude as {@link LonLat}
     * @param srsName source projection to transform.
     * @return result is returned in a new {@link LonLat} object.
     */
    public LonLat toWgs84(LonLat lonLat, String srsName) {
        // Cloning first leaves the caller's LonLat untouched, because transform changes result in
        // place.
        LonLat result = clone(lonLat);
        if (!isWgs84(srsName)) {
            result.transform(srsName, getWgs84Projection().getProjectionCode());
        }
        return result;
    }

    /**
     * Transform from WGS84 to given projection.
     * @param wgs84LonLat {@link LonLat} in WGS84 projection.
     * @param srsName destination projection.
     * @return {@link LonLat} transformed can not be null.
     */
    public LonLat fromWgs84(LonLat wgs84LonLat, String srsName) {
        // Cloned for the same reason, so the input stays in WGS84.
        LonLat result = clone(wgs84LonLat);
        if (!isWgs84(srsName)) {
            result.transform(getWgs84Projection().getProjectionCode(), srsName);
        }
        return result;
    }
}
