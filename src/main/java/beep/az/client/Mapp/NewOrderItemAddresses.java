/*
 * Holds the order's route points in a single static list shared by the whole process. getInstance
 * returns an object used only as the entry point to that list; its own fields keep their defaults.
 * Callers build the route by removing a slot and then adding its new point. They can sort the live
 * list, since compareTo orders points by slot.
 */
package beep.az.client.Mapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One point of the order being built, and the process-wide list of those points. The slot (type)
 * is 0 for the start, 1 to 3 for stops and 4 for the end; items sort by slot.
 */
public class NewOrderItemAddresses implements Comparable<NewOrderItemAddresses> {

    private static NewOrderItemAddresses instance;
    private static final List<NewOrderItemAddresses> addressList = new ArrayList<>();

    private int type;
    private int id;
    private String street;
    private String street_num;
    private double latitude;
    private double longitude;

    private NewOrderItemAddresses() {
    }

    private NewOrderItemAddresses(int type, int id, String street, String street_num, double latitude, double longitude) {
        this.type = type;
        this.id = id;
        this.street = street;
        this.street_num = street_num;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Only creating the entry object is synchronized. The list itself has no locking, so it must
     * be used from one thread.
     */
    public static synchronized NewOrderItemAddresses getInstance() {
        if (instance == null) {
            instance = new NewOrderItemAddresses();
        }
        return instance;
    }

    /**
     * Adding does not replace an existing point in the same slot. For example, adding slot 4 twice
     * keeps both, and getByPosition(4) returns the first one, so call removeByPosition first.
     */
    public void addAddress(int type, int id, String street, String street_num, double lat, double lng) {
        addressList.add(new NewOrderItemAddresses(type, id, street, street_num, lat, lng));
    }

    /**
     * Removes every point in the slot, not only the first. Removing through the iterator avoids
     * ConcurrentModificationException.
     */
    public void removeByPosition(int type) {
        for (Iterator<NewOrderItemAddresses> it = addressList.iterator(); it.hasNext(); ) {
            if (it.next().type == type) {
                it.remove();
            }
        }
    }

    /** The point in the given slot, or null when that slot is empty. */
    public NewOrderItemAddresses getByPosition(int type) {
        for (NewOrderItemAddresses item : addressList) {
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }

    public void clearAddressList() {
        addressList.clear();
    }

    /**
     * Returns the live shared list, so changes made by callers, including sorting, affect
     * everyone.
     */
    public List<NewOrderItemAddresses> getAddressList() {
        return addressList;
    }

    public int getId() {
        return id;
    }

    public String getStreet() {
        return street;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int compareTo(NewOrderItemAddresses other) {
        // Collections.sort is stable, so points in the same slot keep their insertion order.
        return Integer.compare(type, other.type);
    }
}
