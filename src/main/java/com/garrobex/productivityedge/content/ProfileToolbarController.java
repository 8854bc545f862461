package com.garrobex.productivityedge.content;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garrobex.productivityedge.R;
import com.garrobex.widget.fab.FanLayout;
import com.garrobex.widget.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the available profile actions or runnables either as one button or as a fan of buttons,
 * and listens to the fan's open state to keep the root button's content description correct.
 */
public class ProfileToolbarController implements FanLayout.OnOpenStateChangeListener {
    private LayoutInflater mLayoutInflater;
    private RelativeLayout mToolbar;
    private FanLayout mFanLayout;
    private List<ActionData> mActions;
    private List<RunnableData> mRunnables;
    private ProfileToolbarFanLayoutState mFanLayoutState;
    private View.OnClickListener mClickListener;
    private FloatingActionButton mButton;
    private Resources mResources;
    private PackageManager mPackageManager;
    private IntentHelper mIntentHelper;
    private ActionData mDefaultActionData = null;
    private RunnableData mDefaultRunnableData = null;

    public ProfileToolbarController(View toolbar, LayoutInflater layoutInflater,
                                    Resources resources, PackageManager packageManager, View.OnClickListener clickListener,
                                    IntentHelper intentHelper, ActionData defaultActionData) {
        // Only the action default is set here; the runnable default keeps whatever value it
        // already had.
        initialize(toolbar, layoutInflater, resources, packageManager, clickListener, intentHelper,
                defaultActionData);
    }

    public ProfileToolbarController(View toolbar, LayoutInflater layoutInflater,
                                    Resources resources, PackageManager packageManager, View.OnClickListener clickListener,
                                    IntentHelper intentHelper, RunnableData defaultRunnableData) {
        initialize(toolbar, layoutInflater, resources, packageManager, clickListener, intentHelper,
                defaultRunnableData);
    }

    public void initialize(View toolbar, LayoutInflater layoutInflater, Resources resources, PackageManager packageManager,
                           View.OnClickListener clickListener, IntentHelper intentHelper, ActionData defaultActionData) {
        mDefaultActionData = defaultActionData;
        initialize(toolbar, layoutInflater, resources, packageManager, clickListener, intentHelper);
    }

    public void initialize(View toolbar, LayoutInflater layoutInflater, Resources resources, PackageManager packageManager,
                           View.OnClickListener clickListener, IntentHelper intentHelper, RunnableData defaultRunnableData) {
        mDefaultRunnableData = defaultRunnableData;
        initialize(toolbar, layoutInflater, resources, packageManager, clickListener, intentHelper);
    }

    /**
     * Can be called again with another toolbar. The old fan is emptied and the old toolbar hidden,
     * and the action and runnable lists are replaced, so entries must be added again and
     * configureProfiles called.
     */
    public void initialize(View toolbar, LayoutInflater layoutInflater, Resources resources, PackageManager packageManager,
                           View.OnClickListener clickListener, IntentHelper intentHelper) {

        mLayoutInflater = layoutInflater;
        mResources = resources;
        mPackageManager = packageManager;
        mClickListener = clickListener;
        mIntentHelper = intentHelper;

        // Only true on re-initialisation: the previous fan layout is emptied, including its root
        // button, before it is dropped.
        if (mFanLayout != null) {
            removeFloatingActionButtons();
            mFanLayout.removeAllViews();
            mFanLayout.setVisibility(View.INVISIBLE);
        }

        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }

        // The toolbar must be a RelativeLayout that contains the fan and button ids below, or the
        // casts or finds fail.
        mToolbar = (RelativeLayout)toolbar;
        mActions = new ArrayList<>();
        mRunnables = new ArrayList<>();

        // Stays 0 when no default is set. If both defaults are set, the action default wins here
        // and for the icons.
        int colour = 0;
        if (mDefaultActionData != null) {
            colour = mResources.getColor(mDefaultActionData.colourResourceId);
        } else if (mDefaultRunnableData != null) {
            colour = mResources.getColor(mDefaultRunnableData.colourResourceId);
        }

        mFanLayout = (FanLayout) mToolbar.findViewById(R.id.content_toolbar_action_fan);
        mFanLayout.setVisibility(View.INVISIBLE); // Hidden until configureProfiles finds more than one action.

        // Add the root button to the fan layout
        FloatingActionButton rootButton = (FloatingActionButton)mLayoutInflater.inflate(R.layout.content_floating_profile,
                mFanLayout, false);

