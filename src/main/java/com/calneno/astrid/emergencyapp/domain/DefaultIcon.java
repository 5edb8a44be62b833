package com.calneno.astrid.emergencyapp.domain;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An icon bundled with the app: the path "local_id_<name>" names the drawable resource <name>.
 * Nothing is stored on disk, so nothing is downloaded for it.
 */
public class DefaultIcon extends Icon {

    private static final String LOCAL_ID_PREFIX = "local_id_";

    public DefaultIcon(String path) {
        super(path, path, null, null);
    }

    /**
     * Resolves the drawable named by the path without "local_id_", as IconService.getDefaultIcon
     * does; null when there is no such drawable. The size limit is not used: callers set the
     * bounds.
     */
    @Override
    public Drawable getDrawable(Context context, Integer maxSize) {
        String name = getImageURI().replace(LOCAL_ID_PREFIX, "");
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resourceId != 0) {
            return context.getResources().getDrawable(resourceId);
        }
        return null;
    }
}
