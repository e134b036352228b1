package com.mivorio.dev842139.app984112;

import android.content.Context;

/**
 * The app's name, for the screens' titles and the texts they share.
 */
final class AppTitles {
    private AppTitles() {
    }

    static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
