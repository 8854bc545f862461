/*
 * Backs a list of the permissions still missing for one request type. Each row shows the icon and
 * label that PermissionHelper resolves from the package manager. The list is filled in the
 * constructor and rebuilt by updatePermissionList, so permissions granted since the last fill drop
 * out.
 */
package com.garrobex.productivityedge.content;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.productivityedge.R;

public final class PermissionListAdapter extends ArrayAdapter<String> {
    private LayoutInflater mLayoutInflater;
    private Resources mResources;

    private PermissionHelper mPermissionHelper;

    public PermissionListAdapter(Context context, PermissionHelper helper, PermissionRequestData permissionRequestData) {
        // getView inflates its own rows, so the layout passed here is not used to build views.
        super(context, R.layout.list_item_permission_request);

        mLayoutInflater = LayoutInflater.from(context);
        mResources = context.getResources();
        mPermissionHelper = helper;

        addAll(mPermissionHelper.getPermissionsNeeded(permissionRequestData.permissionRequestType));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A recycled row is reused when one is given; only new rows are inflated.
        if (convertView != null) {
            view = convertView;
        } else {
            view = mLayoutInflater.inflate(R.layout.list_item_permission_request, parent, false);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.permission_icon);
        TextView permission = (TextView) view.findViewById(R.id.permission_name);

        String perm = getItem(position);
        // Icon and label are looked up again on every bind, with no caching. The label can be null
        // for a permission the package manager does not know.
        icon.setImageDrawable( mPermissionHelper.getPermissionIcon(perm));
        permission.setText(mPermissionHelper.getPermissionLabel(perm));
        return view;
    }

    public void updatePermissionList(PermissionRequestData permissionRequestData) {
        // Clearing before re-adding avoids duplicate rows. notifyDataSetChanged then redraws the
        // list with the current set.
        clear();
        addAll(mPermissionHelper.getPermissionsNeeded(permissionRequestData.permissionRequestType));
        notifyDataSetChanged();
    }
}
