/*
 * Builds AlertDialogs whose buttons forward clicks to a ConfirmDialogListener, creating every
 * builder from the Context passed to the constructor. Each createConfirmDialog overload adds a
 * different set of buttons. The message-only overload delegates to the resource-ID overload with
 * fixed prompt, OK and cancel strings. The static cancelAutoDismiss works on a dialog object that
 * already exists, reaching into its internal controller by reflection to swap the handler that
 * processes button messages.
 */
package com.fenvitor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvitor.R;
import com.fenvitor.handler.ButtonHandler;

import java.lang.reflect.Field;

/**
 * Dialog工具类
 */

public class DialogUtils {

    /**
     * Every AlertDialog.Builder is created from this Context, which is held for the life of this
     * object.
     */
    private Context context;

    public DialogUtils(Context context) {
        this.context = context;
    }

    /**
     * Single-button variant, so only positive() is ever called. setCancelable(true) lets the back
     * key close the dialog without any listener method firing.
     */
    public Dialog createConfirmDialog(String title, String message, String positiveTitle, final ConfirmDialogListener confirmDialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialogListener.positive();
                    }
                });
        return builder.create();
    }

    /**
     * Takes string resource IDs for the title and button labels but a plain String message. The
     * positive and negative buttons map to positive() and negative(), so neutral() is never
     * reached from this dialog.
     */
    public Dialog createConfirmDialog(int title, String message, int positiveTitle, int negativeTitle, final ConfirmDialogListener confirmDialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialogListener.positive();
                    }
                })
                .setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialogListener.negative();
                    }
                });
        return builder.create();
    }


    /**
     * Three-button variant with String labels. Each button calls its matching listener method, and
     * the dialog closes after the callback returns.
     */
    public Dialog createConfirmDialog(String title, String message, String positiveTitle, String negativeTitle,
                                      String neutralTitle, final ConfirmDialogListener confirmDialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialogListener.positive();
                    }
                })
                .setNeutralButton(neutralTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialogListener.neutral();
                    }
                })
                .setNegativeButton(negativeTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDialogListener.negative();
                    }
                });
        return builder.create();
    }


    /**
     * Shortcut for a prompt with OK and Cancel: it passes R.string.prompt, R.string.ok and
     * R.string.cancel to the resource-ID overload.
     */
    public Dialog createConfirmDialog(String message, ConfirmDialogListener confirmDialogListener) {
        return createConfirmDialog(R.string.prompt, message, R.string.ok, R.string.cancel, confirmDialogListener);
    }

    /**
     * Implementors must supply all three callbacks even when the dialog has fewer buttons. Only
     * the methods of buttons that were actually added are ever invoked.
     */
    public interface ConfirmDialogListener {

        void positive();

        void neutral();

        void negative();
    }

    /**
     * 让Dialog自动销毁的机制失效
     */
    public static void cancelAutoDismiss(Dialog dialog) {
        try {
            // getDeclaredField searches only the dialog's exact runtime class. A dialog whose
            // class does not itself declare mAlert throws NoSuchFieldException, and the method
            // returns with nothing changed.
            Field field = dialog.getClass().getDeclaredField("mAlert");
            field.setAccessible(true);

//        得到  mAlert: AlertController
            Object alertController = field.get(dialog);
            // The controller's mHandler is replaced with a ButtonHandler bound to this dialog, so
            // button messages reach that handler instead of the controller's own.
            field = alertController.getClass().getDeclaredField("mHandler");
            field.setAccessible(true);
//         给mHandler赋值为自定义的ButtonHandler 拦截并处理消息
            field.set(alertController, new ButtonHandler(dialog));
        } catch (Exception e) {
            // Any reflection failure is only printed, and the dialog keeps its normal behaviour.
            e.printStackTrace();
        }
    }
}
