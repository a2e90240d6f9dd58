/*
 * Lists the Chinese-translated exercise sets for the vehicle type saved in preferences. onCreate
 * reads "MyPrefsFile" for the ad switch, the selected type and the Chinese purchase flag. It then
 * sets the header image and pass-mark text and loads sets keyed "z" plus the type through
 * ExerciseRepository into a ChineseSetAdapter. onResume repeats the purchase check and reload, so
 * on first start the list is built in both callbacks, and later returns pick up a changed
 * "boughtZh" value. Ads appear in an adaptive banner unless the ad switch is on.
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

public class zExerciseList extends AppCompatActivity {
    private ChineseSetAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private ExerciseRepository repository;
    private Toolbar toolbar;
    /**
     * selectedType is the saved "sselected" value; accessType is "paid" after a Chinese purchase
     * and otherwise equals selectedType, and is what the adapter gates taps on.
     */
    private String selectedType,accessType;

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    protected ListView getListView() {
        // Looked up once and cached; the empty view's text is cleared so an empty list shows a
        // blank area.
        if (listView == null) {
            listView = findViewById(android.R.id.list);

            emptyView = findViewById(android.R.id.empty);
            listView.setEmptyView(emptyView);
            emptyView.setText("");
        }
        return listView;
    }

    private AdView adView;
    private FrameLayout adContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exercise);

        SharedPreferences s = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
        boolean isDisable = s.getBoolean("isAdsDisabled",false);
        // Defaults to "", which matches none of the image branches below, so the header image
        // stays as the layout defines it.
        selectedType = s.getString("sselected","");

        adContainer = findViewById(R.id.adView);

        if(isDisable) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);

            loadAdRequest();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView imageView = findViewById(R.id.subimage);
        if(selectedType.equals("d")) {
            imageView.setImageBitmap(loadAsset("icon/theory_car.gif"));
        } else if(selectedType.equals("b")){
            imageView.setImageBitmap(loadAsset("icon/theory_moto.gif"));
        } else if(selectedType.equals("bd")){
            imageView.setImageBitmap(loadAsset("icon/theory.gif"));
        }

        TextView passmark = findViewById(R.id.pass);
        // Uses contains rather than equals, so any type holding "bd" gets the 70-question pass
        // mark.
        if(selectedType.contains("bd"))
            passmark.setText(getString(R.string.pass_mark)+": 59/70\n中文翻译的作用是帮助你理解马来文。真正考试将以马来文出题。");
        else
            passmark.setText(getString(R.string.pass_mark)+": 42/50\n中文翻译的作用是帮助你理解马来文。真正考试将以马来文出题。");

        DatabaseHelper2 helper = new DatabaseHelper2(getBaseContext());

        repository = new ExerciseRepository(helper);

        String hasBought = s.getString("boughtZh",null);

        // Any non-empty stored value counts as bought; a missing or empty one falls back to the
        // type's own gating.
        if(!TextUtils.isEmpty(hasBought))
            accessType="paid";
        else
            accessType=selectedType;

        adapter = new ChineseSetAdapter(this,accessType);
        setListAdapter(adapter);

        try {
            // The repository key is the type prefixed with "z", e.g. type "b" asks for "zb".
            List<Exercise> items = repository.getExercises("z" + selectedType);
            // Any exception is swallowed here, so a failure leaves the adapter with its empty
            // initial list.
            adapter.setItems(items);
        } catch (Exception e){
            // the list stays empty if the sets can't be loaded
        }

        Button oldkejara = findViewById(R.id.oldkejara);
        oldkejara.setVisibility(View.GONE);
        Button englishButton = findViewById(R.id.btnen);
        englishButton.setVisibility(View.GONE);
    }

    public Bitmap loadAsset(String file) {
        AssetManager assets = getAssets();
        InputStream stream = null;
        try {
            // If opening throws, stream stays null and that null is what reaches
            // FileUtil.decodeAndClose.
            stream = assets.open(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FileUtil.decodeAndClose(stream);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadAdRequest() {
        AdRequest request = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(request);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixel width to dp for the adaptive banner, e.g. 1080 px at density 2.75 gives
        // 392 dp after truncation.
        int adWidth = (int)(widthPixels/density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a saved type nothing is reloaded and the adapter from onCreate stays in place.
        if(TextUtils.isEmpty(selectedType))
            return;

        SharedPreferences s = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);

        String hasBought = s.getString("boughtZh",null);

        if(!TextUtils.isEmpty(hasBought))
            accessType="paid";
        else
            accessType=selectedType;

        // A new adapter is built rather than updating the old one, because accessType is fixed
        // when an adapter is constructed.
        adapter = new ChineseSetAdapter(this,accessType);
        setListAdapter(adapter);

        try {
            List<Exercise> items = repository.getExercises("z" + selectedType);
            adapter.setItems(items);
        } catch (Exception e){
            // the list stays empty if the sets can't be loaded
        }

        boolean isDisable = s.getBoolean("isAdsDisabled",false);

        adContainer = findViewById(R.id.adView);
        // Only hides the banner container; an AdView added in onCreate stays attached, and nothing
        // here makes the container visible again.
        if(isDisable)
            adContainer.setVisibility(View.GONE);
    }
}
