/*
 * Base class for the app's screens that fixes the order of setup: the subclass's setContentView
 * hook runs first, then the action bar either gets an up arrow or is hidden. After creation it
 * reads the toolbar theme, passes its colour and a contrasting colour to onToolbarSwatchReady, and
 * then calls onDelayedAdLoad. The up arrow returns to MainActivity, clearing the screens above it,
 * or, for a detail screen, just finishes. ParentChecker uses the subclass's parent class names to
 * decide whether a screen can go up to the launcher.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view through the screen's hook, titles the action
 * bar, and gives screens that the launcher lists (and detail screens) an up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the bar configured below is the one the new
        // layout leaves in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow is shown for detail screens and for screens whose parent is reachable;
                // for any other screen it is hidden.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ScreenUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // A result of 0 skips the swatch hook entirely; onDelayedAdLoad is still called either
        // way.
        if (toolbarTheme != 0) {
            int background = ScreenUtils.getThemeColor(this, toolbarTheme);
            onToolbarSwatchReady(background, ScreenUtils.getContrastColor(background));
        }
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Non-detail screens relaunch MainActivity with CLEAR_TOP and SINGLE_TOP, which reuses an
        // existing instance instead of stacking a new one; finish then closes this screen in both
        // cases.
        if (!isDetailActivity()) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
        return true;
    }

    /**
     * Called once the screen exists and ads may load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Gives the toolbar's background and foreground colours; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Tells whether the launcher lists a screen, so that it can go up to the launcher.
     */
    public static class ParentChecker {

        /**
         * True only for an AndromoActivity whose own simple class name appears in its
         * getParentClassNamesArray; any other Activity gives false.
         */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(
                    activity.getClass().getSimpleName());
        }
    }
}
