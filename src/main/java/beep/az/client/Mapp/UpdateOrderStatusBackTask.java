/*
 * Posts an order status and order uuid as a form-encoded body to the users.php ORDER_STATUS_UPDATE
 * endpoint. The Authorization header carries the device access token from utils. The background
 * step returns the response body, or an empty string when the action is not "register", the
 * response code is not 200 or an I/O error occurs. The UI step reads only that string and shows a
 * failure toast when it is empty.
 */
package beep.az.client.Mapp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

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

public class UpdateOrderStatusBackTask extends AsyncTask<String,Void,String> {

    /**
     * Used only to show the failure toast on the UI thread.
     */
    Context ctx;

    UpdateOrderStatusBackTask(Context ctx){
        this.ctx=ctx;

    }

    @Override
    protected String doInBackground(String... strings) {

        String status_url = utils.API_URL + "users.php?fn=ORDER_STATUS_UPDATE";
        // Expected arguments are the action, then the status, then the uuid. Any action but
        // "register" skips the request and returns "", which triggers the failure toast.
        String method = strings[0];
        String response = "";

        if (method.equals("register")) {

            String ORDER_STATUS = strings[1];
            String order_uuid = strings[2];


            HttpURLConnection httpURLConnection = null;
            BufferedReader bufferedReader = null;
            try {
                URL url = new URL(status_url);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                // The token is appended after "Basic " exactly as stored in utils, with no extra
                // encoding.
                httpURLConnection.setRequestProperty("Authorization", "Basic "+utils.device_access_token);
                httpURLConnection.setRequestProperty("Accept",  "application/json");
                httpURLConnection.setDoOutput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                // Each name and value is URL-encoded in UTF-8; status "3" and uuid "a b" give
                // "status=3&uuid=a+b".
                String data = URLEncoder.encode("status", "UTF-8") + "=" +
                        URLEncoder.encode(ORDER_STATUS, "UTF-8")+"&"+URLEncoder.encode("uuid", "UTF-8") + "=" +
                        URLEncoder.encode(order_uuid, "UTF-8");
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(data);
                bufferedWriter.flush();

                // Reading the response code sends the flushed body and waits for the server's
                // reply.
                int responseCode = httpURLConnection.getResponseCode();

                // Any code other than 200 leaves response as "".
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    InputStream inputStream = httpURLConnection.getInputStream();

                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined with no separator, so line breaks in the body are
                        // dropped.
                        result.append(line).append("");
                    }
                    response = result.toString();

                    bufferedWriter.close();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // Runs on success, on an error status and after caught exceptions, so the
                // connection is always released.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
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

        return response;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * An empty result (no answer, or not 200) tells the customer that the update failed.
     */
    @Override
    protected void onPostExecute(String result) {
        if (result.equals("")) {
            Toast.makeText(ctx, "Diqqət ! Uğursuz əməliyyat", Toast.LENGTH_SHORT).show();
        }

    }
}
