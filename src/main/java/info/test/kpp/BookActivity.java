/*
 * Shows the bookmarked questions from ExerciseRepository in a list. Each row is numbered from 1,
 * and tapping it opens ReviewActivity with that question's text, options, image and answer in a
 * bundle. onCreate builds the ad banner (unless ads are disabled), the toolbar, the empty view and
 * the repository. onResume then fetches the bookmarks and installs a fresh adapter, so the
 * repository must already exist, which the create-before-resume lifecycle ensures.
 */
package info.test.kpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Lists the bookmarked questions, newest first. A row opens ReviewActivity, where the bookmark can
 * be deleted, so the list is read again on every resume.
 */
public class BookActivity extends AppCompatActivity {
    /**
     * Kept as a field so onResume can install a new adapter each time the screen comes back.
     */
    private ListView listView;
    private FrameLayout adContainer;
    /**
     * Assigned only when ads are enabled; with ads disabled it stays null and only the container
     * is hidden.
     */
    private AdView adView;
    private ExerciseRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mistake);

        // The ads flag lives in the MyPrefsFile preferences. When it is true, no AdView is created
        // and the container is simply hidden.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adContainer = findViewById(R.id.adView);
        if (prefs.getBoolean("isAdsDisabled", false)) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            // The adaptive banner takes its width in dp: widthPixels divided by density. For
            // example, 1080 px at density 2.625 is 411.4, which the cast truncates to 411.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    (int) (metrics.widthPixels / metrics.density)));
            adView.loadAd(new AdRequest.Builder().build());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is set by the line above. The up arrow it shows is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.lvQsAns);
        TextView empty = findViewById(android.R.id.empty);
        // The empty view is shown in place of the list whenever the adapter has no rows, that is,
        // when there are no bookmarks.
        listView.setEmptyView(empty);
        empty.setText(getString(R.string.empty_book));

        repository = new ExerciseRepository(new DatabaseHelper2(getBaseContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so ads turned off while this screen was in the background
        // hide the banner on return. The AdView itself is only hidden, not removed.
        if (getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getBoolean("isAdsDisabled", false)) {
            adContainer.setVisibility(View.GONE);
        }

        // Final so the anonymous adapter and its click listeners can read it. The positions in
        // getView index this list directly.
        final List<Question> bookmarks = repository.getBookmarks();
        listView.setAdapter(new ArrayAdapter<Question>(this, R.layout.lists_mistake, bookmarks) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row view is reused when the list offers one; inflation happens only
                // for new rows.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.lists_mistake, parent, false);
                }
                // The row label is 1-based: position 0 shows "Penanda 1".
                final Question question = bookmarks.get(position);
                ((TextView) view.findViewById(R.id.tvQuestionsNo)).setText("Penanda " + (position + 1));
                ((TextView) view.findViewById(R.id.tvQuestions)).setText(Html.fromHtml(question.getQuestion()));
                // The mist view of the shared row layout is hidden in every row of this screen.
                view.findViewById(R.id.mist).setVisibility(View.GONE);
                // A new listener is set on every getView call, replacing the one of a recycled
                // row. Without this, a reused row would open the question of its old position.
                view.findViewById(R.id.questans).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(BookActivity.this, ReviewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("question", question.getQuestion());
                        bundle.putString("optA", question.getOptionA());
                        bundle.putString("optB", question.getOptionB());
                        bundle.putString("optC", question.getOptionC());
                        // The value of getOptionD is sent under the key "image".
                        bundle.putString("image", question.getOptionD());
                        bundle.putString("answer", question.getAnswer());
                        i.putExtras(bundle);
                        startActivity(i);
                    }
                });
                return view;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow enabled in onCreate; it behaves like the
        // back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
