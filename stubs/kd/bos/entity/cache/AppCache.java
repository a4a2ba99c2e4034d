/*
 * Stand-in for the host platform's application cache. Its values are settings: the system
 * property appcache.APP.KEY holds the value of KEY in the cache of APP.
 */
package kd.bos.entity.cache;

public final class AppCache {

    private final String appId;

    private AppCache(String appId) {
        this.appId = appId;
    }

    public static AppCache get(String appId) {
        return new AppCache(appId);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(System.getProperty("appcache." + appId + "." + key));
    }
}
