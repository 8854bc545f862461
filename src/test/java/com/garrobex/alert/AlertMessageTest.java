/*
 * Checks AlertMessage in two ways. Building an alert and sending it from the application yields
 * exactly one broadcast to the hub receiver, with each builder field carried as an extra. An alert
 * also survives a Parcel round trip with equals and hashCode intact. Robolectric's shadow of the
 * application records the broadcasts, so the test can read them back.
 */
package com.garrobex.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** An in-line alert is broadcast to the hub in each profile. */
@RunWith(RobolectricTestRunner.class)
public class AlertMessageTest {
    /**
     * Robolectric's application for this test; its shadow collects every broadcast sent through
     * it, which the first test inspects.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void alertIsBroadcastToTheHub() {
        // Each setter here maps to one extra checked below (type, message, info_icon,
        // notificationAccessAlert), while package_name comes from the context passed to
        // sendAlertMessage.
        new AlertMessage.Builder().setType(AlertMessage.AlertMode.HIGH_PRIORITY).setMessage("Sync failed")
                .setInfoIconResourceString("ic_warning").setIsNotificationAccessAlert(true).build()
                .sendAlertMessage(mApp);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals("com.garrobex.hub.ui.IN_LINE_ALERT", intent.getAction());
        assertEquals("com.garrobex.hub.ui.HubBroadcastReceiver", intent.getComponent().getClassName());
        assertEquals(AlertMessage.AlertMode.HIGH_PRIORITY, intent.getSerializableExtra("type"));
        assertEquals("Sync failed", intent.getCharSequenceExtra("message").toString());
        assertEquals("ic_warning", intent.getStringExtra("info_icon"));
        assertEquals(mApp.getPackageName(), intent.getStringExtra("package_name"));
        assertTrue(intent.getBooleanExtra("notificationAccessAlert", false));
    }

    @Test
    public void alertsParcelAndCompareByModeAndMessage() {
        AlertMessage alert = new AlertMessage.Builder().setType(AlertMessage.AlertMode.COACH_MARK).setMessage("Swipe").build();
        Parcel parcel = Parcel.obtain();
        alert.writeToParcel(parcel, 0);
        // The parcel must be rewound to its start before reading, or createFromParcel would begin
        // after the written data.
        parcel.setDataPosition(0);
        AlertMessage copy = AlertMessage.CREATOR.createFromParcel(parcel);
        assertEquals(alert, copy);
        assertEquals(alert.hashCode(), copy.hashCode());
        // An alert with the same message but no type set is not equal, so the mode takes part in
        // equality.
        assertFalse(alert.equals(new AlertMessage.Builder().setMessage("Swipe").build()));
        try {
            // An empty message is refused by the setter itself, before build is ever reached.
            new AlertMessage.Builder().setMessage("");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
