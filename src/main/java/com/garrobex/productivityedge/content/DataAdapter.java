package com.garrobex.productivityedge.content;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.Utilities;
import com.garrobex.productivityedge.content.calendar.EventData;
import com.garrobex.productivityedge.content.contacts.ContactInteraction;
import com.garrobex.productivityedge.content.contacts.ContactsUtilities;
import com.garrobex.productivityedge.content.contacts.FavouriteContactData;
import com.garrobex.productivityedge.content.message.MessageData;
import com.garrobex.productivityedge.content.message.MessageTriageWorker;
import com.garrobex.productivityedge.content.reorderlist.OnStartDragListener;
import com.garrobex.productivityedge.content.task.TaskData;
import com.garrobex.productivityedge.content.widgets.Widget;
import com.garrobex.productivityedge.content.widgets.WidgetPreview;
import com.garrobex.productivityedge.content.widgets.WidgetsContent;
import com.garrobex.productivityedge.service.EdgeService;
import com.garrobex.provider.MessageContract;
import com.garrobex.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/**
 * The DataAdapter renders data items from the respective content to the edge display.
 * This class contains methods supporting the edge UI by creating, binding, and refreshing
 * elements for each type of data item. This can include a header, alert, spacer or empty element,
 * along with content specific elements for App Launch, Calendar, Hub, Contacts, Tasks and Widgets.
 */
public class DataAdapter {
    /**
     * TAG field for logging
     */
    private static final String TAG = "DataAdapter";


    /**
     * The size of the scale icon for events
     */
    private static final float EVENT_ICON_SCALE = 0.8f;

    /**
     * AM/PM superscript size relative to the time text
     */
    private static final float TIME_SUPERSCRIPT_SPAN_PERCENT = 0.33f;

    /**
     * Number of characters in the message preview before we abandon the subject and preview text
     * and combine them
     */
    private static final int PREVIEW_TEXT_MULTILINE_THRESHOLD = 30;

    /**
     * Vibration duration in milliseconds for widget touch feedback
     */
    private static final int HAPTIC_FEEDBACK_DURATION = 75;

    /**
     * Resources required
     */
    private final LayoutInflater mLayoutInflater;
    private final Resources mResources;
    private final BadgeHelper mBadgeHelper;
    
    /**
     * The callback that is used whenever the user drags a widget, the callback can be used
     * to start the drag action
     */
    private OnStartDragListener mDragStartListener;

    /**
     * Constructor
     *
     * @param layoutInflater
     * @param resources
     */
    public DataAdapter(LayoutInflater layoutInflater, Resources resources, BadgeHelper badgeHelper) {
        // This constructor leaves mDragStartListener null, so it suits lists where widgets are
        // never reordered.
        mLayoutInflater = layoutInflater;
        mResources = resources;
        mBadgeHelper = badgeHelper;
    }

    /**
     * Constructor
     *
     * @param layoutInflater
     * @param resources
     * @param startDragListener The callback that is used whenever the user drags a widget
     */
    public DataAdapter(LayoutInflater layoutInflater, Resources resources, BadgeHelper badgeHelper, OnStartDragListener startDragListener) {
        this(layoutInflater, resources, badgeHelper);

        // The drag listener is passed to each WidgetReorderListener, which uses it to start
        // dragging a widget holder.
        mDragStartListener = startDragListener;
    }

