/*
 * Hosts FeesStatusFragment as the whole content view and stores the currency string in a static
 * field each time the activity is created.
 */
package com.cyvaren.app.parent.menu.items.fee;

import android.app.Activity;
import android.os.Bundle;

import com.cyvaren.app.R;

public class PayActivity extends Activity {
    public static String currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currency = getString(R.string.currency);
        // On recreation the fragment manager restores the existing fragment, so adding only on a
        // fresh start avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FeesStatusFragment()).commit();
        }
    }
}
