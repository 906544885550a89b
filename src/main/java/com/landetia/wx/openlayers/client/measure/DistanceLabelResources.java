/*
 * GWT client bundle that supplies DistanceLabel's stylesheet. css() loads DistanceLabel.css, and
 * the nested interface names the four classes that file must define.
 */
package com.landetia.wx.openlayers.client.measure;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

/**
 * Resources for Distance Label.
 */
public interface DistanceLabelResources extends ClientBundle 
{
	@Source("DistanceLabel.css")
	public DistanceLabelCSS css();
	
	/**
	 * CSS class.
	 */
	public interface DistanceLabelCSS extends CssResource 
	{
		String unit();
		String measure();
		String table();
		String text();
	}
}
