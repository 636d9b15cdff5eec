/*
 * Holds one tab's label, activity class and argument bundle; the constructor leaves the content
 * fragment null.
 */
package com.rensatra.tick.Component;

import android.os.Bundle;

public class TabInfo {
    public String label;
    public Class activityClass;
    public Bundle arguments;
    public android.app.Fragment content;

    public TabInfo(String label, Class activityClass, Bundle arguments) {
        this.label = label;
        this.activityClass = activityClass;
        this.arguments = arguments;
    }
}
