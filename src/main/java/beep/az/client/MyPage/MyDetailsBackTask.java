package beep.az.client.MyPage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.Details.UDetails;
import beep.az.client.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends the customer's names, language, home and work addresses and FCM id, as held in UDetails,
 * to customer/update. UDetails.LoadData starts this task, so it must not reload the details itself.
 */
public class MyDetailsBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public MyDetailsBackTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        // Only the "register" action sends a request; any other action returns "".
        if (params[0].equals("register")) {
            UDetails uDetails = UDetails.getInstance(ctx);
            HttpURLConnection connection = null;
            BufferedReader bufferedReader = null;
            try {
                String query = field("firstname", uDetails.getFirstName()) + "&" +
                        field("lastname", uDetails.getLastName()) + "&" +
                        field("language", String.valueOf(uDetails.getULanguage())) + "&" +
                        field("home_name", uDetails.getEvAddressName()) + "&" +
                        field("home_lat", String.valueOf(uDetails.getEvAddressLatitude())) + "&" +
                        field("home_lng", String.valueOf(uDetails.getEvAddressLongitude())) + "&" +
                        field("work_name", uDetails.getIshAddressName()) + "&" +
                        field("work_lat", String.valueOf(uDetails.getIshAddressLatitude())) + "&" +
                        field("work_lng", String.valueOf(uDetails.getIshAddressLongitude())) + "&" +
                        field("fcm_registered_id", uDetails.getUfcm_registered_id());

                connection = (HttpURLConnection) new URL(utils.API_URL + "customer/update").openConnection();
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
        }
        return result;
    }

    /**
     * One form field; a null value (an address not picked yet, an FCM id not loaded) is sent empty.
     */
    private static String field(String name, String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("o-customer-update", result);
    }
}
