/*
 * Covers Playlist and AudioItem without any UI. It expands a podcast feed served by a throwaway
 * local HTTP server, walks shuffle order, round-trips an item through a Parcel and checks the time
 * formats. expand() starts the server, builds a one-track playlist whose only track is the feed
 * URL with type "feed", and stops the server in finally whether or not the build succeeded.
 */
package offline.holyquran.abdulrahmansudais;

import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three items. The middle one has no enclosure and is expected to be dropped. The first
     * carries every field the test reads, including an itunes duration of 1:02:03.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" "
            + "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The Show</title><link>http://example.com/</link><description>About</description>"
            + "<image><url>http://example.com/i.png</url><title>img</title></image>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 01 Mar 2021 10:00:00 GMT</pubDate>"
            + "<itunes:author>Reader</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://example.com/1.mp3\" type=\"audio/mpeg\" length=\"9\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/2.mp3\"/></item>"
            + "</channel></rss>";

    private static Playlist expand(String path) throws Exception {
        // Port 0 lets the OS choose a free loopback port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            // build() must fetch the feed before it returns, because the server is stopped right
            // after.
            return new Playlist.PlaylistBuilder("Podcast_1613508193_334a25352d/podcast_playlist_3", null)
                    .addTracks(new String[]{url}, new String[]{"t"}, new String[]{"d"}, new String[]{"feed"}).build();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFeedExpandsIntoItsEpisodes() throws Exception {
        Playlist playlist = expand("/feed.xml");

        // Two, not three: the item with no enclosure gives no episode.
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("http://example.com/1.mp3", first.uri);
        assertEquals("One", first.title);
        assertEquals("First", first.description);
        assertEquals("Mon, 01 Mar 2021 10:00:00 GMT", first.pubDate);
        assertEquals("Reader", first.author);
        // 1:02:03 is 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, first.durationSeconds);
        assertTrue(first.isDownloadable());
        assertFalse(first.type.isLiveStream());
        assertEquals("http://example.com/2.mp3", playlist.getItem(1).uri);
        assertEquals("The Show", playlist.title);
        assertEquals("http://example.com/", playlist.link);
        assertEquals("http://example.com/i.png", playlist.imageUrl);
    }

    @Test
    public void aFeedThatCannotBeFetchedBuildsNothing() throws Exception {
        // No context matches "/missing.xml", so the server answers 404, and the builder is
        // expected to return null.
        assertNull(expand("/missing.xml"));
    }

    @Test
    public void shufflePlaysEachTrackOnceBeforeRepeating() {
        // Empty title, description and type arrays are accepted alongside four files.
        Playlist playlist = new Playlist.PlaylistBuilder("a/b", null).addTracks(
                new String[]{"1.mp3", "2.mp3", "3.mp3", "4.mp3"}, new String[0], new String[0], new String[0]).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Starting at index 2, which counts as already played.
        playlist.setCurrentIndex(2);
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(2);
        // Each advance must land on an index not yet played. With four tracks that means three
        // advances before advance returns false.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, seen.size());
        // Going back must return to a track that was already played.
        playlist.moveToPrevious();
        assertTrue(seen.contains(playlist.getCurrentIndex()));
    }

    @Test
    public void itemsSurviveAParcel() {
        AudioItem item = new AudioItem("http://example.com/s", "Live", null, AudioItem.TrackType.STREAM);
        item.durationSeconds = 5;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so the read starts at the first written byte.
        parcel.setDataPosition(0);

        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy.isSameAs(item));
        assertTrue(copy.type.isLiveStream());
        assertEquals(5, copy.durationSeconds);
        assertFalse(AudioItem.sameItems(AudioItem.empty(), item));
    }

    @Test
    public void timesAreMinutesAndSecondsFromAnHourOnHours() {
        // A negative time shows as "0:00". 65999 ms is truncated to 65 s, shown as "1:05". 3723 s
        // reaches an hour, so it adds an hours field.
        assertEquals("0:00", TimeFormatter.formatMillis(-1));
        assertEquals("1:05", TimeFormatter.formatMillis(65999));
        assertEquals("1:02:03", TimeFormatter.formatSeconds(3723));
    }
}
