/*
 * Stand-in for Google Analytics' HitBuilders: each builder collects its hit's parameters into the map
 * that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The real HitBuilders offers more than this stub, for example a public set(String, String) on
 * every builder and an EventBuilder(category, action) constructor with setValue; only the members
 * shown here exist in this stub.
 */
public class HitBuilders {

    @SuppressWarnings("unchecked")
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<String, String>();

        HitBuilder(String type) {
            map.put("&t", type);
        }

        T put(String key, String value) {
            map.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return put("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            return put("&sn", network);
        }

        public SocialBuilder setAction(String action) {
            return put("&sa", action);
        }

        public SocialBuilder setTarget(String target) {
            return put("&st", target);
        }
    }
}
