/*
 * Shows the results of one quiz set. The chosen answers and the set name arrive as intent extras,
 * and the set's questions come from DatabaseHelper. Each question is paired with its answer by
 * index into an AnsweredQuestion and handed to AnswerAdapter for display. A banner ad and a button
 * that opens UpgradeFree appear unless isAdsDisabled is stored in MyPrefsFile.
 */
package info.test.kpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class ViewAnswerActivity extends AppCompatActivity {
    private AnswerAdapter adapter;

    private        ListView listView;
    private List<Question> arrQuestion;
    private List<AnsweredQuestion> arrAnsQuestion;

    private FrameLayout adContainer;
    private AdView adView;

    private Toolbar toolbar;
    private  Button buyButton;

    private String quizSet;
    /**
     * Holds the chosen answers in question order. Entry i must match the i-th question returned
     * for the set.
     */
    ArrayList<String> myAnswered = new ArrayList<>();

    private AdSize buildAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the banner width. For example, 720 px at density 2.0 gives a
        // 360 dp banner.
        int adWidth = (int) (widthPixels / density);

        // Return AdSize object.
        return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private  void loadBannerAd(){
        AdRequest adRequest = new AdRequest.Builder().build();

        // Determine the screen width (less decorations) to use for the ad width.
        AdSize adSize = buildAdSize();

        // Dynamically set the ad size.
        adView.setAdSize(adSize);

        // Start loading the ad.
        adView.loadAd(adRequest);
    }

    /**
     * In onCreate, listView is already set from lvQsAns, so getListView returns it as it is,
     * without the platform list lookup or the empty-view setup.
     */
    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected ListView getListView() {
        // This lookup runs only when listView is still null. It uses the platform list and empty
        // ids, so the empty view shows whenever the adapter has no rows.
        if (listView == null) {
            listView = findViewById(android.R.id.list);
            TextView emptyTv = findViewById(android.R.id.empty);
            listView.setEmptyView(emptyTv);
        }
        return listView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewanswer);

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);

        buyButton = findViewById(R.id.buyButton);

        adContainer = findViewById(R.id.adView);
        if(isAdsDisabled) {
            adContainer.setVisibility(View.GONE);
            // With ads disabled, the upgrade button is hidden along with the banner.
            buyButton.setVisibility(View.GONE);
        }else{
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadBannerAd();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get the List of selected answer
        Intent intent = getIntent();
        // The extras are read without a null check, so this screen must be started with both the
        // myAnsList and set extras.
        myAnswered = intent.getExtras().getStringArrayList("myAnsList");
        quizSet = intent.getExtras().getString("set");

        listView = findViewById(R.id.lvQsAns);

        DatabaseHelper db = new DatabaseHelper(this);
        // Questions come back in cursor order, and the loop below pairs them with myAnswered by
        // position.
        arrQuestion =  db.getQuestions(quizSet);

        arrAnsQuestion = new ArrayList<>();

        // The loop runs once per question, so myAnswered needs at least that many entries. For
        // example, 10 questions with only 9 answers makes get(9) throw IndexOutOfBoundsException.
        for(int i=0; i<arrQuestion.size(); i++)
        {
            AnsweredQuestion ans = new AnsweredQuestion();
            Question question = arrQuestion.get(i);
            ans.setQuestion(question.getQuestion());
            ans.setAnswer(question.getAnswer());
            ans.setAnswered(myAnswered.get(i));
            ans.setOptA(question.getOptionA());
            ans.setOptB(question.getOptionB());
            ans.setOptC(question.getOptionC());
            // The database's optionD column is carried as the answered question's image field.
            ans.setImage(question.getOptionD());
            arrAnsQuestion.add(ans);
        }

       adapter = new AnswerAdapter(this);
        // The adapter is attached empty. setAnswers then fills it and notifies the list to draw
        // its rows.
        setListAdapter(adapter);
        adapter.setAnswers(arrAnsQuestion);

        // The upgrade button opens UpgradeFree. On return, this screen still shows what it read
        // when it was created.
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent upgradeIntent = new Intent(ViewAnswerActivity.this, UpgradeFree.class);
                ViewAnswerActivity.this.startActivity(upgradeIntent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
