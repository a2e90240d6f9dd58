/*
 * Runs one multiple-choice practice set of three-option questions, loaded from a database into an
 * ordered list, with answer marking, back-navigation review, saved progress, bookmarks, a
 * word-lookup dialog and ads. onCreate builds the list for the set named by the "set" extra,
 * restores any saved answers, score and position from shared preferences, and wires the option,
 * Next and Back buttons. Choosing an option records the chosen text in answers and colors the
 * buttons; Next then scores it or logs a mistake through ExerciseRepository and calls
 * showNextQuestion, which advances questionCount. Back switches to showReviewQuestion, which
 * replays stored answers by index until Next returns to the newest question; onBackPressed
 * persists progress and confirmRestart clears it.
 */
package info.test.kpp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Most state lives in fields because the button listeners, the menu and the dialog callbacks all
 * read and change the same question, position and flags.
 */
public class ExerciseActivity extends AppCompatActivity {

    /**
     * Ordered questions of the chosen set; its size is 150, 250 or 100 for sets "a", "b" and "c",
     * and its indices match the indices of answers.
     */
    private List<Question> questions = new ArrayList<Question>();
    /**
     * Question on screen, either the newest one from showNextQuestion or a reviewed one; scoring,
     * the menu and the dictionary dialog all read it.
     */
    private Question question;

    /**
     * Correct answers counted on Next; saved per set in onBackPressed and reset by confirmRestart.
     */
    private int score = 0;
    //hold a number of question
    private int questionCount = 0;
    /**
     * 1-based number shown in the subtitle; Next and Back compare it with questionCount to tell a
     * reviewed question from the newest one.
     */
    private int displayNumber =0;
    /**
     * Index of the question being reviewed; showReviewQuestion uses it both for the subtitle and
     * to read the stored answer.
     */
    private int currentIndex;

    //wheter option is selected or not
    private boolean answered, reviewing, navigatedBack, showAnswer, scoreCounted;
    /**
     * imageName is the asset base name taken from option D; savedAnswers is the JSON read at
     * start, and when it is non-empty confirmRestart also clears the saved keys.
     */
    private String imageName, savedAnswers;
    /**
     * isExtraEnable, together with adsDisabled, unlocks bookmarks; imageLoaded is set as a side
     * effect of loadImage.
     */
    private boolean isExtraEnable, imageLoaded;

    /**
     * Read from "isAdsDisabled"; when true at creation, no banner or interstitial is created.
     */
    private boolean adsDisabled=false;
    //the last question has been scored and the restart offered
    private boolean setFinished;

    /**
     * Set key "a", "b" or "c" from the launching intent; it picks which questions load, the end
     * limit tested on Next, and the suffix of the saved-progress keys.
     */
    private String setName;

    //get references to the widgets
    private TextView questionView, answerView;
    private ImageView questionImage;
    private Button option0Button, option1Button, option2Button, nextButton, prevButton;
    private Toolbar toolbar;
    /**
     * Stores mistakes and bookmarks keyed by question text.
     */
    private ExerciseRepository bookrepo;
    private Switch chineseSwitch, englishSwitch;
    /**
     * Set by showDictionary by probing the package manager; word spans open a custom tab when true
     * and a plain view intent otherwise.
     */
    boolean chromeInstalled = false;

    String chromePackage = "com.android.chrome";  // Package name of Google Chrome

    //ads
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * The interstitial ad.
     */
    InterstitialAd openInterstitialAd;

    //search
    CustomTabsIntent customTabsIntent;
    /**
     * Built only when the browser package is found.
     */
    CustomTabsIntent.Builder customTabsBuilder;
    /**
     * Scrolled down after an answer so the result text is visible, and up when a new question
     * appears.
     */
    private ScrollView scroller;

    /**
     * Chosen option text per answered question, in question order; index i holds the answer to
     * questions.get(i), which showReviewQuestion relies on.
     */
    ArrayList<String> answers;

