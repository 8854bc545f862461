/*
 * Tests the widgets panels on a device whose stub app widget service has providers installed.
 * Tests boot the host, open the panel, tap the toolbar + to list provider previews, and tap one to
 * bind, configure and show it. Results are checked through AppWidgetManager, through the shown
 * AppWidgetHostViews, and through the JSON stored under "pedge_widgets" in the
 * "preferences_widgets" shared preferences, which save() writes before boot and saved() reads back
 * by panel name. The helpers all, shown and preview search every window but skip hidden or
 * sideways-shifted views, so they see only what is on screen. Whether binding is allowed before
 * boot decides if a tap asks for the system bind activity.
 */
package com.garrobex.productivityedge.content.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.os.UserHandle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.Host;
import stubs.device.AppWidgetService;

/** The widgets panels on a device whose apps install widget providers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final ComponentName CLOCK = new ComponentName("com.android.deskclock",
            "com.android.deskclock.AnalogAppWidgetProvider");
    private static final ComponentName CALENDAR = new ComponentName("com.android.calendar",
            "com.android.calendar.widget.CalendarAppWidgetProvider");

    private Application mApp;
    private Host mHost;
    private Screen mScreen;
    private AppWidgetManager mManager;

    @Before
    public void prepare() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new Host(mApp).prepare().load(new File("stubs/sample-data.json"));
        mScreen = new Screen(mHost);
        mManager = AppWidgetManager.getInstance(mApp);
    }

    @After
    public void shutdown() {
        mHost.shutdown();
    }

    @Test
    public void previewsListTheProvidersAndATappedOneIsBoundConfiguredShownAndSaved() throws Exception {
        // Binding is allowed up front, so a tapped preview is bound directly, without the system
        // bind activity.
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        mHost.boot();
        mScreen.openPanel("widgets");
        Screen.text("Tap + to add a widget");

        mScreen.tap(shown(R.id.content_toolbar_action_button));
        List<String> previews = new ArrayList<>();
        for (View name : all(R.id.content_holder_list_item_widget_name)) {
            View size = ((View) name.getParent()).findViewById(R.id.content_holder_list_item_widget_size);
            previews.add(((TextView) name).getText() + " " + ((TextView) size).getText());
        }
        // Spans round the minimum size and padding up to whole cells, at most the desktop's 4 columns.
        assertEquals(List.of("Calendar 3 × 2", "Clock 2 × 2", "Note 4 × 1"), previews);
        ImageView image = (ImageView) shown(R.id.content_holder_list_item_widget_preview_image);
        assertEquals(0xFFE53935, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));

        // Clock is bound and shown at once; Note has a configure activity, which is started for a
        // result with the new widget id.
        mScreen.tap(Screen.find("Clock"));
        mScreen.tap(shown(R.id.content_toolbar_action_button)).tap(Screen.find("Note"));
        WidgetsActivity activity = mHost.activity(WidgetsActivity.class);
        Intent configure = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.garrobex.notes.NoteConfigureActivity", configure.getComponent().getClassName());
        // The id is read from the configure intent, and the manager already holds it bound to the
        // note provider before the user answers.
        int note = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        assertEquals("com.garrobex.notes.NoteWidgetProvider", mManager.getAppWidgetInfo(note).provider.getClassName());

        // An OK result from the configure activity shows the Note widget and saves both widgets in
        // the order they were tapped.
        AppWidgetService.answer(activity, true);
        mHost.idle();

        List<AppWidgetHostView> widgets = widgets();
        assertEquals(CLOCK, mManager.getAppWidgetInfo(widgets.get(0).getAppWidgetId()).provider);
        assertEquals(note, widgets.get(1).getAppWidgetId());
        assertEquals("Note", ((TextView) widgets.get(1).findViewById(android.R.id.text1)).getText().toString());
        JSONArray saved = saved("widgets");
        assertEquals(2, saved.length());
        JSONObject entry = saved.getJSONObject(1);
        assertEquals(note, entry.getInt("appWidgetId"));
        // The provider class is saved in its short form, relative to the package, and the span
        // matches the 4 × 1 shown on the preview.
        assertEquals(".NoteWidgetProvider", entry.getString("providerClass"));
        assertEquals(4, entry.getInt("columnSpan"));
        assertEquals(1, entry.getInt("rowSpan"));
    }

    @Test
    public void withoutBindPermissionTheDeviceAsksAndACancelFreesTheId() throws Exception {
        mHost.boot();
        mScreen.openPanel("widgets");
        mScreen.tap(shown(R.id.content_toolbar_action_button)).tap(Screen.find("Clock"));
        WidgetsActivity activity = mHost.activity(WidgetsActivity.class);
        // Without bind allowance, the app asks the system with ACTION_APPWIDGET_BIND, carrying the
        // provider and the newly allocated id.
        Intent bind = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(CLOCK, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName.class));
        int id = bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // A cancelled bind frees the allocated id, so the manager no longer knows it.
        AppWidgetService.answer(activity, false);
        mScreen.settle();
        assertNull(mManager.getAppWidgetInfo(id));

        // Tapping again asks again; after an OK, exactly one widget is saved.
        mScreen.tap(Screen.find("Clock"));
        AppWidgetService.answer(activity, true);
        mScreen.settle();
        assertEquals(CLOCK, mManager.getAppWidgetInfo(widgets().get(0).getAppWidgetId()).provider);
        assertEquals(1, saved("widgets").length());
    }

    @Test
    public void savedWidgetsComeBackAtStartAndOneWithoutBindingIsRecreated() throws Exception {
        // Both ids are saved but only 41 is bound, so only the clock shows, and the calendar at 42
        // waits for the user to restore it.
        save(41, 42);
        shadowOf(mManager).bindAppWidgetId(41, CLOCK);
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        mHost.boot();
        mScreen.openPanel("widgets");

        assertEquals(41, widgets().get(0).getAppWidgetId());
        assertEquals(1, widgets().size());
        Screen.text("Some widgets need to be added again. Tap a widget to restore it.");

        // The recreate icon allocates a fresh id bound to the calendar and writes it into the
        // calendar's saved slot; the second panel keeps its clock at id 7.
        mScreen.tap(shown(R.id.content_holder_list_item_widget_restore_recreate_icon));
        int id = widgets().get(1).getAppWidgetId();
        assertEquals(CALENDAR, mManager.getAppWidgetInfo(id).provider);
        assertEquals(id, saved("widgets").getJSONObject(1).getInt("appWidgetId"));
        assertEquals(7, saved("widgets1").getJSONObject(0).getInt("appWidgetId"));
    }

    @Test
    public void handlesResizeADragReordersAndDoneSaves() throws Exception {
        bootWith(41, 42);
        // The long-pressed widget is the calendar, saved 3 columns wide; dragging its right handle
        // 1.2 cells further should leave it 4 columns wide, as checked below.
        mScreen.longPress(widgets().get(1));
        int[] at = at(shown(R.id.content_holder_list_item_widget_circle_icon_right));
        int cell = WidgetsContent.getDesktopCellWidthPx();
        // The last point is given twice, so the gesture holds at its end before lifting.
        mScreen.gesture(at[0] + 5, at[1] + 5, at[0] + 5 + cell / 2, at[1] + 5, at[0] + 5 + cell * 6 / 5, at[1] + 5,
                at[0] + 5 + cell * 6 / 5, at[1] + 5);

        mScreen.tap(shown(R.id.content_holder_list_item_widget_reorder_icon));
        // The second reorder icon, the calendar's, is dragged up three cell heights, above the
        // clock, so Done saves 42 first.
        at = at(all(R.id.content_holder_list_item_widget_reorder_icon).get(1));
        cell = WidgetsContent.getDesktopCellHeightPx();
        mScreen.gesture(at[0] + 5, at[1] + 5, at[0] + 5, at[1] - cell, at[0] + 5, at[1] - 3 * cell,
                at[0] + 5, at[1] - 3 * cell);
        mScreen.tap(shown(R.id.content_toolbar_action_button));

        JSONArray saved = saved("widgets");
        assertEquals(42, saved.getJSONObject(0).getInt("appWidgetId"));
        assertEquals(4, saved.getJSONObject(0).getInt("columnSpan"));
        assertEquals(41, saved.getJSONObject(1).getInt("appWidgetId"));
    }

    @Test
    public void aWidgetIsRemovedByASwipeOrItsDeleteIconOnceConfirmed() throws Exception {
        bootWith(41, 42);
        mScreen.longPress(widgets().get(0)).tap(shown(R.id.content_holder_list_item_widget_reorder_icon));
        // The row that swipes is the widget view's grandparent.
        View row = (View) widgets().get(0).getParent().getParent();
        int[] at = at(row);
        int y = at[1] + row.getHeight() / 2;
        // The swipe runs left from the row's middle to a full width past its left edge, which asks
        // for a confirmation instead of removing at once.
        mScreen.gesture(at[0] + row.getWidth() / 2, y, at[0] + row.getWidth() / 4, y, at[0], y,
                at[0] - row.getWidth(), y);
        Screen.text("Remove this widget from the panel?");
        mScreen.tap(Screen.find("Cancel"));
        assertEquals(2, widgets().size());

        mScreen.tap(shown(R.id.content_holder_list_item_widget_delete_icon)).tap(Screen.find("Remove"));
        assertEquals(1, widgets().size());
        assertNull(mManager.getAppWidgetInfo(41));
        assertEquals(1, saved("widgets").length());
        assertEquals(42, saved("widgets").getJSONObject(0).getInt("appWidgetId"));
    }

    @Test
    public void aRemovalConfirmedAfterTheWidgetsActivityIsGoneDoesNotCrash() throws Exception {
        bootWith(41, 42);
        mScreen.longPress(widgets().get(0)).tap(shown(R.id.content_holder_list_item_widget_reorder_icon));
        mScreen.tap(shown(R.id.content_holder_list_item_widget_delete_icon));
        Screen.text("Remove this widget from the panel?");
        // The activity is finished while the confirmation is still up, so the later tap on Remove
        // must only close the dialog.
        mHost.activity(WidgetsActivity.class).finishAndRemoveTask();
        mHost.idle();
        assertNull(mHost.activity(WidgetsActivity.class));

        mScreen.tap(Screen.find("Remove"));
        assertNull(Screen.find("Remove this widget from the panel?"));
    }

    @Test
    public void aRemovedPackageDropsItsWidgetsAndARestoredHostRemapsIds() throws Exception {
        bootWith(41, 42);
        // Restoring the host remaps widget 42 to a new id, and the saved calendar entry follows
        // that id.
        int[] ids = AppWidgetService.restoreHost(mApp, TabAppWidgetHost.HOST_ID, 42);
        mHost.idle();
        assertEquals(ids[0], saved("widgets").getJSONObject(1).getInt("appWidgetId"));
        // Uninstalling the clock's package drops widget 41, its saved entry and its preview.
        mHost.uninstall("com.android.deskclock");
        mScreen.settle();

        assertEquals(1, widgets().size());
        assertNull(mManager.getAppWidgetInfo(41));
        JSONArray saved = saved("widgets");
        assertEquals(1, saved.length());
        assertEquals(ids[0], saved.getJSONObject(0).getInt("appWidgetId"));
        mScreen.tap(shown(R.id.content_toolbar_action_button));
        assertNull(Screen.find("Clock"));
    }

    @Test
    public void aPersonalWidgetStaysWhileAWorkProfileIsThere() throws Exception {
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        mHost.boot();
        mScreen.openPanel("widgets");
        // The clock is added and the picker left with back; the panel is then reopened after a
        // managed profile with user id 10 appears.
        mScreen.tap(shown(R.id.content_toolbar_action_button)).tap(preview("Clock")).pressBack();
        mHost.addManagedProfile(10);
        mScreen.openPanel("widgets");

        assertEquals(CLOCK, mManager.getAppWidgetInfo(widgets().get(0).getAppWidgetId()).provider);
        mScreen.tap(shown(R.id.content_toolbar_action_button));
        assertNotNull(preview("Clock"));
    }

    @Test
    public void theFirstOverflowPlaysTheSwipeHintUntilATouch() throws Exception {
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        mHost.boot();
        mScreen.openPanel("widgets");
        // Three clocks overflow the panel, so the swipe hint plays; a tap on the dim background
        // ends it and removes the dot.
        for (int i = 0; i < 3; i++) {
            mScreen.tap(shown(R.id.content_toolbar_action_button)).tap(preview("Clock"));
        }
        assertEquals(3, saved("widgets").length());
        Screen.text("Slide up and down to see all your widgets");
        View dim = shown(R.id.dimBackground);
        mScreen.tap(dim);
        assertNull(shown(R.id.dimBackground));
        assertNull(shown(R.id.content_YellowDot));
    }

    @Test
    public void aWidgetOfAnAppInstalledAfterBootIsAdded() throws Exception {
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        mHost.boot();
        AppWidgetProviderInfo weather = provider("com.example.weather", "Weather");
        // The chained assignment sets both minimum sizes to 100.
        weather.minWidth = weather.minHeight = 100;
        mHost.install("com.example.weather", weather);
        mScreen.openPanel("widgets");
        mScreen.tap(shown(R.id.content_toolbar_action_button)).tap(preview("Weather"));

        assertEquals(weather.provider, mManager.getAppWidgetInfo(widgets().get(0).getAppWidgetId()).provider);
    }

    @Test
    public void aTallWidgetThatOnlyResizesHorizontallyIsWidenedButKeepsItsRows() throws Exception {
        shadowOf(mManager).setAllowedToBindAppWidgets(true);
        mHost.boot();
        AppWidgetProviderInfo news = provider("com.example.news", "News");
        // The minimum size of 150 × 180 is shown as 3 × 3, but since the widget resizes only
        // sideways it is saved 4 columns wide while keeping its 3 rows.
        news.minWidth = 150;
        news.minHeight = 180;
        news.resizeMode = AppWidgetProviderInfo.RESIZE_HORIZONTAL;
        mHost.install("com.example.news", news);
        mScreen.openPanel("widgets");
        mScreen.tap(shown(R.id.content_toolbar_action_button));
        View size = ((View) preview("News").getParent()).findViewById(R.id.content_holder_list_item_widget_size);
        assertEquals("3 × 3", ((TextView) size).getText().toString());
        mScreen.tap(preview("News"));

        JSONObject entry = saved("widgets").getJSONObject(0);
        assertEquals(4, entry.getInt("columnSpan"));
        assertEquals(3, entry.getInt("rowSpan"));
    }

    @Test
    public void aPreviewOfAnotherProfilesWidgetIsGrownToHoldTheProfileBadge() {
        AppWidgetProviderInfo work = provider("com.example.work", "Work");
        // The uid is placed in user 10, so the provider counts as another profile's.
        work.providerInfo.applicationInfo.uid = UserHandle.getUid(10, Process.FIRST_APPLICATION_UID);
        int badge = mApp.getResources().getDimensionPixelSize(R.dimen.profile_badge_size)
                + mApp.getResources().getDimensionPixelSize(R.dimen.profile_badge_margin);
        Bitmap preview = WidgetPreviewLoader.generateWidgetPreview(mApp, work, 1, 1, 2, -1, null, null);
        // The preview comes out as wide and as high as the badge size plus its margin, the room
        // the badge needs.
        assertEquals(badge, preview.getWidth());
        assertEquals(badge, preview.getHeight());
    }

    /** A widget provider of an app that is not on the device yet, labelled and laid out plainly. */
    private static AppWidgetProviderInfo provider(String packageName, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        // The class name is the package, a dot, the label and "Widget", for example
        // com.example.weather.WeatherWidget.
        info.provider = new ComponentName(packageName, packageName + "." + label + "Widget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = packageName;
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = info.label = label;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.initialLayout = android.R.layout.simple_list_item_1;
        return info;
    }

    /**
     * Boots with saved widgets of the first panel bound to the clock and the calendar, and opens
     * the panel.
     */
    private void bootWith(int clock, int calendar) throws Exception {
        save(clock, calendar);
        // Both saved ids are bound before boot, so both widgets show at start without a restore
        // step.
        shadowOf(mManager).bindAppWidgetId(clock, CLOCK);
        shadowOf(mManager).bindAppWidgetId(calendar, CALENDAR);
        mHost.boot();
        mScreen.openPanel("widgets");
    }

    /**
     * Saves, as an earlier run did, a clock and a calendar widget in the first panel and a clock
     * of id 7 in the second.
     */
    private void save(int clock, int calendar) {
        // Every entry has version 1, user serial 0 and 2 rows; the clock takes 2 columns and the
        // calendar 3, with the class in its short, dot-led form.
        String widget = "{\"version\":1,\"providerPackage\":\"%s\",\"providerClass\":\"%s\",\"appWidgetId\":%d,"
                + "\"userSerialNumber\":0,\"columnSpan\":%d,\"rowSpan\":2}";
        String clocks = String.format(widget, CLOCK.getPackageName(), CLOCK.getShortClassName(), clock, 2);
        // commit writes synchronously, so the preferences are in place when boot reads them.
        mApp.getSharedPreferences("preferences_widgets", 0).edit().putString("pedge_widgets", "[{\"name\":\"widgets\","
                + "\"widgets\":[" + clocks + "," + String.format(widget, CALENDAR.getPackageName(),
                CALENDAR.getShortClassName(), calendar, 3) + "]},{\"name\":\"widgets1\",\"widgets\":["
                + String.format(widget, CLOCK.getPackageName(), CLOCK.getShortClassName(), 7, 2) + "]}]").commit();
    }

    /**
     * @return the saved widgets of that panel.
     */
    private JSONArray saved(String panel) throws Exception {
        // The default "[]" means saved returns null when nothing is stored or when no panel has
        // that name.
        JSONArray panels = new JSONArray(mApp.getSharedPreferences("preferences_widgets", 0)
                .getString("pedge_widgets", "[]"));
        for (int i = 0; i < panels.length(); i++) {
            if (panels.getJSONObject(i).getString("name").equals(panel)) {
                return panels.getJSONObject(i).getJSONArray("widgets");
            }
        }
        return null;
    }

    /**
     * @return where the view's top left corner is on the screen.
     */
    private static int[] at(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow is relative to the view's window, so adding the window frame's left
        // and top gives the screen point that gestures use.
        at[0] += Screen.frame(view.getRootView()).left;
        at[1] += Screen.frame(view.getRootView()).top;
        return at;
    }

    private static View preview(String name) {
        for (View view : all(R.id.content_holder_list_item_widget_name)) {
            if (name.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    private static View shown(int id) {
        List<View> views = all(id);
        return views.isEmpty() ? null : views.get(0);
    }

    /**
     * @return the shown views with that id, or of AppWidgetHostView for 0, in all windows.
     */
    private static List<View> all(int id) {
        List<View> found = new ArrayList<>();
        for (View window : Screen.windows()) {
            collect(window, id, found);
        }
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // Views that are not visible, or are shifted sideways, are skipped together with all their
        // children.
        if (view.getVisibility() != View.VISIBLE || view.getTranslationX() != 0) {
            return;
        }
        // Id 0 collects AppWidgetHostView instances instead of matching an id.
        if (id == 0 ? view instanceof AppWidgetHostView : view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static List<AppWidgetHostView> widgets() {
        List<AppWidgetHostView> widgets = new ArrayList<>();
        for (View view : all(0)) {
            widgets.add((AppWidgetHostView) view);
        }
        return widgets;
    }
}
