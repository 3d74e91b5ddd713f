/*
 * Holds one order as the order list shows it: origin and destination names, price, distance, date,
 * time, coordinates, driver details and payment method, all as strings except the integer status.
 * The constructor fills every field at once, and each field then has its own getter and setter.
 * The constructor takes status twelfth, between destination_longitude and driver, so callers must
 * pass arguments in that exact order.
 */
package beep.az.client.Sifarishlerim;

public class SifarishRowItem {
	
	private String order_id;
	/**
	 * Origin place name; Sifarishler fills it from the order's "orign_name".
	 */
	private String hardan;
	/**
	 * Destination name; Sifarishler passes the name of the last entry in the order's "destination"
	 * array, or "" when there is none.
	 */
	private String haraya;
	/**
	 * Already carries the " ₼" suffix added by Sifarishler, so it is display text and not a
	 * parseable number.
	 */
	private String price;
	/**
	 * Taken from the order's "order_value" field.
	 */
	private String km;
	/**
	 * Either the reformatted "dd.MMM.yyyy" text or, if parsing failed, the raw server string.
	 */
	private String date;
	private String time;
	private String origin_latitude;
	private String origin_longitude;
	private String destination_latitude;
	private String destination_longitude;
	private String driver;
	private String driver_code;
	private String payment_method;
	/**
	 * Comes from optInt, so a missing or non-numeric status arrives as 0.
	 */
	private int status;

	/**
	 * Argument order differs from field order: status sits before driver, driver_code and
	 * payment_method.
	 */
	public SifarishRowItem(String order_id, String hardan, String haraya, String price, String km, String date, String time, String origin_latitude, String origin_longitude, String destination_latitude, String destination_longitude, int status, String driver, String driver_code, String payment_method) {

		this.order_id = order_id;
		this.hardan = hardan;
		this.haraya = haraya;
		this.price = price;
		this.km = km;
		this.date = date;
		this.time = time;
		this.origin_latitude = origin_latitude;
		this.origin_longitude = origin_longitude;
		this.destination_latitude = destination_latitude;
		this.destination_longitude = destination_longitude;
		this.driver = driver;
		this.driver_code = driver_code;
		this.payment_method = payment_method;
		this.status = status;
	}

	public String getorder_id() {
		return order_id;
	}

	public void setorder_id(String order_id) {
		this.order_id = order_id;
	}

	/**
	 * The getter and setter for hardan use the taxi_ prefix, although the field does not.
	 */
	public String gettaxi_hardan() {
		return hardan;
	}

	public void settaxi_hardan(String hardan) {
		this.hardan = hardan;
	}

	public String gettaxi_haraya() {
		return haraya;
	}

	public void settaxi_haraya(String haraya) {
		this.haraya = haraya;
	}

	public String getprice() {
		return price;
	}

	public void setprice(String price) {
		this.price = price;
	}

	public String get_km() {
		return km;
	}

	public void set_km(String km) {
		this.km = km;
	}

	public String getdate() {
		return date;
	}

	public void setdate(String date) {
		this.date = date;
	}
	
	public String get_time() {
		return time;
	}

	public void set_time(String time) {
		this.time = time;
	}
	
	public String get_origin_latitude() {
		return origin_latitude;
	}

	public void set_origin_latitude(String origin_latitude) {
		this.origin_latitude = origin_latitude;
	}
	
	public String get_origin_longitude() {
		return origin_longitude;
	}

	public void set_origin_longitude(String origin_longitude) {
		this.origin_longitude = origin_longitude;
	}
	
	public String get_destination_latitude() {
		return destination_latitude;
	}

	public void set_destination_latitude(String destination_latitude) {
		this.destination_latitude = destination_latitude;
	}
	
	public String get_destination_longitude() {
		return destination_longitude;
	}

	public void set_destination_longitude(String destination_longitude) {
		this.destination_longitude = destination_longitude;
	}
	
	public int get_status() {
		return this.status;
	}

	public void set_status(int status) {
		this.status = status;
	}
	
	public String get_driver_name() {
		return driver;
	}

	public void set_driver_name(String driver) {
		this.driver = driver;
	}
	
	public String get_driver_code() {
		return driver_code;
	}

	public void set_driver_code(String driver_code) {
		this.driver_code = driver_code;
	}
	
	public String get_payment_method() {
		return payment_method;
	}

	public void set_payment_method(String payment_method) {
		this.payment_method = payment_method;
	}

	@Override
	public String toString() {
		// Leaves out order_id, the coordinates and status.
		return "[hardan="+hardan+", haraya="+haraya+", price="+price+", km="+km+", date="+date+", date="+date+", time="+time+", driver="+driver+", payment_method="+payment_method+", driver_code="+driver_code+"]";
	}
}
