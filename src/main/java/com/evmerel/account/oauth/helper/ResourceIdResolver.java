/*
 * Looks up resource ids by name at run time in the context's own package, with one method per
 * resource type.
 */
package com.evmerel.account.oauth.helper;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIdResolver {
    private Resources resources;
    private String packageName;

    public ResourceIdResolver(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    public int getLayoutId(String layoutName) {
        // getIdentifier returns 0 when no resource of that name and type exists, so callers must
        // check for 0 before using the id.
        return resources.getIdentifier(layoutName, "layout", packageName);
    }

    public int getViewId(String viewName) {
        return resources.getIdentifier(viewName, "id", packageName);
    }

    public int getDrawableId(String drawableName) {
        return resources.getIdentifier(drawableName, "drawable", packageName);
    }

    public int getStringId(String stringName) {
        return resources.getIdentifier(stringName, "string", packageName);
    }

}
