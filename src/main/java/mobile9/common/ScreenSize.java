/*
 * Returns the display width in pixels from the system resources.
 */
package mobile9.common;

import android.content.res.Resources;

public class ScreenSize {
    public static int getWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
