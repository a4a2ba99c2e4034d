/*
 * Stand-in for the host platform's resource manager: no resource files, so the default text is
 * returned, formatted with the arguments when there are any.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String resource, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
