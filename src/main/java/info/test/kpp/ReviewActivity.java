/*
 * Shows one already-answered quiz question for review: the launching intent supplies the question,
 * an image asset name, three options, the correct answer and the user's pick, and onCreate colours
 * the correct option green and a wrong pick red. The preference flags isAdsDisabled and
 * isExtraEnable are read once in onCreate. They control the banner, the interstitial shown on
 * back, and whether the bookmark menu items act or open UpgradeActivity. The dictionary item opens
 * a dialog in which each word of the question and options links to an online lookup, with the
 * service chosen by a persisted pair of switches.
 */
package info.test.kpp;

import android.app.AlertDialog;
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
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.InputStream;
import java.text.BreakIterator;
import java.util.Locale;

public class ReviewActivity extends AppCompatActivity {

    /**
     * Built only in showDictionaryDialog and only when chromeInstalled is true; the link spans use
     * it under that same condition.
     */
    CustomTabsIntent customTabsIntent;
    CustomTabsIntent.Builder customTabsBuilder;

    /**
     * Package probed each time the dictionary dialog opens; chromeInstalled keeps the result and
     * decides between Custom Tabs and a plain ACTION_VIEW intent.
     */
    String chromePackage = "com.android.chrome";
    boolean chromeInstalled = false;

    /**
     * Either flag being true enables bookmarking; adsDisabled also suppresses the banner and
     * interstitial.
     */
    private boolean extraEnabled;
    private boolean adsDisabled;
    private TextView answerView;
    private ExerciseRepository bookStore;

    private Switch chineseSwitch, englishSwitch;
    private Toolbar toolbar;
    private TextView questionView;
    private ImageView questionImage;
    private Button optionAButton, optionBButton, optionCButton;
    private Button nextButton;

    /**
     * Raw HTML strings from the intent extras: they are rendered through Html.fromHtml but
     * compared, bookmarked and put into the dictionary text in their raw form.
     */
    private String question, optionA, optionB, optionC, imageName, answer;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Set only after interstitialAd has been constructed and given an ad unit, so onBackPressed
     * can test it before touching that field.
     */
    private boolean rewardAdLoaded;
    /**
     * Side output of loadAssetBitmap telling whether the last asset open succeeded.
     */
    private boolean imageLoaded;
    /**
     * True selects the first lookup service and false the second; it mirrors the zhSearch
     * preference while the dialog is in use.
     */
    private boolean chineseSearch;

    InterstitialAd interstitialAd;

    /**
     * Must run after setContentView. The previous and next buttons are hidden, and this class sets
     * no handlers for them.
     */
    public void bindViews() {
        questionView = findViewById(R.id.tvQuestion);
        questionImage = findViewById(R.id.imageQuest);
        optionAButton = findViewById(R.id.radio0);
        optionBButton = findViewById(R.id.radio1);
        optionCButton = findViewById(R.id.radio2);
        answerView = findViewById(R.id.showanswer);
        nextButton = findViewById(R.id.btnNext);
        Button prevButton = findViewById(R.id.btnPrev);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // rewardAdLoaded is only true when interstitialAd was created, so the short-circuit keeps
        // isLoaded off the null field left when ads are disabled. The activity closes whether or
        // not an ad is shown.
        if(rewardAdLoaded && interstitialAd.isLoaded() ) {
            interstitialAd.show();
        }
        super.onBackPressed();
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner,
     * e.g. 1080 px at density 2.75 gives 392.7, truncated by the cast to 392.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float adWidthPixels = metrics.widthPixels;
        float density = metrics.density;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = buildAdSize();

        // The ad size has to be set on the AdView before loadAd is called.
        adView.setAdSize(adSize);

        adView.loadAd(adRequest);
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concept);

        // Same preferences file that UpgradeActivity writes isAdsDisabled into; the flags are read
        // only here, so a purchase takes effect the next time this screen is created.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adsDisabled = prefs.getBoolean("isAdsDisabled", false);
        extraEnabled = prefs.getBoolean("isExtraEnable", false);
        adContainer = findViewById(R.id.adView);

        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            String adUnitId = getString(R.string.ad_id);
            adView.setAdUnitId(adUnitId);
            adContainer.addView(adView);
            loadBannerAd();
            interstitialAd = new InterstitialAd(this);
            // The launch counter advances only when ads are enabled.
            int appUsedCount = prefs.getInt("appUsedCount",0);
            appUsedCount ++;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("appUsedCount", appUsedCount);
            editor.apply();

            // Users with isRewarded set still get the banner but no interstitial, and
            // rewardAdLoaded stays false for them.
            if(!prefs.getBoolean("isRewarded",false)) {
                String interstitialAdId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
                interstitialAd.setAdUnitId(interstitialAdId);
                loadInterstitialAd();
                rewardAdLoaded = true;
            }
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindViews();
        Switch autoSwitch = findViewById(R.id.switchAuto);
        autoSwitch.setVisibility(View.GONE);

