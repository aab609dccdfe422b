/*
 * Checks the launcher screen: its section grid, the intents two sections send, the fallback of the
 * store link to a web URL, the scrim drawn only over the top inset, and the grid's column count.
 * Each test gets a fresh activity from the field initializer, because JUnit creates a new instance
 * per test method. grid() must run before reading children, since a RecyclerView creates rows only
 * during layout.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built through setup(), so the activity is created, started and resumed before any test body
     * runs.
     */
    private MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

    private RecyclerView grid() {
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.recycler);
        // Without a layout pass getChildAt returns null. The 640 px width is the one at which the
        // grid test expects four columns.
        grid.measure(0, 0);
        grid.layout(0, 0, 640, 2000);
        return grid;
    }

    @Test
    public void listsTheSectionsAndOpensEach() {
        RecyclerView grid = grid();
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals("Website", ((TextView) grid.getChildAt(2).findViewById(R.id.title)).getText().toString());

        grid.getChildAt(2).performClick();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // intent from the next click.
        assertEquals(Website_1613508193_42f476b09d.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        grid.getChildAt(3).performClick();
        assertEquals("market://details?id=offline.holyquran.abdulrahmansudais",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    public void storeLinkFallsBackToTheWebStore() {
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, startActivity throws for any intent that no registered activity
        // resolves. The browser below accepts only http VIEW intents, so a market: link stays
        // unresolved and only a web link can start.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        new Googleplay_1613508193_e555030ddc().runIntent(launcher);

        assertEquals("http://play.google.com/store/search?q=Quran&c=apps",
                shadowOf(launcher).getNextStartedActivity().getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rootDrawsItsScrimOverTheInsetsOnly() {
        ScrimInsetsFrameLayout root = (ScrimInsetsFrameLayout) ((ViewGroup) launcher.findViewById(android.R.id.content))
                .getChildAt(0);
        // Sets a 20 px top inset and no others.
        root.fitSystemWindows(new Rect(0, 20, 0, 0));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        // y = 10 lies inside the 20 px top inset and shows the scrim's 0x44 alpha; y = 30 lies
        // below it and stays fully transparent.
        assertEquals(0x44, Color.alpha(bitmap.getPixel(2, 10)));
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 30)));
    }

    @Test
    public void gridKeepsItsColumnsWhenReattached() {
        RecyclerView grid = grid();
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) grid.getLayoutManager();
        // Called twice on purpose: the span count worked out on the first attach must survive the
        // second.
        manager.onAttachedToWindow(grid);
        int columns = manager.getSpanCount();

        manager.onAttachedToWindow(grid);

        assertEquals(4, columns);
        assertEquals(columns, manager.getSpanCount());
    }
}
