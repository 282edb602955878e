// Stand-in for the help-desk server: its resource bundle (SDResources.properties), in the request's locale.
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        Locale locale = request != null && request.getLocale() != null ? request.getLocale() : Locale.getDefault();
        bundle = ResourceBundle.getBundle("SDResources", locale);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    public String getString(String key, Object[] args) {
        return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
    }
}
