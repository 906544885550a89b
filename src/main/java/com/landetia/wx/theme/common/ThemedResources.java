package com.landetia.wx.theme.common;

import com.google.gwt.resources.client.ClientBundle;

/**
 * A bundle whose stylesheet follows the theme; extending bundles give css() its sources.
 */
public interface ThemedResources extends ClientBundle {

    ThemeBasedCss css();
}
