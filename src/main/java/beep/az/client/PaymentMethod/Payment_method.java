/*
 * A fragment where the user picks the pay type: cashback balance (0), cash (1) or saved bank card
 * (2). onCreateView binds the widgets, attaches click handlers, and finally calls GET_PAYMENT to
 * show the stored pay type and the saved card. Each selection runs DEFOULT_PAYMENT_METHOD first,
 * which updates the checkmark and UDetails locally. UPDATE_PAYMENT then sends the choice to the
 * server in a background task, and a confirmation alert follows. Deleting a card takes two steps,
 * the delete icon and then a confirm row, while choosing card with no card saved opens
 * ViewDialogPayment.
 */
package beep.az.client.PaymentMethod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import beep.az.client.Details.UDetails;
import beep.az.client.Mapp.Mapp;
import beep.az.client.Mapp.UpdatePaymentTypeBackTask;
import beep.az.client.PromoAksiya.EnterPromoCode;
import beep.az.client.PromoAksiya.Promo;
import beep.az.client.R;

public class Payment_method extends Fragment {
    Context context;

    /**
     * These widget fields are public static, so other classes can reach them directly. Each
     * onCreateView overwrites them with the widgets of the newest inflated layout.
     */
    public static TextView txt_method_balance, txt_cash,txt_card_num, txt_delete_pay_card, txt_cancell_delete_pay_card, txt_pay_card_cashback;
    public static ImageView img_cash, img_card, img_back, img_balance_iconn, img_delete, img_cashback_check, img_cash_check, img_plastik_card_check;
    public static LinearLayout lin_balance, lin_promo_aksiya, lin_credit_card_1, lin_delete_paycard;
    FrameLayout frame_promo_code, frame_lin_card_num, frame_lin_cash, frame_lin_balance, frame_promo_aksiya;

    public static UDetails uDetails;

    Mapp mappage;
    PaymentFailed paymentFailed;

