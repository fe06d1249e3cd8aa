// Stand-in for the monitoring server's feature tracking: counts the use of each feature.
package com.adventnet.me.opmanager.server.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();
    private final Map<String, Integer> featureUseCount = new ConcurrentHashMap<>();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    public void updateMETrackFeatureDetails(String feature) {
        featureUseCount.merge(feature, 1, Integer::sum);
    }
}
