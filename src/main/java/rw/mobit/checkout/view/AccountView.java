/*
 * A list row that inflates the account layout and shows a holder name, an account number and an
 * icon. AccountHolder clears and fills it through the three setters. loadAccountIcon fetches the
 * image with Picasso and paints it into the icon view through a Target kept in a field; the
 * launcher icon shows while loading and when loading fails.
 */
package rw.mobit.checkout.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rw.mobit.checkout.R;

public class AccountView extends LinearLayout {

    private ImageView iconView;
    private TextView holderView;
    private TextView numberView;
    // Picasso keeps targets only weakly, so the row holds its icon target.
    private Target iconTarget;

    public AccountView(Context context) {
        super(context);
        initialize();
    }

    private void initialize(){
        LayoutInflater.from(getContext()).inflate(R.layout.account_view, this);
        // Rows take the full parent width and only the height their content needs.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        iconView = (ImageView) findViewById(R.id.account_view_icon);
        numberView = (TextView) findViewById(R.id.account_view_number);
        holderView = (TextView) findViewById(R.id.account_view_holder);
    }

    public void setHolder(CharSequence holder){
        holderView.setText(holder);
    }

    public void setNumber(String number){
        numberView.setText(number);
    }

    public void loadAccountIcon(String iconUrl){
        Picasso.with(getContext())
                .load(iconUrl)
                .into(iconTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        iconView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        iconView.setImageResource(R.mipmap.ic_checkout_launcher);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // The launcher icon stays visible until the new bitmap arrives, so a
                        // recycled row does not keep the old account's icon.
                        iconView.setImageResource(R.mipmap.ic_checkout_launcher);
                    }
                });
    }

}
