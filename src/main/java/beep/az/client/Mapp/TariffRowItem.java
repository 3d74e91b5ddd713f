/*
 * A plain holder for one tariff's id, name, icon, price, super-tariff flag, payment method and
 * image URL, with one getter and setter per field.
 */
package beep.az.client.Mapp;

public class TariffRowItem {
    private int id;
    private String name;
    private String icon;
    private String price;
    private int super_tariff;
    private int payment_method;
    private String img_url;

    /**
     * Arguments are assigned to the fields in the same order as they are listed; nothing is
     * checked or converted.
     */
    public TariffRowItem(int id, String name,String icon,String price,int super_tariff,int payment_method,String img_url) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.price = price;
        this.super_tariff = super_tariff;
        this.payment_method = payment_method;
        this.img_url = img_url;
    }
    public int getid() {
        return id;
    }
    public void setid(int id) {
        this.id = id;
    }

    public String getname() { return name; }
    public void setname(String name) {
        this.name = name;
    }

    public String geticon() { return icon; }
    public void seticon(String icon) {
        this.icon = icon;
    }

    /**
     * price is kept as a string, so any number formatting comes from the caller.
     */
    public String getprice() {
        return price;
    }
    public void setprice(String price) {
        this.price = price;
    }


    public int getsuper_tariff() {
        return super_tariff;
    }
    public void setsuper_tariff(int super_tariff) {
        this.super_tariff = super_tariff;
    }


    public int getpayment_method() {
        return payment_method;
    }
    public void setpayment_method(int payment_method) {
        this.payment_method = payment_method;
    }


    public String getimg_url() {
        return img_url;
    }
    public void setimg_url(String img_url) {
        this.img_url = img_url;
    }


    /**
     * The text leaves out id and icon, so two tariffs that differ only in those fields print the
     * same.
     */
    @Override
    public String toString() {
        return "[name=" + name +", price=" + price + ", super_tariff=" + super_tariff + ", payment_method=" + payment_method + ", img_url=" +img_url +"]";
    }
}
