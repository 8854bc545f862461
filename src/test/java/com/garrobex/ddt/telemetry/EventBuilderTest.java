/*
 * Checks, through the error code that build throws, which inputs each telemetry builder refuses,
 * and how TimedEventBuilder records start, end and duration under Robolectric's controllable
 * clock.
 */
package com.garrobex.ddt.telemetry;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.garrobex.ddt.telemetry.exceptions.EventValidationException;
import com.garrobex.ddt.uapi.DDTError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The rules by which the telemetry builders refuse to build an event, and the timing they record. */
@RunWith(RobolectricTestRunner.class)
public class EventBuilderTest {
    private static final ClientInfo CLIENT = new ClientInfo("edge", "1.0");

    /**
     * Returns 0 when build succeeds and otherwise the code carried by EventValidationException;
     * the codes checked here are negative, so 0 cannot be mistaken for a refusal.
     */
    private static int errorOf(EventBuilder builder) {
        try {
            builder.build();
            return 0;
        } catch (EventValidationException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void reservedAttributesAreRefusedInAnyCase() {
        // Mixed-case spellings are still refused with -8, so the reserved-name check ignores case.
        assertEquals(-8, errorOf(new CustomEventBuilder(CLIENT, "x").setAttribute("AppName", "other")));
        assertEquals(-8, errorOf(new CustomEventBuilder(CLIENT, "x").setAttribute("EventDesc", "other")));
        // Each builder reserves its own names: the structured builder takes label and the activity
        // builder takes activityname, while the session-end builder accepts label.
        assertEquals(-8, errorOf(new StructuredEventBuilder(CLIENT, "tab", "changed").setAttribute("label", "x")));
        assertEquals(-8, errorOf(new ActivityStartEventBuilder(CLIENT, "Main").setAttribute("activityname", "x")));
        assertEquals(0, errorOf(new SessionEndEventBuilder(CLIENT).setAttribute("label", "x")));
    }

    @Test
    public void invalidValuesAreRefused() throws Exception {
        // An empty app name gives -2 and a null version gives -3; data must parse as JSON, or
        // build fails with -5.
        assertEquals(-2, errorOf(new SessionEndEventBuilder(new ClientInfo("", "1.0"))));
        assertEquals(-3, errorOf(new SessionEndEventBuilder(new ClientInfo("edge", null))));
        assertEquals(-5, errorOf(new SessionEndEventBuilder(CLIENT).setAttribute("data", "{not json}")));
        assertEquals(0, errorOf(new SessionEndEventBuilder(CLIENT).setAttribute("data", "{\"a\":1}")));
        assertEquals(-5, errorOf(new StructuredEventBuilder(CLIENT, "tab", null)));
        assertEquals(-7, errorOf(new SessionStartEventBuilder(CLIENT).setTimeout(-1)));
        // Calling sendEventAsUser on a builder that was never built reports INVALID instead of
        // sending.
        assertEquals(DDTError.INVALID, new SessionEndEventBuilder(CLIENT).sendEventAsUser(null));
    }

    @Test
    public void funnelNeedsItsNameBeforeStepAndStepBeforeExit() {
        // Funnel fields must arrive in order: an empty funnel name, a step with no funnel, or an
        // exit with no step all give -6.
        assertEquals(-6, errorOf(new SessionEndEventBuilder(CLIENT).setFunnel("")));
        assertEquals(-6, errorOf(new SessionEndEventBuilder(CLIENT).setFunnelStep(1)));
        assertEquals(-6, errorOf(new SessionEndEventBuilder(CLIENT).setFunnel("setup").setFunnelExited(true)));
        assertEquals(0, errorOf(new SessionEndEventBuilder(CLIENT).setFunnel("setup").setFunnelStep(2).setFunnelExited(true)));
    }

    @Test
    public void timedEventsSumTheirTimedSegments() throws Exception {
        // Timeline: 1000 ms timed, 5000 ms untimed, then 500 ms timed until build, so the end is
        // start + 6500 but the duration counts only 1000 + 500 = 1500.
        long start = SystemClock.elapsedRealtime();
        TimedEventBuilder builder = new CustomEventBuilder(CLIENT, "opened").startTiming();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        builder.stopTiming();
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        builder.startTiming().startTiming();
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        // build closes the open segment, which is why the last 500 ms is counted.
        builder.build();
        assertEquals(start, builder.getAttribute(TimedEventBuilder.EVENT_START_ATTR));
        assertEquals(start + 6500, builder.getAttribute(TimedEventBuilder.EVENT_END_ATTR));
        assertEquals(1500L, builder.getAttribute(TimedEventBuilder.EVENT_DURATION_ATTR));
    }
}
