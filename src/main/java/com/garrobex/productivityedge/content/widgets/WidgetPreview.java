package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetProviderInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicLong;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.content.Data;
import com.garrobex.productivityedge.content.DataAdapter;
import com.garrobex.productivityedge.content.RunnableData;
import com.garrobex.productivityedge.service.EdgeService;

/**
 * This class represents a widget's preview image.
 */
public class WidgetPreview implements Data {

    // This is the preview bitmap that serves as the icon for the widget
    // in the edge menu
    private Bitmap mPreviewBitmap = null;

    /**
     * Set only by the copy constructor; a preview made by the Builder has null here. Both
     * loadBitmap methods and loadImage dereference it, so only call them on copies.
     */
    private WidgetPreview mBasePreview;

    // Alpha applied to the widget preview once its bitmap has been loaded
    private static final float WIDGET_PREVIEW_ALPHA = 1.0f;

    // Counter that fills the low bits of each built preview's id
    private static final AtomicLong sIdCounter = new AtomicLong(1);

    private EdgeService mService;

    // Base data for the widget preview
    private AppWidgetProviderInfo mAppWidgetProviderInfo;
    private long mId;
    private int mColumnSpan;
    private int mRowSpan;
    private String mLabel;
    private String mDesc;
    private ImageDescriptor mImageDescriptor;
    private WidgetPreviewLoader mWidgetPreviewLoader;

    // The runnable that executes when the widget is added to the panel
    RunnableData mAddWidgetRunnable;

    // Reference to the view holder that is displaying this widget preview
    public RecyclerView.ViewHolder viewHolder;

    /**
     * Returns the preview bitmap.
     *
     * @return Bitmap.
     */
    public Bitmap getBitmap() { return mPreviewBitmap; }

    /**
     * Returns an instance of a Bitmap drawable if the preview bitmap has been created.
     *
     * @return Bitmap drawable.
     */
    public BitmapDrawable getBitmapDrawable() {
        // Returns null until a bitmap has been set. Each call wraps the same bitmap in a new
        // drawable.
        BitmapDrawable bitmapDrawable = null;
        if (mPreviewBitmap != null) {
            Resources res = mService.getResources();
            bitmapDrawable = new BitmapDrawable(res, mPreviewBitmap);
        }
        return bitmapDrawable;
    }

    static public class Builder {
        private AppWidgetProviderInfo mProviderInfo;
        private String mLabel = null;

        public Builder(AppWidgetProviderInfo info, String label) {
            mProviderInfo = info;
            mLabel = label;
        }

        public WidgetPreview build(EdgeService service) {
            return new WidgetPreview(service, this);
        }
    }

    /**
     * Constructor for a WidgetPreview object based on another.
     *
     * @param basePreview The base preview to be copied.
     */
    WidgetPreview(WidgetPreview basePreview) {
        // Fields are shared references, not deep copies, and the bitmap is not copied: it stays
        // null until loadBitmap runs. The runnable and view holder are cleared so the copy starts
        // unbound.
        mBasePreview = basePreview;
        mAppWidgetProviderInfo = basePreview.mAppWidgetProviderInfo;
        mId = basePreview.mId;
        mColumnSpan = basePreview.mColumnSpan;
        mRowSpan = basePreview.mRowSpan;
        mLabel = basePreview.mLabel;
        mDesc = basePreview.mDesc;
        mImageDescriptor = basePreview.mImageDescriptor;
        mService = basePreview.mService;
        // The loader comes from the service, not from the base preview.
        mWidgetPreviewLoader = mService.getWidgetPreviewLoader();
        mAddWidgetRunnable = null;
        viewHolder = null;
    }

    private WidgetPreview(EdgeService service, Builder builder) {
        mService = service;

        // Generate a unique id that will be used to identify this widget preview
        mId = System.currentTimeMillis() / 1000;
        // The id is whole seconds in the high 32 bits plus a per-process counter in the low bits.
        // For example, 1,000,000,000 s with counter 1 becomes 4,294,967,296,000,000,001. Previews
        // built within the same second get different counter values.
        mId = mId << 32;
        mId = mId + sIdCounter.getAndIncrement();
        mAppWidgetProviderInfo = builder.mProviderInfo;

        // Only the label and provider info come from the Builder. Spans and the descriptor stay
        // 0/null until setImageDescriptor is called.
        setLabel(builder.mLabel);
        mBasePreview = null;
        mWidgetPreviewLoader = mService.getWidgetPreviewLoader();
    }

    // Return the data type
    @Override
    public int getDataType() {
        return TYPE_WIDGET_PREVIEW;
    }

    /**
     * Returns the id for this data object.
     *
     * @return The unique id for this data object.
     */
    public long getId() {
        return mId;
    }

    /**
     * Returns the {@link AppWidgetProviderInfo} object for this widget preview object.
     *
     * @return The {@link AppWidgetProviderInfo} object for this widget preview object.
     */
    public AppWidgetProviderInfo getAppWidgetProviderInfo() {
        return mAppWidgetProviderInfo;
    }

    /**
     * Returns the description for this widget preview.
     *
     * @return The description.
     */
    public String getDesc() {
        if (mDesc == null) {
            Resources res = mService.getResources();
            // Formatted once and then cached. Spans changed later by setImageDescriptor do not
            // update it, and a call made before the spans are set formats 0 by 0.
            mDesc = String.format(res.getString(R.string.widget_description), getColumnSpan(), getRowSpan());
        }
        return mDesc;
    }

