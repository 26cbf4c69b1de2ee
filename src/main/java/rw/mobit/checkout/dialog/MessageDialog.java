/*
 * Adds a text message to the base dialog's body. The message is set before showing, and onInitiate
 * puts it into an inflated message layout only when it is not null.
 */
package rw.mobit.checkout.dialog;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import rw.mobit.checkout.R;

public class MessageDialog extends BaseDialog {

    private String message;

    @Override
    protected void onInitiate() {
        super.onInitiate();
        // Inflated without a parent, so the layout params are set here, giving full width and
        // wrapped height.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_message, null);
        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        // With no message the inflated view is dropped and the body keeps its layout state.
        if (getMessage() != null) {
            setContentView(viewGroup);
            getMessageTextView().setText(getMessage());
        }
    }

    private String getMessage() {
        return message;
    }

    public MessageDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    private TextView getMessageTextView() {
        // Found through rootView because setContentView placed the message layout inside the body.
        return (TextView) getRootView().findViewById(R.id.dialog_message_body);
    }
}
