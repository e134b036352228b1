package com.mivorio.dev842139.app984112;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Prepares a link's URI before it is handed to another app.
 */
final class UriBuilderHelper {
    private UriBuilderHelper() {
    }

    /** The flag is opaque; the URI goes on exactly as it is. */
    static Uri rebuild(Uri uri, int flag) {
        return uri;
    }

    /** An intent: URI becomes the data it carries; any other URI stays as it is. */
    static Uri convert(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            Uri data = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
            if (data != null) {
                return data;
            }
        }
        return uri;
    }
}
