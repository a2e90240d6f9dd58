/*
 * Signs a user in against one of two quiz services, chosen by the "qa" string in the shared
 * preferences. On success it stores the email and user id and opens RedeemActivity. onCreate reads
 * qa and wires four buttons: a toggle that flips and saves qa, login, and register and
 * forgot-password links that open the active service's page in a Custom Tab. login sends a Volley
 * GET with the encoded credentials behind a non-cancelable progress dialog. The response or error
 * listener hides the dialog, and handleLoginResponse acts on the JSON reply.
 */
package info.test.kpp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private Button changeButton;
    private TextView qaText;
    private EditText emailField, passwordField;

    private ProgressDialog progressDialog;
    /**
     * Built once in onCreate and reused by the register and forgot-password buttons.
     */
    CustomTabsIntent.Builder tabsBuilder;
    CustomTabsIntent linkLauncher;
    /**
     * qa names the active service, and every branch tests it with the same substring check. email
     * keeps the value login actually sent, so handleLoginResponse stores exactly what was
     * verified.
     */
    private String qa, email;

    /**
     * The isShowing checks in both helpers make repeated calls harmless. progressDialog must
     * already exist, which onCreate ensures.
     */
    private void hideProgress() {
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void showProgress() {
        if(!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Reads both fields again, trimmed, and picks the endpoint for the current service. Uri.encode
     * escapes reserved characters, so "a b" is sent as "a%20b" and "@" as "%40".
     */
    private void login() {
        email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String url;
        if(qa.contains("Cikgu")) {
            url = "https://quiz-one.example/api/verify.php?m=" + Uri.encode(email) + "&p=" + Uri.encode(password);
        } else {
            url = "https://www.quiz-two.example/api/verify.php?m=" + Uri.encode(email) + "&p=" + Uri.encode(password);
        }

        progressDialog.setMessage("Loading...");
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideProgress();
                handleLoginResponse(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.checkconnection), Toast.LENGTH_LONG).show();
            }
        });

        // Each login call creates its own request queue.
        Volley.newRequestQueue(this).add(strReq);
    }

    /**
     * The "success" field is read as a string. "1" stores the email and id and moves on to
     * RedeemActivity, "2" shows the incorrect message, and "0" shows the not-found message. Any
     * other value does nothing visible. A missing key or a reply that is not JSON throws
     * JSONException, which shows the connection message.
     */
    public void handleLoginResponse(String result) {
        try {
            JSONObject parentObject = new JSONObject(result);

            String state = parentObject.getString("success");
            if (state.equals("1")) {
                String idstring = parentObject.getString("userid");
                // apply writes asynchronously to the same preference file that ExerciseList reads.
                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("email", email);
                editor.putString("id", idstring);
                editor.apply();

                Intent intent = new Intent(LoginActivity.this, RedeemActivity.class);
                startActivity(intent);
                finish();
            } else if (state.equals("2")) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.incorrect), Toast.LENGTH_LONG)
                        .show();
            } else if ((state.equals("0"))) {
                Toast.makeText(getApplicationContext(), getString(R.string.notfound),
                        Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),
                    getString(R.string.checkconnection), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // When no choice has been saved, the first service is used.
        qa = prefs.getString("qa", "Hi! Cikgu");

        qaText = findViewById(R.id.qa);
        emailField = findViewById(R.id.email);
        passwordField = findViewById(R.id.password);
        changeButton = findViewById(R.id.btnChange);
        Button loginButton = findViewById(R.id.btnLogin);
        Button buttonRegister = findViewById(R.id.btnLinkToRegisterScreen);
        Button buttonForget = findViewById(R.id.btnLinkToForget);

        // Progress Dialog
        progressDialog = new ProgressDialog(LoginActivity.this);
        // Non-cancelable, so only the response or error listener can close it while a request is
        // pending.
        progressDialog.setCancelable(false);

        tabsBuilder = new CustomTabsIntent.Builder();

        tabsBuilder.setShowTitle(true);
        tabsBuilder.setToolbarColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
        linkLauncher = tabsBuilder.build();

        qaText.setText(qa);

        // The button is labelled with the other service, the one a tap would switch to.
        if(qa.contains("Cikgu")) {
            changeButton.setText(getString(R.string.change) + " eWenda e问答");
        } else {
            changeButton.setText(getString(R.string.change) + " Hi! Cikgu");
        }

        // Flips qa, swaps the label and the shown name, and saves the choice, so later logins and
        // links, and the next launch, use the new service.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(qa.contains("Cikgu")) {
                    qa = "eWenda e问答";
                    changeButton.setText(getString(R.string.change) + " Hi! Cikgu");
                } else {
                    qa = "Hi! Cikgu";
                    changeButton.setText(getString(R.string.change) + " eWenda e问答");
                }
                qaText.setText(qa);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("qa", qa);
                editor.apply();
            }
        });

        // Login button Click Event
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                String email = emailField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                // Both fields must be non-empty after trimming. login reads them again itself
                // rather than taking these values.
                if (!email.isEmpty() && !password.isEmpty()) {
                    login();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.enter), Toast.LENGTH_LONG)
                            .show();
                }
                // Runs whether or not a login was started.
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    // Ignored, e.g. when no view has focus
                }
            }

        });

        // Link to Register Screen
        buttonRegister.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Opens the registration page of the active service in a Custom Tab.
                if(qa.contains("Cikgu")) {
                    linkLauncher.launchUrl(LoginActivity.this, Uri.parse("https://quiz-one.example/register"));
                } else {
                    linkLauncher.launchUrl(LoginActivity.this, Uri.parse("https://ask.quiz-two.example/register"));
                }

            }
        });

        // Link to Forget Password Screen
        buttonForget.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Opens the password-reset page of the active service in a Custom Tab.
                if(qa.contains("Cikgu")){
                    linkLauncher.launchUrl(LoginActivity.this, Uri.parse("https://quiz-one.example/forgot"));
                } else {
                    linkLauncher.launchUrl(LoginActivity.this, Uri.parse("https://ask.quiz-two.example/forgot"));
                }

            }
        });
    }

}
