/*
 * Posts a promo code for a phone number to the API's promo endpoint off the main thread and
 * reports the server's answer as toasts. doInBackground expects its params as action, phone and
 * code. It form-encodes phone and promo_code, sends them with the device token as a Basic
 * Authorization header, and returns the body only for HTTP 200, otherwise an empty string.
 * onPostExecute runs on the main thread and parses that body as JSON to show its message. On a
 * parse failure it shows a generic error and enables the send label it finds through ctx, so ctx
 * must be an Activity whose layout has txt_promo_send.
 */
package beep.az.client.PromoAksiya;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import beep.az.client.R;
import beep.az.client.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoSendBackTask extends AsyncTask<String, Void, String> {

    /**
     * Used for toasts and, on failure, cast to Activity to find the send label.
     */
    Context ctx;

    public PromoSendBackTask( Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {

        // "promo" is appended to API_URL directly; no separator is added here.
        String item_url = utils.API_URL + "promo";
        String urlParameters = "";
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        String result = "";

        // Any other action skips the request and returns an empty string, which onPostExecute then
        // takes as a failure.
        if (params[0].equals("promosend")) {
            urlParameters = "";
            String phone     = params[1];
            String promo_code = params[2];
            try {
                URL mURL = new URL(item_url);
                urlConnection = (HttpURLConnection) mURL.openConnection();

                urlConnection.setRequestMethod("POST");
                // The header value is the token exactly as stored in utils, prefixed with "Basic
                // ", with no further encoding.
                urlConnection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);

                OutputStream outputStream = urlConnection.getOutputStream();
                // Each name and value is URL-encoded as UTF-8; for example, a code "AB C+1" is
                // sent as promo_code=AB+C%2B1.
                urlParameters =
                                URLEncoder.encode("phone", "UTF-8") + "=" + URLEncoder.encode(phone, "UTF-8")+ "&" +
                                URLEncoder.encode("promo_code", "UTF-8") + "=" + URLEncoder.encode(promo_code, "UTF-8");

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(urlParameters);
                // flush pushes the body onto the connection before getResponseCode sends the
                // request and waits for the status.
                bufferedWriter.flush();


                // Any status other than 200, including other 2xx codes, leaves result empty, so
                // onPostExecute shows the generic failure.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder streamContent = new StringBuilder();
                    String aux;
                    while ((aux = bufferedReader.readLine()) != null) {
                        // Lines are joined with no separator, so a multi-line JSON body becomes
                        // one line; parsing still works as long as no JSON token spans a line
                        // break.
                        streamContent.append(aux).append("");
                    }
                    result = streamContent.toString();
                    bufferedWriter.close();
                }

            } catch (MalformedURLException mfe) {
                // Errors are only printed; result stays empty, so the user sees the generic
                // failure toast.
                mfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // The finally block runs on success and on error, so the connection is released
                // even when reading never started.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    Log.w("o-SEND\u00a0HTTP", "========> Connection closed !");
                }

                // bufferedReader is non-null only when a 200 response was opened for reading.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                        Log.w("o-SEND\u00a0BUFER", "========> Closed !");
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            // An empty or non-JSON result throws JSONException here: the catch shows the failure and
            // lets the code be sent again.
            JSONObject jsonobject = new JSONObject(s);

            // optString turns the value into text, so both a JSON boolean true and the string
            // "true" pass; a missing key gives an empty string and falls to the else branch.
            if (jsonobject.optString("status").equals("true")) {

                Toast.makeText(ctx, jsonobject.optString("message"), Toast.LENGTH_SHORT).show();
                Toast.makeText(ctx, jsonobject.optString("message"), Toast.LENGTH_SHORT).show();

            } else {
                // Because the JSON parsed, the catch is not reached here, so the server's message
                // is shown and the send label stays disabled.
                Toast.makeText(ctx, jsonobject.optString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ctx, "Diqqət ! Uğursuz əməliyyat", Toast.LENGTH_SHORT).show();
            ((Activity) ctx).findViewById(R.id.txt_promo_send).setEnabled(true);
        }
        // s cannot be null, because doInBackground starts result as an empty string and only
        // replaces it with built text.
        Log.d("o-promosend-result", s);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
