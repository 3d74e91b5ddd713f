/*
 * Holds one notification's fields as parsed by Notification.LOAD_NOTIFICATIONS, with plain getters
 * and setters that the adapter and the read task use.
 */
package beep.az.client.Notifications;

public class NotificationsRowItem {

    private int id;
    private String message;
    private String title;
    private String username;
    /**
     * 0 means unread. The read task sets it to 1 after the server confirms, and the adapter treats
     * any non-zero value as read.
     */
    private int read;
    private String date;
    private String img_url;

    public NotificationsRowItem(int _id, String _message, String _title, String _username, int _read, String _date, String _img_url ) {
        this.id = _id;
        this.message = _message;
        this.title = _title;
        this.username = _username;
        this.read = _read;
        this.date = _date;
        this.img_url = _img_url;

    }


    public int get_id() {

        return id;

    }

    public void set_id(int _id) {

        this.id = _id;

    }

    public String get_message() {

        return message;

    }

    public void set_message(String _message) {

        this.message = _message;

    }

    public String get_title() {

        return title;

    }

    public void set_title(String _title) {

        this.title = _title;

    }

    public String get_username() {

        return username;

    }

    public void set_username(String _username) {

        this.username = _username;

    }


    public int get_read() {

        return read;

    }

    public void set_read(int _read) {

        this.read = _read;

    }

    public String get_date() {

        return date;

    }

    public void set_date(String _date) {

        this.date = _date;

    }

    public String get_img_url() {

        return img_url;

    }

    public void set_img_url(String _img_url) {

        this.img_url = _img_url;

    }


    /**
     * Includes only message, title and date; id, username, read and img_url are left out.
     */
    @Override
    public String toString() {
        return "[message=" + message  +", title=" + title  +", date=" + date + "]";
    }

}
