/*
 * A full-width, frameless dialog fragment with an optional title, a body and up to two buttons.
 * Callers set the title, button texts and listeners through chained setters before showing it.
 * Once the view exists, onViewCreated calls onInitiate, which shows the header and footer only for
 * values that are set. Subclasses override onInitiate to put their own view into the body through
 * setContentView, and the base onInitiate always ends by making the dialog non-cancelable.
 */
package rw.mobit.checkout.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.Serializable;

import rw.mobit.checkout.R;

public class BaseDialog extends DialogFragment implements Serializable {

    /**
     * A null title or button text leaves that part of the layout as inflated.
     */
    private String title;
    private String negativeAction;
    private String positiveAction;

    private OnClickListener onClickListenerNegative;
    private OnClickListener onClickListenerPositive;

    /**
     * Set in onCreateView; every view finder below searches it, so they only work after that call.
     */
    private ViewGroup rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar has to be removed here, before the dialog receives its content view, or
        // the window rejects the request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // Sized in onStart because the window exists by then: full width, with height wrapping the
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_base, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Values are applied only once, here, so setters called after the dialog is shown do not
        // change what is on screen.
        onInitiate();
    }

    protected void onInitiate() {
        if (getTitle() != null) {
            getHeaderView().setVisibility(View.VISIBLE);
            getTitleLabel().setText(title);
        }

        // The footer appears if either button has text; a button with no text stays as inflated.
        if (getNegativeAction() != null) {
            getFooterView().setVisibility(View.VISIBLE);
            getNegativeButton().setVisibility(View.VISIBLE);
            getNegativeLabel().setText(getNegativeAction());
            getNegativeButton().setOnClickListener(getOnClickListenerNegative());
        }

        if (getPositiveAction() != null) {
            getFooterView().setVisibility(View.VISIBLE);
            getPositiveButton().setVisibility(View.VISIBLE);
            getPositiveLabel().setText(getPositiveAction());
            getPositiveButton().setOnClickListener(getOnClickListenerPositive());
        }
        // Back presses and outside touches no longer close the dialog, so the button listeners
        // must call dismiss themselves.
        setCancelable(false);
    }

    /**
     * Replaces whatever the body holds with the given view and makes the body visible.
     */
    protected BaseDialog setContentView(View view) {
        getBodyView().setVisibility(View.VISIBLE);
        getBodyView().removeAllViews();
        getBodyView().addView(view);
        return this;
    }

    public BaseDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Returns BaseDialog, so in a chain any subclass setter such as setMessage must come before
     * this one.
     */
    public BaseDialog setNegativeButton(String action, OnClickListener onClickListener) {
        setNegativeAction(action);
        setOnClickListenerNegative(onClickListener);
        return this;
    }

    public BaseDialog setPositiveButton(String action, OnClickListener onClickListener) {
        setPositiveAction(action);
        setOnClickListenerPositive(onClickListener);
        return this;
    }

    protected ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Each finder searches rootView by id on every call rather than caching the result.
     */
    private View getHeaderView() {
        return getRootView().findViewById(R.id.fragment_dialog_base_header);
    }

    protected ViewGroup getBodyView() {
        return (ViewGroup) getRootView().findViewById(R.id.fragment_dialog_base_body);
    }

    private View getFooterView() {
        return getRootView().findViewById(R.id.fragment_dialog_base_footer);
    }

    private View getNegativeButton() {
        return getRootView().findViewById(R.id.fragment_dialog_base_negative_button);
    }

    private View getPositiveButton() {
        return getRootView().findViewById(R.id.fragment_dialog_base_positive_button);
    }

    private TextView getTitleLabel() {
        return (TextView) getRootView().findViewById(R.id.fragment_dialog_base_title);
    }

    private TextView getNegativeLabel() {
        return (TextView) getRootView().findViewById(R.id.fragment_dialog_base_negative_label);
    }

    private TextView getPositiveLabel() {
        return (TextView) getRootView().findViewById(R.id.fragment_dialog_base_positive_label);
    }

    private String getTitle() {
        return title;
    }

    private String getNegativeAction() {
        return negativeAction;
    }

    private void setNegativeAction(String negativeAction) {
        this.negativeAction = negativeAction;
    }

    private String getPositiveAction() {
        return positiveAction;
    }

    private void setPositiveAction(String positiveAction) {
        this.positiveAction = positiveAction;
    }

    private OnClickListener getOnClickListenerNegative() {
        return onClickListenerNegative;
    }

    private void setOnClickListenerNegative(OnClickListener onClickListenerNegative) {
        this.onClickListenerNegative = onClickListenerNegative;
    }

    private OnClickListener getOnClickListenerPositive() {
        return onClickListenerPositive;
    }

    private void setOnClickListenerPositive(OnClickListener onClickListenerPositive) {
        this.onClickListenerPositive = onClickListenerPositive;
    }
}
