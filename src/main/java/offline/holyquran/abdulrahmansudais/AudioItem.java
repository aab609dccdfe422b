/*
 * Describes one playable entry and decides how it is played from its TrackType. parse turns a type
 * word from resources into a TrackType, and guesses from the uri when the word is empty or
 * unknown. The is... predicates combine type and uri, so, for example, a REMOTE item whose uri is
 * not http or https is neither remote nor downloadable. Items travel between screens and the
 * service as Parcelables, with fields written and read in the same fixed order.
 */
package offline.holyquran.abdulrahmansudais;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its {@link #uri} is an asset name (relative to the playlist's audio
 * folder), a file path or a web address, and is also the download cache's key.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as named in a screen's {@code _track_types} string-array:
     * <ul>
     * <li>{@code "asset"}: a file bundled under {@code assets/<audio folder>/};</li>
     * <li>{@code "file"}: a file on the device, by absolute path;</li>
     * <li>{@code "remote"}: an audio file on the web (it can be streamed or downloaded);</li>
     * <li>{@code "stream"}: a live stream on the web;</li>
     * <li>{@code "feed"}: a podcast RSS feed, expanded into its episodes ("remote" items).</li>
     * </ul>
     * An empty or unknown value is guessed from the uri (web address, path or asset name).
     */
    public enum TrackType {
        /**
         * NONE has the empty value and is skipped by parse's name match, so parse gives it only
         * for a missing uri.
         */
        ASSET("asset"), FILE("file"), REMOTE("remote"), STREAM("stream"), FEED("feed"), NONE("");

        public final String value;

        TrackType(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Whether an entry of this kind must be fetched before it gives tracks. */
        public boolean needsFetching() {
            return this == FEED;
        }

        static TrackType parse(String value, String uri) {
            if (value != null) {
                for (TrackType type : values()) {
                    // Case and surrounding spaces are ignored: " Remote " parses to REMOTE.
                    if (type != NONE && type.value.equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            if (uri == null || uri.length() == 0) {
                return NONE;
            }
            if (isWebUri(uri)) {
                return REMOTE;
            }
            return uri.startsWith("/") ? FILE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String pubDate;
    /** Length in seconds; 0 or less when unknown. */
    public int durationSeconds;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // type is never null after construction, which writeToParcel relies on when it calls
        // type.name().
        this.type = type != null ? type : TrackType.NONE;
    }

    /** A placeholder that stands for no track; it is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", null, TrackType.NONE);
    }

    static boolean isWebUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Played from the device: a bundled asset or a file. */
    public boolean isLocal() {
        return type == TrackType.ASSET || type == TrackType.FILE;
    }

    /** A web item: a remote file or a live stream. */
    public boolean isRemote() {
        // Both conditions must hold, so a STREAM with a non-web uri counts as neither remote nor
        // local.
        return (type == TrackType.REMOTE || type == TrackType.STREAM) && isWebUri(uri);
    }

    /** A remote file that can be downloaded to the cache (not a live stream). */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && isWebUri(uri);
    }

    public boolean isPlaceholder() {
        return type == TrackType.NONE;
    }

    public boolean isInvalid() {
        return uri == null || uri.length() == 0 || type == TrackType.NONE;
    }

    public boolean hasWebUri() {
        return isWebUri(uri);
    }

    /** Same kind and uri; false for null. */
    public boolean isSameAs(AudioItem other) {
        // Titles and other metadata are ignored, so the same type and uri compare as the same item
        // even after a retitle.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean sameItems(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's read order exactly: uri, title and
        // description, then the metadata, the duration and the type name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(author);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill uri, title and description in the constructor's parameter
            // order; the null type makes the item NONE until it is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            // Reads back the constant's name written by writeToParcel.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
