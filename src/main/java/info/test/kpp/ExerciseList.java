/*
 * Shows the exercise list for the type saved under "sselected" in the shared preferences, with an
 * adaptive banner ad unless the "isAdsDisabled" flag is set. onCreate reads the preferences and
 * builds the ad, toolbar, header image and pass mark for that type. It then loads exercises from
 * the repository into the adapter, and onResume loads them again. If the repository throws,
 * openAssetPage replaces this screen with a WebActivity showing the bundled HTML list for the
 * type. Tapping the list's empty view opens the same page but keeps this screen.
 */
package info.test.kpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ExerciseList extends AppCompatActivity {

    private ListView listView;
    private TextView emptyView;

    private ExerciseAdapter adapter;
    private String selectedType;
    private Toolbar toolbar;
    private ExerciseRepository repository;
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Starts WebActivity on the asset page for the selected type and then finishes, so Back does
     * not return to this list. For any type other than "d", "b" or "bd" it does nothing and the
     * activity stays open.
     */
    private void openAssetPage() {
        Intent intent;
        if (selectedType.equals("d")) {
            intent = new Intent(ExerciseList.this, WebActivity.class);
            intent.putExtra("url", "file:///android_asset/list_d.html");
            startActivity(intent);
            finish();
        } else if (selectedType.equals("b")) {
            intent = new Intent(ExerciseList.this, WebActivity.class);
            intent.putExtra("url", "file:///android_asset/list_b.html");
            startActivity(intent);
            finish();
        } else if (selectedType.equals("bd")) {
            intent = new Intent(ExerciseList.this, WebActivity.class);
            intent.putExtra("url", "file:///android_asset/list_bd.html");
            startActivity(intent);
            finish();
        }
    }

    /**
     * Works out the banner width in dp as the screen's pixel width divided by its density,
     * truncated by the int cast. For example, 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Only reached from onCreate after adView has been created. The size is set before loadAd
     * because the ad view needs a size before it can load.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        AdSize adSize = buildAdSize();

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }

    /**
     * Opens the asset at the given path and passes the stream to FileUtil.decodeAndClose. If
     * opening fails, the stack trace is printed and a null stream is passed on.
     */
    public Bitmap loadAssetBitmap(String fileName) {
        AssetManager am = this.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FileUtil.decodeAndClose(is);
    }


    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Looks up the list and its empty view on the first call and caches them, so setContentView
     * must already have set a layout with android.R.id.list and android.R.id.empty. The empty view
     * shows the start text, and tapping it opens the asset page for the type without finishing
     * this activity.
     */
    protected ListView getListView() {
        if (listView == null) {

            listView = findViewById(android.R.id.list);
            emptyView = findViewById(android.R.id.empty);
            listView.setEmptyView(emptyView);

            emptyView.setText(getString(R.string.start));
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedType.equals("d")) {
                        Intent intent = new Intent(ExerciseList.this, WebActivity.class);
                        intent.putExtra("url", "file:///android_asset/list_d.html");
                        startActivity(intent);
                    } else if (selectedType.equals("b")) {
                        Intent intent = new Intent(ExerciseList.this, WebActivity.class);
                        intent.putExtra("url", "file:///android_asset/list_b.html");
                        startActivity(intent);
                    } else if (selectedType.equals("bd")) {
                        Intent intent = new Intent(ExerciseList.this, WebActivity.class);
                        intent.putExtra("url", "file:///android_asset/list_bd.html");
                        startActivity(intent);
                    }
                }
            });
        }
        return listView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise);

        // Uses the same "MyPrefsFile" store that LoginActivity writes. When no type is saved,
        // selectedType is the empty string: no header image is set and the pass mark takes the
        // 42/50 branch.
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = settings.getBoolean("isAdsDisabled", false);
        selectedType = settings.getString("sselected", "");

        adContainer = findViewById(R.id.adView);

        // With ads disabled, adView stays null and loadAd is never called.
        if(isAdsDisabled){
            adContainer.setVisibility(View.GONE);
        } else {
            // Create an ad.
            adView = new AdView(this);
            // Create a full-width banner ad for your app.
            adView.setAdUnitId(getString(R.string.ad_id));
            // Add the banner ad to the ad view.
            adContainer.addView(adView);

            loadAd();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was just installed as the support
        // action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView subimage = findViewById(R.id.subimage);

        if (selectedType.equals("d")) {
            subimage.setImageBitmap(loadAssetBitmap("icon/theory_car.gif"));
        } else if (selectedType.equals("b")) {
            subimage.setImageBitmap(loadAssetBitmap("icon/theory_moto.gif"));
        } else if (selectedType.equals("bd")) {
            subimage.setImageBitmap(loadAssetBitmap("icon/theory.gif"));
        }
        TextView passMark = findViewById(R.id.pass);
        // Only "bd" shows 59/70. Every other type, including the empty one, shows 42/50.
        if (selectedType.equals("bd")) {
            passMark.setText(getString(R.string.pass_mark) + ": 59/70");
        } else {
            passMark.setText(getString(R.string.pass_mark) + ": 42/50");
        }
        DatabaseHelper2 databaseHelper2 = new DatabaseHelper2(getBaseContext());
        repository = new ExerciseRepository(databaseHelper2);

        // The adapter is attached before any data is loaded, so the empty view shows until
        // setExercises fills the list. If loading throws, the activity hands off to the asset
        // page.
        adapter = new ExerciseAdapter(this);
        setListAdapter(adapter);
        try {
            List<Exercise> exercises = repository.getExercises(selectedType);
            adapter.setExercises(exercises);
        } catch (Exception e) {
            openAssetPage();
        }

        Button chineseButton = findViewById(R.id.oldkejara);
        // Capture button clicks
        chineseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Start new list activity
                Intent intent = new Intent(ExerciseList.this,
                        zExerciseList.class);
                startActivity(intent);
            }
        });

        Button englishButton = findViewById(R.id.btnen);
        // Capture button clicks
        englishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Start new list activity
                Intent intent = new Intent(ExerciseList.this,
                        eExerciseList.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Makes the toolbar's up arrow act exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queries the repository again on every resume, including the first one right after
        // onCreate, so the list is loaded twice at startup. The empty type is skipped.
        if (!TextUtils.isEmpty(selectedType)) {
            try {
                List<Exercise> exercises = repository.getExercises(selectedType);
                adapter.setExercises(exercises);
            } catch (Exception e) {
                openAssetPage();
            }
        }
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = settings.getBoolean("isAdsDisabled", false);
        // Only hides the ad container. If ads become enabled again, this code never makes it
        // visible again.
        adContainer = findViewById(R.id.adView);
        if(isAdsDisabled){
            adContainer.setVisibility(View.GONE);
        }
    }
}
