/*
 * A string-to-object map that turns itself into a URL query string. Each value goes through
 * String.valueOf and UTF-8 URL encoding, pairs are joined with ampersands, and the trailing
 * ampersand is removed.
 */
package rw.mobit.checkout.web;

import android.util.Log;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.HashMap;

public class CheckoutParam extends HashMap<String,Object> implements Serializable{

    @Override
    public String toString(){
        StringBuilder parameters = new StringBuilder();
        // Pairs follow HashMap iteration order, so the order of parameters in the string is not
        // fixed.
        for(String key : this.keySet()) {
            try {
                parameters.append(key).append("=").append(URLEncoder.encode(String.valueOf(this.get(key)), "UTF-8")).append("&");
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "Error while encoding parameter: " + this.get(key));
            }
        }
        // Reversing moves the trailing ampersand to the front, where replaceFirst removes it, and
        // the second reverse restores the order: "a=1&b=2&" becomes "a=1&b=2". An empty map gives
        // an empty string.
        String reversed = parameters.reverse().toString().replaceFirst("&", "");
        return new StringBuilder(reversed).reverse().toString();
    }

}
