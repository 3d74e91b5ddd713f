package beep.az.client;

import java.util.HashMap;
import java.util.List;

/**
 * Process-wide settings and the state of the current order, shared by every screen.
 */
public class utils {

    // The backend and its Socket.IO endpoint; on this machine they point at the stand-in server.
    public static String API_URL = "http://127.0.0.1:8086/";
    public static String API_SOCKET_URI = "http://127.0.0.1:8087";
    // Bases of the outside geocoding and directions services; their key and token stay in the callers.
    public static String GEOCODING_URL = API_URL;
    /**
     * This and GEOCODING_URL copy API_URL once, when the class loads. A later change to API_URL
     * does not reach them, so set them as well.
     */
    public static String DIRECTIONS_URL = API_URL + "directions/";

    public static String device_access_token = "";
    public static String all_way_points = "";

    /**
     * An empty Order_id means no order is in progress; the id is kept as text.
     */
    public static String Order_id = "";
    public static int Order_index = 0;
    public static int Order_status = 0;
    public static String Order_price = "0";
    public static String Order_time = "";
    public static String Order_delivery_time = "";
    public static String Order_distance = "";
    public static String Order_tariff_name = "";
    public static String Order_payment_method = "";
    public static String Order_taxi = "";
    public static String Order_taxi_code = "";
    public static String Order_taxi_car_code = "";
    public static String Order_taxi_car_color = "";
    public static String Order_taxi_car_make_model = "";
    public static String Order_taxi_driver_phone = "";
    public static double Order_taxi_Latitude = 0;
    public static double Order_taxi_Longitude = 0;

    public static String TIP_0 = "";
    public static String TIP_1 = "";
    public static String TIP_2 = "";
    public static String TIP_3 = "";
    public static String TIP_4 = "";

    /**
     * Has the shape DirectionsJSONParser.parse returns: one list of maps per route. It is null
     * while no route is held.
     */
    public static List<List<HashMap<String, String>>> POLYLINE_RESULT = null;
}
