/*
 * Drives DDT's send paths and DiagnosticServiceManager's calls against DiagnosticServiceStub, then
 * reads what it recorded for each event: type, details, creator package, commands, appended data,
 * logs and files. setUp installs the stub and calls DDT.init before each test, and tearDown calls
 * DDT.shutdown. Telemetry sends depend on the consent setting that consent writes, while
 * diagnostics sends depend on the enabled parameter and on the event's shape. Results come back as
 * DDTError values, and NO_ERROR carries the new event id in its description.
 */
package com.garrobex.ddt.uapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.garrobex.ddt.DiagnosticServiceManager;
import com.garrobex.ddt.config.ConfigurationUtils;
import com.garrobex.ddt.telemetry.ActivityEndEventBuilder;
import com.garrobex.ddt.telemetry.ActivityPauseEventBuilder;
import com.garrobex.ddt.telemetry.ActivityStartEventBuilder;
import com.garrobex.ddt.telemetry.ClientInfo;
import com.garrobex.ddt.telemetry.CustomEventBuilder;
import com.garrobex.ddt.telemetry.EventBuilder;
import com.garrobex.ddt.telemetry.SessionEndEventBuilder;
import com.garrobex.ddt.telemetry.SessionStartEventBuilder;
import com.garrobex.ddt.telemetry.StructuredEventBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ddt.DiagnosticServiceStub;
import stubs.ddt.TokenServiceStub;

/** Diagnostics and telemetry events sent through DDT and DiagnosticServiceManager reach the diagnostics service. */
@RunWith(RobolectricTestRunner.class)
public class DDTTest {
    private static final String CMDS = "[\"string://note.txt/hello\"]";
    private static final ClientInfo CLIENT = new ClientInfo("edge", "1.0");

