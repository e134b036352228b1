package com.mivorio.dev842139.app984112;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from, and what is shown of it.
 */
public class AudioItem implements Parcelable {
    /** Where a track plays from; parsed from the screens' track_types arrays. */
    public enum SourceType {
        /** A file under the playlist's asset folder. */
        ASSET,
        /** A remote audio file, which can be cached. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A podcast feed, expanded into its episodes. */
        PODCAST,
        /** A playlist file (m3u or pls), expanded into its entries. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST || this == PLAYLIST;
        }

        /** A type name in any case; an unknown one is REMOTE for a web URI, else ASSET. */
        static SourceType parse(String type, String uri) {
            if (type != null) {
                for (SourceType value : values()) {
                    if (value.name().equalsIgnoreCase(type.trim())) {
                        return value;
                    }
                }
            }
            return isWebUri(uri) ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album = "";
    public String artist = "";
    public String year = "";
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The file name a track URI ends in, without its query. */
    static String fileNameOf(String uri) {
        String name = AudioCacheService.fileNameOf(uri);
        int query = name.indexOf('?');
        return query >= 0 ? name.substring(0, query) : name;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    /** The track's path under assets/, inside the playlist's folder when it has one. */
    String assetPath(String folder) {
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    public boolean hasShareableUri() {
        return !isAsset() && isWebUri(uri);
    }

    public boolean isCacheable() {
        return sourceType == SourceType.REMOTE && isWebUri(uri);
    }

    public boolean isSame(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null
                && uri.equals(other.uri) && sourceType == other.sourceType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(sourceType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
