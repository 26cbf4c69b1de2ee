/*
 * Shows each element of a JSON array as one RecyclerView row. A new AccountView is built for each
 * holder, and the array object at the row's position is bound to it.
 */
package rw.mobit.checkout.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;

import rw.mobit.checkout.holder.AccountHolder;
import rw.mobit.checkout.view.AccountView;

public class AccountAdapter extends RecyclerView.Adapter<AccountHolder> {

    private JSONArray accountArray;

    /**
     * Keeps the caller's array; the row count follows its length at each getItemCount call.
     */
    public AccountAdapter(JSONArray accountArray) {
        this.accountArray = accountArray;
    }

    @Override
    public AccountHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        AccountView itemView = new AccountView(context);
        return new AccountHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AccountHolder holder, int position) {
        final JSONObject accountObject = getItem(position);
        holder.bind(accountObject);
    }

    @Override
    public int getItemCount() {
        return accountArray.length();
    }

    /**
     * Returns null when the index is out of range or the element is not a JSON object, and the
     * holder is then bound with null.
     */
    private JSONObject getItem(int position) {
        JSONObject object = null;
        try {
            object = accountArray.getJSONObject(position);
        } catch (Exception e) {
        }
        return object;
    }
}
