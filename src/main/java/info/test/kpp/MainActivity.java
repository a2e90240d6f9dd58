/*
 * Shows HTML pages bundled in the app assets in a WebView and turns their links into app actions
 * through GuideWebViewClient: custom prefixes open other activities, switch the question set,
 * change the language or share the app, while http and mailto links leave the app. Two saved
 * preferences, the chosen set and the language suffix, are read in onCreate and joined into asset
 * names such as index_b_en.html. The set links and the language dialog write those preferences
 * back. A banner ad is added unless the ads-disabled flag is set, and onResume rereads the
 * purchase flags so a purchase made elsewhere hides the ad and buy button on return.
 */
package info.test.kpp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private WebView webView;
    private AdView adView;
    private FrameLayout adContainer;
    private Button buyButton;
    /**
     * Mirrors "isAdsDisabled" in SharedPreferences and is reread in onResume; together with
     * extraEnabled it decides whether the bookmarked words screen opens or the upgrade screen
     * does.
     */
    private boolean adsDisabled;
    private boolean extraEnabled;
    /**
     * Suffix added to asset names: empty, "_en" or "_zh". A saved empty value is replaced by "_zh"
     * in onCreate when the device language is Chinese.
     */
    private String langCode;
    /**
     * Set code "b", "bd" or "d" saved under "sselected", or null before one is chosen; with
     * langCode it forms index_<set><lang>.html.
     */
    private String selectedSet;

    /**
     * As an inner class it reads langCode and selectedSet and calls the activity's methods
     * directly, so every link from a page is routed through here.
     */
    public class GuideWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            // Show the up button everywhere except on the index pages
            if (url.contains("index")) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Rebuilds the menu so onPrepareOptionsMenu checks the new URL and hides "select" on
            // the plain index of the page language, such as index.html or index_en.html.
            invalidateOptionsMenu();
            super.onPageFinished(view, url);
        }

        /**
         * Prefixes are tested top to bottom and the first match wins; "http" also catches https
         * links. Returning true stops the WebView from loading the URL itself.
         */
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (url.startsWith("http")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            } else if (url.startsWith("mailto")) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(i);
                return true;
            } else if (url.startsWith("ques:")) {
                // Drops the five characters of "ques:", so "ques:11" gives "11". Only set 11 has
                // language variants: "_zh" makes it "11z", "_en" makes it "11e", and the empty
                // suffix keeps "11".
                String set = url.substring(5);
                if(set.equals("11")){
                    if(langCode.equals("_zh")){
                        set = "11z";
                    }else if(langCode.equals("_en")){
                        set = "11e";
                    }
                }
                Intent i = new Intent(MainActivity.this, ConceptActivity.class);
                i.putExtra("set", set);
                startActivity(i);
                return true;
            } else if (url.startsWith("bd:")) {
                // Loads the set's index in the current language and saves the choice, so the next
                // onCreate opens this same index instead of the plain one.
                webView.loadUrl("file:///android_asset/index_bd" + langCode + ".html");
                selectedSet = "bd";
                SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sselected", "bd");
                editor.apply();
                return true;
            } else if (url.startsWith("b:")) {
                // Same steps as the "bd:" branch, for set "b".
                webView.loadUrl("file:///android_asset/index_b" + langCode + ".html");
                selectedSet = "b";
                SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sselected", "b");
                editor.apply();
                return true;
            } else if (url.startsWith("d:")) {
                // Same steps again, for set "d".
                webView.loadUrl("file:///android_asset/index_d" + langCode + ".html");
                selectedSet = "d";
                SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sselected", "d");
                editor.apply();
                return true;
            } else if (url.startsWith("mist:")) {
                Intent i = new Intent(MainActivity.this, MistakeActivity.class);
                startActivity(i);
                return true;
            } else if (url.startsWith("exe:")) {
                Intent i = new Intent(MainActivity.this, ExerciseList.class);
                startActivity(i);
                return true;
            }else if (url.startsWith("lat:")) {
                // Drops the four characters of "lat:"; the rest, for example "12" from "lat:12",
                // is passed on unchanged as the set extra.
                String set = url.substring(4);
                Intent i = new Intent(MainActivity.this, ExerciseActivity.class);
                i.putExtra("set", set);
                startActivity(i);
                return true;
            } else if (url.startsWith("lang:")) {
                showLanguageDialog();
                return true;
            } else if (url.startsWith("demerit:")) {
                // Opens the kejara page in the current language, for example kejara_en.html.
                webView.loadUrl("file:///android_asset/kejara" + langCode + ".html");
                return true;
            } else if (url.startsWith("share")) {
                // Matches any URL starting with "share" and sends plain text made of the share
                // description, a newline and the app's store link, through a chooser.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String shareBody = getString(R.string.sharedes) + "\n";
                shareBody = shareBody + "https://play.google.com/store/apps/details?id=info.test.kpp";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareuse)));
                return true;
            } else {
                // Any other URL, such as a link between asset pages, stays inside this WebView.
                view.loadUrl(url);
                return false;
            }
        }
    }

    private void showAboutDialog() {
        // The message is HTML so the two links render as links; the movement method is set after
        // show(), once the dialog's message view exists, and without it the links would not
        // respond to taps.
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher)
                .setTitle("KPP01 Test")
                .setMessage(Html.fromHtml("Version 2.6.3<br><br><a href=\"http://www.publisher.example/privacy-policy/\">Privacy Policy</a><br><br><a href=\"mailto:info@publisher.example\">Contact Us</a>"))
                .create();

        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp: 1080 px at density 3.0 gives 360 dp; the
        // cast drops any fraction.
        int adWidth = (int) (widthPixels / density);


        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void showLanguageDialog() {
        View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.select_lang, null);
        TextView ms = view.findViewById(R.id.ms);
        TextView en = view.findViewById(R.id.en);
        TextView zh = view.findViewById(R.id.zh);

        // The option with the empty suffix is hidden while the language is "_zh".
        if (langCode.equals("_zh"))
            ms.setVisibility(View.GONE);

        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.lang))
                .setView(view)
                .create();

        dialog.show();

        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // One editor is shared by the three listeners; each saves its suffix under "langCode", and
        // apply() writes in the background.
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        ms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                langCode = "";
                // Reloads the current set's index in the new language. For example, "d" plus "_zh"
                // gives index_d_zh.html; before a set is picked it is the plain index, index_zh.html.
                webView.loadUrl("file:///android_asset/index" + (TextUtils.isEmpty(selectedSet) ? "" : "_" + selectedSet) + langCode + ".html");
                dialog.dismiss();
                editor.putString("langCode", langCode);
                editor.apply();
            }
        });

        en.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                langCode = "_en";
                webView.loadUrl("file:///android_asset/index" + (TextUtils.isEmpty(selectedSet) ? "" : "_" + selectedSet) + langCode + ".html");
                dialog.dismiss();
                editor.putString("langCode", langCode);
                editor.apply();
            }
        });

        zh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                langCode = "_zh";
                webView.loadUrl("file:///android_asset/index" + (TextUtils.isEmpty(selectedSet) ? "" : "_" + selectedSet) + langCode + ".html");
                dialog.dismiss();
                editor.putString("langCode", langCode);
                editor.apply();
            }
        });
    }

    private void loadAd() {
        // Initialize an AdRequest.
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();

        // Load the adaptive ad with the AdRequest.
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Preferences are read first because adsDisabled decides whether an AdView is created, and
     * selectedSet plus langCode choose the first page.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.web);
        SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adsDisabled = sharedPreferences.getBoolean("isAdsDisabled", false);
        extraEnabled = sharedPreferences.getBoolean("isExtraEnable", false);

        selectedSet = sharedPreferences.getString("sselected", null);
        langCode = sharedPreferences.getString("langCode", "");
        buyButton = findViewById(R.id.buyButton);

        //initialize mobile ad
        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        // Ads that play sound do so at half the app volume.
        MobileAds.setAppVolume(0.5f);

        adContainer = findViewById(R.id.adView);

        if (!adsDisabled) {
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadAd();
        } else {
            adContainer.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        webView = findViewById(R.id.guideView);
        webView.setWebViewClient(new GuideWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // This "_zh" default is not saved, so it applies only until the user picks a language in
        // the dialog.
        if (langCode.equals("") && Locale.getDefault().getLanguage().equals("zh"))
            langCode = "_zh";

        // Without extras the saved set's index opens, or the plain index when no set is saved; any
        // extra opens kejara.html instead, with no language suffix.
        if (getIntent().getExtras() == null) {
            if (TextUtils.isEmpty(selectedSet))
                webView.loadUrl("file:///android_asset/index" + langCode + ".html");
            else
                webView.loadUrl("file:///android_asset/index_" + selectedSet + langCode + ".html");
        } else {
            webView.loadUrl("file:///android_asset/kejara.html");
        }

        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The "adsOnly" type is passed to UpgradeActivity so it knows this purchase is for
                // removing ads.
                Intent i = new Intent(MainActivity.this, UpgradeActivity.class);
                i.putExtra("type", "adsOnly");
                startActivity(i);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Back steps through WebView history only while a kejara page is shown; on any other page, or
     * with no history, the key goes to default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (webView.getUrl().contains("kejara")) {
                webView.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * The checks are separate ifs and every path still reaches super. The up arrow steps back in
     * WebView history, and "select" returns to the plain index of the current language without
     * clearing the saved set.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            webView.goBack();
        }

        if (item.getItemId() == R.id.about) {
            showAboutDialog();
        }

        if (item.getItemId() == R.id.select) {
            webView.loadUrl("file:///android_asset/index" + langCode + ".html");
        }

        if (item.getItemId() == R.id.bookmarked_words) {
            Intent i;
            // Either purchase flag opens BookActivity; with neither, the upgrade screen opens
            // instead.
            if (adsDisabled || extraEnabled)
                i = new Intent(MainActivity.this, BookActivity.class);
            else
                i = new Intent(MainActivity.this, UpgradeActivity.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // getUrl() can be null before the first page has loaded, hence the check; "select" is
        // hidden only on the plain index of the current language.
        String url = webView.getUrl();
        if (url != null) {
            if (url.equals("file:///android_asset/index" + langCode + ".html")) {
                MenuItem item = menu.findItem(R.id.select);
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rereads both flags because UpgradeActivity can change them; this method only hides the ad
     * and buy button, never shows them again, and then rebuilds the menu.
     */
    public void onResume() {
        super.onResume();
        final SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        adsDisabled = sharedPreferences.getBoolean("isAdsDisabled", false);
        extraEnabled = sharedPreferences.getBoolean("isExtraEnable", false);

        adContainer = findViewById(R.id.adView);

        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }
}
