/*
 * An immutable row of name, value and unit, all set once in the constructor; a FeatureInfo holds a
 * list of these for one layer.
 */
package com.landetia.wx.openlayers.client.cursor;

/**
 * One named value with its unit.
 */
public class FeatureInfoElement {

	private final String name;
	private final String value;
	private final String unit;

	public FeatureInfoElement(String name, String value, String unit) {
		this.name = name;
		this.value = value;
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}
}
