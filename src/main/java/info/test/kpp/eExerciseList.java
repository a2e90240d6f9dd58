/*
 * Lists the exercise sets stored in the e-prefixed table for the category saved under "sselected"
 * in preferences. The screen also shows a category picture, a pass mark and, unless ads are turned
 * off, an adaptive banner ad. onCreate wires up the toolbar, ad and list, and builds an
 * EnglishSetAdapter. That adapter is given "paid" when a non-empty "boughtEn" value is stored, and
 * the category otherwise. onResume rebuilds the adapter and re-reads the sets, so newly saved
 * scores show on return, and it hides the ad container if ads were turned off meanwhile.
 */
package info.test.kpp;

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

public class eExerciseList extends AppCompatActivity {

    private ExerciseRepository repository;

    private Toolbar toolbar;
    private ListView listView;
    private TextView emptyView;

    private FrameLayout adContainer;
    private AdView adView;

    private EnglishSetAdapter adapter;
    private String language, selectedSet;

    /**
     * Adaptive banners need the width in density-independent pixels. For example, 1080 pixels at
     * density 2.625 gives 411.43, which the cast truncates to 411.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Uses adView, so it can run only after onCreate has created and attached it, which happens
     * only when ads are enabled.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    public Bitmap loadImage (String fileName) {

        AssetManager assetManager = getAssets();
        InputStream stream = null;
        try {
            stream = assetManager.open(fileName);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // When the asset cannot be opened, the stream stays null and decodeAndClose returns null.
        // The image view then gets no picture and the activity carries on.
        return FileUtil.decodeAndClose(stream);

    }

    protected void setListAdapter(ListAdapter adapter)
    {
        getListView().setAdapter(adapter);
    }

    protected ListView getListView()
    {
        // Views are looked up once and cached. The empty view is given blank text, so an empty
        // list shows nothing.
        if (listView == null)
        {
            listView = findViewById(android.R.id.list);
            emptyView = findViewById(android.R.id.empty);
            listView.setEmptyView(emptyView);
            emptyView.setText("");
        }
        return listView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise);

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);

        // Category key: "b", "d" or "bd" selects the picture below, and the list table is "e" plus
        // this value. It defaults to an empty string.
        selectedSet = prefs.getString("sselected", "");

        adContainer = findViewById(R.id.adView);

        if (isAdsDisabled) {
            adContainer.setVisibility(View.GONE);
        }
        else {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadBannerAd();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView subimage = findViewById(R.id.subimage);

        if ( selectedSet.equals("d") ) {
            subimage.setImageBitmap(loadImage("icon/theory_car.gif"));
        }
        else if ( selectedSet.equals("b") ) {
            subimage.setImageBitmap(loadImage("icon/theory_moto.gif"));
        }
        else if ( selectedSet.equals("bd") ) {
            subimage.setImageBitmap(loadImage("icon/theory.gif"));
        }

        TextView pass = findViewById(R.id.pass);

        // This uses contains rather than equals: any category containing "bd" gets 59/70 and every
        // other gets 42/50. These match the out-of-70 and out-of-50 scores that ExerciseAdapter
        // shows.
        if (selectedSet.contains("bd")) {
            pass.setText(getString(R.string.pass_mark) + ": " + "59/70");
        }
        else {
            pass.setText(getString(R.string.pass_mark) + ": " + "42/50");
        }

        DatabaseHelper2 db = new DatabaseHelper2(getBaseContext());
        repository = new ExerciseRepository(db);

        String payment = prefs.getString("boughtEn", null);

        if ( !TextUtils.isEmpty(payment) ) {
            language = "paid";
        }
        else {
            language = selectedSet;
        }

        adapter = new EnglishSetAdapter(this, language);

        setListAdapter(adapter);

        // With an empty or unknown category, the table "e" plus that value does not exist. The
        // query then throws, and the catch skips setItems.
        try {
            List<Exercise> exerciseList = repository.getExercises("e" + selectedSet);
            adapter.setItems(exerciseList);
        }
        catch (Exception e) {
            // the list stays empty if the sets can't be read
        }

        Button oldkejara = findViewById(R.id.oldkejara);
        oldkejara.setVisibility(View.GONE);

        Button btnen = findViewById(R.id.btnen);
        btnen.setVisibility(View.GONE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, acts like the back button.
        switch (item.getItemId())  {
            case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // onResume also runs right after onCreate, so on first display the adapter is built and
        // filled a second time.
        super.onResume();

        // Skipped when no category was stored.
        if(!TextUtils.isEmpty(selectedSet)) {

            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            String payment = prefs.getString("boughtEn", null);

            if ( !TextUtils.isEmpty(payment) ) {
                language = "paid";
            }
            else {
                language = selectedSet;
            }

            adapter = new EnglishSetAdapter(this, language);

            setListAdapter(adapter);

            try {
                List<Exercise> exerciseList = repository.getExercises("e" + selectedSet);
                adapter.setItems(exerciseList);
            }
            catch (Exception e) {
                // the list stays empty if the sets can't be read
            }

            boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);

            adContainer = findViewById(R.id.adView);

            // This only hides the container; creating and loading the ad happens in onCreate.
            if (isAdsDisabled) {
                adContainer.setVisibility(View.GONE);
            }

        }
    }

}
