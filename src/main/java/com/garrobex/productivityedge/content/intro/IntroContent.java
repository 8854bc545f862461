/*
 * Shows the intro tutorial as a carousel of slides. inflate builds the outer intro view and its
 * carousel, which has no adapter yet. load inflates the slide layout, wires its skip and done
 * buttons to onClick, makes the tutorial texts scrollable, and moves the slides into the adapter.
 * performAttach and performDetach add and remove the outer view in the shared content view.
 * localeChanged rebuilds the outer view, so load has to run again before the slides appear.
 */
package com.garrobex.productivityedge.content.intro;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.content.BaseContent;
import com.garrobex.productivityedge.content.PermissionRequestData;
import com.garrobex.productivityedge.content.Profile;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.widget.viewCarousel.ViewCarousel;

import java.util.ArrayList;
import java.util.List;

/**
 * Content used for displaying the intro message.
 */
public class IntroContent extends BaseContent implements View.OnClickListener {

    public static final String TAG = "IntroContent";

    private LinearLayout mIntroView;
    /**
     * Set to true by localeChanged after the layout is rebuilt, and cleared by load once the
     * slides are rebuilt.
     */
    private boolean mShouldReload;
    private ViewCarousel mViewCarousel;
    private HelpCarouselAdapter mAdapter;

    public IntroContent(
            EdgeService service,
            ContentResolver contentResolver,
            LayoutInflater layoutInflater,
            Resources resources,
            ViewGroup rootView
    ) {
        super(service, contentResolver, layoutInflater, resources, rootView, null);
        // Must run here because load, setAlpha, performAttach and performDetach all use the views
        // and adapter that inflate creates.
        inflate();
    }

