/*
 * Lists the questions the user has answered wrongly, read once from
 * ExerciseRepository.getWrongQuestions, and shows each row's number, question text and wrong
 * count. Tapping a row opens ReviewActivity with that question's fields when a purchase flag is
 * set or a one-time unlock is held. Otherwise UpgradeActivity starts for a result, and an OK
 * result of type "ads_mistake" grants one unlock that the next tap uses up. The questions list and
 * the rows list share indexes because the rows are built from the questions in the same order.
 */
package info.test.kpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MistakeActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Display data for the adapter: one map per question, in the same order as questions, keyed by
     * the three constants below.
     */
    ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
    /**
     * Scratch map that onCreate replaces for every row.
     */
    HashMap<String, Object> row = new HashMap<>();
    private ListView listView;
    private MistakeAdapter adapter;
    private List<Question> questions;
    private Question question;
    private AdView adView;
    private FrameLayout adContainer;
    private boolean adsDisabled;
    private boolean extraEnabled;
    /**
     * One-time pass set by a successful upgrade result and cleared by the next row tap.
     */
    private boolean mistakeUnlocked;
    private ExerciseRepository repository;

    public static String QUESTION_KEY = "questions";
    public static String ANSWER_KEY = "canswer";
    public static String MISTAKE_KEY = "mistake";

    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp, for example 1080 px at density 3.0 gives 360; the cast drops any fraction.
        int adWidth = (int) (widthPixels / density);


        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAd() {
        // Initialize an AdRequest.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();

        // Load the adaptive ad with the AdRequest.
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Binds each row map to the lists_mistake layout and reuses row views through a ViewHolder
     * kept in the view's tag.
     */
    private class MistakeAdapter extends ArrayAdapter<HashMap<String, Object>>{
        LayoutInflater inflater;
        ViewHolder holder;
        public MistakeAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> results){
            super(context,textViewResourceId, results);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(final int position, View view, ViewGroup parent){
            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {
                view = inflater.inflate(R.layout.lists_mistake, null);

                // view lookup cache stored in tag
                holder = new ViewHolder();

                holder.container = view.findViewById(R.id.questans);
                holder.numberText = view.findViewById(R.id.tvQuestionsNo);
                holder.questionText = view.findViewById(R.id.tvQuestions);
                holder.mistakeText = view.findViewById(R.id.mist);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The listener is set again on every bind so that a reused view opens the question at
            // its current position; position indexes questions, which lines up with rows.
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (adsDisabled||extraEnabled||mistakeUnlocked){
                        // Cleared before opening, so one unlock opens exactly one review.
                        mistakeUnlocked = false;
                        question = questions.get(position);

                        Intent i = new Intent(MistakeActivity.this, ReviewActivity.class);

                        // Sending data to another Activity
                        Bundle bundle = new Bundle();
                        bundle.putString("question", question.getQuestion());
                        bundle.putString("optA", question.getOptionA());
                        bundle.putString("optB", question.getOptionB());
                        bundle.putString("optC", question.getOptionC());
                        // Option D's value is sent under the key "image".
                        bundle.putString("image", question.getOptionD());
                        bundle.putString("answer", question.getAnswer());

                        i.putExtras(bundle);
                        startActivity(i);
                    }else {
                        Intent i = new Intent(MistakeActivity.this, UpgradeActivity.class);
                        i.putExtra("type","ads_mistake");
                        // Request code 1 is the one onActivityResult checks for.
                        startActivityForResult(i, 1);
                    }
                }
            });

            // Numbering starts at 1, so position 0 shows "Kesalahan 1"; a mistake count of 3 shows
            // as "Salah 3x".
            holder.numberText.setText("Kesalahan " + String.valueOf(position + 1));
            // The question text is rendered as HTML.
            holder.questionText.setText(Html.fromHtml(rows.get(position).get(QUESTION_KEY).toString()));
            holder.mistakeText.setText("Salah " + rows.get(position).get(MISTAKE_KEY).toString() + "x");

            return view;
        }

        private class ViewHolder {
            TextView questionText;
            TextView numberText;
            TextView mistakeText;
            LinearLayout container;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){
                String result = data.getStringExtra("upgrade");
                if(result.equals("ads_mistake")){
                    mistakeUnlocked = true;
                    Toast.makeText(getBaseContext(),getString(R.string.view_mistake),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mistake);

        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adsDisabled = sharedPreferences.getBoolean("isAdsDisabled",false);
        extraEnabled = sharedPreferences.getBoolean("isExtraEnable",false);

        adContainer = findViewById(R.id.adView);

        // The banner is created only when ads are not disabled; otherwise its container is hidden.
        if (!adsDisabled) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadAd();
        } else {
            adContainer.setVisibility(View.GONE);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById( R.id.lvQsAns );
        TextView emptyView = findViewById(android.R.id.empty);
        // The ListView shows this text view on its own whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        emptyView.setText(getString(R.string.empty_mistake));

        DatabaseHelper2 databaseHelper2 = new DatabaseHelper2(this.getBaseContext());
        repository = new ExerciseRepository(databaseHelper2);

        // Wrong questions are loaded only here; the list is not refreshed when the activity
        // resumes.
        questions = repository.getWrongQuestions();
        for (int i = 0; i < questions.size(); i++){
            question = questions.get(i);
            row = new HashMap<>();
            row.put(QUESTION_KEY,question.getQuestion());
            row.put(ANSWER_KEY,question.getAnswer());
            row.put(MISTAKE_KEY,question.getMistake());
            rows.add(row);
        }

        adapter = new MistakeAdapter(this, R.layout.lists_mistake, rows);
        listView.setAdapter(adapter);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the ads flag is reread here; extraEnabled keeps its onCreate value, and this method can
     * only hide the container.
     */
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adsDisabled = sharedPreferences.getBoolean("isAdsDisabled",false);

        adContainer = findViewById(R.id.adView);

        if (adsDisabled)
            adContainer.setVisibility(View.GONE);
    }
}
