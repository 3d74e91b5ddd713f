/*
 * Posts one chat message from the customer to the current order's chat endpoint on a background
 * thread, then logs the server's reply. The caller executes it with three strings: the literal
 * "message", the customer id and the text. Any other first string skips the request and gives an
 * empty result. doInBackground sends a form-encoded body with a Basic authorization header and
 * returns the body of a 200 reply, or else the empty string. onPostExecute then parses that string
 * as JSON on the UI thread and logs it.
 */
package beep.az.client.Messages;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class MessageToDriverBackTask extends AsyncTask<String, Void, String> {

    Context ctx;
//===============================================================================================================================================

    MessageToDriverBackTask(Context ctx) {
        this.ctx = ctx;
    }
//===============================================================================================================================================

    @Override
    protected String doInBackground(String... params) {

        // The URL is built when the task runs, so it uses the static order id current at that
        // moment, not at construction.
        String chat_url = utils.API_URL + "chat/order/" + utils.Order_id;


        String method = params[0];

        if (method.equals("message")) {

            // When the method is "message", callers must pass all three strings, since indexes 1
            // and 2 are read directly.
            String customer_id = params[1];
            String message = params[2];

            // This stays empty and is returned when the reply is not 200 or when an IOException is
            // caught.
            String response = "";

            HttpURLConnection httpURLConnection = null;
            BufferedReader reader = null;

            try {

                URL url = new URL(chat_url);

                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setDoOutput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();

                // For example, customer id "42" and text "hi there" give
                // customer_id=42&message=hi+there, because URLEncoder turns a space into a plus
                // sign.
                String data = URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(customer_id, "UTF-8") + "&" +
                        URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");

                BufferedWriter bufferedWriter = new BufferedWriter(
                        new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(data);
                bufferedWriter.flush();

                // Reading the code completes the request and waits for the reply; a body is read
                // only for HTTP 200.
                int resposneCode = httpURLConnection.getResponseCode();

                if (resposneCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));

                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator, so a body of "a" newline "b" becomes
                        // "ab".
                        stringBuilder.append(line + "").append("");
                    }
                    response = stringBuilder.toString();
                    bufferedWriter.close();
                    return response;
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {

                // The finally block also runs after the early return inside the try, so the
                // connection is released on every path.
                if(httpURLConnection!= null){
                    httpURLConnection.disconnect();
                    Log.w("o-SEND\u00a0HTTP", "========> Connection closed !" );
                };

                if(reader != null){
                    try
                    {
                        reader.close();
                        Log.w("o-SEND\u00a0BUFER", "========> Closed !" );
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }

                };
            }


            return response;
        } else {

            return "";

        }
    }
//===============================================================================================================================================

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }
//===============================================================================================================================================

    @Override
    protected void onPostExecute(String result) {

        JSONObject parent;

        try {
            // A failed request passes the empty string here, which throws JSONException; the catch
            // logs it and the final log below still runs.
            parent = new JSONObject(result);

            if (parent.optString("status").equals("true")) {

            } else {

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("o-New Order Result exception", e.toString());
        }

        Log.d("o-SEND-MESSAGE", result);
    }
//===============================================================================================================================================

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
