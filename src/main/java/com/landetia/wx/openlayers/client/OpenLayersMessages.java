/*
 * Declares the localized map texts as a StringBundle, each method returning one string whose
 * default text is given by its @Default annotation.
 */
package com.landetia.wx.openlayers.client;

import com.landetia.wx.localization.StringBundle;

/**
 * Interface that provides all the localized text displayed among map related views.
 */
public interface OpenLayersMessages extends StringBundle {

    @Default("\u00B0W")
    String degreesWest();

    @Default("\u00B0E")
    String degreesEast();

    @Default("\u00B0N")
    String degreesNorth();

    @Default("\u00B0S")
    String degreesSouth();
    
    @Default("No values")
    String noValues();
    
    @Default("Pan")
    String panButton();
    
    @Default("Zoom to default area")
    String resetExtentButton();
    
    @Default("Measure distance")
    String measureButton();
    
    @Default("Drag and zoom")
    String zoomButton();
    
    @Default("Show values under cursor")
    String cursorButton();

}
