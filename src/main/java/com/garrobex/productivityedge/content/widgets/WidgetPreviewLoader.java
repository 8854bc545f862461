/*
 * Loads widget preview bitmaps off the UI thread and binds them to list view holders. loadImage
 * reuses a bitmap already stored on the WidgetPreview. Otherwise it shows a placeholder
 * AsyncDrawable that points to a BitmapWorkerTask, which builds the bitmap through processBitmap
 * and generateWidgetPreview and fades it in only if the holder still shows that task's drawable.
 * The processBitmap overloads run a ProcessBitmapTask that fills either holder type with no
 * placeholder or cancellation. All tasks share the flags and lock below and run on
 * AsyncTask.SERIAL_EXECUTOR, so they execute one at a time in submission order.
 */
package com.garrobex.productivityedge.content.widgets;

import android.app.ActivityManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.content.DataAdapter.WidgetPreviewViewHolder;
import com.garrobex.productivityedge.content.DataAdapter.WidgetViewHolder;

import java.lang.ref.WeakReference;

public class WidgetPreviewLoader {
    public static final String TAG = WidgetPreviewLoader.class.getSimpleName();

    private Context mContext;
    protected Resources mResources;

    /**
     * Placeholder source: it is stretched to the descriptor's preview size while loading, and it
     * becomes the view background during the fade-in.
     */
    private Bitmap mLoadingBitmap;
    /**
     * When true, finished bitmaps cross-fade in from transparent. When false, they replace the
     * placeholder at once.
     */
    private boolean mFadeInBitmap = true;
    /**
     * When true, workers skip generation and results are dropped in onPostExecute.
     */
    private boolean mExitTasksEarly = false;
    /**
     * While true, BitmapWorkerTask threads block on mPauseWorkLock before generating. The loop
     * rechecks the flag after every wake-up.
     */
    protected boolean mPauseWork = false;
    /**
     * Set when loadImage starts a task and cleared when a BitmapWorkerTask posts its result; read
     * through isLoading.
     */
    protected boolean mLoading = false;
    private final Object mPauseWorkLock = new Object();

    private static final int FADE_IN_TIME = 200; // milliseconds
    /**
     * Base edge in pixels of the app icon drawn on generated previews, before iconScale shrinks
     * it.
     */
    private static final int sAppIconSize = 48;
    private static int sIconWidth = -1;
    private static int sIconHeight = -1;
    private static int sIconTextureWidth = -1;
    private static int sIconTextureHeight = -1;
    /**
     * Profile badge size and margin, reloaded from dimens each time a preview for another user
     * profile is generated.
     */
    private static int sProfileBadgeSize = -1;
    private static int sProfileBadgeMargin = -1;

    public WidgetPreviewLoader(Context context) {
        mContext = context;
        mResources = context.getResources();
        // Default placeholder is a 1x1 alpha-only bitmap, so the scaled placeholder is a blank
        // area of the final preview size.
        setLoadingImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
    }

    public void setLoadingImage(Bitmap bitmap) {
        mLoadingBitmap = bitmap;
    }

