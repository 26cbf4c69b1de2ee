/*
 * When CheckoutActivity calls onAllow, starts SplashActivity and then finishes this activity and
 * those below it in the task, using ActivityCompat before Jelly Bean.
 */
package rw.mobit.gushimisha_agakiza;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import rw.mobit.checkout.CheckoutActivity;

public class GushimishaCheckoutActivity extends CheckoutActivity {
    @Override
    protected void onAllow() {
        startActivity(new Intent(this,SplashActivity.class));
        //Compatibility issue
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN)
            finishAffinity();
        else
            ActivityCompat.finishAffinity(GushimishaCheckoutActivity.this);
    }
}
