package beep.az.client.PaymentMethod;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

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
 * Asks the server for a card-saving page for the customer (customer_id) and opens the returned
 * url in InnerBrowser.
 */
public class CardSaveBackTask extends AsyncTask<String, Void, String> {

    Context ctx;

    public CardSaveBackTask(Context ctx) {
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
                connection = (HttpURLConnection) new URL(utils.API_URL + "card/save").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);

                String query = URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8");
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
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optString("status").equals("true")) {
                Intent intent = new Intent(ctx, InnerBrowser.class);
                intent.putExtra("type", 2);
                intent.putExtra("URL", jsonObject.optString("url"));
                intent.putExtra("activity_name", "Bank kartı");
                ctx.startActivity(intent);
            } else {
                Toast.makeText(ctx, "Diqqət ! Uğursuz əməliyyat", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
