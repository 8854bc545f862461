/*
 * Builds the list item shown when a list has nothing to display: one image and two text lines, all
 * as resource ids. The image depends on the theme and on whether the current hour falls in the
 * daytime window, while the text depends only on the theme and the caller's message. Because the
 * hour is read once, at construction, needToReload lets the holder check later whether the day or
 * night half has changed since then. The item also carries an optional gesture listener for
 * whoever displays it.
 */
package com.garrobex.productivityedge.content;

import android.view.GestureDetector;

import com.garrobex.productivityedge.R;

import java.util.Calendar;

public class EmptyData implements Data {
    /**
     * Valid values for the constructor's theme argument; any other value, THEME_EMPTY included,
     * takes the default branch with no image.
     */
    public static final int THEME_SAIL=0;
    public static final int THEME_FLY=1;
    public static final int THEME_SPACE=2;
    public static final int THEME_PARK=3;
    public static final int THEME_WIDGETS=4;
    public static final int THEME_EMPTY=5;

    /**
     * Not final, unlike the two line ids; -1 means the item has no image.
     */
    public int imageResourceId;
    public final int line1ResourceId;
    public final int line2ResourceId;

    private GestureDetector.OnGestureListener mGestureListener;

    /**
     * Setting every id to -1 gives an item with no image and no text.
     */
    public EmptyData() {
        this.imageResourceId = -1;
        this.line1ResourceId = -1;
        this.line2ResourceId = -1;
    }

    public EmptyData(int theme, int messageResId) {

        // The current time in the device's default time zone decides the picture once; the picture
        // does not change later by itself, even when the hour crosses a boundary.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        // Day covers hours 7 through 17. For example, 06:59 has hour 6 and gets a night image,
        // 17:59 has hour 17 and gets a day image, and 18:00 gets a night image.
        if( (hour > 6) && (hour < 18) ) {
            switch (theme) {
                case THEME_SAIL:
                    this.imageResourceId = R.drawable.edge_empty_sail_day;
                    break;

                case THEME_FLY:
                    this.imageResourceId = R.drawable.edge_empty_balloon_day;
                    break;

                case THEME_SPACE:
                    this.imageResourceId = R.drawable.edge_empty_spaceship_day;
                    break;

                case THEME_PARK:
                    this.imageResourceId = R.drawable.edge_empty_bench_day;
                    break;
                case THEME_WIDGETS:
                    this.imageResourceId = R.drawable.edge_empty_widgets_day;
                    break;

                default:
                    this.imageResourceId = -1;
                    break;
            }
        } else {//night
            switch (theme) {
                case THEME_SAIL:
                    this.imageResourceId = R.drawable.edge_empty_sail_night;
                    break;

                case THEME_FLY:
                    this.imageResourceId = R.drawable.edge_empty_balloon_night;
                    break;

                case THEME_SPACE:
                    this.imageResourceId = R.drawable.edge_empty_spaceship_night;
                    break;

                case THEME_PARK:
                    this.imageResourceId = R.drawable.edge_empty_bench_night;
                    break;
                // The widgets theme uses the same image in both halves, so needToReload never
                // returns true for it.
                case THEME_WIDGETS:
                    this.imageResourceId = R.drawable.edge_empty_widgets_day;
                    break;

                default:
                    this.imageResourceId = -1;
                    break;
            }
        }
        // Text is picked without regard to the hour. The park theme puts the caller's message on
        // the first line and a fixed string below it, while every other case puts the message on
        // the second line.
        switch (theme) {
            case THEME_SAIL:
                this.line1ResourceId = R.string.sailing;
                this.line2ResourceId = messageResId;
                break;

            case THEME_FLY:
                this.line1ResourceId = R.string.adventure;
                this.line2ResourceId = messageResId;
                break;

            case THEME_SPACE:
                this.line1ResourceId = R.string.explore;
                this.line2ResourceId = messageResId;
                break;

            case THEME_PARK:
                this.line1ResourceId = messageResId;
                this.line2ResourceId = R.string.bench;
                break;
            case THEME_WIDGETS:
                // While widgets are still loading, the first line is the blank string rather than
                // the empty-widgets text, so only the loading message shows.
                if (messageResId == R.string.widget_loading)
                    this.line1ResourceId = R.string.widget_blank;
                else
                    this.line1ResourceId = R.string.empty_widgets;
                this.line2ResourceId = messageResId;
                break;
            default:
                this.line1ResourceId = R.string.widget_blank;
                this.line2ResourceId = messageResId;
                break;
        }
    }

    @Override
    public int getDataType() {
        // 12 only when there is no image and line2 is negative, as from the no-arg constructor or
        // the default theme with a negative messageResId; otherwise 2.
        return ((imageResourceId < 0) && (line2ResourceId < 0)) ?
                TYPE_SPACER : TYPE_EMPTY;
    }

    /**
     * Returns true when the image stored at construction belongs to the opposite half of the day
     * from the current hour. For example, a sail item built at 17:00 gets the day image, and a
     * check at 19:00 returns true. Items with no image, or with the widgets image, always return
     * false.
     */
    public boolean needToReload() {
        boolean doLoad = false;

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        if( (hour > 6) && (hour < 18) ) {
            switch (imageResourceId) {
                case R.drawable.edge_empty_sail_night:
                case R.drawable.edge_empty_spaceship_night:
                case R.drawable.edge_empty_balloon_night:
                case R.drawable.edge_empty_bench_night:
                    doLoad = true;
            }
        } else  {
            switch (imageResourceId) {
                case R.drawable.edge_empty_sail_day:
                case R.drawable.edge_empty_spaceship_day:
                case R.drawable.edge_empty_balloon_day:
                case R.drawable.edge_empty_bench_day:
                    doLoad = true;
            }
        }

        return doLoad;
    }

    public GestureDetector.OnGestureListener getGestureListener() {
        return mGestureListener;
    }

    /**
     * A null listener is allowed, and getGestureListener then returns null.
     */
    public void setGestureListener(GestureDetector.OnGestureListener gestureListener) {
        this.mGestureListener = gestureListener;
    }
}
