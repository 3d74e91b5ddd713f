/*
 * Asks the API to delete one order of the current customer off the main thread. doInBackground
 * takes the action name and the order id, and form-encodes order_id together with the customer id
 * from UDetails. It sends them as the body of a DELETE request with the device token as Basic
 * Authorization, and returns the reply body only for HTTP 200. onPostExecute shows a confirmation
 * toast when the JSON reply has "success" equal to "true"; otherwise it shows nothing, including
 * on empty or malformed replies.
 */
package beep.az.client.Sifarishlerim;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import beep.az.client.Details.UDetails;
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

public class DeleteOrderBackTask extends AsyncTask<String, Void, String> {

    Context ctx;
    /**
     * Set by the constructor, so the customer id comes from the UDetails instance obtained when
     * the task was created.
     */
    public static UDetails uDetails;

    public DeleteOrderBackTask( Context ctx) {
        this.ctx = ctx;
        uDetails = UDetails.getInstance(ctx);
    }

    @Override
    protected String doInBackground(String... params) {

        String item_url = utils.API_URL + "order/delete";
        String urlParameters = "";
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        String result = "";

        // Only the "delete_order" action sends a request; any other action returns an empty
        // string.
        if (params[0].equals("delete_order")) {
            urlParameters = "";
            String order_id = params[1];
            try {
                URL mURL = new URL(item_url);
                urlConnection = (HttpURLConnection) mURL.openConnection();

                urlConnection.setRequestMethod("DELETE");
                urlConnection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoOutput(true);

                OutputStream outputStream = urlConnection.getOutputStream();
                // For example, order id "57" with customer id 12 gives the body
                // order_id=57&customer_id=12.
                urlParameters = URLEncoder.encode("order_id", "UTF-8") + "=" + URLEncoder.encode(order_id, "UTF-8")+ "&" +
                                URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(uDetails.getUId()), "UTF-8");

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(urlParameters);
                bufferedWriter.flush();

                // A status other than 200 leaves result empty; new JSONObject("") then throws in
                // onPostExecute, and the catch there only logs.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder streamContent = new StringBuilder();
                    String aux;
                    while ((aux = bufferedReader.readLine()) != null) {
                        streamContent.append(aux).append("");
                    }
                    result = streamContent.toString();
                    bufferedWriter.close();
                }

            } catch (MalformedURLException mfe) {
                mfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Runs on success and on error, releasing the connection and then the reader if
                // one was opened.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    Log.w("o-SEND\u00a0HTTP", "========> Connection closed !");
                }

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
            JSONObject jsonobject = new JSONObject(s);

            // As in the promo task, the flag is compared as text, so both a boolean true and the
            // string "true" count.
            if (jsonobject.optString("success").equals("true")) {
                Toast.makeText(ctx, "Sifariş silindi", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