    /**
     * Starts at 0 and is set to 1 by the delete icon. The confirm button deletes only when it is
     * 1, so confirming without first pressing the icon just hides the row.
     */
    int delete_card_type = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_method, container, false);
        // The hosting activity is kept as the context for the dialogs, toasts, UDetails and
        // background tasks created later.
        context = getActivity();
        mappage = new Mapp();
        paymentFailed = new PaymentFailed();
        uDetails = UDetails.getInstance(context);
        lin_balance = view.findViewById(R.id.lin_balance);
        lin_promo_aksiya = view.findViewById(R.id.lin_promo_aksiya);
        lin_delete_paycard = view.findViewById(R.id.lin_delete_paycard);
        lin_credit_card_1 = view.findViewById(R.id.lin_credit_card_1);
        txt_pay_card_cashback = view.findViewById(R.id.txt_pay_card_cashback);
        txt_method_balance = view.findViewById(R.id.txt_method_balance);
        txt_cash = view.findViewById(R.id.txt_cash);
        txt_card_num = view.findViewById(R.id.txt_card_num);
        txt_delete_pay_card = view.findViewById(R.id.txt_delete_pay_card);
        txt_cancell_delete_pay_card = view.findViewById(R.id.txt_cancell_delete_pay_card);

        frame_lin_card_num = view.findViewById(R.id.frame_lin_card_num);
        frame_lin_cash = view.findViewById(R.id.frame_lin_cash);
        frame_lin_balance = view.findViewById(R.id.frame_lin_balance);
        frame_promo_code = view.findViewById(R.id.frame_promo_code);
        frame_promo_aksiya = view.findViewById(R.id.frame_promo_aksiya);

        img_balance_iconn = view.findViewById(R.id.img_balance_iconn);
        img_delete = view.findViewById(R.id.img_delete);
        img_cashback_check = view.findViewById(R.id.img_cashback_check);
        img_cash_check = view.findViewById(R.id.img_cash_check);
        img_plastik_card_check = view.findViewById(R.id.img_plastik_card_check);

        // A promo flag of exactly 1 shows the promo and cashback-balance rows; any other value
        // hides them. The balance and promo-code click handlers check the same flag, so hidden
        // rows also do nothing.
        if (uDetails.getPromoAksiya() == 1) {
            lin_promo_aksiya.setVisibility(View.VISIBLE);
            lin_balance.setVisibility(View.VISIBLE);

        } else {
            lin_promo_aksiya.setVisibility(View.GONE);
            lin_balance.setVisibility(View.GONE);

        }

        img_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete_card_type = 1;
                lin_delete_paycard.setVisibility(View.VISIBLE);
            }
        });

        txt_delete_pay_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delete_card_type == 1) {
                    // The id comes from UDetails rather than from the view. The confirm row is
                    // hidden afterwards whether or not a delete was sent.
                    DELETE_PAYMENT(uDetails.getPaymentCardId());
                }
                lin_delete_paycard.setVisibility(View.GONE);
            }
        });
        txt_cancell_delete_pay_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lin_delete_paycard.setVisibility(View.GONE);
            }
        });

        frame_promo_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uDetails.getPromoAksiya() == 1) {
                    //Code aksiya

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EnterPromoCode.class);
                    startActivity(intent);
                }
            }
        });

        img_cash = view.findViewById(R.id.img_cash);
        img_card = view.findViewById(R.id.img_card);

        // The same balance string is shown in both the balance row and the card cashback label,
        // with the manat sign appended.
        txt_method_balance.setText(uDetails.getUBalance() +" ₼");
        txt_pay_card_cashback.setText(uDetails.getUBalance() + " ₼");


        frame_lin_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (uDetails.getPromoAksiya() == 1) {
                    // The stored balance is a string and is parsed before it is compared with the
                    // minimum. For example, balance "3.50" with a minimum of 2 selects cashback,
                    // while "1.00" only shows the insufficient-balance toast and leaves the pay
                    // type unchanged.
                    if (Double.parseDouble(uDetails.getUBalance()) >= uDetails.getUMinimumBalance()) {
                        DEFOULT_PAYMENT_METHOD(0);
                        UPDATE_PAYMENT(0);

                        MessagePaymentType(context.getResources().getString(R.string.selected_payment_message_cashback));
                    } else {
                        Toast.makeText(context, "CashBack balansınız yetərli deyil.", Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
        frame_lin_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DEFOULT_PAYMENT_METHOD(1);
                UPDATE_PAYMENT(1);

                MessagePaymentType(context.getResources().getString(R.string.selected_payment_message_cash));

            }
        });

        frame_lin_card_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty card number means no card is saved, so the registration dialog opens
                // instead of a selection.
                if (uDetails.getPaymentCardNum().equals("")) {
                    new ViewDialogPayment().showDialog();
                } else {

                    // A nonzero failed-payment id blocks switching to card. The PaymentFailed
                    // dialog is shown instead, with the outstanding amount and the user id.
                    if (uDetails.getFailedPaymentId() != 0){

                        paymentFailed.showDialog(context, uDetails.getFailedPaymentAmount() + " ₼", String.valueOf(uDetails.getUId()));

                    }else {

                        DEFOULT_PAYMENT_METHOD(2);
                        UPDATE_PAYMENT(2);
                        MessagePaymentType(context.getResources().getString(R.string.selected_payment_message_bank_kard));
                    }


                }
            }
        });

        frame_promo_aksiya.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(getActivity(), Promo.class);
                startActivity(intent);
            }
        });
        // This must run after all the views above are bound, because it touches the checkmarks,
        // the delete icon and the card row.
        GET_PAYMENT();

        return view;
    }

    /**
     * Shows a cancelable alert with the given text; its only button, OK, simply cancels the alert.
     */
    public void MessagePaymentType(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Diqqət !");
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies the stored pay type onto the checkmarks. A value outside 0–2 matches no case, so the
     * checkmarks stay as the layout inflated them. Any exception is printed and swallowed, which
     * can leave the card row below unchanged.
     */
    public void GET_PAYMENT() {
        try {
            int pay_type = uDetails.getPayType();
            switch (pay_type) {
                case 0:
                    DEFOULT_PAYMENT_METHOD(0);
                    break;
                case 1:
                    DEFOULT_PAYMENT_METHOD(1);
                    break;
                case 2:
                    DEFOULT_PAYMENT_METHOD(2);
                    break;
            }

            // The delete icon and card row show only while a card is saved.
            if (!uDetails.getPaymentCardNum().equals("")) {
                img_delete.setVisibility(View.VISIBLE);
                txt_card_num.setText(uDetails.getPaymentCardNum());
                lin_credit_card_1.setVisibility(View.VISIBLE);
            } else {
                img_delete.setVisibility(View.GONE);
                lin_credit_card_1.setVisibility(View.GONE);
                txt_card_num.setText(R.string.plastik_kart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void DELETE_PAYMENT(int id) {
        // The id is passed twice: once in the task's id field and once as the second execute
        // argument.
        DeletePaymentTypeBackTask task = new DeletePaymentTypeBackTask(getActivity());
        task.id = String.valueOf(id);
        task.execute("delete_pay_card", String.valueOf(id));
    }
    public void UPDATE_PAYMENT(int pay_type) {
        UpdatePaymentTypeBackTask task = new UpdatePaymentTypeBackTask(getActivity());
        // Sends "register", the user id and the pay type. How the server reply is handled is up to
        // UpdatePaymentTypeBackTask.
        task.execute("register", String.valueOf(uDetails.getUId()), String.valueOf(pay_type));
    }

    /**
     * Shows the check of the given pay type. All checkmarks are hidden first, so at most one is
     * ever visible. The value is saved to UDetails only for 0, 1 or 2.
     */
    public void DEFOULT_PAYMENT_METHOD(int pay_type) {
        // Exceptions are printed and swallowed here, so a click handler still goes on to
        // UPDATE_PAYMENT and the alert even if this step fails. When GET_PAYMENT calls this
        // method, setPayType writes back the value it just read.
        try {
            img_cashback_check.setVisibility(View.GONE);
            img_cash_check.setVisibility(View.GONE);
            img_plastik_card_check.setVisibility(View.GONE);
            switch (pay_type) {
                case 0:
                    img_cashback_check.setVisibility(View.VISIBLE);
                    uDetails.setPayType(pay_type);

                    break;
                case 1:
                    img_cash_check.setVisibility(View.VISIBLE);
                    uDetails.setPayType(pay_type);

                    break;

                case 2:
                    img_plastik_card_check.setVisibility(View.VISIBLE);
                    uDetails.setPayType(pay_type);

                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An inner, non-static class, so it uses the enclosing fragment's getActivity(), context and
     * uDetails.
     */
    public class ViewDialogPayment {

        public void showDialog() {

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            // The transparent window background lets the layout's own background show without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.home_work_dialog);

            ImageView img_home_work_dialog = dialog.findViewById(R.id.img_home_work_dialog);
            TextView txt_message = dialog.findViewById(R.id.txt_message);
            TextView txt_bashliq = dialog.findViewById(R.id.txt_bashliq);
            TextView txt_ok = dialog.findViewById(R.id.txt_ok);

            img_home_work_dialog.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.plastic_card));
            txt_message.setText(R.string.pay_card_text);
            txt_bashliq.setText(R.string.pay_card);
            txt_ok.setText("OK");

            txt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OK starts a CardSaveBackTask with "register" and the user id, then closes
                    // the dialog. Dismissing the dialog any other way, since it is cancelable,
                    // starts nothing.
                    CardSaveBackTask cardSaveBackTask = new CardSaveBackTask(context);
                    cardSaveBackTask.execute("register", String.valueOf(uDetails.getUId()));
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