    /**
     * Creates the view holder for the required data item type.
     *
     * @param parent
     * @param type
     * @return ViewHolder
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type, View.OnClickListener listener) {
        // The type ids here must match those in bindViewHolder(Data, ...), which casts the holder
        // to the class created for the same id. An unknown id throws IllegalArgumentException.
        RecyclerView.ViewHolder vh;

        switch (type) {
            case Data.TYPE_APP_LAUNCH: // App launch
                vh = new AppLaunchViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_app_launch, parent, false), listener);
                break;

            case Data.TYPE_HEADER: // Header
                vh = new HeaderViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_header, parent, false), listener);
                break;

            case Data.TYPE_SUBHEADING: // Sub heading
                vh = new HeaderViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_subheading, parent, false), listener);
                break;

            case Data.TYPE_PANEL_HEADING: // Panel heading
                vh = new HeaderViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_panel_heading, parent, false), listener);
                break;

            case Data.TYPE_ALERT: // Alert
                vh = new AlertViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_alert, parent, false), listener);
                break;

            case Data.TYPE_EMPTY: // Empty
                vh = new EmptyViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_empty, parent, false), listener);
                break;

            case Data.TYPE_SPACER: // Spacer
                // Spacer rows use ListItemView, because the empty-row bind attaches a gesture
                // listener only when the item view is a ListItemView.
                vh = new EmptyViewHolder(new ListItemView(mLayoutInflater, R.layout.content_holder_list_item_spacer, parent), listener);
                break;

            case Data.TYPE_EVENT: // Event
                vh = new EventViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_event, parent, false), listener);
                break;

            case Data.TYPE_TASK: // Task
                vh = new TaskViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_task, parent, false), listener);
                break;

            case Data.TYPE_MESSAGE: // Message
                vh = new MessageViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_message, parent, false), listener);
                break;

            case Data.TYPE_FAVOURITE_CONTACT: // Favourite contact
                vh = new FavouriteContactViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_contact, parent, false), listener);
                break;

            case Data.TYPE_CALL_LOG_INTERACTION: // Call log
            // Call log and SMS rows share one layout and one holder class.
            case Data.TYPE_SMS_INTERACTION: // SMS
                vh = new ContactInteractionViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_contact_interaction, parent, false), listener);
                break;

            case Data.TYPE_WIDGET_PREVIEW: // Widget preview
                vh = new WidgetPreviewViewHolder(mLayoutInflater.inflate(R.layout.content_holder_list_item_widget_preview, parent, false), listener);
                break;

            case Data.TYPE_WIDGET: // Widget
                // Widget rows must be a ListItemView, because the widget bind casts the item view
                // to it without a check.
                vh = new WidgetViewHolder(new ListItemView(mLayoutInflater, R.layout.content_holder_list_item_widget, parent), listener);
                break;

            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }

        return vh;
    }

    /**
     * Sets the data item on the respective ViewHolder.
     *
     * @param data
     * @param vh
     * @param includeDivider
     */
    public void bindViewHolder(Data data, RecyclerView.ViewHolder vh, boolean includeDivider) {
        // A null item is skipped and the holder is left as it was. For any other item the holder
        // must be the class createViewHolder made for the same type, or the cast throws
        // ClassCastException.
        if (data != null) {
            int type = data.getDataType();

            switch (type) {
                case Data.TYPE_APP_LAUNCH:
                    bindViewHolder((AppLaunchData)data, (AppLaunchViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_HEADER:
                case Data.TYPE_SUBHEADING:
                case Data.TYPE_PANEL_HEADING:
                    bindViewHolder((HeaderData)data, (HeaderViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_ALERT:
                    bindViewHolder((AlertData)data, (AlertViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_EMPTY:
                case Data.TYPE_SPACER:
                    bindViewHolder((EmptyData)data, (EmptyViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_EVENT:
                    bindViewHolder((EventData)data, (EventViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_TASK:
                    bindViewHolder((TaskData)data, (TaskViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_MESSAGE:
                    bindViewHolder((MessageData)data, (MessageViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_FAVOURITE_CONTACT:
                    bindViewHolder((FavouriteContactData) data, (FavouriteContactViewHolder) vh, includeDivider);
                    break;

                case Data.TYPE_CALL_LOG_INTERACTION:
                case Data.TYPE_SMS_INTERACTION:
                    bindViewHolder((ContactInteraction) data, (ContactInteractionViewHolder) vh, includeDivider);
                    break;

                case Data.TYPE_WIDGET_PREVIEW:
                    bindViewHolder((WidgetPreview)data, (WidgetPreviewViewHolder)vh, includeDivider);
                    break;

                case Data.TYPE_WIDGET:
                    bindViewHolder((Widget)data, (WidgetViewHolder)vh, includeDivider);
                    break;

                default:
                    throw new IllegalArgumentException("Unknown type: " + type);
            }
        }
    }

    /**
     * Refresh the time data
     *
     * @param data The data item to bind data to view
     */
    public void refreshTimeData(AppLaunchData data) {
        // Only data that is currently bound to a holder is refreshed. Once onViewRecycled has
        // cleared the link, this method does nothing.
        AppLaunchViewHolder vh = data.viewHolder;
        if (vh != null) {

            // The "h:mm a" skeleton is turned into the locale's own 12-hour pattern. The AM/PM
            // marker may therefore come before or after the digits, with or without a space, and
            // the code below handles each layout.
            SimpleDateFormat sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "h:mm a"));

            if (DateFormat.is24HourFormat(vh.time.getContext())) {
                // In 24-hour mode the "kk:mm" skeleton is used and the result is shown whole,
                // because the split below runs only for 12-hour formats.
                sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "kk:mm"));
            }
            String whatIWant = sdf.format(Calendar.getInstance().getTime());
            // timezone holds the non-digit marker split off the time, such as "PM", and tzfirst
            // records whether that marker came before the digits. Both stay unset for 24-hour
            // results.
            String timezone = null;
            boolean tzfirst = false;
            if (whatIWant != null) {
                if (!DateFormat.is24HourFormat(vh.time.getContext())) {
                    int index = whatIWant.indexOf(" ");
                    // Marker after a space: a result such as "3:07 PM" has its space at index 4
                    // and 'P' after it, so the digits become "3:07" and the marker "PM". Only
                    // 12-hour results reach this split; anything the branches below cannot split
                    // is shown whole.
                    if (index >= 0 && !Character.isDigit(whatIWant.charAt(index + 1))) {
                        timezone = whatIWant.substring(index + 1, whatIWant.length());
                        whatIWant = whatIWant.substring(0, index);
                    } else if (index >= 0 && Character.isDigit(whatIWant.charAt(index + 1))) {
                        tzfirst = true;
                        timezone = whatIWant.substring(0, index);
                        whatIWant = whatIWant.substring(index + 1, whatIWant.length());
                    } else {
                        // No space: find the first digit and the last digit. For "3:07PM" start is
                        // 0 and end is 3, so "PM" becomes a trailing marker. For "PM3:07" start is
                        // 2 and end is the last index, so "PM" becomes a leading marker. Any other
                        // shape leaves the text unsplit and without a marker.
                        int start = -1;
                        int end = -1;
                        for (int i = 0; i < whatIWant.length(); i++) {
                            if (start == -1 && Character.isDigit(whatIWant.charAt(i))) {
                                start = i;
                            }
                            // end keeps the index of the last digit seen anywhere after start, not
                            // only in the first run of digits, so "3:07" ends at index 3 even
                            // though ':' breaks the run.
                            if (start >= 0 && Character.isDigit(whatIWant.charAt(i))) {
                                end = i;
                            }
                        }
                        if (start == 0 && end < whatIWant.length() - 1) {
                            timezone = whatIWant.substring(end + 1, whatIWant.length());
                            whatIWant = whatIWant.substring(start, end + 1);
                        } else if (start > 0 && end == whatIWant.length() - 1) {
                            tzfirst = true;
                            timezone = whatIWant.substring(0, start);
                            whatIWant = whatIWant.substring(start, end + 1);
                        }
                    }
                }
            }
            if (whatIWant != null && whatIWant.length() > 0) {
                if (timezone != null && timezone.length() > 0) {
                    // The marker is raised and shrunk to TIME_SUPERSCRIPT_SPAN_PERCENT of the time
                    // size. Both spans cover exactly the marker's characters: in "3:07PM" that is
                    // indices 4 to 6, and in "PM3:07" it is 0 to 2.
                    SpannableStringBuilder str;
                    if (tzfirst == false) {
                        str = new SpannableStringBuilder(whatIWant + timezone);
                        str.setSpan(new SuperscriptSpan(), whatIWant.length(), whatIWant.length() + timezone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new RelativeSizeSpan(TIME_SUPERSCRIPT_SPAN_PERCENT), whatIWant.length(), whatIWant.length() + timezone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        str = new SpannableStringBuilder(timezone + whatIWant);
                        str.setSpan(new SuperscriptSpan(), 0, timezone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new RelativeSizeSpan(TIME_SUPERSCRIPT_SPAN_PERCENT), 0, timezone.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    vh.time.setText(str);
                } else {
                    vh.time.setText(whatIWant);
                }
            } else {
                // An empty result clears the field instead of leaving earlier text in place.
                vh.time.setText("");
            }
            // The date line is refreshed together with the time, in the locale's order of weekday,
            // month and day.
            SimpleDateFormat sdf2 = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, MMMM d"));
            vh.date.setText(sdf2.format(Calendar.getInstance().getTime()));

        }
    }

    /**
     * Renders the data item on the AppLaunchViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The AppLaunchViewHolder to bind item
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(AppLaunchData data, AppLaunchViewHolder vh, boolean includeDivider) {
        // Set the back link to the viewHolder (used when updating the time/date field)
        if(data.viewHolder != null && data.viewHolder != vh) {
            // If this item was last shown in a different holder, that pairing is cleared first.
            // Time refreshes then go only to the holder now showing the item.
            onViewRecycled(data.viewHolder, data);
        }
        data.viewHolder = vh;
        vh.mAppLaunch = data;

        // Time and Date
        refreshTimeData(data);
        // Translation moves the icon row only when it is drawn, leaving its layout size unchanged.
        vh.icons.setTranslationY(mResources.getDimensionPixelSize(R.dimen.edge_settings_tabs_margin));

        Drawable iconDrawable = Utilities.getIcon(vh.itemView.getContext(), data.iconPackageName, data.iconResourceId);
        // A null profileList hides the primary icon. An empty list shows the plain, unclickable
        // icon, described as personal. A non-empty list badges the icon for the first profile and
        // keeps that profile in the tag for the click listener.
        if (data.profileList != null && data.profileList.size() == 0) {
            vh.primaryIcon.setImageDrawable(iconDrawable);
            vh.primaryIcon.setVisibility(View.VISIBLE);
            vh.primaryIcon.setClickable(false);
            String type = vh.primaryIcon.getResources().getString(R.string.generic_error_alert_personal_text);
            vh.primaryIcon.setContentDescription(String.format(vh.primaryIcon.getResources().getString(R.string.talkback_header_app_type), getHeaderContentDescription(data.iconPackageName, vh.primaryIcon.getResources()), type));
        } else if (data.profileList != null && data.profileList.size() > 0) {
            vh.primaryIcon.setImageDrawable(mBadgeHelper.getBadgedDrawable(data.profileList.get(0), iconDrawable));
            vh.primaryIcon.setVisibility(View.VISIBLE);
            vh.primaryIcon.setTag(data.profileList.get(0));
            vh.primaryIcon.setClickable(true);
            String type = vh.primaryIcon.getResources().getString(R.string.generic_error_alert_personal_text);
            vh.primaryIcon.setContentDescription(String.format(vh.primaryIcon.getResources().getString(R.string.talkback_header_app_type), getHeaderContentDescription(data.iconPackageName, vh.primaryIcon.getResources()), type));
        } else {
            vh.primaryIcon.setVisibility(View.GONE);
        }

        // A second profile adds the secondary icon, badged for that profile and described as work,
        // with the separator shown between the two icons.
        if (data.profileList != null && data.profileList.size() > 1) {
            vh.secondaryIcon.setImageDrawable(mBadgeHelper.getBadgedDrawable(data.profileList.get(1), iconDrawable));
            vh.secondaryIcon.setVisibility(View.VISIBLE);
            vh.secondaryIcon.setTag(data.profileList.get(1));
            vh.separator.setVisibility(View.VISIBLE);
            String type = vh.secondaryIcon.getResources().getString(R.string.generic_error_alert_work_text);
            vh.secondaryIcon.setContentDescription(String.format(vh.secondaryIcon.getResources().getString(R.string.talkback_header_app_type), getHeaderContentDescription(data.iconPackageName, vh.secondaryIcon.getResources()), type));
        } else {
            vh.secondaryIcon.setVisibility(View.GONE);
            vh.separator.setVisibility(View.GONE);
        }

        if(includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
        } else {
            vh.divider.setVisibility(View.GONE);
        }
    }

    /**
     * type must not be null. An empty package name is described as calendar, and a package other
     * than the four listed gives an empty string.
     */
    private String getHeaderContentDescription(String type, Resources res) {
        String datatype = "";
        if(type.isEmpty()) {
            datatype = res.getString(R.string.type_calendar);
        } else if(type.equalsIgnoreCase("com.garrobex.calendar")) {
            datatype = res.getString(R.string.type_calendar);
        } else if(type.equalsIgnoreCase("com.garrobex.hub")) {
            datatype = res.getString(R.string.type_messages);
        } else if(type.equalsIgnoreCase("com.garrobex.contacts")) {
            datatype = res.getString(R.string.type_contacts);
        } else if(type.equalsIgnoreCase("com.garrobex.tasks")) {
            datatype = res.getString(R.string.type_tasks);
        } 
        return datatype;
    }

    /**
     * The pairing is cleared only when the holder still shows this data. A holder that has already
     * been rebound to other data is left alone.
     */
    private void onViewRecycled(AppLaunchViewHolder vh, AppLaunchData data) {
        // If this AppLaunchViewHolder is bound to this AppLaunchData, disconnect them
        if(vh.mAppLaunch != null && vh.mAppLaunch == data) {
            vh.mAppLaunch.viewHolder = null;
            vh.mAppLaunch = null;
        }
    }

    /**
     * Renders the data item on the HeaderViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The HeaderViewHolder to bind item
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(HeaderData data, HeaderViewHolder vh, boolean includeDivider) {
        // mLabelText takes priority over mLabelResourceId. A non-null but empty mLabelText hides
        // the label, while a null one falls back to the resource id.
        if (data.mLabelText != null) {
            vh.label.setText(data.mLabelText);
        }
        else {
            vh.label.setText(data.mLabelResourceId);
        }
        vh.label.setVisibility(View.VISIBLE);

        // Sub-headings get the gradient background. Every other header resets it to transparent,
        // so a reused holder does not keep the gradient.
        if (data.mSubHeading) {
            vh.label.setBackgroundResource(R.drawable.list_item_background_gradient);
        }
        else {
            vh.label.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set the header text from the label text, otherwise set using resource id
        if (data.mLabelText != null) {
            vh.label.setText(data.mLabelText);
        }
        else {
            vh.label.setText(data.mLabelResourceId);
        }

        if (data.mLabelText != null && data.mLabelText.length() == 0) {
            vh.label.setVisibility(View.GONE);
        } else {
            vh.label.setVisibility(View.VISIBLE);
        }

        // Set the optional divider
        if (vh.divider != null){
            // Several header layouts share this holder, and divider may be null, so it is set only
            // when the layout has one.
            if (includeDivider) {
                vh.divider.setVisibility(View.VISIBLE);
            }
            else {
                vh.divider.setVisibility(View.GONE);
            }
        }

        // Set the back link to the data
        vh.itemView.setTag(data);
    }

    /**
     * Renders the data item on the AlertViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The AlertViewHolder to bind item
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(AlertData data, AlertViewHolder vh, boolean includeDivider) {
        // The inflater's context must be the EdgeService, or this cast throws. An
        // mAlertTextResourceParamId of -1 means the text takes no arguments. Otherwise both
        // parameter strings are filled in, and the second one is padded with a space on each side.
        EdgeService context = (EdgeService) mLayoutInflater.getContext();
        if (data.mAlertTextResourceParamId == -1) {
            vh.alertText.setText(context.getResources().getString(data.mAlertTextResourceId));
        }
        else {
            vh.alertText.setText(context.getResources().getString(data.mAlertTextResourceId, context.getResources().getString(data.mAlertTextResourceParamId), " " + context.getResources().getString(data.mAlertTextResourceParam2Id) + " "));
        }
        vh.alertText.setVisibility(View.VISIBLE);

        // Set the back link to the data
        vh.itemView.setTag(data);

        // Size the alert frame to the width of the widget desktop
        FrameLayout.LayoutParams alertLP = (FrameLayout.LayoutParams) vh.alertFrame.getLayoutParams();
        // The alert spans the widget desktop plus padding on both sides. With 4 columns of 200 px
        // and 16 px padding the width is 4*200 + 16*2 = 832 px. The padding is truncated to int
        // before doubling, so 16.5 px adds 32.
        alertLP.width = WidgetsContent.getDesktopColumns()*WidgetsContent.getDesktopCellWidthPx() + (int) context.getResources().getDimension(R.dimen.app_widget_size_padding) * 2;
        vh.alertFrame.setPaddingRelative((int) context.getResources().getDimension(R.dimen.alert_frame_padding), (int) context.getResources().getDimension(R.dimen.alert_frame_padding), (int) context.getResources().getDimension(R.dimen.alert_frame_padding), (int) context.getResources().getDimension(R.dimen.alert_frame_padding));
        // The params object is edited in place, and setLayoutParams applies the new width.
        vh.alertFrame.setLayoutParams(alertLP);
    }

    /**
     * Renders the data item on the EmptyViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The EmptyViewHolder to bind item
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(EmptyData data, EmptyViewHolder vh, boolean includeDivider) {
        // Data is tied to an item type with animation, set that
        if (vh.itemView instanceof ListItemView) {
            ((ListItemView)vh.itemView).setGestureListener(data.getGestureListener());
        }

        // Set the optional image
        if (data.imageResourceId > 0){
            vh.image.setImageResource(data.imageResourceId);
            vh.image.setVisibility(View.VISIBLE);
        }
        else if (data.getDataType() != Data.TYPE_SPACER) {
            // A spacer (type 12) with no image keeps whatever image visibility it has. Other empty
            // rows hide the image.
            vh.image.setVisibility(View.GONE);
        }

        // Set the optional primary text
        if (vh.line1 != null) {
            // line1 and line2 may be missing from a layout, so each one is checked. A resource id
            // of 0 or less means no primary text.
            if (data.line1ResourceId > 0) {
                vh.line1.setText(data.line1ResourceId);
                vh.line1.setVisibility(View.VISIBLE);
            } else {
                vh.line1.setVisibility(View.GONE);
            }
        }

        // Set the optional description text
        if (vh.line2 != null) {
            if (data.line2ResourceId > 0) {
                vh.line2.setText(data.line2ResourceId);
                vh.line2.setVisibility(View.VISIBLE);
            } else {
                vh.line2.setVisibility(View.GONE);
            }
        }

        // Show the alternate lines while a widget is loading
        if (data.line2ResourceId == R.string.widget_loading) {
            // A line2 of widget_loading switches the row to the alternate lines line1a and line2a.
            // This branch assumes the layout has line1.
            vh.line1.setVisibility(View.GONE);
            if (vh.line1a != null) {
                vh.line1a.setVisibility(View.VISIBLE);
                vh.line2a.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (vh.line1a != null) {
                vh.line1a.setVisibility(View.GONE);
                vh.line2a.setVisibility(View.GONE);
            }
        }

        // Set the optional divider
        if (includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
        }
        else {
            vh.divider.setVisibility(View.GONE);
        }
    }

    /**
     * Refresh the time data
     *
     * @param data The data item to bind data to view
     */
    public void refreshTimeData(EventData data) {
        EventViewHolder vh = data.viewHolder;
        if (vh != null) {
            // This is negative once the event has started, and such values fall into the "now"
            // branch below.
            long diffInMs = data.startTime - System.currentTimeMillis();
            // This is today's Julian day in the default time zone. It is compared with
            // startJulianDay to tell whether the event starts today.
            int day = Utilities.getJulianDayBasedOnTimeZone(Calendar.getInstance(TimeZone.getDefault()));

            // All-day takes precedence: an all-day event on another day still gets the all-day
            // icon. A timed event starting on any day other than today, earlier or later, gets the
            // tomorrow icon.
            if (data.allDay || day != data.startJulianDay) {
                if (data.allDay) {
                    vh.eventIcon.setImageResource(R.drawable.ic_calendar_alldayevent_icon_40dp);
                } else if (day != data.startJulianDay) {
                    vh.eventIcon.setImageResource(R.drawable.ic_calendar_tomorrow_icon_40dp);
                }

                // The 40dp icons are drawn at EVENT_ICON_SCALE, which is 80% of their size.
                vh.eventIcon.setScaleX(EVENT_ICON_SCALE);
                vh.eventIcon.setScaleY(EVENT_ICON_SCALE);
                vh.eventIcon.setVisibility(View.VISIBLE);
            } else {
                vh.eventIcon.setVisibility(View.GONE);
            }

            // Time range
            if (data.allDay) {
                vh.timeRange.setText(R.string.calendar_item_timeslot_all_day);
            } else {
                String formattedRange = DateUtils.formatDateRange(mLayoutInflater.getContext(), data.startTime, data.endTime, DateUtils.FORMAT_SHOW_TIME);
                vh.timeRange.setText(formattedRange);
            }
            vh.timeRange.setVisibility(View.VISIBLE);

            // Both countdown fields are hidden first, so a reused holder never keeps a countdown
            // for an all-day event or an event on another day.
            vh.when.setVisibility(View.GONE);
            vh.whenDetail.setVisibility(View.GONE);
            // A countdown is shown only for timed events that start today.
            if (day == data.startJulianDay && !(data.allDay)) {
                final long NOW_LIMIT_MS = 30 * DateUtils.SECOND_IN_MILLIS; // 30s
                final long MINUTE_COUNTDOWN_LIMIT_MS = DateUtils.HOUR_IN_MILLIS; // 1h
                // Anything less than 30 seconds away, including events already under way, reads as
                // now.
                if (diffInMs < NOW_LIMIT_MS) {
                    vh.whenDetail.setText(R.string.calendar_item_detail_now);
                    vh.whenDetail.setVisibility(View.VISIBLE);
                } else if (diffInMs < MINUTE_COUNTDOWN_LIMIT_MS) {
                    // Rounds to the nearest minute. 14 min 40 s is 880000 ms, and (880000 + 30000)
                    // / 60000 = 15, shown as "15". 50 s gives "01".
                    long diffInMinutes = (diffInMs + (30 * DateUtils.SECOND_IN_MILLIS)) / DateUtils.MINUTE_IN_MILLIS;
                    vh.when.setText(String.format("%02d", diffInMinutes));
                    vh.when.setVisibility(View.VISIBLE);
                    vh.whenDetail.setText(R.string.calendar_item_detail_minutes);
                    vh.whenDetail.setVisibility(View.VISIBLE);
                } else {
                    // Rounds to the nearest hour: 1 h 29 min gives 1 and 1 h 30 min gives 2. %02d
                    // pads these to "01" and "02".
                    long diffInHours = (diffInMs + (30 * DateUtils.MINUTE_IN_MILLIS)) / DateUtils.HOUR_IN_MILLIS;
                    vh.when.setText(String.format("%02d", diffInHours));
                    vh.when.setVisibility(View.VISIBLE);
                    vh.whenDetail.setText(R.string.calendar_item_detail_hours);
                    vh.whenDetail.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Renders the data item on the EventViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The EventViewHolder to bind item
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(EventData data, EventViewHolder vh, boolean includeDivider) {
        // Set the back link to the viewHolder (used when updating the time/date field)
        if(data.viewHolder != null && data.viewHolder != vh) {
            // As for app launch rows, the item's previous holder is released first, so time
            // refreshes reach only this holder.
            onViewRecycled(data.viewHolder, data);
        }
        data.viewHolder = vh;
        vh.mEvent = data;

        // Time and Date
        refreshTimeData(data);

        // Location
        vh.location.setText(data.location);
        // The location text is set even when it is null or empty, and the view is then hidden.
        if (data.location != null && data.location.length() > 0) {
            vh.location.setVisibility(View.VISIBLE);
        } else {
            vh.location.setVisibility(View.GONE);
        }

        // Title
        vh.title.setText(data.title);
        vh.title.setVisibility(View.VISIBLE);

        // Account Colour
        vh.accountColour.setColorFilter(data.colour, PorterDuff.Mode.SRC);
        // The colour bar is made visible here, before the status checks below, so the
        // out-of-office, working-elsewhere and tentative branches can hide it again.
        vh.accountColour.setVisibility(View.VISIBLE);

        // Recurring Event indicator
        if (data.isRecurring) {
            vh.recurringIcon.setImageResource(R.drawable.ic_cached_white_24dp);
            vh.recurringIcon.setVisibility(View.VISIBLE);
        } else {
            vh.recurringIcon.setVisibility(View.GONE);
        }

        // Line Divider (needs to be padded to allow Account Colour to "overlap")
        if(includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
            // The colour bar is padded at the bottom by the divider height so it ends above the
            // divider. Without a divider the padding goes back to 0 for reused holders.
            vh.accountColour.setPadding(0, 0, 0, mResources.getDimensionPixelSize(R.dimen.divider_height));
        } else {
            vh.divider.setVisibility(View.GONE);
            vh.accountColour.setPadding(0, 0, 0, 0);
        }

        //Icon
        vh.eventTentativeIcon.setVisibility(View.GONE);
        // All three patterned status views start hidden, so a reused holder shows at most the one
        // picked below.
        vh.eventOutOfOfficeIcon.setVisibility(View.GONE);
        vh.eventWorkingElseWhereIcon.setVisibility(View.GONE);
        // Busy and free depend only on availability and the all-day flag. Otherwise a
        // hasExtendedProperties of 1 picks the out-of-office view and 2 picks the
        // working-elsewhere view, both with the out-of-office icon and description. Tentative
        // availability is checked only after those.
        if(data.availabilityStatus == CalendarContract.Events.AVAILABILITY_BUSY) {
            if (data.allDay){
                vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_allday_busy);
                vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_alldaybusy));

            }else {
                vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_event_busy);
                vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_busy));

            }
        } else if(data.availabilityStatus == CalendarContract.Events.AVAILABILITY_FREE) {
            if (data.allDay){
                vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_allday_free);
                vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_alldayfree));

            }else {
                vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_event_free);
                vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_free));

            }
        } else if(data.hasExtendedProperties == 1) {
            vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_event_ooo);
            vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_outofoffice));

            // The patterned status view takes the place of the account colour bar, which is
            // hidden.
            backgroundForTentative(vh.eventOutOfOfficeIcon);
            vh.accountColour.setVisibility(View.GONE);
            vh.eventOutOfOfficeIcon.setVisibility(View.VISIBLE);
            vh.eventOutOfOfficeIcon.setContentDescription(vh.eventOutOfOfficeIcon.getResources().getString(R.string.talkback_calendar_status_outofoffice));

        } else if(data.hasExtendedProperties == 2) {
            vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_event_ooo);
            vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_outofoffice));

            backgroundForTentative(vh.eventWorkingElseWhereIcon);
            vh.accountColour.setVisibility(View.GONE);
            vh.eventWorkingElseWhereIcon.setVisibility(View.VISIBLE);
            vh.eventWorkingElseWhereIcon.setContentDescription(vh.eventWorkingElseWhereIcon.getResources().getString(R.string.talkback_calendar_status_outofoffice));

        } else if(data.availabilityStatus == CalendarContract.Events.AVAILABILITY_TENTATIVE) {
            vh.eventStatusIcon.setImageResource(R.drawable.ic_agenda_event_tentative);
            vh.eventStatusIcon.setContentDescription(vh.eventStatusIcon.getResources().getString(R.string.talkback_calendar_status_tentative));

            backgroundForTentative(vh.eventTentativeIcon);
            vh.accountColour.setVisibility(View.GONE);
            vh.eventTentativeIcon.setVisibility(View.VISIBLE);
            vh.eventTentativeIcon.setContentDescription(vh.eventTentativeIcon.getResources().getString(R.string.talkback_calendar_status_tentative));

        }

