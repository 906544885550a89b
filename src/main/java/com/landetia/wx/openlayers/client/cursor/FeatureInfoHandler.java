/*
 * Callback interface through which a feature-info fetch is requested for the given bounds.
 */
package com.landetia.wx.openlayers.client.cursor;

public interface FeatureInfoHandler 
{
	void doFetchData(final GetFeatureInfoBounds bounds);
}
