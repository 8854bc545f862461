package com.garrobex.widget.uihints;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * The Callout class represents the Callout object that can be presented on the screen.
 */
public class Callout {

    private View mAnchorView = null;
    private HintTextView mView = null;
    private CharSequence mText = "";
    private int mDecorOffset = 0;
    private int mX;
    private int mY;
    private ArrayList<OnCalloutDismissListener> mListeners = null;
    private boolean mArrowVisible;


    /**
     * Shared by the public constructors and both Builders, so the listener list is never null and
     * the arrow starts out visible.
     */
    private Callout() {
        mListeners = new ArrayList<>();
        mArrowVisible = true;
    }

    /**
     * Constructs a <code>Callout</code>
     *
     * @param anchorView the anchor view on which the <code>Callout</code> will be referenced to
     * @param text       the content of the <code>Callout</code>
     */
    public Callout(View anchorView, CharSequence text) {
        this();
        mAnchorView = anchorView;
        mText = text;
    }

    /**
     * Constructs a <code>Callout</code>
     *
     * @param x    the <code>x</code> coordinate of the point to which the <code>Callout</code> is attached
     * @param y    the <code>y</code> coordinate of the point to which the <code>Callout</code> is attached
     * @param text the content of the <code>Callout</code>
     */
    public Callout(int x, int y, CharSequence text) {
        this();
        // Negative coordinates are rejected before any field is set. Zero is allowed.
        checkArguments(x, y);
        mX = x;
        mY = y;
        mText = text;
    }

    /**
     * Rejects negative values and accepts zero. x is checked first, so when both are negative the
     * message reports only x.
     */
    private static void checkArguments(int x, int y) {
        if (x < 0) {
            throw new IllegalArgumentException("X value is negative! X: " + x);
        } else if (y < 0) {
            throw new IllegalArgumentException("Y value is negative! Y: " + y);
        }
    }

    /**
     * Dismisses the view of this callout, if it has one.
     */
    public void dismiss() {
        if (mView != null) {
            mView.dismiss();
            // Clearing the view makes isVisible return false, and the next getCalloutView builds a
            // fresh view.
            mView = null;
        }
    }

    /**
     * @return true if the view of this callout has been created and not dismissed
     */
    public boolean isVisible() {
        return mView != null;
    }

    /**
     * @return callout text
     */
    public CharSequence getText() {
        return mText;
    }

    /**
     * Sets new content for this callout.
     * If the callout view exists, its text is updated as well.
     *
     * @param text the new text
     */
    public void setText(CharSequence text) {
        mText = text;
        if (mView != null) {
            mView.setText(text);
        }
    }

    /**
     * @return the anchor view of <code>Callout</code>
     */
    public View getAnchorView() {
        return mAnchorView;
    }

    /**
     * Returns the y given at construction. For anchored callouts it is 0, because mY is never set.
     */
    int getArrowY() {
        return mY;
    }

    /**
     * The offset is stored even without a view, so a view created later starts with the same
     * value.
     */
    void setDecorOffset(int decorOffset) {
        mDecorOffset = decorOffset;
        if(mView != null) {
            mView.setDecorOffset(decorOffset);
        }
    }

    /**
     * Set whether callout arrow should be visible or not
     *
     * @param visible if true, arrow will be visible
     */
    public void setArrowVisibility(boolean visible) {
        mArrowVisible = visible;
        if (mView != null) {
            mView.setArrowVisible(visible);
        }
    }

    /**
     * Adds OnDismissListener that will be fired when the callout is dismissed.
     *
     * @param listener the listener to be added
     */
    public void addOnDismissListener(OnCalloutDismissListener listener) {
        // Null is ignored. Duplicates are not filtered, so adding the same listener twice stores
        // it twice. The view receives the same list object.
        if (listener != null) {
            mListeners.add(listener);
            if (mView != null) {
                mView.updateListenerList(mListeners);
            }
        }
    }

    /**
     * Removes OnDismissListener from the callout listener list.
     * If listener does not exist in the listener list the method has no impact.
     *
     * @param listener the listener to be removed
     */
    public void removeOnDismissListener(OnCalloutDismissListener listener) {
        if (listener != null) {
            // ArrayList.remove drops only the first occurrence of a listener that was added twice.
            mListeners.remove(listener);
            if (mView != null) {
                mView.updateListenerList(mListeners);
            }
        }
    }

    /**
     * Gets underlying view to be used inside the {@link HintLayout}, creating it if needed.
     *
     * @param context context that will be used for creation of the internal view
     * @return the view
     */
    HintTextView getCalloutView(Context context) {
        // Built lazily and only once. An anchor view takes precedence over the x/y coordinates.
        if (mView == null) {
            if (mAnchorView != null) {
                mView = new HintTextView(context, mAnchorView, mText, mListeners);
            } else {
                mView = new HintTextView(context, mX, mY, mText, mListeners);
            }
            // Setters called before the view existed only stored their values, so they are applied
            // here.
            mView.setDecorOffset(mDecorOffset);
            mView.setArrowVisible(mArrowVisible);
        }
        return mView;
    }

    /**
     * Builder class which facilitates creation of <code>Callout</code>
     */
    public static class Builder {
        private final Callout mCallout;

        /**
         * Constructs a <code>Callout.Builder</code>
         *
         * @param anchorView The anchor view on which the <code>Callout</code> will be referenced to
         */
        public Builder(View anchorView) {
            mCallout = new Callout();
            mCallout.mAnchorView = anchorView;
        }

        /**
         * Constructs a <code>Callout.Builder</code>
         *
         * @param x the horizontal point to which the <code>Callout</code> is attached
         * @param y the vertical point to which the <code>Callout</code> is attached
         */
        public Builder(int x, int y) {
            // Validation comes first, so invalid coordinates never produce a Callout.
            checkArguments(x, y);
            mCallout = new Callout();
            mCallout.mX = x;
            mCallout.mY = y;
        }

        /**
         * Sets the text of <code>Callout</code>
         *
         * @param text the content of the callout
         * @return returns the <code>Callout.Builder</code> instance of this object
         */
        public Builder withText(CharSequence text) {
            mCallout.mText = text;
            return this;
        }

        /**
         * Returns the built <code>Callout</code>
         *
         * @return the a <code>Callout</code> object
         */
        public Callout build() {
            // Returns the same instance on every call, so a later withText on this builder changes
            // the already built callout.
            return mCallout;
        }
    }

}
