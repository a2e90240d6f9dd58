/*
 * Sells one in-app product whose id is built from the "lang" extra and the subclass's pack(), for
 * example info.test.kpp.zh_car. onCreate sets up the ad banner and toolbar, wires the buy row to
 * launchPurchaseFlow and connects the BillingClient; once connected, it queries owned purchases so
 * an earlier purchase unlocks the screen at start. Purchases found there, or delivered to
 * onPurchasesUpdated, all go through processPurchases. That method acknowledges new purchases and
 * reaches showBought either directly or through the acknowledgement callback. showBought hides the
 * buy row and writes the language's bought key.
 */
package info.test.kpp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.List;

/**
 * Purchase screen of the translated question pack for cars (set d), in the language of the "lang"
 * extra (zh or en). An owned pack, found at start or delivered by the billing flow, stores
 * boughtZh or boughtEn, which the Chinese and English set lists read. BuyLangMotor and BuyLangBoth
 * differ only in their pack.
 */
public class BuyLangCar extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Built in onCreate and shared by the start-up query, launchPurchaseFlow, onPurchasesUpdated
     * and the acknowledgement calls.
     */
    private BillingClient billingClient;
    /**
     * Taken from the "lang" extra. Both product() and the preference key in showBought depend on
     * it; only "zh" selects boughtZh, and any other value, null included, selects boughtEn.
     */
    private String lang;

    /**
     * The only thing subclasses change: BuyLangMotor returns "motor" and BuyLangBoth returns
     * "both", which become the suffix of the product id.
     */
    protected String pack() {
        return "car";
    }

    /**
     * Example: lang "en" with pack "motor" gives info.test.kpp.en_motor. The same id is used to
     * query details and to filter purchases, so the two always match.
     */
    private String product() {
        return "info.test.kpp." + lang + "_" + pack();
    }

    /**
     * Runs when an acknowledgement finishes. Only an OK result shows the bought state, so a failed
     * acknowledgement leaves the buy row in place.
     */
    AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                showBought();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_lang);
        // Must be read before any call to product(), which concatenates it; a null extra would
        // become the text "null" in the id.
        lang = getIntent().getStringExtra("lang");

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        FrameLayout adContainer = findViewById(R.id.adView);
        if (prefs.getBoolean("isAdsDisabled", false)) {
            adContainer.setVisibility(View.GONE);
        } else {
            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this,
                    (int) (metrics.widthPixels / metrics.density)));
            adView.loadAd(new AdRequest.Builder().build());
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.buylay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launchPurchaseFlow();
            }
        });

        // Enabling pending purchases lets processPurchases receive purchases in the PENDING state,
        // which it reports with a toast.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        // Registers this activity as the receiver of purchase results, through onPurchasesUpdated.
        builder.setListener(this);
        billingClient = builder.build();
        // The connection is asynchronous. The owned-purchase check runs only after setup reports
        // OK.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // queryPurchases returns the owned in-app purchases without a callback. Its
                    // list can be null, which the next line checks.
                    List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
                    if (purchases != null) {
                        processPurchases(purchases);
                    }
                }
            }
        });
    }

    /**
     * Product details are fetched first because the billing flow needs a SkuDetails object, not
     * just the id.
     */
    private void launchPurchaseFlow() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(Collections.singletonList(product())).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // A non-OK result, a null list or an empty list (for example, an id that the store
                // does not return) shows the not-found toast instead of starting a flow.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null && list.size() > 0) {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    // Only one id was requested, so the first entry is that product.
                    builder.setSkuDetails(list.get(0));
                    billingClient.launchBillingFlow(BuyLangCar.this, builder.build());
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Purchase Item not Found", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK with a list passes the new purchases on. OK with a null list matches none of the
        // later codes and ends in the error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            processPurchases(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // ITEM_ALREADY_OWNED means the product was bought before. Re-reading the owned
            // purchases lets processPurchases show the bought state instead of an error.
            List<Purchase> owned = billingClient.queryPurchases("inapp").getPurchasesList();
            if (owned != null) {
                processPurchases(owned);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(),
                    "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Purchases of any other product (another lang or pack) are skipped. A PURCHASED one that is
     * not yet acknowledged is acknowledged first and shown as bought only in purchaseListener; an
     * acknowledged one shows at once. A PENDING one gets a toast, and any other state is ignored.
     */
    void processPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (!product().equals(purchase.getSku())) {
                continue;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
                    params.setPurchaseToken(purchase.getPurchaseToken());
                    billingClient.acknowledgePurchase(params.build(), purchaseListener);
                } else {
                    showBought();
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Toast.makeText(getApplicationContext(),
                        "Purchase is Pending. Please complete Transaction", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Can run more than once, for example from the start-up check and again after a flow; each run
     * writes the same key and value. The key is boughtZh for lang "zh" and boughtEn otherwise, and
     * the value stored is "purchase".
     */
    private void showBought() {
        findViewById(R.id.buylay).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.uplay)).setText(getString(R.string.upgraded));

        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        editor.putString("zh".equals(lang) ? "boughtZh" : "boughtEn", "purchase");
        editor.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
