/*
 * Shows the score of a finished question set, decides pass or fail, and keeps the best score per
 * set in a local store. Score, total, answer list and set code come from the intent extras. The
 * set code decides both the pass rule and the high-score key. Unless ads are disabled, a banner
 * and an interstitial load in onCreate, and the interstitial shows when the user leaves through
 * back or the up arrow. The view-answer button passes the answers and set code on to
 * ViewAnswerActivity.
 */
package info.test.kpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class ResultActivity extends AppCompatActivity {

    /**
     * Replaced by the intent's answer list and forwarded unchanged to ViewAnswerActivity.
     */
    ArrayList<String> myAnswers = new ArrayList<>();
    private Toolbar toolbar;
    InterstitialAd interstitialAd;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * scoreKey stays null only when the set code matches neither a suffix rule nor a "z"/"e"
     * prefix; then no high score is saved.
     */
    private String categorySet, scoreKey;
    private ExerciseRepository scoreStore;

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        int adWidth = (int) (outMetrics.widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBanner() {
        AdRequest adRequest =
                new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    private void loadInterstitial() {
        AdRequest adRequest =
                new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The interstitial is only created when ads are enabled, so the same flag guards it here.
     * show() is called and the back action then proceeds at once.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = pref.getBoolean("isAdsDisabled", false);

        if (!isAdsDisabled) {
            interstitialAd.show();
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = pref.getBoolean("isAdsDisabled", false);

        adContainer = findViewById(R.id.adView);
        if (isAdsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);

            loadBanner();

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Loading a new ad after each close gives the next back press a fresh ad.
                    loadInterstitial();
                }
            });

            loadInterstitial();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView answeredInfo = findViewById(R.id.tvAnsweredInfo);
        TextView heading = findViewById(R.id.tvHeading);
        TextView textResult = findViewById(R.id.textResult);

        Bundle extras = getIntent().getExtras();	//get array list from intent
        int score = extras.getInt("score");
        int totalQs = extras.getInt("totalQs");
        myAnswers = extras.getStringArrayList("myAnsList");
        categorySet = extras.getString("cSet");	//get which set of questions

        answeredInfo.setText(getString(R.string.total) + ": " + score + "/" + totalQs);

        // A perfect score always passes. A set whose code lacks "BD" passes at 42, and any set
        // passes at 59. For example, 45 in "zB" passes, while 45 in "zBD" fails.
        if (score == totalQs || (!categorySet.contains("BD") && score >= 42) || score >= 59) {
            textResult.setText(getString(R.string.pass));
            textResult.setTextColor(Color.parseColor("#4caf50"));
        } else {
            // Set "12" gets no pass or fail text when it does not pass.
            if (categorySet.equals("12")) {
                textResult.setText("");
            } else {
                textResult.setText(getString(R.string.fail));
                textResult.setTextColor(Color.parseColor("#f44336"));
            }
        }

        // The key comes from the suffix: "B" gives b, "D" with no B anywhere gives d, and "BD"
        // gives bd. "zBD" ends with D but contains B, so it reaches the third branch. The prefix
        // "z" or "e" is then added in front, so "zBD" becomes "zbd".
        if (categorySet.endsWith("B")) {
            scoreKey = "b";
        } else if (categorySet.endsWith("D") && !categorySet.contains("B")) {
            scoreKey = "d";
        } else if (categorySet.endsWith("BD")) {
            scoreKey = "bd";
        }

        if (categorySet.startsWith("z")) {
            scoreKey = "z" + scoreKey;
        } else if (categorySet.startsWith("e")) {
            scoreKey = "e" + scoreKey;
        }

        DatabaseHelper2 databaseHelper = new DatabaseHelper2(getBaseContext());
        scoreStore = new ExerciseRepository(databaseHelper);
        if (!TextUtils.isEmpty(scoreKey)) {
            // Saves when nothing is stored yet or the new score is higher. The stored string is
            // compared as a number: stored "40" with a new 45 is updated.
            String previousScore = scoreStore.getHighscore(scoreKey, categorySet);
            if (TextUtils.isEmpty(previousScore) || Integer.parseInt(previousScore) < score) {
                String currentScore = Integer.toString(score);
                scoreStore.updateHighscore(scoreKey, categorySet, currentScore);
            }
        }

        Button doneButton = findViewById(R.id.btnDone);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0){
                // finish() does not go through onBackPressed, so Done never shows the
                // interstitial.
                finish();
            }
        });

        Button viewAnswerButton = findViewById(R.id.btnViewAnswer);
        viewAnswerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0){
                Intent intent = new Intent(ResultActivity.this, ViewAnswerActivity.class);
                intent.putStringArrayListExtra("myAnsList", myAnswers);
                intent.putExtra("set", categorySet);
                startActivity(intent);

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The up arrow goes through onBackPressed so the interstitial logic applies to it too.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
