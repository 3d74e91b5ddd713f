/*
 * Holds one shared, in-memory copy of the signed-in customer's profile, home and work addresses,
 * payment card, outstanding failed payment and app settings. LoadData starts a background task
 * that fetches the detail endpoint through HttpHandler. Its result is then parsed on the UI thread
 * and written into the fields through the setters. That same step also stores the id in
 * SharedPreferences, starts MyDetailsBackTask with "register", asks Payment_method to refresh, and
 * may open BottomM or a warning dialog when the login screen is on top. Other code reads the
 * cached values through the getters, which return field defaults until a load has finished.
 */
package beep.az.client.Details;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import beep.az.client.BottomMenu.BottomM;
import beep.az.client.Login.T_Login;
import beep.az.client.MyPage.MyDetailsBackTask;
import beep.az.client.PaymentMethod.Payment_method;
import beep.az.client.User_DB.HttpHandler;
import beep.az.client.utils;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UDetails {

    /**
     * Created on the first getInstance call and kept in a static field, so every caller in the
     * process shares the same object and the same cached values.
     */
    private static UDetails instance = null;
    /**
     * Used for system services, SharedPreferences, starting activities and building the dialog; it
     * is whatever the first getInstance call passed, unless setContext has replaced it.
     */
    Context context;
    /**
     * Used only by the background task to fetch the detail response.
     */
    HttpHandler httpHandler;
    JSONObject jobj;
    /**
     * GET_PAYMENT is called on this after each load whose status is "true" and whose payment block
     * parses, so it sees the card fields just set.
     */
    Payment_method payment_method;
    Configuration config;
    Locale locale;
    private int uId;
    private int uMinimumBalance;
    private String firstName = "";
    private String lastName = "";
    private String uPhone = "";
    private String uSmsCode = "";
    /**
     * Starts at 1, but after a load with a customer block a missing "language" key gives 0 through
     * optInt.
     */
    private int uLanguage = 1;
    private double evAddressLatitude = 0;
    private double evAddressLongitude  = 0;
    private String evAddressName = "";
    private double ishAddressLatitude = 0 ;
    private double ishAddressLongitude = 0;
    private String ishAddressName = "";
    /**
     * Balance and discount are kept as strings with "0" as the default; a load turns a missing key
     * into "" through optString, not "0".
     */
    private String uDiscount = "0";
    private String uGroup = "";
    private int uStatus;
    private String uBalance = "0";
    public String uFavoriteTitle = "";
    public String uFavoriteMessage = "";
    public String uFavoriteImg_url = "";
    /**
     * Starts at 1 and is overwritten by "pay_type" on each load with a customer block; a missing
     * key gives 0.
     */
    private int pay_type = 1;
    private int paymentCardId = 0;

    private String paymentCardNum = "";
    private String failedPaymentAmount = "";
    /**
     * Holds "#" only until a load with a customer block sets it from "promo".
     */
    private String uPromocode = "#";

    /**
     * Stays null until a load with a customer block; after that optString returns "" rather than
     * null for a missing key.
     */
    private String fcm_registered_id = null;
    private int promoAksiya = 0;
    /**
     * Starts at 15, but a "setting" block without "order_timeout" sets it to 0, since optInt falls
     * back to 0, not to the current value.
     */
    private int uOrderTimeout = 15;
    private String profileImg = "";
    private String profileImgUpload = "";
    private String driverProfileImg = "";
    private String insuranceTitle = "";
    private String insurancePhone = "";
    private String insuranceDescription = "";
    private String insuranceImageUrl = "";
    /**
     * Zero means no outstanding failed payment, because the load sets it to 0 whenever
     * "faild_payment" is absent or null.
     */
    private int failedPaymentId;
    private int uFavorite = 0;
    /**
     * Raw parsed response from the last non-empty load; it is replaced before the status check, so
     * a response whose status is not "true" is kept here too.
     */
    private JSONObject uDetailsJsonObject;

    /**
     * Private, so only getInstance can create the object.
     */
    private UDetails(Context context) {
        this.context = context;
        httpHandler = new HttpHandler();
        jobj = new JSONObject();
        payment_method = new Payment_method();
    }

    /**
     * Only the first call uses its argument. For example, a first call from activity A and a later
     * call from activity B both return the object holding A's context.
     */
    public static UDetails getInstance(Context context) {
        if (instance == null) {
            instance = new UDetails(context);
        }
        return instance;
    }

    /**
     * Replaces the stored context with the application context of the one passed in.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each call starts a new task and returns at once. The fields change only later, on the UI
     * thread, so a read right after this call still sees the previous or default values.
     */
    public void LoadData() {
        new LoadUserDetails().execute("");
    }

    /**
     * Returns true when the top activity of any running task has the given class name. An instance
     * that sits below the top of its task does not count, and a null ActivityManager gives false.
     */
    public boolean isActivityRunning(Context context, Class<?> activityClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {


            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {

                // Compares fully qualified names, because ComponentName.getClassName and
                // Class.getName both return the package-qualified form.
                if (task.topActivity.getClassName().equals(activityClass.getName())) {
                    return true;

                }

            }
        }
        return false;
    }

    /**
     * Relaunches this package's launcher activity. FLAG_ACTIVITY_NEW_TASK lets the start work from
     * a non-activity context such as the application context, and CLEAR_TOP removes activities
     * above an existing instance of it.
     */
    public void RESTART_APP() {


        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Null until the first load that receives a non-empty body.
     */
    public JSONObject getUDetailsJsonObject() {
        return this.uDetailsJsonObject;
    }

    public void setUDetailsJsonObject(JSONObject uDetailsJsonObject) {
        this.uDetailsJsonObject = uDetailsJsonObject;
    }

    public int getUMinimumBalance(){
        return uMinimumBalance;
    }

    public void setUMinimumBalance(int uMinimumBalance) {
        this.uMinimumBalance = uMinimumBalance;
    }

    public int getUId() {
        return uId;
    }
    public void setUId(int uId) {
        this.uId = uId;
    }
    public String getFirstName() {
        return firstName;
    }
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public String getUPhone() {
        return uPhone;
    }
    public void setUPhone(String uPhone) {
        this.uPhone = uPhone;
    }
    public String getUSmsCode() {
        return uSmsCode;
    }
    public void setUSmsCode(String uSmsCode) {
        this.uSmsCode = uSmsCode;
    }
    public int getUFavorite() {
        return uFavorite;
    }
    public void setUFavorite(int uFavorite) {
        this.uFavorite = uFavorite;
    }
    public String getUFavoriteTitle() {
        return uFavoriteTitle;
    }
    public void setUFavoriteTitle(String uFavoriteTitle) {
        this.uFavoriteTitle = uFavoriteTitle;
    }
    public String getUFavoriteMessage() {
        return uFavoriteMessage;
    }
    public void setUFavoriteMessage(String uFavoriteMessage) {
        this.uFavoriteMessage = uFavoriteMessage;
    }
    public String getUFavoriteImg_url() {
        return uFavoriteImg_url;
    }
    public void setUFavoriteImg_url(String uFavoriteImg_url) {
        this.uFavoriteImg_url = uFavoriteImg_url;
    }
    public int getULanguage() {
        return uLanguage;
    }
    public void setULanguage(int uLanguage) {
        this.uLanguage = uLanguage;
    }
    public double getEvAddressLatitude() {
        return  evAddressLatitude;
    }
    public void setEvAddressLatitude(double evAddressLatitude) {
        this.evAddressLatitude = evAddressLatitude;
    }
    public double getEvAddressLongitude() {
        return evAddressLongitude;
    }
    public void setEvAddressLongitude(double evAddressLongitude) {
        this.evAddressLongitude = evAddressLongitude;
    }
    public String getEvAddressName() {
        return evAddressName;
    }
    public void setEvAddressName(String evAddressName) {
        this.evAddressName = evAddressName;
    }
    public double getIshAddressLatitude() {
        return ishAddressLatitude;
    }
    public void setIshAddressLatitude(double ishAddressLatitude) {
        this.ishAddressLatitude = ishAddressLatitude;
    }
    public double getIshAddressLongitude() {
        return ishAddressLongitude;
    }
    public void setIshAddressLongitude(double ishAddressLongitude) {
        this.ishAddressLongitude = ishAddressLongitude;
    }
    public String getIshAddressName() {
        return ishAddressName;
    }
    public void setIshAddressName(String ishAddressName) {
        this.ishAddressName = ishAddressName;
    }
    public String getUDiscount() {
        return uDiscount;
    }
    public void setUDiscount(String discount) {
        this.uDiscount = discount;
    }
    public String getUGroup() { return uGroup; }
    public void setUGroup(String group) { this.uGroup = group; }
    public int getUStatus() {
        return uStatus;
    }
    public void setUStatus(int uStatus) {
        this.uStatus = uStatus;
    }
    public String getUBalance() {
        return uBalance;
    }
    public void setUBalance(String uBalance) {
        this.uBalance = uBalance;
    }
    public int getPayType() {
        return pay_type;
    }
    public void  setPayType(int pay_type) {this.pay_type = pay_type; }
    public int getPaymentCardId() { return paymentCardId; }
    public void setPaymentCardId(int paymentCardId) { this.paymentCardId = paymentCardId; }
    public String getPaymentCardNum() {return paymentCardNum;}
    public void setPaymentCardNum(String paymentCardNum) { this.paymentCardNum = paymentCardNum; }
    public int getFailedPaymentId() {return failedPaymentId;}
    public void setFailedPaymentId(int failedPaymentId) {this.failedPaymentId = failedPaymentId; }
    public String getFailedPaymentAmount() {return failedPaymentAmount;}
    public void setFailedPaymentAmount(String failedPaymentAmount) { this.failedPaymentAmount = failedPaymentAmount; }
    public String getUPromocode() {
        return uPromocode;
    }
    public void setUPromocode(String uPromocode) {
        this.uPromocode = uPromocode;
    }
    public String getUfcm_registered_id() {
        return fcm_registered_id;
    }
    public void setUfcm_registered_id(String fcm_registered_id) {
        this.fcm_registered_id = fcm_registered_id;
    }
    public int getPromoAksiya() {
        return promoAksiya;
    }
    public void setPromoAksiya(int promoAksiya) {
        this.promoAksiya = promoAksiya;
    }
    public int getUOrderTimeout() { return uOrderTimeout; }
    public void setUOrderTimeout(int uOrderTimeout) {
        this.uOrderTimeout = uOrderTimeout;
    }
    public String getProfileImg() {
        return profileImg;
    }
    public void setProfileImg(String profileImg) {this.profileImg = profileImg; }
    public String getProfileImgUpload() {
        return profileImgUpload;
    }
    public void setProfileImgUpload(String profileImgUpload) {
        this.profileImgUpload = profileImgUpload;
    }
    public String getDriverProfileImg() {
        return driverProfileImg;
    }
    public void setDriverProfileImg(String driverProfileImg) {
        this.driverProfileImg = driverProfileImg;
    }
    public String getInsuranceTitle() {
        return insuranceTitle;
    }
    public void setInsuranceTitle(String insuranceTitle) {
        this.insuranceTitle = insuranceTitle;
    }
    public String getInsurancePhone() { return insurancePhone; }
    public void setInsurancePhone(String insurancePhone) { this.insurancePhone = insurancePhone; }
    public String getInsuranceDescription() { return insuranceDescription; }
    public void setInsuranceDescription(String insuranceDescription) { this.insuranceDescription = insuranceDescription; }
    public String getInsuranceImageUrl() {
        return insuranceImageUrl;
    }
    public void setInsuranceImageUrl(String insuranceImageUrl) {this.insuranceImageUrl = insuranceImageUrl; }

    /**
     * Fetches on a worker thread in doInBackground; onPostExecute then runs on the UI thread,
     * where it is allowed to touch the fields, start activities and show the dialog.
     */
    private class LoadUserDetails extends AsyncTask<String, String, String> {

        /**
         * Stays null when getJSON throws, so onPostExecute then takes the empty-result branch.
         */
        String resultedData = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... links) {
            try {
                // The URL is fixed; the string passed to execute is never read.
                String url = utils.API_URL + "detail?";
                resultedData = httpHandler.getJSON(url);
            } catch (Exception e) {
                Log.e("Login ex", e.toString());
            }
            return resultedData;
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                // A null or empty body skips all parsing, and every field keeps its earlier value.
                if (result != null && !result.equals("")) {
                    // The body holds the SMS code and personal data, so only its size is logged
                    Log.d("o-Load-User-Details JSON", "length " + result.length());
                    uDetailsJsonObject = new JSONObject(result);
                    // A second parse of the same body, used for all the reads below, while the
                    // first is kept in uDetailsJsonObject.
                    JSONObject rslt = new JSONObject(result);

                    // The status must equal the string "true"; a missing key gives "", which goes
                    // to the else branch.
                    if (rslt.optString("status").equals("true")) {
                        // Read from the top level, outside the customer block, so it is set even
                        // when "customer" is missing; a missing key gives 0.
                        setUMinimumBalance(rslt.optInt("minimum_balance"));

                        // Without a customer object, the profile, address and favourite fields
                        // keep their previous values, and no registration, id saving or navigation
                        // happens.
                        if (rslt.has("customer") && !rslt.isNull("customer")) {
                            JSONObject customer_info = rslt.getJSONObject("customer");
                            setUId(customer_info.optInt("id"));
                            setFirstName(customer_info.optString("firstname"));
                            setLastName(customer_info.optString("lastname"));
                            setUPhone(customer_info.optString("phone"));
                            setULanguage(customer_info.optInt("language"));

                            // A missing or null coordinate (no saved home or work) gives 0, which
                            // the map reads as no address.
                            setEvAddressLatitude(customer_info.optDouble("home_lat", 0));
                            setEvAddressLongitude(customer_info.optDouble("home_lng", 0));
                            setEvAddressName(customer_info.optString("home_name"));

                            setIshAddressLatitude(customer_info.optDouble("work_lat", 0));
                            setIshAddressLongitude(customer_info.optDouble("work_lng", 0));
                            setIshAddressName(customer_info.optString("work_name"));

                            // optString turns any missing key in this group into an empty string.
                            setUDiscount(customer_info.optString("discount"));
                            setUGroup(customer_info.optString("group"));
                            setUStatus(customer_info.optInt("status"));
                            setUSmsCode(customer_info.optString("sms_code"));
                            setUBalance(customer_info.optString("balance"));
                            setPayType(customer_info.optInt("pay_type"));
                            setUFavorite(customer_info.optInt("favorite"));
                            setUFavoriteTitle(customer_info.optString("favorite_title"));
                            setUFavoriteMessage(customer_info.optString("favorite_message"));
                            setUFavoriteImg_url(customer_info.optString("favorite_image_url"));
                            setUPromocode(customer_info.optString("promo"));
                            setUfcm_registered_id(customer_info.optString("fcm_registered_id"));

                            try {
                                // Started after all customer fields, including the FCM id, have
                                // been set. It sits in its own try, like the next two steps, so a
                                // failure here does not stop the id saving or navigation.
                                new MyDetailsBackTask(context).execute("register");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Saves the id under "u_id" in the private "u_details" file; apply
                                // writes to disk asynchronously.
                                SharedPreferences prefs = context.getSharedPreferences("u_details", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("u_id", customer_info.optInt("id"));
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Opens the main bottom-menu screen only when the login screen is
                                // top of a task and status is 1. It relies on setUStatus having
                                // run just above.
                                if (isActivityRunning(context, T_Login.class) && uStatus == 1) {
                                    Intent it = new Intent(context, BottomM.class);
                                    context.startActivity(it);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs whether or not the customer block was present.
                        try {
                            if (rslt.has("payment_info") && !rslt.isNull("payment_info")) {
                                // Takes the first element of an array. If "payment_info" is not an
                                // array, optJSONArray gives null, and an empty array makes
                                // getJSONObject(0) throw. Either way the catch below leaves the
                                // card fields unchanged and skips GET_PAYMENT.
                                JSONObject payment_info = rslt.optJSONArray("payment_info").getJSONObject(0);
                                setPaymentCardId(payment_info.optInt("id"));
                                setPaymentCardNum(payment_info.optString("pay_card_num"));
                                payment_method.GET_PAYMENT();
                            } else {
                                // Only the number is cleared when payment_info is absent or null,
                                // and the payment tab shows no card. paymentCardId keeps whatever it
                                // held before.
                                setPaymentCardNum("");
                                payment_method.GET_PAYMENT();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Once the failed payment is paid the key is absent, and the id goes
                            // back to 0 so that the card can be chosen again.
                            if (rslt.has("faild_payment") && !rslt.isNull("faild_payment")) {
                                // Uses the same first-element rule as payment_info. A non-array or
                                // an empty array ends in the catch with both failed-payment fields
                                // unchanged.
                                JSONObject faild_payment = rslt.optJSONArray("faild_payment").getJSONObject(0);
                                setFailedPaymentId(faild_payment.optInt("id"));
                                setFailedPaymentAmount(faild_payment.optString("faild_amount"));
                            } else {
                                // Only the id is reset; failedPaymentAmount keeps its last value,
                                // so callers must check the id first.
                                setFailedPaymentId(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Without this block the five setting fields keep their earlier
                            // values; with it, each missing key gives 0 or "".
                            if (rslt.has("setting") && !rslt.isNull("setting")) {
                                JSONObject setting = rslt.getJSONObject("setting");
                                setPromoAksiya(setting.optInt("promo_aksiya"));
                                setUOrderTimeout(setting.optInt("order_timeout"));
                                setProfileImg(setting.optString("profile_img"));
                                setProfileImgUpload(setting.optString("profile_img_upload"));
                                setDriverProfileImg(setting.optString("driver_profile_img"));
                                // getString throws when the key is missing, which lands in the
                                // catch below; the setters above have already run by then.
                                if(setting.getString("driver_profile_img")==null){
                                    Log.d("driver_profile_img-","null");
                                }else {
                                    Log.d("driver_profile_img", getDriverProfileImg());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d("o-LOAD DETAILS STATUS",result);
                        try {
                            // The dialog needs the login screen to be on top and the status to be
                            // exactly "false"; any other status, including a missing one, is only
                            // logged.
                            if (isActivityRunning(context, T_Login.class) && rslt.optString("status").equals("false")) {
                                // Shows a fixed title and message with one OK button that only
                                // dismisses it; nothing else changes.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("DİQQƏT !");
                                builder.setMessage("Sizin sistemə girişiniz 24 saat ərzində məhdudlaşdırılmışdır.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("o- Load User Details JSON",result);
                }
            } catch (Exception ex) {
               // Reached when the body is not valid JSON. If the first parse fails,
               // uDetailsJsonObject keeps its earlier value, and no field is changed.
               Log.d("o-Load-User-Details exception",ex.toString());
            }
        }
    }
}
