/*
 * Presents a popup with five choices and reports the chosen option, together with a
 * caller-supplied integer, to a listener. newInstance stores the integer in the fragment
 * arguments, and onCreateDialog reads it back when wiring the choices. Picking one vibrates
 * briefly, notifies the listener and dismisses; closing without a choice reports onDialogDismissed
 * instead.
 */
package com.briravik.smsringtones;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SaveAsDialog extends DialogFragment {

    /**
     * option runs 1 to 5 in the order ringtone, notification, alarm, contact, favorite; argInt is
     * the value passed to newInstance.
     */
    public interface DialogListener {
        void onDialogDismissed();
        void onOptionSelected(int option, int argInt);
    }

    private DialogListener listener;
    /**
     * Set before dismiss() in handleOptionSelected so that onDismiss can tell a choice from a
     * plain close.
     */
    private boolean optionSelected = false;
    private static final String ARG_INT = "argInt";

    public static SaveAsDialog newInstance(int argInt) {
        SaveAsDialog dialog = new SaveAsDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_INT, argInt);
        dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View view = getActivity().getLayoutInflater() .inflate(R.layout.custompopup, null);
        builder.setView(view);

        int argInt = getArguments().getInt(ARG_INT);

        view.findViewById(R.id.ringtone_layout).setOnClickListener(v -> {
            handleOptionSelected(1, argInt); });

        view.findViewById(R.id.notification_view).setOnClickListener(v -> {
            handleOptionSelected(2, argInt); });

        view.findViewById(R.id.alarm_view).setOnClickListener(v -> {
            handleOptionSelected(3, argInt); });

        view.findViewById(R.id.contact_view).setOnClickListener(v -> {
            handleOptionSelected(4, argInt); });

        Button btnFav = view.findViewById(R.id.btn_favorite);
        btnFav.setOnClickListener(v -> {
            handleOptionSelected(5, argInt); });

        ImageButton imgClose = view.findViewById(R.id.txtclose);
        imgClose.setOnClickListener(v -> dismiss());

        Dialog dialog = builder.create();

        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        return dialog;
    }

    /**
     * The vibration and the listener call happen only while attached to an activity; dismiss runs
     * in either case.
     */
    private void handleOptionSelected(int option, int argInt) {
        optionSelected = true;

        Activity activity = getActivity();
        if (activity != null) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A 75 ms one-shot on API 26 and above, and the older duration call below
                    // that.
                    vibrator.vibrate(VibrationEffect.createOneShot(75, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(75);
                }
            }

            if (listener != null) {
                listener.onOptionSelected(option, argInt);
            }
        }

        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // A choice already went to onOptionSelected, so onDialogDismissed fires only for the close
        // button or another dismissal.
        if (!optionSelected && listener != null) {
            listener.onDialogDismissed();
        }
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }
}