        // If a default action data has been set, set the icon of the root button to that action data.
        if (mDefaultActionData != null) {
            rootButton.setIcon(mResources, mDefaultActionData.iconResourceId);
        } else if(mDefaultRunnableData != null) {
            rootButton.setIcon(mResources, mDefaultRunnableData.iconResourceId);
        }

        rootButton.setColor(colour);
        // This root button is never tagged here, so removeFloatingActionButtons keeps it across
        // reconfigurations.
        mFanLayout.setRootButtonToView(rootButton);

        mButton = (FloatingActionButton)mToolbar.findViewById(R.id.content_toolbar_action_button);
        mButton.setVisibility(View.GONE); // Hide this button until one of the actions is available.

        // If a default action data has been set, set the icon of the single button to that action data.
        if (mDefaultActionData != null) {
            mButton.setIcon(mResources, mDefaultActionData.iconResourceId);
        } else if(mDefaultRunnableData != null) {
            mButton.setIcon(mResources, mDefaultRunnableData.iconResourceId);
        }

        mButton.setColor(colour);

        mToolbar.requestLayout();
    }

    // Adds an action to this view
    public synchronized void addProfile(ActionData action) {
        // No duplicate check: adding the same action twice gives two fan buttons.
        mActions.add(action);
    }

    // Remove all actions from this view.
    public synchronized void clearProfiles() {
        mActions.clear();
    }

    // Adds a runnable to this view
    public synchronized void addRunnable(RunnableData runnable) {
        mRunnables.add(runnable);
    }

    // Remove all runnables from this view.
    public synchronized void clearRunnables() {
        mRunnables.clear();
    }

    // Configures the profiles in this view depending on which are available.
    public synchronized void configureProfiles() {
        // An action is kept only if the intent helper reports the action intent available for its
        // profile; runnables are always kept.
        List<ActionData> validActions = new ArrayList<>();

        for (ActionData aActions : mActions) {
            if (mIntentHelper.isAvailable(mIntentHelper.getActionIntent(), aActions.profile)) {
                validActions.add(aActions);
            }
        }

        List<RunnableData> validRunnables = new ArrayList<>();

        for (RunnableData aRunnable : mRunnables) {
            validRunnables.add(aRunnable);
        }

        // Drop buttons from an earlier call before rebuilding, so repeated calls don't stack
        // duplicates.
        removeFloatingActionButtons();

        // Branch order matters: a single action is checked first, then a single runnable. The fan
        // is built only when neither count is 1. For example, 3 actions and 0 runnables gives a
        // fan of 3.
        if(validActions.size() == 0 && validRunnables.size() == 0) {
            // Nothing available: hide both the fan layout and the single button.
            mFanLayout.setVisibility(View.GONE);
            mButton.setVisibility(View.GONE);
            // Detached so fan callbacks can't rewrite the root description while the fan is
            // hidden.
            mFanLayout.setOnOpenStateChangeListener(null);
        } else if(validActions.size() == 1) {
            // A single action doesn't need a fan layout and only needs to modify the button.
            ActionData actionData = validActions.get(0);

            mButton.setTag(actionData);
            mButton.setOnClickListener(mClickListener);
            mButton.setVisibility(View.VISIBLE);
            // The label is badged with the profile's user handle so accessibility services can
            // tell the profiles apart.
            mButton.setContentDescription(mResources.getString(actionData.contentDescriptionResourceId,
                    mPackageManager.getUserBadgedLabel(
                            mResources.getString(actionData.contentDescriptionParameterResourceId),
                            actionData.profile.userHandle)));

            mFanLayout.setOnOpenStateChangeListener(null);
            mFanLayout.setVisibility(View.INVISIBLE);
        } else if(validRunnables.size() == 1) {
            RunnableData runnableData = validRunnables.get(0);

            mButton.setTag(runnableData);
            mButton.setOnClickListener(mClickListener);
            mButton.setVisibility(View.VISIBLE);

            // Runnables carry no description resources. Clearing it replaces a description left by
            // an earlier single-action setup.
            mButton.setContentDescription("");

            mFanLayout.setOnOpenStateChangeListener(null);
            mFanLayout.setVisibility(View.INVISIBLE);
        } else { // Multiple actions are available to us we need to make a fan layout.
            if(validActions.size() > 1) {
                for (final ActionData actionData : validActions) {
                    // Add a button to the fan layout
                    FloatingActionButton button = (FloatingActionButton)mLayoutInflater.inflate(R.layout.content_floating_profile,
                            mFanLayout, // If this is null, the view layout attributes will not work.
                            false);

                    button.setIcon(mResources, actionData.iconResourceId);
                    button.setTag(actionData);
                    button.setOnClickListener(mClickListener);
                    // Each fan button takes its own colour, while the root button keeps the
                    // default colour.
                    button.setColor(mResources.getColor(actionData.colourResourceId));

                    button.setContentDescription(mResources.getString(actionData.contentDescriptionResourceId,
                            mPackageManager.getUserBadgedLabel(
                                    mResources.getString(actionData.contentDescriptionParameterResourceId),
                                    actionData.profile.userHandle)));

                    mFanLayout.addView(button);
                }

                // The fan starts closed, so the root button gets the unbadged default description.
                // onOpenProgressChanged restores it after each close.
                if(mDefaultActionData != null) {
                    mFanLayout.getRootButton().setContentDescription(mResources.getString(mDefaultActionData.contentDescriptionResourceId,
                            mResources.getString(mDefaultActionData.contentDescriptionParameterResourceId)));
                }
            }

            if(validRunnables.size() > 1) {
                for (final RunnableData runnableData : validRunnables) {
                    // Add a button to the fan layout
                    FloatingActionButton button = (FloatingActionButton)mLayoutInflater.inflate(R.layout.content_floating_profile,
                            mFanLayout, // If this is null, the view layout attributes will not work.
                            false);

                    button.setIcon(mResources, runnableData.iconResourceId);
                    button.setTag(runnableData);
                    button.setOnClickListener(mClickListener);
                    button.setColor(mResources.getColor(runnableData.colourResourceId));

                    mFanLayout.addView(button);
                }
            }

            // Fan state callbacks are only wanted while the fan is in use.
            mFanLayout.setOnOpenStateChangeListener(this);
            mFanLayout.setVisibility(View.VISIBLE);

            mButton.setVisibility(View.GONE);

            mToolbar.requestLayout();
        }
    }

    public synchronized boolean isFanVisible() {
        return mFanLayout.getVisibility() == View.VISIBLE;
    }

    // Removes the action and runnable buttons previously added to the fan layout.
    private void removeFloatingActionButtons() {
        // Iterates backwards so removeViewAt does not shift the children not yet visited.
        for (int i = mFanLayout.getChildCount() - 1; i >= 0; i--) {
            View view = mFanLayout.getChildAt(i);
            if (view instanceof FloatingActionButton) {
                FloatingActionButton button = (FloatingActionButton) view;
                if (button.getTag() instanceof ActionData || button.getTag() instanceof RunnableData) {
                    mFanLayout.removeViewAt(i);
                }
            }
        }
    }

    /**
     * The FAN layout is opening i.e. changing from the closed to opened states.
     */
    @Override
    public void onFanOpening() {
        mFanLayoutState = ProfileToolbarFanLayoutState.OPENING;
    }

    /**
     * The FAN layout is closing i.e. changing from the opened to closed states.
     */
    @Override
    public void onFanClosing() {
        mFanLayoutState = ProfileToolbarFanLayoutState.CLOSING;
    }

    /**
     * The FAN layout open progress has changed.
     *
     * @param progress the open progress; 1.0 marks the end of an opening or closing.
     */
    @Override
    public void onOpenProgressChanged(float progress) {
        // A progress of 1 ends both an opening and a closing. The state set by onFanOpening or
        // onFanClosing decides which one. If neither came first, nothing changes.
        if(progress == 1) {
            if(mFanLayoutState == ProfileToolbarFanLayoutState.OPENING) {
                mFanLayoutState = ProfileToolbarFanLayoutState.OPENED;

                // Ensure the content Description of the root button is set to cancel.
                mFanLayout.getRootButton().setContentDescription(mResources.getString(android.R.string.cancel));
            } else if(mFanLayoutState == ProfileToolbarFanLayoutState.CLOSING) {
                mFanLayoutState = ProfileToolbarFanLayoutState.CLOSED;

                // Ensure the correct content description is being used for the root button
                if (mDefaultActionData != null) {
                    mFanLayout.getRootButton().setContentDescription(mResources.getString(mDefaultActionData.contentDescriptionResourceId,
                            mResources.getString(mDefaultActionData.contentDescriptionParameterResourceId)));
                }
            }
        }
    }
}
