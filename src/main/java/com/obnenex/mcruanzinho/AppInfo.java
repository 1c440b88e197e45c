package com.obnenex.mcruanzinho;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    /** The string id of the application's label, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        if (nameResId != 0)
            return context.getString(nameResId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
