/*
 * Hosts a WebView that loads the page given in the url extra, with a banner ad unless the
 * isAdsDisabled preference is set. Its WebViewClient sets the toolbar title from each finished
 * page and sorts links by prefix. Links starting with http open in an outside viewer, and ques:
 * links start ConceptActivity with the rest of the link as the quiz set. Any other link loads in
 * place.
 */
package info.test.kpp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    private WebSettings webSettings;
    private FrameLayout adContainer;
    private AdView adView;
    private String url;

    private AdSize buildAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp. For example, 1440 px at density 3.5 gives (int) 411.4 = 411 dp.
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

    private Toolbar toolbar;

    public @Override
    void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);

        adContainer = findViewById(R.id.adView);
        if(isAdsDisabled) {
            adContainer.setVisibility(View.GONE);
        }else{
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadBannerAd();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.guideView);

        // The extras are read without a null check, so callers must pass url.
        url = getIntent().getExtras().getString("url");

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Uses the loaded page's title for the toolbar, then has the options menu rebuilt.
                toolbar.setTitle(view.getTitle());
                invalidateOptionsMenu();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any URL beginning with http, https included, leaves the WebView for whichever
                // app handles ACTION_VIEW. Returning true stops the WebView from loading it
                // itself.
                if (url.startsWith("http")) {
                    // Launch as Intent
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }else if(url.startsWith("ques:")){

                    // Drops the five-character ques: prefix, so ques:set1 passes set1 to
                    // ConceptActivity as the set extra.
                    String qSet = url.substring(5);
                    // Launch as Intent
                    Intent quizIntent = new Intent(WebActivity.this, ConceptActivity.class);
                    quizIntent.putExtra("set", qSet);
                    startActivity(quizIntent);
                    return true;
                }

                // Other URLs are loaded in this same WebView.
                view.loadUrl(url);
                return false;
            }
        });
        webSettings = webView.getSettings();
        // JavaScript is turned on for the pages shown here.
        webSettings.setJavaScriptEnabled(true);

    }
}
