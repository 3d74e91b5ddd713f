package beep.az.client.Mapp;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the directions JSON for the given URL off the main thread, then hands the body to
 * ParserTask, which draws the route. The directions service is an outside one, so no customer
 * token is sent; a failed fetch passes "" and ParserTask draws nothing.
 */
public class DownloadTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... url) {
        StringBuilder result = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            // On a 4xx or 5xx status getInputStream throws IOException, so the result stays empty.
            connection = (HttpURLConnection) new URL(url[0]).openConnection();
            // Lines are joined without newlines, which JSON parsing does not need.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the main thread, where AsyncTask.execute must be called.
        new ParserTask().execute(result);
    }
}
