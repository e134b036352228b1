package com.mivorio.dev842139.app984112;

import android.net.Uri;

/**
 * Tells what kind of link a URI is, and how to show it in a message.
 */
final class UrlChecker {
    private static final int DISPLAY_LENGTH = 40;

    private UrlChecker() {
    }

    /** The app's own links, which the web screens route to IntentFactory.openAppLink. */
    static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Host and path, or the scheme-specific part where there is no host. */
    static String getDisplayUrl(Uri uri) {
        String host = uri.getHost();
        if (host == null) {
            return uri.getSchemeSpecificPart();
        }
        String path = uri.getPath();
        return path == null ? host : host + path;
    }

    static String formatDisplayUrl(String url) {
        if (url == null || url.length() <= DISPLAY_LENGTH) {
            return url;
        }
        return url.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }

    /** A dialable tel: URI: the number without "//" or white space. */
    static Uri normalizeUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            return uri;
        }
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.fromParts("tel", number.replaceAll("\\s", ""), null);
    }
}
