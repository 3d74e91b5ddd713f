package beep.az.client.Mapp;

/**
 * One suggested destination on the map screen: an advertised place or an earlier order's end
 * point. The type is the advert type, or "" for an earlier destination.
 */
public class LasDestionationsRowItem {
    private String name;
    private double lat;
    private double lon;
    private String type;

    /**
     * Coordinates are doubles here, while SearchRowItemAddress keeps them as text.
     */
    public LasDestionationsRowItem(String name, double lat, double lon, String type) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.type = type;
    }

    public String getname() {
        return name;
    }

    public double get_lat() {
        return lat;
    }

    public double get_lon() {
        return lon;
    }
}