    private void inflate() {
        // Passing rootView with attach set to false gives correct layout params without adding the
        // view; performAttach adds it later.
        mIntroView = (LinearLayout)layoutInflater.inflate(R.layout.intro_view, rootView, false);

        // Size the status bar background to the status bar height
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform dimension is missing; the status bar
        // background then keeps the size set in its layout.
        if (resourceId > 0) {
            int statusBarHeight = resources.getDimensionPixelSize(resourceId);

            View statusBarBackground = mIntroView.findViewById(R.id.intro_status_bar_background);
            statusBarBackground.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    statusBarHeight));
        }

        mViewCarousel = (ViewCarousel) mIntroView.findViewById(R.id.carousel_intro);
        // Each inflate creates a fresh, empty adapter and does not assign it, so the carousel
        // shows nothing until load calls setAdapter.
        mAdapter = new HelpCarouselAdapter();
        mViewCarousel.setOverlayOptions(ViewCarousel.SHOW_PREVIOUS | ViewCarousel.SHOW_NEXT | ViewCarousel.SHOW_BUTTONS);
    }

    @Override
    public String getLogName() {
        return TAG;
    }

    @Override
    public void load(boolean resetAfterLoad) {

        // This inflated group is only a temporary container; addSlides moves its children out, and
        // the group itself is not kept.
        ViewGroup contentView = (ViewGroup) layoutInflater.inflate(R.layout.intro_slides, null);

        // Both buttons share this listener and are handled the same way in onClick.
        contentView.findViewById(R.id.intro_skip_button0).setOnClickListener(this);
        contentView.findViewById(R.id.intro_done).setOnClickListener(this);

        TextView tutorialProductivityText = (TextView)contentView.findViewById(R.id.tutorial_productivity_text_view);
        // ScrollingMovementMethod lets long tutorial text scroll inside its fixed-size TextView.
        tutorialProductivityText.setMovementMethod(new ScrollingMovementMethod());

        TextView tutorialPlanDayText = (TextView)contentView.findViewById(R.id.tutorial_plan_day_text_view);
        tutorialPlanDayText.setMovementMethod(new ScrollingMovementMethod());

        TextView tutorialCustomizeSettingsText = (TextView)contentView.findViewById(R.id.tutorial_customize_settings_text_view);
        tutorialCustomizeSettingsText.setMovementMethod(new ScrollingMovementMethod());

        TextView tutorialWidgetsText = (TextView)contentView.findViewById(R.id.tutorial_widgets_text_view);
        tutorialWidgetsText.setMovementMethod(new ScrollingMovementMethod());

        TextView tutorialSwipeBackText = (TextView)contentView.findViewById(R.id.tutorial_swipe_back_text_view);
        tutorialSwipeBackText.setMovementMethod(new ScrollingMovementMethod());

        TextView tutorialAppPermissionsText = (TextView)contentView.findViewById(R.id.tutorial_app_permissions_text_view);
        tutorialAppPermissionsText.setMovementMethod(new ScrollingMovementMethod());


        // addSlides detaches each slide from contentView, so the carousel can give the slides a
        // new parent.
        mAdapter.addSlides(contentView);
        mViewCarousel.setAdapter(mAdapter);

        mShouldReload = false;

        // Detaching and then reattaching puts the view back in a fresh state before it scrolls to
        // the top.
        if (resetAfterLoad) {
            detach();
            attach();
            scrollToTop();
        }
    }

    @Override
    protected void query(Profile profile, boolean reset) {

    }

    @Override
    public void reset() {
        // The slides are cleared before the adapter is unset, so the carousel has no views left to
        // show.
        mAdapter.reset();
        mViewCarousel.setAdapter(null);
    }

    @Override
    public void clearData(Long profileId) {

    }

    @Override
    protected void performAttach() {
        // This contentView is the field inherited from BaseContent, not the local slide container
        // used in load.
        contentView.addView(mIntroView);
    }

    @Override
    protected void performDetach() {
        contentView.removeView(mIntroView);
    }

    @Override
    public void setAlpha(float alpha) {
        mIntroView.setAlpha(alpha);
    }

    @Override
    public void onClick(View view) {

        // Clicks from any other id are ignored.
        switch (view.getId()) {

            case R.id.intro_skip_button0:
            case R.id.intro_done:

                // The intro finishes only once every permission is granted, through the consent
                // request, which finishes it once given. Otherwise all are requested and the intro
                // stays up, so the button can be pressed again.
                if (permissionHelper.isAllPermissionsGranted(PermissionRequestData.PermissionRequestType.ALL)) {
                    permissionHelper.requestPermissions(PermissionRequestData.PermissionRequestType.MIIT_GENERIC);
                } else {
                    permissionHelper.requestPermissions(PermissionRequestData.PermissionRequestType.ALL);
                }
                break;
        }
    }

    @Override
    public void localeChanged() {

        // Remember whether the item is currently attached
        boolean attached = isAttached();

        // If the item is attached, detach it
        if (attached) {
            // The detach must happen before inflate replaces mIntroView. Otherwise performDetach
            // would try to remove the new view and leave the old one attached.
            detach();
        }

        // Inflate the item's layout
        inflate();

        // The item needs to reload
        mShouldReload = true;

        // If the item was previously attached, reattach
        if (attached) {
            attach();
        }
    }

    /**
     * Serves prebuilt slide views in order. It registers no observers, so changes reach the
     * carousel only through setAdapter.
     */
    private class HelpCarouselAdapter implements Adapter {

        private final List<View> mViews;

        public HelpCarouselAdapter() {
            mViews = new ArrayList<>();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public Object getItem(int position) {
            return mViews.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item has id 0, which hasStableIds reports as not stable.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mViews.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            return mViews.size();
        }

        @Override
        public boolean isEmpty() {
            return mViews.isEmpty();
        }

        public void addSlides(ViewGroup parent) {

            if (parent != null) {
                // The list is cleared first so repeated loads replace the slides instead of adding
                // duplicates.
                reset();
                // Always taking child 0 keeps the layout order. With children A, B and C, the list
                // becomes A, B, C as each child is removed.
                while (parent.getChildCount() > 0) {
                    View v = parent.getChildAt(0);
                    parent.removeView(v);
                    mViews.add(v);
                }
            }
        }

        public void reset() {
            mViews.clear();
        }
    }
}
