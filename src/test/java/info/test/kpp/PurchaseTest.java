/*
 * Robolectric tests that drive the paid and rewarded features through the screens a user taps: the
 * mistakes list gated by a rewarded ad, bookmarks gated by the ad-removal purchase, the remove-ads
 * and translated-pack purchases, and the free upgrade screen. Purchases are seeded through static
 * BillingClient hooks before a buy button is tapped. Each test then checks the SharedPreferences
 * flags and the visible views that follow. The repository field writes to and reads from the same
 * app database that the screens use.
 */
package info.test.kpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own repository over
     * the application's database.
     */
    private final ExerciseRepository repository =
            new ExerciseRepository(new DatabaseHelper2(RuntimeEnvironment.getApplication()));

    /**
     * The registered purchases are static state on BillingClient and outlive the test instance, so
     * they are cleared here; otherwise a purchase from one test would unlock features in the next.
     */
    @After
    public void forgetPurchases() {
        BillingClient.clearPurchases();
    }

    private MainActivity main() {
        // Stores "sselected" as "b" before MainActivity is created, so the screen starts with that
        // value already saved.
        Ui.prefs().edit().putString("sselected", "b").apply();
        return Ui.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private ConceptActivity openSet() {
        // Feeds the "ques:12" link to the index page's WebViewClient, as a tap in the page would,
        // and then opens the ConceptActivity it started.
        Ui.tapLink(main(), "ques:12");
        return Ui.follow(ConceptActivity.class);
    }

    private boolean menuShows(Activity screen, int item) {
        // Runs the queued main-looper work first, so the toolbar menu reflects any invalidation
        // from the last action before its visibility is read.
        Ui.idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    @Test
    public void mistakesListMostMissedFirstAndARewardUnlocksOneReview() {
        // Two mistakes with counts 1 and 3; the one missed three times must come first and show
        // "Salah 3x".
        repository.addWrong("Soalan satu", "A", "A", "B", "C", "", 1);
        repository.addWrong("Soalan dua", "B", "A", "B", "C", "sign_stop", 3);
        Ui.tapLink(main(), "mist:");
        MistakeActivity mistakes = Ui.follow(MistakeActivity.class);
        ListView list = mistakes.findViewById(R.id.lvQsAns);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Soalan dua", Ui.text(first, R.id.tvQuestions));
        assertEquals("Salah 3x", Ui.text(first, R.id.mist));

        // Without a reward, the first tap on a row does not review; it starts UpgradeActivity for
        // a result, tagged "ads_mistake".
        Ui.tapRow(list, 0, R.id.questans);
        Intent upgrade = shadowOf(mistakes).getNextStartedActivityForResult().intent;
        assertEquals("ads_mistake", upgrade.getStringExtra("type"));
        UpgradeActivity ad = Ui.open(UpgradeActivity.class, upgrade);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.btnads).getVisibility());
        Ui.tap(ad, R.id.btnads);
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        // Robolectric does not return the result by itself, so the upgrade screen's OK result is
        // handed back to MistakeActivity here, and that unlocks a review.
        shadowOf(mistakes).receiveResult(upgrade, Activity.RESULT_OK, shadowOf(ad).getResultIntent());

        // Drops the intents already started, so the next Ui.started() returns the intent from the
        // following tap and not a leftover.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Ui.tapRow(list, 0, R.id.questans);
        Intent review = Ui.started();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("sign_stop", review.getStringExtra("image"));
        // A second review, here of row 1, again goes to the upgrade screen, because the reward
        // covered only the one review.
        Ui.tapRow(list, 1, R.id.questans);
        assertEquals(UpgradeActivity.class.getName(), Ui.started().getComponent().getClassName());
    }

    @Test
    public void bookmarksAreAddedListedReviewedAndDeleted() {
        // Ads are marked removed, so the bookmark actions work instead of leading to the upgrade
        // screen as in the test without a purchase.
        Ui.prefs().edit().putBoolean("isAdsDisabled", true).apply();
        ConceptActivity quiz = openSet();
        String question = Ui.text(quiz, R.id.tvQuestion);
        assertTrue(menuShows(quiz, R.id.addbook));
        assertFalse(menuShows(quiz, R.id.deletebook));
        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.addbook));
        assertTrue(repository.isBookmarked(question));
        assertTrue(menuShows(quiz, R.id.deletebook));

        main().onOptionsItemSelected(new RoboMenuItem(R.id.bookmarked_words));
        // Built through a controller that the test keeps, so the list screen can be paused and
        // resumed once the bookmark is deleted elsewhere.
        ActivityController<BookActivity> book = Robolectric.buildActivity(BookActivity.class, Ui.started()).setup();
        ListView list = book.get().findViewById(R.id.lvQsAns);
        assertEquals(1, list.getAdapter().getCount());
        Ui.tapRow(list, 0, R.id.questans);
        ReviewActivity review = Ui.follow(ReviewActivity.class);
        assertEquals(question, Ui.text(review, R.id.tvQuestion));
        assertTrue(menuShows(review, R.id.deletebook));
        review.onOptionsItemSelected(new RoboMenuItem(R.id.deletebook));
        assertFalse(repository.isBookmarked(question));

        // Pause and resume make BookActivity rebuild its list, so the deletion made in
        // ReviewActivity shows as an empty list.
        book.pause().resume();
        assertEquals(0, ((ListView) book.get().findViewById(R.id.lvQsAns)).getAdapter().getCount());
    }

    @Test
    public void withoutAPurchaseBookmarksOpenTheUpgradeScreen() {
        // No "isAdsDisabled" flag is stored here, so both the add action and the bookmarks menu go
        // to UpgradeActivity and nothing is saved.
        ConceptActivity quiz = openSet();
        quiz.onOptionsItemSelected(new RoboMenuItem(R.id.addbook));
        assertEquals(UpgradeActivity.class.getName(), Ui.started().getComponent().getClassName());
        assertFalse(repository.isBookmarked(Ui.text(quiz, R.id.tvQuestion)));
        main().onOptionsItemSelected(new RoboMenuItem(R.id.bookmarked_words));
        assertEquals(UpgradeActivity.class.getName(), Ui.started().getComponent().getClassName());
    }

    @Test
    public void removingAdsIsUnpaidUntilAPurchaseIsRegistered() {
        // Kept as a controller so MainActivity can later be paused and resumed, and rebuild its
        // views after the purchase.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.tap(main.get(), R.id.buyButton);
        UpgradeActivity upgrade = Ui.follow(UpgradeActivity.class);
        assertEquals(View.GONE, upgrade.findViewById(R.id.gowenda).getVisibility());
        // With no purchase registered, the billing flow reports a cancel: a toast appears and the
        // flag stays unset.
        Ui.tap(upgrade, R.id.buylay);
        assertEquals("Purchase Canceled", Ui.toast());
        assertFalse(Ui.prefs().getBoolean("isAdsDisabled", false));

        // Registers the remove-ads product as purchased with the false flag; the query at the end
        // expects the upgrade flow to have acknowledged it.
        BillingClient.registerPurchase("info.test.kpp.removeads", Purchase.PurchaseState.PURCHASED, false);
        Ui.tap(upgrade, R.id.buylay);
        assertTrue(Ui.prefs().getBoolean("isAdsDisabled", false));
        assertEquals(upgrade.getString(R.string.upgraded), Ui.text(upgrade, R.id.uplay));
        assertTrue(BillingClient.newBuilder(upgrade).build().queryPurchases("inapp").getPurchasesList().get(0).isAcknowledged());

        // After resume, MainActivity hides both the banner and the buy button, and another screen
        // opened afresh also hides its banner.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.buyButton).getVisibility());
        assertEquals(View.GONE, Ui.open(MistakeActivity.class, new Intent()).findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void upgradeFreeShowsAPendingPurchaseAndRestoresAnOwnedOne() {
        openSet().onOptionsItemSelected(new RoboMenuItem(R.id.ads));
        UpgradeFree free = Ui.follow(UpgradeFree.class);
        // A pending purchase only shows the pending toast; the ad flag stays unset until the state
        // is PURCHASED.
        BillingClient.registerPurchase("info.test.kpp.removeads", Purchase.PurchaseState.PENDING, false);
        Ui.tap(free, R.id.buylay);
        assertEquals("Purchase is Pending. Please complete Transaction", Ui.toast());
        assertFalse(Ui.prefs().getBoolean("isAdsDisabled", false));

        BillingClient.clearPurchases();
        // An already-owned purchase (flag true) is restored by the same button: the flag is stored
        // and the rewarded-ad button is hidden.
        BillingClient.registerPurchase("info.test.kpp.removeads", Purchase.PurchaseState.PURCHASED, true);
        Ui.tap(free, R.id.buylay);
        assertTrue(Ui.prefs().getBoolean("isAdsDisabled", false));
        assertEquals(View.GONE, free.findViewById(R.id.btnads).getVisibility());
    }

    @Test
    public void aRewardedAdIsStoredAndClosesTheScreen() {
        openSet().onOptionsItemSelected(new RoboMenuItem(R.id.ads));
        UpgradeFree free = Ui.follow(UpgradeFree.class);
        assertEquals(free.getString(R.string.free), Ui.text(free, R.id.btnads));
        Ui.tap(free, R.id.btnads);
        assertTrue(Ui.prefs().getBoolean("isRewarded", false));
        assertTrue(free.isFinishing());
    }

    @Test
    public void aTranslatedPackIsUnpaidUntilBoughtAndThenOpensEverySet() {
        Ui.prefs().edit().putString("sselected", "b").apply();
        ActivityController<zExerciseList> lists = Robolectric.buildActivity(zExerciseList.class).setup();
        ListView list = lists.get().findViewById(android.R.id.list);
        // Row 3 of the exercise list is the translated pack, which opens its buy screen while
        // unpaid.
        Ui.tapRow(list, 3, R.id.single_exe);
        BuyLangMotor pack = Ui.follow(BuyLangMotor.class);
        Ui.tap(pack, R.id.buylay);
        assertEquals("Purchase Canceled", Ui.toast());
        assertFalse(Ui.prefs().contains("boughtZh"));

        // Buying the zh_motor product stores only "boughtZh"; "boughtEn" stays absent.
        BillingClient.registerPurchase("info.test.kpp.zh_motor", Purchase.PurchaseState.PURCHASED, false);
        Ui.tap(pack, R.id.buylay);
        assertTrue(Ui.prefs().contains("boughtZh"));
        assertFalse(Ui.prefs().contains("boughtEn"));

        // After resume the rebuilt list is fetched again, and row 3 now starts ConceptActivity
        // with set "z4B" instead of the buy screen.
        lists.pause().resume();
        list = lists.get().findViewById(android.R.id.list);
        Ui.tapRow(list, 3, R.id.single_exe);
        Intent set = Ui.started();
        assertEquals(ConceptActivity.class.getName(), set.getComponent().getClassName());
        assertEquals("z4B", set.getStringExtra("set"));
    }
}
