/*
 * Robolectric tests of the account screens against a local QaServer, which each test starts before
 * and stops after. They reach LoginActivity from UpgradeActivity by way of RedeemActivity, check
 * the toasts for empty, wrong and unknown credentials, and check that a good login stores email
 * and id and opens RedeemActivity. The redeem tests seed email and id in preferences, wait for the
 * points to load, and follow the server balance and the enabled options across two redemptions.
 * Other tests cover too few points, a stopped server with logout, and the register and forgot
 * links of each service.
 */
package info.test.kpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import qa.QaServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Started before each test and stopped after it, so every test talks to its own instance.
     */
    private QaServer qa;

    @Before
    public void startServices() throws Exception {
        qa = QaServer.start();
    }

    @After
    public void stopServices() {
        qa.stop();
    }

    /**
     * With no email stored, RedeemActivity is expected to finish at once and hand over to
     * LoginActivity; the finish is asserted before following.
     */
    private LoginActivity loginFromUpgrade() {
        UpgradeActivity upgrade = Ui.open(UpgradeActivity.class, new Intent());
        Ui.tap(upgrade, R.id.gowenda);
        RedeemActivity redeem = Ui.follow(RedeemActivity.class);
        assertTrue(redeem.isFinishing());
        return Ui.follow(LoginActivity.class);
    }

    /**
     * Clears the last toast first, so waitFor stops only on this attempt's toast or on the screen
     * finishing after a good login.
     */
    private void logIn(LoginActivity login, String email, String password) throws Exception {
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Ui.tap(login, R.id.btnLogin);
        Ui.waitFor(() -> Ui.toast() != null || login.isFinishing());
    }

    /**
     * Stores the account the way a login would, then waits until cpoint shows any text: either the
     * points or the connection message.
     */
    private RedeemActivity redeemAs(String email, String id) throws Exception {
        Ui.prefs().edit().putString("email", email).putString("id", id).apply();
        RedeemActivity redeem = Ui.open(RedeemActivity.class, new Intent());
        Ui.waitFor(() -> !Ui.text(redeem, R.id.cpoint).isEmpty());
        return redeem;
    }

    @Test
    public void signInWarnsOnBadInputAndStoresTheAccount() throws Exception {
        LoginActivity login = loginFromUpgrade();
        assertEquals("Hi! Cikgu", Ui.text(login, R.id.qa));
        // An empty form, a wrong password and an unknown email each produce their own toast.
        logIn(login, "", "");
        assertEquals(login.getString(R.string.enter), Ui.toast());
        logIn(login, "ali@example.com", "salah");
        assertEquals(login.getString(R.string.incorrect), Ui.toast());
        logIn(login, "tiada@example.com", "rahsia123");
        assertEquals(login.getString(R.string.notfound), Ui.toast());

        // btnChange switches to the other service and stores its name under qa; the login that
        // follows is checked against that service.
        Ui.tap(login, R.id.btnChange);
        assertEquals("eWenda e问答", Ui.prefs().getString("qa", null));
        logIn(login, "ali@example.com", "rahsia123");
        assertEquals("ali@example.com", Ui.prefs().getString("email", null));
        assertEquals("101", Ui.prefs().getString("id", null));
        // A good login stores the email and the id 101, then starts RedeemActivity.
        assertEquals(RedeemActivity.class.getName(), Ui.started().getComponent().getClassName());
    }

    @Test
    public void registerAndForgotOpenTheChosenServicePages() {
        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        Ui.tap(login, R.id.btnLinkToRegisterScreen);
        // Register opens the first service's page. After btnChange, forgot opens the second
        // service's page.
        assertEquals("https://quiz-one.example/register", Ui.started().getDataString());
        Ui.tap(login, R.id.btnChange);
        Ui.tap(login, R.id.btnLinkToForget);
        assertEquals("https://ask.quiz-two.example/forgot", Ui.started().getDataString());
    }

    @Test
    public void redeemingDeductsThePointsAndUnlocksTheChoice() throws Exception {
        RedeemActivity redeem = redeemAs("ali@example.com", "101");
        // With 650 points, both the first and the third options are enabled.
        assertEquals("650", Ui.text(redeem, R.id.cpoint));
        assertTrue(redeem.findViewById(R.id.firstRadioButton).isEnabled());
        assertTrue(redeem.findViewById(R.id.thirdRadioButton).isEnabled());

        ((RadioButton) redeem.findViewById(R.id.secondRadioButton)).setChecked(true);
        // Redeeming the second option costs 300 (650 to 350), writes boughtZh rather than
        // isExtraEnable, and shows a dialog.
        Ui.tap(redeem, R.id.submitButton);
        Ui.waitFor(() -> Ui.prefs().contains("boughtZh"));
        assertEquals(350, qa.points("ali@example.com"));
        assertFalse(Ui.prefs().getBoolean("isExtraEnable", false));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Reopening loads the balance of 350, with the second option now disabled. Redeeming the
        // first option then costs 200 (350 to 150) and sets isExtraEnable.
        RedeemActivity again = redeemAs("ali@example.com", "101");
        assertEquals("350", Ui.text(again, R.id.cpoint));
        assertFalse(again.findViewById(R.id.secondRadioButton).isEnabled());
        ((RadioButton) again.findViewById(R.id.firstRadioButton)).setChecked(true);
        Ui.tap(again, R.id.submitButton);
        Ui.waitFor(() -> Ui.prefs().getBoolean("isExtraEnable", false));
        assertEquals(150, qa.points("ali@example.com"));
    }

    @Test
    public void tooFewPointsKeepTheOptionsClosed() throws Exception {
        // With 150 points, the first option stays disabled with a hint. Submitting anyway gives
        // the notenough toast.
        RedeemActivity redeem = redeemAs("siti@example.com", "102");
        assertEquals("150", Ui.text(redeem, R.id.cpoint));
        assertFalse(redeem.findViewById(R.id.firstRadioButton).isEnabled());
        assertTrue(Ui.text(redeem, R.id.hintPoint).contains("tidak mencukupi"));
        Ui.tap(redeem, R.id.submitButton);
        assertEquals(redeem.getString(R.string.notenough), Ui.toast());
    }

    @Test
    public void aFailedCallShowsTheConnectionTextAndLogoutForgetsTheEmail() throws Exception {
        // Stopping the server before opening makes the points call fail, so cpoint shows the
        // checkconnection text.
        qa.stop();
        RedeemActivity redeem = redeemAs("ali@example.com", "101");
        assertEquals(redeem.getString(R.string.checkconnection), Ui.text(redeem, R.id.cpoint));

        // Logout removes the stored email and starts LoginActivity.
        redeem.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        assertNull(Ui.prefs().getString("email", null));
        assertEquals(LoginActivity.class.getName(), Ui.started().getComponent().getClassName());
    }
}
