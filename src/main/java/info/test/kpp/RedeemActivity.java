/*
 * Lets a logged-in user spend a server-side point balance on one of three unlockable options.
 * onCreate reads login and unlock state from the "MyPrefsFile" preferences and sends the user to
 * LoginActivity when no email is stored; otherwise it sets up the banner ad and toolbar and calls
 * checkPoints. showPointResult enables the radio options that the balance covers, the radio
 * listener records which one is chosen, and the submit button calls deductPoints. A successful
 * deduction is written to preferences by showRedeemResult, which then restarts MainActivity in a
 * cleared task. Whether appName contains a fixed substring picks which server host every request
 * and link uses.
 */
package info.test.kpp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Balance parsed from the last point-check reply; it stays 0 until that reply arrives.
     */
    private int points;
    private TextView hintText, pointsText;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private com.google.android.gms.ads.AdView adView;
    private FrameLayout adContainer;
    /**
     * previousDeduct holds the server's "previousdeduct" string; it is only set by a successful
     * point check, and the submit handler parses it as an integer.
     */
    private String appName, requestUrl, previousDeduct;
    /**
     * extraEnabled mirrors the stored "isExtraEnable" flag. The radio listener keeps at most one
     * of the three selected flags true, and a deduction reply clears all of them.
     */
    private boolean extraEnabled, enSelected, zhSelected, extraSelected;
    private RadioButton firstRadio, secondRadio, thirdRadio;
    /**
     * Stored "boughtZh" and "boughtEn" values. An empty or null value means that option has not
     * been redeemed, and only then can its radio button be enabled.
     */
    private String zhBought, enBought;

    /**
     * Sends a GET to the deduct endpoint with the new balance, the amount taken and the adjusted
     * previous-deduct value, and keeps the blocking progress dialog up while it runs. Only id and
     * email are URL-encoded; the numeric strings are appended as given.
     */
    private void deductPoints(final String id, final String email, String currentDeduct, String deductPoints, String previousDeduct) {
        requestUrl = appName.contains("Cikgu") ? "https://qa.example/api/deductpoint.php?id=" + Uri.encode(id) + "&m=" + Uri.encode(email) +
                "&np=" + currentDeduct + "&dp=" + deductPoints + "&pd=" + previousDeduct : "https://www.dict.example/api/deductpoint.php?id=" + Uri.encode(id) + "&m=" + Uri.encode(email) +
                "&np=" + currentDeduct + "&dp=" + deductPoints + "&pd=" + previousDeduct;

        progressDialog.setMessage("Loading...");
        showProgress();

        // Method 0 is Volley's GET. Any HTTP reply goes to showRedeemResult, whatever its success
        // field says.
        StringRequest stringRequest = new StringRequest(0, requestUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();
                showRedeemResult(response);
                // Every option is disabled after any reply, so another redeem needs a fresh point
                // check, which comes from restarting the screen.
                firstRadio.setEnabled(false);
                secondRadio.setEnabled(false);
                thirdRadio.setEnabled(false);
                // This must run after showRedeemResult, because that method reads these flags to
                // decide which preference to write.
                extraSelected = zhSelected = enSelected = false;
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                // On a network error the options keep their enabled state, so the user can submit
                // again.
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(getString(R.string.checkconnection));
                hintText.setTextColor(Color.RED);
            }
        });
        // Each request builds its own Volley queue.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * Parses the point-check reply. When success is "1", it shows and stores the balance and
     * previous deduct value, then enables options. The first needs at least 200 points and extra
     * not yet enabled. The second and third each need at least 300 points and an empty bought
     * value. For example, 250 points with nothing bought enables only the first option. Any other
     * success value shows the error text in red, and a JSON error is only logged.
     */
    public void showPointResult(String str) {
        JSONObject jsonObject;

        try {

            jsonObject = new JSONObject(str);
            String s = jsonObject.getString("success");
            if (s.equals("1")) {
                String s2 = jsonObject.getString("point");
                previousDeduct = jsonObject.getString("previousdeduct");
                pointsText.setText(s2);
                points = Integer.parseInt(s2);
                // The first option stays disabled here. The hint stays visible and becomes a link
                // that earns more points.
                if (points < 200 || extraEnabled) {
                    if (appName.contains("Cikgu")) {
                        hintText.setText(Html.fromHtml("<font color=\"#f44336\">Mata (bonus point) anda tidak mencukupi.</font><br>Sila menanya dan menjawab soalan di <font color=\"#64B5F6\"><u>Hi! Cikgu</u></font> untuk mengumpul mata."));
                    } else {
                        hintText.setText(Html.fromHtml("<font color=\"#f44336\">您不够积分</font><br>请到<font color=\"#64B5F6\"><u>eWenda e问答</u></font>多发问并帮人解决疑难以赚取积分"));
                    }
                    // A tap opens the Q&A site in a browser through ACTION_VIEW, using the same
                    // host choice as the API calls.
                    hintText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            String url;
                            if (appName.contains("Cikgu")) {
                                url = "https://qa.example/";
                            } else {
                                url = "https://answers.dict.example/";
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });
                } else {
                    firstRadio.setEnabled(true);
                    hintText.setVisibility(View.GONE);
                }

                // These 300-point checks are independent of the 200 check. So with extra already
                // enabled and 350 points, the hint is still hidden if either language option is
                // unredeemed.
                if (points >= 300) {
                    if (TextUtils.isEmpty(zhBought)) {
                        secondRadio.setEnabled(true);
                        hintText.setVisibility(View.GONE);
                    }
                }

                if (points >= 300) {
                    if (TextUtils.isEmpty(enBought)) {
                        thirdRadio.setEnabled(true);
                        hintText.setVisibility(View.GONE);
                    }
                }

            } else {
                pointsText.setText(getString(R.string.error));
                pointsText.setTextColor(Color.RED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the balance with a GET and hands the body to showPointResult. A network error puts a
     * connection message into pointsText in red and leaves every option disabled.
     */
    private void checkPoints(String id) {
        requestUrl = appName.contains("Cikgu") ? "https://qa.example/api/checkpoint.php?id=" + Uri.encode(id) : "https://www.dict.example/api/checkpoint.php?id=" + Uri.encode(id);

        StringRequest stringRequest = new StringRequest(0, requestUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showPointResult(response);
                }
            },

            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    pointsText.setText(getString(R.string.checkconnection));
                    pointsText.setTextColor(Color.RED);
                }
            });
        Volley.newRequestQueue(this).add(stringRequest);
    }

    /**
     * Handles the deduction reply. On success "1" it writes exactly one preference, chosen by the
     * first selected flag in the order extra, zh, en. It then shows a dialog that cannot be
     * dismissed except through OK. Any other success value shows the error text in the hint.
     */
    public void showRedeemResult(String s) {
        JSONObject jsonObject;

        try {

            jsonObject = new JSONObject(s);
            String success = jsonObject.getString("success");
            if (success.equals("1")) {
                String message;
                java.util.Date currentTime = new java.util.Date();
                Calendar calendarCurrent = Calendar.getInstance();
                calendarCurrent.setTime(currentTime);

                // store pref
                SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                if (extraSelected) {
                    editor.putBoolean("isExtraEnable", true);
                } else if (zhSelected) {
                    // Any non-empty value marks the option as bought, because showPointResult only
                    // tests for emptiness.
                    editor.putString("boughtZh", "redeem");
                } else if (enSelected) {
                    editor.putString("boughtEn", "redeem");
                }

                // apply() writes in the background; the values are in the in-memory preferences at
                // once, so the restarted screens read them.
                editor.apply();

                if (appName.contains("Cikgu")) {
                    message = "Penebusan berjaya. Sila tekan OK untuk mula semula aplikasi.";
                } else {
                    message = "换取成功！请按 OK 以重启并开始使用这些功能！";
                }

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(RedeemActivity.this, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK drops the whole back stack, so every
                                // screen is rebuilt from the updated preferences.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                RedeemActivity.this.startActivity(intent);
                            }
                        })
                        .setCancelable(false) //prevent user from canceling it to leave the current dialog
                        .create()
                        .show();

            } else {
                hintText.setVisibility(View.VISIBLE);
                hintText.setText(getString(R.string.error));
                hintText.setTextColor(Color.RED);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String email = pref.getString("email", null);
        extraEnabled = pref.getBoolean("isExtraEnable", false);
        appName = pref.getString("qa", "Hi! Cikgu");
        zhBought = pref.getString("boughtZh", null);
        enBought = pref.getString("boughtEn", null);

        // No stored email means not logged in. In that case nothing else is set up, including
        // progressDialog.
        if (TextUtils.isEmpty(email)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            final String id = pref.getString("id", null);
            final String m = email;
            boolean isAdsDisabled = pref.getBoolean("isAdsDisabled", false);

            adContainer = (FrameLayout) findViewById(R.id.adGuide);
            // The banner view is created in code, not in the layout, so its adaptive size can be
            // computed at runtime.
            if (isAdsDisabled) {
                adContainer.setVisibility(View.GONE);
            } else {
                adView = new com.google.android.gms.ads.AdView(this);
                adView.setAdUnitId(getString(R.string.ad_id));
                adContainer.addView(adView);

                loadAd();
            }

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(appName);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            TextView emailV = (TextView) findViewById(R.id.email);
            pointsText = (TextView) findViewById(R.id.cpoint);
            firstRadio = (RadioButton) findViewById(R.id.firstRadioButton);
            secondRadio = (RadioButton) findViewById(R.id.secondRadioButton);
            thirdRadio = (RadioButton) findViewById(R.id.thirdRadioButton);
            hintText = (TextView) findViewById(R.id.hintPoint);
            Button submitButton = (Button) findViewById(R.id.submitButton);
            emailV.setText(m);
            // The request starts before the radios are disabled and the dialog is built. This
            // works because Volley delivers replies on the main thread after onCreate has
            // returned.
            checkPoints(id);

            // All options start disabled; only showPointResult enables them.
            firstRadio.setEnabled(false);
            secondRadio.setEnabled(false);
            thirdRadio.setEnabled(false);

            RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiolay);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps the checked button to its position in the group: 0 is extra, 1 is zh, 2
                    // is en. Any other position, or -1 when the check is cleared, leaves all three
                    // flags false.
                    View radioButton = radioGroup.findViewById(checkedId);
                    int index = radioGroup.indexOfChild(radioButton);
                    // only the currently checked option stays selected
                    extraSelected = zhSelected = enSelected = false;
                    switch(index) {
                        case 0: extraSelected = true;
                            break;
                        case 1: zhSelected = true;
                            break;
                        case 2: enSelected = true;;
                            break;
                    }
                }
            });

            // Extra costs 200 and either language option costs 300. Both the new balance and the
            // previous-deduct value drop by that cost. For example, with points 450,
            // previousDeduct "100" and zh selected, it sends np=150, dp=300, pd=-200. With nothing
            // selected it only shows a toast when the balance is under 200.
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String currentDeduct;
                    String pointsDeduct;

                    if (extraSelected) {
                        pointsDeduct = "200";
                        currentDeduct = String.valueOf(points - 200);
                        String newPreviousDeduct = String.valueOf(Integer.parseInt(previousDeduct) - 200);
                        deductPoints(id, m, currentDeduct, pointsDeduct, newPreviousDeduct);
                    } else if (zhSelected || enSelected) {
                        pointsDeduct = "300";
                        currentDeduct = String.valueOf(points - 300);
                        String newPreviousDeduct = String.valueOf(Integer.parseInt(previousDeduct) - 300);
                        deductPoints(id, m, currentDeduct, pointsDeduct, newPreviousDeduct);
                    } else {
                        if (points < 200) {
                            Toast.makeText(getApplicationContext(), getString(R.string.notenough), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // The dialog cannot be cancelled, so the user cannot leave it while a deduction is in
            // flight.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.redeem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logout removes only "email". The id, unlock flags and bought values stay in preferences.
        if (item.getItemId() == R.id.logout) {
            SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("email");
            editor.apply();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The size must be set on the AdView before loadAd is called.
     */
    private void loadAd() {
        com.google.android.gms.ads.AdRequest adRequest =
                new com.google.android.gms.ads.AdRequest.Builder().build();

        com.google.android.gms.ads.AdSize adSize = getAdSize();

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    // Uses the screen width in dp as the ad width.
    private com.google.android.gms.ads.AdSize getAdSize() {
        // For example, 1080 px at density 2.75 gives 392.7, which the cast truncates to 392 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void showProgress() {
        // The isShowing guards make repeated show or hide calls harmless.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
