/*
 * Parses a directions JSON string on a background thread into routes, each a list of point maps,
 * using DirectionsJSONParser. It then reads distance and duration from the first two maps of each
 * path on the UI thread. It stores the distance in Mapp.DESTINATION_KM and passes the routes to
 * Mapp.POLYLINE through utils.POLYLINE_RESULT.
 */
package beep.az.client.Mapp;

import android.icu.text.DecimalFormat;
import android.icu.text.NumberFormat;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.DirectionsJSONParser;
import beep.az.client.utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {

    @Override
    protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {

        JSONObject jObject;
        // Stays null if the JSON or the parsing throws; onPostExecute then does nothing.
        List<List<HashMap<String, String>>> routes = null;

        try {
            jObject = new JSONObject(jsonData[0]);

            DirectionsJSONParser parser = new DirectionsJSONParser();

            // Starts parsing data
            routes = parser.parse(jObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return routes;
    }

    @Override
    protected void onPostExecute(List<List<HashMap<String, String>>> result) {
        String distance = "";
        String duration = "";

        if (result != null) {
            try {
                NumberFormat f = new DecimalFormat("0.#");
                // For each path, map 0 gives the distance and map 1 the duration; with several
                // paths, the last one's values remain. Example: distance "12345" gives 12.345,
                // formatted "0.#" as "12.3"; duration "600" divided by 60 gives "10".
                for (int i = 0; i < result.size(); i++) {
                    List<HashMap<String, String>> path = result.get(i);
                    for (int j = 0; j < path.size(); j++) {
                        HashMap<String, String> point = path.get(j);

                        if (j == 0) {    // Get distance from the list
                            distance = f.format(Double.parseDouble(point.get("distance")) / 1000);//km
                        } else if (j == 1) { // Get duration from the list
                            duration = f.format(Double.parseDouble(point.get("duration")) / 60);//dq
                        }
                    }
                }
                // The locale's decimal separator may be a comma, so "12,3" becomes "12.3" here
                // before it is stored.
                Mapp.DESTINATION_KM=distance.replace(",", ".");

                // The result is stored globally before Mapp.POLYLINE is called with that same
                // list.
                utils.POLYLINE_RESULT = result;
                Mapp.POLYLINE(utils.POLYLINE_RESULT);

                Log.d("o-Distance", distance.replace(",", "."));
                Log.d("o-Duration", duration);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
