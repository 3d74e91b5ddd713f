/*
 * Shows an end-of-order dialog where the customer picks a 1–5 star rating, types a comment and,
 * for some payment types, picks a tip, then sends all of it with DriverStarBackTask. The star and
 * tip click listeners write the instance fields STAR and TIPS, and the send listener reads them,
 * so they share state only through those two fields. Which tip buttons appear depends on the
 * utils.TIP_0..TIP_4 strings. The whole tip row is hidden when UDetails reports pay type 0 or 1.
 */
package beep.az.client.Mapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import beep.az.client.Details.UDetails;
import beep.az.client.R;
import beep.az.client.utils;

/**
 * One object can show the dialog more than once, and each dialog reads and writes the same STAR
 * and TIPS fields.
 */
public class OrderEndDriverStar {

    /**
     * Stays 0 until a star is tapped, so sending without tapping a star sends "0". showDialog does
     * not reset it, so a second dialog from the same object starts with the previous rating.
     */
    int STAR=0;
    /**
     * Holds the exact text of the selected tip view, or "0" when no tip or the first tip view is
     * chosen. It is sent to the server unchanged.
     */
    String TIPS="0";
    /**
     * Static, so every call to showDialog on any instance overwrites the value that all instances
     * share.
     */
    public static UDetails uDetails;
    /**
     * order_id is not checked here and is passed as the second argument to DriverStarBackTask.
     */
    public void showDialog(final Activity activity, final String order_id) {

        // Must run before the pay-type check further down, which reads uDetails.
        uDetails=UDetails.getInstance(activity);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so back or a tap outside closes the dialog without sending anything.
        dialog.setCancelable(true);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.sifarish_bitdi_dialog);

        final ImageView img_star_1 = dialog.findViewById(R.id.img_star_1);
        final ImageView img_star_2 = dialog.findViewById(R.id.img_star_2);
        final ImageView img_star_3 = dialog.findViewById(R.id.img_star_3);
        final ImageView img_star_4 = dialog.findViewById(R.id.img_star_4);
        final ImageView img_star_5 = dialog.findViewById(R.id.img_star_5);

        final EditText star_desctiption = dialog.findViewById(R.id.star_desctiption);
        final TextView  sendDriverStar = dialog.findViewById(R.id.txt_send_driver_star);

        final LinearLayout layout = dialog.findViewById(R.id.lin_tips);
        final TextView txt_tip_0 = dialog.findViewById(R.id.txt_tip_0);
        final TextView txt_tip_1 = dialog.findViewById(R.id.txt_tip_1);
        final TextView txt_tip_2 = dialog.findViewById(R.id.txt_tip_2);
        final TextView txt_tip_3 = dialog.findViewById(R.id.txt_tip_3);
        final TextView txt_tip_4 = dialog.findViewById(R.id.txt_tip_4);

        // Only a non-empty TIP_0 makes the tip row container visible; TIP_1..TIP_4 only show their
        // own button. These checks call equals on the utils values, so each must be non-null.
        if(!utils.TIP_0.equals("")){
            layout.setVisibility(View.VISIBLE);
            txt_tip_0.setVisibility(View.VISIBLE);
            txt_tip_0.setText(utils.TIP_0);
        }
        if(!utils.TIP_1.equals("")){
            txt_tip_1.setVisibility(View.VISIBLE);
            txt_tip_1.setText(utils.TIP_1);
        }
        if(!utils.TIP_2.equals("")){
            txt_tip_2.setVisibility(View.VISIBLE);
            txt_tip_2.setText(utils.TIP_2);
        }
        if(!utils.TIP_3.equals("")){
            txt_tip_3.setVisibility(View.VISIBLE);
            txt_tip_3.setText(utils.TIP_3);
        }
        if(!utils.TIP_4.equals("")){
            txt_tip_4.setVisibility(View.VISIBLE);
            txt_tip_4.setText(utils.TIP_4);
        }


        // Runs after the visibility steps above, so pay types 0 and 1 always hide the tip row,
        // even when tip texts are set.
        if(uDetails.getPayType()==1||uDetails.getPayType()==0){
            layout.setVisibility(View.GONE);
        }


        txt_tip_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the literal "0" rather than the text of txt_tip_0, unlike the other four
                // tip buttons.
                TIPS="0";

                // Each tip listener gives the bordered background to its own view and the default
                // background to the other four, so exactly one tip looks selected.
                txt_tip_0.setBackgroundResource(R.drawable.tips_backround_border);
                txt_tip_1.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_2.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_3.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_4.setBackgroundResource(R.drawable.tips_background_defoult);
            }
        });
        txt_tip_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes whatever text the button shows; if utils.TIP_1 was "2", TIPS becomes "2".
                TIPS=txt_tip_1.getText().toString();

                txt_tip_0.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_1.setBackgroundResource(R.drawable.tips_backround_border);
                txt_tip_2.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_3.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_4.setBackgroundResource(R.drawable.tips_background_defoult);
            }
        });

        txt_tip_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TIPS=txt_tip_2.getText().toString();

                txt_tip_0.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_1.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_2.setBackgroundResource(R.drawable.tips_backround_border);
                txt_tip_3.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_4.setBackgroundResource(R.drawable.tips_background_defoult);
            }
        });
        txt_tip_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TIPS=txt_tip_3.getText().toString();

                txt_tip_0.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_1.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_2.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_3.setBackgroundResource(R.drawable.tips_backround_border);
                txt_tip_4.setBackgroundResource(R.drawable.tips_background_defoult);
            }
        });

        txt_tip_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TIPS=txt_tip_4.getText().toString();

                txt_tip_0.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_1.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_2.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_3.setBackgroundResource(R.drawable.tips_background_defoult);
                txt_tip_4.setBackgroundResource(R.drawable.tips_backround_border);
            }
        });





        img_star_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping star n sets STAR to n, fills stars 1..n and outlines the rest; tapping
                // the third star gives STAR=3 with stars 1–3 filled and 4–5 outlined.
                STAR=1;

                img_star_1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
                img_star_3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
                img_star_4.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.round_star_outline_black_36));
                img_star_5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
            }
        });
        img_star_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STAR=2;

                img_star_1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
                img_star_4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
                img_star_5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
            }
        });
        img_star_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STAR=3;

                img_star_1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
                img_star_5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
            }
        });
        img_star_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STAR=4;

                img_star_1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_outline_black_36));
            }
        });
        img_star_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STAR=5;

                img_star_1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
                img_star_5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.round_star_black_36));
            }
        });


        sendDriverStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arguments in order: the action "star", the order id, the rating as a string, the
                // comment text (possibly empty) and the tip string.
                new DriverStarBackTask(activity).execute("star",order_id,String.valueOf(STAR),star_desctiption.getText().toString(),TIPS);
                // The thank-you toast appears right away, before the task finishes and whatever
                // its outcome.
                Toast.makeText(activity, "Təşəkkür edirik.", Toast.LENGTH_SHORT).show();
                // The dialog closes in the same tap, so the rating cannot be sent twice from one
                // dialog.
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
