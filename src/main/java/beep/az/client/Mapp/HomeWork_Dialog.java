/*
 * Shows a one-button dialog saying that the home or work address is missing. OK passes the slot to
 * MyAddresses through its static ish_ev field and then opens that screen.
 */
package beep.az.client.Mapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import beep.az.client.R;
import beep.az.client.db_Address_update.MyAddresses;

/**
 * Tells the user that the home (type 0) or work (type 1) address is not saved yet. OK opens
 * MyAddresses to pick that address.
 */
public class HomeWork_Dialog {

    /**
     * Only 0 picks the home text. Any other value, such as 1 or 2, shows the work text, but that
     * same value is still written to ish_ev.
     */
    public void showDialog(final Activity activity, final int type) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.home_work_dialog);

        ImageView img_home_work_dialog = dialog.findViewById(R.id.img_home_work_dialog);
        TextView txt_bashliq = dialog.findViewById(R.id.txt_bashliq);
        TextView txt_message = dialog.findViewById(R.id.txt_message);
        TextView txt_ok = dialog.findViewById(R.id.txt_ok);

        img_home_work_dialog.setImageResource(R.drawable.twotone_place_black_24);
        if (type == 0) {
            txt_bashliq.setText("Ev ünvanı");
            txt_message.setText("Ev ünvanınız yadda saxlanmayıb. Ünvanı indi əlavə edin.");
        } else {
            txt_bashliq.setText("İş ünvanı");
            txt_message.setText("İş ünvanınız yadda saxlanmayıb. Ünvanı indi əlavə edin.");
        }
        txt_ok.setText("OK");

        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ish_ev is set before startActivity so the value is already in place when the new
                // screen starts.
                MyAddresses.ish_ev = type;
                activity.startActivity(new Intent(activity, MyAddresses.class));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
