/*
 * Fetches the newest version number from the API and compares it with this installed build's
 * versionCode. When it is strictly higher, shows a dialog whose positive button opens the app's
 * store page through a market: link. The request runs in LoadVersion's background step, and the
 * comparison and dialog happen in onPostExecute on the main thread.
 */
package beep.az.client;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import beep.az.client.User_DB.HttpHandler;

import org.json.JSONObject;

/**
 * Asks the server for the newest app version and, when it is above this build's versionCode,
 * offers the store page.
 */
public class VersionChecker {

    /**
     * Call from the main thread, as AsyncTask.execute requires; the context is used later to build
     * the AlertDialog.
     */
    public static void checkForUpdates(Context context) {
        new LoadVersion(context).execute(utils.API_URL + "version");
    }

    private static class LoadVersion extends AsyncTask<String, Void, String> {

        Context context;

        LoadVersion(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... links) {
            return new HttpHandler().getJSON(links[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // optInt gives 0 when "version" is missing or not a number, so such a reply never
                // shows the dialog; an equal version does not show it either.
                int version = new JSONObject(result).optInt("version");
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (version > versionCode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Yeni versiya");
                    builder.setMessage("Proqramın yeni versiyası var. Yeniləmək istəyirsiniz?");
                    builder.setPositiveButton("Yenilə", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Without an app that handles market: links, the start throws
                                // ActivityNotFoundException, which is only logged.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                Log.d("o-version", "no store app");
                            }
                        }
                    });
                    // A null listener makes "Sonra" just dismiss the dialog.
                    builder.setNegativeButton("Sonra", null);
                    builder.create().show();
                }
            } catch (Exception e) {
                // A missing or unreadable reply (result null) leaves the app as it is.
                Log.d("o-version", String.valueOf(e));
            }
        }
    }
}
