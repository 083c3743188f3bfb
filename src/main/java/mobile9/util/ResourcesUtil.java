/*
 * Resolves a string resource through App's context, set in App.onCreate.
 */
package mobile9.util;

import mobile9.core.App;

public class ResourcesUtil {
    public static String getString(int id) {
        return App.getContext().getString(id);
    }
}
