/*
 * Lets the user remove ads, either by buying a one-time in-app product through Google Play Billing
 * or by watching a rewarded ad. On creation it shows a banner unless the stored isAdsDisabled
 * preference is set, loads a rewarded ad, connects a BillingClient and replays any purchases
 * already owned. Purchases from the buy flow, from an ITEM_ALREADY_OWNED response or from the
 * startup query all pass through processPurchases, which acknowledges new ones. showUpgraded then
 * hides the purchase UI and saves isAdsDisabled in MyPrefsFile for the other screens. A completed
 * rewarded ad instead stores isRewarded and closes the screen.
 */
package info.test.kpp;

import android.content.SharedPreferences;
import android.os.Bundle;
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

public class UpgradeFree extends AppCompatActivity implements PurchasesUpdatedListener {
    private Toolbar toolbar;
    private FrameLayout adContainer;
    private AdView adView;
    private Button buyButton;

    private Button adsButton;

    /**
     * Holds the most recently loaded rewarded ad. It is replaced after each close, so the next tap
     * shows a fresh one.
     */
    private RewardedAd rewardedAd;

    private TextView upgradeText;

    /**
     * Created in onCreate. startPurchase replaces it with a new client if this one is not ready
     * when the buy button is pressed.
     */
    private BillingClient billingClient;

