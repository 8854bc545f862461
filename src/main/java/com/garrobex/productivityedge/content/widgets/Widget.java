/*
 * Holds one hosted app widget as a list item: its id, provider, owning user serial, current and
 * original row and column spans, host view, and the per-item flags that list-building code sets
 * (edit, reorder, restore, focus, bound). Instances come only from the nested Builder, whose build
 * copies the builder fields and records the starting spans as the originals. The sizing helpers
 * turn spans into pixel layout params using the desktop cell size from WidgetsContent plus the
 * default widget padding for the preview's provider, and the resize variants add frame padding on
 * both sides. Binding state moves through onBindAppWidget, notifyWidgetSizeChanged and onUnBind,
 * and getJSONObject writes the id, user, provider and spans into a JSON object.
 */
package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.content.RunnableData;
import com.garrobex.productivityedge.service.EdgeService;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget implements Data {
    public static final float WIDGET_EDIT_ALPHA = 0.75f;
    public static final float WIDGET_RESTORE_ALPHA = 0.5f;

    /**
     * Starts as AppWidgetManager.INVALID_APPWIDGET_ID; the constructor copies the builder's id
     * over it, and setAppWidgetId can replace it later.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private ComponentName mProviderName;
    private AppWidgetProviderInfo mProviderInfo;
    private final long mSerialNumberForUser;
    /**
     * Becomes true only when notifyWidgetSizeChanged runs with a host view present;
     * onBindAppWidget sizes the container only while this is false, and onUnBind clears it so the
     * next bind sizes the container again.
     */
    private boolean mHasNotifiedInitialWidgetSizeChanged = false;
    private AppWidgetHostView mHostView;
    /**
     * Copied from the builder, where it defaults to 0, and only read back through
     * getRestoreWidget.
     */
    private int mRestoreWidget;
    private RunnableData mDeleteWidgetRunnable;
    private RunnableData mResizeWidgetRunnable;
    private GestureDetector.OnGestureListener mGestureListener;
    /**
     * The current spans change through setRowSpan and setColumnSpan, while the Orig copies keep
     * the builder's starting values and have no setters.
     */
    private int mRowSpan;
    private int mColumnSpan;
    private int mOrigRowSpan;
    private int mOrigColumnSpan;
    private WidgetsContent mWidgetsContent;
    private Profile mProfile;
    private WidgetPreview mWidgetPreview;
    private EdgeService mService;
    private String mLabel;
    private int mPosition;
    /**
     * These public flags are written directly by the list-building code before display; isBound is
     * set in onBindAppWidget and cleared in onUnBind.
     */
    public boolean enableEdit = false;
    public boolean enableReorder = false;
    public boolean enableRestore = false;
    public boolean hasFocus = false;
    public DataAdapter.WidgetViewHolder viewHolder;
    public boolean isBound = false;

    /**
     * Returns the label that describes the data.
     *
     * @return the label
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Only Builder.build reaches this constructor, and it seeds both the current and the original
     * spans from the same builder values.
     */
    private Widget(EdgeService service, Builder builder) {
        mService = service;
        mAppWidgetId = builder.mAppWidgetId;
        mProviderInfo = builder.mProviderInfo;
        mProviderName = builder.mComponentName;
        mSerialNumberForUser = builder.mSerialNumberForUser;
        mRestoreWidget = builder.mRestoreWidget;
        mRowSpan = builder.mRowSpan;
        mColumnSpan = builder.mColumnSpan;
        mOrigRowSpan = builder.mRowSpan;
        mOrigColumnSpan = builder.mColumnSpan;
        mLabel = builder.mLabel;
        mWidgetsContent = builder.mWidgetsContent;
        mProfile = builder.mProfile;
        mWidgetPreview = builder.mWidgetPreview;
    }

    @Override
    public int getDataType() {
        return TYPE_WIDGET;
    }

    public Profile getProfile() {
        return mProfile;
    }

    public WidgetsContent getWidgetsContent() {
        return mWidgetsContent;
    }

    public WidgetPreview getWidgetPreview() {
        return mWidgetPreview;
    }

    public void setHostView(AppWidgetHostView hostView) {
        mHostView = hostView;
    }

    public AppWidgetHostView getHostView() {
        return mHostView;
    }

    public RunnableData getDeleteWidgetRunnable() {
        return mDeleteWidgetRunnable;
    }

    public void setDeleteWidgetRunnable(Runnable runnable) {
        // Each call wraps the runnable in a new RunnableData built with -1, -1, replacing any
        // earlier wrapper; the resize setter below works the same way.
        mDeleteWidgetRunnable = new RunnableData(-1, -1, runnable);
    }

    public RunnableData getResizeWidgetRunnable() {
        return mResizeWidgetRunnable;
    }

    public void setResizeWidgetRunnable(Runnable runnable) {
        mResizeWidgetRunnable = new RunnableData(-1, -1, runnable);
    }

    /**
     * Sizes the container to span times cell size, passing the same value as min and max; for
     * example, 3 columns of 100 px and 2 rows of 120 px give 300 by 240. Once a notification has
     * taken effect the call does nothing until onUnBind, and isBound is set here even when no host
     * view was present to size.
     */
    public void onBindAppWidget(int desktopCellWidth, int desktopCellHeight) {
        if (!mHasNotifiedInitialWidgetSizeChanged) {
            notifyWidgetSizeChanged(getColumnSpan() * desktopCellWidth, getRowSpan() * desktopCellHeight,
                    getColumnSpan() * desktopCellWidth, getRowSpan() * desktopCellHeight);
            isBound = true;
        }
    }

    /**
     * Drops the host view and resets both binding flags, so a later onBindAppWidget sizes the
     * container again.
     */
    public void onUnBind() {
        mHostView = null;
        mHasNotifiedInitialWidgetSizeChanged = false;
        isBound = false;
    }

    /**
     * Notifies the widget when its size has changed.
     */
    public void notifyWidgetSizeChanged(int minWidth, int minHeight, int maxWidth, int maxHeight) {
        if (mHostView != null) {
            if (viewHolder != null) {
                FrameLayout.LayoutParams widgetLP = new FrameLayout.LayoutParams(
                        minWidth, minHeight);
                viewHolder.widgetContainer.setLayoutParams(widgetLP);
                viewHolder.widgetContainer.requestLayout();
            }
            mHasNotifiedInitialWidgetSizeChanged = true;
        }
    }


    public int getRestoreWidget() {
        return mRestoreWidget;
    }

    public int getAppWidgetId() {
        return mAppWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        mAppWidgetId = appWidgetId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public AppWidgetProviderInfo getProviderInfo() {
        return mProviderInfo;
    }

    public ComponentName getComponentName() {
        return mProviderName;
    }

    public long getSerialNumberForUser() {
        return mSerialNumberForUser;
    }

    public int getOrigColumnSpan() {
        return mOrigColumnSpan;
    }

    public int getOrigRowSpan() {
        return mOrigRowSpan;
    }

    public int getColumnSpan() {
        return mColumnSpan;
    }

    public int getRowSpan() {
        return mRowSpan;
    }

    public void setColumnSpan(int columnSpan) {
        mColumnSpan = columnSpan;
    }

    public void setRowSpan(int rowSpan) {
        mRowSpan = rowSpan;
    }


    /**
     * Width is column span times desktop cell width plus the left and right default padding for
     * the preview's provider; for example, 2 columns of 150 px with 8 px each side give 316. The
     * padding lookup goes through the preview's provider info, so a preview must be set.
     */
    public void setRecommendedWidth(FrameLayout.LayoutParams widgetLP) {
        Rect padding =  AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetLP.width = getColumnSpan() * WidgetsContent.getDesktopCellWidthPx() + padding.left + padding.right;
    }

    /**
     * Same as setRecommendedWidth but adds the resize frame padding dimension on both sides; for
     * example, 2 columns of 150 px, 8 px default padding and 10 px frame padding give 336.
     */
    public void setRecommendedResizeWidth(FrameLayout.LayoutParams widgetLP) {
        Rect padding =  AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetLP.width = getColumnSpan() * WidgetsContent.getDesktopCellWidthPx() +
                (int)mService.getResources().getDimension(R.dimen.app_widget_resize_frame_padding) * 2
                + padding.left + padding.right;
    }

    /**
     * Height is row span times desktop cell height plus the top and bottom default padding for the
     * preview's provider.
     */
    public void setRecommendedHeight(FrameLayout.LayoutParams widgetLP) {
        Rect padding =  AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetLP.height = getRowSpan() * WidgetsContent.getDesktopCellHeightPx() + padding.top + padding.bottom;
    }

    /**
     * Same as setRecommendedHeight plus the resize frame padding dimension counted twice, once for
     * the top and once for the bottom.
     */
    public void setRecommendedResizeHeight(FrameLayout.LayoutParams widgetLP) {
        Rect padding =  AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetLP.height = getRowSpan() * WidgetsContent.getDesktopCellHeightPx()
                + (int)mService.getResources().getDimension(R.dimen.app_widget_resize_frame_padding) * 2
                + padding.top + padding.bottom;
    }

    /**
     * Applies the provider's default padding as relative padding, so left and right act as start
     * and end.
     */
    public void setRecommendedPadding(View widgetContainer) {
        Rect padding =  AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetContainer.setPaddingRelative(padding.left, padding.top,
                padding.right, padding.bottom);
    }

    /**
     * Each side gets the frame padding dimension plus the matching default padding, so the content
     * sits inside the extra frame space that the resize width and height helpers add.
     */
    public void setRecommendedResizePadding(View widgetContainer) {
        Rect padding =  AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetContainer.setPaddingRelative((int)mService.getResources().getDimension(R.dimen.app_widget_resize_frame_padding) + padding.left,
                (int)mService.getResources().getDimension(R.dimen.app_widget_resize_frame_padding) + padding.top,
                (int)mService.getResources().getDimension(R.dimen.app_widget_resize_frame_padding) + padding.right,
                (int)mService.getResources().getDimension(R.dimen.app_widget_resize_frame_padding) + padding.bottom);
    }

    /**
     * Width spans all desktop columns rather than this widget's own span, plus the size padding
     * dimension on both sides; for example, 4 columns of 100 px with 12 px padding give 424.
     */
    public void setRecommendedRestoreWidth(FrameLayout.LayoutParams widgetLP) {
        AppWidgetHostView.getDefaultPaddingForWidget(mService,
                mWidgetPreview.getAppWidgetProviderInfo().provider, null);
        widgetLP.width = WidgetsContent.getDesktopColumns() * WidgetsContent.getDesktopCellWidthPx() + (int)mService.getResources().getDimension(R.dimen.app_widget_size_padding) * 2;
    }

    /**
     * Takes the preview image height when an image descriptor exists. If the height is still 0,
     * from the descriptor or from the caller's params, it falls back to the base preview's row
     * span times cell height, raising a span below 1 by one so a span of 0 counts as one row.
     */
    public void setRecommendedRestoreHeight(FrameLayout.LayoutParams widgetLP) {
        if (getWidgetPreview().getImageDescriptor() != null) {
            widgetLP.height = getWidgetPreview().getImageDescriptor().previewHeight;
        }
        if (widgetLP.height == 0) {
            int numberRows = getWidgetPreview().getBasePreview().getRowSpan();
            if (numberRows < 1) {
                ++numberRows;
            }
            widgetLP.height = WidgetsContent.getDesktopCellHeightPx() * numberRows;
        }
    }

    public GestureDetector.OnGestureListener getGestureListener() {
        return mGestureListener;
    }

    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        mGestureListener = gestureListener;
    }

    /**
     * Writes format version 1 with the id, user serial, provider package and short class name, and
     * the current spans rather than the original ones. A JSONException is swallowed, leaving the
     * fields added so far, and the provider name must be set because it is dereferenced.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject();
            jsonObj.put("version", 1);
            jsonObj.put("appWidgetId", mAppWidgetId);
            jsonObj.put("userSerialNumber", mSerialNumberForUser);
            jsonObj.put("providerPackage", mProviderName.getPackageName());
            jsonObj.put("providerClass", mProviderName.getShortClassName());
            jsonObj.put("rowSpan", mRowSpan);
            jsonObj.put("columnSpan", mColumnSpan);
        } catch (JSONException e) {
        }
        return jsonObj;
    }

    /**
     * Convert to string description
     */
    @Override
    public String toString() {
        String widgetString = "Widget [mIntent=" + (mProviderName == null ? "null" : mProviderName.flattenToString()) +
                ", position=" + String.valueOf(getPosition()) +
                ", spanX=" + String.valueOf(getColumnSpan()) +
                ", spanY=" + String.valueOf(getRowSpan()) +
                ", origSpanX=" + String.valueOf(getOrigColumnSpan()) +
                ", origSpanY=" + String.valueOf(getOrigRowSpan()) +
                ", mAppWidgetId=" + String.valueOf(mAppWidgetId) +
                ", mPreviewWidget=" + String.valueOf(mWidgetPreview) +
                ", mHostView=" + String.valueOf(mHostView) +
                ", mProviderInfo=" + String.valueOf(mProviderInfo) +
                "]";
        return widgetString;
    }

    /**
     * Used to build the definition of a Widget.
     */
    public static class Builder {
        /**
         * Fields not set through the builder keep Java defaults: spans and serial 0, and label and
         * references null; the restore value starts at 0.
         */
        private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        private AppWidgetProviderInfo mProviderInfo;
        private ComponentName mComponentName;
        private long mSerialNumberForUser;
        private int mRestoreWidget = 0;
        private int mRowSpan;
        private int mColumnSpan;
        private WidgetsContent mWidgetsContent;
        private Profile mProfile;
        private WidgetPreview mWidgetPreview;
        private String mLabel;

        /**
         * Creates a new {@code Builder} object for the specified app widget.
         */
        public Builder(int appWidgetId, @NonNull AppWidgetProviderInfo widgetProviderInfo ) {
            mAppWidgetId = appWidgetId;
            mProviderInfo = widgetProviderInfo;
            mComponentName = mProviderInfo.provider;
        }

        /**
         * Specifies the serial number of the user to whom this widget belongs.
         */
        public Builder userSerialNumber(long serialNumber) {
            mSerialNumberForUser = serialNumber;
            return this;
        }

        /**
         * Creates the {@code Widget} object based on the definition data.
         */
        public Widget build(EdgeService service) {
            return new Widget(service, this);
        }

        public Builder widgetsContent(WidgetsContent widgetsContent) {
            mWidgetsContent = widgetsContent;
            return this;
        }

        public Builder profile(Profile profile) {
            mProfile = profile;
            return this;
        }

        public Builder widgetPreview(WidgetPreview widgetPreview) {
            mWidgetPreview = widgetPreview;
            return this;
        }

        public Builder restoreWidget(int restoreWidget) {
            mRestoreWidget = restoreWidget;
            return this;
        }

        /**
         * The span given here becomes both the widget's current and its original span.
         */
        public Builder columnSpan(int columnSpan) {
            mColumnSpan = columnSpan;
            return this;
        }

        public Builder rowSpan(int rowSpan) {
            mRowSpan = rowSpan;
            return this;
        }

        public Builder label(String label) {
            mLabel = label;
            return this;
        }
    }

}
