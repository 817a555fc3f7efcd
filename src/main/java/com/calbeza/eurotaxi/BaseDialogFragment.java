/*
 * Stores a text, a button label and one action, and binds them to the views in updateViews, which
 * must run after the views are bound.
 */
package com.calbeza.eurotaxi;

import android.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog with a main text and one button. The button closes the dialog and runs the action given
 * to onConfirm. AlertDialogFragment supplies the layout, the views and the texts.
 */
public class BaseDialogFragment extends DialogFragment {
    Button alertDialogButton;
    TextView mainTextView;

    String mainText;
    String buttonText;

    /**
     * May stay null; the button then only closes the dialog.
     */
    private Runnable onConfirm;

    /**
     * The action is not kept across re-creation of the fragment.
     */
    public BaseDialogFragment onConfirm(Runnable onConfirm) {
        this.onConfirm = onConfirm;
        return this;
    }

    void updateViews() {
        mainTextView.setText(mainText);
        // Without a button text the layout's own text stays.
        if (buttonText != null) {
            alertDialogButton.setText(buttonText);
        }
        alertDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing comes first, so the dialog is closed even if the action throws.
                dismiss();
                if (onConfirm != null) {
                    onConfirm.run();
                }
            }
        });
    }
}
