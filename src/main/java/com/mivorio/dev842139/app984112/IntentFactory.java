package com.mivorio.dev842139.app984112;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that the web screens hand links to.
 */
final class IntentFactory {
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev842139.app984112.NAVIGATION_PAGE";

    private IntentFactory() {
    }

    /** Opens the URL in whatever app views it; ActivityNotFoundException reaches the caller. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** An sms: or smsto: link as an ACTION_SENDTO intent; a body= query becomes the sms_body extra. */
    static Intent createIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + (query < 0 ? part : part.substring(0, query))));
        if (query >= 0) {
            for (String pair : part.substring(query + 1).split("&")) {
                if (pair.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(pair.substring(5)));
                }
            }
        }
        return intent;
    }

    /**
     * Opens an app link, mivorio://Screen/page: the host names one of the app's screens, and the
     * path, if any, is the page that screen shows. False when no screen matches or it cannot start.
     */
    static boolean openAppLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        for (String name : LauncherActivity.SCREENS) {
            if (name.equals(screen)) {
                Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
                String page = uri.getPath();
                if (page != null && !page.isEmpty()) {
                    intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
                }
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
