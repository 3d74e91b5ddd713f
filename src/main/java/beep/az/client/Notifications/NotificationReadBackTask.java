/*
 * Sends one mark-as-read request for a notification off the main thread and updates the list when
 * the server agrees. doInBackground POSTs the URL-encoded customer_id to utils.API_URL plus
 * "notification/read/" plus the notification id, with the device token in a Basic Authorization
 * header. It returns the response body, or an empty string. onPostExecute runs on the main thread
 * and parses that body. On status "true" it sets read to 1 on the row at
 * Notification.list_item_position and refreshes Notification.customListAdapter, so both static
 * fields must be set before the task runs.
 */
package beep.az.client.Notifications;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NotificationReadBackTask extends AsyncTask<String, Void, String> {
    Context ctx;

    NotificationReadBackTask(Context ctx) {
        this.ctx = ctx;
    }
    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection httpUrlConnection = null;
        BufferedReader bufferedReader = null;
        OutputStream outputStream = null;
        BufferedWriter bufferedWriter = null;
        int responseCode = 0;
        String result = "";

        // params[1] is the notification id. The URL is built before the type check, so every call
        // needs at least two params.
        String json_url = utils.API_URL + "notification/read/" + params[1];

        String type = params[0];
        // Any other type skips the request and returns the empty string. onPostExecute cannot
        // parse that, so nothing changes.
        if(type.equals("notification")) {
            String customer_id = params[2];

            try {
                httpUrlConnection = (HttpURLConnection) new URL(json_url)
                        .openConnection();
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Authorization", "Basic "+utils.device_access_token);
                httpUrlConnection.setRequestProperty ("Accept", "application/json");
                httpUrlConnection.setDoOutput(true);

                outputStream = httpUrlConnection.getOutputStream();
                // The body is a single form pair; for example, customer id 42 becomes
                // customer_id=42.
                String data = URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(customer_id, "UTF-8");
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(data);
                bufferedWriter.flush();

                responseCode = httpUrlConnection.getResponseCode();

                // Only a 200 reply is read. Any other code, or an IOException, leaves result
                // empty.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = httpUrlConnection.getInputStream();

                    bufferedReader = new BufferedReader(
                            new InputStreamReader(inputStream));

                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined with no separator, which keeps a JSON reply intact as
                        // one string.
                        sb.append(line).append("");
                    }

                    result = sb.toString();
                    bufferedWriter.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure alike, so the connection is disconnected and the
                // reader closed on every path that opened them.
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                    Log.w("o-SEND\u00a0HTTP",
                            "========> Connection closed !");
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                        Log.w("o-SEND\u00a0BUFER",
                                "========> Closed !");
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
        Log.d("o-SEND-Notification-Read", result);
        // An empty or non-JSON result makes the JSONObject constructor throw. The catch logs it
        // and the row stays unread.
        try {
            // On a "true" reply the tapped row shows as read.
            if (new JSONObject(result).optString("status").equals("true")) {
                Notification.rowItems.get(Notification.list_item_position).set_read(1);
                Notification.customListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

}
