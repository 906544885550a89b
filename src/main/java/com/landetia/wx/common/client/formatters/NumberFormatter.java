package com.landetia.wx.common.client.formatters;

import com.google.gwt.i18n.client.NumberFormat;

/**
 * Formats numbers with a NumberFormat pattern, such as "0.00".
 */
public class NumberFormatter {

    private final NumberFormat format;

    public NumberFormatter(String pattern) {
        format = NumberFormat.getFormat(pattern);
    }

    public String getFormattedValue(double value) {
        return format.format(value);
    }
}
