package com.landetia.wx.theme.common;

import com.google.gwt.resources.client.CssResource;

/**
 * The theme's shared stylesheet, ThemeBasedCss.css, which themed stylesheets merge in first.
 */
public interface ThemeBasedCss extends CssResource {
}
