package com.landetia.wx.common.client.util;

import com.landetia.wx.localization.StringBundle;

/**
 * String helpers for client code.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the bundle's text for the given name where the bundle has that key, else the name
     *         as it came
     */
    public static String getI18nName(String name, StringBundle bundle) {
        String text = bundle.getString(name);
        return text == null ? name : text;
    }
}
