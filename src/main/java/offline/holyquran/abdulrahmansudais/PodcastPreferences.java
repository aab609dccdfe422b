/*
 * Hosts a preference screen built from R.xml.podcast_preferences, and exposes a static reader that
 * turns the stored download_first flag into a PlayerMode for other code.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The podcast's preferences: the player mode, stream or download first.
 */
public class PodcastPreferences extends AppCompatActivity {

    static final String KEY_DOWNLOAD_FIRST = "download_first";

    public static PlayerMode getPlayerMode(Context context) {
        // Reads the default shared preferences, where PreferenceFragmentCompat stores its values;
        // until a value is stored, the default false gives STREAM.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DOWNLOAD_FIRST, false)
                ? PlayerMode.DOWNLOAD_FIRST : PlayerMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation, the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen opened this one.
        finish();
        return true;
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }
}
