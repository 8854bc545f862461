/*
 * Builds the displayed list for the widgets panel on top of ContentByProfile, and gives the base
 * class a WidgetComparator that orders widgets by position. getItems assembles, in order, an
 * optional panel header, then either an error alert when refresh retries exceed 5 or a restore
 * alert when unbound widgets are flagged for restore. When no retry is pending, it adds the
 * widgets themselves with their per-item flags set from the WidgetsContent state, followed by a
 * loading or empty placeholder or a spacer. A long-press listener on each widget and on the spacer
 * selects or clears the widget being edited through WidgetsContent.
 */
package com.garrobex.productivityedge.content.widgets;

import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.AlertData;
import com.garrobex.productivityedge.content.AppLaunchData;
import com.garrobex.productivityedge.content.ContentByProfile;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.EmptyData;
import com.garrobex.productivityedge.content.HeaderData;
import com.garrobex.productivityedge.content.IntentHelper;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.ProfileHelper;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WidgetContentByProfile extends ContentByProfile {
    private WidgetsContent mWidgetsContent = null;
    private HeaderData mPanelHeader;
    private EdgeService mService;
    private AlertData mRestoreAlert;
    private AlertData mErrorAlert;

    public WidgetContentByProfile(
            EdgeService service,
            WidgetsContent widgetsContent,
            ProfileHelper profileHelper,
            IntentHelper intentHelper) {
        super(profileHelper, intentHelper);
        mService = service;
        mWidgetsContent = widgetsContent;
        // On Android N and later the header is built with two extra flags; earlier versions use
        // the label-only constructor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mPanelHeader = new HeaderData(R.string.panel_label_widgets, false, true);
        } else {
            mPanelHeader = new HeaderData(R.string.panel_label_widgets);
        }
        mRestoreAlert = new AlertData(R.string.restore_widgets_alert_text);
        mErrorAlert = new AlertData(R.string.generic_error_alert_text);

        setComparator(new WidgetComparator());
    }

    private AppLaunchData getAppLaunchInfo(List<Profile> profileList) {
        return null;
    }

    @Override
    protected Data getDefaultItem(List<Data> profileData) {
        // No default item is offered for this panel.
        return null;
    }

    @Override
    protected List<Data> getItems(List<Data> profileData, Profile profileToCombine) {
        List<Data> returnValue = new ArrayList<>();
        List<Profile> availableProfileList = new ArrayList<>();
        // A null profileToCombine takes every profile from the helper; otherwise only that profile
        // is listed.
        if (profileToCombine == null) {
            List<Profile> profiles = profileHelper.getProfiles();
            for (Profile profile : profiles) {
                availableProfileList.add(profile);
            }
        } else {
            availableProfileList.add(profileToCombine);
        }

        //**********************************************************************
        // Add the panel label.
        //**********************************************************************
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A fresh header is built on every call and then given the current panel title.
            mPanelHeader = new HeaderData(R.string.panel_label_widgets, false, true);
        } else {
            mPanelHeader = new HeaderData(R.string.panel_label_widgets);
        }
        mPanelHeader.setLabelText(mWidgetsContent.getPanelTitle());
        // The header is shown only when the title is non-empty, at least one widget exists, and
        // the title differs from the panel label.
        if (mWidgetsContent.getPanelTitle().length() > 0) {
            if (profileData.size() > 0) {
                if (!mWidgetsContent.getPanelTitle().equals(mWidgetsContent.getPanelLabel())) {
                    returnValue.add(mPanelHeader);
                }
            }
        }

        //**********************************************************************
        // Insert the alert for the widget binding errors
        //**********************************************************************
        int widgetRestoreCount = 0;
        // Every entry in profileData is cast to Widget, so the list must hold only widgets. A
        // widget that has a host view loses its restore flag, and the others are counted if they
        // are still flagged.
        for (int index = 0; index < profileData.size(); index++) {
            Data data = profileData.get(index);
            Widget widget = (Widget) data;
            if (widget.getHostView() != null) {
                widget.enableRestore = false;
            } else {
                if (widget.enableRestore) {
                    ++widgetRestoreCount;
                }
            }
        }

        // More than 5 retries shows the error alert instead of the restore alert, even when
        // widgets are waiting for restore.
        if (mWidgetsContent.mRefreshRetries > 5) {
            returnValue.add(mErrorAlert);
            Utilities.log("Widgets refresh retries exceeded.  Alerting user.");
        } else {
            if (widgetRestoreCount > 0) {
                returnValue.add(mRestoreAlert);
            }
        }

        //**********************************************************************
        // Now insert the display data.
        //**********************************************************************
        if (mWidgetsContent.mRefreshRetries == 0) {
            int widgetCount = 0;

            boolean needSpacer = true;
            for (int index = 0; index < profileData.size(); index++) {
                Data data = profileData.get(index);
                Widget widget = (Widget) data;
                // The delete runnable and the gesture listener are replaced on each build, tied to
                // this widget.
                widget.setDeleteWidgetRunnable(mWidgetsContent.getDeleteWidgetRunnable(widget));
                widget.setGestureListener(new ListItemGestureListener(mWidgetsContent, widget));
                // Only the widget being edited gets enableEdit, and it may reorder only when there
                // is more than one widget; the others follow the global reorder mode.
                if (mWidgetsContent.mEditWidget == widget) {
                    widget.enableEdit = true;
                } else {
                    widget.enableEdit = false;
                }
                widget.enableReorder = mWidgetsContent.mReorderMode;
                if (mWidgetsContent.mEditWidget == widget) {
                    widget.enableReorder = (profileData.size() > 1);
                }

                // Focus is reset on every build, so only the current focus widget keeps it.
                widget.hasFocus = false;
                if (mWidgetsContent.mFocusWidget == widget) {
                    widget.hasFocus = true;
                }

                returnValue.add(data);
                ++widgetCount;
            }
            // With no widgets, the loading text shows while mLoading is set and the add-widgets
            // hint shows otherwise; either placeholder takes the spacer's place.
            if (widgetCount == 0 && mWidgetsContent.mLoading) {
                returnValue.add(new EmptyData(EmptyData.THEME_WIDGETS, R.string.widget_loading));
                needSpacer = false;
            } else if (widgetCount == 0) {
                returnValue.add(new EmptyData(EmptyData.THEME_WIDGETS, R.string.add_widgets));
                needSpacer = false;
            }
            // A spacer with a gesture listener for a null widget closes the widget list, so a long
            // press on it clears the edit selection.
            if (returnValue.size() > 0) {
                if (needSpacer) {
                    EmptyData spacer = new EmptyData();
                    spacer.setGestureListener(new ListItemGestureListener(mWidgetsContent, null));
                    returnValue.add(spacer);
                }
            }
        }

        return returnValue;

    }

    /**
     * Orders ascending by position; for example, positions 3 and 1 compare as 1, putting position
     * 1 first, and equal positions compare as 0.
     */
    public static class WidgetComparator implements Comparator<Widget> {

        /**
         * Default constructor.
         */
        public WidgetComparator() {
            super();
        }

        @Override
        public int compare(Widget lhs, Widget rhs) {
            return (lhs.getPosition() > rhs.getPosition() ? 1 : lhs.getPosition() < rhs.getPosition() ? -1 : 0);
        }

    }

    /**
     * With a null widget, any long press clears the edit widget.
     */
    private class ListItemGestureListener extends GestureDetector.SimpleOnGestureListener {
        private WidgetsContent mWidgetsContent;
        private Widget mWidget;

        private ListItemGestureListener(WidgetsContent widgetsContent, Widget widget) {
            mWidgetsContent = widgetsContent;
            mWidget = widget;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (mWidget != null) {
                if (mWidgetsContent.areListItemsEditable()) {
                    if (!mService.getMainView().getContentView().isScrollingOrSliding() && mService.getMainView().getContentView().getEditableWidget() == null) {
                        int minY = 0;
                        int maxY = mWidget.getRowSpan() * WidgetsContent.getDesktopCellHeightPx();
                        int minX = (int)(((float)WidgetsContent.getDesktopColumns() - (float)(mWidget.getColumnSpan() * 0.8)) * WidgetsContent.getDesktopCellWidthPx() / 2);
                        int maxX = (int)(((float)WidgetsContent.getDesktopColumns() + (float)(mWidget.getColumnSpan() * 0.8)) * WidgetsContent.getDesktopCellWidthPx() / 2);
                        if (event.getY() >= minY && event.getY() <= maxY) {
                            if (event.getX() >= minX && event.getX() <= maxX) {
                                mWidgetsContent.setEditWidget(mWidget);
                            } else {
                                mWidgetsContent.setEditWidget(null);
                            }
                        }
                    }
                }
            } else {
                mWidgetsContent.setEditWidget(null);
            }
        }
    }
}
