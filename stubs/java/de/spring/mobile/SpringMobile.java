/*
 * Stand-in for the Spring Mobile analytics library, which no package registry serves: commit logs
 * the event and its site and application names instead of posting them.
 */
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {

    private final String site;
    private final String application;

    public SpringMobile(String site, String application, Context context) {
        this.site = site;
        this.application = application;
    }

    public void commit(Map<String, Object> properties) {
        Log.i("SpringMobile", site + "/" + application + " " + properties);
    }
}
