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
 * Stores the customer's pay type (0 cashback, 1 cash, 2 bank card) on the server. The callers have
 * already updated the screen and UDetails, so the reply is only logged.
 */
public class UpdatePaymentTypeBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public UpdatePaymentTypeBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        // Only the "register" action sends a request; any other action returns "".
        if (params[0].equals("register")) {
            HttpURLConnection connection = null;
            BufferedReader bufferedReader = null;
            try {
                connection = (HttpURLConnection) new URL(utils.API_URL + "payment/type").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);

                String query = URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("pay_type", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8");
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
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("o-payment-type", result);
    }
}
