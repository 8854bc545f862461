/*
 * Shows a screen that explains why the app needs its permissions, with one row per rationale and
 * an icon beside it. A caller builds the launch intent with buildIntent, which drops repeated
 * rationales and turns each icon into its enum name. onCreate reads both lists back from the
 * extras, checks them, and inflates one row per entry. It falls back to the app's own icon
 * whenever a name is missing, unknown or maps to no drawable. The activity finishes at once when
 * there are no rationales or when a non-empty icon list differs in length.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public class LearnMoreActivity extends Activity {

    private static String TAG = "LearnMoreActivity";

    /**
     * Both extras are string lists at matching positions: the rationale at index i is drawn with
     * the icon named at index i.
     */
    static final String EXTRA_RATIONALE_STRINGS = "com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS";
    static final String EXTRA_RATIONALE_ICONS = "com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS";

    /**
     * Each constant's name is what travels in the intent, and it is read back with valueOf.
     * APPLICATION carries 0, which onCreate treats as "use the app's own icon".
     */
    public enum LearnMoreIcon {
        APPLICATION(0),
        ACCOUNT(R.drawable.apiconcierge_account_icon),
        ATTACHMENTS(R.drawable.apiconcierge_attachments_icon),
        CALENDAR(R.drawable.apiconcierge_calendar_icon),
        CONTACTS(R.drawable.apiconcierge_contacts_icon),
        HUB(R.drawable.apiconcierge_hub_icon),
        LOCATION(R.drawable.apiconcierge_location_icon),
        NOTES(R.drawable.apiconcierge_notes_icon),
        PHONE(R.drawable.apiconcierge_phone_icon),
        STORAGE(R.drawable.apiconcierge_sd_icon),
        TASK(R.drawable.apiconcierge_task_icon),
        SMS(R.drawable.apiconcierge_text_icon);

        final Integer resourceId;

        LearnMoreIcon(Integer resId) {
            this.resourceId = resId;
        }

        Integer getResourceId() {
            return resourceId;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate() is called");

        ApplicationInfo appInfo = this.getApplicationInfo();

        Intent intent = getIntent();
        ArrayList<String> rationales = intent.getStringArrayListExtra(EXTRA_RATIONALE_STRINGS);

        // With no rationales there is nothing to show, so the screen closes before any layout is
        // set.
        if (rationales == null || rationales.size() == 0) {
            Log.e(TAG, "Missing list of rationales");
            finish();
            return;
        }

        ArrayList<String> iconNames = intent.getStringArrayListExtra(EXTRA_RATIONALE_ICONS);
        // A missing or empty icon list is not an error. It is filled with one APPLICATION name per
        // rationale, so three rationales give three APPLICATION entries and the lengths match for
        // the loop below. An empty list passed in is appended to in place.
        if (iconNames == null || iconNames.size() == 0) {
            Log.i(TAG, String.format("%s icon list supplied, defaulting to the application icon", iconNames == null ? "No" : "Empty"));
            if (iconNames == null) {
                iconNames = new ArrayList<>(rationales.size());
            }
            for (int ii = 0; ii < rationales.size(); ii++) {
                iconNames.add(LearnMoreIcon.APPLICATION.toString());
            }
        } else if (rationales.size() != iconNames.size()) {
            Log.e(TAG, String.format("Mismatch between length of supplied rationales (%d) and icons (%d)", rationales.size(), iconNames.size()));
            finish();
            return;
        }

        setContentView(R.layout.apiconcierge_learn_more_activity);

        TextView messageTextView = (TextView) findViewById(R.id.apiconcierge_learn_more_activity_message);
        // The plural form is chosen by the rationale count, and the app label is substituted into
        // it before the result is parsed as HTML.
        messageTextView.setText(Html.fromHtml(String.format(getResources().getQuantityString(R.plurals.apiconcierge_learn_more_message, rationales.size()), appInfo.loadLabel(getPackageManager()))));

        LinearLayout rationaleLayout = (LinearLayout) findViewById(R.id.apiconcierge_learn_more_activity_rationale_layout);
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        Integer appIcon = appInfo.icon;

        // Built once, outside the loop: every row's icon gets the same description, which names
        // the app.
        String rowImageContentDescription = String.format(getString(R.string.apiconcierge_learn_more_rationale_icon_content_description), getApplicationInfo().loadLabel(getPackageManager()));

        for (int ii = 0; ii < rationales.size(); ii++) {
            String rationale = rationales.get(ii);
            String iconName = iconNames.get(ii);

            Log.v(TAG, String.format("onCreate: rationale (%s), icon (%s)", rationale, iconName));

            // Starts at the app icon, so a null name, which buildIntent writes for a null icon,
            // keeps it without entering the try.
            Integer iconResource = appIcon;
            if (iconName != null) {
                try {
                    LearnMoreIcon icon = LearnMoreIcon.valueOf(iconName);
                    iconResource = icon.getResourceId();
                    // APPLICATION maps to 0, which is not a drawable, so it also falls back to the
                    // app icon.
                    if (iconResource == null || iconResource == 0) {
                        iconResource = appIcon;
                    }
                } catch (RuntimeException exception) {
                    // valueOf throws IllegalArgumentException for a name with no matching
                    // constant. Catching RuntimeException covers that case, and the row is still
                    // shown with the app icon.
                    Log.w(TAG, String.format("Supplied with invalid icon name (%s) for rationale (%s)", iconName, rationale));
                    iconResource = appIcon;
                }
            }

            View rationaleRow = layoutInflater.inflate(R.layout.apiconcierge_rationale_row, null);
            ImageView icon = (ImageView) rationaleRow.findViewById(R.id.apiconcierge_learn_more_rationale_icon);
            icon.setImageResource(iconResource);
            icon.setContentDescription(rowImageContentDescription);
            TextView text = (TextView) rationaleRow.findViewById(R.id.apiconcierge_learn_more_rationale_message);
            text.setText(rationale);

            rationaleLayout.addView(rationaleRow);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button returns to the parent activity declared for this one, within the same
            // task.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requires icons to have at least as many entries as rationales, since both are read by the
     * same index. Repeated rationales are collapsed, keeping the first appearance and the icon
     * paired with it. For example, rationales [A, B, A] with icons [CONTACTS, PHONE, SMS] give [A,
     * B] and [CONTACTS, PHONE].
     */
    public static Intent buildIntent(Context context, ArrayList<String> rationales, ArrayList<LearnMoreIcon> icons) {
        HashMap<String,LearnMoreIcon> rationaleIconMap = new LinkedHashMap<>();
        for (int ii = 0; ii < rationales.size(); ii++) {
            String rationale = rationales.get(ii);
            LearnMoreIcon icon = icons.get(ii);
            // Checking containsKey rather than checking for null keeps the first pairing even when
            // its icon is null, so a later non-null icon for the same text is ignored.
            if (!rationaleIconMap.containsKey(rationale)) {
                rationaleIconMap.put(rationale, icon);
            }
        }
        
        // LinkedHashSet removes duplicates while keeping first-seen order, which matches the
        // insertion order of the map above.
        HashSet<String> rationaleSet = new LinkedHashSet<>(rationales);
        ArrayList<String> useRationales = new ArrayList<>(rationaleSet);
        ArrayList<String> iconNames = new ArrayList<>(useRationales.size());
        for (String rationale : useRationales) {
            LearnMoreIcon icon = rationaleIconMap.get(rationale);
            // A null icon is sent as a null name, which onCreate maps to the app icon.
            String iconName = icon != null
                ? icon.toString()
                : null;
            iconNames.add(iconName);
            Log.v(TAG, String.format("buildIntent: rationale (%s), icon (%s)", rationale, iconName));
        }

        Intent learnMoreIntent = new Intent(context, LearnMoreActivity.class);
        learnMoreIntent.putStringArrayListExtra(EXTRA_RATIONALE_STRINGS, useRationales);
        learnMoreIntent.putStringArrayListExtra(EXTRA_RATIONALE_ICONS, iconNames);
        return learnMoreIntent;
    }
}