        // The intent must carry these extras; optA, optB and optC must be non-null because equals
        // is called on them below.
        Bundle extra = getIntent().getExtras();
        question = extra.getString("question");
        imageName = extra.getString("image");
        optionA = extra.getString("optA");
        optionB = extra.getString("optB");
        optionC = extra.getString("optC");
        answer = extra.getString("answer");
        String answered = extra.getString("answered");
        questionView.setText(Html.fromHtml(question));

        // The first call only finds out whether the asset exists
        loadAssetBitmap(imageName + ".png");
        if (imageLoaded) {
            questionImage.setImageBitmap(loadAssetBitmap(imageName + ".png"));
        } else {
            questionImage.setImageDrawable(null);
        }

        optionAButton.setText(Html.fromHtml(optionA));
        optionBButton.setText(Html.fromHtml(optionB));
        optionCButton.setText(Html.fromHtml(optionC));

        // The correct verdict needs the pick to equal the answer; if the pick matches no option,
        // answerView keeps its layout text.
        if((optionA.equals(answer) && optionA.equals(answered)) ||
                (optionB.equals(answer) && optionB.equals(answered))||
                (optionC.equals(answer) && optionC.equals(answered))){
            answerView.setText(Html.fromHtml(getString(R.string.correct)));
        }
        optionAButton.setBackgroundColor(Color.TRANSPARENT);
        optionBButton.setBackgroundColor(Color.TRANSPARENT);
        optionCButton.setBackgroundColor(Color.TRANSPARENT);

        // Only the first option whose raw text equals answer turns green, e.g. answer equal to
        // optB highlights B alone.
        if(optionA.equals(answer)){
            optionAButton.setBackgroundColor(Color.parseColor("#4caf50"));
        }
        else if(optionB.equals(answer)){
            optionBButton.setBackgroundColor(Color.parseColor("#4caf50"));
        }
        else if(optionC.equals(answer)){
            optionCButton.setBackgroundColor(Color.parseColor("#4caf50"));
        }

        // A wrong pick replaces the verdict and turns red: answer optB with answered optA gives B
        // green, A red and the wrong message. A pick equal to the answer never enters these
        // branches, so it stays green.
        if((optionA.equals(answered)) && !(optionA.equals(answer))){
            answerView.setText(Html.fromHtml(getString(R.string.wrong)));
            optionAButton.setBackgroundColor(Color.parseColor("#f44336"));
        }
        else if ((optionB.equals(answered)) && !(optionB.equals(answer))){
            answerView.setText(Html.fromHtml(getString(R.string.wrong)));
            optionBButton.setBackgroundColor(Color.parseColor("#f44336"));
        }
        else if ((optionC.equals(answered)) && !(optionC.equals(answer))){
            answerView.setText(Html.fromHtml(getString(R.string.wrong)));
            optionCButton.setBackgroundColor(Color.parseColor("#f44336"));
        }

