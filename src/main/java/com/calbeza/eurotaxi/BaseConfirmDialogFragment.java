/*
 * Holds the texts and the two actions of a confirm dialog and wires them to the buttons in
 * updateViews, which needs the views bound first. Each button dismisses the dialog before running
 * its action, and the dismiss button and a cancel both go through runOnCancel, so the cancel
 * action has one place to change.
 */
package com.calbeza.eurotaxi;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog with a main text, a confirm button and a dismiss button. Confirm runs the onUpdate
 * action; dismiss, like cancelling the dialog, runs the onCancel action. ConfirmDialogFragment
 * supplies the layout, the views and the texts. The actions are not kept across re-creation, so
 * the owner sets them again (LoginActivity.onCreate does).
 */
public class BaseConfirmDialogFragment extends DialogFragment {
    Button confirmButton;
    Button dismissButton;
    TextView mainTextView;

    String mainText;
    String dismissButtonText;
    String confirmButtonText;

    private Runnable onUpdate;
    private Runnable onCancel;

    public BaseConfirmDialogFragment setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    public BaseConfirmDialogFragment setOnCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    void updateViews() {
        mainTextView.setText(mainText);
        // Without a button text the layout's own text stays.
        if (confirmButtonText != null) {
            confirmButton.setText(confirmButtonText);
        }
        if (dismissButtonText != null) {
            dismissButton.setText(dismissButtonText);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the action, so an action that throws still leaves the dialog
                // closed.
                dismiss();
                if (onUpdate != null) {
                    onUpdate.run();
                }
            }
        });
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // dismiss() does not trigger onCancel, so the cancel action is run here explicitly
                // and runs once per click.
                runOnCancel();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached by a back press or an outside touch while the dialog is cancelable.
        runOnCancel();
    }

    private void runOnCancel() {
        if (onCancel != null) {
            onCancel.run();
        }
    }
}
