/*
 * Shows feature-info values for each layer in a FlexTable that is rebuilt from scratch on every
 * change. Callers pass results to updateData, which stores them by layer name in layerData, finds
 * the widest layer's value count and calls updateTable. setActive and triggerClear empty that map.
 * Each layer gets a header row, then label/value row pairs holding up to three non-empty values,
 * or a single no-values row. An optional UpdatedHandler is notified after each update.
 */
package com.landetia.wx.openlayers.client.cursor;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Label;
import com.landetia.wx.common.client.util.StringUtils;
import com.landetia.wx.openlayers.client.OpenLayersMessages;

import java.util.HashMap;
import java.util.Map;

public class CursorToolWidget extends Composite {

	public static final OpenLayersMessages MESSAGES = GWT.create(OpenLayersMessages.class);
	protected static final CursorToolResources RES = GWT.create(CursorToolResources.class);
	protected static final CursorToolResources.CursorToolCSS CSS = RES.css();
	
	protected boolean active = false;
	public boolean isActive()
	{
		return active;
	}
	/**
	 * The map is cleared and the table rebuilt from it on every call, so toggling the flag in
	 * either direction leaves the table empty.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
		triggerClear();
		updateTable(0);
	}
	
    interface Binder extends UiBinder<HTMLPanel, CursorToolWidget> {}
    
    private UpdatedHandler updatedHandler;

    private static final Binder BINDER = GWT.create(Binder.class);

    @UiField
    FlexTable table;
    

	protected Map<String, FeatureInfo> layerData = new HashMap<String, FeatureInfo>();

	public CursorToolWidget() 
	{
		CSS.ensureInjected();
		initWidget(BINDER.createAndBindUi(this));
	}
	
	public void setUpdatedHandler(UpdatedHandler updatedHandler)
	{
		this.updatedHandler = updatedHandler;
	}
	    
    public void triggerClear()
    {
    	layerData.clear();
    }

    /**
     * Results are stored by name, so a second result for the same layer replaces the first instead
     * of adding another block of rows. Example: layers with 2 and 5 non-empty values give a width
     * of 5, which becomes the colspan of the header cells.
     */
    public void updateData(final FeatureInfo featureInfo)
    {
		// Store the values first
		layerData.put(featureInfo.getName(), featureInfo);
		
		// Find the largest value count of all layers
		int width = 0;
		for (final FeatureInfo featureData : layerData.values())
		{
			if (width < valueCountFor(featureData))
			{
				width = valueCountFor(featureData);
			}
		}		
		// Update table with new values
		updateTable(width);
		
		if (updatedHandler != null)
		{
			updatedHandler.onUpdate();
		}
    }
    
    /**
     * Rows are numbered in sequence across all layers, in the HashMap's iteration order, which
     * need not match the order in which layers were added.
     */
    protected void updateTable(final int valueCount)
    {
    	// Remove all rows before rebuilding the table
    	table.removeAllRows();
    	
    	int rowCount = 0;
    	for (final FeatureInfo featureInfo : layerData.values())
    	{
    		// Layer Name
            Label label = new Label(featureInfo.getName());
            label.addStyleName(CSS.headerLabel());
            table.setWidget(rowCount, 0, label);
            table.getFlexCellFormatter().getElement(rowCount, 0).setPropertyInt("colspan", valueCount);
            rowCount++;
            
            // Values
            //     There are values, display them
            if (valueCountFor(featureInfo) != 0)
            {				            	
            	// tdCount is the column within the current pair: the label goes on rowCount and
            	// its value on rowCount + 1.
            	int tdCount = 0;
                for (final FeatureInfoElement pointData : featureInfo.getFeatureInfoElements()) 
                {
                	// Do not list those without values
    				if (pointData.getValue() != null && !pointData.getValue().equals("")) 
    				{
    					// Labels
        				table.setText(rowCount, tdCount, StringUtils.getI18nName(pointData.getName(), MESSAGES));
        				table.getFlexCellFormatter().addStyleName(rowCount, tdCount, CSS.elementName());
        				// Values
        				table.setText(rowCount + 1, tdCount, pointData.getValue() + " " + StringUtils.getI18nName(pointData.getUnit(), MESSAGES));

        				// Three values per row pair; then move to the next pair
        				if (++tdCount == 3)
        				{
        					// Example: 7 non-empty values fill columns 0-2, then 0-2, then 0,
        					// which uses six rows after the header.
        					rowCount += 2;
        					tdCount = 0;
        				}
    				}
				}
                
    			// Move past the label and value rows of a partly filled pair
    			if (tdCount > 0)
    			{
    				// Without this step, the next layer's header would overwrite the label row of
    				// the last partial pair.
    				rowCount += 2;
    			}
    		}
            //     There are no values
            else
            {
            	table.setText(rowCount, 0, MESSAGES.noValues());
            	table.getFlexCellFormatter().getElement(rowCount, 0).setPropertyInt("colspan", valueCount);
            	rowCount++;
            }
    	}
    }

    /**
     * Applies the same null-or-empty test as updateTable, so the computed width matches the cells
     * that are actually rendered.
     */
    protected int valueCountFor(final FeatureInfo featureInfo)
    {
    	int values = 0;
		// Count the number of values for the item
		for (final FeatureInfoElement pointData : featureInfo.getFeatureInfoElements()) 
		{
			if (pointData.getValue() != null && !pointData.getValue().equals("")) 
			{
				values++;
			}
		}		
		return values;
    }

	public interface UpdatedHandler extends EventHandler 
	{
		void onUpdate();
	}
}
