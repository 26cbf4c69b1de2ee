/*
 * Shows a message in the base dialog's body while work is running. Unlike MessageDialog,
 * onInitiate always replaces the body, and a null message shows as empty text.
 */
package rw.mobit.checkout.dialog;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import rw.mobit.checkout.R;

public class ProgressDialog extends BaseDialog {

    private TextView textView;
    private String message;

    @Override
    protected void onInitiate() {
        super.onInitiate();
        // Inflated without a parent, so its full-width, wrap-height params are set by hand.
        ViewGroup view = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_progress, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView = (TextView) view.findViewById(R.id.dialog_progress_message);
        textView.setText(getMessage());
        // Added after the text is set, so the body shows the message straight away.
        setContentView(view);
    }

    private String getMessage() {
        return message;
    }

    public ProgressDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    private TextView getMessageTextView() {
        return (TextView) getRootView().findViewById(R.id.dialog_progress_message);
    }
}
