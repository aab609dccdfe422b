/*
 * Opens the podcast preferences screen, lays out its list and clicks the first row, a checkbox, to
 * show that the stored player mode moves from STREAM to DOWNLOAD_FIRST.
 */
package offline.holyquran.abdulrahmansudais;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void checkboxSwitchesThePlayerModeToDownloadFirst() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // STREAM is the mode before any choice is made.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getPlayerMode(screen));

        RecyclerView list = ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        // The list creates rows only after a layout pass; row 0 is the download-first checkbox.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        View row = list.getChildAt(0);
        // The title may wrap over several lines rather than being cut to one.
        assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());
        row.performClick();

        assertEquals(PlayerMode.DOWNLOAD_FIRST, PodcastPreferences.getPlayerMode(screen));
    }
}