    private void launchPurchaseFlow() {

        // Only the single remove-ads product id is queried, as a one-time product of type inapp.
        List<String> skuList = new ArrayList<>();
        skuList.add("info.test.kpp.removeads");

        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Response code 0 is the billing library's OK code. Any other code is shown to the
                // user with its debug message.
                if(billingResult.getResponseCode() == 0) {
                    if (list != null && list.size() > 0) {

                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                        // Only the first details object is used, which matches the single product
                        // requested.
                        builder.setSkuDetails(list.get(0));

                        BillingFlowParams billingFlowParams = builder.build();
                        // The result of this flow arrives later through onPurchasesUpdated, not
                        // here.
                        billingClient.launchBillingFlow(UpgradeFree.this, billingFlowParams);
                    } else{
                        Toast.makeText(getApplicationContext(),
                                "Purchase Item not Found", Toast.LENGTH_LONG).show();
                    }
                }else {
                    Toast.makeText(getApplicationContext(),
                            " Error " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private AdSize buildAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Dividing pixels by density gives dp, which the adaptive banner call expects. For
        // example, 1080 px at density 2.625 gives (int) 411.4 = 411 dp.
        int adWidth = (int) (widthPixels / density);

        // Return AdSize object.
        return AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private RewardedAd loadRewardedAd() {
        // Each call builds a new RewardedAd and starts its load. The caller stores the returned
        // object, and showRewardedAd checks that object.
        RewardedAd rewardedAd = new RewardedAd(this,
                "ca-app-pub-0000000000000000/0000000000");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // The label changes only when a load succeeds. No failure callback is given, so a
                // failed load leaves the label as it was.
                adsButton.setText(getString(R.string.free));
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        return rewardedAd;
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
     * Runs after an acknowledgement request. Only a successful acknowledgement leads to
     * showUpgraded, so after a failed one the screen keeps its ads until the purchase is processed
     * again.
     */
    AcknowledgePurchaseResponseListener purchaseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                showUpgraded();
            }
        }
    };

    public void startPurchase(){
        // If the client is not ready, a new one is built and connected, and its setup callback
        // starts the purchase flow. A ready client goes straight to the flow.
        if(!billingClient.isReady()) {
            BillingClient.Builder builder = BillingClient.newBuilder(UpgradeFree.this);
            builder.enablePendingPurchases();
            builder.setListener(UpgradeFree.this);
            billingClient = builder.build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {

                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only a successful connection continues to the purchase. A failed connection
                    // is reported with the library's debug message.
                    if (billingResult.getResponseCode() == 0) {
                        launchPurchaseFlow();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Error " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else{
            launchPurchaseFlow();
        }

    }

    /**
     * Only the remove-ads product is handled. A purchased copy is either acknowledged first or, if
     * already acknowledged, unlocks at once. A pending one shows a toast.
     */
    void processPurchases(List<Purchase> purchases){

        for(Purchase purchase : purchases)
        {
            // Check if user has paid for the product.
            if ("info.test.kpp.removeads".equals(purchase.getSku())
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                // If item is approved but not acknowledged, acknowledge.
                if (!purchase.isAcknowledged()) {

                    AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
                            AcknowledgePurchaseParams
                                    .newBuilder();
                    // The purchase token identifies which purchase is being acknowledged.
                    acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
                    AcknowledgePurchaseParams acknowledgePurchaseParams1 =  acknowledgePurchaseParams.build();
                    // For a new purchase, showUpgraded runs only from purchaseListener, once the
                    // acknowledgement succeeds.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams1, purchaseListener);

                }else{
                        // An already acknowledged purchase unlocks right away, which restores the
                        // upgraded screen each time the startup query finds it.
                        showUpgraded();
                }
            }else if("info.test.kpp.removeads".equals(purchase.getSku())
                && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                //Here you can alert user to Purchase is Pending
                Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_LONG).show();
            }else if ("info.test.kpp.removeads".equals(purchase.getSku())
                    && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                //Here you can alert user to Purchase item unspecified state
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // A 0 code with a null list does not enter this branch. It falls through every check below
        // to the generic error toast.
        if (billingResult.getResponseCode() == 0
                && list != null) {
            processPurchases(list);
        } else if (billingResult.getResponseCode() ==
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // When the store reports the product is already owned, the purchases held by the
            // client are queried and replayed through processPurchases. This brings back the
            // upgraded state without a new payment.
            Purchase.PurchasesResult result =  billingClient.queryPurchases("inapp");

            List<Purchase> existedPurchases = result.getPurchasesList();
            if(existedPurchases != null) {
                processPurchases(existedPurchases);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(),
                    "Purchase Canceled", Toast.LENGTH_SHORT).show();
        }   else {
            // Handle any other error codes.
            Toast.makeText(getApplicationContext(),
                    "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public @Override
    void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_free);

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // The default is false, so ads show until an upgrade has been saved.
        boolean isAdsDisabled = prefs.getBoolean("isAdsDisabled", false);

        adContainer = findViewById(R.id.adView);
        if(isAdsDisabled) {
            adContainer.setVisibility(View.GONE);
        }else{
            // The banner view is created in code only when ads are on, so adView stays null
            // otherwise.
            adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_id));
            adContainer.addView(adView);
            loadBannerAd();
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        buyButton = findViewById(R.id.buylay);
        buyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startPurchase();
            }
        });

        adsButton = findViewById(R.id.btnads);
        adsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRewardedAd();
            }
        });

        // Loading starts at once, so the ad may be ready by the time the button is pressed.
        rewardedAd = loadRewardedAd();

        // Instantiate the billing client.
         BillingClient.Builder builder1 = BillingClient.newBuilder(this);
        builder1.enablePendingPurchases();
        builder1.setListener(this);
        // The listener set here is this activity, so purchase results from this client reach
        // onPurchasesUpdated.
        billingClient = builder1.build();

        //checking any existing purchases

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() == 0){
                    // queryPurchases runs only after setup reports success, because the client
                    // must be connected first.
                    Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
                    List<Purchase> purchases = result.getPurchasesList();

                    // A null or empty list means nothing is owned, and the screen keeps its
                    // default state.
                    if(purchases != null && purchases.size() > 0){
                        processPurchases(purchases);
                    }
                }

            }
        });
    }

    private void showUpgraded() {
        adContainer = findViewById(R.id.adView);
        // The banner container is hidden only if it is showing. It is already gone when ads were
        // disabled at startup.
        if(adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);
        }

        //get button to hide and textview to update
        buyButton = findViewById(R.id.buylay);
        upgradeText = findViewById(R.id.uplay);

        buyButton.setVisibility(View.GONE);
        upgradeText.setText(getString(R.string.upgraded));

        // The separator line and the rewarded-ad section are hidden too, leaving only the upgraded
        // text.
        findViewById(R.id.separateline1).setVisibility(View.GONE);
        findViewById(R.id.adsview).setVisibility(View.GONE);

        adsButton = findViewById(R.id.btnads);
        adsButton.setVisibility(View.GONE);

        // Asks the framework to rebuild the options menu after the state change.
        invalidateOptionsMenu();

        //set flag as shared preference
        SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
        // Saving this flag makes the upgrade last. This screen, ViewAnswerActivity and WebActivity
        // all read isAdsDisabled from MyPrefsFile when they are created.
        editor.putBoolean("isAdsDisabled", true);
        editor.apply();

    }

    private void showRewardedAd() {
        // If the ad has not finished loading, the tap does nothing.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    // Shows a loading label and starts a new load. The load callback replaces the
                    // label once the next ad is ready.
                    adsButton.setText("Loading...");
                    rewardedAd = loadRewardedAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {

                    SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile",
                            MODE_PRIVATE).edit();
                    // The reward is stored under isRewarded, a flag separate from isAdsDisabled.
                    // This screen does not read it.
                    editor.putBoolean("isRewarded", true);
                    editor.apply();

                    // The screen closes as soon as the reward is earned.
                    finish();
                }
            };
            rewardedAd.show(this, adCallback);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button. Other items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
