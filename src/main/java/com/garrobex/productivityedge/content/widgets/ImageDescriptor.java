package com.garrobex.productivityedge.content.widgets;

import android.appwidget.AppWidgetProviderInfo;

/**
 * What a widget preview bitmap is generated from: the provider, its span in desktop cells, the
 * largest bitmap allowed (a negative value means no limit) and the size, in pixels, the preview
 * is expected to take on screen.
 */
public class ImageDescriptor {
    public final AppWidgetProviderInfo providerInfo;
    public final int cellHSpan;
    public final int cellVSpan;
    public final int maxPreviewWidth;
    public final int maxPreviewHeight;
    public final int previewWidth;
    public final int previewHeight;

    public ImageDescriptor(AppWidgetProviderInfo providerInfo, int cellHSpan, int cellVSpan,
                           int maxPreviewWidth, int maxPreviewHeight, int previewWidth, int previewHeight) {
        this.providerInfo = providerInfo;
        this.cellHSpan = cellHSpan;
        this.cellVSpan = cellVSpan;
        this.maxPreviewWidth = maxPreviewWidth;
        this.maxPreviewHeight = maxPreviewHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    /**
     * Equal descriptors give the same bitmap: the same provider info object and the same sizes.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageDescriptor)) {
            return false;
        }
        ImageDescriptor that = (ImageDescriptor) o;
        return providerInfo == that.providerInfo && cellHSpan == that.cellHSpan && cellVSpan == that.cellVSpan
                && maxPreviewWidth == that.maxPreviewWidth && maxPreviewHeight == that.maxPreviewHeight
                && previewWidth == that.previewWidth && previewHeight == that.previewHeight;
    }

    @Override
    public int hashCode() {
        int result = System.identityHashCode(providerInfo);
        result = 31 * result + cellHSpan;
        result = 31 * result + cellVSpan;
        result = 31 * result + maxPreviewWidth;
        result = 31 * result + maxPreviewHeight;
        result = 31 * result + previewWidth;
        return 31 * result + previewHeight;
    }
}