    private Application mApp;
    private DiagnosticServiceStub mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mService = DiagnosticServiceStub.install();
        assertTrue(DDT.init(mApp));
    }

    @After
    public void tearDown() {
        DDT.shutdown();
    }

    private void consent() {
        // Grants telemetry consent through the secure setting;
        // structuredTelemetryEventNeedsConsent shows that a send is refused until this runs.
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent", 1);
    }

    @Test
    public void diagnosticsEventAndItsAttachmentReachTheService() throws Exception {
        // Details are passed as an ArrayList of four entries; eventsOfNoKnownKindAreRefused shows
        // that an Arrays.asList list set directly is refused.
        Event header = DiagnosticsEventBuilder.createEventHeaderWithPayload(0x103, CMDS, new ArrayList<>(Arrays.asList(1, 2, 3, 4)));
        DDTError sent = DDT.send(header);
        assertEquals(DDTError.NO_ERROR, sent);
        // The returned NO_ERROR carries the new event id as its description text, and that is how
        // the test learns the euid.
        long euid = Long.parseLong(sent.getDescription());
        DiagnosticServiceStub.Event event = mService.event(euid);
        assertEquals(0x103, event.type);
        assertArrayEquals(new int[] {1, 2, 3, 4}, event.details);
        // The service records the sending app's package as the creator, although the event never
        // names it.
        assertEquals(mApp.getPackageName(), event.creator);
        assertEquals(CMDS, event.cmds);

        assertEquals(DDTError.NO_ERROR, DDT.send(DiagnosticsEventBuilder.createEventAttachment(0x103, euid, "[\"logcat://main\"]")));
        assertEquals(Arrays.asList("[\"logcat://main\"]"), event.appended);
        // Attaching to an id the service does not know, here euid + 1, fails with
        // SEND_EVENT_ERROR.
        assertEquals(DDTError.SEND_EVENT_ERROR, DDT.send(DiagnosticsEventBuilder.createEventAttachment(0x103, euid + 1, CMDS)));
    }

    @Test
    public void diagnosticsServiceIsBoundWhenTheServiceManagerHasNone() throws Exception {
        ShadowServiceManager.setServiceAvailability(DiagnosticServiceManager.DIAGNOSTIC_SERVICE, false);
        // Clearing the cached static binder along with the missing registration means init must
        // bind the service instead.
        ReflectionHelpers.setStaticField(DiagnosticServiceManager.class, "mService", null);
        assertTrue(DDT.init(mApp));
        // Before the main looper runs, the bind has not completed, so the first send fails with
        // BIND_TO_SERVICE_ERROR.
        assertEquals(DDTError.BIND_TO_SERVICE_ERROR, DDT.send(DiagnosticsEventBuilder.createEventHeader(5)));

        // Idling delivers the service connection; only then do diagnostics and, after consent,
        // telemetry reach the service, two events in all.
        shadowOf(Looper.getMainLooper()).idle();
        consent();
        assertEquals(DDTError.NO_ERROR, DDT.send(DiagnosticsEventBuilder.createEventHeader(5)));
        assertTrue(new CustomEventBuilder(CLIENT, "opened").build().sendEvent());
        assertEquals(2, mService.events().size());

        DDT.shutdown();
        // shutdown must unbind, leaving no bound connections.
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void structuredTelemetryEventNeedsConsent() throws Exception {
        EventBuilder builder = new StructuredEventBuilder(CLIENT, "tab", "changed").setLabel("calendar")
                .setValue(3).setAttribute("panel", "tasks").build();
        assertEquals(DDTError.TELEMETRY_CONSENT_NOT_GRANTED, builder.sendEventAsUser(null));
        assertTrue(mService.events().isEmpty());

        consent();
        assertTrue(DDT.isTelemetryEnabled());
        assertTrue(builder.sendEvent());
        DiagnosticServiceStub.Event event = mService.events().get(0);
        // Telemetry types combine the structured kind 10 with TELEMETRY_EVENTTYPE_MASK, and the
        // attributes travel as a JSON object in cmds.
        assertEquals(Event.TELEMETRY_EVENTTYPE_MASK | 10, event.type);
        JSONObject attrs = new JSONObject(event.cmds);
        assertEquals("onStructuredEvent", attrs.get("eventid"));
        // eventDesc is built from the category and action: tab and changed give onTabChanged.
        assertEquals("onTabChanged", attrs.get("eventDesc"));
        assertEquals("calendar", attrs.get("label"));
        assertEquals(3, attrs.get("value"));
        assertEquals("tasks", attrs.get("panel"));
        assertEquals("edge", attrs.get("appname"));
        // The builder adds appname from ClientInfo and a time stamp without being asked.
        assertTrue(attrs.has("time"));
    }

    @Test
    public void eachTelemetryBuilderSendsItsEvent() throws Exception {
        consent();
        List<EventBuilder> builders = Arrays.asList(new SessionStartEventBuilder(CLIENT).setTimeout(60000),
                new SessionEndEventBuilder(CLIENT), new ActivityStartEventBuilder(CLIENT, "Main"),
                new ActivityPauseEventBuilder(CLIENT, "Main"), new ActivityEndEventBuilder(CLIENT, "Main"),
                new CustomEventBuilder(CLIENT, "opened").startTiming());
        for (EventBuilder builder : builders) {
            assertTrue(builder.build().sendEvent());
        }
        String[] ids = {"sessionStartEvent", "sessionEndEvent", "onActivityStart", "onActivityPause", "onActivityEnd", "onCustomEvent"};
        // Expected type numbers for each builder, in the order of the builders list; the service
        // records events in send order.
        int[] types = {14, 15, 11, 13, 12, 1};
        List<DiagnosticServiceStub.Event> events = mService.events();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(Event.TELEMETRY_EVENTTYPE_MASK | types[i], events.get(i).type);
            assertEquals(ids[i], new JSONObject(events.get(i).cmds).get("eventid"));
        }
        assertEquals(60000, new JSONObject(events.get(0).cmds).getLong("timeout"));
        assertEquals("Main", new JSONObject(events.get(2).cmds).get("activityName"));
        JSONObject custom = new JSONObject(events.get(5).cmds);
        assertEquals("opened", custom.get("eventDesc"));
        // The custom builder's timing starts and the event is sent with no clock advance, so only
        // a non-negative duration can be expected.
        assertTrue(custom.getLong("eventDuration") >= 0);
    }

    @Test
    public void sendAsUserGoesThroughThatUsersUnmanagedAgent() throws Exception {
        // DDT.init is called again here with false, and the agent is initialised and bound before
        // it is registered for user 10.
        assertTrue(DDT.init(mApp, false));
        TelemetryAgent agent = new TelemetryAgent(mApp, false);
        agent.init();
        assertTrue(agent.bind());
        DDT.addUserTelemetryAgent(UserHandle.of(10), agent);
        EventBuilder builder = new CustomEventBuilder(CLIENT, "opened").build();
        // User 10 has an agent, while user 11 has none and gets EVENT_DATA_ERROR; only the first
        // send reaches the service, although consent was never set.
        assertEquals(DDTError.NO_ERROR, builder.sendEventAsUser(UserHandle.of(10)));
        assertEquals(DDTError.EVENT_DATA_ERROR, builder.sendEventAsUser(UserHandle.of(11)));
        assertEquals(1, mService.events().size());
        // A second agent for the same user is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DDT.addUserTelemetryAgent(UserHandle.of(10), new TelemetryAgent(mApp)));
    }

    @Test
    public void managedProfileNeedsTheAdminsAllowance() {
        consent();
        ComponentName admin = new ComponentName("com.example.mdm", "com.example.mdm.Admin");
        DevicePolicyManager dpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Making an admin the profile owner turns telemetry off despite consent, until the app
        // restrictions set telemetry_allowed to true.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
        assertFalse(DDT.isTelemetryEnabled());

        Bundle allowed = new Bundle();
        allowed.putBoolean("telemetry_allowed", true);
        shadowOf((UserManager) mApp.getSystemService(Context.USER_SERVICE)).setApplicationRestrictions(mApp.getPackageName(), allowed);
        assertTrue(DDT.isTelemetryEnabled());

        // Once the consent setting is marked as accessed, its value 0 turns telemetry off again
        // even with the admin's allowance.
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent_accessed", 1);
        Settings.Secure.putInt(mApp.getContentResolver(), "bbry_telemetry_consent", 0);
        assertFalse(DDT.isTelemetryEnabled());
    }

    @Test
    public void disabledDiagnosticsRefuseEvents() throws Exception {
        // isDiagnosticsEnabled returns an int: 1 by default and 0 once the enabled parameter is 0;
        // in the disabled state sends fail with SEND_EVENT_ERROR.
        assertEquals(1, DDT.isDiagnosticsEnabled());
        assertTrue(ConfigurationUtils.setParam("enabled", "0"));
        assertEquals(0, DDT.isDiagnosticsEnabled());
        assertEquals(DDTError.SEND_EVENT_ERROR, DDT.send(DiagnosticsEventBuilder.createEventHeader(5)));
    }

    @Test
    public void eventsOfNoKnownKindAreRefused() throws Exception {
        // Only events from DiagnosticsEventBuilder pass: null, a bare Event of the same type, and
        // a header whose details were replaced by an Arrays.asList list all get EVENT_DATA_ERROR.
        assertEquals(DDTError.EVENT_DATA_ERROR, DDT.send(null));
        assertEquals(DDTError.EVENT_DATA_ERROR, DDT.send(new Event(5)));
        Event badDetails = DiagnosticsEventBuilder.createEventHeader(5);
        badDetails.setAttribute("details", Arrays.asList(1, 2, 3, 4));
        assertEquals(DDTError.EVENT_DATA_ERROR, DDT.send(badDetails));
        assertTrue(mService.events().isEmpty());
    }

    @Test
    public void detailsOfFewerThanFourEntriesAreRefused() throws Exception {
        ArrayList<Integer> two = new ArrayList<>(Arrays.asList(1, 2));
        // Two entries are too few both for DDT.send and for the direct
        // DiagnosticServiceManager.sendEvent, which returns -1 instead of an id.
        assertEquals(DDTError.EVENT_DATA_ERROR, DDT.send(DiagnosticsEventBuilder.createEventHeaderWithPayload(0x103, CMDS, two)));
        assertEquals(-1, DiagnosticServiceManager.sendEvent(7, two, CMDS));
        assertTrue(mService.events().isEmpty());
    }

    @Test
    public void diagnosticsEventBuilderRejectsBadInput() {
        // Type 16384 yields no header, and an attachment needs a non-zero euid and a non-empty
        // command array.
        assertNull(DiagnosticsEventBuilder.createEventHeader(16384));
        assertNull(DiagnosticsEventBuilder.createEventAttachment(5, 0, CMDS));
        assertNull(DiagnosticsEventBuilder.createEventAttachment(5, 1, "[]"));
        // A JSON object in place of an array still gives a diagnostics event, but its cmds
        // attribute is left unset.
        Event event = DiagnosticsEventBuilder.createEventHeaderWithPayload(5, "{\"a\":1}", null);
        assertTrue(event.isDiagnostics());
        assertNull(event.getAttribute("cmds"));
    }

    @Test
    public void errorCodesMapToTheirDescriptions() {
        for (DDTError error : DDTError.values()) {
            // NO_ERROR and INVALID are left out of the round trip; every other code maps back to
            // its own description, and isError holds exactly for negative codes.
            if (error != DDTError.NO_ERROR && error != DDTError.INVALID) {
                assertEquals(error.getDescription(), DDTError.getDescriptionForErrId(error.getErrCode()));
            }
            assertEquals(error.getErrCode() < 0, error.isError());
        }
        // Unmatched ids, here -8 and 1, fall back to INVALID's description.
        assertEquals(DDTError.INVALID.getDescription(), DDTError.getDescriptionForErrId(-8));
        assertEquals(DDTError.INVALID.getDescription(), DDTError.getDescriptionForErrId(1));
    }

    @Test
    public void diagnosticsAreOffOnlyWithADdtTokenOnANonLabBuild() {
        DiagnosticServiceManager manager = new DiagnosticServiceManager(mApp);
        TokenServiceStub tokens = TokenServiceStub.install();
        // With the token service installed and no token, diagnostics are on; an ext beta ddt.tkn
        // turns them off, and the ro.boot.inproductionflag property set to true turns them back
        // on.
        assertEquals(1, manager.diagnosticsEnabled());
        tokens.put("ddt.tkn", "ext beta");
        assertEquals(0, manager.diagnosticsEnabled());
        ShadowSystemProperties.override("ro.boot.inproductionflag", "true");
        assertEquals(1, manager.diagnosticsEnabled());
        TokenServiceStub.install();
    }

    @Test
    public void diagnosticServiceManagerCallsReachTheService() throws Exception {
        DiagnosticServiceManager manager = new DiagnosticServiceManager(mApp);
        // The direct call accepts a null details list and still returns an event id.
        long euid = DiagnosticServiceManager.sendEvent(7, null, CMDS);
        DiagnosticServiceManager.appendData(euid, "[\"dumpsys://power\"]");
        DiagnosticServiceManager.appendLog(euid, 2, "crash");
        DiagnosticServiceStub.Event event = mService.event(euid);
        assertEquals(mApp.getPackageName(), event.creator);
        assertEquals(Arrays.asList("[\"dumpsys://power\"]"), event.appended);
        // appendLog is recorded as its number and text joined by a colon.
        assertEquals(Arrays.asList("2:crash"), event.logs);

        // The guid read for this event is passed to both open and send_file.
        String guid = manager.get_guid(euid);
        try (ParcelFileDescriptor fd = manager.open(euid, "trace.txt", guid);
             FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write("trace".getBytes(StandardCharsets.UTF_8));
        }
        File dump = File.createTempFile("dump", ".txt", mApp.getCacheDir());
        Files.write(dump.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(dump, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // send_file starts at offset 4 of the ten-byte file and returns the byte count, 10 - 4
            // = 6, so the second stored file holds 456789.
            assertEquals(6, manager.send_file(euid, fd, guid, 4));
        }
        // files keeps the order of the writes: the trace.txt written through open first, then the
        // send_file copy.
        assertEquals("trace", new String(Files.readAllBytes(event.files.get(0).toPath()), StandardCharsets.UTF_8));
        assertEquals("456789", new String(Files.readAllBytes(event.files.get(1).toPath()), StandardCharsets.UTF_8));
        assertTrue(new JSONObject(manager.get_sysvars()).has("model"));
    }
}
