/*
 * Runs the launch and login screen. onCreate restores a saved session into the shared UDetails
 * instance and into utils.device_access_token before calling LoadData. The send and confirm
 * buttons each start a LoginBackTask. Its onPostExecute runs on the main thread and either reveals
 * the code field or saves and applies the new session. A session is restored from preferences only
 * when "u_phone" is stored, and the confirm branch writes all three keys together.
 */
package beep.az.client.Login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. A saved session is restored and the customer details are loaded; UDetails then
 * opens BottomM while this screen is on top. Otherwise the phone number is sent, the texted code
 * is confirmed, and the returned session is saved in the "u_details" preferences.
 */
public class T_Login extends AppCompatActivity {

    /**
     * Static, so other classes can reach the same UDetails through T_Login.uDetails; each onCreate
     * reassigns it from getInstance(this).
     */
    public static UDetails uDetails;
    EditText edit_phone, edit_code;
    LinearLayout lin_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_login);
        uDetails = UDetails.getInstance(this);

        edit_phone = findViewById(R.id.edit_phone);
        edit_code = findViewById(R.id.edit_code);
        lin_code = findViewById(R.id.lin_code);
        TextView txt_send = findViewById(R.id.txt_send);
        TextView txt_confirm = findViewById(R.id.txt_confirm);

        SharedPreferences prefs = getSharedPreferences("u_details", MODE_PRIVATE);
        // The stored phone is the only test for a session. If the other keys are missing, u_id
        // falls back to 0 and the token to null.
        if (prefs.getString("u_phone", null) != null) {
            uDetails.setUId(prefs.getInt("u_id", 0));
            uDetails.setUPhone(prefs.getString("u_phone", null));
            // The token is set before LoadData, the same order the confirm branch of LoginBackTask
            // uses.
            utils.device_access_token = prefs.getString("access_token", null);
            // A 401 reply logs out through BottomM's context, also when no BottomM exists yet.
            BottomM.context = getApplicationContext();
            uDetails.LoadData();
        }

        txt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed, so a phone of only spaces counts as empty and sends no
                // request.
                if (edit_phone.getText().toString().trim().equals("")) {
                    edit_phone.setError("Telefon nömrənizi daxil edin");
                } else {
                    new LoginBackTask().execute("login", edit_phone.getText().toString().trim());
                }
            }
        });

        txt_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit_code.getText().toString().trim().equals("")) {
                    edit_code.setError("SMS kodu daxil edin");
                } else {
                    // Confirm reads the phone field again at click time, so editing the number
                    // after "send" confirms the edited number.
                    new LoginBackTask().execute("confirm", edit_phone.getText().toString().trim(), edit_code.getText().toString().trim());
                }
            }
        });
    }

    /**
     * "login" posts phone to login, "confirm" posts phone and code to login/confirm. The body is
     * returned on 200, otherwise "".
     */
    private class LoginBackTask extends AsyncTask<String, Void, String> {

        /**
         * Both fields are set in doInBackground and read in onPostExecute, which AsyncTask always
         * runs afterwards on the main thread.
         */
        String method;
        String phone;

        @Override
        protected String doInBackground(String... params) {
            method = params[0];
            phone = params[1];
            if (method.equals("confirm")) {
                // params[2] is read only for "confirm"; the login click passes just two values.
                return new HttpHandler().postForm(utils.API_URL + "login/confirm", "phone", phone, "code", params[2]);
            }
            return new HttpHandler().postForm(utils.API_URL + "login", "phone", phone);
        }

        @Override
        protected void onPostExecute(String result) {
            // Only the length of the reply is logged, not its content.
            Log.d("o-login", method + " length " + result.length());
            // Any error is shown on the field the user just filled: the code for "confirm", the
            // phone for "login".
            EditText field = method.equals("confirm") ? edit_code : edit_phone;
            try {
                // An empty reply makes new JSONObject("") throw, so a failed request ends in the
                // catch below.
                JSONObject jsonObject = new JSONObject(result);
                // The status is compared as text. optString turns a JSON true into "true", and a
                // missing status gives "", which counts as failure.
                if (!jsonObject.optString("status").equals("true")) {
                    field.setError(method.equals("confirm") ? "Kod yanlışdır" : "Nömrə qəbul olunmadı");
                } else if (method.equals("login")) {
                    // The code was texted; the code field is shown under the phone.
                    lin_code.setVisibility(View.VISIBLE);
                    edit_code.requestFocus();
                } else {
                    String access_token = jsonObject.optString("access_token");
                    // If the reply lacks these keys, optInt gives 0 and optString gives "".
                    int id = jsonObject.optInt("id");
                    SharedPreferences.Editor editor = getSharedPreferences("u_details", Context.MODE_PRIVATE).edit();
                    editor.putString("u_phone", phone);
                    editor.putInt("u_id", id);
                    editor.putString("access_token", access_token);
                    // apply writes to disk in the background, but later reads in this process
                    // already see the new values.
                    editor.apply();

                    utils.device_access_token = access_token;
                    uDetails.setUId(id);
                    uDetails.setUPhone(phone);
                    uDetails.LoadData();
                }
            } catch (JSONException e) {
                // Covers both an empty reply and a body that is not JSON.
                field.setError("Bağlantı xətası");
            }
        }
    }
}