    /**
     * Returns the number of columns spanned by this widget preview.
     *
     * @return The number of columns spanned.
     */
    public int getColumnSpan() {
        return mColumnSpan;
    }

    /**
     * Returns the number of rows spanned by this widget preview.
     *
     * @return The number of rows spanned.
     */
    public int getRowSpan() {
        return mRowSpan;
    }

    /**
     * Returns the label for this {@link Data} object.
     *
     * @return The label.
     */
    public String getLabel() {
        return mLabel;
    }

    /**
     * Sets the label for this widget preview.
     *
     * @param label The label to be assigned to the widget preview.
     */
    public void setLabel(String label) {
        mLabel = label;
    }

    /**
     * Returns the image descriptor for this widget preview object.
     *
     * @return The image descriptor for this widget preview object.
     */
    public ImageDescriptor getImageDescriptor() {
        return mImageDescriptor;
    }

    /**
     * Sets the image descriptor for this widget preview object.
     *
     * @param descriptor The image descriptor.
     */
    public void setImageDescriptor(ImageDescriptor descriptor) {
        mImageDescriptor = descriptor;
        // The spans always follow the descriptor. A null descriptor is not accepted here, because
        // its fields are read.
        mColumnSpan = descriptor.cellHSpan;
        mRowSpan = descriptor.cellVSpan;
    }

    /**
     * Sets the bitmap for this widget preview object.
     *
     * @param previewBitmap The preview bitmap.
     */
    public void setBitmap(Bitmap previewBitmap) {
        mPreviewBitmap = previewBitmap;
    }

    /**
     * Returns the base widget preview.
     *
     * @return The base widget preview.
     */
    public WidgetPreview getBasePreview() {
        return mBasePreview;
    }

    /**
     * Returns the runnable that should be run when the widget is added to the widget panel.
     *
     * @return The runnable that should be run when the widget is added to the panel.
     */
    public RunnableData getAddWidgetRunnable() { return mAddWidgetRunnable; }

    public void setAddWidgetRunnable(Runnable runnable) {
        // Each call replaces any earlier runnable with a new wrapper.
        mAddWidgetRunnable = new RunnableData(-1, -1, runnable);
    }

    /**
     * Loads the bitmap for the widget preview.
     *
     * @param viewHolder The view holder.
     */
    public void loadBitmap(DataAdapter.WidgetPreviewViewHolder viewHolder) {

        // The base preview holds the shared bitmap, so a copy loads only when the base has none;
        // otherwise it reuses the base's bitmap.
        if (mBasePreview.getBitmap() == null) {
            // The widget bitmap has not been loaded -- start the process
            ImageDescriptor descriptor = mBasePreview.getImageDescriptor();
            mWidgetPreviewLoader.processBitmap(this, descriptor, viewHolder);
        } else {
            // This copies the reference, so the base and the copy share one Bitmap.
            mPreviewBitmap = mBasePreview.mPreviewBitmap;
            // Full alpha is set explicitly because this holder's image view may have been left at
            // another alpha.
            viewHolder.previewImage.setAlpha(WIDGET_PREVIEW_ALPHA);
            viewHolder.previewImage.setImageDrawable(getBitmapDrawable());
        }

    }

    /**
     * Loads the bitmap for the widget preview.
     *
     * @param viewHolder The view holder.
     */
    public void loadBitmap(DataAdapter.WidgetViewHolder viewHolder) {

        ImageDescriptor descriptor = mBasePreview.getImageDescriptor();

        if (mBasePreview.getBitmap() == null) {
            mWidgetPreviewLoader.processBitmap(this, descriptor, viewHolder);
        } else {
            viewHolder.loadingLayout.setVisibility(View.GONE);
            viewHolder.restoreLayout.setVisibility(View.VISIBLE);
            viewHolder.previewImage.setVisibility(View.GONE);
            viewHolder.recreateIcon.setVisibility(View.VISIBLE);
            viewHolder.restorePreviewImage.setVisibility(View.VISIBLE);
            // The drawable comes from the holder's widget preview, which may differ from this
            // object. It is null if that preview has no bitmap yet.
            viewHolder.restorePreviewImage.setImageDrawable(viewHolder.mWidget.getWidgetPreview().getBitmapDrawable());
            viewHolder.restorePreviewImage.setAlpha(0.5f);

            FrameLayout.LayoutParams widgetRestoreLP = (FrameLayout.LayoutParams)
                    viewHolder.restoreLayout.getLayoutParams();

            // Must run after restoreLayout is made visible, so its layout params are adjusted for
            // the state shown.
            viewHolder.mWidget.setRecommendedRestoreHeight(widgetRestoreLP);
        }
    }

    public void loadImage(DataAdapter.WidgetPreviewViewHolder viewHolder) {

        if (mBasePreview.getBitmap() == null) {

            // The widget bitmap has not been loaded -- start the process if we are not
            // already loading
            if (!mWidgetPreviewLoader.isLoading()) {
                ImageDescriptor descriptor = mBasePreview.getImageDescriptor();
                mWidgetPreviewLoader.loadImage(this, descriptor, viewHolder);
            }
        }
    }

}
