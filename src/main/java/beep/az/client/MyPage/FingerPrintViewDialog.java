/*
 * Shows a dialog that lets the user turn a fingerprint setting on or off, stored as the integer
 * "finger_print" (1 or 0) in the private "u_details" preferences. The constructor builds the
 * dialog, reads the stored value to set the switch, and then attaches listeners. Each switch
 * toggle saves the new value at once and restyles the switch. Both buttons only close the dialog,
 * and show() and dismiss() guard against calling the platform Dialog in the wrong state.
 */
package beep.az.client.MyPage;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import beep.az.client.Details.UDetails;
import beep.az.client.R;

public class FingerPrintViewDialog {

    private Dialog dialog;
    /**
     * Read only in the constructor to set the switch's starting state; the listener writes to the
     * same "u_details" file through new editors.
     */
    public SharedPreferences prefs;

    public FingerPrintViewDialog(final Context context) {

        UDetails.getInstance(context);
        prefs = context.getSharedPreferences("u_details", Context.MODE_PRIVATE);

        this.dialog = new Dialog(context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.dialog.setCancelable(true);
        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        this.dialog.setContentView(R.layout.secure_login);

        final TextView txtOk = this.dialog.findViewById(R.id.txt_ok);
        final TextView txtCancel = this.dialog.findViewById(R.id.txt_cancel);
        final Switch switchFingerprint = this.dialog.findViewById(R.id.switch_fingerprint);

        int selectedResID = R.color.colorPrimary;
        int notSelectedResID = R.color.dark_gray;
        txtCancel.setVisibility(View.VISIBLE);
        txtOk.setText("Bağla");
        final int selectedColor = ContextCompat.getColor(context, selectedResID);
        final int notSelectedColor = ContextCompat.getColor(context, notSelectedResID);

        // Only the value 1 counts as on; a missing key reads as 0, so the switch starts off and
        // grey.
        if (prefs.getInt("finger_print", 0) == 1) {
            switchFingerprint.setText(context.getResources().getString(R.string.secure_aktive));
            switchFingerprint.setChecked(true);
            switchFingerprint.getThumbDrawable().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        } else {
            switchFingerprint.setText(context.getResources().getString(R.string.secure_passive));
            switchFingerprint.getThumbDrawable().setColorFilter(notSelectedColor, PorterDuff.Mode.SRC_IN);
        }

        // Attached after the initial setChecked(true), so setting up the switch doesn't fire a
        // save; attaching it earlier would rewrite the stored value on every open.
        switchFingerprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("u_details", Context.MODE_PRIVATE).edit();
                    editor.putInt("finger_print", 1);
                    // apply() commits asynchronously, so the toggle is saved without blocking the
                    // UI thread.
                    editor.apply();

                    switchFingerprint.setText(context.getResources().getString(R.string.secure_aktive));
                    switchFingerprint.getThumbDrawable().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences("u_details", Context.MODE_PRIVATE).edit();
                    editor.putInt("finger_print", 0);
                    editor.apply();
                    switchFingerprint.setText(context.getResources().getString(R.string.secure_passive));
                    switchFingerprint.getThumbDrawable().setColorFilter(notSelectedColor, PorterDuff.Mode.SRC_IN);
                }
            }
        });

        // The setting is already saved on each toggle, so OK and Cancel both just close the dialog
        // and Cancel does not undo a change.
        txtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }

        });
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


    }

    /**
     * Calling this while the dialog is already visible does nothing.
     */
    public void show() {
        if (this.dialog != null && !this.dialog.isShowing())
            this.dialog.show();
    }

    /**
     * Calling this when the dialog is not showing does nothing, so both buttons can call it
     * safely.
     */
    public void dismiss() {
        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();
    }

}
