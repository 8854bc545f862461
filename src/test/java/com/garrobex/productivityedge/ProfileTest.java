/*
 * Boots the app with the sample data and opens the tasks panel before each test. It then adds and
 * removes a managed profile through Host to watch that profile's tasks and its button in the
 * panel's action fan come and go. actions collects the fan's children that are tagged with
 * ActionData. press sends a down and an up straight to the root view, then settles, so the fan can
 * toggle between the animations that Screen's gestures would wait on. The second test builds
 * ContentByProfile and ContentToListItemAdapter directly, with null collaborators, to check how
 * the adapter counts items when one profile is chosen.
 */
package com.garrobex.productivityedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.productivityedge.content.ActionData;
import com.garrobex.productivityedge.content.ContentByProfile;
import com.garrobex.productivityedge.content.ContentToListItemAdapter;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.EmptyData;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.widget.fab.FanLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.Host;

/** A work profile's rows and actions join the data panels while the profile is there. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private Application mApp;
    private Host mHost;
    private Screen mScreen;

    @Before
    public void openTasks() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare();
        mHost.load(new File("stubs/sample-data.json")).boot();
        mScreen = new Screen(mHost).openPanel("tasks");
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    @Test
    public void aWorkProfileJoinsAndLeavesThePanels() throws Exception {
        Screen.text("Send report");
        // With only the personal profile, the fan is hidden or has no tagged buttons, so actions
        // returns none.
        assertEquals(0, actions().size());

        // The user is in another app while the profile is set up.
        mScreen.tap(Screen.find("calendar")).pressBack();
        mHost.addManagedProfile(10);
        ContentValues task = new ContentValues();
        task.put("subject", "Review contract");
        // Inserted under the "10@" authority, so the task lands in the work profile's task
        // provider.
        mApp.getContentResolver().insert(Uri.parse("content://10@com.garrobex.task.provider/task"), task);
        mScreen.openPanel("tasks");
        Screen.text("Send report");
        Screen.text("Review contract");

        List<View> actions = actions();
        // Once the work profile is there, the fan holds two tagged buttons.
        assertEquals(2, actions.size());
        FanLayout fan = (FanLayout) actions.get(0).getParent();
        // The root button's description reads "Cancel" while the fan is open and returns to its
        // first label when the fan closes.
        String label = fan.getRootButton().getContentDescription().toString();
        press(fan.getRootButton());
        assertEquals("Cancel", fan.getRootButton().getContentDescription());
        press(fan.getRootButton());
        assertEquals(label, fan.getRootButton().getContentDescription());

        // Opens the fan again, then presses the second button: its tag names user 10, and the
        // press starts an insert intent.
        press(fan.getRootButton());
        press(actions.get(1));
        assertEquals(UserHandle.of(10), ((ActionData) actions.get(1).getTag()).profile.userHandle);
        Intent insert = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());

        // After the profile is removed, its task disappears and the fan has no tagged buttons
        // again.
        mHost.removeManagedProfile(10);
        mScreen.openPanel("tasks");
        Screen.text("Send report");
        assertNull(Screen.find("Review contract"));
        assertEquals(0, actions().size());
    }

    @Test
    public void aProfileChosenInTheUnifiedViewShowsOnlyItsOwnItems() {
        // getItems returns every item, so this content filters nothing itself, and getDefaultItem
        // adds no default row.
        ContentByProfile content = new ContentByProfile(null, null) {
            @Override
            protected List<Data> getItems(List<Data> items, Profile profile) {
                return new ArrayList<>(items);
            }

            @Override
            protected Data getDefaultItem(List<Data> items) {
                return null;
            }
        };
        // A comparator that finds every pair equal, so ordering plays no part in the counts.
        content.setComparator((a, b) -> 0);
        Profile personal = new Profile(UserHandle.of(0), 0, 0);
        Profile work = new Profile(UserHandle.of(10), 10, 10);
        ContentToListItemAdapter adapter = new ContentToListItemAdapter(null, content, null);
        adapter.setItems(new ArrayList<>(Arrays.asList(new EmptyData())), personal);
        adapter.setItems(new ArrayList<>(Arrays.asList(new EmptyData(), new EmptyData())), work);
        // One personal item and two work items make three items in the unified view.
        assertEquals(3, adapter.getItemCount());

        // Once the work profile is chosen and its items refreshed, only its two items are counted.
        adapter.setCurrentProfile(work);
        adapter.updateRefreshItems();
        adapter.refreshItems(work);
        assertEquals(2, adapter.getItemCount());
    }

    /** A tap quicker than the fan's animation: down and up on the view's window at its middle. */
    private void press(View view) throws Exception {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The event time is now + 50 × action: ACTION_DOWN is 0 and ACTION_UP is 1, so the
            // down comes at now and the up 50 ms later. The coordinates are window-relative
            // because the events go to the root view.
            MotionEvent event = MotionEvent.obtain(now, now + 50 * action, action,
                    xy[0] + view.getWidth() / 2, xy[1] + view.getHeight() / 2, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        mScreen.settle();
    }

    /** @return the profiles' buttons of the shown panel's action fan, when the fan is shown. */
    private static List<View> actions() {
        // The fan is found from the window showing "Send report", so the search stays in the tasks
        // panel.
        FanLayout fan = Screen.find("Send report").getRootView().findViewById(R.id.content_toolbar_action_fan);
        List<View> buttons = new ArrayList<>();
        // The visibility test sits in the loop condition, so a hidden fan yields an empty list.
        for (int i = 0; fan.getVisibility() == View.VISIBLE && i < fan.getChildCount(); i++) {
            if (fan.getChildAt(i).getTag() instanceof ActionData) {
                buttons.add(fan.getChildAt(i));
            }
        }
        return buttons;
    }
}
