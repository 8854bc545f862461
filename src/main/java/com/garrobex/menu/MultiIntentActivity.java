/*
 * A UI-less activity that takes a list of MenuItemDetails from its launching intent. It starts
 * each entry as a service or an activity, in list order, then finishes at once. No layout is set,
 * so the user sees nothing.
 */
package com.garrobex.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

public class MultiIntentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentThis = getIntent();
        ArrayList<MenuItemDetails> aryIntents =
                intentThis.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        if (null != aryIntents && 0 < aryIntents.size()) {

            for (MenuItemDetails mid: aryIntents) {
                boolean isService = mid.getStartAsService();
                if (isService) {
                    startService(mid.getIntent());
                } else {
                    startActivity(mid.getIntent());
                }
            }
        }

        // Reached even when the extra is missing or empty, so the activity never stays open.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
