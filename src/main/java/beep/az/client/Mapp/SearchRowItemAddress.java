package beep.az.client.Mapp;

/**
 * One row of an address list: a search result ("1"), an advertised place ("advert") or an
 * earlier destination (""). Coordinates are kept as text, as they arrive from the server.
 */
public class SearchRowItemAddress {
    private int id;
    private String type;
    private String name;
    private String street;
    private String city;
    private String home;
    private String latitude;
    private String longitude;

    /**
     * Coordinates stay as strings. Any parsing, and its failure on bad text, happens where they
     * are read.
     */
    public SearchRowItemAddress(int id, String type, String name, String street, String city, String home, String latitude, String longitude) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.street = street;
        this.city = city;
        this.home = home;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getid() {
        return id;
    }

    /**
     * Compare type with equals. "" marks an earlier destination.
     */
    public String gettype() {
        return type;
    }

    public String getname() {
        return name;
    }

    public String getcity() {
        return city;
    }

    public String gethome() {
        return home;
    }

    public String getlatitude() {
        return latitude;
    }

    public String getlongitude() {
        return longitude;
    }
}
