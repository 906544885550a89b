/*
 * Composite widget that writes three distance strings into table cells bound from its UiBinder
 * template: kilometres, miles and nautical miles. The values arrive already formatted, and the
 * widget does no conversion or rounding. clear() blanks all three cells by passing empty strings.
 */
package com.landetia.wx.openlayers.client.measure;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;

/**
 * Widget displays distance measurements.
 */
public class DistanceLabel extends Composite {
	
	protected static final DistanceLabelResources RES = GWT.create(DistanceLabelResources.class);
	protected static final DistanceLabelResources.DistanceLabelCSS CSS = RES.css();

    interface Binder extends UiBinder<HTMLPanel, DistanceLabel> {}

    private static final Binder BINDER = GWT.create(Binder.class);
    
    @UiField
    TableCellElement measureKilometer;
    
    @UiField
    TableCellElement measureMile;
    
    @UiField  
    TableCellElement measureNauticalMile;
    
    public DistanceLabel() 
    {
    	// The stylesheet is injected before the template is built, so its classes are in the
    	// document when the bound elements appear.
    	CSS.ensureInjected();
        initWidget(BINDER.createAndBindUi(this));
    }
    
    public void clear()
    {
    	setMeasurements("", "", "");
    }

    /**
     * Each string is set as plain text, so any markup in it is displayed literally rather than
     * parsed.
     */
    public void setMeasurements(final String kilometer, final String mile, final String nauticalMile)
    {
    	measureKilometer.setInnerText(kilometer);
    	measureMile.setInnerText(mile);
    	measureNauticalMile.setInnerText(nauticalMile);
    }
}
