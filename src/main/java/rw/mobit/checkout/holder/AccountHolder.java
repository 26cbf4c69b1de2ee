package rw.mobit.checkout.holder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import rw.mobit.checkout.view.AccountView;

import static rw.mobit.checkout.util.CheckoutUtil.ACCOUNT_ICON_URL;
import static rw.mobit.checkout.util.CheckoutUtil.ACCOUNT_NUMBER;
import static rw.mobit.checkout.util.CheckoutUtil.STAFF;
import static rw.mobit.checkout.util.CheckoutUtil.STAFF_FIRST_NAME;
import static rw.mobit.checkout.util.CheckoutUtil.STAFF_LAST_NAME;

public class AccountHolder extends RecyclerView.ViewHolder {

    private AccountView accountView;

    public AccountHolder(AccountView itemView) {
        super(itemView);
        this.accountView = itemView;
    }

    /**
     * Reads the STAFF names, ACCOUNT_NUMBER and ACCOUNT_ICON_URL in that order. If a key is
     * missing, only a log entry is written, and the later fields stay cleared.
     */
    public void bind(JSONObject jsonObject){
        // A recycled row is cleared first, so it never shows the previous account.
        accountView.setHolder(null);
        accountView.setNumber(null);
        accountView.loadAccountIcon(null);
        try{
            JSONObject accountStaff = jsonObject.getJSONObject(STAFF);
            // Holder text is first name, a space, then last name, e.g. "A B".
            accountView.setHolder(TextUtils.concat(
                    accountStaff.getString(STAFF_FIRST_NAME),
                    " ",
                    accountStaff.getString(STAFF_LAST_NAME)
            ));
            accountView.setNumber(jsonObject.getString(ACCOUNT_NUMBER));
            accountView.loadAccountIcon(jsonObject.getString(ACCOUNT_ICON_URL));
        } catch (Exception e) {
            Log.e(getClass().getCanonicalName(), "Error while parsing JSON object", e);
        }
    }

}
