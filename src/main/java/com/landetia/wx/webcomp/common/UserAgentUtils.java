package com.landetia.wx.webcomp.common;

import com.google.gwt.user.client.Window;

/**
 * Tells what kind of browser the page runs in.
 */
public final class UserAgentUtils {

    private UserAgentUtils() {
    }

    /**
     * @return true in a phone or tablet browser, as its user agent tells
     */
    public static boolean isMobileView() {
        return Window.Navigator.getUserAgent().matches(".*(Mobi|Android|iPhone|iPad|iPod).*");
    }
}
