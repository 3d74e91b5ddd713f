/*
 * Shows a yes/no dialog before cancelling the current order. Choosing yes starts
 * UpdateOrderStatusBackTask with the shared utils.Order_id and then resets the map screen.
 */
package beep.az.client.Mapp;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import beep.az.client.R;
import beep.az.client.utils;

/**
 * Asks the user to confirm cancelling the current order. Yes sends status 35 for the order and
 * resets the map screen; No only closes the dialog.
 */
public class CancelOrderDialog {

    /**
     * The given context both hosts the dialog and is handed to the status task.
     */
    public void showDialog(final Context activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A transparent window background lets the layout's own background show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The same layout is used by CheckLocation and HomeWork_Dialog. Only this dialog makes
        // txt_cancel visible; the other two leave it as the layout defines it.
        dialog.setContentView(R.layout.home_work_dialog);

        ImageView img_home_work_dialog = dialog.findViewById(R.id.img_home_work_dialog);
        TextView txt_bashliq = dialog.findViewById(R.id.txt_bashliq);
        TextView txt_message = dialog.findViewById(R.id.txt_message);
        TextView txt_ok = dialog.findViewById(R.id.txt_ok);
        TextView txt_cancel = dialog.findViewById(R.id.txt_cancel);

        img_home_work_dialog.setImageResource(R.mipmap.drivericon);
        txt_bashliq.setText("Sifarişi ləğv et");
        txt_message.setText("Sifarişinizi ləğv etmək istədiyinizə əminsiniz?");
        txt_ok.setText("Bəli");
        txt_cancel.setText("Xeyr");
        txt_cancel.setVisibility(View.VISIBLE);

        txt_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order id is read at click time. The map is reset right away, without waiting
                // for the server reply.
                new UpdateOrderStatusBackTask(activity).execute("register", "35", utils.Order_id);
                Mapp.REFRESHH_ALL_PROCESS();
                dialog.dismiss();
            }
        });
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
