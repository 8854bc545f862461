/*
 * Routes a tap on a list row by the runtime type of the view's tag, testing the types in a fixed
 * order so the first match wins. Most branches start an activity as a new task through the
 * service, passing this listener's tag string and an event label, while content items update
 * themselves, runnables are posted to the current looper and permission tags forward a request
 * type. A tag matching none of the tested types is ignored.
 */
package com.garrobex.productivityedge.content;

import android.os.Looper;
import android.view.View;

import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.message.MessageData;
import com.garrobex.productivityedge.service.EdgeService;

public class ContentClickListener implements View.OnClickListener {
    private final EdgeService context;
    private final IntentHelper intentHelper;
    private final PermissionHelper permissionHelper;
    public final String tag;

    public ContentClickListener(EdgeService context, IntentHelper intentHelper,
                                PermissionHelper permissionHelper, String tag) {
        this.context = context;
        this.intentHelper = intentHelper;
        this.permissionHelper = permissionHelper;
        this.tag = tag;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof IntentData) {
            IntentData intentTag = (IntentData) v.getTag();
            // The intent is built from the item itself, using the service as context.
            context.startActivityAsNewTask(intentTag.getUserIntent(context), tag, "TabContentSelected");

            // Messages are already IntentData here, so they open first and are then marked read
            // through the same service.
            if (intentTag instanceof MessageData) {
                // If the user tapped on a message, then mark it as read.
                MessageData msgData = (MessageData) intentTag;
                msgData.markAsReadIfNecessary(context);
            }
        } else if (v.getTag() instanceof ActionData) {
            ActionData actionData = (ActionData) v.getTag();
            // Uses the action item's own IntentHelper and profile, not the helper held by this
            // listener.
            context.startActivityAsNewTask(new UserIntent(actionData.getIntentHelper().getActionIntent(),
                    actionData.profile),tag,"AddButtonSelected");
        } else if (v.getTag() instanceof ContentData) {
            ContentData contentData = (ContentData) v.getTag();
            // The item handles the tap itself and no activity is started.
            contentData.update();
        } else if (v.getTag() instanceof RunnableData) {
            RunnableData runnableData = (RunnableData) v.getTag();
            // Post the runnable on the current looper instead of running it directly
            Utilities.runDelayed(runnableData.getRunnable(), 0, Looper.myLooper());
        } else if (v.getTag() instanceof Profile) {
            // A Profile tag is treated as an app launch for that profile
            Profile profile = (Profile) v.getTag();
            // Uses this listener's helper to build a plain app launch for the tagged profile.
            context.startActivityAsNewTask(new UserIntent(intentHelper.getAppLaunchIntent(), profile), tag,"AppOpened");
        } else if (v.getTag() instanceof UserIntent) {
            UserIntent intent = (UserIntent) v.getTag();
            // Goes through the four-argument overload with no event label.
            context.startActivityAsNewTask(intent, tag, null, true);
        } else if (v.getTag() instanceof PermissionRequestData) {
            PermissionRequestData permissionRequestData = (PermissionRequestData) v.getTag();
            // Only the request type is passed on; the helper decides what to ask for.
            permissionHelper.requestPermissions(permissionRequestData.permissionRequestType);
        }
    }
}