    /**
     * chosen is the chosen option letter and correct is the correct one. Red is painted first,
     * then green.
     */
    private void colorAnswers(String chosen, String correct) {
        if (chosen.equals("a")) /*Checking if user has chose 'a' as an answer*/ {
            option0Button.setBackgroundColor(Color.parseColor("#f44336"));
        } else if (chosen.equals("b")) {
            option1Button.setBackgroundColor(Color.parseColor("#f44336"));
        }
        if (chosen.equals("c")) {
            option2Button.setBackgroundColor(Color.parseColor("#f44336"));
        }
        // The wrong message is set here because every caller passes two different letters for
        // chosen and correct.
        answerView.setText(Html.fromHtml(getString(R.string.wrong)));

        if (correct.equals("a")) {
            option0Button.setBackgroundColor(Color.parseColor("#4caf50"));
        } else if (correct.equals("b")) {
            option1Button.setBackgroundColor(Color.parseColor("#4caf50"));
        }
        if (correct.equals("c")) {
            option2Button.setBackgroundColor(Color.parseColor("#4caf50"));
        }
    }

    /**
     * Builds a click target for one word; the lookup site depends on zhSearch at click time, so
     * flipping a switch also affects spans already on screen.
     */
    private ClickableSpan createWordSpan(final String word) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (zhSearch) {
                    // With the browser present the page opens in a custom tab styled in
                    // showDictionary; otherwise any app handling ACTION_VIEW receives the link.
                    if (chromeInstalled)
                        customTabsIntent.launchUrl(ExerciseActivity.this, Uri.parse("http://www.ekamus.info/index.php?q=" + word + "&d=1&strict=1&a=srch"));
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.ekamus.info/index.php?q=" + word + "&d=1&strict=1&a=srch"));
                        startActivity(intent);
                    }
                } else {
                    if (chromeInstalled)
                        customTabsIntent.launchUrl(ExerciseActivity.this, Uri.parse("http://dictionary.bhanot.net/csvsearch.pl?field1="+word));
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://dictionary.bhanot.net/csvsearch.pl?field1="+word));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                // Keeps words looking like plain text although each word is clickable.
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
    }


    /**
     * Marks an option as right: green background and scoreCounted, which Next turns into one
     * point. In show-answer mode the correct message is left out, since the user did not pick the
     * option.
     */
    private void highlightCorrect(String option) {
        scoreCounted = true;
        if (option.equals("a")) {
            option0Button.setBackgroundColor(Color.parseColor("#4caf50"));
        } else if (option.equals("b")) {
            option1Button.setBackgroundColor(Color.parseColor("#4caf50"));
        } else if (option.equals("c")) {
            option2Button.setBackgroundColor(Color.parseColor("#4caf50"));
        }
        if (!showAnswer)
            answerView.setText(Html.fromHtml(getString(R.string.correct)));
    }

    /**
     * Answers the question for show-answer mode as if the right option had been picked: highlights
     * it, appends its text to answers so review indices stay aligned, and sets answered so Next
     * advances. If no option text equals the answer, nothing is appended but answered is still
     * set.
     */
    private void recordCorrect() {

        // Options are compared with getAnswer by string equality, and the first match wins.
        if (question.getOptionA().equals(question.getAnswer()))
        {
            highlightCorrect("a");
            answers.add(question.getOptionA());
        }   // Checking if a is the correct answer

        else if (question.getOptionB().equals(question.getAnswer()))
        {
            highlightCorrect("b");
            answers.add(question.getOptionB());
        }  // Checking if b is the correct answer

        else if (question.getOptionC().equals(question.getAnswer()))
        {
            highlightCorrect("c");
            answers.add(question.getOptionC());
        }
        answered = true;
    }


    /**
     * Chooses the lookup site for word spans; loaded from "zhSearch", default true, each time the
     * dialog opens.
     */
    private boolean zhSearch;

    /**
     * Shows the current question and its options in a dialog where each word links to a dictionary
     * lookup, with two switches choosing the site.
     */
    private void showDictionary() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dict, null);


        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        zhSearch = prefs.getBoolean("zhSearch", true);

        chineseSwitch = dialogView.findViewById(R.id.switchChi);
        englishSwitch = dialogView.findViewById(R.id.switchEng);
        // The switches start from the stored choice, with exactly one checked.
        if (zhSearch) {
            chineseSwitch.setChecked(true);
            englishSwitch.setChecked(false);
        } else {
            chineseSwitch.setChecked(false);
            englishSwitch.setChecked(true);
        }
        // Checking one switch unchecks the other, whose listener then gets isChecked false and
        // sets this one checked, which fires nothing because it already is. Trace: checking
        // chineseSwitch sets zhSearch true and unchecks englishSwitch, whose false branch also
        // stores true, so both writes agree and one switch stays on.
        chineseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    zhSearch = true;
                    englishSwitch.setChecked(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", true);
                    editor.apply();
                }
                else {
                    zhSearch = false;
                    englishSwitch.setChecked(true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", false);
                    editor.apply();
                }
            }
        });

        englishSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    zhSearch = false;
                    chineseSwitch.setChecked(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", false);
                    editor.apply();
                }
                else {
                    zhSearch = true;
                    chineseSwitch.setChecked(true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", true);
                    editor.apply();
                }
            }
        });


        final TextView searchHint = dialogView.findViewById(R.id.tvSearch);
        // The hint stays until it is tapped once; the tap stores "dialogShown" so later dialogs
        // hide it at once.
        if (!prefs.getBoolean("dialogShown", false)) {
            searchHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dialogShown", true);
                    editor.apply();
                    searchHint.setVisibility(View.GONE);
                }
            });

        } else {
            searchHint.setVisibility(View.GONE);
        }

        TextView dictText = dialogView.findViewById(R.id.tvDict);
        // Builds HTML so each option sits on its own line under the question, labeled A, B and C.
        String text = question.getQuestion() + "<br><br>A. " + question.getOptionA() + "<br><br>B. " + question.getOptionB() + "<br><br>C. " + question.getOptionC();

        dictText.setMovementMethod(LinkMovementMethod.getInstance()); // set movement method to allow click
        // The SPANNABLE buffer type is what lets getText be cast to Spannable below for adding
        // spans.
        dictText.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

        // make every word clickable for a dictionary lookup
        String dictquery = dictText.getText().toString();
        // Offsets come from the rendered text, not the HTML source, so tags never shift span
        // positions.
        Spannable spans = (Spannable) dictText.getText();
        BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
        iterator.setText(dictquery);
        int start = iterator.first();
        // Walks word boundaries: each segment between two boundaries is a word, a space or
        // punctuation. For "A. Tree" the segments are "A", ".", " " and "Tree"; only "A" and
        // "Tree" start with a letter or digit, so only they get spans.
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            String word = dictquery.substring(start, end);
            if (Character.isLetterOrDigit(word.charAt(0))) {
                spans.setSpan(createWordSpan(word), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        // Cancel is the sole button; dismissal needs no handler.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null).setView(dialogView)
                .create().show();


        // The probe runs after show() returns but within the same call, so chromeInstalled and
        // customTabsIntent are set before any word can be tapped.
        final PackageManager pm = getPackageManager(); //this is to load chrome custom tabs if chrome is installed
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is how
            // absence is detected.
            pm.getPackageInfo(chromePackage, PackageManager.GET_ACTIVITIES);
            chromeInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            chromeInstalled = false;
        }

        if (chromeInstalled) {
            customTabsBuilder = new CustomTabsIntent.Builder();
            customTabsBuilder.setShowTitle(true);
            customTabsBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            customTabsIntent = customTabsBuilder.build();
        }

    }


    /**
     * Order matters here: the ad and view setup come first, saved answers replace the empty list
     * from bindViews, the question list and toolbar must exist before showNextQuestion, and
     * bookrepo is made before any button can be pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept);

        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // These preferences fix ad state, bookmark access and show-answer mode for the session; of
        // them only adsDisabled is reread in onResume.
        adsDisabled = prefs.getBoolean("isAdsDisabled", false);
        isExtraEnable = prefs.getBoolean("isExtraEnable", false);
        showAnswer = prefs.getBoolean("showAnswer", false);
        // sselected chooses the source groups for set "b".
        String sselected = prefs.getString("sselected", null);

        adContainerView = findViewById(R.id.adView);


        // With ads disabled the banner container is hidden and no ad objects are made.
        if (adsDisabled) {
            adContainerView.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainerView.addView(adView);
            loadBanner();


            this.openInterstitialAd = new InterstitialAd(this);
        this.openInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Reloading after each close keeps an interstitial ready for the next Next or Back
        // trigger.
        this.openInterstitialAd.setAdListener(
                new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadInterstitialAd();
                    }
                });

        loadInterstitialAd();

        // isRewarded is cleared whenever the activity starts with ads on, so interstitials are
        // allowed until something sets it again.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isRewarded", false);
        editor.apply();
        }

        // bindViews creates an empty answers list, so it must run before the restore below, or the
        // saved answers would be wiped.
        bindViews();

        Switch autoSwitch = findViewById(R.id.switchAuto);
        autoSwitch.setText(getString(R.string.show_answer));
        autoSwitch.setChecked(showAnswer);
        // Turning the switch on answers the current question at once through recordCorrect;
        // turning it off clears the colors, text and answered flag so the user can choose again.
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    recordCorrect();
                } else {
                    answered = false;
                    option0Button.setBackgroundColor(Color.TRANSPARENT);
                    option1Button.setBackgroundColor(Color.TRANSPARENT);
                    option2Button.setBackgroundColor(Color.TRANSPARENT);
                    answerView.setText("");
                }
                showAnswer = isChecked;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("showAnswer", isChecked);
                editor.apply();
            }
        });

        // The launching intent must carry extras with a "set" string; its value also keys the
        // saved progress below.
        setName = getIntent().getExtras().getString("set");

        // Keys are suffixed with the set name so each set keeps its own answers, position and
        // score.
        savedAnswers = prefs.getString("answerSet@" + setName, null);

        // questionCount is restored as the index of the next question to show, matching the count
        // of answers that onBackPressed saved.
        if (!TextUtils.isEmpty(savedAnswers)) {
            String[] answerArray = new Gson().fromJson(savedAnswers, String[].class);
            answers = new ArrayList<>(Arrays.asList(answerArray));
            questionCount = prefs.getInt("questionId@" + setName, 0);
            score = prefs.getInt("obtainedScore@" + setName, 0);
        }

        DatabaseHelper mydb = new DatabaseHelper(this);
        mydb.prepareDatabase();


        // Each set takes a fixed slice of each of the ten groups "1D" to "10D", or the "B" groups
        // for set "b": items 0 to 14 for "a" (10 × 15 = 150), 15 to 39 for "b" (10 × 25 = 250), 40
        // to 49 for "c" (10 × 10 = 100). These totals are the limits tested on Next.
        if (setName.equals("a")) {
            for (int i = 1; i < 11; i++) {
                List<Question> templist = mydb.getQuestions(i + "D");
                for (int j = 0; j < 15; j++) {
                    questions.add(templist.get(j));
                }
            }
        } else if (setName.equals("b")) {
            for (int i = 1; i < 11; i++) {
                List<Question> templist;
                // sselected equal to "b" switches set "b" to the "B" groups; any other value uses
                // "D".
                if (sselected.equals("b")) {
                    templist = mydb.getQuestions(i + "B");
                } else {
                    templist = mydb.getQuestions(i + "D");
                }


                for (int j = 15; j < 40; j++) {
                    questions.add(templist.get(j));
                }
            }
        } else if (setName.equals("c")) {
            for (int i = 1; i < 11; i++) {
                List<Question> templist = mydb.getQuestions(i + "D");
                for (int j = 40; j < 50; j++) {
                    questions.add(templist.get(j));
                }
            }
        }


        // On a fresh start questionCount is 0; on resume it points at the first unanswered
        // question.
        question = questions.get(questionCount);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("KPP01");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // showNextQuestion increments questionCount, so from here on it counts the question on
        // screen.
        showNextQuestion();


        DatabaseHelper2 databaseHelper2 = new DatabaseHelper2(getBaseContext());
        bookrepo = new ExerciseRepository(databaseHelper2);

        option0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answered || reviewing) {
                    return;
                    // ignore clicks once answered or while reviewing
                }

                // answered blocks a second pick, and clearing navigatedBack lets the next Back
                // drop this answer.
                answered = true;
                navigatedBack=false;

                // The chosen text is appended, so answers grows by one per question and its last
                // index is this question's index.
                answers.add(question.getOptionA());
                // Scrolls down so the result message below the options is visible.
                scroller.fullScroll(ScrollView.FOCUS_DOWN);

                // Exactly one marking runs: highlightCorrect when A is right, otherwise
                // colorAnswers with A in red and the right letter in green.
                if (question.getOptionA().equals(question.getAnswer())) {
                    highlightCorrect("a");
                }

                else if (question.getOptionB().equals(question.getAnswer())) {
                    colorAnswers("a", "b");
                }

                else if (question.getOptionC().equals(question.getAnswer())) {
                    colorAnswers("a", "c");
                }

            }
        });

        option1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answered || reviewing) {
                    return;
                    // ignore clicks once answered or while reviewing
                }

                answered = true;
                navigatedBack=false;

                answers.add(question.getOptionB());
                scroller.fullScroll(ScrollView.FOCUS_DOWN);

                if (question.getOptionA().equals(question.getAnswer())) {
                    colorAnswers("b", "a");
                }

                else if (question.getOptionB().equals(question.getAnswer())) {
                    highlightCorrect("b");
                }

                else if (question.getOptionC().equals(question.getAnswer())) {
                    colorAnswers("b", "c");
                }

            }
        });

        option2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answered || reviewing) {
                    return;
                    // ignore clicks once answered or while reviewing
                }

                answered = true;
                navigatedBack=false;

                answers.add(question.getOptionC());
                scroller.fullScroll(ScrollView.FOCUS_DOWN);

                if (question.getOptionA().equals(question.getAnswer())) {
                    colorAnswers("c", "a");
                }

                else if (question.getOptionB().equals(question.getAnswer())) {
                    colorAnswers("c", "b");
                }

                else if (question.getOptionC().equals(question.getAnswer())) {
                    highlightCorrect("c");
                }

            }
        });

        // Next has two roles: with an answer on screen it scores and advances; without one it
        // steps forward through review, and on an unanswered newest question it does nothing.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //marking the question

                if (answered) {
                    // Once the last question is scored, Next only offers the restart again.
                    if (setFinished) {
                        confirmRestart();
                        return;
                    }
                    // scoreCounted is set only by highlightCorrect, and it is cleared here after
                    // counting once, or by Back when it drops the answer. Because recordCorrect
                    // also calls highlightCorrect, a question answered in show-answer mode scores
                    // as correct.
                    if (scoreCounted){
                        score++;
                        scoreCounted = false;
                    }
                    else {
                        // A wrong answer is logged by question text: a first mistake inserts the
                        // question with count 1, and a repeat raises the stored count by one.
                        int mistakeCount = bookrepo.getMistakeCount(question.getQuestion());

                        if (mistakeCount == 0) {
                            bookrepo.addWrong(question.getQuestion(), question.getAnswer(), question.getOptionA(), question.getOptionB(), question.getOptionC(), question.getOptionD(), 1);
                        }

                        else {
                            bookrepo.updateMistake(question.getQuestion(), mistakeCount + 1);
                        }
                    }

                    // questionCount equals the number of questions shown, so it is also the index
                    // of the next one. For set "a", after question 150 (index 149) questionCount
                    // is 150, the test fails and the set finishes.
                    if (setName.equals("a") && questionCount < 150) {
                        question = questions.get(questionCount);
                        showNextQuestion();
                        // In show-answer mode the new question is answered at once, so the user
                        // only needs to press Next.
                        if (showAnswer) {
                            recordCorrect();
                        }
                    } else if (setName.equals("b") && questionCount < 250) {
                        question = questions.get(questionCount);
                        showNextQuestion();
                        if (showAnswer) {
                            recordCorrect();
                        }
                    } else if (setName.equals("c") && questionCount < 100) {
                        question = questions.get(questionCount);
                        showNextQuestion();
                        if (showAnswer) {
                            recordCorrect();
                        }
                    } else {
                        setFinished = true;
                        confirmRestart();
                    }

                    // appUsedCount counts every scored Next across sessions; an interstitial is
                    // offered when it reaches a multiple of 18, such as 18, 36 or 54, if one is
                    // loaded and isRewarded is false.
                    int appUsedCount = prefs.getInt("appUsedCount", 0);
                    appUsedCount++;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("appUsedCount", appUsedCount);
                    editor.apply();

                    if (appUsedCount%18==0 && !adsDisabled) {
                        boolean mRewarded =  prefs.getBoolean("isRewarded", false);
                        if (openInterstitialAd.isLoaded() && !mRewarded) {
                            openInterstitialAd.show();
                        }
                    }

                } else{
                    // Review ends when the reviewed question is the one just before the newest,
                    // where displayNumber equals questionCount − 1. Example: with question 7
                    // newest, questionCount is 7; Back shows question 6, and Next from there
                    // leaves review.
                    if (displayNumber==questionCount-1){
                        reviewing=false;
                    }

                    // While reviewing, Next moves one question forward and shows its stored
                    // answer.
                    if(reviewing) {
                        currentIndex = questions.indexOf(question) + 1;
                        question = questions.get(currentIndex);
                        showReviewQuestion();
                    }else if (displayNumber==questionCount-1){
                        // Returning from review re-shows the newest question through
                        // showNextQuestion, so questionCount is lowered first to cancel its
                        // increment: 7 becomes 6, index 6 is shown, and questionCount is 7 again.
                        questionCount--;
                        if (setName.equals("a") && questionCount < 150) {
                            question = questions.get(questionCount);
                            showNextQuestion();
                            // Without show-answer mode the question comes back unanswered, since
                            // Back dropped any answer it had; in show-answer mode recordCorrect
                            // below answers it again.
                            if (!showAnswer) {
                                return;
                            }
                        } else if (setName.equals("b") && questionCount < 250) {
                            question = questions.get(questionCount);
                            showNextQuestion();
                            if (!showAnswer) {
                                return;
                            }
                        } else if (setName.equals("c") && questionCount < 100) {
                            question = questions.get(questionCount);
                            showNextQuestion();
                            if (!showAnswer) {
                                return;
                            }
                        } else {
                            confirmRestart();
                            return;
                        }
                        recordCorrect();
                    }

                }
            }
        });

        // Back steps to the previous question in review mode and sets reviewing, which blocks
        // option clicks until Next returns to the newest question.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On the first Back after an option click, the newest question's answer is dropped
                // if it is the last entry in answers, where answers.size() minus its index is 1.
                // Clearing scoreCounted keeps it from being scored, and navigatedBack stops later
                // presses from removing earlier answers.
                if (!navigatedBack){
                    int currIndex = questions.indexOf(question);
                    if (answers.size() - currIndex ==1){
                        answers.remove(answers.size()-1);
                        scoreCounted = false;
                    }
                    navigatedBack=true;
                }

                // Index −1 is clamped to 0.
                currentIndex=questions.indexOf(question)-1;
                if (currentIndex==-1){
                    currentIndex=0;
                }
                question = questions.get(currentIndex);

                // displayNumber still holds the number shown before this press; from question 1 no
                // review starts, and prevButton is hidden there anyway.
                if (displayNumber != 1) {
                    showReviewQuestion();
                    reviewing = true;
                }

                // Each Back can show an interstitial when ads are enabled, one is loaded and
                // isRewarded is false.
                if (!adsDisabled) {
                    boolean mRewarded =  prefs.getBoolean("isRewarded", false);
                    if (openInterstitialAd.isLoaded() && !mRewarded) {
                        openInterstitialAd.show();
                    }
                }
            }
        });


        // Applies show-answer mode to the first question shown.
        if (showAnswer) {
            recordCorrect();
        }
    }


    /**
     * Displays question as a fresh, unanswered item and then increments questionCount; callers set
     * question to questions.get(questionCount) first. Example: with questionCount 0 it shows
     * "1/150" for set "a" and leaves questionCount at 1.
     */
    private void showNextQuestion() {
        displayNumber=questionCount+1;
        toolbar.setTitle("KPP01");
        toolbar.setSubtitle((displayNumber + "/" + questions.size()));

        // The first question has nothing before it, so Back is hidden.
        if (displayNumber==1){
            prevButton.setVisibility(View.GONE);
        }else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // Display current question in the TextView
        questionView.setText(Html.fromHtml(question.getQuestion()));

        // Option D carries the image name; the first loadImage call serves to set imageLoaded, and
        // a second call fetches the bitmap to display.
        imageName = question.getOptionD();
        loadImage(imageName + ".png");

        //If image exists show it
        if (imageLoaded) {
            questionImage.setImageBitmap(loadImage(imageName + ".png"));
        } else {
            questionImage.setImageDrawable(null);
        }

        option0Button.setText(Html.fromHtml(question.getOptionA()));
        option1Button.setText(Html.fromHtml(question.getOptionB()));
        option2Button.setText(Html.fromHtml(question.getOptionC()));

        // Scrolls to the top once layout runs, so a new question does not open at the previous
        // scroll position. Only that first layout scrolls; the listener then removes itself.
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scroller.fullScroll(ScrollView.FOCUS_UP);
                scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Colors and message are cleared so nothing carries over from the previous question.
        option0Button.setBackgroundColor(Color.TRANSPARENT);
        option1Button.setBackgroundColor(Color.TRANSPARENT);
        option2Button.setBackgroundColor(Color.TRANSPARENT);
        answerView.setText("");
        questionCount++;
        answered = false;
        // Rebuilds the menu so the bookmark item matches the new question.
        invalidateOptionsMenu();
    }


    /**
     * Shows question at currentIndex with its stored answer: the right option green, a wrong pick
     * red, and the matching message. Example: if C is right and B was chosen, C turns green, B red
     * and the message says wrong.
     */
    private void showReviewQuestion() {
        displayNumber=currentIndex+1;
        toolbar.setTitle("KPP01");
        toolbar.setSubtitle((displayNumber + "/" + questions.size()));
        if (displayNumber==1){
            prevButton.setVisibility(View.GONE);
        }else {
            prevButton.setVisibility(View.VISIBLE);
        }

        // Display current question in the TextView
        questionView.setText(Html.fromHtml(question.getQuestion()));

        imageName = question.getOptionD();
        loadImage(imageName + ".png");

        //If image exists show it
        if (imageLoaded) {
            questionImage.setImageBitmap(loadImage(imageName + ".png"));
        } else {
            questionImage.setImageDrawable(null);
        }

        String optionA = question.getOptionA();
        String optionB = question.getOptionB();
        String optionC = question.getOptionC();
        String answer = question.getAnswer();
        // Reads the stored choice by the same index as the question, which needs answers to hold
        // one entry per earlier question.
        String chosen = answers.get(currentIndex);

        option0Button.setText(Html.fromHtml(optionA));
        option1Button.setText(Html.fromHtml(optionB));
        option2Button.setText(Html.fromHtml(optionC));
        option0Button.setBackgroundColor(Color.TRANSPARENT);
        option1Button.setBackgroundColor(Color.TRANSPARENT);
        option2Button.setBackgroundColor(Color.TRANSPARENT);


        // The correct message is set when the stored choice equals the answer; the wrong branches
        // below then match nothing.
        if ((optionA.equals(answer) && optionA.equals(chosen)) || (optionB.equals(answer) && optionB.equals(chosen)) || (optionC.equals(answer) && optionC.equals(chosen)))
            answerView.setText(Html.fromHtml(getString(R.string.correct)));

        if (optionA.equals(answer)){
            option0Button.setBackgroundColor(Color.parseColor("#4caf50"));
        }else if (optionB.equals(answer)){
            option1Button.setBackgroundColor(Color.parseColor("#4caf50"));
        }else if (optionC.equals(answer)){
            option2Button.setBackgroundColor(Color.parseColor("#4caf50"));
        }

        if (optionA.equals(chosen) && !optionA.equals(answer)) {
            answerView.setText(Html.fromHtml(getString(R.string.wrong)));
            option0Button.setBackgroundColor(Color.parseColor("#f44336"));
        } else if (optionB.equals(chosen) && !optionB.equals(answer)) {
            answerView.setText(Html.fromHtml(getString(R.string.wrong)));
            option1Button.setBackgroundColor(Color.parseColor("#f44336"));
        } else if (optionC.equals(chosen) && !optionC.equals(answer)) {
            answerView.setText(Html.fromHtml(getString(R.string.wrong)));
            option2Button.setBackgroundColor(Color.parseColor("#f44336"));
        }

        // answered stays false during review so Next takes its review branch, while reviewing
        // keeps option clicks blocked.
        answered = false;
        invalidateOptionsMenu();
    }


    /**
     * Opens filePath from the app assets and sets imageLoaded to whether opening worked; the
     * stream, or null after a failure, goes to FileUtil.decodeAndClose for the bitmap.
     */
    public Bitmap loadImage(String filePath) {
        AssetManager am = getAssets();
        InputStream is =null;
        try {
            is=am.open(filePath);
            imageLoaded=true;
        } catch (IOException e) {
            e.printStackTrace();
            imageLoaded=false;
        }
        return FileUtil.decodeAndClose(is);
    }



    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean mRewarded =  prefs.getBoolean("isAdsDisabled", false);
        // Saves questionCount - 1, the index of the question on screen. For example, on question 7
        // of 150 questionCount is 7, so 6 is stored. Nothing is saved while questionCount is 1.
        // The answer on screen is not scored yet, so only the answers before it are saved.
        if (questionCount != 1) {
            // Gson writes a copy of the kept answers as a JSON string array, which onCreate reads
            // back with String[].class.
            Gson gson = new Gson();
            String json = gson.toJson(new ArrayList<>(answers.subList(0, questionCount - 1)));

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("answerSet@" + setName, json);
            editor.putInt("questionId@" + setName, questionCount - 1);
            editor.putInt("obtainedScore@" + setName, score);
            editor.apply();

        }
        // openInterstitialAd is only created when ads are enabled. The isAdsDisabled check must
        // stay first so isLoaded() is never reached otherwise.
        if (!mRewarded && openInterstitialAd.isLoaded())
        {
            openInterstitialAd.show();
        }
        // The activity finishes only after progress is saved and any ad is shown.
        super.onBackPressed();
    }



    /**
     * Asks whether to start the set over. Yes resets score, position, setFinished and answers,
     * shows the first question, and removes this set's saved keys if progress was loaded at start;
     * Cancel changes nothing, so a still-set setFinished makes the next Next ask again.
     */
    private void confirmRestart() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.restart)).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                questionCount = 0;
                score = 0;
                setFinished = false;
                answers.clear();
                question = questions.get(0);
                showNextQuestion();
                if (!TextUtils.isEmpty(savedAnswers)) {
                    SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("answerSet@" + setName);
                    editor.remove("questionId@" + setName);
                    editor.remove("obtainedScore@" + setName);
                    editor.apply();
                }

            }
        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();

    }


    /**
     * Looks up the widgets used throughout and creates a fresh answers list; it replaces any
     * existing answers, so onCreate calls it before restoring saved ones.
     */
    public void bindViews() {

        scroller = findViewById(R.id.SCROLLER);
        // Get references to the widgets
        questionView = findViewById(R.id.tvQuestion);
        questionImage = findViewById(R.id.imageQuest);
        option0Button = findViewById(R.id.radio0);
        option1Button = findViewById(R.id.radio1);
        option2Button = findViewById(R.id.radio2);
        answerView = findViewById(R.id.showanswer);
        nextButton = findViewById(R.id.btnNext);
        prevButton = findViewById(R.id.btnPrev);
        answers = new ArrayList<>();
    }

    /**
     * Bookmark items need adsDisabled or isExtraEnable: then exactly one of add or delete shows,
     * depending on whether the current question is bookmarked. Otherwise only add shows, and
     * choosing it opens the upgrade screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuq, menu);
        if (adsDisabled || isExtraEnable) {
            if (bookrepo.isBookmarked(question.getQuestion())) {
                MenuItem action = menu.findItem(R.id.addbook);
                action.setVisible(false);
            } else {
                MenuItem action = menu.findItem(R.id.deletebook);
                action.setVisible(false);
            }
        } else {
            MenuItem action = menu.findItem(R.id.deletebook);
            action.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intentAd;
        // The dict item returns true here; other handled items still fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.ads:
                intentAd = new Intent(this, UpgradeFree.class);
                startActivity(intentAd);
                break;
            case R.id.addbook:
                if (adsDisabled || isExtraEnable) {
                    bookrepo.addBookmark(question.getQuestion(), question.getAnswer(), question.getOptionA(), question.getOptionB(), question.getOptionC(), question.getOptionD());
                    Toast.makeText(getBaseContext(), getString(R.string.add_book), Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                } else {
                    intentAd = new Intent(this, UpgradeActivity.class);
                    startActivity(intentAd);
                }
                break;

            case R.id.deletebook:
                if (adsDisabled || isExtraEnable) {
                    bookrepo.deleteBookmark(question.getQuestion());
                    Toast.makeText(getBaseContext(), getString(R.string.delete_book), Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                } else {
                    intentAd = new Intent(this, UpgradeActivity.class);
                    startActivity(intentAd);
                }
                break;
            case R.id.dict:
                showDictionary();
                return true;
            // Up behaves like the system Back, so progress is saved the same way.
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Rereads isAdsDisabled so a change made while away, such as on an upgrade screen, hides the
     * banner on return, and rebuilds the menu so the bookmark items follow.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adsDisabled = prefs.getBoolean("isAdsDisabled", false);
        adContainerView = findViewById(R.id.adView);
        if (adsDisabled) {
            adContainerView.setVisibility(View.GONE);
        }

        invalidateOptionsMenu();
    }


    /**
     * Width in dp is pixels divided by density; for example 1080 pixels at density 3.0 gives 360,
     * the width passed for an anchored adaptive banner.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Runs after adView gets its ad unit id in onCreate; the size must be set before loadAd.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Get the adaptive ad size.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }


    /**
     * Called at creation and after each close, so a fresh ad loads for the next show.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        this.openInterstitialAd.loadAd(adRequest);
    }
}