        // Set the back link to the data
        vh.itemView.setTag(data);
    }

    /**
     * Clears the pairing only while the holder still shows this event.
     */
    private void onViewRecycled(EventViewHolder vh, EventData data) {
        // If this EventViewHolder is bound to this EventData, disconnect them
        if(vh.mEvent != null && vh.mEvent == data) {
            vh.mEvent.viewHolder = null;
            vh.mEvent = null;
        }
    }

    // Drawables that use the full alpha range can not set to lighter texture by changing opacity.
    // This function sets the view's BitmapDrawable background to 50% alpha and a REPEAT tile mode.
    private void backgroundForTentative(View icon) {
        // mutate() gives this view its own drawable state, so the alpha and tile mode do not
        // spread to other views using the same resource. TENTATIVE_ALPHA of 127 out of 255 is
        // about half opacity. Backgrounds that are not a BitmapDrawable are left unchanged.
        if (icon != null) {
            Drawable d = icon.getBackground();
            if (d instanceof BitmapDrawable) {
                BitmapDrawable b = ((BitmapDrawable) d);
                b.mutate();
                b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                b.setAlpha(ContactInteractionViewHolder.TENTATIVE_ALPHA);
            }
        } else {
            Log.w(TAG, "null view provided");
        }
    }

    /**
     * Renders the data item on the MessageViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The MessageViewHolder to bind item to
     */
    private void bindViewHolder(MessageData data, MessageViewHolder vh, boolean includeDivider) {
        // Set message sender and subject text
        vh.sender.setVisibility(View.VISIBLE);
        vh.sender.setText(data.sender);
        if(TextUtils.isEmpty(data.subject)){
            vh.subject.setText(R.string.message_subject_empty);
        } else {
            vh.subject.setText(data.subject);
        }

        // Set message sender text and the read/unread text styles
        vh.sender.setVisibility(View.VISIBLE);
        vh.sender.setText(data.sender);
        // Bit 0x40 of state selects the read text styles for sender, subject and preview, and any
        // other state uses the unread styles. The styles are set on every bind so a reused holder
        // does not keep the previous message's look.
        if((data.state & MessageContract.Message.State.READ) == MessageContract.Message.State.READ) {
            vh.sender.setTextAppearance(R.style.ContentMessageSenderReadTextStyle);
            vh.subject.setTextAppearance(R.style.ContentMessageSubjectReadTextStyle);
            vh.preview.setTextAppearance(R.style.ContentMessagePreviewReadTextStyle);
        } else {
            vh.sender.setTextAppearance(R.style.ContentMessageSenderUnreadTextStyle);
            vh.subject.setTextAppearance(R.style.ContentMessageSubjectUnreadTextStyle);
            vh.preview.setTextAppearance(R.style.ContentMessagePreviewUnreadTextStyle);
        }

        /*
         * If the preview has been set we will display it below the subject field.  If the preview is
         * not set we will set the subject as the preview and swap what is below it depending on
         * the length of the text.
         */
        if(TextUtils.isEmpty(data.preview)) {
            // Preview is empty
            vh.preview.setText("");
            vh.preview2.setText("");
            // Only a null preview takes the subject. An empty but non-null preview leaves both
            // preview fields blank.
            if(data.preview == null && !TextUtils.isEmpty(data.subject)) {
                // Preview is null and subject is filled in so copy it to the preview fields, this will move it to preview 2 field when needed
                vh.preview.setText(data.subject);
                vh.preview2.setText(data.subject);
            }
        } else {
            // Preview was set
            vh.preview.setText(data.preview);
            vh.preview2.setText(data.preview);
        }

        // A null preview and an empty preview are handled differently. A null preview moves the
        // subject into the preview area and hides the subject line. An empty string keeps the
        // subject line and hides the preview.
        if(data.preview == null) {
            // If no preview is set we move the subject into the preview location and if it is too long we show it in the bottom (2nd) preview field
            vh.subject.setVisibility(View.GONE);
            // A subject of up to 29 characters goes in the first preview field. 30 characters or
            // more, or a null subject, uses preview2, which then shows the empty text set above
            // when the subject is null.
            if(data.subject != null && data.subject.length() < PREVIEW_TEXT_MULTILINE_THRESHOLD) {
                // Subject is short so we show it in the first line and hide 2nd
                vh.preview.setVisibility(View.VISIBLE);
                vh.preview2.setVisibility(View.GONE);
            } else {
                // Subject is long or null so we show the 2nd (bottom) field
                vh.preview.setVisibility(View.GONE);
                vh.preview2.setVisibility(View.VISIBLE);
            }
        } else {
            // Preview has been set so show the subject and whichever field we have text for
            vh.subject.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(data.preview)) {
                vh.preview.setVisibility(View.GONE);
            } else {
                vh.preview.setVisibility(View.VISIBLE);
            }
            vh.preview2.setVisibility(View.GONE);
        }


        // Set message time
        vh.timestamp.setVisibility(View.VISIBLE);
        // Only FORMAT_SHOW_TIME is passed, so the time of day is shown without a date.
        vh.timestamp.setText(DateUtils.formatDateTime(mLayoutInflater.getContext(), data.timestamp, DateUtils.FORMAT_SHOW_TIME));

        // Set the icon
        vh.icon.setVisibility(View.VISIBLE);
        Drawable d = data.getBestMatchIconDrawable(mLayoutInflater.getContext());
        vh.icon.setImageDrawable(d);
        // The spoken status is chosen in the order flagged (0x4000), read (0x40), unread (0x80).
        // When none of these bits is set, this bind does not change the icon's description.
        if((data.state & 0x4000L) == 0x4000L) {
            vh.icon.setContentDescription(vh.icon.getResources().getString(R.string.talkback_hub_message_status_flagged));
        }
        else if ((data.state & MessageContract.Message.State.READ) == MessageContract.Message.State.READ) {
            vh.icon.setContentDescription(vh.icon.getResources().getString(R.string.talkback_hub_message_status_read));
        } else if ((data.state & MessageContract.Message.State.UNREAD) == MessageContract.Message.State.UNREAD) {
            vh.icon.setContentDescription(vh.icon.getResources().getString(R.string.talkback_hub_message_status_unread));
        }

        // Desaturate the icon, adjust its brightness and tint it with the icon mask colour
        float color_multiplier = data.getBestMatchIconAdjustment(mLayoutInflater.getContext());
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrix brightnessM = new ColorMatrix();
        // ColorMatrix is 4x5 and row-major, so indices 0, 6, 12 and 18 are the diagonal factors
        // for red, green, blue and alpha. A multiplier of 0.5 halves each grey level, so 200
        // becomes 100, and alpha is left at 1.
        float[] brightness = brightnessM.getArray();
        brightness[0] = color_multiplier;  //red
        brightness[6] = color_multiplier; //green
        brightness[12] = color_multiplier; //blue
        brightness[18] = 1f; // alpha
        cm.postConcat(brightnessM);

        int color = vh.icon.getResources().getColor(R.color.list_item_message_icon_mask_color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        ColorMatrix colorM = new ColorMatrix();
        float[] buffer = colorM.getArray();
        // Each channel of the mask colour becomes a 0..1 factor. A red of 255 keeps the grey level
        // unchanged, and 128 scales it by about 0.5. The mask's alpha scales the icon's alpha in
        // the same way.
        buffer[0] = (float)r / 255f;
        buffer[6] = (float)g / 255f;
        buffer[12] = (float)b / 255f;
        buffer[18] =(float)a / 255f;
        cm.postConcat(colorM);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
        vh.icon.setColorFilter(colorFilter);

        // Set the account colour information (if there is an account colour)
        if(data.accountInfo == null || data.accountInfo.colour == null) {
            // Account info is not set so let's hide the account colour
            vh.accountColour.setVisibility(View.INVISIBLE);
        } else {
            // Account info is set so force the accounts colour
            vh.accountColour.setColorFilter(data.accountInfo.colour, PorterDuff.Mode.SRC);
            vh.accountColour.setVisibility(View.VISIBLE);
        }

        // Line Divider (needs to be padded to allow Account Colour to "overlap")
        if(includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
            // Same padding rule as for events: the colour bar stops at the divider when one is
            // shown, and the padding is 0 otherwise.
            vh.accountColour.setPadding(0, 0, 0, mResources.getDimensionPixelSize(R.dimen.divider_height));
        } else {
            vh.divider.setVisibility(View.GONE);
            vh.accountColour.setPadding(0, 0, 0, 0);
        }

        // flag
        vh.flagIcon.setColorFilter(vh.flagIcon.getResources().getColor(R.color.list_item_message_secondary_action_icon_mask_color, null));
        // INVISIBLE rather than GONE keeps the flag icon's space whether or not the message is
        // flagged.
        if((data.state & 0x4000L) == 0x4000L) {
            vh.flagIcon.setVisibility(View.VISIBLE);
        }
        else {
            vh.flagIcon.setVisibility(View.INVISIBLE);
        }
        vh.flagIcon.setContentDescription(vh.primaryTriageIcon.getResources().getString(R.string.talkback_hub_message_status_flagged));

        // Triage Primary
        vh.primaryTriageIcon.setImageResource(R.drawable.ic_reply_all_24dp);
        vh.primaryTriageIcon.setColorFilter(vh.primaryTriageIcon.getResources().getColor(R.color.list_item_message_primary_action_icon_mask_color, null));
        vh.primaryTriageIcon.setTag(data);
        vh.primaryTriageIcon.setContentDescription(vh.primaryTriageIcon.getResources().getString(R.string.talkback_hub_replyall));
        vh.primaryTriageIcon.setEnabled(data.hasPrimaryTriageIntent());
        // The icon and its separator become INVISIBLE, so they keep their space, and the icon is
        // disabled when the message has no primary triage intent.
        vh.primaryTriageIcon.setVisibility(data.hasPrimaryTriageIntent() ? View.VISIBLE : View.INVISIBLE);
        vh.separator.setVisibility(data.hasPrimaryTriageIntent() ? View.VISIBLE : View.INVISIBLE);
        // The click handler reads the message from the view tag set above instead of capturing
        // data. After the holder is rebound, it therefore acts on the message now shown.
        if(data.hasPrimaryTriageIntent()){
            vh.primaryTriageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the data from the view
                    MessageData data = (MessageData)v.getTag();

                    // Launch the primary triage intent from the service
                    EdgeService context = (EdgeService)(mLayoutInflater.getContext());
                    context.startActivityAsNewTask(data.getPrimaryTriageIntent(mLayoutInflater.getContext()), "MessageContent", null, true);
                }
            });
        }

        // Triage Secondary
        vh.secondaryTriageIcon.setImageResource(R.drawable.ic_delete_white_24dp);
        vh.secondaryTriageIcon.setColorFilter(vh.secondaryTriageIcon.getResources().getColor(R.color.list_item_message_secondary_action_icon_mask_color, null));
        vh.secondaryTriageIcon.setTag(data);
        vh.secondaryTriageIcon.setContentDescription(vh.secondaryTriageIcon.getResources().getString(R.string.talkback_hub_delete));
        vh.secondaryTriageIcon.setEnabled(data.hasSecondaryTriageIntent());
        vh.secondaryTriageIcon.setVisibility(data.hasSecondaryTriageIntent() ? View.VISIBLE : View.INVISIBLE);
        if(data.hasSecondaryTriageIntent()){
            vh.secondaryTriageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get the data from the view
                    MessageData data = (MessageData)v.getTag();

                    EdgeService context = (EdgeService)(mLayoutInflater.getContext());

                    // Start the intent
                    context.startActivityAsNewTask(data.getSecondaryTriageIntent(mLayoutInflater.getContext()), "MessageContent", null, false);

                    // Run the triage worker for this message
                    try {
                        // The worker runs on the shared AsyncTask thread pool. If the pool refuses
                        // the task the exception is only printed, and the secondary triage intent
                        // above has already been started by then.
                        new MessageTriageWorker(data.profile, context.getContentResolver(), context, data.uri.toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException rejectedExecutionException) {
                        rejectedExecutionException.printStackTrace();
                    }
                }
            });
        }

        // Set the back link to the data
        vh.itemView.setTag(data);
    }

    /**
     * Renders the data item on the TaskViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The TaskViewHolder to bind item to
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(TaskData data, TaskViewHolder vh, boolean includeDivider) {
        // A null title or detail becomes an empty string, and both are trimmed. Detail made only
        // of spaces therefore counts as empty and hides the detail line.
        String title = data.title;
        if (title != null) {
            title = title.trim();
        } else if (title == null) {
            title = "";
        }

        String detail = data.detail;
        if (detail != null) {
            detail = detail.trim();
        } else if (detail == null) {
            detail = "";
        }

        // Title
        if (data.completed) {
            // A completed task colours its whole title, from 0 to title.length(), with the
            // completed colour.
            SpannableString spannableTitle = new SpannableString(title);

            Resources r = vh.title.getResources();
            int descriptionColorId = r.getColor(R.color.list_item_task_completed_color, null);

            spannableTitle.setSpan(new ForegroundColorSpan(descriptionColorId), 0, title.length(), 0);
            vh.title.setText(spannableTitle);
        } else {
            vh.title.setText(title);
        }
        // The checkbox only shows the state and stays disabled. Its tag, set below, carries the
        // completion update for the click listener.
        vh.checkbox.setEnabled(false);
        vh.checkbox.setChecked(data.completed);
        vh.checkbox.setVisibility(View.VISIBLE);
        vh.title.setVisibility(View.VISIBLE);

        // Detail
        if (data.completed) {
            SpannableString spannableDetail = new SpannableString(detail);

            Resources r = vh.detail.getResources();
            int descriptionColorId = r.getColor(R.color.list_item_task_completed_color, null);

            spannableDetail.setSpan(new ForegroundColorSpan(descriptionColorId), 0, detail.length(), 0);
            vh.detail.setText(spannableDetail);
            vh.checkbox.setContentDescription(vh.checkbox.getResources().getString(R.string.talkback_tasks_status_completed));
        } else {
            vh.detail.setText(detail);
            // The description is cleared so a reused holder does not announce an open task as
            // completed.
            vh.checkbox.setContentDescription(null);
        }
        vh.detail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);

        // Reminder Icon
        if(data.hasReminder) {
            vh.reminderIcon.setImageResource(R.drawable.ic_notifications_none_white_24dp);
            vh.reminderIcon.setVisibility(View.VISIBLE);
            vh.reminderIcon.setContentDescription(vh.reminderIcon.getResources().getString(R.string.talkback_reminder));
        } else {
            vh.reminderIcon.setVisibility(View.GONE);
            vh.separator.setVisibility(View.GONE);
        }

        // Push Tomorrow Icon
        if(data.isTaskDueToday()) {
            vh.pushTomorrowIcon.setImageResource(R.drawable.ic_push_task_white_24dp);
            vh.pushTomorrowIcon.setVisibility(View.VISIBLE);
        } else {
            vh.pushTomorrowIcon.setVisibility(View.GONE);
        }

        // Line Divider
        if (includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
        }
        else {
            vh.divider.setVisibility(View.GONE);
        }

        // Set the back link to the data
        vh.itemView.setTag(data);

        // Set clickable intents
        vh.checkbox.setTag(data.getCompleteTaskUpdate());
        vh.pushTomorrowIcon.setTag(data.getPushTaskUpdate());

        //  Hiding not used icons
        vh.separator.setVisibility(View.GONE);
        // These run last, so they override the reminder and due-today branches above. The
        // separator always ends GONE and the push icon INVISIBLE.
        vh.pushTomorrowIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders a contact favourites data item on the FavouriteContactViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The FavouriteContactsViewHolder to bind item to
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(FavouriteContactData data, FavouriteContactViewHolder vh, boolean includeDivider) {
        // Display name
        if((data.displayName != null) && (!data.displayName.isEmpty())) {
            // Convert all caps so we can change color of last name
            SpannableString spannableDisplayName = new SpannableString(data.displayName.toUpperCase());

            // Check if we have any letters in this name, if so we will display last name in a different color
            Pattern p = Pattern.compile("[a-zA-Z]");
            // Only names with at least one ASCII letter get the two-tone look. The colour span
            // runs from the first space to the end, so "Jane Doe" becomes "JANE DOE" with " DOE"
            // (indices 4 to 8) in the secondary colour. A name without a space stays one colour.
            if(p.matcher(data.displayName).find()) {
                // Colorize the last name
                int lastNameStartIndex = data.displayName.indexOf(' ');
                if(lastNameStartIndex != -1) {
                    Resources r = vh.displayName.getResources();
                    int secondaryNameColor = r.getColor(R.color.list_item_contact_secondary_name_color, null);
                    spannableDisplayName.setSpan(new ForegroundColorSpan(secondaryNameColor), lastNameStartIndex, data.displayName.length(), 0);
                }
            }

            vh.displayName.setText(spannableDisplayName);
            vh.displayName.setVisibility(View.VISIBLE);
        } else {
            vh.displayName.setVisibility(View.GONE);
        }

        // Preferred phone type
        String potentialFavouriteName = data.getPhoneType();
        if((potentialFavouriteName != null) && (!potentialFavouriteName.isEmpty())) {
            vh.detail.setText(potentialFavouriteName);
            vh.detail.setVisibility(View.VISIBLE);
        } else {
            vh.detail.setVisibility(View.GONE);
        }

        // Contacts photo
        // Get the contacts avatar or default image
        char firstLetter = ' ';
        // firstLetter stays a space when there is no name. A space fails the A to Z test below, so
        // the default image is used.
        if((data.displayName != null) && (!data.displayName.isEmpty())) {
            firstLetter = data.displayName.toUpperCase().charAt(0);
        }

        // Set the image (use given image if we have it, letter avatar if applicable or default image)
        vh.icon.setVisibility(View.VISIBLE);
        // The image is chosen in this order: the contact photo, then a letter avatar for A to Z,
        // then the default face cropped by ContactsUtilities. A first letter outside A to Z after
        // upper-casing, such as 'É', gets the default face.
        if(data.thumbnail != null) {
            Bitmap bitmap = data.thumbnail;
            BitmapDrawable contactImage = new BitmapDrawable(mResources, bitmap);
            vh.icon.setImageDrawable(contactImage);
        } else if ((firstLetter >= 'A') && (firstLetter <= 'Z')) {
            // We will use A-Z letter faces here
            Bitmap bitmap = getContactAvatar(String.valueOf(firstLetter), vh.icon.getResources().getDimension(R.dimen.list_item_height_contact_face_outer), vh.icon.getResources().getDimension(R.dimen.list_item_height_contact_face_inner), vh.icon.getResources().getColor(R.color.list_item_contact_face_backcolor, null), vh.icon.getResources().getColor(R.color.list_item_contact_face_textcolor, null), vh.icon.getResources().getDimension(R.dimen.list_item_contact_face_textsize));
            vh.icon.setImageBitmap(bitmap);
        } else {
            // Default contact image
            Bitmap bitmap = BitmapFactory.decodeResource(vh.icon.getResources(), R.drawable.ic_face_white_48dp);
            bitmap = ContactsUtilities.getCroppedBitmap(bitmap);
            vh.icon.setImageBitmap(bitmap);
        }

        // The raw name is used, so a missing name leaves the icon without a description.
        vh.icon.setContentDescription(data.displayName);

        // Set button clicked data, which is the data item
        vh.icon.setTag(data);

        // Get the most used contact method
        FavouriteContactData.ContactMethod cMethod = data.getMostUsedContactMethod();

        // Show the other icon correctly
        if(cMethod != null) {
            // The extra icon's tag holds the UserIntent for the click listener, built for the
            // contact's profile. With no contact method the tag is cleared and the icon is hidden.
            vh.extra_icon.setTag(new UserIntent(getFavouriteIntent(cMethod.mime, cMethod.data), data.profile));
            vh.extra_icon.setImageResource(getFavouriteIconResourceId(cMethod.mime));
            vh.extra_icon.setColorFilter(vh.extra_icon.getResources().getColor(getFavouriteIconColor(cMethod.mime)), PorterDuff.Mode.SRC_ATOP);
            vh.extra_icon.setContentDescription(getIconContentDescription(cMethod.mime, vh.extra_icon.getResources()));
            vh.extra_icon_container.setVisibility(View.VISIBLE);
        } else {
            vh.extra_icon.setTag(null);
            vh.extra_icon_container.setVisibility(View.GONE);
        }

        // Optional divider
        if (includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
        }
        else {
            vh.divider.setVisibility(View.GONE);
        }

        // Set the back link to the data
        vh.itemView.setTag(data);
    }

    /**
     * Refresh the Time Data
     *
     * @param data The data item to bind data to view
     */
    public void refreshTimeData(ContactInteraction data) {
        ContactInteractionViewHolder vh = data.viewHolder;
        if (vh != null) {
            // The date is hidden when there is none, so a reused holder does not keep an old date.
            String date = data.getFormattedDate(vh.itemView.getContext());
            if (date == null || date.isEmpty()) {
                vh.dateView.setVisibility(View.GONE);
            }
            else {
                vh.dateView.setText(date);
                vh.dateView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Renders a contact interaction (Recent, SMS or Call Logs) data item on the
     * ContactInteractionViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh ContactInteractionViewHolder to bind item to
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(ContactInteraction data, ContactInteractionViewHolder vh, boolean includeDivider) {
        // Set the back link to the viewHolder (used when updating the time/date field)
        if(data.viewHolder != null && data.viewHolder != vh) {
            // The item's previous holder is released first, so date refreshes reach only this
            // holder.
            onViewRecycled(data.viewHolder, data);
        }
        data.viewHolder = vh;
        vh.mContactInteraction = data;

        Context context = vh.itemView.getContext();

        // Let's do some initializing work
        char firstLetter = ' ';
        if(!TextUtils.isEmpty(data.displayName)) {
            firstLetter = data.displayName.toUpperCase().charAt(0);
        }

        // Get the contacts avatar or default image
        vh.icon.setVisibility(View.VISIBLE);
        if(data.thumbnail != null) {
            // We have a contact photo so we will use it here
            Bitmap bitmap = data.thumbnail;
            BitmapDrawable contactImage = new BitmapDrawable(mResources, bitmap);
            vh.icon.setImageDrawable(contactImage);
        } else if ((firstLetter >= 'A') && (firstLetter <= 'Z')) {
            // We will use A-Z letter faces here
            Bitmap bitmap = getContactAvatar(String.valueOf(firstLetter), vh.icon.getResources().getDimension(R.dimen.list_item_height_contact_face_outer), vh.icon.getResources().getDimension(R.dimen.list_item_height_contact_face_inner), vh.icon.getResources().getColor(R.color.list_item_contact_face_backcolor, null), vh.icon.getResources().getColor(R.color.list_item_contact_face_textcolor, null), vh.icon.getResources().getDimension(R.dimen.list_item_contact_face_textsize));
            vh.icon.setImageBitmap(bitmap);
        } else {
            // Default contact image
            Bitmap bitmap = BitmapFactory.decodeResource(vh.icon.getResources(), R.drawable.ic_face_white_48dp);
            bitmap = ContactsUtilities.getCroppedBitmap(bitmap);
            vh.icon.setImageBitmap(bitmap);
        }

        vh.icon.setTag(data);

        // Handle the display name (if we have one, otherwise just set the phone number)
        String displayName = data.displayName;
        if((displayName != null) && (!displayName.isEmpty())) {
            // Convert all caps so we can change color of last name
            SpannableString spannableDisplayName = new SpannableString(displayName.toUpperCase());

            // Colorize the last name
            int lastNameStartIndex = displayName.indexOf(' ');
            if(lastNameStartIndex != -1) {
                Resources r = vh.displayName.getResources();
                int secondaryNameColor = r.getColor(R.color.list_item_contact_secondary_name_color, null);
                spannableDisplayName.setSpan(new ForegroundColorSpan(secondaryNameColor), lastNameStartIndex, displayName.length(), 0);
            }

            vh.displayName.setText(spannableDisplayName);
            vh.displayName.setVisibility(View.VISIBLE);
        } else {
            // Without a name the phone number is shown, formatted for the current country.
            // formatNumber returns null when it cannot format the number, and the raw number is
            // used then. If the result is still empty, the name line is hidden.
            displayName = data.phoneNumber;

            // Format the phone number correctly for device location
            String isoCode = ContactsUtilities.getCurrentCountryIso(context);
            displayName = PhoneNumberUtils.formatNumber(displayName, isoCode);

            if((displayName == null)  && (data.phoneNumber != null)) {
                // Fall back to the unformatted phone number
                displayName = data.phoneNumber;
            }

            vh.displayName.setText(displayName);
            vh.displayName.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(displayName)) {
                vh.displayName.setVisibility(View.GONE);
            }
        }

        // The icon is described by the original name, or by the number text when there is no name.
        vh.icon.setContentDescription(displayName);

        // Phone type
        String phoneTypeText = data.phoneType;
        if(TextUtils.isEmpty(phoneTypeText)) {
            vh.phoneTypeView.setVisibility(View.GONE);
        } else {
            vh.phoneTypeView.setText(phoneTypeText);
            vh.phoneTypeView.setVisibility(View.VISIBLE);
        }

        // Date
        String date = data.getFormattedDate(context);
        if (TextUtils.isEmpty(date)) {
            vh.dateView.setVisibility(View.GONE);
        }else {
            vh.dateView.setText(date);
            vh.dateView.setVisibility(View.VISIBLE);
        }

        // Time
        refreshTimeData(data);

        // Set the icon correctly
        vh.extra_icon.setTag(data.getUserIntent(context));
        vh.extra_icon.setImageResource(data.iconResourceId);
        vh.extra_icon.setColorFilter(vh.extra_icon.getResources().getColor(data.iconColour), PorterDuff.Mode.SRC_ATOP);
        vh.extra_icon_container.setVisibility(View.VISIBLE);
        // Only the call and message icons get a spoken description.
        if(data.iconResourceId == R.drawable.ic_call_white_24dp) {
            vh.extra_icon.setContentDescription(vh.extra_icon.getResources().getString(R.string.talkback_contacts_call));
        }else if(data.iconResourceId == R.drawable.ic_message_white_24dp) {
            vh.extra_icon.setContentDescription(vh.extra_icon.getResources().getString(R.string.talkback_contacts_sms));
        }

        // Line Divider
        if (includeDivider) {
            vh.divider.setVisibility(View.VISIBLE);
        }
        else {
            vh.divider.setVisibility(View.GONE);
        }

        // Set the back link to the data
        vh.itemView.setTag(data);
    }

    /**
     * Clears the pairing only while the holder still shows this interaction.
     */
    private void onViewRecycled(ContactInteractionViewHolder vh, ContactInteraction data) {
        // If this ContactInteractionViewHolder is bound to this ContactInteraction, disconnect them
        if(vh.mContactInteraction != null && vh.mContactInteraction == data) {
            vh.mContactInteraction.viewHolder = null;
            vh.mContactInteraction = null;
        }
    }

    /**
     * Get the correct launch Intent for the contact method
     *
     * @param mime Data MIME type
     * @param d Data string
     * @return The Intent to use
     */
    public Intent getFavouriteIntent(String mime, String address) {
        // This returns null for any MIME type other than email or phone. Email opens a send-to
        // action on an empty mailto URI, addressed to one package, with the address in
        // EXTRA_EMAIL. Phone opens the dialer with the number filled in and does not place a call.
        Intent intent = null;

        // Email
        if("vnd.android.cursor.item/email_v2".equals(mime)) {
            // Create the appropriate Intent
            intent = new Intent(Intent.ACTION_SENDTO)
                    .setPackage("com.garrobex.hub")
                    .setData(Uri.fromParts("mailto", "", null));
            final String[] sendTo = { address };
            intent.putExtra(Intent.EXTRA_EMAIL, sendTo);
        } else if("vnd.android.cursor.item/phone_v2".equals(mime)) {
            // For phone number we will do a Dial intent here
            intent = new Intent(Intent.ACTION_DIAL);

            // Add the phone number
            intent.setData(Uri.fromParts("tel", address, null));
        }

        return(intent);
    }

    /**
     * Get the correct favourite icon for the contact method
     *
     * @param mime Data MIME type
     * @return Resource ID for the Icon to use
     */
    public int getFavouriteIconResourceId(String mime) {
        // Other MIME types give 0, which is not a drawable id.
        int rid = 0;

        // Set the correct icon for the button
        if("vnd.android.cursor.item/email_v2".equals(mime)) {
            // Email
            rid = R.drawable.ic_email_white_24dp;
        } else if ("vnd.android.cursor.item/phone_v2".equals(mime)) {
            // Call
            rid = R.drawable.ic_call_white_24dp;
        }

        return(rid);
    }
    /**
     * Get the correct content description for the contact method
     *
     * @param mime Data MIME type
     * @param resources
     * @return String content description for talkback
     */
    public String getIconContentDescription(String mime, Resources resources) {
        // Other MIME types give an empty description.
        String str = "";

        // Set the correct description for the button
        if("vnd.android.cursor.item/email_v2".equals(mime)) {
            // Email
            str = resources.getString(R.string.talkback_contacts_email);
        } else if ("vnd.android.cursor.item/phone_v2".equals(mime)) {
            // Call
            str = resources.getString(R.string.talkback_contacts_call);
        }

        return(str);
    }

    /**
     * Get the correct favourite icon color for the contact method
     *
     * @param mime Data MIME type
     * @return Color ID for the Icon color to use
     */
    public int getFavouriteIconColor(String mime) {
        // Other MIME types fall back to R.color.contacts.
        int rid = R.color.contacts;

        // Set the correct icon colour for the button
        if("vnd.android.cursor.item/email_v2".equals(mime)) {
            // Email
            rid = R.color.list_item_contact_email_action_icon_mask_color;
        } else if ("vnd.android.cursor.item/phone_v2".equals(mime)) {
            // Call
            rid = R.color.list_item_contact_phone_action_icon_mask_color;
        }

        return(rid);
    }

    /**
     * Load the preview bitmap on the bound viewHolder
     */
    public void refreshTimeData(WidgetPreview data) {
        // The bitmap is loaded only while the preview is bound to a holder.
        WidgetPreviewViewHolder vh = (WidgetPreviewViewHolder) data.viewHolder;
        if (vh != null) {
            data.loadBitmap(vh);
        }
    }

    /**
     * Renders a widget preview item on the WidgetPreviewViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The WidgetPreviewViewHolder to bind to
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(WidgetPreview data, WidgetPreviewViewHolder vh, boolean includeDivider) {
        // Set the back link to the viewHolder (used when loading the preview bitmap)
        data.viewHolder = vh;

        vh.name.setText(data.getLabel());
        vh.size.setText(data.getDesc());

        // Setup the click listener on the button of a preview widget
        vh.itemView.setTag(data.getAddWidgetRunnable());

        // Placeholder preview image (generic app widget icon with 25% alpha)
        vh.previewImage.setAlpha(0.25f);
        // The placeholder icon at 25% alpha shows until refreshTimeData loads the preview into
        // this holder.
        vh.previewImage.setImageResource(R.drawable.ic_edge_widgets_icon_48dp);
        refreshTimeData(data);
    }

    /**
     * Refresh the widget on the bound viewHolder
     */
    public void refreshTimeData(Widget data) {
        // The service cast runs before the null check, so the inflater's context must be an
        // EdgeService even when there is no holder to refresh.
        WidgetViewHolder vh = data.viewHolder;
        EdgeService service = (EdgeService)(mLayoutInflater.getContext());

        if (vh != null) {
            // Without a host view the row shows a half-transparent placeholder with loading text.
            // The container is emptied and its touch handling cleared, so nothing from an earlier
            // widget remains in it.
            if(data.getHostView() == null) {
                // No host view yet, show the loading placeholder
                vh.loadingLayout.setVisibility(View.VISIBLE);
                vh.previewImage.setImageResource(R.drawable.ic_edge_widgets_icon_48dp);
                vh.previewImage.setVisibility(View.VISIBLE);
                vh.loading.setText(R.string.widget_loading);
                vh.loading.setVisibility(View.VISIBLE);
                vh.previewImage.setAlpha(0.5f);
                vh.widgetContainer.setVisibility(View.GONE);
                vh.widgetContainer.removeAllViews();
                vh.widgetContainer.setOnTouchListener(null);
            } else {
                // The host view is available, so the restore preview is no longer needed
                data.enableRestore = false;
                // Bind this view to the Widget
                vh.widgetContainer.removeAllViews();
                
                // Remove the view from any parent that might not have cleaned it up yet.
                if (data.getHostView().getParent() != vh.widgetContainer) {
                    // A view can have only one parent, and addView throws if the view already has
                    // one. So the host view is first detached from any other container still
                    // holding it, such as a holder it was shown in before.
                    if (data.getHostView().getParent() != null) {
                        ((ViewGroup)data.getHostView().getParent()).removeView(data.getHostView());
                    }
                    vh.widgetContainer.addView(data.getHostView());
                    vh.widgetContainer.setVisibility(View.VISIBLE);
                }
                // This is here in case we recovered.
                vh.loadingLayout.setVisibility(View.GONE);
                vh.previewImage.setVisibility(View.GONE);
                vh.loading.setVisibility(View.GONE);
            }

            // Size the widget containers based on the Widget's recommended width and height
            FrameLayout.LayoutParams widgetLP = (FrameLayout.LayoutParams)vh.widgetContainer.getLayoutParams();
            FrameLayout.LayoutParams widgetResizeLP = (FrameLayout.LayoutParams)vh.widgetResizeFrame.getLayoutParams();
            FrameLayout.LayoutParams widgetRestoreLP = (FrameLayout.LayoutParams)vh.restoreLayout.getLayoutParams();
            FrameLayout.LayoutParams widgetReorderLP = (FrameLayout.LayoutParams)vh.reorderLayout.getLayoutParams();
            FrameLayout.LayoutParams widgetLoadingLP = (FrameLayout.LayoutParams)vh.loadingLayout.getLayoutParams();
            // The layout params are edited in place and applied with setLayoutParams after the
            // mode branches, so each branch only has to change these objects.
            widgetLP.gravity = Gravity.CENTER;
            data.setRecommendedWidth(widgetLP);
            data.setRecommendedWidth(widgetResizeLP);
            // Only a widget spanning 3 columns gives the reorder frame its recommended width.
            // Every other widget lets the reorder frame fill its parent.
            if (data.getColumnSpan() == 3) {
                data.setRecommendedWidth(widgetReorderLP);
            }
            else {
                widgetReorderLP.width = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            data.setRecommendedHeight(widgetLP);
            data.setRecommendedHeight(widgetResizeLP);

            // Setup the click listener on the delete icon
            vh.deleteIcon.setTag(data.getDeleteWidgetRunnable());
            // All three delete icons carry the same runnable, so whichever one is visible removes
            // this widget.
            vh.altDeleteIcon.setTag(data.getDeleteWidgetRunnable());
            vh.restoreDeleteIcon.setTag(data.getDeleteWidgetRunnable());

            // Modes are checked in the order edit, reorder, restore, normal, and only the first
            // that is set applies. Each branch sets the visibility and touch listener of the
            // overlay views it uses, because holders are reused by widgets in different modes.
            if (data.enableEdit) {
                vh.loadingLayout.setVisibility(View.GONE);
                vh.previewImage.setVisibility(View.GONE);
                vh.restorePreviewImage.setVisibility(View.GONE);
                vh.loading.setVisibility(View.GONE);
                vh.restoreLayout.setVisibility(View.GONE);
                vh.reorderLayout.setVisibility(View.VISIBLE);
                // This is the frame layout for the edit mode
                
                vh.widgetResizeFrame.setVisibility(View.VISIBLE);
                // Edit mode overrides the recommended size with the resize size on all three
                // frames and dims the widget to 75%.
                data.setRecommendedResizeWidth(widgetLP);
                data.setRecommendedResizeWidth(widgetResizeLP);
                data.setRecommendedResizeWidth(widgetReorderLP);
                data.setRecommendedResizeHeight(widgetLP);
                data.setRecommendedResizeHeight(widgetResizeLP);
                data.setRecommendedResizeHeight(widgetReorderLP);
                vh.widgetContainer.setAlpha(0.75f);
                int resizable = data.getProviderInfo().resizeMode;
                data.setRecommendedResizePadding(vh.widgetContainer);
                vh.widgetContainer.setOnTouchListener(null);
                vh.widgetResizeFrame.setOnTouchListener(null);
                
                // Any bit of RESIZE_BOTH being set shows the right handle, and the bottom handle
                // below uses the same test. The left, centre and top handles are never made
                // visible by this method.
                if ((resizable & AppWidgetProviderInfo.RESIZE_BOTH) > 0) {
                    vh.circleIconRight.setVisibility(View.VISIBLE);
                    vh.circleIconRight.setOnTouchListener(new WidgetResizeListener((EdgeService)(mLayoutInflater.getContext()), data, Gravity.RIGHT));
                } else {
                    vh.circleIconLeft.setVisibility(View.GONE);
                    vh.circleIconRight.setVisibility(View.GONE);
                    
                    vh.circleIconLeft.setOnTouchListener(null);
                    vh.circleIconRight.setOnTouchListener(null);
                }
                vh.circleIconCenter.setVisibility(View.GONE);

                // The drag listener is attached only while reordering is enabled. Otherwise the
                // reorder icon is hidden and its listener is cleared.
                if (data.enableReorder) {
                    vh.reorderIcon.setVisibility(View.VISIBLE);
                    vh.reorderIcon.setOnTouchListener(new WidgetReorderListener(service, data, mDragStartListener));
                }
                else {
                    vh.reorderIcon.setVisibility(View.GONE);
                    vh.reorderIcon.setOnTouchListener(null);
                }

                vh.recreateIcon.setVisibility(View.GONE);
                vh.recreateIcon.setOnTouchListener(null);
                vh.refreshIcon.setVisibility(View.VISIBLE);
                vh.refreshIcon.setOnTouchListener(new WidgetRebindListener(service, data));
                vh.deleteIcon.setVisibility(View.VISIBLE);
                vh.altDeleteIcon.setVisibility(View.GONE);
                vh.restoreDeleteIcon.setVisibility(View.GONE);

                vh.circleIconTop.setVisibility(View.GONE);
                vh.circleIconTop.setOnTouchListener(null);
                
                if ((resizable & AppWidgetProviderInfo.RESIZE_BOTH) > 0) {
                    vh.circleIconBottom.setVisibility(View.VISIBLE);
                    vh.circleIconBottom.setOnTouchListener(new WidgetResizeListener((EdgeService)(mLayoutInflater.getContext()), data, Gravity.BOTTOM));
                } else {
                    vh.circleIconBottom.setVisibility(View.GONE);
                    vh.circleIconBottom.setOnTouchListener(null);
                }
            } else if (data.enableReorder) {
                vh.loadingLayout.setVisibility(View.GONE);
                vh.previewImage.setVisibility(View.GONE);
                vh.restorePreviewImage.setVisibility(View.GONE);
                vh.loading.setVisibility(View.GONE);
                vh.restoreLayout.setVisibility(View.GONE);
                vh.reorderLayout.setVisibility(View.VISIBLE);
                // This is the frame layout for the edit mode
                
                vh.widgetResizeFrame.setVisibility(View.VISIBLE);
                data.setRecommendedResizeWidth(widgetLP);
                data.setRecommendedResizeWidth(widgetResizeLP);
                data.setRecommendedResizeHeight(widgetLP);
                data.setRecommendedResizeHeight(widgetResizeLP);
                vh.widgetContainer.setAlpha(0.75f);
                data.setRecommendedResizePadding(vh.widgetContainer);
                vh.widgetContainer.setOnTouchListener(null);
                vh.widgetResizeFrame.setOnTouchListener(null);

                vh.recreateIcon.setVisibility(View.GONE);
                vh.recreateIcon.setOnTouchListener(null);

                vh.reorderIcon.setVisibility(View.VISIBLE);
                vh.reorderIcon.setOnTouchListener(new WidgetReorderListener(service, data, mDragStartListener));

                vh.recreateIcon.setVisibility(View.GONE);
                vh.recreateIcon.setOnTouchListener(null);

                vh.refreshIcon.setVisibility(View.GONE);
                vh.refreshIcon.setOnTouchListener(null);

                vh.deleteIcon.setVisibility(View.VISIBLE);
                vh.altDeleteIcon.setVisibility(View.GONE);
                vh.restoreDeleteIcon.setVisibility(View.GONE);

                vh.circleIconLeft.setVisibility(View.GONE);
                vh.circleIconLeft.setOnTouchListener(null);

                vh.circleIconRight.setVisibility(View.GONE);
                vh.circleIconRight.setOnTouchListener(null);

                vh.circleIconCenter.setVisibility(View.GONE);

                vh.circleIconTop.setVisibility(View.GONE);
                vh.circleIconTop.setOnTouchListener(null);

                vh.circleIconBottom.setVisibility(View.GONE);
                vh.circleIconBottom.setOnTouchListener(null);
            } else if(data.enableRestore) {
                // When the widget is restored and not yet in view we use a preview image and an alternate UI
                if ((data.getHostView() != null) && (data.getWidgetPreview().getBitmapDrawable() == null)) {
                    // The restore frame shows only when a host view exists but the preview bitmap
                    // has not been loaded. The restore preview image below is shown in every
                    // restore case.
                    vh.loadingLayout.setVisibility(View.GONE);
                    vh.previewImage.setVisibility(View.GONE);
                    vh.loading.setVisibility(View.GONE);
                    vh.restoreLayout.setVisibility(View.VISIBLE);
                } else {
                    vh.restoreLayout.setVisibility(View.GONE);
                }

                vh.reorderLayout.setVisibility(View.GONE);
                vh.widgetResizeFrame.setVisibility(View.GONE);

                vh.restorePreviewImage.setImageResource(R.drawable.ic_edge_widgets_icon_48dp);
                vh.restorePreviewImage.setVisibility(View.VISIBLE);
                vh.widgetContainer.setAlpha(1);
                vh.widgetResizeFrame.setAlpha(1);
                vh.restorePreviewImage.setAlpha(0.5f);
                data.getWidgetPreview().loadBitmap(vh);

                data.setRecommendedRestoreWidth(widgetRestoreLP);
                data.setRecommendedRestoreHeight(widgetRestoreLP);
                data.setRecommendedRestoreWidth(widgetLoadingLP);
                data.setRecommendedRestoreHeight(widgetLoadingLP);
                data.setRecommendedResizePadding(vh.restoreLayout);

                vh.widgetContainer.setOnTouchListener(null);
                vh.widgetResizeFrame.setOnTouchListener(null);

                // Recreate is offered only when there is no host view but a preview bitmap exists.
                // Its listener is attached either way.
                if ((data.getHostView() == null) && (data.getWidgetPreview().getBitmapDrawable() != null)) {
                    vh.recreateIcon.setVisibility(View.VISIBLE);
                } else {
                    vh.recreateIcon.setVisibility(View.GONE);
                }
                vh.recreateIcon.setOnTouchListener(new WidgetRecreateListener(service, data));
                vh.reorderIcon.setVisibility(View.GONE);
                vh.reorderIcon.setOnTouchListener(null);
                vh.refreshIcon.setVisibility(View.GONE);
                vh.refreshIcon.setOnTouchListener(null);
                vh.deleteIcon.setVisibility(View.GONE);
                vh.altDeleteIcon.setVisibility(View.GONE);
                vh.restoreDeleteIcon.setVisibility(View.GONE);

                vh.circleIconLeft.setVisibility(View.GONE);
                vh.circleIconLeft.setOnTouchListener(null);
                vh.circleIconRight.setVisibility(View.GONE);
                vh.circleIconRight.setOnTouchListener(null);
                vh.circleIconCenter.setVisibility(View.GONE);
                vh.circleIconTop.setVisibility(View.GONE);
                vh.circleIconTop.setOnTouchListener(null);
                vh.circleIconBottom.setVisibility(View.GONE);
                vh.circleIconBottom.setOnTouchListener(null);
            } else {
                // Normal mode shows no overlays, uses full opacity, and applies the regular
                // padding instead of the resize padding.
                vh.restoreLayout.setVisibility(View.GONE);
                vh.reorderLayout.setVisibility(View.GONE);
                vh.widgetResizeFrame.setVisibility(View.GONE);
                
                vh.widgetContainer.setAlpha(1);
                vh.widgetResizeFrame.setAlpha(1);
                data.setRecommendedPadding(vh.widgetContainer);
                
                vh.restorePreviewImage.setVisibility(View.GONE);
                vh.recreateIcon.setVisibility(View.GONE);
                vh.recreateIcon.setOnTouchListener(null);
                vh.reorderIcon.setVisibility(View.GONE);
                vh.reorderIcon.setOnTouchListener(null);
                vh.recreateIcon.setVisibility(View.GONE);
                vh.recreateIcon.setOnTouchListener(null);
                vh.refreshIcon.setVisibility(View.GONE);
                vh.refreshIcon.setOnTouchListener(null);
                vh.deleteIcon.setVisibility(View.GONE);
                vh.altDeleteIcon.setVisibility(View.GONE);
                vh.restoreDeleteIcon.setVisibility(View.GONE);

                vh.circleIconLeft.setVisibility(View.GONE);
                vh.circleIconLeft.setOnTouchListener(null);
                vh.circleIconRight.setVisibility(View.GONE);
                vh.circleIconRight.setOnTouchListener(null);
                vh.circleIconCenter.setVisibility(View.GONE);
                vh.circleIconTop.setVisibility(View.GONE);
                vh.circleIconTop.setOnTouchListener(null);
                vh.circleIconBottom.setVisibility(View.GONE);
                vh.circleIconBottom.setOnTouchListener(null);
            }

            // This applies the params edited above. requestLayout on the host view and on the
            // container makes the new sizes take effect.
            vh.widgetContainer.setLayoutParams(widgetLP);
            vh.widgetResizeFrame.setLayoutParams(widgetResizeLP);
            vh.restoreLayout.setLayoutParams(widgetRestoreLP);
            vh.reorderLayout.setLayoutParams(widgetReorderLP);
            if(data.getHostView() != null) {
                data.getHostView().requestLayout();
            }
            vh.widgetContainer.requestLayout();
        }
    }

    /**
     * Binds the widget if needed and refreshes its view when it is still bound to its view holder
     *
     * @param data The data item to bind data to view
     */
    public void refreshItem(Data data) {
        // data must be a Widget, or this cast throws. A widget that is not yet bound is bound
        // here, before the refresh.
        Widget widget = (Widget)data;
        WidgetViewHolder vh = widget.viewHolder;
        if (!widget.isBound) {
            widget.getWidgetsContent().bindWidget(widget);
        }

        // This holder may have been rebound to another widget while this widget still points to
        // it. Checking mWidget keeps this widget from being drawn into a holder that now shows a
        // different one.
        if (vh != null && vh.mWidget == widget) {
            refreshTimeData(widget);
        }
    }

    /**
     * Renders a widget on the WidgetViewHolder.
     *
     * @param data The data item to bind data to view
     * @param vh The WidgetViewHolder to bind to
     * @param includeDivider Divider flag to hide or show during the layout rendering
     */
    private void bindViewHolder(Widget data, WidgetViewHolder vh, boolean includeDivider) {
        // Set the back link to the viewHolder (used when refreshing the widget)
        if(data.viewHolder != null && data.viewHolder != vh) {
            // The widget's previous holder is released first, which also empties that holder's
            // container so the host view can move here.
            onViewRecycled(data.viewHolder, data);
        }
        data.viewHolder = vh;
        vh.mWidget = data;
        ((ListItemView)vh.itemView).setData(data);

        // Data is tied to an item type with animation, set that
        ((ListItemView)vh.itemView).setGestureListener(data.getGestureListener());
        // refreshItem needs the viewHolder and mWidget set above in order to draw into this
        // holder.
        refreshItem(data);
    }

    /**
     * Clears the pairing only while the holder still shows this widget.
     */
    private void onViewRecycled(WidgetViewHolder vh, Widget data) {
        // If this WidgetViewHolder is bound to this Widget, disconnect them
        if(vh.mWidget != null && vh.mWidget == data) {
            vh.mWidget.viewHolder = null;
            vh.mWidget = null;
            // The host view is removed as well, so it has no parent and can be added to the
            // container of the holder now showing the widget.
            if(vh.widgetContainer.getChildCount() != 0) {
                vh.widgetContainer.removeAllViews();
            }
        }
    }

    private Bitmap getContactAvatar(String letter, float iconsize, float circlesize, int color, int textColor, float textSize) {
        // iconsize is the side of the square bitmap and circlesize is the diameter of the circle;
        // both are centred on the icon. With iconsize 48 and circlesize 40 the bitmap is 48x48 and
        // the circle has radius 20 at (24, 24). The float size is truncated when the bitmap is
        // created.
        final float CENTER_FACTOR = 1 / 2.0f;
        float centerCircleF = circlesize * CENTER_FACTOR;
        float centerIconF = iconsize * CENTER_FACTOR;

        // Create the shell bitmap
        Bitmap bitmap = Bitmap.createBitmap((int)iconsize, (int)iconsize, Bitmap.Config.ARGB_8888);

        // Prepare canvas
        Canvas canvas = new Canvas(bitmap);

        // draw transparent background
        canvas.drawARGB(0, 0, 0, 0);

        // Prepare circle paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // Paint the circle background
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerIconF, centerIconF, centerCircleF, paint);

        // If there is a character draw it
        if((letter != null) && (letter.length() > 0)) {
            Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            Paint textPaint = new Paint();
            textPaint.setColor(textColor);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(mediumTypeface);
            textPaint.setTextSize(textSize);
            Rect bounds = new Rect();
            // getTextBounds measures from the baseline origin. Subtracting the bounds' centre from
            // the icon centre puts the glyph's visible centre, not its baseline, in the middle of
            // the circle.
            textPaint.getTextBounds(letter, 0, letter.length(), bounds);

            // Position the text
            float x = centerIconF - bounds.exactCenterX();
            float y = centerIconF - bounds.exactCenterY();

            // Add the text onto the icon
            canvas.drawText(letter, x, y, textPaint);
        }

        // Return the new image
        return(bitmap);
    }

    /**
     * Touch listener for the widget reorder icon. A touch starts a drag of the widget when the
     * widgets tab is in reorder mode, otherwise it starts reorder mode.
     */
    private static class WidgetReorderListener implements View.OnTouchListener {
        /**
         * Touch start position and the associated objects
         */
        private int mStartX;
        private int mStartY;
        private EdgeService mService;
        private Widget mWidget;
        private WidgetViewHolder mViewHolder;
        private OnStartDragListener mDragStartListener;

        /**
         * Create the listener and keep the associated objects
         * @param service Service to probe the main view in order to get the content view and if in editable mode
         */
        public WidgetReorderListener(EdgeService service, Widget widget, OnStartDragListener dragStartListener) {
            mService = service;
            mWidget = widget;
            // The holder is captured when the listener is created. refreshTimeData creates a new
            // listener on each refresh, after bindViewHolder has set viewHolder, so this is the
            // holder showing the widget at that time.
            mViewHolder = mWidget.viewHolder;
            mDragStartListener = dragStartListener;
        }

        /**
         * This is the standard touch listener
         * @param v View that was touched
         * @param event Motion event that happenned
         * @return If the event was handled (or at least a handler exists)
         */
        public boolean onTouch(View v, MotionEvent event) {
            // getActionMasked strips the pointer index bits. Secondary pointers arrive as
            // ACTION_POINTER_DOWN or ACTION_POINTER_UP, which match no case here and return false.
            final int action = MotionEventCompat.getActionMasked(event);
            boolean ret = false;

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();

                    // The current tab's content must be WidgetsContent, or this cast throws. The
                    // first touch enters reorder mode with a vibration. Once reorder mode is on, a
                    // touch starts the drag, which needs the adapter to have been built with a
                    // drag listener.
                    if (((WidgetsContent)mService.getMainView().getContentView().getTabView().getCurrentTab().content).mReorderMode) {
                        mDragStartListener.onStartDrag(mViewHolder);
                    } else {
                        // Tell the widgets tab that we are now in reorder/edit mode
                        ((WidgetsContent)mService.getMainView().getContentView().getTabView().getCurrentTab().content).startReorderMode();

                        // Haptic feedback
                        Vibrator vibrator = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(HAPTIC_FEEDBACK_DURATION);
                    }

                    // Returning true on ACTION_DOWN is what makes the view receive the rest of the
                    // gesture. Move, up and cancel are consumed in the same way.
                    ret = true;
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);
                    
                    // Consume the event
                    ret = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // Consume the event
                    ret = true;
                    break;
                }
            }

            return(ret);
        }
    }

    /**
     * Touch listener that starts and stops resizing a widget in a given direction.
     */
    private static class WidgetResizeListener implements View.OnTouchListener {
        /**
         * Variables required to handle widget resize start and stop
         */
        private int mStartX;
        private int mStartY;
        private EdgeService mService;
        private Widget mWidget;
        private int mDirection;

        /**
         * Create the listener and keep the associated objects
         * @param service Service to probe the main view in order to get the content view and if in editable mode
         * @param widget Widget that this listener serves
         * @param direction Direction in which we should resize
         */
        public WidgetResizeListener(EdgeService service, Widget widget, int direction) {
            mService = service;
            mWidget = widget;
            mDirection = direction;
        }

        /**
         * This is the standard touch listener
         * @param v View that was touched
         * @param event Motion event that happenned
         * @return If the event was handled (or at least a handler exists)
         */
        public boolean onTouch(View v, MotionEvent event) {
            final int action = MotionEventCompat.getActionMasked(event);
            boolean ret = false;

            switch (action) {
                // Down marks this widget as editable in mDirection, which is Gravity.RIGHT or
                // Gravity.BOTTOM as passed by refreshTimeData. Up or cancel clears it again.
                case MotionEvent.ACTION_DOWN: {
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();

                    // Set this as the editable widget in the given direction
                    mService.getMainView().getContentView().setEditableWidget(mWidget, mDirection);

                    // Haptic feedback
                    Vibrator vibrator = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(HAPTIC_FEEDBACK_DURATION);

                    ret = true;
                    break;
                }

                // Cancel is handled like up, so the editable widget is cleared however the gesture
                // ends.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // No longer in editable mode
                    mService.getMainView().getContentView().setEditableWidget(null, mDirection);

                    // Consume the event
                    ret = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // Consume the event
                    ret = true;
                    break;
                }
            }

            return(ret);
        }
    }

    /**
     * This static class allows unbinding and rebinding a widget
     */
    private static class WidgetRebindListener implements View.OnTouchListener {
        /**
         * Touch start position and the associated objects
         */
        private int mStartX;
        private int mStartY;
        private EdgeService mService;
        private Widget mWidget;

        /**
         * Create the listener and keep the associated objects
         * @param service Service used to restart the widget host
         * @param widget Widget that this listener serves
         */
        public WidgetRebindListener(EdgeService service, Widget widget) {
            mService = service;
            mWidget = widget;
        }

        /**
         * This is the standard touch listener
         * @param v View that was touched
         * @param event Motion event that happenned
         * @return If the event was handled (or at least a handler exists)
         */
        public boolean onTouch(View v, MotionEvent event) {
            final int action = MotionEventCompat.getActionMasked(event);
            boolean ret = false;

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();

                    // Haptic feedback, then rebind the widget on a restarted widget host
                    Vibrator vibrator = (Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(HAPTIC_FEEDBACK_DURATION);
                    // This acts on touch down, not on a click. The widget is unbound before the
                    // host is destroyed and is bound again only after the new host has started. It
                    // is then refreshed so the holder shows the new host view.
                    mWidget.getWidgetsContent().unbindWidget(mWidget);
                    mService.destroyWidgetHost();
                    mService.startWidgetHost();
                    mWidget.getWidgetsContent().bindWidget(mWidget);
                    mWidget.getWidgetsContent().refreshItem(mWidget);

                    // Consume the event
                    ret = true;
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // Consume the event
                    ret = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // Consume the event
                    ret = true;
                    break;
                }
            }

            return(ret);
        }
    }
    /**
     * This static class recreates a restored widget
     */
    private static class WidgetRecreateListener implements View.OnTouchListener {
        /**
         * Touch start position and the associated objects
         */
        private int mStartX;
        private int mStartY;
        private EdgeService mService;
        private Widget mWidget;

        /**
         * Create the listener and keep the associated objects
         * @param service Service that hosts the widget
         * @param widget Widget that this listener serves
         */
        public WidgetRecreateListener(EdgeService service, Widget widget) {
            mService = service;
            mWidget = widget;
        }

        /**
         * This is the standard touch listener
         * @param v View that was touched
         * @param event Motion event that happenned
         * @return If the event was handled (or at least a handler exists)
         */
        public boolean onTouch(View v, MotionEvent event) {
            final int action = MotionEventCompat.getActionMasked(event);
            boolean ret = false;

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mStartX = (int) event.getRawX();
                    mStartY = (int) event.getRawY();

                    // Recreate runs on touch down. Later events of the same gesture are consumed
                    // without any action.
                    mWidget.getWidgetsContent().recreateWidget(mWidget);

                    // Consume the event
                    ret = true;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // Consume the event
                    ret = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int endX = (int) event.getRawX();
                    int endY = (int) event.getRawY();
                    int dx = endX - mStartX;
                    int dy = endY - mStartY;
                    int distance = (endX - mStartX)*(endX - mStartX) + (endY - mStartY)*(endY - mStartY);

                    // Consume the event
                    ret = true;
                    break;
                }
            }

            return(ret);
        }
    }

    public static class WidgetViewHolder extends RecyclerView.ViewHolder {
        /**
         * This is set together with Widget.viewHolder in bindViewHolder. refreshItem compares it
         * to tell whether this holder still shows that widget.
         */
        public Widget mWidget;
        public FrameLayout widgetResizeFrame;
        public FrameLayout widgetContainer;
        public FrameLayout restoreLayout;
        public FrameLayout reorderLayout;
        public LinearLayout loadingLayout;
        public ImageView previewImage;
        public ImageView restorePreviewImage;
        public TextView loading;
        public ImageView reorderIcon;
        public ImageView refreshIcon;
        public ImageView recreateIcon;
        public ImageView deleteIcon;
        public ImageView altDeleteIcon;
        public ImageView restoreDeleteIcon;
        public ImageView circleIconLeft;
        public ImageView circleIconCenter;
        public ImageView circleIconRight;
        public ImageView circleIconTop;
        public ImageView circleIconBottom;

        public WidgetViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            widgetResizeFrame = (FrameLayout)itemView.findViewById(R.id.content_holder_list_item_widget_resize_frame);
            widgetContainer = (FrameLayout)itemView.findViewById(R.id.content_holder_list_item_widget_container);
            restoreLayout = (FrameLayout)itemView.findViewById(R.id.content_holder_list_item_restore_layout);
            reorderLayout = (FrameLayout)itemView.findViewById(R.id.content_holder_list_item_reorder_layout);
            loadingLayout = (LinearLayout)itemView.findViewById(R.id.content_holder_list_item_loading_layout);
            previewImage = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_preview_image);
            // Taps on the loading placeholder go to the same listener as the container, the frames
            // and the delete icons.
            previewImage.setOnClickListener(listener);

            restorePreviewImage = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_restore_image);

            loading = (TextView)itemView.findViewById(R.id.content_holder_list_item_widget_loading);
            reorderIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_reorder_icon);
            refreshIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_refresh_icon);
            recreateIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_restore_recreate_icon);
            deleteIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_delete_icon);
            altDeleteIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_delete_icon_alt);
            restoreDeleteIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_restore_delete_icon);
            restoreDeleteIcon.setOnClickListener(listener);
            deleteIcon.setOnClickListener(listener);
            altDeleteIcon.setOnClickListener(listener);
            restoreDeleteIcon.setOnClickListener(listener);
            circleIconLeft = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_circle_icon_left);
            circleIconCenter = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_circle_icon_center);
            circleIconRight = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_circle_icon_right);
            circleIconTop = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_circle_icon_top);
            circleIconBottom = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_circle_icon_bottom);
            circleIconBottom.setOnClickListener(listener);
            widgetContainer.setOnClickListener(listener);
            widgetResizeFrame.setOnClickListener(listener);
        }
    }

    public static class WidgetPreviewViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView size;
        public ImageView previewImage;

        public WidgetPreviewViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);

            name = (TextView)itemView.findViewById(R.id.content_holder_list_item_widget_name);
            size = (TextView)itemView.findViewById(R.id.content_holder_list_item_widget_size);
            previewImage = (ImageView)itemView.findViewById(R.id.content_holder_list_item_widget_preview_image);
        }
    }

    public static class ContactInteractionViewHolder extends RecyclerView.ViewHolder {
        // The data that is bound to this view
        public ContactInteraction mContactInteraction;
        /**
         * Used by backgroundForTentative for event status backgrounds; 127 out of 255 is about
         * half opacity.
         */
        private static final int TENTATIVE_ALPHA = 127;

        public ImageView icon;
        public TextView displayName;
        public TextView phoneTypeView;
        public TextView dateView;
        public View extra_icon_container;
        public ImageView extra_icon;
        public ImageView divider;

        public ContactInteractionViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);

            icon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_primary_icon);
            displayName = (TextView) itemView.findViewById(R.id.content_holder_list_item_contact_interaction_display_name);
            phoneTypeView = (TextView) itemView.findViewById(R.id.content_holder_list_item_contact_interaction_phone_type);
            dateView = (TextView) itemView.findViewById(R.id.content_holder_list_item_contact_interaction_date);
            extra_icon_container = itemView.findViewById(R.id.content_holder_list_item_contact_interaction_communication);
            extra_icon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_contact_interaction_method_icon);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);

            icon.setOnClickListener(listener);
            extra_icon.setOnClickListener(listener);
        }
    }

    public static class FavouriteContactViewHolder extends RecyclerView.ViewHolder {
        public TextView displayName;
        public TextView detail;
        public ImageView icon;
        public View extra_icon_container;
        public ImageView extra_icon;
        public ImageView divider;

        public FavouriteContactViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);

            displayName = (TextView)itemView.findViewById(R.id.content_holder_list_item_contact_display_name);
            detail = (TextView)itemView.findViewById(R.id.content_holder_list_item_main_phone_type);
            icon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_primary_icon);
            extra_icon_container = itemView.findViewById(R.id.content_holder_list_item_contact_communication);
            extra_icon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_contact_communication_method_icon);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);

            icon.setOnClickListener(listener);
            extra_icon.setOnClickListener(listener);
        }
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkbox;
        public TextView title;
        public TextView detail;
        public ImageView reminderIcon;
        public ImageView separator;
        public ImageView pushTomorrowIcon;
        public ImageView divider;

        public TaskViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);

            checkbox = (CheckBox)itemView.findViewById(R.id.content_holder_list_item_task_checkbox);
            // Disabled when the holder is created, and the task bind keeps it disabled on every
            // bind.
            checkbox.setEnabled(false);
            checkbox.setOnClickListener(listener);
            title = (TextView)itemView.findViewById(R.id.content_holder_list_item_task_title);
            detail = (TextView)itemView.findViewById(R.id.content_holder_list_item_task_details);
            reminderIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_task_icon_reminder);
            separator = (ImageView)itemView.findViewById(R.id.content_holder_list_item_task_separator);
            pushTomorrowIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_task_icon_push_tomorrow);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);

            reminderIcon.setOnClickListener(listener);
        }
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView preview;
        public TextView preview2;
        public TextView sender;
        public TextView subject;
        public TextView timestamp;
        public ImageView icon;
        public ImageView accountColour;
        public ImageView separator;
        public ImageView divider;

        public ImageView flagIcon;
        public ImageView primaryTriageIcon;
        public ImageView secondaryTriageIcon;

        public MessageViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);

            preview = (TextView)itemView.findViewById(R.id.content_holder_list_item_message_details);
            preview2 = (TextView)itemView.findViewById(R.id.content_holder_list_item_message_details2);
            sender = (TextView)itemView.findViewById(R.id.content_holder_list_item_message_from);
            subject = (TextView)itemView.findViewById(R.id.content_holder_list_item_message_subject);
            timestamp = (TextView)itemView.findViewById(R.id.content_holder_list_item_message_time);
            icon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_primary_icon);
            accountColour = (ImageView)itemView.findViewById(R.id.content_holder_list_item_message_type_account_colour);
            separator = (ImageView)itemView.findViewById(R.id.content_holder_list_item_message_separator);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);

            flagIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_message_flag_icon);
            primaryTriageIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_message_primary_triage_icon);
            secondaryTriageIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_message_secondary_triage_icon);

            flagIcon.setOnClickListener(listener);
            icon.setOnClickListener(listener);
        }
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {
        // The data that is bound to this view
        public EventData mEvent;

        public TextView timeRange;
        public TextView when;
        public TextView whenDetail;
        public TextView location;
        public TextView title;
        public ImageView accountColour;
        public ImageView recurringIcon;
        public ImageView eventIcon;
        public ImageView divider;
        public ImageView eventStatusIcon;
        public View eventTentativeIcon;
        public View eventOutOfOfficeIcon;
        public View eventWorkingElseWhereIcon;

        public EventViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            itemView.setOnClickListener(listener);

            timeRange = (TextView)itemView.findViewById(R.id.content_holder_list_item_event_scheduled_time);
            when = (TextView)itemView.findViewById(R.id.content_holder_list_item_event_when);
            whenDetail = (TextView)itemView.findViewById(R.id.content_holder_list_item_event_when_detail);
            location = (TextView)itemView.findViewById(R.id.content_holder_list_item_event_location);
            title = (TextView)itemView.findViewById(R.id.content_holder_list_item_event_subject);
            accountColour = (ImageView)itemView.findViewById(R.id.content_holder_list_item_calendar_type_account_colour);
            recurringIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_event_recurring);
            eventIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_event_icon);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);
            eventStatusIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_event_status_icon);
            eventTentativeIcon = itemView.findViewById(R.id.content_holder_list_item_event_tentative_status_icon);
            eventOutOfOfficeIcon = itemView.findViewById(R.id.content_holder_list_item_event_outofoffice_status_icon);
            eventWorkingElseWhereIcon = itemView.findViewById(R.id.content_holder_list_item_event_workingelsewhere_status_icon);

            eventStatusIcon.setOnClickListener(listener);
            eventTentativeIcon.setOnClickListener(listener);
            eventOutOfOfficeIcon.setOnClickListener(listener);
            eventWorkingElseWhereIcon.setOnClickListener(listener);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView line1;
        public TextView line1a;
        public TextView line2;
        public TextView line2a;
        public ImageView divider;

        public EmptyViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            image = (ImageView)itemView.findViewById(R.id.content_holder_list_item_empty_image);
            line1 = (TextView)itemView.findViewById(R.id.content_holder_list_item_empty_line1);
            line1a = (TextView)itemView.findViewById(R.id.content_holder_list_item_empty_line1a);
            line2 = (TextView)itemView.findViewById(R.id.content_holder_list_item_empty_line2);
            line2a = (TextView)itemView.findViewById(R.id.content_holder_list_item_empty_line2a);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_empty_divider);
        }
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        public TextView alertText;
        public FrameLayout alertFrame;

        public AlertViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            alertFrame = (FrameLayout)itemView.findViewById(R.id.content_holder_list_item_alert_container);
            alertText = (TextView)itemView.findViewById(R.id.content_holder_list_item_alert_text);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView divider;

        public HeaderViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            label = (TextView)itemView.findViewById(R.id.content_holder_list_item_header_text);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);
        }
    }

    public static class AppLaunchViewHolder extends RecyclerView.ViewHolder {
        // The data that is bound to this view
        public AppLaunchData mAppLaunch;

        public TextView time;
        public TextView ampm;
        public TextView date;
        public LinearLayout icons;
        public ImageView primaryIcon;
        public ImageView secondaryIcon;
        public ImageView separator;
        public ImageView divider;

        public AppLaunchViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            time = (TextView)itemView.findViewById(R.id.content_holder_list_item_time);
            // The font is loaded from assets each time a holder is created and is shared by the
            // time and AM/PM views.
            Typeface td = Typeface.createFromAsset(time.getContext().getApplicationContext().getAssets(), "fonts/DIN-Alternate-Bold.ttf");
            time.setTypeface(td);
            ampm = (TextView)itemView.findViewById(R.id.content_holder_list_item_time_ampm);
            ampm.setTypeface(td);
            date = (TextView)itemView.findViewById(R.id.content_holder_list_item_date);
            icons = (LinearLayout)itemView.findViewById(R.id.content_holder_list_item_icons);
            primaryIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_primary_icon);
            secondaryIcon = (ImageView)itemView.findViewById(R.id.content_holder_list_item_secondary_icon);
            separator = (ImageView)itemView.findViewById(R.id.content_holder_list_item_separator);
            divider = (ImageView)itemView.findViewById(R.id.content_holder_list_item_divider);

            primaryIcon.setOnClickListener(listener);
            secondaryIcon.setOnClickListener(listener);
        }
    }

}