        // bookStore serves isBookmarked in onCreateOptionsMenu and the add and delete actions.
        DatabaseHelper2 databaseHelper = new DatabaseHelper2(getBaseContext());
        bookStore = new ExerciseRepository(databaseHelper);

    }


    /**
     * Records success in imageLoaded before handing the stream to FileUtil.decodeAndClose; after
     * an IOException the stream passed on is null and imageLoaded is false.
     */
    public Bitmap loadAssetBitmap(String image) {
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(image);
            imageLoaded = true;
        } catch (IOException e) {
            e.printStackTrace();
            imageLoaded = false;
        }
        return FileUtil.decodeAndClose(inputStream);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menuq, menu);
        // Exactly one bookmark item stays visible: delete only for a premium user whose question
        // is already bookmarked, otherwise add, which for non-premium users leads to
        // UpgradeActivity. isBookmarked is not called for non-premium users.
        if ( ( !adsDisabled && !extraEnabled) || !bookStore.isBookmarked(question)) {
            menu.findItem(R.id.deletebook).setVisible(false);
        } else {
            menu.findItem(R.id.addbook).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Bookmark cases fall through to the super call after acting, and invalidateOptionsMenu
        // re-runs onCreateOptionsMenu so the add and delete items swap.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routed through onBackPressed so the up arrow can show the interstitial too.
                onBackPressed();
                break;
            case R.id.addbook:
                if( adsDisabled || extraEnabled ) {
                    bookStore.addBookmark(question, answer, optionA, optionB, optionC,imageName);
                    invalidateOptionsMenu();
                } else {
                    Intent upgradeIntent = new Intent(this, UpgradeActivity.class);
                    startActivity(upgradeIntent);
                }
                break;
            case R.id.deletebook:
                if( adsDisabled || extraEnabled ) {
                    bookStore.deleteBookmark(question);
                    invalidateOptionsMenu();
                } else {
                    Intent upgradeIntent = new Intent(this, UpgradeActivity.class);
                    startActivity(upgradeIntent);
                }
                break;
            case R.id.dict:
                showDictionaryDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates a new dialog view on every call, so the switch fields always refer to the latest
     * dialog's widgets.
     */
    private void showDictionaryDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dict, null);
        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);

        chineseSearch = prefs.getBoolean("zhSearch", true);

        chineseSwitch = dialogView.findViewById(R.id.switchChi);
        englishSwitch = dialogView.findViewById(R.id.switchEng);

        // Initial states are set before the listeners are attached, so opening the dialog writes
        // no preference.
        if (chineseSearch) {
            chineseSwitch.setChecked(true);
            englishSwitch.setChecked(false);
        } else {
            chineseSwitch.setChecked(false);
            englishSwitch.setChecked(true);
        }

        chineseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chineseSearch = true;
                    englishSwitch.setChecked(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", true);
                    editor.apply();
                } else {
                    chineseSearch = false;
                    englishSwitch.setChecked(true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", false);
                    editor.apply();
                }
            }
        });

        // The switches stay opposite. Turning English on sets chineseSearch false and unchecks
        // Chinese; Chinese's else branch then also stores false and re-checks English without a
        // new event, so both paths agree.
        englishSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chineseSearch = false;
                    chineseSwitch.setChecked(false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", false);
                    editor.apply();
                } else {
                    chineseSearch = true;
                    chineseSwitch.setChecked(true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("zhSearch", true);
                    editor.apply();
                }
            }
        });

        final TextView searchText = dialogView.findViewById(R.id.tvSearch);
        // The search hint stays until tapped once; the tap stores dialogShown so later dialogs
        // hide it at once.
        boolean shown = prefs.getBoolean("dialogShown", false);
        if (!shown) {
            searchText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("dialogShown", true);
                    editor.apply();
                    searchText.setVisibility(View.GONE);
                }
            });
        } else {
            searchText.setVisibility(View.GONE);
        }

        final TextView dictView = dialogView.findViewById(R.id.tvDict);
        // HTML is joined with line breaks. BufferType.SPANNABLE makes getText return a Spannable
        // for adding spans in place, and LinkMovementMethod lets taps reach those spans.
        String html = question + "<br><br>A. " + optionA + "<br><br>B. " + optionB+ "<br><br>C. " + optionC;
        dictView.setMovementMethod(LinkMovementMethod.getInstance());
        dictView.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);

        // Make every word of the text a link to the dictionary lookup
        String plainText = dictView.getText().toString();
        Spannable mySpannable = (Spannable)dictView.getText();
        BreakIterator boundary = BreakIterator.getWordInstance(Locale.US);
        boundary.setText(plainText);
        // Walks word-boundary segments: "A. dog" yields "A", ".", " ", "dog", and only segments
        // starting with a letter or digit, here "A" and "dog", become links. plainText and the
        // spannable share offsets because both come from the same text.
        int start = boundary.first();
        for (int end = boundary.next();
             end != BreakIterator.DONE;
             start = end, end = boundary.next()) {
            final String word = plainText.substring(start, end);
            if (Character.isLetterOrDigit(word.charAt(0))) {
                ClickableSpan clickableSpan = createLinkSpan(word);
                mySpannable.setSpan(clickableSpan, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        // The probe runs after the dialog is shown but before any word can be tapped, so the spans
        // read the current chromeInstalled.
        PackageManager packageManager = this.getPackageManager();
        try {
            packageManager.getPackageInfo(chromePackage, PackageManager.GET_ACTIVITIES);
            chromeInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            chromeInstalled = false;
        }

        // When the package is missing, customTabsIntent keeps its earlier value or null, but the
        // spans only use it when chromeInstalled is true.
        if (chromeInstalled) {
            customTabsBuilder = new CustomTabsIntent.Builder();
            customTabsBuilder.setShowTitle(true);
            int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
            customTabsBuilder.setToolbarColor(colorPrimary);
            customTabsIntent = customTabsBuilder.build();
        }
    }

    /**
     * Each span captures one word; service and launch method are chosen at click time from
     * chineseSearch and chromeInstalled, so flipping a switch in the open dialog affects the next
     * tap.
     */
    private ClickableSpan createLinkSpan(final String link) {
        return new ClickableSpan() {

            final String linkText = link;

            @Override
            public void onClick(View widget) {
                Intent intent;
                if (chineseSearch) {
                    if(chromeInstalled){
                        customTabsIntent.launchUrl(ReviewActivity.this, Uri.parse("http://www.dictionary.example/index.php?q=" + linkText + "&d=1&strict=1&a=srch"));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.dictionary.example/index.php?q=" + linkText + "&d=1&strict=1&a=srch"));
                        startActivity(intent);
                    }
                } else {
                    if (chromeInstalled) {
                        customTabsIntent.launchUrl(ReviewActivity.this, Uri.parse("http://words.example/csvsearch.pl?field1=" + linkText));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://words.example/csvsearch.pl?field1=" + linkText));
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Without a call to super, linked words keep the normal text colour and get no
                // underline.
                ds.setUnderlineText(false);
            }
        };
    }
}
