/*
 * Walks the running app screen by screen by tapping views found by their visible text. start()
 * opens the launcher, then optionally one section and one row inside it, passing each opened
 * Activity on to the next open() call. The clicked screen is not launched by Robolectric: open()
 * reads the recorded intent, builds that Activity itself and hands it to show(). show() prints the
 * texts and writes the screenshot. The shared Device lets posted work run between steps.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import podcasthost.PodcastHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, the device here (see Device), with the podcast host stand-in:
 * the launcher, then the section whose title is given in -Dsection, if any, then the row of that
 * section titled in -Ditem, if any. Each screen's texts are printed and a screenshot is saved under
 * target/screenshots/. Run by name (see README); it is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Created once in start(), before any screen exists, and used by open() and show() to let time
     * pass.
     */
    private Device device;

    @Test
    public void start() throws Exception {
        // Runs before the launcher is built, so the proxy setting is in place before the app makes
        // any request.
        PodcastHost.start();
        device = new Device();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(launcher, "launcher");

        // An empty default means the property is unset, and the run ends at the launcher.
        String section = System.getProperty("section", "");
        Activity screen = section.isEmpty() ? null : open(launcher, section);
        String item = System.getProperty("item", "");
        if (screen != null && !item.isEmpty()) {
            open(screen, item);
        }
    }

    /**
     * Taps the view showing the text (the nearest clickable one holding it) and shows the screen it
     * opens; returns that screen, or null when no screen opened.
     */
    private Activity open(Activity from, String text) throws Exception {
        // The first match in depth-first order wins, so a title that also shows earlier on the
        // screen is tapped there.
        View view = find(from.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("Nothing titled " + text);
        }
        // Climbs from the matched text to the nearest clickable ancestor, such as a list row,
        // because the TextView itself often has no click handling.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        device.runFor(100);
        // Robolectric records a started intent rather than launching it. An intent with no
        // component, for example one that only names an action and data for another app, is
        // printed and ends the walk with null.
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null || started.getComponent() == null) {
            System.out.println("Opened: " + (started == null ? null : started.getAction() + " " + started.getData()));
            return null;
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The recorded intent is passed on so the new screen sees the extras and data the tap gave
        // it.
        Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        show(activity, text);
        return activity;
    }

    private void show(Activity activity, String name) throws IOException {
        device.runFor(2000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(decor);
        // Zero sizes are raised to 1 because createBitmap rejects a zero width or height, which an
        // unlaid-out decor view reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // Each run of characters other than ASCII letters, digits and underscore becomes one
        // underscore: "Juz 30" gives Juz_30.png. Titles made only of other scripts all give _.png
        // and overwrite each other.
        File file = new File("target/screenshots", name.replaceAll("\\W+", "_") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first and in child order. An INVISIBLE or GONE view skips its whole subtree. A
     * WebView's page is shown by its last loaded URL, because its content holds no TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  [page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Matches the whole text exactly, case included, with no visibility check, so a hidden view
     * can be found. Returns null only after the entire tree is searched.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
