/*
 * Robolectric tests of ExerciseActivity, opened by storing a class in sselected and following a
 * lat: link from MainActivity. They check the question counts and starting questions of each mode,
 * the show-answer switch, the restart offered at the end, and the saving of position and score on
 * back with resume from there. They also check that a changed answer is scored once, that
 * scrolling survives a new layout, that the dictionary link opens a custom tab, and bookmarking
 * with ads off. The subtitle "n/total" gives the position, progress is stored per mode in keys
 * such as questionId@c and obtainedScore@c, and option tints show the marking.
 */
package info.test.kpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PracticeTest {

    /**
     * The class is stored first because the practice screen reached by the link depends on
     * sselected.
     */
    private ExerciseActivity practise(String selected, String link) {
        Ui.prefs().edit().putString("sselected", selected).apply();
        MainActivity main = Ui.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Ui.tapLink(main, link);
        return Ui.follow(ExerciseActivity.class);
    }

    /**
     * The subtitle has the form "position/total", for example "1/100".
     */
    private String subtitle(ExerciseActivity practice) {
        return practice.getSupportActionBar().getSubtitle().toString();
    }

    /** In lat:c, answers question 1 and picks the right option of question 2, not yet scored. */
    private ExerciseActivity answerTheFirstAndTheSecondRight() {
        ExerciseActivity practice = practise("d", "lat:c");
        // questions 41 and 42 of list 1D want C and A
        Ui.tap(practice, R.id.radio2);
        Ui.tap(practice, R.id.btnNext);
        Ui.tap(practice, R.id.radio0);
        return practice;
    }

    @Test
    public void mixedSetsTakeTheirSizesFromTheLists() {
        // Mode a has 150 questions for class d and mode c has 100. Mode b has 250 for class b,
        // starting at question 16 of set 1B; for class bd, mode b starts at question 16 of set 1D.
        ExerciseActivity car = practise("d", "lat:a");
        assertEquals("1/150", subtitle(car));
        assertTrue(Ui.text(car, R.id.tvQuestion).startsWith("Soalan 1 set 1D"));
        ExerciseActivity motor = practise("b", "lat:b");
        assertEquals("1/250", subtitle(motor));
        assertTrue(Ui.text(motor, R.id.tvQuestion).startsWith("Soalan 16 set 1B"));
        assertTrue(Ui.text(practise("bd", "lat:b"), R.id.tvQuestion).startsWith("Soalan 16 set 1D"));
        assertEquals("1/100", subtitle(practise("d", "lat:c")));
    }

    @Test
    public void showAnswerAnswersAtOnceIsStoredAndTheEndOffersARestart() {
        ExerciseActivity practice = practise("d", "lat:c");
        String first = Ui.text(practice, R.id.tvQuestion);
        ((Switch) practice.findViewById(R.id.switchAuto)).setChecked(true);
        // The switch state is saved as showAnswer and tints the right option green at once.
        assertTrue(Ui.prefs().getBoolean("showAnswer", false));
        assertTrue(Ui.color(practice, R.id.radio0) == Ui.GREEN || Ui.color(practice, R.id.radio1) == Ui.GREEN
                || Ui.color(practice, R.id.radio2) == Ui.GREEN);

        // One hundred Next taps pass the last question. The end asks to restart, and accepting
        // returns to question 1 in the same order.
        for (int i = 0; i < 100; i++) {
            Ui.tap(practice, R.id.btnNext);
        }
        assertEquals("100/100", subtitle(practice));
        AlertDialog restart = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(practice.getString(R.string.restart), shadowOf(restart).getMessage().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertEquals("1/100", subtitle(practice));
        assertEquals(first, Ui.text(practice, R.id.tvQuestion));
        // question 41 of list 1D wants C
        Ui.tap(practice, R.id.radio2);
        Ui.tap(practice, R.id.btnNext);
        practice.onBackPressed();
        // After the restart, only the single right answer counts, so obtainedScore@c is 1.
        assertEquals(1, Ui.prefs().getInt("obtainedScore@c", -1));
    }

    @Test
    public void backAlwaysSavesAndTheSetResumesThere() {
        ExerciseActivity practice = practise("d", "lat:c");
        for (int i = 0; i < 3; i++) {
            Ui.tap(practice, R.id.radio1);
            Ui.tap(practice, R.id.btnNext);
        }
        practice.onBackPressed();
        assertTrue(practice.isFinishing());
        // Back saves position 3 in questionId@c, and the resumed screen then shows 4/100.
        assertEquals(3, Ui.prefs().getInt("questionId@c", -1));
        // questions 41 to 43 of list 1D want C, A and B: two are missed
        assertEquals(1, Ui.prefs().getInt("obtainedScore@c", -1));
        // The two missed questions are stored as wrong ones.
        assertEquals(2, new ExerciseRepository(new DatabaseHelper2(practice)).getWrongQuestions().size());

        ExerciseActivity resumed = practise("d", "lat:c");
        assertEquals("4/100", subtitle(resumed));
        Ui.tap(resumed, R.id.btnPrev);
        assertEquals("3/100", subtitle(resumed));
        // Stepping back to question 3 shows its saved answer with a non-zero tint.
        assertTrue(Ui.color(resumed, R.id.radio1) != 0);
    }

    @Test
    public void aRightAnswerDroppedByBackIsNotScoredWhenTheQuestionIsMissed() {
        ExerciseActivity practice = answerTheFirstAndTheSecondRight();
        // Going back to question 1 and forward again drops the unscored right answer of question
        // 2. Picking B then Next marks question 2 missed, so exactly one wrong question is stored.
        Ui.tap(practice, R.id.btnPrev);
        Ui.tap(practice, R.id.btnNext);
        Ui.tap(practice, R.id.radio1);
        Ui.tap(practice, R.id.btnNext);
        assertEquals(1, new ExerciseRepository(new DatabaseHelper2(practice)).getWrongQuestions().size());
    }

    @Test
    public void leavingBeforeNextResumesWithOneAnswerPerQuestion() {
        ExerciseActivity practice = answerTheFirstAndTheSecondRight();
        // Leaving while question 2 is answered but not confirmed resumes at 2/100. Answering B
        // there and stepping back shows that single answer in red.
        practice.onBackPressed();

        ExerciseActivity resumed = practise("d", "lat:c");
        assertEquals("2/100", subtitle(resumed));
        Ui.tap(resumed, R.id.radio1);
        Ui.tap(resumed, R.id.btnNext);
        Ui.tap(resumed, R.id.btnPrev);
        assertEquals("2/100", subtitle(resumed));
        assertEquals(Ui.RED, Ui.color(resumed, R.id.radio1));
    }

    @Test
    public void anAnsweredQuestionStaysScrolledDownWhenTheScreenLaysOutAgain() {
        ExerciseActivity practice = answerTheFirstAndTheSecondRight();
        ScrollView scroller = practice.findViewById(R.id.SCROLLER);
        assertTrue(scroller.getScrollY() > 0);
        // A fresh layout pass must not reset the scroll position that answering caused.
        scroller.requestLayout();
        Ui.idle();
        assertTrue(scroller.getScrollY() > 0);
    }

    @Test
    public void dictionaryOpensACustomTabWhenTheBrowserIsInstalled() {
        // A browser package is installed, so the dictionary link opens a custom tab carrying a
        // session extra.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        ExerciseActivity practice = practise("d", "lat:a");
        practice.onOptionsItemSelected(new RoboMenuItem(R.id.dict));
        TextView words = ShadowAlertDialog.getLatestDialog().findViewById(R.id.tvDict);
        Spanned text = (Spanned) words.getText();
        // The second clickable span of the dictionary text is the one tapped.
        text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(words);
        Intent tab = Ui.started();
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals("http://www.ekamus.info/index.php?q=1&d=1&strict=1&a=srch", tab.getDataString());
    }

    @Test
    public void withAdsRemovedAQuestionIsBookmarked() {
        // With ads off, addbook bookmarks the shown question. After the menu refreshes, deletebook
        // is visible and addbook is hidden.
        Ui.prefs().edit().putBoolean("isAdsDisabled", true).apply();
        ExerciseActivity practice = practise("d", "lat:a");
        practice.onOptionsItemSelected(new RoboMenuItem(R.id.addbook));
        assertTrue(new ExerciseRepository(new DatabaseHelper2(practice)).isBookmarked(Ui.text(practice, R.id.tvQuestion)));
        Ui.idle();
        Toolbar toolbar = practice.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.deletebook).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.addbook).isVisible());
    }
}
