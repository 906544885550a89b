package com.landetia.wx.openlayers.client;

import com.landetia.wx.theme.common.ThemeBasedCss;

/**
 * CSS for map extensions within this project. 
 */
public interface OpenLayersMapCss extends ThemeBasedCss {

    /**
     * Each method name must match a class selector in the bundled stylesheets.
     */
    String toolbarButton();
    
    String distancePopup();
    
}
