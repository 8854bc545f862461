/*
 * Shows selection dialogs from the service as system alert windows: a multi-choice list with lower
 * and upper limits on how many items stay checked, and a single-choice list. The multi-choice path
 * writes the selection straight into the caller's list and boolean array, keeping both in step
 * with the item array given to the constructor. When a tap would break a limit, an error dialog
 * replaces the list, and the error dialog's OK button rebuilds the list dialog from the status
 * array. Each shown dialog is handed to the service, and getSelectedItems turns a selection into
 * display text.
 */
package com.garrobex.productivityedge.content.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.garrobex.productivityedge.R;
import com.garrobex.productivityedge.service.EdgeService;

import java.util.ArrayList;
import java.util.List;

public class ListSelector {

    private AlertDialog.Builder mDialogBuilder;
    private EdgeService mService;
    private AlertDialog mDialog;

    private String mDialogTitle;

    private String mSelectedItem;
    /**
     * Replaced by the caller's list in getMultiSelectionData, then changed in place as items are
     * checked or unchecked.
     */
    private List<String> mSelectedItems = new ArrayList<String>();

    private DialogInterface.OnDismissListener mDismissHandler;

    private DialogInterface.OnClickListener mOkClickHandler;
    private DialogInterface.OnClickListener mCancelClickHandler;
    private DialogInterface.OnClickListener mItemClickHandler;

    private int mMaxMultiSelectionCount;
    private int mMinMultiSelectionCount;
    private String mDefaultMessage;

    int mSelectedWidgetItemPosition = -1;
    private String[] mMultiItemsList = null;
    private String[] mSingleItemsList = null;
    private String[] mSingleItemswithIconList = null;
    private Drawable[] mSingleItemswithIconImages = null;
    private boolean[] mSelectedItemStatus = null;

    private String mMultiSelectionMinRangeErrorMessage = null;
    private String mMultiSelectionMaxRangeErrorMessage = null;

    private DialogInterface.OnMultiChoiceClickListener mMultiChoiceClickListener = null;

    /**
     * The item arrays are kept as given; the multi-choice array sets the row order and the indexes
     * the status array is read and written by.
     */
    public ListSelector(EdgeService service, String[] multiItems, String[] singleItems, String[] singleItemWithIcon, Drawable[] imageItems, String defaultMessage) {
        mService = service;

        mMultiItemsList = multiItems;
        mSingleItemsList = singleItems;
        mSingleItemswithIconList = singleItemWithIcon;
        mSingleItemswithIconImages = imageItems;
        mDefaultMessage = defaultMessage;
    }

    public void getMultiSelectionData(String dialogTitle, List<String> objectsList,
                                      boolean[] selectedStatus, DialogInterface.OnClickListener okClickHandler,
                                      DialogInterface.OnClickListener cancelClickHandler, DialogInterface.OnDismissListener dismissHandler) {

        // Uses a minimum of 0, a maximum equal to the number of multi-choice items, and empty error
        // messages.
        getMultiSelectionData(dialogTitle, objectsList, selectedStatus, okClickHandler,
                cancelClickHandler, dismissHandler, 0, mMultiItemsList.length, "", "");
    }

    /**
     * selectedStatus must be at least as long as the multi-choice item array, since every index of
     * that array is written. objectsList is changed by later taps, so the caller sees the live
     * selection when OK is pressed.
     */
    public void getMultiSelectionData(String dialogTitle, List<String> objectsList,
                                      boolean[] selectedStatus, DialogInterface.OnClickListener okClickHandler,
                                      DialogInterface.OnClickListener cancelClickHandler, DialogInterface.OnDismissListener dismissHandler,
                                      int minCount, int maxCount, String minRangeErrMsg, String maxRangeErrMsg) {
        mDialogTitle = dialogTitle;
        mSelectedItemStatus = selectedStatus;
        mSelectedItems = objectsList;
        mOkClickHandler = okClickHandler;
        mCancelClickHandler = cancelClickHandler;
        mDismissHandler = dismissHandler;
        mMinMultiSelectionCount = minCount;
        mMaxMultiSelectionCount = maxCount;
        mMultiSelectionMinRangeErrorMessage = minRangeErrMsg;
        mMultiSelectionMaxRangeErrorMessage = maxRangeErrMsg;
        getMultiSelectionItems();

    }

    public  void getSingleSelectionData (String dialogTitle, String selectedObject, DialogInterface.OnClickListener itemClickHandler) {
        mDialogTitle = dialogTitle;
        mSelectedItem = selectedObject;
        mItemClickHandler = itemClickHandler;
        getSingleSelectionItem();
    }

