package com.landetia.wx.openlayers.client.cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a feature info query needs: the queried pixel, the map size, extent (BBOX) and
 * projection, and the displayed layers by reference id with their TIME and DIM_REFERENCE_TIME.
 */
public class GetFeatureInfoBounds {

	private int x;
	private int y;
	private int width;
	private int height;
	private String bbox;
	private String projection;
	private final List<String> visibleLayers = new ArrayList<String>();
	private final Map<String, String> times = new HashMap<String, String>();
	private final Map<String, String> referenceTimes = new HashMap<String, String>();

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the map extent as "left,bottom,right,top" in projection units
	 */
	public String getBBOx() {
		return bbox;
	}

	public void setBBOx(String bbox) {
		this.bbox = bbox;
	}

	public String getProjection() {
		return projection;
	}

	public void setProjection(String projection) {
		this.projection = projection;
	}

	/**
	 * @return the reference ids of the displayed layers, in map order
	 */
	public List<String> getVisibleLayers() {
		return visibleLayers;
	}

	public void setLayerVisible(String referenceId) {
		visibleLayers.add(referenceId);
	}

	/**
	 * @return the layer's TIME, or null when it has none
	 */
	public String getTime(String referenceId) {
		return times.get(referenceId);
	}

	public void addTime(String referenceId, String time) {
		times.put(referenceId, time);
	}

	/**
	 * @return the layer's DIM_REFERENCE_TIME, or null when it has none
	 */
	public String getReferenceTime(String referenceId) {
		return referenceTimes.get(referenceId);
	}

	public void addReferenceTime(String referenceId, String referenceTime) {
		referenceTimes.put(referenceId, referenceTime);
	}
}
