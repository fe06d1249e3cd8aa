// Stand-in for the monitoring server's named caches, kept in memory.
package com.adventnet.me.opmanager.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil INSTANCE = new ITOMCacheUtil();
    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return INSTANCE;
    }

    public Object get(String cacheName, Object key) {
        return caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>()).get(key);
    }

    public void put(String cacheName, Object key, Object value) {
        caches.computeIfAbsent(cacheName, name -> new ConcurrentHashMap<>()).put(key, value);
    }
}