    public void getMultiSelectionItems(){

        // Marks each item as checked exactly when its string is in the selection; an empty
        // selection clears every mark.
        if(mSelectedItems.size()>0){
            for (int i =0; i<mMultiItemsList.length;i++){
                if (mSelectedItems.contains(mMultiItemsList[i])){
                    mSelectedItemStatus[i]=true;
                }else{
                    mSelectedItemStatus[i]=false;
                }
            }
        }else {
            for (int i =0; i<mMultiItemsList.length;i++){
                mSelectedItemStatus[i]=false;
            }
        }

        mMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                AlertDialog.Builder builder;
                if (isChecked) {
                    // If user checked an item rather than unchecking it, add it to the set of selected items.
                    if(mMaxMultiSelectionCount>mSelectedItems.size()) {
                        mSelectedItems.add(mMultiItemsList[indexSelected]);
                        mSelectedItemStatus[indexSelected] = true;
                    }else {
                        builder = new AlertDialog.Builder(mService);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dismiss listener is cleared first so that closing the hidden
                                // list dialog does not reach the caller's dismiss handler; the
                                // list is then rebuilt from mSelectedItemStatus so it shows the
                                // corrected check marks.
                                mDialog.setOnDismissListener(null);
                                mDialog.dismiss();
                                mDialogBuilder.setMultiChoiceItems(mMultiItemsList, mSelectedItemStatus, mMultiChoiceClickListener);
                                mDialog = mDialogBuilder.create();
                                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                mDialog.show();
                                mService.setAlertDailog(mDialog);
                            }
                        });
                        AlertDialog errorDialog;
                        builder.setMessage(mMultiSelectionMaxRangeErrorMessage);
                        errorDialog = builder.create();
                        errorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // The tapped row is already checked on screen, so its status is reset to
                        // false before the list is rebuilt from the array.
                        mSelectedItemStatus[indexSelected] = false;
                        errorDialog.show();
                        // The list dialog is hidden rather than dismissed, so its dismiss handler
                        // does not run while the error is shown.
                        mDialog.hide();
                    }
                }else {
                    // Else, if the item is already in the array, remove it.
                    if(mMinMultiSelectionCount<mSelectedItems.size()) {
                        // Status changes only for an item that is already in the selection.
                        if (mSelectedItems.contains(mMultiItemsList[indexSelected])) {
                            mSelectedItems.remove(mMultiItemsList[indexSelected]);
                            mSelectedItemStatus[indexSelected] = false;
                        }
                    }else {
                        builder = new AlertDialog.Builder(mService);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDialog.setOnDismissListener(null);
                                mDialog.dismiss();
                                mDialogBuilder.setMultiChoiceItems(mMultiItemsList, mSelectedItemStatus, mMultiChoiceClickListener);
                                mDialog = mDialogBuilder.create();
                                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                                mDialog.show();
                                mService.setAlertDailog(mDialog);
                            }
                        });
                        AlertDialog errorDialog;
                        builder.setMessage(mMultiSelectionMinRangeErrorMessage);
                        errorDialog = builder.create();
                        errorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        errorDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        // Restores the mark the tap just cleared, so the rebuilt list shows the
                        // item still checked.
                        mSelectedItemStatus[indexSelected] = true;
                        errorDialog.show();
                        mDialog.hide();
                    }
                }
            }
        };

        // The OK, Cancel and dismiss handlers come from the caller; only taps on individual items
        // are handled here.
        mDialogBuilder = new AlertDialog.Builder(mService,R.style.ContentListTextStyle);
        mDialogBuilder.setTitle(mDialogTitle);
        // Specify the list array, the items to be selected by default,
        // and the listener through which to receive callbacks when items are selected
        mDialogBuilder.setMultiChoiceItems(mMultiItemsList, mSelectedItemStatus, mMultiChoiceClickListener);

        mDialogBuilder.setPositiveButton(R.string.dialog_ok, mOkClickHandler);

        mDialogBuilder.setNegativeButton(R.string.dialog_cancel, mCancelClickHandler);

        mDialogBuilder.setOnDismissListener(mDismissHandler);

        mDialog = mDialogBuilder.create();
        // TYPE_SYSTEM_ALERT lets the dialog be shown from a service without an activity window,
        // and clearing FLAG_DIM_BEHIND leaves the screen behind it undimmed.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.show();
        mService.setAlertDailog(mDialog);

    }
    
    public void getSingleSelectionItem () {
        // Stays -1, meaning no row is preselected, when mSelectedItem is null or matches no item;
        // if several items match, the last one wins.
        int selectedItemPosition = -1;

        if (mSelectedItem != null) {
            for (int i = 0; i < mSingleItemsList.length; i++) {
                if (mSingleItemsList[i].equals(mSelectedItem)) {
                    selectedItemPosition = i;
                }
            }
        }

        mDialogBuilder = new AlertDialog.Builder(mService);
        // Taps go straight to the caller's handler, which receives the tapped index; nothing here
        // records the choice.
        mDialogBuilder.setSingleChoiceItems(mSingleItemsList, selectedItemPosition, mItemClickHandler);
        mDialog = mDialogBuilder.create();
        mDialogBuilder.setTitle(mDialogTitle);
        mDialog = mDialogBuilder.create();
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mDialog.show();
        mService.setAlertDailog(mDialog);
    }

    /**
     * Works on the list passed in, not on the field of the same name.
     */
    public String getSelectedItems (List <String> mSelectedItems) {
        String selectedText = "";

        if(mSelectedItems.size()>0){
            for(int i=0;i<mSelectedItems.size();i++){
                // Each item is followed by a comma and a space, and the last two characters are
                // then cut: for items A and B this builds "A, B, " and trims it to "A, B".
                selectedText = selectedText + mSelectedItems.get(i)+", ";
            }
            selectedText = selectedText.substring(0, selectedText.length() - 2);
        }else{
            // An empty list shows the default message given to the constructor.
            selectedText = mDefaultMessage;
        }
        return selectedText;
    }
}
