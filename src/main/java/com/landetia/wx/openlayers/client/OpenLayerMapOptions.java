/*
 * Holds optional map settings as plain fields with a getter and setter each, and does no
 * validation or applying of them. Every boolean starts false and every int starts at zero, except
 * setOpenLayersResourcesPath, which starts true. Callers read these values elsewhere to decide how
 * a map is built.
 */
package com.landetia.wx.openlayers.client;

/**
 * Contains the optional configurations for a map. 
 */
public class OpenLayerMapOptions {

    /**
     * Starts at zero until set, so a caller that never sets it passes zero on.
     */
    private int numberOfZoomLevels;
    private boolean zoomBarEnabled;
    private boolean mousePositionEnabled;
    private boolean scaleEnabled;
    private boolean navToolBarEnabled;
    private boolean layerSwitcherEnabled;
    private boolean datelineSupportEnabled;
    /**
     * Starts at zero until set; no unit or range check is applied here.
     */
    private int mapWidgetHeight;
    /**
     * Initialized to true, so this is the only option that is on unless a caller turns it off.
     */
    private boolean setOpenLayersResourcesPath = true;
    /**
     * Explicitly false, matching the implicit default of the other flags.
     */
    private boolean navigationAlwaysEnabled = false;

    public int getNumberOfZoomLevels() {
        return numberOfZoomLevels;
    }

    public void setNumberOfZoomLevels(int numberOfZoomLevels) {
        this.numberOfZoomLevels = numberOfZoomLevels;
    }

    public boolean isZoomBarEnabled() {
        return zoomBarEnabled;
    }

    public void setZoomBarEnabled(boolean zoomBarEnabled) {
        this.zoomBarEnabled = zoomBarEnabled;
    }

    public boolean isMousePositionEnabled() {
        return mousePositionEnabled;
    }

    public void setMousePositionEnabled(boolean mousePositionEnabled) {
        this.mousePositionEnabled = mousePositionEnabled;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public boolean isNavToolBarEnabled() {
        return navToolBarEnabled;
    }

    public void setNavToolBarEnabled(boolean navToolBarEnabled) {
        this.navToolBarEnabled = navToolBarEnabled;
    }

    public boolean isLayerSwitcherEnabled() {
        return layerSwitcherEnabled;
    }

    public void setLayerSwitcherEnabled(boolean layerSwitcherEnabled) {
        this.layerSwitcherEnabled = layerSwitcherEnabled;
    }

    public int getMapWidgetHeight() {
        return mapWidgetHeight;
    }

    public void setMapWidgetHeight(int mapWidgetHeight) {
        this.mapWidgetHeight = mapWidgetHeight;
    }

    public boolean isDatelineSupportEnabled() {
        return datelineSupportEnabled;
    }

    public void setDatelineSupportEnabled(boolean datelineSupportEnabled) {
        this.datelineSupportEnabled = datelineSupportEnabled;
    }

    public boolean isSetOpenLayersResourcesPath() {
        return setOpenLayersResourcesPath;
    }

    /**
     * The doubled prefix follows from the property name setOpenLayersResourcesPath, giving
     * bean-style accessors isSetOpenLayersResourcesPath and setSetOpenLayersResourcesPath.
     */
    public void setSetOpenLayersResourcesPath(boolean setOpenLayersResourcesPath) {
        this.setOpenLayersResourcesPath = setOpenLayersResourcesPath;
    }

    public boolean isNavigationAlwaysEnabled() {
        return navigationAlwaysEnabled;
    }

    public void setNavigationAlwaysEnabled(boolean navigationAlwaysEnabled) {
        this.navigationAlwaysEnabled = navigationAlwaysEnabled;
    }
}
