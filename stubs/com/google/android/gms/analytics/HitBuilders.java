// Stand-in for Google Analytics for Android (com.google.android.gms.analytics), which no registry serves: builders that turn a hit into the map Tracker.send logs.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mParams = new LinkedHashMap<String, String>();

        public EventBuilder() {
            // Every builder here keys its map with plain words such as type, category and value,
            // unlike the library, whose built maps use Measurement Protocol keys such as &t, &ec,
            // &ea and &utv.
            mParams.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(mParams);
        }
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("type", "screenview");
            return params;
        }
    }

    public static class TimingBuilder {
        private final Map<String, String> mParams = new LinkedHashMap<String, String>();

        public TimingBuilder() {
            mParams.put("type", "timing");
        }

        public TimingBuilder setCategory(String category) {
            mParams.put("category", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            mParams.put("value", Long.toString(value));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            mParams.put("variable", variable);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            mParams.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(mParams);
        }
    }
}
