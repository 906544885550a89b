package com.landetia.wx.openlayers.client.cursor;

import java.util.List;

/**
 * The values of one layer under the cursor; the widget shows the name as the layer's header.
 */
public class FeatureInfo {

	private final String name;
	private final List<FeatureInfoElement> featureInfoElements;

	public FeatureInfo(String name, List<FeatureInfoElement> featureInfoElements) {
		this.name = name;
		this.featureInfoElements = featureInfoElements;
	}

	public String getName() {
		return name;
	}

	public List<FeatureInfoElement> getFeatureInfoElements() {
		return featureInfoElements;
	}
}
