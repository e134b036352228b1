package com.mivorio.dev842139.app984112;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote track's own tags (artist, album, year) from its URL and hands them to the
 * callback, or null when it has none.
 */
public class RemoteInfoTask extends InfoTask<String, TrackInfo> {
    private final ResultCallback callback;

    public RemoteInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onResult(info);
    }
}
