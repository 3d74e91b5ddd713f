/*
 * Shows a one-button dialog saying the location is not known yet. OK sends the user to the system
 * location settings.
 */
package beep.az.client.Mapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import beep.az.client.R;

/**
 * Tells the user that the current location is not known yet. OK opens the system location
 * settings.
 */
public class CheckLocation {

    /**
     * A Context is enough here because startActivity is called on it directly.
     */
    public void showDialog(final Context activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so pressing back closes the dialog without opening the settings.
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.home_work_dialog);

        ImageView img_home_work_dialog = dialog.findViewById(R.id.img_home_work_dialog);
        TextView txt_bashliq = dialog.findViewById(R.id.txt_bashliq);
        TextView txt_message = dialog.findViewById(R.id.txt_message);
        TextView txt_ok = dialog.findViewById(R.id.txt_ok);

        img_home_work_dialog.setImageResource(R.mipmap.location_access);
        txt_bashliq.setText("Məkan təyin olunmayıb");
        txt_message.setText("Yeriniz hələ müəyyən edilməyib. Zəhmət olmasa məkan xidmətini aktiv edin və bir az gözləyin.");
        txt_ok.setText("OK");

        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen opens whether or not location is already turned on. The
                // dialog closes after the intent is sent.
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
