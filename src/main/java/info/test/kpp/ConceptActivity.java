/*
 * Runs a three-option quiz over one question set, which DatabaseHelper loads by set name, showing
 * one question at a time with an optional asset image. An option click stores the chosen text in
 * userAnswers and colours the buttons. The Next button then scores that answer: a right one adds
 * to score, and a wrong one is recorded as a mistake in ExerciseRepository. Next then shows the
 * following question or opens ResultActivity. Prev walks back through earlier questions in a
 * read-only review mode, and Next steps forward again until the newest question is shown fresh.
 * Leaving with ads disabled saves progress in SharedPreferences under keys ending in the set name,
 * which onCreate restores; otherwise interstitials may show and a pause dialog can hold the exit.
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

public class ConceptActivity extends AppCompatActivity {

    /**
     * Questions of the current set in database order. The positions used by questionIndex,
     * currentIndex and userAnswers are indexes into this list.
     */
    private List<Question> questions;
    /**
     * Question on screen, whether fresh or under review. The option listeners and the menu read
     * it, and Prev finds its position with indexOf.
     */
    private Question currentQuestion;
    /**
     * Set name from the starting Intent. It selects the questions and ends every saved-progress
     * key, e.g. answerSet@ followed by the name.
     */
    private String setName;
    /**
     * JSON array of saved answers read at start. Null or empty means no progress was saved; a
     * non-empty value tells the finishing code to delete the saved keys.
     */
    private String savedAnswerSet;

    private TextView questionText, answerText;
    private Button optionA, optionB, optionC;
    /**
     * Counts right answers confirmed by Next. An answer still on screen is not counted yet.
     */
    private int score = 0;
    /**
     * After showNextQuestion runs, this equals the 1-based number of the newest question shown,
     * which is also the list index of the question after it. Example: showing the fifth question
     * leaves it at 5, so Next reads questions.get(5).
     */
    private int questionIndex = 0;
    /**
     * 1-based number of the question on screen. It drives the toolbar title, hides Prev on the
     * first question, and detects when review reaches the question just before the newest one.
     */
    private int displayIndex = 0;
    /**
     * Chosen option texts in question order: one per passed question, plus one for the newest
     * question if it was answered but not yet passed with Next.
     */
    ArrayList<String> userAnswers;

    private String imageName; // For finding the image file path
    private ImageView questionImage;
    private boolean imageLoaded; // To check whether the above path is exists or not

    private Button nextButton, prevButton;
    /**
     * List index of the question shown in review. Prev lowers it and Next raises it.
     */
    private int currentIndex;
    /**
     * answered blocks more option clicks until the question changes. scoreOnNext carries a right
     * result to Next. navigatedBack makes Prev check for the newest answer only once per trip
     * back. stopRequested lets onBackPressed skip the pause dialog.
     */
    private boolean answered, scoreOnNext, navigatedBack, adsDisabled, extraEnabled, autoNext,
            stopRequested;
    /**
     * While true, option clicks are ignored and Next steps through earlier questions instead of
     * advancing.
     */
    private boolean reviewMode;
    /**
     * Holds user bookmarks and the per-question mistake counts that Next writes for wrong answers.
     */
    private ExerciseRepository bookmarks;
    private Toolbar toolbar;

    private Switch chineseSwitch, englishSwitch;
    /**
     * True sends dictionary taps to the first lookup site, false to the second; stored as
     * zhSearch.
     */
    private boolean chineseSearch;
    CustomTabsIntent customTabsIntent;
    CustomTabsIntent.Builder customTabsBuilder;
    String chromePackage = "com.android.chrome";
    /**
     * Set by showDictionary. When true, lookups open in the custom tab built there instead of
     * through a plain browser Intent.
     */
    boolean chromeInstalled = false;
    private ScrollView scroller;

    /*** admob */
    private FrameLayout adContainer;
    private AdView adView;
    /**
     * Created only when ads are enabled at onCreate.
     */
    InterstitialAd mInterstitialAd;

    /**
     * chosen is the letter the user chose and correct is the letter whose option text equals the
     * stored answer.
     */
    private void highlightChoices(String chosen, String correct) {

        // With auto-advance on, nothing is coloured: Next is clicked at once, and because
        // scoreOnNext is still false, Next records the question as a mistake.
        if (autoNext) {
            nextButton.performClick();
        } else {
            // The user selected the wrong answer
            if (chosen.equals("a")) {
                // The chosen button turns red before the correct one turns green. Every caller
                // passes two different letters, so neither colour overwrites the other.
                optionA.setBackgroundColor(Color.parseColor("#f44336")); // Red
                                                                         // Color
            } else if (chosen.equals("b")) {
                optionB.setBackgroundColor(Color.parseColor("#f44336"));
            }

            if (chosen.equals("c")) {
                optionC.setBackgroundColor(Color.parseColor("#f44336"));
            }
            // Set answer text to wrong
            answerText.setText(Html.fromHtml(getString(R.string.wrong)));
            // Then show correct answer
            if (correct.equals("a")) {
                optionA.setBackgroundColor(Color.parseColor("#4caf50")); // Green
                                                                         // Color
            } else if (correct.equals("b")) {
                optionB.setBackgroundColor(Color.parseColor("#4caf50"));
            }

            if (correct.equals("c")) {
                optionC.setBackgroundColor(Color.parseColor("#4caf50"));
            }
        }
    }

    /**
     * Builds the tap target for one word. The word is appended as it stands to the query of the
     * site chosen by chineseSearch, then opened in a custom tab when Chrome was found, otherwise
     * through an ACTION_VIEW Intent.
     */
    private ClickableSpan createDictionarySpan(final String word) {

        return new ClickableSpan() {

            @Override
            public void updateDrawState(TextPaint ds) {
                // Drops the default link underline, so the dialog reads as plain text while each
                // word stays tappable.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {

                // chineseSearch is read at tap time, so flipping a switch in the open dialog
                // affects the very next tap.
                if (chineseSearch) {

                    if (chromeInstalled) {
                        String searchUrl = new StringBuilder("http://www.ekamus.info/index.php?q=")
                                .append(word).append("&d=1&strict=1&a=srch").toString();

                        customTabsIntent.launchUrl(ConceptActivity.this, Uri.parse(searchUrl));

                    } else {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.ekamus.info/index.php?q=" + word
                                        + "&d=1&strict=1&a=srch"));
                        startActivity(browserIntent);

                    }

                } else {

                    if (chromeInstalled) {
                        String searchUrl = new StringBuilder(
                                "http://dictionary.example/csvsearch.pl?field1=").append(word)
                                        .toString();

                        customTabsIntent.launchUrl(ConceptActivity.this, Uri.parse(searchUrl));

                    } else {

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://dictionary.example/csvsearch.pl?field1="
                                        + word));
                        startActivity(browserIntent);

                    }
                }
            }
        };
    }

    /**
     * Marks a right answer. With auto-advance on, it skips the green highlight and goes straight
     * to Next, which adds the point.
     */
    private void markCorrect(String choice) {
        // This must be set before the auto-advance click, because the next button reads it to
        // score the answer. highlightChoices leaves it false and Prev clears it with the dropped
        // answer, so a wrong answer is counted as a mistake.
        scoreOnNext = true;
        if (autoNext) {
            nextButton.performClick();
        } else {
            switch (choice) {
                case "a":
                    // Change the background of the correct answer to green
                    optionA.setBackgroundColor(Color.parseColor("#4caf50"));
                    break;

                case "b":
                    optionB.setBackgroundColor(Color.parseColor("#4caf50"));
                    break;

                case "c":
                    optionC.setBackgroundColor(Color.parseColor("#4caf50"));
                    break;

                // Any other letter colours nothing but still shows the correct message.
                default:
                    break;
            }
            answerText.setText(Html.fromHtml(getString(R.string.correct)));
        }

    }

    /**
     * Shown when an ad-supported user leaves partway through. Upgrade opens UpgradeActivity and
     * Cancel only closes the dialog. Stop sets stopRequested and calls onBackPressed again, so the
     * second pass exits instead of reopening this dialog.
     */
    private void showPauseDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pause)).setMessage(getString(R.string.pausemsg))
                .setPositiveButton(getString(R.string.upgrade_title),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(ConceptActivity.this, UpgradeActivity.class);
                                startActivity(i);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setNeutralButton(getString(R.string.stop),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        stopRequested = true;
                                        onBackPressed();
                                    }

                                });
        builder.show();
    }

    /**
     * Opens a dialog with the current question and its three options as tappable words, plus two
     * switches that choose the lookup site.
     */
    private void showDictionary() {
        View dictView = LayoutInflater.from(this).inflate(R.layout.dict, null);

        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        // Defaults to the first site when the preference has never been written.
        chineseSearch = prefs.getBoolean("zhSearch", true);
        chineseSwitch = dictView.findViewById(R.id.switchChi);
        englishSwitch = dictView.findViewById(R.id.switchEng);

        // The two switches start opposite and are kept opposite by the listeners below.
        if (chineseSearch) {
            chineseSwitch.setChecked(true);
            englishSwitch.setChecked(false);
        } else {
            chineseSwitch.setChecked(false);
            englishSwitch.setChecked(true);
        }

        // Each listener flips the other switch, which fires that switch's listener. That listener
        // writes the same value back, so the flag and the stored preference agree. Example:
        // checking the Chinese switch unchecks the English one, whose listener sets chineseSearch
        // true again.
        chineseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor;

                if (isChecked) {
                    chineseSearch = true;
                    englishSwitch.setChecked(false);
                    editor = prefs.edit();
                    editor.putBoolean("zhSearch", true);
                } else {
                    chineseSearch = false;
                    englishSwitch.setChecked(true);
                    editor = prefs.edit();
                    editor.putBoolean("zhSearch", false);
                }
                editor.apply();
            }
        });

        englishSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chineseSearch = false;
                    chineseSwitch.setChecked(false);
                } else {
                    chineseSearch = true;
                    chineseSwitch.setChecked(true);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("zhSearch", chineseSearch);
                editor.apply();
            }
        });

        final TextView searchHint = dictView.findViewById(R.id.tvSearch);
        // The hint stays until the user taps it once. After that the dialogShown flag hides it in
        // every later dialog.
        boolean hintShown = prefs.getBoolean("dialogShown", false);

        if (!hintShown) {
            searchHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dialogShown", true); // value to store
                    editor.apply();

                    searchHint.setVisibility(View.GONE);

                }
            });
        } else {
            searchHint.setVisibility(View.GONE);
        }

        TextView tvDict = dictView.findViewById(R.id.tvDict);
        // The question and options are joined with HTML line breaks, so fromHtml renders them as
        // separate blocks labelled A to C.
        String question = new StringBuilder().append(currentQuestion.getQuestion()).append("<br><br>A. ").append(currentQuestion.getOptionA()).append("<br><br>B. ").append(currentQuestion.getOptionB()).append("<br><br>C. ").append(currentQuestion.getOptionC()).toString();
        // LinkMovementMethod delivers taps to ClickableSpans; without it the spans would draw but
        // never fire.
        tvDict.setMovementMethod(LinkMovementMethod.getInstance()); // to set
                                                                    // custom
                                                                    // click
                                                                    // action
        tvDict.setText(Html.fromHtml(question), TextView.BufferType.SPANNABLE);

        // The SPANNABLE buffer type lets getText be cast to Spannable, so spans can be added after
        // the text is set. Boundaries are found on the rendered text, so their offsets match the
        // span positions.
        String text = tvDict.getText().toString();
        Spannable spans = (Spannable) tvDict.getText();
        BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
        iterator.setText(text);

        int start = iterator.first();
        // Each pass covers one boundary segment from start to end. Words, spaces and punctuation
        // all come out as segments, and only those beginning with a letter or digit get a span.
        // Example: "Go, now" yields Go, comma, space and now, and only Go and now become tappable.
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator
                .next()) {
            String word = text.substring(start, end);
            if (Character.isLetterOrDigit(word.charAt(0))) {
                ClickableSpan clickableSpan = createDictionarySpan(word);
                spans.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setNegativeButton(
                android.R.string.cancel, null).setView(dictView);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

        /*** test if chrome is installed */
        PackageManager pm = getPackageManager();
        // Runs after the dialog is shown but before any span can be tapped, since taps are handled
        // after this method returns. chromeInstalled is refreshed on every dialog.
        try {
            pm.getPackageInfo(chromePackage, PackageManager.GET_ACTIVITIES);
            chromeInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            chromeInstalled = false;
        }

        // customTabsIntent is built only here, and the spans use it only when chromeInstalled is
        // true.
        if (chromeInstalled) {
            customTabsBuilder = new CustomTabsIntent.Builder();
            customTabsBuilder.setShowTitle(true);

            // Custom tab toolbar color
            customTabsBuilder
                    .setToolbarColor(ContextCompat.getColor(this,
                            R.color.colorPrimary));
            customTabsIntent = customTabsBuilder.build();
        }

    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner,
     * e.g. 1080 pixels at density 3.0 gives 360.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The cast drops any fraction, e.g. 1080 / 2.625 = 411.43 becomes 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Must run after adView is created, because the size is set on it before the request is sent.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Set the adaptive ad size on the ad view.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Called once at start and again from onAdClosed, so a fresh interstitial is loading after
     * each one is shown.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the question at currentIndex read-only with the user's earlier answer. It needs an
     * entry in userAnswers at currentIndex, which exists for questions before the newest, since
     * Next only passes a question after it is answered.
     */
    private void showReviewedQuestion() {
        displayIndex = currentIndex + 1;
        toolbar.setTitle("KPP01 - " + displayIndex + "/" + questions.size());
        if (displayIndex == 1) {
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        questionText.setText(Html.fromHtml(currentQuestion.getQuestion()));

        // The image name is kept in the question's fourth option field; .png is added to form the
        // asset path.
        imageName = currentQuestion.getOptionD(); // for finding image
        // The first call only sets imageLoaded; the second returns the bitmap, so an existing
        // asset is opened twice.
        loadImage(imageName + ".png");
        if (imageLoaded) {
            questionImage.setImageBitmap(loadImage(imageName + ".png"));
        } else {
            questionImage.setImageDrawable(null);
        }

        String ansA = currentQuestion.getOptionA();
        String ansB = currentQuestion.getOptionB();
        String ansC = currentQuestion.getOptionC();
        String correctAns = currentQuestion.getAnswer();
        String myAns = userAnswers.get(currentIndex);

        optionA.setText(Html.fromHtml(ansA));
        optionB.setText(Html.fromHtml(ansB));
        optionC.setText(Html.fromHtml(ansC));

        // first set the color to the default, i.e. none
        optionA.setBackgroundColor(Color.TRANSPARENT);
        optionB.setBackgroundColor(Color.TRANSPARENT);
        optionC.setBackgroundColor(Color.TRANSPARENT);

        // The message is set only here or in a wrong-choice branch below; if neither applies, the
        // message view keeps its earlier text.
        if ((ansA.equals(correctAns) && ansA.equals(myAns))
                || (ansB.equals(correctAns) && ansB.equals(myAns))
                || (ansC.equals(correctAns) && ansC.equals(myAns))) {

            // Set answer text
            answerText.setText(Html.fromHtml(getString(R.string.correct)));
        }

        // The else-if chain picks the first option equal to the answer, so if two option texts
        // were identical, only the first would turn green.
        if (ansA.equals(correctAns)) {
            optionA.setBackgroundColor(Color.parseColor("#4caf50"));
        } else if (ansB.equals(correctAns)) {
            optionB.setBackgroundColor(Color.parseColor("#4caf50"));
        } else if (ansC.equals(correctAns)) {
            optionC.setBackgroundColor(Color.parseColor("#4caf50"));
        }

        // Runs after the green pass so a wrong choice turns red. A right choice never enters these
        // branches and stays green.
        if (ansA.equals(myAns) && (!ansA.equals(correctAns))) {
            // Set answer text
            answerText.setText(Html.fromHtml(getString(R.string.wrong)));

            // Set red colour to the button
            optionA.setBackgroundColor(Color.parseColor("#f44336"));
        } else if (ansB.equals(myAns) && (!ansB.equals(correctAns))) {
            // Set answer text
            answerText.setText(Html.fromHtml(getString(R.string.wrong)));

            // Set red colour to the button
            optionB.setBackgroundColor(Color.parseColor("#f44336"));
        } else if (ansC.equals(myAns) && (!ansC.equals(correctAns))) {
            // Set answer text
            answerText.setText(Html.fromHtml(getString(R.string.wrong)));

            // Set red colour to the button
            optionC.setBackgroundColor(Color.parseColor("#f44336"));
        }

        // Reset so Next treats the reviewed question as unanswered and steps through review
        // instead of scoring it. The menu is then rebuilt for this question's bookmark state.
        answered = false;
        invalidateOptionsMenu();
    }

    /**
     * Shows currentQuestion as a fresh, unanswered question. Callers first set currentQuestion to
     * questions.get(questionIndex), and this method then moves questionIndex on by one.
     */
    private void showNextQuestion() {
        displayIndex = questionIndex + 1;
        toolbar.setTitle("KPP01 - " + displayIndex + "/" + questions.size());
        if (displayIndex == 1) {
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        questionText.setText(Html.fromHtml(currentQuestion.getQuestion()));

        imageName = currentQuestion.getOptionD(); // for finding image
        loadImage(imageName + ".png");
        if (imageLoaded) {
            questionImage.setImageBitmap(loadImage(imageName + ".png"));
        } else {
            questionImage.setImageDrawable(null);
        }
        optionA.setText(Html.fromHtml(currentQuestion.getOptionA()));
        optionB.setText(Html.fromHtml(currentQuestion.getOptionB()));
        optionC.setText(Html.fromHtml(currentQuestion.getOptionC()));

        // The scroll waits until the new content has been laid out, so each question starts at the
        // top. The listener then removes itself, so later layouts keep the reader's position.
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scroller.fullScroll(ScrollView.FOCUS_UP);
                scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Clears the colours and message left over from the previous answer or review.
        optionA.setBackgroundColor(Color.TRANSPARENT);
        optionB.setBackgroundColor(Color.TRANSPARENT);
        optionC.setBackgroundColor(Color.TRANSPARENT);
        answerText.setText("");

        // After this step questionIndex equals displayIndex. Example: questionIndex 4 shows
        // question 5 and leaves both values at 5.
        questionIndex++;

        // Re-enables the option buttons for the new question.
        answered = false;

        // Makes onCreateOptionsMenu rebuild the bookmark items for the new question.
        invalidateOptionsMenu();
    }

    /**
     * Loads an image file from the assets into a Bitmap.
     */
    public Bitmap loadImage(String file) {
        // Sets imageLoaded as a side effect, and callers read that flag right after the call. When
        // opening fails, the stream stays null and that null is passed to FileUtil.decodeAndClose.
        AssetManager am = getAssets();
        InputStream is = null;
        try {
            is = am.open(file);
            imageLoaded = true;
        } catch (IOException e) {
            e.printStackTrace();
            imageLoaded = false;
        }

        return FileUtil.decodeAndClose(is);
    }

    public void findViews() {

        scroller = findViewById(R.id.SCROLLER);
        questionText = findViewById(R.id.tvQuestion);
        questionImage = findViewById(R.id.imageQuest);
        optionA = findViewById(R.id.radio0);
        optionB = findViewById(R.id.radio1);
        optionC = findViewById(R.id.radio2);
        answerText = findViewById(R.id.showanswer);
        nextButton = findViewById(R.id.btnNext);
        prevButton = findViewById(R.id.btnPrev);
        // onCreate replaces this empty list with any restored answers afterwards, so calling
        // findViews later would discard them.
        userAnswers = new ArrayList<>();

    }

    /**
     * Ad-free users leave at once and their progress is saved. Ad-supported users past the first
     * question get the pause dialog instead, and only leave after choosing Stop.
     */
    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        // Reads the preference directly rather than the field, so it sees a change made since
        // onCreate.
        boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);

        if (isAdsDisabled) {
            // Example: on question 5, questionIndex is 5, so answers 1 to 4 are saved and
            // questionId is 4. On restore, questionIndex 4 makes onCreate show questions.get(4),
            // which is question 5 again.
            if (questionIndex != 1) {
                // do not store empty list
                // insert get array and put to sharedpreferences; the answer on screen is not
                // scored yet, so only the answers before the shown question are stored
                ArrayList<String> answerList = new ArrayList<>(userAnswers.subList(0, questionIndex - 1));

                // store the result here
                Gson gson = new Gson();
                String strAnswerList = gson.toJson(answerList);

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("answerSet@" + setName, strAnswerList);
                editor.putInt("questionId@" + setName, questionIndex - 1);
                // score counts only answers passed with Next, which matches the saved list because
                // the answer on screen is left out of both.
                editor.putInt("obtainedScore@" + setName, score);
                editor.apply();

                Toast.makeText(getBaseContext(), getString(R.string.saved), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            // stopRequested is set by the dialog's Stop button, so that second call falls through
            // to the interstitial and the real exit.
            if ((questionIndex != 1) && (!stopRequested)) {
                showPauseDialog();
                return;
            }
            // Any loaded interstitial is shown, then super.onBackPressed closes the screen.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }

        super.onBackPressed();

    }

    /**
     * Builds the screen in a fixed order: preferences and ads, then views, restored progress,
     * questions, toolbar and first question, and finally the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept);

        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        // These flags are read once here; onResume refreshes only adsDisabled.
        adsDisabled = prefs.getBoolean("isAdsDisabled", false);
        extraEnabled = prefs.getBoolean("isExtraEnable", false);
        autoNext = prefs.getBoolean("autoNext", false);
        /*****
         * admob
         */
        // Gather a reference to our AdView and turn its visibility on
        adContainer = findViewById(R.id.adView);
        // With ads disabled, neither adView nor mInterstitialAd is created. The interstitial calls
        // elsewhere check adsDisabled or the same preference first.
        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadBannerAd();
            /*** adMob interstitial */
            // Create an ad.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
            });
            loadInterstitialAd();

            /***** end admob *****/

            // get sharedpreferences
            SharedPreferences.Editor editor = prefs.edit();
            // Reset on each start of this screen, so interstitials gated on isRewarded can show
            // again.
            editor.putBoolean("isRewarded", false);
            editor.apply();

        }

        findViews();

        Switch autoSwitch = findViewById(R.id.switchAuto);

        autoSwitch.setChecked(autoNext);

        // The switch only stores the flag. highlightChoices and markCorrect read autoNext at each
        // answer.
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                autoNext = isChecked;
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("autoNext", autoNext);
                editor.apply();

            }
        });
        // Receiving the Intent
        Bundle extras = getIntent().getExtras();
        // The starting Intent must carry extras that include the set name.
        setName = extras.getString("set");

        savedAnswerSet = prefs.getString("answerSet@" + setName, null);

        // A saved answer list resumes the set. questionIndex becomes the number of saved answers,
        // i.e. the index of the first unpassed question, and score is restored with it.
        if (!TextUtils.isEmpty(savedAnswerSet)) {
            //retrieve the string array, which is serialize using json format

            Gson gson = new Gson();
            String[] answerListRetrieved = gson.fromJson(savedAnswerSet, String[].class);

            //convert array of string to arraylist
            userAnswers = new ArrayList<String>(Arrays.asList(answerListRetrieved));

            // Both fall back to 0 if their keys are missing.
            questionIndex = prefs.getInt("questionId@" + setName, 0);
            score = prefs.getInt("obtainedScore@" + setName, 0);
        }

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbHelper.prepareDatabase();
        questions = dbHelper.getQuestions(setName);
        // questionIndex is 0 or the restored value here. showNextQuestion then displays this
        // question and moves questionIndex on.
        currentQuestion = questions.get(questionIndex);

        toolbar = findViewById(R.id.toolbar);
        // displayIndex is still 0 here; showNextQuestion sets the real title right after.
        toolbar.setTitle("KPP01 - " + displayIndex + "/" + questions.size());

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showNextQuestion();

        DatabaseHelper2 mDatabaseHelper2 = new DatabaseHelper2(getBaseContext());
        bookmarks = new ExerciseRepository(mDatabaseHelper2);

        optionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops a second choice on the same question from adding another entry to
                // userAnswers.
                if (answered) {
                    return;
                }

                if (reviewMode) {
                    return;
                }

                answered = true;
                // Cleared so the next Prev checks again whether this new answer must be dropped.
                navigatedBack = false;
                // The option text is stored, not a letter, and review compares these texts with
                // the options.
                userAnswers.add(currentQuestion.getOptionA());
                scroller.fullScroll(ScrollView.FOCUS_DOWN);

                // The right letter is found by comparing each option text with the stored answer.
                // If no option equals it, neither helper runs and the question stays answered with
                // no colours.
                if (currentQuestion.getOptionA().equals(currentQuestion.getAnswer())) {
                    markCorrect("a");
                } else if (currentQuestion.getOptionB().equals(currentQuestion.getAnswer())) {
                    highlightChoices("a", "b");
                } else if (currentQuestion.getOptionC().equals(currentQuestion.getAnswer())) {
                    highlightChoices("a", "c");
                }

            }
        });

        optionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (answered) {
                    return;
                }

                // user goes to back and see the reviewed question
                if (reviewMode) {
                    return;
                }

                answered = true;
                navigatedBack = false;
                userAnswers.add(currentQuestion.getOptionB());
                scroller.fullScroll(ScrollView.FOCUS_DOWN);

                // Same checks as option A, with B as the chosen letter.
                if (currentQuestion.getOptionA().equals(currentQuestion.getAnswer())) {
                    highlightChoices("b", "a");
                } else if (currentQuestion.getOptionB().equals(currentQuestion.getAnswer())) {
                    markCorrect("b");
                } else if (currentQuestion.getOptionC().equals(currentQuestion.getAnswer())) {
                    highlightChoices("b", "c");
                }

            }
        });

        optionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (answered) {
                    return;
                }

                if (reviewMode) {
                    return;
                }
                answered = true;
                navigatedBack = false;
                userAnswers.add(currentQuestion.getOptionC());
                scroller.fullScroll(ScrollView.FOCUS_DOWN);

                // Same checks again, with C as the chosen letter.
                if (currentQuestion.getOptionA().equals(currentQuestion.getAnswer())) {
                    highlightChoices("c", "a");
                } else if (currentQuestion.getOptionB().equals(currentQuestion.getAnswer())) {
                    highlightChoices("c", "b");
                } else if (currentQuestion.getOptionC().equals(currentQuestion.getAnswer())) {
                    markCorrect("c");
                }

            }
        });

        // Passes an answered question, steps forward in review, or leaves review by redisplaying
        // the newest question. On the newest question while unanswered, no branch applies, so Next
        // does nothing until an option is chosen.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (answered) { // the current question has been answered

                    // A right answer adds a point. A wrong one adds to the question's mistake
                    // count, which is keyed by the question text.
                    if (scoreOnNext) {

                        score++;
                        scoreOnNext = false;

                    } else {

                        // record the wrongly answered question
                        int mistakeCount = bookmarks.getMistakeCount(currentQuestion.getQuestion());
                        // The first mistake stores the whole question with count 1; later ones
                        // raise the stored count by one, e.g. 2 becomes 3.
                        if (mistakeCount == 0) {
                            bookmarks.addWrong(currentQuestion.getQuestion(), currentQuestion.getAnswer(), currentQuestion.getOptionA(), currentQuestion.getOptionB(), currentQuestion.getOptionC(), currentQuestion.getOptionD(),
                                    1);
                        } else {
                            bookmarks.updateMistake(currentQuestion.getQuestion(), mistakeCount + 1);
                        }

                    }

                    // Bounded by the database count for the set; once questionIndex reaches it,
                    // the set is finished.
                    if (questionIndex < dbHelper.countQuestions(setName)) {
                        currentQuestion = questions.get(questionIndex);
                        showNextQuestion();

                        // AdMob interstitial
                        int appUsedCount = prefs.getInt("appUsedCount", 0) + 1;
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("appUsedCount", appUsedCount);
                        editor.apply();

                        if (((appUsedCount % 18) == 0) && !adsDisabled) {
                            final boolean isRewarded = prefs.getBoolean("isRewarded", false);
                            if (mInterstitialAd.isLoaded() && !isRewarded) {
                                mInterstitialAd.show();
                            }
                        }

                    } else {
                        // Saved progress is removed only if some was read at start, so a finished
                        // set starts from the beginning next time.
                        if (!TextUtils.isEmpty(savedAnswerSet)) {
                            final SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("answerSet@" + setName);
                            editor.remove("questionId@" + setName);
                            editor.remove("obtainedScore@" + setName);
                            editor.apply();
                        }

                        // ResultActivity receives the score, the question total, the chosen texts
                        // and the set name.
                        Intent intent = new Intent(ConceptActivity.this, ResultActivity.class);
                        // Creating a bundle object to pass currently score to
                        // ResultActivity

                        Bundle bundle = new Bundle();
                        bundle.putInt("score", score);
                        bundle.putInt("totalQs", questions.size());
                        bundle.putStringArrayList("myAnsList", userAnswers);
                        bundle.putString("cSet", setName);

                        // Passing bundle object to ResultActivity
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Review has reached the question just before the newest, so it ends here.
                    // Example: the newest is question 5, so questionIndex is 5; reviewing question
                    // 4 gives displayIndex 4, which equals 5 - 1.
                    if (displayIndex == (questionIndex - 1)) { // get out
                        // mode
                        reviewMode = false;

                    }

                    if (reviewMode) {
                        // Moves one question forward in review. It stays below the newest question
                        // because review ends one step earlier.
                        currentIndex = questions.indexOf(currentQuestion) + 1;// step forward to the next reviewed question
                        currentQuestion = questions.get(currentIndex);

                        showReviewedQuestion();

                    } else if (displayIndex == (questionIndex - 1)) {
                        // Lowered to the newest question's list index, so showNextQuestion
                        // redisplays it and raises questionIndex back. Example: 5 becomes 4,
                        // questions.get(4) is question 5, and showNextQuestion restores 5.
                        questionIndex = questionIndex - 1;
                        if (questionIndex < dbHelper.countQuestions(setName)) {
                            currentQuestion = questions.get(questionIndex);

                            showNextQuestion();

                        } else {
                            // Opens the results with the same bundle keys as the answered path.
                            Intent intent = new Intent(ConceptActivity.this, ResultActivity.class);
                            // Creating a bundle object to pass currently score
                            // to ResultActivity
                            Bundle bundle = new Bundle();
                            bundle.putInt("score", score);
                            bundle.putInt("totalQs", questions.size());
                            bundle.putStringArrayList("myAnsList", userAnswers);
                            bundle.putString("cSet", setName);
                            // Passing bundle object to ResultActivity
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }

                    }
                }
            }
        });

        // Steps one question back into review. On the first press of a trip back, it drops the
        // newest question's answer if one was given, so that question must be answered again when
        // reached.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // the answer to the last question is not recorded
                if (!navigatedBack) {
                    // A local variable; the field of the same name is set further down.
                    int currentIndex = questions.indexOf(currentQuestion);
                    // The newest question sits at index size - 1 only if it has been answered.
                    // Example: on question 5 (index 4) with five answers, 5 - 4 = 1 and the fifth
                    // answer is dropped; with four answers the difference is 0 and nothing
                    // changes.
                    if (userAnswers.size() - currentIndex == 1) {
                        userAnswers.remove(userAnswers.size() - 1);// remove the
                                                                   // last
                                                                   // arraylist
                        scoreOnNext = false;
                    }
                    navigatedBack = true;
                }

                currentIndex = questions.indexOf(currentQuestion) - 1;// step back to the previous question
                // Clamped so the index never goes below the first question.
                if (currentIndex == -1) {
                    currentIndex = 0; // make it the first question
                }
                currentQuestion = questions.get(currentIndex);
                // On the first question nothing is redrawn and review is not entered.
                if (displayIndex != 1) {
                    showReviewedQuestion();
                    reviewMode = true;
                } // review the contents for anything other than first question

                // Unlike Next, which counts advances, every Prev press shows an interstitial when
                // one is loaded and isRewarded is false.
                if (!adsDisabled) {

                    // AdMob interstitial
                    final boolean isRewarded = prefs.getBoolean("isRewarded", false);
                    if (mInterstitialAd.isLoaded() && !isRewarded) {
                        mInterstitialAd.show();
                    }
                }
            }
        });
    }

    /**
     * Hides the delete or add bookmark item according to access and bookmark state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menuq, menu);

        // For upgraded users, only the item matching the current question's bookmark state stays.
        // Otherwise only add stays, and it leads to the upgrade screen.
        if (adsDisabled || extraEnabled) {
            if (bookmarks.isBookmarked(currentQuestion.getQuestion())) {
                menu.findItem(R.id.addbook).setVisible(false);
            } else {
                menu.findItem(R.id.deletebook).setVisible(false);
            }
        } else {
            menu.findItem(R.id.deletebook).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Home goes through onBackPressed, so it gets the same saving or pause dialog as
                // the back key; super is still called after the break.
                onBackPressed();
                break;

            case R.id.dict:
                showDictionary();
                return true;

            case R.id.addbook:
                if (adsDisabled || extraEnabled) {
                    bookmarks.addBookmark(currentQuestion.getQuestion(), currentQuestion.getAnswer(), currentQuestion.getOptionA(), currentQuestion.getOptionB(), currentQuestion.getOptionC(),
                            currentQuestion.getOptionD());
                    Toast.makeText(getBaseContext(), getString(R.string.add_book), Toast.LENGTH_SHORT).show();
                    // Rebuilding the menu swaps the add item for delete.
                    invalidateOptionsMenu();
                } else {
                    Intent i = new Intent(this, UpgradeActivity.class);
                    startActivity(i);
                }
                break;

            case R.id.deletebook:
                if (adsDisabled || extraEnabled) {
                    bookmarks.deleteBookmark(currentQuestion.getQuestion());
                    Toast.makeText(getBaseContext(), getString(R.string.delete_book), Toast.LENGTH_SHORT).show();
                    // Rebuilding the menu swaps the delete item back for add.
                    invalidateOptionsMenu();
                } else {
                    Intent i = new Intent(this, UpgradeActivity.class);
                    startActivity(i);
                }
                break;

            case R.id.ads:
                // Opens UpgradeFree for any user, with no access check.
                Intent i = new Intent(this, UpgradeFree.class);
                startActivity(i);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the ad preference each time the screen returns, e.g. after an upgrade screen. It
     * hides the banner if ads are now off and rebuilds the bookmark items.
     */
    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile",
                MODE_PRIVATE);
        adsDisabled = prefs.getBoolean("isAdsDisabled", false);
        adContainer = findViewById(R.id.adView);

        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

}
