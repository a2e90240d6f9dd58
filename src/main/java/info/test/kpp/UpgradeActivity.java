/*
 * Sells the one-time in-app item that removes ads and, when opened with type ads_mistake, also
 * offers a rewarded ad. The buy button connects the billing client, fetches details for the single
 * ad-removal SKU and launches the purchase flow. onPurchasesUpdated passes results to
 * handlePurchases, which acknowledges new purchases and unlocks acknowledged ones. onCreate also
 * checks cached purchases once connected, so an item bought earlier unlocks immediately. Unlocking
 * hides the ad and upsell widgets and stores isAdsDisabled in the shared preferences file; a
 * completed rewarded ad instead returns an upgrade result to the caller and closes.
 */
package info.test.kpp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity implements PurchasesUpdatedListener {


    /**
     * Runs when an acknowledgement request finishes; only response code 0 unlocks, and other
     * results leave the screen unchanged.
     */
    AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                unlockAds();
            }
        }
    };
    private Button redeemButton;
    private Button buyButton;
    private Button adsButton;
    private TextView upgradeLabel;
    private TextView redeemView;
    private TextView upgradedText;

    private AdView adView;
    private RewardedAd rewardedAd;

    private FrameLayout adContainer;

    private BillingClient billingClient;
    private Toolbar toolbar;

    /**
     * Reuses billingClient when it is ready; otherwise it builds and connects a new client and
     * continues only after setup succeeds. The client created in onCreate must exist because
     * isReady is called on it first.
     */
    public void connectBilling() {
        if (!billingClient.isReady()) {
            BillingClient.Builder builder = BillingClient.newBuilder(this);
            builder.enablePendingPurchases();
            builder.setListener(this);
            billingClient = builder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only code 0 moves on to the purchase flow; other setup results show the
                    // library's debug message.
                    if (billingResult.getResponseCode() == 0) {
                        queryPurchases();
                    } else {
                        Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(),Toast.LENGTH_LONG).show();
                    }

                }
            });
        } else {
            queryPurchases();
        }
    }

    /**
     * Fetches SKU details rather than owned purchases, and if the ad-removal item is found it
     * launches the purchase screen; the outcome arrives later in onPurchasesUpdated.
     */
    private void queryPurchases() {
        List<String> skuList = new ArrayList<>();
        skuList.add("info.test.kpp.removeads");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                Toast toast;
                if (billingResult.getResponseCode() == 0) {
                    if (list != null && list.size() > 0) {
                        BillingFlowParams.Builder billingFlowParams;
                        billingFlowParams = BillingFlowParams.newBuilder();
                        // Only one SKU was requested, so the first entry is the ad-removal item.
                        billingFlowParams.setSkuDetails(list.get(0));
                        BillingFlowParams flowParams = billingFlowParams.build();
                        billingClient.launchBillingFlow(UpgradeActivity.this, flowParams);
                        return;
                    }
                    toast = Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(), Toast.LENGTH_LONG);
                }
                toast.show();
            }

        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Code 0 with a list hands the purchases on; code 7 re-reads the purchases the client
        // already holds and handles those instead; code 1 is reported as a cancel, and anything
        // else shows the debug message.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            handlePurchases(purchases);
        } else if (billingResult.getResponseCode() == 7) {
            Purchase.PurchasesResult purchasesResult;
            purchasesResult = billingClient.queryPurchases("inapp");
            List<Purchase> list = purchasesResult.getPurchasesList();
            if (list != null) {
                handlePurchases(list);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Purchases of other SKUs are ignored. State 1 is handled as completed: unacknowledged ones
     * are acknowledged first and unlock in purchaseListener, acknowledged ones unlock at once.
     * State 2 only asks the user to finish paying and unlocks nothing.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if ("info.test.kpp.removeads".equals(purchase.getSku())) {
                if (purchase.getPurchaseState() == 1) {
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParams;
                        acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder();
                        acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams2 = acknowledgePurchaseParams.build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams2, purchaseListener);
                    } else {
                        unlockAds();
                    }
                } else if (purchase.getPurchaseState() == 2) {
                    Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction",Toast.LENGTH_LONG).show();
                } else if (purchase.getPurchaseState() == 0) {
                    // Unspecified state: nothing to do
                }
            }

        }
    }

    /**
     * Requires onCreate to have bound redeemView and redeemButton. It may run more than once, e.g.
     * from the startup check and again after a purchase, and each run leaves the same state; the
     * stored flag is read by other screens when they are next created.
     */
    private void unlockAds() {
        adContainer = (FrameLayout) findViewById(R.id.adView);
        if (adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);
        }
        buyButton = (Button) findViewById(R.id.buylay);
        upgradedText = (TextView) findViewById(R.id.uplay);
        buyButton.setVisibility(View.GONE);
        upgradedText.setText(getString(R.string.upgraded));

        redeemView.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);
        View separator = findViewById(R.id.separateline1);
        separator.setVisibility(View.GONE);
        TextView adText = (TextView) findViewById(R.id.adsview);
        adText.setVisibility(View.GONE);
        adsButton = (Button) findViewById(R.id.btnads);
        adsButton.setVisibility(View.GONE);
        invalidateOptionsMenu();

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAdsDisabled", true);
        editor.apply();
    }

    /**
     * Does nothing until the ad has loaded; createRewardedAd switches the button text when loading
     * completes.
     */
    private void showRewardedAd() {
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    // A shown RewardedAd cannot be shown again, so closing starts loading a new
                    // one.
                    adsButton.setText("Loading...");
                    rewardedAd = createRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Reports the reward to the caller through the upgrade extra and closes; no
                    // preference is written here, so the calling activity decides what the reward
                    // unlocks.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("upgrade", "ads_mistake");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

            };
            rewardedAd.show(this, adCallback);
        }
    }

    /**
     * Loading starts immediately, and the load callback writes to adsButton, which onCreate binds
     * before calling this in the ads_mistake case.
     */
    private RewardedAd createRewardedAd() {
        RewardedAd rewardedAd = new RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                adsButton.setText(getString(R.string.free));
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
    }

    private void showDisclaimer() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(Html.fromHtml("<a href=\"https://tutor.example\">Tutor Portal</a><br><br><a href=\"http://qa.dictionary.example/\">Answers Portal e问答</a>"))
                .create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Screen width in pixels divided by density and truncated, e.g. 1440 px at density 3.5 gives
     * 411.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float adWidthPixels = (float) metrics.widthPixels;
        float density = metrics.density;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = buildAdSize();

        adView.setAdSize(adSize);

        adView.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean adsDisabled = prefs.getBoolean("isAdsDisabled", false);
        boolean extraEnabled = prefs.getBoolean("isExtraEnable", false);

        adContainer = findViewById(R.id.adView);

        // The banner is created only while the ad-removal flag is not yet stored.
        if (adsDisabled) {
            adContainer.setVisibility(View.GONE);
        } else {
            adView = new AdView(this);
            String adUnitId = getString(R.string.ad_id);
            adView.setAdUnitId(adUnitId);
            adContainer.addView(adView);
            loadBannerAd();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        upgradeLabel = (TextView) findViewById(R.id.uplay);
        redeemView = (TextView) findViewById(R.id.upwenda);
        redeemView.setText(Html.fromHtml(getString(R.string.explainredeem)));
        redeemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisclaimer();
            }
        });

        buyButton = (Button) findViewById(R.id.buylay);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectBilling();
            }
        });

        redeemButton = (Button) findViewById(R.id.gowenda);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpgradeActivity.this, RedeemActivity.class);
                startActivity(intent);
            }
        });
        Intent intent = getIntent();
        // When extras exist, a type string is expected: adsOnly hides the redeem route,
        // ads_mistake reveals the rewarded-ad option and starts loading an ad, and any other value
        // leaves the default layout.
        if (intent.getExtras() != null) {

            String type = intent.getExtras().getString("type");

            if (type.equals("adsOnly")) {
                redeemView.setVisibility(View.GONE);
                redeemButton.setVisibility(View.GONE);
                // extraEnabled only changes the label text for adsOnly.
                if (extraEnabled) {
                    upgradeLabel.setText(getString(R.string.ads));
                }
            } else if (type.equals("ads_mistake")) {
                View separator = findViewById(R.id.separateline1);
                separator.setVisibility(View.VISIBLE);
                TextView adText = (TextView) findViewById(R.id.adsview);
                adText.setVisibility(View.VISIBLE);
                adsButton = (Button) findViewById(R.id.btnads);
                adsButton.setVisibility(View.VISIBLE);
                adsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewardedAd();
                    }
                });
                rewardedAd = createRewardedAd();
            }
        }

        // This client serves both the startup check below and connectBilling, which reuses it
        // while it is ready.
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    Purchase.PurchasesResult purchasesResult;
                    purchasesResult = billingClient.queryPurchases("inapp");
                    List<Purchase> list = purchasesResult.getPurchasesList();
                    // Unlocks on opening when the item is already owned; an empty result changes
                    // nothing.
                    if (list != null && list.size() > 0 ) {
                        handlePurchases(list);
                    }
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back and consumes the event.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
