package com.landetia.wx.localization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A bundle of texts, created with GWT.create: each method returns the text of its {@link Default}
 * annotation, and {@link #getString(String)} finds the same texts by method name.
 */
public interface StringBundle {

    /**
     * The text a method returns.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Default {
        String value();
    }

    /**
     * @param key a method name of the bundle
     * @return the text of that method, or null when the bundle has no such key
     */
    String getString(String key);
}