    /**
     * data must be an ImageDescriptor, or the cast throws ClassCastException; null data does
     * nothing.
     */
    public void loadImage(WidgetPreview preview,
                          Object data,
                          WidgetPreviewViewHolder viewHolder) {

        if (data != null) {
            ImageDescriptor imageDescriptor = (ImageDescriptor) data;
            // A bitmap already cached on the preview is shown directly, with no task and no fade.
            BitmapDrawable value = preview.getBitmap() != null
                    ? new BitmapDrawable(mResources, preview.getBitmap()) : null;

            if (value != null) {
                viewHolder.previewImage.setImageDrawable(value);
            } else if (cancelPotentialWork(data, viewHolder)) {
                mLoading = true;
                final BitmapWorkerTask task = new BitmapWorkerTask(preview, data, viewHolder);

                // The placeholder takes previewWidth x previewHeight from the descriptor, so the
                // view is sized like the final image while loading.
                Bitmap placeholder = Bitmap.createScaledBitmap(mLoadingBitmap,
                        imageDescriptor.previewWidth, imageDescriptor.previewHeight, false);

                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(preview, mResources, placeholder, task);
                // The AsyncDrawable must be set before the task runs, because the worker checks
                // through getAttachedViewHolder that this drawable is still shown.
                viewHolder.previewImage.setImageDrawable(asyncDrawable);

                // The serial executor runs this task after all earlier submitted ones finish.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }
    }

    /**
     * Finds the task through the AsyncDrawable currently on the holder; cancel(true) may interrupt
     * its worker thread.
     */
    public static void cancelWork(WidgetPreviewViewHolder viewHolder) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(viewHolder);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns false when the holder's current task has data equal to data, so the running work is
     * kept. Otherwise it cancels that task and returns true. Example: a holder rebound from
     * descriptor A to B cancels A's task and returns true. A second loadImage with A while A runs
     * returns false.
     */
    public static boolean cancelPotentialWork(Object data, WidgetPreviewViewHolder viewHolder) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(viewHolder);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.mData;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * A task is found only while the holder still shows an AsyncDrawable. The task is held weakly,
     * so this may also return null once it has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(WidgetPreviewViewHolder viewHolder) {
        if (viewHolder != null) {
            final Drawable drawable = viewHolder.previewImage.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * The TransitionDrawable fades from transparent to drawable over FADE_IN_TIME ms, with the
     * loading bitmap set as the background underneath.
     */
    private void setImageDrawable(WidgetPreviewViewHolder viewHolder,
                                  Drawable drawable) {
        if (mFadeInBitmap) {
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(Color.TRANSPARENT),
                            drawable
                    });
            // Set background to loading bitmap
            viewHolder.previewImage.setBackgroundDrawable(
                    new BitmapDrawable(mResources, mLoadingBitmap));

            viewHolder.previewImage.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            viewHolder.previewImage.setImageDrawable(drawable);
        }
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        /**
         * Weak reference so a pending task does not keep a recycled holder alive.
         */
        private final WeakReference<WidgetPreviewViewHolder> viewHolderReference;
        private final WidgetPreview mWidgetPreview;
        /**
         * Compared with equals in cancelPotentialWork to tell whether a new request is the same
         * work.
         */
        private Object mData;

        public BitmapWorkerTask(final WidgetPreview preview,
                                Object data,
                                WidgetPreviewViewHolder viewHolder) {
            mData = data;
            viewHolderReference = new WeakReference<WidgetPreviewViewHolder>(viewHolder);
            mWidgetPreview = preview;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            mData.toString();
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // The loop handles spurious wake-ups and swallowed interrupts by rechecking.
                // onCancelled calls notifyAll so a cancelled task can leave the wait.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Generation is skipped when the task was cancelled, the holder now shows another
            // task's drawable or was collected, or tasks are told to exit early.
            if (isCancelled() || getAttachedViewHolder() == null || mExitTasksEarly) {
                // If the task has been cancelled or the viewholder we're processing for
                // has been recycled, return null
                bitmap = null;
            } else {
                bitmap = processBitmap(mData);
            }

            // If the bitmap was processed, then create the BitmapDrawable
            if (bitmap != null) {
                drawable = new BitmapDrawable(mResources, bitmap);
            }
            // The result is written to both the preview and its base preview even when null, so
            // later loadImage calls for the preview can reuse it.
            mWidgetPreview.setBitmap(bitmap);
            mWidgetPreview.getBasePreview().setBitmap(bitmap);

            return drawable;
        }

        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // A result is discarded after cancellation or early exit, even though it was already
            // stored on the preview.
            if (isCancelled() || mExitTasksEarly) {
                value = null;
            }

            // Binds only if the holder still shows this task's AsyncDrawable, so an older task
            // cannot overwrite a rebound holder.
            final WidgetPreviewViewHolder viewHolder = getAttachedViewHolder();
            if (value != null && viewHolder != null) {
                setImageDrawable(viewHolder, value);
            }

            mLoading = false;
        }

        @Override
        protected void onCancelled(BitmapDrawable bitmap) {
            // Wakes every worker waiting on the pause lock so a cancelled one can see isCancelled
            // and stop.
            super.onCancelled(bitmap);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the view holder associated with this task as long as the view holder's task still
         * points to this task as well. Returns null otherwise.
         */
        private WidgetPreviewViewHolder getAttachedViewHolder() {
            // Holder identity is checked through its drawable rather than the weak reference
            // alone, because holders are reused for other items.
            final WidgetPreviewViewHolder viewHolder = viewHolderReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(viewHolder);

            if (this == bitmapWorkerTask) {
                return viewHolder;
            }

            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the previewImage while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable does not keep a finished task alive. getBitmapWorkerTask may
         * then return null.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
        private final WidgetPreview mWidgetPreview;

        public AsyncDrawable(WidgetPreview preview,
                             Resources res,
                             Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
            mWidgetPreview = preview;
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Falls back to the system default app icon when the package's resources cannot be found or
     * iconId is 0.
     */
    public static Drawable getFullResIcon(Context context, String resPackageName, int iconId) {
        Resources resources;
        try {
            resources = context.getPackageManager().getResourcesForApplication(resPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        if (resources != null) {
            if (iconId != 0) {
                return getFullResIcon(context, resources, iconId);
            }
        }
        return getFullResDefaultActivityIcon(context);
    }

    public static Drawable getFullResDefaultActivityIcon(Context context) {
        // Uses the platform's default app icon from system resources at launcher density.
        return getFullResIcon(context, Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    public static Drawable getFullResIcon(Context context, Resources resources, int iconId) {
        Drawable d;
        try {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for the launcher large icon density, which can exceed the screen density, so
            // the icon stays sharp when drawn larger.
            int iconDpi = activityManager.getLauncherLargeIconDensity();
            d = resources.getDrawableForDensity(iconId, iconDpi, null);
        } catch (Resources.NotFoundException e) {
            d = null;
        }
        // A missing resource or a null drawable also falls back to the system default icon.
        return (d != null) ? d : getFullResDefaultActivityIcon(context);
    }

    /**
     * Uses the provider's preview drawable when it loads and has a positive intrinsic size.
     * Otherwise it builds one by tiling widget_tile over cellHSpan x cellVSpan cells, with the app
     * icon in the top-left tile. The result is fitted to maxPreviewWidth, and a user-profile badge
     * is added for other profiles. preview is drawn into when given, otherwise allocated.
     * preScaledWidthOut[0], if given, receives the width before the final width fit.
     */
    public static Bitmap generateWidgetPreview(Context context, AppWidgetProviderInfo info,
                                               int cellHSpan, int cellVSpan, int maxPreviewWidth, int maxPreviewHeight,
                                               Bitmap preview, int[] preScaledWidthOut) {
        // Load the preview image if possible
        String packageName = info.provider.getPackageName();
        int previewImage = info.previewImage;
        int iconId = info.icon;

        // A negative maximum means no limit. A zero maximum also disables scaling, through the > 0
        // checks below.
        if (maxPreviewWidth < 0) {
            maxPreviewWidth = Integer.MAX_VALUE;
        }
        if (maxPreviewHeight < 0) {
            maxPreviewHeight = Integer.MAX_VALUE;
        }

        Drawable drawable = null;
        if (previewImage != 0) {
            // The provider's preview drawable can come back null; that is logged and treated like
            // no preview.
            drawable = context.getPackageManager().getDrawable(packageName, previewImage, null);
            if (drawable == null) {
                Log.w(TAG, "Can't load widget preview drawable 0x" +
                        Integer.toHexString(previewImage) + " for provider: " + info);
            }
        }

        Bitmap defaultPreview = null;

        final boolean widgetPreviewExists = (drawable != null);
        int previewWidth;
        int previewHeight;
        int previewDrawableWidth = 0;
        int previewDrawableHeight = 0;
        if (widgetPreviewExists) {
            previewWidth = drawable.getIntrinsicWidth();
            previewHeight = drawable.getIntrinsicHeight();
            // A drawable with no intrinsic size, such as a plain color, leads to generated
            // dimensions. widgetPreviewExists stays true, so that drawable, not the tile, is later
            // drawn at the generated size.
            if (previewWidth <= 0 || previewHeight <= 0) {
                Log.d(TAG, "PreviewDrawableIntrinsicWidth/Height: " + previewWidth + "/" + previewHeight);
                Log.d(TAG, "Since these are <=0, a preview image will be generated. If something strange is reported, this might be why.");
                Log.d(TAG, "PackageName: " + packageName);
            }
        } else {
            previewWidth = 0;
            previewHeight = 0;
        }

        float scale = 1.0f;
        if (previewWidth <= 0 || previewHeight <= 0) {
            // Generate a preview image if we couldn't load one
            if (cellHSpan < 1) cellHSpan = 1;
            if (cellVSpan < 1) cellVSpan = 1;

            // widget_tile must be a BitmapDrawable, both for this cast and for setTileModeXY
            // below.
            BitmapDrawable previewDrawable = ((BitmapDrawable) ContextCompat.getDrawable(context,
                    R.drawable.widget_tile));
            previewDrawableWidth = previewDrawable.getIntrinsicWidth();
            previewDrawableHeight = previewDrawable.getIntrinsicHeight();

            // Example: a 100x100 tile with spans 4x2 gives 400x200. A max of 300x100 gives width
            // scale 0.75 and height scale 0.5; the smaller wins, so the preview becomes 200x100.
            previewWidth = previewDrawableWidth * cellHSpan;
            previewHeight = previewDrawableHeight * cellVSpan;

            // Scale down the preview is if it is too big
            if (previewWidth > maxPreviewWidth && maxPreviewWidth > 0) {
                scale = (float) maxPreviewWidth / previewWidth;
            }
            if (previewHeight > maxPreviewHeight && maxPreviewHeight > 0) {
                float hScale = ((float) maxPreviewHeight) / previewHeight;
                if (hScale < scale) {
                    scale = hScale;
                }
            }

            // Create the preview, just scale it down if necessary
            if (scale != 1.0f) {
                previewWidth = (int) (previewWidth * scale);
                previewHeight = (int) (previewHeight * scale);
            }

            // Tile the widget background across the preview
            defaultPreview = Bitmap.createBitmap(previewWidth, previewHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas();
            c.setBitmap(defaultPreview);
            previewDrawable.setBounds(0, 0, previewWidth, previewHeight);
            previewDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            previewDrawable.draw(c);
            // Detaches the canvas from the bitmap once drawing is done.
            c.setBitmap(null);

            // Draw the icon centered in the top left tile
            int smallestSide = Math.min(previewWidth, previewHeight);
            // The icon keeps full size when the preview's shorter side is at least 80 px and
            // shrinks proportionally below that. Example: a shorter side of 40 gives scale 0.5 and
            // a 24 px icon.
            float iconScale = Math.min((float) smallestSide / 80, 1f);

            // Offsets centre the icon in one unscaled tile. Example: a 100 px tile and a 48 px
            // icon give (100 - 48) / 2 = 26.
            int hoffset = (int) ((previewDrawableWidth - sAppIconSize * iconScale) / 2f);
            int yoffset = (int) ((previewDrawableHeight - sAppIconSize * iconScale) / 2f);

            if (iconId != 0) {
                try {
                    Drawable icon = getFullResIcon(context, packageName, iconId);
                    renderDrawableToBitmap(icon, defaultPreview, hoffset, yoffset,
                            (int) (sAppIconSize * iconScale),
                            (int) (sAppIconSize * iconScale));
                } catch (Resources.NotFoundException e) {
                    Log.w(TAG, String.format("Unable to locate resource %d for %s", iconId, packageName));
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG,
                            String.format("Unable to load resource %d for %s", iconId, packageName));
                }
            }
        }

        // Reports the width after the generated-preview scaling but before the width fit below.
        if (preScaledWidthOut != null) {
            preScaledWidthOut[0] = previewWidth;
        }

        // Scale to fit width only - let the widget preview be clipped in the
        // vertical dimension
        if (previewWidth > maxPreviewWidth && maxPreviewWidth > 0) {
            scale = (float) maxPreviewWidth / (float) (previewWidth);

            previewWidth = (int) (previewWidth * scale);
            previewHeight = (int) (previewHeight * scale);
        }

        // The badge is added only when the provider belongs to a different user profile than this
        // process.
        boolean badged = !info.getProfile().equals(Process.myUserHandle());
        if (badged) {
            sProfileBadgeSize = context.getResources().getDimensionPixelSize(R.dimen.profile_badge_size);
            sProfileBadgeMargin = context.getResources().getDimensionPixelSize(R.dimen.profile_badge_margin);
            // Make sure the preview is large enough to hold the profile badge
            boolean previewDimensionsChanged = false;
            int badgeSize = sProfileBadgeSize + sProfileBadgeMargin;
            // Ensures room for the badge plus its margin. If either side grows, a new bitmap
            // replaces any bitmap the caller passed.
            if (previewHeight < badgeSize) {
                previewHeight = badgeSize;
                previewDimensionsChanged = true;
            }
            if (previewWidth < badgeSize) {
                previewWidth = badgeSize;
                previewDimensionsChanged = true;
            }
            if (previewDimensionsChanged) {
                preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            }
        }

        // Allocated here when the caller gave none. createBitmap throws IllegalArgumentException
        // for non-positive sizes, which is what the log lines precede.
        if (preview == null) {
            if (previewWidth <= 0 || previewHeight <= 0) {
                Log.e(TAG, "Bad news. Preview width or height is invalid. We're going to crash, but here is some info. Help!");
                Log.e(TAG, "Prev W/H: " + previewWidth + "/" + previewHeight);
                Log.e(TAG, "MaxPrevW: " + maxPreviewWidth + "  Scale: " + scale);
                Log.e(TAG, "PackageName: " + packageName);
            }
            preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        }

        // Centres the drawing horizontally when the target bitmap is wider than the preview; x is
        // 0 when the bitmap was sized here.
        int x = (preview.getWidth() - previewWidth) / 2;
        if (widgetPreviewExists) {
            renderDrawableToBitmap(drawable, preview, x, 0, previewWidth, previewHeight);
        } else {
            Canvas c = new Canvas();
            Rect src = new Rect();
            Rect dest = new Rect();
            c.setBitmap(preview);

            // Draw the scaled preview into the final bitmap
            src.set(0, 0, defaultPreview.getWidth(), defaultPreview.getHeight());
            x = (preview.getWidth() - previewWidth) / 2;
            dest.set(x, 0, x + previewWidth, previewHeight);

            final Paint p = new Paint();
            p.setFilterBitmap(true);
            c.drawBitmap(defaultPreview, src, dest, p);
            c.setBitmap(null);
        }

        if (badged) {
            int width = preview.getWidth();
            int height = preview.getHeight();

            int hSpace = sProfileBadgeMargin;
            Configuration config = context.getResources().getConfiguration();
            final int layoutDirection = config.getLayoutDirection();

            Rect profileBadgeBounds;
            // The badge goes in the bottom-right corner for left-to-right layouts and the
            // bottom-left otherwise, inset by the margin. Example: a 200x150 preview, badge 24 and
            // margin 8 give LTR bounds (168, 118, 192, 142).
            if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                profileBadgeBounds = new Rect(width - sProfileBadgeSize - hSpace,
                        height - sProfileBadgeSize - hSpace,
                        width - sProfileBadgeMargin,
                        height - sProfileBadgeMargin);
            } else {
                profileBadgeBounds = new Rect(hSpace,
                        height - sProfileBadgeSize - hSpace,
                        hSpace + sProfileBadgeSize,
                        height - sProfileBadgeMargin);
            }

            BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), preview);
            // The badged result replaces the preview only if it is a BitmapDrawable. Otherwise the
            // unbadged bitmap is returned.
            Drawable profileDrawable = context.getPackageManager()
                    .getUserBadgedDrawableForDensity(bmpDrawable, info.getProfile(), profileBadgeBounds, 0);

            if (profileDrawable instanceof BitmapDrawable) {
                preview = ((BitmapDrawable) profileDrawable).getBitmap();
            }
        }

        return preview;
    }

    /**
     * Render the drawable into the given bounds of the bitmap.
     */
    public static void renderDrawableToBitmap(
            Drawable d, Bitmap bitmap, int x, int y, int w, int h) {
        // Draws at scale 1, so x, y, w and h are bitmap pixels.
        renderDrawableToBitmap(d, bitmap, x, y, w, h, 1f);
    }

    /**
     * Render the drawable into the given bounds of the bitmap, with the canvas scaled by
     * {@code scale}.
     */
    private static void renderDrawableToBitmap(Drawable d, Bitmap bitmap, int x, int y, int w,
                                               int h, float scale) {
        // A null bitmap is ignored. The canvas scale also applies to x, y, w and h, and the
        // drawable's previous bounds are restored after drawing so other users of it are
        // unaffected.
        if (bitmap != null) {
            Canvas c = new Canvas(bitmap);
            c.scale(scale, scale);
            Rect oldBounds = d.copyBounds();
            d.setBounds(x, y, x + w, y + h);
            d.draw(c);
            d.setBounds(oldBounds); // Restore the bounds
            c.setBitmap(null);
        }
    }

    /**
     * Unlike loadImage, these overloads neither check a cached bitmap nor cancel earlier work;
     * each call queues a new ProcessBitmapTask.
     */
    protected void processBitmap(WidgetPreview preview,
                                 Object data,
                                 WidgetPreviewViewHolder viewHolder) {
        ProcessBitmapTask task = new ProcessBitmapTask(preview, data, viewHolder);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    protected void processBitmap(WidgetPreview preview,
                                 Object data,
                                 WidgetViewHolder viewHolder) {
        Log.d(TAG, "processBitmap (widget): " + viewHolder);
        ProcessBitmapTask task = new ProcessBitmapTask(preview, data, viewHolder);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs synchronously on the caller's thread. Inputs other than an ImageDescriptor yield null,
     * and a fresh bitmap is always allocated.
     */
    protected Bitmap processBitmap(Object data) {

        Bitmap bitmap = null;

        if (data instanceof ImageDescriptor) {
            ImageDescriptor descriptor = ((ImageDescriptor) data);
            bitmap = generateWidgetPreview(mContext, descriptor.providerInfo,
                    descriptor.cellHSpan, descriptor.cellVSpan,
                    descriptor.maxPreviewWidth, descriptor.maxPreviewHeight, null, null);
        }

        return bitmap;
    }

    private class ProcessBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Exactly one of the two holder references is non-null, depending on which constructor
         * built the task. onPostExecute updates only that one.
         */
        private final WeakReference<WidgetPreviewViewHolder> wpViewHolderReference;
        private final WeakReference<WidgetViewHolder> wViewHolderReference;
        private final WidgetPreview mWidgetPreview;
        private Object mData;

        public ProcessBitmapTask(final WidgetPreview preview,
                                 Object data,
                                 WidgetPreviewViewHolder viewHolder) {
            mData = data;
            wpViewHolderReference = new WeakReference<>(viewHolder);
            wViewHolderReference = null;
            mWidgetPreview = preview;
        }

        public ProcessBitmapTask(final WidgetPreview preview,
                                 Object data,
                                 WidgetViewHolder viewHolder) {
            Log.d(TAG, "new ProcessBitmapTask (widget): " + viewHolder);
            mData = data;
            wpViewHolderReference = null;
            wViewHolderReference = new WeakReference<>(viewHolder);
            mWidgetPreview = preview;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Generates from the base preview's descriptor rather than from mData.
            ImageDescriptor descriptor = mWidgetPreview.getBasePreview().getImageDescriptor();

            Log.d(TAG, "ProcessBitmapTask (background): descriptor: " + descriptor);

            Bitmap bitmap = processBitmap(descriptor);

            Log.d(TAG, "ProcessBitmapTask (background): bitmap: " + bitmap);

            // Store the generated bitmap on both the preview and its base preview.
            mWidgetPreview.setBitmap(bitmap);
            mWidgetPreview.getBasePreview().setBitmap(bitmap);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            if (!isCancelled() && mExitTasksEarly) {
            }

            // Update whichever view holder type this task was created for.
            if (wpViewHolderReference != null) {
                final WidgetPreviewViewHolder viewHolder = wpViewHolderReference.get();
                if (viewHolder != null) {
                    // The result is shown at 75% opacity.
                    viewHolder.previewImage.setImageDrawable(mWidgetPreview.getBitmapDrawable());
                    viewHolder.previewImage.setAlpha(0.75f);
                }
            }

            if (wViewHolderReference != null) {
                final WidgetViewHolder viewHolder = wViewHolderReference.get();

                if (viewHolder != null) {
                    // Swaps the loading state for the restore layout, which shows the generated
                    // preview in place of the regular preview image.
                    viewHolder.loadingLayout.setVisibility(View.GONE);
                    viewHolder.restoreLayout.setVisibility(View.VISIBLE);
                    viewHolder.previewImage.setVisibility(View.GONE);
                    viewHolder.recreateIcon.setVisibility(View.VISIBLE);
                    viewHolder.restorePreviewImage.setVisibility(View.VISIBLE);
                    viewHolder.restorePreviewImage.setImageDrawable(mWidgetPreview.getBitmapDrawable());
                    viewHolder.restorePreviewImage.setAlpha(0.75f);
                    FrameLayout.LayoutParams widgetRestoreLP =
                            (FrameLayout.LayoutParams) viewHolder.restoreLayout.getLayoutParams();
                    // Passes the restore layout's params to the widget so it can apply its
                    // recommended restore height.
                    viewHolder.mWidget.setRecommendedRestoreHeight(widgetRestoreLP);
                }
            }
        }
    }

    /**
     * Reflects only the flag set by loadImage and cleared by BitmapWorkerTask; ProcessBitmapTask
     * does not touch it.
     */
    public boolean isLoading() {
        return mLoading;
    }
}
