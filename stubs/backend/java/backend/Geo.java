// Stands in for the taxi app's backend (and the outside geocoding and directions services it
// fronts): a small table of places in Baku, great-circle distances, and routes drawn as straight
// segments through the given points, encoded as standard polylines.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Geo {

    /** One place of the built-in table. */
    static final class Place {
        final int id;
        final String name, street;
        final double lat, lng;
        final boolean advert;

        Place(int id, String name, String street, double lat, double lng, boolean advert) {
            this.id = id;
            this.name = name;
            this.street = street;
            this.lat = lat;
            this.lng = lng;
            this.advert = advert;
        }
    }

    static final List<Place> PLACES = new ArrayList<>();

    private static void place(String name, String street, double lat, double lng, boolean advert) {
        PLACES.add(new Place(PLACES.size() + 1, name, street, lat, lng, advert));
    }

    static {
        place("28 May metrosu", "Dilarə Əliyeva küç.", 40.3797, 49.8486, false);
        place("Bakı Dəmiryol Vağzalı", "Azadlıq meydanı 1", 40.3773, 49.8485, false);
        place("Sahil metrosu", "Bül-bül prospekti", 40.3718, 49.8436, false);
        place("İçərişəhər", "Qüllə küç.", 40.3661, 49.8372, false);
        place("Fəvvarələr meydanı", "Nizami küç.", 40.3703, 49.8366, false);
        place("Nizami metrosu", "Nizami küç. 2", 40.3796, 49.8301, false);
        place("Elmlər Akademiyası metrosu", "Hüseyn Cavid prospekti", 40.3750, 49.8150, false);
        place("Bakı Dövlət Universiteti", "Akademik Zahid Xəlilov küç. 23", 40.3746, 49.8104, false);
        place("İnşaatçılar metrosu", "Şərifzadə küç.", 40.3917, 49.8040, false);
        place("Alov Qüllələri", "Mehdi Hüseyn küç. 1A", 40.3595, 49.8266, false);
        place("Dənizkənarı Bulvar", "Neftçilər prospekti", 40.3640, 49.8450, false);
        place("Gənclik Mall", "Fətəli Xan Xoyski prospekti 14", 40.4003, 49.8531, true);
        place("28 Mall", "Azadlıq prospekti 15A", 40.3790, 49.8460, true);
        place("Port Baku Mall", "Neftçilər prospekti 151", 40.3776, 49.8620, true);
        place("Heydər Əliyev Mərkəzi", "Heydər Əliyev prospekti 1", 40.3959, 49.8678, false);
        place("Nərimanov metrosu", "Təbriz küç.", 40.4029, 49.8705, false);
        place("Xətai metrosu", "Xətai prospekti", 40.3830, 49.8719, false);
        place("Azadlıq prospekti metrosu", "Azadlıq prospekti", 40.4258, 49.8429, false);
        place("Dərnəgül metrosu", "Dərnəgül yolu", 40.4250, 49.8617, false);
        place("Koroğlu metrosu", "Heydər Əliyev prospekti", 40.4209, 49.9168, false);
        place("Bakı Olimpiya Stadionu", "Boyükşor qəsəbəsi", 40.4300, 49.9195, false);
        place("Əhmədli metrosu", "Məhəmməd Hadi küç.", 40.3853, 49.9538, false);
        place("Crystal Hall", "Neftçilər prospekti", 40.3443, 49.8508, false);
        place("Heydər Əliyev Hava Limanı", "Aeroport yolu", 40.4675, 50.0467, false);
    }

    /** Lower case with Azerbaijani and Turkish dotted/dotless i folded, so "İçəri" finds "içəri". */
    static String fold(String s) {
        return s.toLowerCase(Locale.ROOT).replace("\u0307", "").replace('ı', 'i');
    }

    static List<Place> search(String text) {
        List<Place> found = new ArrayList<>();
        String t = fold(text.trim());
        if (t.isEmpty()) return found;
        for (Place p : PLACES) {
            if (fold(p.name).contains(t) || fold(p.street).contains(t)) found.add(p);
        }
        return found;
    }

    static Place byName(String name) {
        for (Place p : PLACES) if (p.name.equalsIgnoreCase(name)) return p;
        throw new IllegalArgumentException("no place named " + name);
    }

    /** The nearest place, or null when none lies within 30 km. */
    static Place nearest(double lat, double lng) {
        Place best = null;
        double bestD = 30000;
        for (Place p : PLACES) {
            double d = metres(lat, lng, p.lat, p.lng);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Haversine distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Length in metres of the path through the points, each {lat, lng}. */
    static double pathMetres(List<double[]> points) {
        double sum = 0;
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            sum += metres(a[0], a[1], b[0], b[1]);
        }
        return sum;
    }

    /** Standard encoded polyline of the points (1e-5 degree precision). */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, out);
            encodeValue(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Average city speed used for the durations, in metres per second (30 km/h). */
    static final double SPEED = 30000 / 3600.0;

    /**
     * A directions reply: one route whose legs join the consecutive points; each leg is one
     * straight step with its own polyline.
     */
    static Map<String, Object> directions(List<double[]> points) {
        if (points.size() < 2) return Backend.obj("status", "INVALID_REQUEST", "routes", new ArrayList<>());
        List<Object> legs = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1), b = points.get(i);
            List<double[]> seg = new ArrayList<>();
            seg.add(a);
            seg.add(b);
            long m = Math.round(metres(a[0], a[1], b[0], b[1]));
            long s = Math.round(m / SPEED);
            Map<String, Object> distance = Backend.obj("text", String.format(Locale.ROOT, "%.1f km", m / 1000.0), "value", m);
            Map<String, Object> duration = Backend.obj("text", (s + 59) / 60 + " mins", "value", s);
            List<Object> steps = new ArrayList<>();
            steps.add(Backend.obj("distance", distance, "duration", duration, "start_location", latLng(a),
                    "end_location", latLng(b), "polyline", Backend.obj("points", encode(seg)), "travel_mode", "DRIVING"));
            legs.add(Backend.obj("distance", distance, "duration", duration, "start_location", latLng(a),
                    "end_location", latLng(b), "steps", steps));
        }
        List<Object> routes = new ArrayList<>();
        routes.add(Backend.obj("summary", "", "legs", legs, "overview_polyline", Backend.obj("points", encode(points))));
        return Backend.obj("status", "OK", "routes", routes);
    }

    private static Map<String, Object> latLng(double[] p) {
        return Backend.obj("lat", p[0], "lng", p[1]);
    }

    /** "40.1,49.8" to {lat, lng}, or null. */
    static double[] parseLatLng(String s) {
        if (s == null) return null;
        String[] parts = s.trim().split(",");
        if (parts.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Geo() {
    }
}
