package platform;

import android.content.Context;

/**
 * Resources looked up by name in the app's own package.
 */
public class CommonTool {
    /**
     * 0 when the package has no such resource.
     */
    public static int getID(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
