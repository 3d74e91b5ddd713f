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

import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. A saved session is restored and the customer details are loaded; UDetails then
 * opens BottomM while this screen is on top. Otherwise the phone number is sent, the texted code
 * is confirmed, and the returned session is saved in the "u_details" preferences.
 */
public class T_Login extends AppCompatActivity {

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
        if (prefs.getString("u_phone", null) != null) {
            uDetails.setUId(prefs.getInt("u_id", 0));
            uDetails.setUPhone(prefs.getString("u_phone", null));
            utils.device_access_token = prefs.getString("access_token", null);
            uDetails.LoadData();
        }

        txt_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        String method;
        String phone;

        @Override
        protected String doInBackground(String... params) {
            method = params[0];
            phone = params[1];
            String result = "";
            HttpURLConnection connection = null;
            BufferedReader bufferedReader = null;
            try {
                String query = URLEncoder.encode("phone", "UTF-8") + "=" + URLEncoder.encode(phone, "UTF-8");
                String link = utils.API_URL + "login";
                if (method.equals("confirm")) {
                    link = utils.API_URL + "login/confirm";
                    query += "&" + URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8");
                }
                connection = (HttpURLConnection) new URL(link).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                }
                bufferedWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("o-login", method + " length " + result.length());
            EditText field = method.equals("confirm") ? edit_code : edit_phone;
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!jsonObject.optString("status").equals("true")) {
                    field.setError(method.equals("confirm") ? "Kod yanlışdır" : "Nömrə qəbul olunmadı");
                } else if (method.equals("login")) {
                    // The code was texted; the code field is shown under the phone.
                    lin_code.setVisibility(View.VISIBLE);
                    edit_code.requestFocus();
                } else {
                    String access_token = jsonObject.optString("access_token");
                    int id = jsonObject.optInt("id");
                    SharedPreferences.Editor editor = getSharedPreferences("u_details", Context.MODE_PRIVATE).edit();
                    editor.putString("u_phone", phone);
                    editor.putInt("u_id", id);
                    editor.putString("access_token", access_token);
                    editor.apply();

                    utils.device_access_token = access_token;
                    uDetails.setUId(id);
                    uDetails.setUPhone(phone);
                    uDetails.LoadData();
                }
            } catch (JSONException e) {
                field.setError("Bağlantı xətası");
            }
        }
    }
}
