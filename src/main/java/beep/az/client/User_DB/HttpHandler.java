package beep.az.client.User_DB;

import android.util.Log;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpHandler {

    private static final String TAG = "HttpHandler";



    /**
     * Returns the response body, or null if the URL is malformed or the connection throws, and ""
     * if the read breaks off. Callers must handle both.
     */
    public String getJSON(String requestUrl) {

        String response = null;
        HttpURLConnection urlConnection = null;
        InputStream in = null;

        try {


            URL url = new URL(requestUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            // The stored device token is sent as-is after the "Basic " prefix, with no further
            // encoding here.
            urlConnection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
            urlConnection.setRequestProperty("Accept", "application/json");
            // read the response
            in = new BufferedInputStream(urlConnection.getInputStream());
            // convertStreamToString closes the stream itself, so the close in finally runs a
            // second time on an already closed stream.
            response = convertStreamToString(in);

            // Any body whose "status" is "false" and "error" is "401" triggers a logout, even
            // though the body is still returned to the caller. A body that is not JSON is ignored
            // silently.
            if (urlConnection != null) {

                // a 401 error from the server means the session is no longer valid
                try {
                    JSONObject data = new JSONObject(response);
                    String message = data.optString("status");
                    if (message.equals("false")) {
                        String code = data.optString("error");
                        if (code.equals("401")) {
                            BottomM.LogOut();
                        }
                    }
                } catch (Exception ex) {
                }


            }


        } catch (MalformedURLException e) {
            Log.e(TAG, "MalformedURLException: " + e.getMessage());

        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());


        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }


        }

        return response;
    }

    /**
     * Posts the fields, given as name, value, name, value..., form-encoded with the same headers as
     * getJSON; a null value is sent empty. Returns the body on 200, otherwise "".
     */
    public String postForm(String requestUrl, String... fields) {
        String response = "";
        HttpURLConnection urlConnection = null;
        try {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                data.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append("=")
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Authorization", "Basic " + utils.device_access_token);
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);
            Writer writer = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
            writer.write(data.toString());
            writer.close();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                response = convertStreamToString(urlConnection.getInputStream());
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Reads the stream line by line with the platform default charset. Every line, including the
     * last, gets a trailing '\n', so "a\nb" becomes "a\nb\n". A read error gives "", not the part
     * read so far.
     */
    private String convertStreamToString(InputStream is) {


        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            sb.setLength(0);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
