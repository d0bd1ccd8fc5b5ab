// Stand-in for Google Play services analytics (not served with this API by any registry): builders that return a small Map naming the hit type.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final String hitType;

        HitBuilder(String hitType) { this.hitType = hitType; }

        public Map<String, String> build() {
            Map<String, String> map = new HashMap<String, String>();
            // Real builders key this "&t", not "hitType".
            map.put("hitType", hitType);
            return map;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { super("screenview"); }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() { super("appview"); }
    }
}
