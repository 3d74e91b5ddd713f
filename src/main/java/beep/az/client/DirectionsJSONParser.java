package beep.az.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a directions JSON response into one path per route. Each path starts with a map holding
 * "distance" (metres) and a map holding "duration" (seconds), both summed over the route's legs,
 * followed by one "lat"/"lng" map per point of every step's encoded polyline.
 */
public class DirectionsJSONParser {

    /**
     * A route that lacks legs, steps, distance, duration or a polyline throws JSONException, so
     * one malformed route fails the whole response. An empty routes array gives an empty list.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++) {
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
            long distance = 0, duration = 0;
            List<HashMap<String, String>> points = new ArrayList<>();
            for (int j = 0; j < jLegs.length(); j++) {
                JSONObject leg = jLegs.getJSONObject(j);
                distance += leg.getJSONObject("distance").getLong("value");
                duration += leg.getJSONObject("duration").getLong("value");
                JSONArray jSteps = leg.getJSONArray("steps");
                for (int k = 0; k < jSteps.length(); k++) {
                    String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
                    decodePoly(polyline, points);
                }
            }
            // The two summary maps always come first, so the points of a route start at index 2.
            List<HashMap<String, String>> path = new ArrayList<>();
            HashMap<String, String> hmDistance = new HashMap<>();
            hmDistance.put("distance", String.valueOf(distance));
            path.add(hmDistance);
            HashMap<String, String> hmDuration = new HashMap<>();
            hmDuration.put("duration", String.valueOf(duration));
            path.add(hmDuration);
            path.addAll(points);
            routes.add(path);
        }
        return routes;
    }

    /** Decodes an encoded polyline (5 decimal places) and appends its points to out. */
    private void decodePoly(String encoded, List<HashMap<String, String>> out) {
        int index = 0, lat = 0, lng = 0;
        // A string that ends partway through a value throws StringIndexOutOfBoundsException.
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int c = 0; c < 2; c++) {
                int b, shift = 0, result = 0;
                do {
                    // Each character carries 5 bits offset by 63. A chunk of 0x20 or more means
                    // another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit holds the sign. For example, result 3 gives ~1 = -2, and result 2
                // gives 1.
                delta[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Deltas add up from zero on each call. Values are scaled by 1E5, so 3850000 becomes
            // 38.5.
            lat += delta[0];
            lng += delta[1];
            HashMap<String, String> hm = new HashMap<>();
            hm.put("lat", Double.toString(lat / 1E5));
            hm.put("lng", Double.toString(lng / 1E5));
            out.add(hm);
        }
    }
}
