package beep.az.client.Mapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a new order as form data with a Basic Authorization header and returns the response body,
 * or "" on any failure. Mapp.START_ZAKAZ reads the reply in its own onPostExecute.
 */
public class YeniSifarishBackTask extends AsyncTask<String, Void, String> {

    private static final String[] FIELDS = {"device_token", "app_version", "payment_method", "order_value",
            "order_price", "latitude", "longitude", "address", "comment"};

    Context ctx;

    public YeniSifarishBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        String response = "";
        // Only the "newOrder" action sends a request; params[1..9] follow the order of FIELDS.
        if (params[0].equals("newOrder")) {
            HttpURLConnection connection = null;
            try {
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < FIELDS.length; i++) {
                    if (i > 0) data.append("&");
                    data.append(URLEncoder.encode(FIELDS[i], "UTF-8")).append("=")
                            .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
                }
                connection = (HttpURLConnection) new URL(utils.API_URL + "order/new").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);

                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                bufferedWriter.write(data.toString());
                bufferedWriter.close();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    bufferedReader.close();
                    response = result.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    Log.w("o-SEND\u00a0HTTP", "========> Connection closed !");
                }
            }
        }
        return response;
    }
}
