/*
 * Robolectric tests of MainActivity, whose WebView shows asset index pages chosen from the stored
 * class (sselected) and language (langCode). Links tapped through Ui.tapLink act as commands: a
 * class link such as bd: loads index_bd.html and stores the class, lang: opens the language
 * dialog, and demerit:, ques: and share start their page or screen. The tests check that choices
 * survive a relaunch and that back walks the WebView history. They also cover WebActivity opening
 * sets from a list page, the about dialog and the share chooser.
 */
package info.test.kpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each call creates a new MainActivity, which is how the tests check what a relaunch loads
     * from stored preferences.
     */
    private MainActivity launch() {
        return Ui.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void firstLaunchOpensTheIndexPage() {
        MainActivity main = launch();
        System.out.println("MainActivity loaded " + Ui.loaded(main));
        // With nothing stored, the plain index.html loads.
        assertEquals("file:///android_asset/index.html", Ui.loaded(main));
    }

    @Test
    public void pickingAClassOpensItsIndexNowAndAtTheNextLaunch() {
        MainActivity main = launch();
        Ui.tapLink(main, "bd:");
        assertEquals("file:///android_asset/index_bd.html", Ui.loaded(main));
        assertEquals("bd", Ui.prefs().getString("sselected", null));

        // Picking d stores it, so the next launch opens index_d.html.
        Ui.tapLink(main, "d:");
        assertEquals("file:///android_asset/index_d.html", Ui.loaded(launch()));
    }

    @Test
    public void languageDialogReloadsTheClassIndexAndIsRemembered() {
        MainActivity main = launch();
        Ui.tapLink(main, "b:");
        Ui.tapLink(main, "lang:");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The ms view is visible while no language is stored; after _zh is stored, the reopened
        // dialog hides it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ms).getVisibility());
        dialog.findViewById(R.id.zh).performClick();
        // The language suffix follows the class suffix (index_b_zh.html), and langCode stores _zh.
        assertEquals("file:///android_asset/index_b_zh.html", Ui.loaded(main));
        assertEquals("_zh", Ui.prefs().getString("langCode", null));

        MainActivity again = launch();
        assertEquals("file:///android_asset/index_b_zh.html", Ui.loaded(again));
        Ui.tapLink(again, "lang:");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.ms).getVisibility());
        dialog.findViewById(R.id.en).performClick();
        assertEquals("file:///android_asset/index_b_en.html", Ui.loaded(again));
        // In English, ques:11 starts a set whose extra is 11e: the language letter is appended to
        // the set number.
        Ui.tapLink(again, "ques:11");
        assertEquals("11e", Ui.started().getStringExtra("set"));
    }

    @Test
    public void beforeAClassIsPickedTheLanguageAndSelectKeepThePlainIndexInThatLanguage() {
        MainActivity main = launch();
        Ui.tapLink(main, "lang:");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.en).performClick();
        assertEquals("file:///android_asset/index_en.html", Ui.loaded(main));
        // Before a class is chosen, lang gives index_en.html. Tapping b: and then select still
        // leaves that plain English index loaded.
        Ui.tapLink(main, "b:");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.select));
        assertEquals("file:///android_asset/index_en.html", Ui.loaded(main));
    }

    @Test
    public void demeritPageFollowsTheLanguageAndBackWalksItsHistory() {
        // Class d and language _en are stored. The first page is pushed to the shadow history by
        // hand, as the demerit page is below.
        Ui.prefs().edit().putString("sselected", "d").putString("langCode", "_en").apply();
        MainActivity main = launch();
        WebView web = main.findViewById(R.id.guideView);
        shadowOf(web).pushEntryToHistory(Ui.loaded(main));
        Ui.tapLink(main, "demerit:");
        assertEquals("file:///android_asset/kejara_en.html", Ui.loaded(main));
        // Robolectric's WebView keeps no history of its own: record the visit as the engine would
        shadowOf(web).pushEntryToHistory(Ui.loaded(main));
        // Back is consumed and returns to index_d_en.html instead of finishing the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("file:///android_asset/index_d_en.html", web.getUrl());
        assertFalse(main.isFinishing());
    }

    @Test
    public void setListPageOpensItsSetsInWebActivity() {
        // WebActivity loads its url extra. A ques: link there starts ConceptActivity with the text
        // after the colon as the set.
        WebActivity web = Ui.open(WebActivity.class, new Intent().putExtra("url", "file:///android_asset/list_b.html"));
        assertEquals("file:///android_asset/list_b.html", Ui.loaded(web));
        Ui.tapLink(web, "ques:3B");
        Intent set = Ui.started();
        assertEquals(ConceptActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("3B", set.getStringExtra("set"));
    }

    @Test
    public void aboutShowsTheVersionAndShareSendsTheAppText() {
        MainActivity main = launch();
        // The about dialog's message begins with the version text.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Version 2.6.3"));

        // share wraps a send intent in a chooser, and the text of that intent starts with the
        // sharedes string.
        Ui.tapLink(main, "share");
        Intent chooser = Ui.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.sharedes)));
    }
}
