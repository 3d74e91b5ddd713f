package beep.az.client.PaymentMethod;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import beep.az.client.Details.UDetails;
import beep.az.client.Mapp.UpdatePaymentTypeBackTask;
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

/**
 * Posts id=<value> form-encoded to the payposterror_card endpoint. If the server answers with
 * status "true", user data is reloaded. Otherwise the pay type is switched back to cash and user
 * data is reloaded.
 */
public class ReturnFaildPaymentBackTask extends AsyncTask<String, Void, String> {
    Context ctx;

    public ReturnFaildPaymentBackTask(Context ctx) {
        this.ctx = ctx;
    }


    @Override
    protected String doInBackground(String... params) {
        String result = "";

        String link = utils.API_URL + "payposterror_card";
        // Only the "register" action sends a request. Any other action returns an empty string.
        if (params[0].equals("register")) {
            String data = params[1];
            BufferedReader bufferedReader = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(link);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);

                OutputStream outputStream = connection.getOutputStream();

                // Both the key and the value are URL-encoded in UTF-8, so an id containing '&' or
                // '=' stays a single form field.
                String query = URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(query);
                bufferedWriter.flush();
                int responseCode = connection.getResponseCode();
                // A response other than 200 leaves the result empty, which onPostExecute takes as a
                // failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined with no separator, which is fine for a single JSON
                        // body.
                        stringBuilder.append(line).append("");
                    }
                    result = stringBuilder.toString();

                    bufferedWriter.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                    Log.w("o-SEND\u00a0HTTP", "========> Connection closed !");
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                        Log.w("o-SEND\u00a0BUFER", "========> Closed !");
                    } catch (IOException e) {
                        e.printStackTrace();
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
    protected void onPostExecute(String result) {
        // The raw server reply is shown before parsing, including when it is empty.
        Toast.makeText(ctx, result, Toast.LENGTH_SHORT).show();
        try {
            UDetails uDetails=UDetails.getInstance(ctx);
            JSONObject jsonObject = new JSONObject(result.isEmpty() ? "{}" : result);
            String status = jsonObject.optString("status");

            // The status is compared as the string "true". optString returns "" when the field is
            // missing, so a reply without a status, or no reply, takes the failure branch.
            if (status.equals("true")) {
                Toast.makeText(ctx, "Təsdiqləndi", Toast.LENGTH_SHORT).show();
                Toast.makeText(ctx, "Təsdiqləndi", Toast.LENGTH_SHORT).show();

                uDetails.LoadData();
            } else {
                // On failure the pay type is set back to 1 (cash) on the server, then the details
                // are reloaded from it (the tasks run in turn).
                new UpdatePaymentTypeBackTask(ctx).execute("register", String.valueOf(uDetails.getUId()), String.valueOf(1));
                uDetails.LoadData();
                Toast.makeText(ctx, "Diqqət ! Uğursuz əməliyyat" + result, Toast.LENGTH_SHORT).show();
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
