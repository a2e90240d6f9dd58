/*
 * Robolectric tests that take quiz sets as a user would, opening them from the index page link and
 * tapping option buttons and Next or Prev. They check colours, feedback text, titles, scoring,
 * mistake counts, saved progress, the result and answer screens, and the dictionary dialog. Each
 * test reads the expected questions from a fresh DatabaseHelper in the order that the quiz shows
 * them, so set.get(i) is always question i+1 on screen. option() picks the button to tap from that
 * question's answer, which keeps the tests independent of how the options are arranged.
 */
package info.test.kpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    /**
     * The three answer buttons, in the order that option() tries them.
     */
    private static final int[] OPTIONS = {R.id.radio0, R.id.radio1, R.id.radio2};

    /** Opens a set from the index page's ques: link, as a user does. */
    private ConceptActivity openSet(String set) {
        Ui.prefs().edit().putString("sselected", "b").apply();
        MainActivity main = Ui.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Ui.tapLink(main, "ques:" + set);
        return Ui.follow(ConceptActivity.class);
    }

    private List<Question> questions(String set) {
        // prepareDatabase is called before getQuestions on each new helper. The tests rely on the
        // list order matching the order that the quiz displays.
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        database.prepareDatabase();
        return database.getQuestions(set);
    }

    /** The option button showing the right answer, or the first one that doesn't. */
    private int option(Activity screen, Question question, boolean right) {
        // Returns the first button whose text equality with the answer matches right. For example,
        // with right false and the answer on radio1, this gives radio0. If no button qualifies, it
        // fails with AssertionError.
        for (int id : OPTIONS) {
            if (Ui.text(screen, id).equals(question.getAnswer()) == right) {
                return id;
            }
        }
        throw new AssertionError();
    }

    /** In set 12, answers question 1 and picks the right option of question 2, not yet scored. */
    private ConceptActivity answerTheFirstAndTheSecondRight() {
        // Question 1 is scored by tapping Next; on question 2 the right option is only tapped and
        // Next is not pressed, so that answer is not yet scored.
        ConceptActivity quiz = openSet("12");
        List<Question> set = questions("12");
        Ui.tap(quiz, option(quiz, set.get(0), true));
        Ui.tap(quiz, R.id.btnNext);
        Ui.tap(quiz, option(quiz, set.get(1), true));
        return quiz;
    }

    private String shown(int string) {
        // The string resources may hold HTML markup, so they are parsed and flattened to the plain
        // text that the TextView shows.
        return Html.fromHtml(RuntimeEnvironment.getApplication().getString(string)).toString();
    }

    @Test
    public void takingASetScoresPaintsRecordsMistakesAndEndsInTheResult() {
        ConceptActivity quiz = openSet("12");
        List<Question> set = questions("12");
        // The title gives the set label and position over total; set "12" has 5 questions.
        assertEquals("KPP01 - 1/5", quiz.getSupportActionBar().getTitle().toString());

        int right = option(quiz, set.get(0), true);
        Ui.tap(quiz, right);
        assertEquals(Ui.GREEN, Ui.color(quiz, right));
        assertEquals(shown(R.string.correct), Ui.text(quiz, R.id.showanswer));
        Ui.tap(quiz, R.id.btnNext);

        // A wrong tap paints that button red and also marks the right option green.
        int wrong = option(quiz, set.get(1), false);
        Ui.tap(quiz, wrong);
        assertEquals(Ui.RED, Ui.color(quiz, wrong));
        assertEquals(Ui.GREEN, Ui.color(quiz, option(quiz, set.get(1), true)));
        assertEquals(shown(R.string.wrong), Ui.text(quiz, R.id.showanswer));
        Ui.tap(quiz, R.id.btnNext);
        // The mistake is recorded once Next is pressed, with a count of 1 on its first miss.
        ExerciseRepository repository = new ExerciseRepository(new DatabaseHelper2(quiz));
        assertEquals(Integer.valueOf(1), repository.getMistakeCount(set.get(1).getQuestion()));

        // Prev shows question 2 as answered, read-only; Next returns to the live question 3
        Ui.tap(quiz, R.id.btnPrev);
        assertEquals("KPP01 - 2/5", quiz.getSupportActionBar().getTitle().toString());
        assertEquals(Ui.RED, Ui.color(quiz, wrong));
        // This tap is ignored: the feedback still shows the wrong text.
        Ui.tap(quiz, option(quiz, set.get(1), true));
        assertEquals(shown(R.string.wrong), Ui.text(quiz, R.id.showanswer));
        Ui.tap(quiz, R.id.btnNext);
        assertEquals(set.get(2).getQuestion(), Ui.text(quiz, R.id.tvQuestion));

        // Questions 3 to 5 are answered right, so the score is 4 of 5 (only question 2 was
        // missed). The last Next starts ResultActivity and finishes the quiz.
        for (int i = 2; i < 5; i++) {
            Ui.tap(quiz, option(quiz, set.get(i), true));
            Ui.tap(quiz, R.id.btnNext);
        }
        Intent result = Ui.started();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(4, result.getIntExtra("score", -1));
        assertEquals(5, result.getIntExtra("totalQs", -1));
        assertEquals("12", result.getStringExtra("cSet"));
        assertEquals(5, result.getStringArrayListExtra("myAnsList").size());
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void withAdsOnTheBannerLeavesTheQuestionRoom() {
        ConceptActivity quiz = openSet("12");
        // Lets layout run so that the heights are real. The banner must be 50dp in pixels, for
        // example 100 at density 2.0, while the scroller keeps a positive height.
        Ui.idle();
        View banner = quiz.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Math.round(50 * quiz.getResources().getDisplayMetrics().density), banner.getHeight());
        assertTrue(quiz.findViewById(R.id.SCROLLER).getHeight() > 0);
    }

    @Test
    public void aRightAnswerDroppedByPrevIsNotScoredWhenTheQuestionIsMissed() {
        ConceptActivity quiz = answerTheFirstAndTheSecondRight();
        List<Question> set = questions("12");
        // Prev and Next return to question 2, still live; its earlier right tap is dropped, so
        // only the miss counts.
        Ui.tap(quiz, R.id.btnPrev);
        Ui.tap(quiz, R.id.btnNext);
        Ui.tap(quiz, option(quiz, set.get(1), false));
        Ui.tap(quiz, R.id.btnNext);
        ExerciseRepository repository = new ExerciseRepository(new DatabaseHelper2(quiz));
        assertEquals(Integer.valueOf(1), repository.getMistakeCount(set.get(1).getQuestion()));
    }

    @Test
    public void anAnsweredQuestionStaysScrolledDownWhenTheScreenLaysOutAgain() {
        ConceptActivity quiz = answerTheFirstAndTheSecondRight();
        ScrollView scroller = quiz.findViewById(R.id.SCROLLER);
        // Answering scrolls the question down; a new layout pass must not reset it to the top.
        assertTrue(scroller.getScrollY() > 0);
        scroller.requestLayout();
        Ui.idle();
        assertTrue(scroller.getScrollY() > 0);
    }

    @Test
    public void aQuestionMissedAgainCountsTwice() {
        // Each round opens set 11 afresh and misses question 1, which raises its count to 2 while
        // it stays a single row in the wrong-question list.
        for (int round = 0; round < 2; round++) {
            ConceptActivity quiz = openSet("11");
            Ui.tap(quiz, option(quiz, questions("11").get(0), false));
            Ui.tap(quiz, R.id.btnNext);
        }
        ExerciseRepository repository = new ExerciseRepository(new DatabaseHelper2(RuntimeEnvironment.getApplication()));
        assertEquals(Integer.valueOf(2), repository.getMistakeCount(questions("11").get(0).getQuestion()));
        assertEquals(1, repository.getWrongQuestions().size());
    }

    @Test
    public void autoNextIsStoredAndAnAnswerMovesOn() {
        ConceptActivity quiz = openSet("12");
        ((Switch) quiz.findViewById(R.id.switchAuto)).setChecked(true);
        assertTrue(Ui.prefs().getBoolean("autoNext", false));
        Ui.tap(quiz, option(quiz, questions("12").get(0), true));
        assertEquals("KPP01 - 2/5", quiz.getSupportActionBar().getTitle().toString());

        ConceptActivity again = openSet("12");
        assertTrue(((Switch) again.findViewById(R.id.switchAuto)).isChecked());
    }

    private ResultActivity result(String set, int score, int total) {
        // The answers are always each question's option A, and score and total are passed
        // separately, so they need not match the answers (45 with all-A answers).
        ArrayList<String> answers = new ArrayList<>();
        for (Question question : questions(set)) {
            answers.add(question.getOptionA());
        }
        return Ui.open(ResultActivity.class, new Intent().putExtra("score", score).putExtra("totalQs", total)
                .putStringArrayListExtra("myAnsList", answers).putExtra("cSet", set));
    }

    @Test
    public void resultShowsTheScoreStoresABetterOneAndListsTheAnswers() {
        // 45 of 50 passes. A later 30 for the same set leaves the stored best, kept as a string
        // under "b" and "1B", at "45".
        ResultActivity result = result("1B", 45, 50);
        assertEquals("Jumlah: 45/50", Ui.text(result, R.id.tvAnsweredInfo));
        assertEquals("LULUS", Ui.text(result, R.id.textResult));
        result("1B", 30, 50);
        ExerciseRepository repository = new ExerciseRepository(new DatabaseHelper2(result));
        assertEquals("45", repository.getHighscore("b", "1B"));

        Ui.tap(result, R.id.btnViewAnswer);
        ViewAnswerActivity answers = Ui.follow(ViewAnswerActivity.class);
        ListView list = answers.findViewById(R.id.lvQsAns);
        assertEquals(50, list.getAdapter().getCount());
        // every answer given was option A: question 1 wants B, question 3 wants A
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgWrong).getVisibility());
        View third = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, third.findViewById(R.id.imgCorrect).getVisibility());

        // A row tap opens the review with the given answer, option A, as "answered".
        Ui.tapRow(list, 0, R.id.questans);
        Intent review = Ui.started();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(questions("1B").get(0).getOptionA(), review.getStringExtra("answered"));
    }

    @Test
    public void passMarksFollowTheSetKind() {
        // The pass mark depends on the set name: 2D passes at 42 of 50, e2BD at 59 of 70, and 11
        // only at 5 of 5, while set 12 shows no verdict at all. e2BD keeps its best under "ebd"
        // rather than "b".
        assertEquals("LULUS", Ui.text(result("2D", 42, 50), R.id.textResult));
        assertEquals("GAGAL", Ui.text(result("2D", 41, 50), R.id.textResult));
        assertEquals("LULUS", Ui.text(result("e2BD", 59, 70), R.id.textResult));
        assertEquals("GAGAL", Ui.text(result("e2BD", 58, 70), R.id.textResult));
        assertEquals("LULUS", Ui.text(result("11", 5, 5), R.id.textResult));
        assertEquals("GAGAL", Ui.text(result("11", 4, 5), R.id.textResult));
        assertEquals("", Ui.text(result("12", 4, 5), R.id.textResult));
        ExerciseRepository repository = new ExerciseRepository(new DatabaseHelper2(RuntimeEnvironment.getApplication()));
        assertEquals("59", repository.getHighscore("ebd", "e2BD"));
    }

    @Test
    public void reviewShowsTheImageTheRightOptionAndTheWrongChoice() {
        Question question = questions("1D").get(1);
        // Option D of this question carries the image name and goes in as "image". The answered
        // option A must be wrong here, so radio0 turns red while the right button turns green.
        ReviewActivity review = Ui.open(ReviewActivity.class, new Intent()
                .putExtra("question", question.getQuestion()).putExtra("optA", question.getOptionA())
                .putExtra("optB", question.getOptionB()).putExtra("optC", question.getOptionC())
                .putExtra("image", question.getOptionD()).putExtra("answer", question.getAnswer())
                .putExtra("answered", question.getOptionA()));
        assertEquals("sign_stop", question.getOptionD());
        assertNotNull(((ImageView) review.findViewById(R.id.imageQuest)).getDrawable());
        assertEquals(Ui.GREEN, Ui.color(review, option(review, question, true)));
        assertEquals(Ui.RED, Ui.color(review, R.id.radio0));
        assertEquals(shown(R.string.wrong), Ui.text(review, R.id.showanswer));

        Question plain = questions("1D").get(0);
        // Without "answered", and with the first question's option D as the image, no drawable is
        // set.
        ReviewActivity noImage = Ui.open(ReviewActivity.class, new Intent()
                .putExtra("question", plain.getQuestion()).putExtra("optA", plain.getOptionA())
                .putExtra("optB", plain.getOptionB()).putExtra("optC", plain.getOptionC())
                .putExtra("image", plain.getOptionD()).putExtra("answer", plain.getAnswer()));
        assertNull(((ImageView) noImage.findViewById(R.id.imageQuest)).getDrawable());
    }

    @Test
    public void withAdsRemovedBackSavesTheSetAndItResumesThere() {
        // With ads removed, Back saves the set and leaves instead of asking.
        Ui.prefs().edit().putBoolean("isAdsDisabled", true).apply();
        ConceptActivity quiz = openSet("12");
        List<Question> set = questions("12");
        for (int i = 0; i < 2; i++) {
            Ui.tap(quiz, option(quiz, set.get(i), true));
            Ui.tap(quiz, R.id.btnNext);
        }
        quiz.onBackPressed();
        assertEquals(quiz.getString(R.string.saved), Ui.toast());
        assertTrue(quiz.isFinishing());

        ConceptActivity resumed = openSet("12");
        assertEquals("KPP01 - 3/5", resumed.getSupportActionBar().getTitle().toString());
        for (int i = 2; i < 5; i++) {
            // i != 4 misses only question 5, so the two saved right answers and two new ones give
            // 4. The result still lists all 5 answers, and the saved "answerSet@12" entry is
            // removed.
            Ui.tap(resumed, option(resumed, set.get(i), i != 4));
            Ui.tap(resumed, R.id.btnNext);
        }
        Intent result = Ui.started();
        assertEquals(4, result.getIntExtra("score", -1));
        assertEquals(5, result.getStringArrayListExtra("myAnsList").size());
        assertFalse(Ui.prefs().contains("answerSet@12"));
    }

    @Test
    public void withAdsRemovedBackBeforeNextSavesOnlyTheScoredAnswers() {
        Ui.prefs().edit().putBoolean("isAdsDisabled", true).apply();
        ConceptActivity quiz = openSet("12");
        List<Question> set = questions("12");
        Ui.tap(quiz, option(quiz, set.get(0), true));
        Ui.tap(quiz, R.id.btnNext);
        // A tap on question 2 without Next is not saved, so the set resumes at 2/5 and the new
        // answers fill the list to 5, ending with question 5's answer.
        Ui.tap(quiz, option(quiz, set.get(1), false));
        quiz.onBackPressed();

        ConceptActivity resumed = openSet("12");
        assertEquals("KPP01 - 2/5", resumed.getSupportActionBar().getTitle().toString());
        for (int i = 1; i < 5; i++) {
            Ui.tap(resumed, option(resumed, set.get(i), true));
            Ui.tap(resumed, R.id.btnNext);
        }
        ArrayList<String> answers = Ui.started().getStringArrayListExtra("myAnsList");
        assertEquals(5, answers.size());
        assertEquals(set.get(4).getAnswer(), answers.get(4));
    }

    @Test
    public void withAdsOnBackMidSetAsksAndStopLeavesWithoutSaving() {
        ConceptActivity quiz = openSet("12");
        Ui.tap(quiz, option(quiz, questions("12").get(0), true));
        Ui.tap(quiz, R.id.btnNext);
        // With ads on, Back mid-set opens the pause dialog instead of finishing. Its neutral
        // button leaves without saving the set.
        quiz.onBackPressed();
        assertFalse(quiz.isFinishing());
        AlertDialog pause = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(quiz.getString(R.string.pause), shadowOf(pause).getTitle().toString());
        pause.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.idle();
        assertTrue(quiz.isFinishing());
        assertFalse(Ui.prefs().contains("answerSet@12"));
    }

    @Test
    public void dictionaryLinksEveryWordToTheChosenDictionary() {
        ConceptActivity quiz = openSet("12");
        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.dict));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView words = dialog.findViewById(R.id.tvDict);
        Spanned text = (Spanned) words.getText();
        // Each run of letters or digits in the dialog text gets its own link, so the link count
        // equals the number of words from that split.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String first = text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString();
        assertEquals("Soalan", first);
        assertEquals(text.toString().split("[^\\p{L}\\p{N}]+").length, links.length);

        // By default, a link click starts a view intent for the word on the first dictionary's
        // search page.
        links[0].onClick(words);
        assertEquals("http://www.ekamus.info/index.php?q=Soalan&d=1&strict=1&a=srch", Ui.started().getDataString());

        ((Switch) dialog.findViewById(R.id.switchEng)).setChecked(true);
        assertFalse(Ui.prefs().getBoolean("zhSearch", true));
        links[0].onClick(words);
        assertEquals("http://dictionary.example/csvsearch.pl?field1=Soalan", Ui.started().getDataString());
    }
}
