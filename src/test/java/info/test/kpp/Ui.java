package info.test.kpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** What the tests do as a user: open screens, tap links, rows and menu items, read what shows. */
final class Ui {
    static final int GREEN = 0xff4caf50;
    static final int RED = 0xfff44336;

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the last tap started, as the system would. */
    static <T extends Activity> T follow(Class<T> screen) {
        Intent intent = started();
        assertTrue("started " + intent, intent.getComponent().getClassName().equals(screen.getName()));
        return open(screen, intent);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void tapLink(Activity page, String url) {
        WebView web = page.findViewById(R.id.guideView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    static String loaded(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.guideView)).getLastLoadedUrl();
    }

    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Taps row position of the list, on the view given by rowId inside it. */
    static void tapRow(ListView list, int position, int rowId) {
        list.getAdapter().getView(position, null, list).findViewById(rowId).performClick();
        idle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int color(Activity screen, int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds, for answers from another thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private Ui() {
    }
}
