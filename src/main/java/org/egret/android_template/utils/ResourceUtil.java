/*
 * Looks up resource ids by name in the app's own package, as a layout or as a view id;
 * getIdentifier gives 0 when no resource of that name and type exists.
 */
package org.egret.android_template.utils;

import android.content.Context;

/**
 * 按名字查找本应用包里的资源 id
 */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getResourceId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
