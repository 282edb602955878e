// Stand-in for the help-desk server's in-memory cache.
package com.adventnet.servicedesk.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtil {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }
}
