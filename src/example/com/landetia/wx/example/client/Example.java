/*
 * Builds a page-filling map with a street base layer and a transparent WMS overlay, then sets the
 * default extent and the starting view. The overlay is tagged with OVERLAY_ID and carries TIME and
 * DIM_REFERENCE_TIME parameters. answer is registered as the feature info handler: it walks the
 * visible layer ids top-down and pushes one FeatureInfo per recognised layer to the cursor tool
 * widget. exposeToWindow runs last and publishes three map calls as window functions for the page
 * to call.
 */
package com.landetia.wx.example.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RootPanel;
import com.landetia.wx.common.client.formatters.NumberFormatter;
import com.landetia.wx.openlayers.client.MapUtils;
import com.landetia.wx.openlayers.client.OpenLayerMapOptions;
import com.landetia.wx.openlayers.client.OpenLayersMap;
import com.landetia.wx.openlayers.client.cursor.FeatureInfo;
import com.landetia.wx.openlayers.client.cursor.FeatureInfoElement;
import com.landetia.wx.openlayers.client.cursor.GetFeatureInfoBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gwtopenmaps.openlayers.client.LonLat;
import org.gwtopenmaps.openlayers.client.layer.Layer;
import org.gwtopenmaps.openlayers.client.layer.OSM;
import org.gwtopenmaps.openlayers.client.layer.WMS;
import org.gwtopenmaps.openlayers.client.layer.WMSOptions;
import org.gwtopenmaps.openlayers.client.layer.WMSParams;

/**
 * Shows the map the way a caller uses it: a base layer, a timed overlay, a default extent and a
 * feature info handler that answers from the bounds it is given.
 */
public class Example implements EntryPoint {

	/**
	 * Must equal the id given to setReferenceId below, since answer recognises the overlay only by
	 * this string among bounds.getVisibleLayers().
	 */
	private static final String OVERLAY_ID = "overlay";
	/**
	 * Pattern "0.0000" gives four decimals, e.g. 25.0 becomes "25.0000".
	 */
	private static final NumberFormatter DEGREES = new NumberFormatter("0.0000");

	/**
	 * Shared by onModuleLoad and answer; answer only runs after onModuleLoad has assigned it and
	 * registered the handler.
	 */
	private OpenLayersMap map;
	/**
	 * Kept so answer can match the base layer's id among the visible layers.
	 */
	private Layer baseLayer;

	@Override
	public void onModuleLoad() {
		OpenLayerMapOptions options = new OpenLayerMapOptions();
		options.setNavToolBarEnabled(true);
		options.setZoomBarEnabled(true);
		options.setMousePositionEnabled(true);
		options.setScaleEnabled(true);
		options.setLayerSwitcherEnabled(true);
		map = new OpenLayersMap(options);
		map.getWidget().setSize("100%", "100%");
		RootPanel.get().add(map.getWidget());
		// Sized once right after the widget is attached, then again on every window resize below.
		map.onResize();
		Window.addResizeHandler(event -> map.onResize());

		baseLayer = OSM.Mapnik("Mapnik");
		map.getMap().addLayer(baseLayer);
		WMSParams params = new WMSParams();
		params.setLayers("forecast");
		params.setFormat("image/png");
		params.setTransparent(true);
		// answer shows whatever TIME the bounds carry for the overlay's id.
		params.setParameter(MapUtils.TIME_PARAMETER, "2026-12-17T12:00:00Z");
		params.setParameter(MapUtils.DIM_REFERENCE_TIME_PARAMETER, "2026-12-17T00:00:00Z");
		WMSOptions wmsOptions = new WMSOptions();
		wmsOptions.setIsBaseLayer(false);
		// Drawn in the base layer's projection; the map itself defaults to EPSG:4326.
		wmsOptions.setProjection(map.getMap().getProjection());
		// Gives the overlay the map's own maximum extent, so it spans the same area as the base
		// layer.
		wmsOptions.setMaxExtent(map.getMap().getMaxExtent());
		Layer overlay = new WMS("Overlay", "wms", params, wmsOptions);
		// Without this tag the overlay would not match OVERLAY_ID in answer.
		MapUtils.get().setReferenceId(overlay, OVERLAY_ID);
		map.getMap().addLayer(overlay);

		// LonLat takes longitude first: lon 25, lat 60.
		LonLat helsinki = new LonLat(25.0, 60.0);
		// Stored as the extent the reset button returns to, while the next line moves the view
		// there now.
		map.setDefaultExtent(helsinki, 4);
		map.centerAndZoomOnLocation(helsinki, 4);
		map.addFeatureInfoHandler(this::answer);
		exposeToWindow(map);
	}

	private void answer(GetFeatureInfoBounds bounds) {
		// Top layer first, as the map draws them
		List<String> layers = new ArrayList<String>(bounds.getVisibleLayers());
		// Reversing a copy leaves the list inside bounds in map order.
		Collections.reverse(layers);
		for (String id : layers) {
			if (OVERLAY_ID.equals(id)) {
				// The four parts are left, bottom, right and top, in projection units.
				String[] bbox = bounds.getBBOx().split(",");
				double left = Double.parseDouble(bbox[0]);
				double bottom = Double.parseDouble(bbox[1]);
				double right = Double.parseDouble(bbox[2]);
				double top = Double.parseDouble(bbox[3]);
				// Interpolates the pixel across the extent; y counts down from the top, hence top
				// minus. E.g. bbox 0,0,1000,500 on a 1000×500 map at x=250, y=100 gives 250, 400
				// before conversion to WGS84.
				LonLat point = MapUtils.get().toWgs84(new LonLat(
						left + (right - left) * bounds.getX() / bounds.getWidth(),
						top - (top - bottom) * bounds.getY() / bounds.getHeight()),
						bounds.getProjection());
				// Three rows, each with a value, so the popup gets no empty rows.
				List<FeatureInfoElement> values = new ArrayList<FeatureInfoElement>();
				values.add(new FeatureInfoElement("Longitude", DEGREES.getFormattedValue(point.lon()), "\u00B0"));
				values.add(new FeatureInfoElement("Latitude", DEGREES.getFormattedValue(point.lat()), "\u00B0"));
				values.add(new FeatureInfoElement("Time", bounds.getTime(id), "UTC"));
				map.getCursorToolWidget().updateData(new FeatureInfo("Overlay", values));
			} else if (baseLayer.getId().equals(id)) {
				// The base layer gets a header with an empty value list.
				map.getCursorToolWidget().updateData(
						new FeatureInfo("Mapnik", new ArrayList<FeatureInfoElement>()));
			}
		}
	}

	/**
	 * Puts on window the calls the page has no control for.
	 */
	private static native void exposeToWindow(OpenLayersMap map) /*-{
		$wnd.removeAllLayers = $entry(function() {
			map.@com.landetia.wx.openlayers.client.OpenLayersMap::removeAllLayers()();
		});
		$wnd.doDetach = $entry(function() {
			map.@com.landetia.wx.openlayers.client.OpenLayersMap::doDetach()();
		});
		$wnd.centerAndZoomOnLocation = $entry(function(lon, lat, zoom) {
			var location = lon == null ? null
					: @org.gwtopenmaps.openlayers.client.LonLat::new(DD)(lon, lat);
			map.@com.landetia.wx.openlayers.client.OpenLayersMap::centerAndZoomOnLocation(Lorg/gwtopenmaps/openlayers/client/LonLat;I)(location, zoom);
		});
	}-*/;
}
