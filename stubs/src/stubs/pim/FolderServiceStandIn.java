/*
 * Stand-in for an account's folder service (the service its FolderServicePackage and
 * FolderServiceClass attributes name): creates, renames, moves and deletes folders and turns
 * their sync on or off in the message provider's folder table. An unknown folder is answered with
 * response code 1; what it does not support is left to AbstractFolderService.
 */
package stubs.pim;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.garrobex.folder.service.AbstractFolderService;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ServiceResult;

public class FolderServiceStandIn extends AbstractFolderService {
    private static final Uri FOLDERS = Uri.parse("content://com.garrobex.message.provider/folder");
    private final ContentResolver mResolver;

    public FolderServiceStandIn(Context context) {
        mResolver = context.getContentResolver();
    }

    @Override
    public String createFolder(FolderValue folder, ServiceResult serviceResult) {
        final ContentValues values = new ContentValues();
        values.put("account_id", folder.mAccountId);
        values.put("name", folder.mName);
        values.put("type", folder.mType);
        values.put("parent_entity_uri", folder.mParentEntityUri);
        final Uri uri = ContentUris.withAppendedId(FOLDERS, ContentUris.parseId(mResolver.insert(FOLDERS, values)));
        values.clear();
        values.put("entity_uri", uri.toString());
        mResolver.update(uri, values, null, null);
        return uri.toString();
    }

    @Override
    public void editFolder(String folderEntityURI, String newName, String parentEntityURI,
            ServiceResult serviceResult) {
        final ContentValues values = new ContentValues();
        values.put("name", newName);
        values.put("parent_entity_uri", parentEntityURI);
        check(update(folderEntityURI, values), serviceResult);
    }

    @Override
    public void deleteFolder(String folderEntityURI, ServiceResult serviceResult) {
        check(mResolver.delete(FOLDERS, "entity_uri=?", new String[] {folderEntityURI}), serviceResult);
    }

    @Override
    public void setFolderSyncEnabled(String folderEntityURI, boolean shouldSync, ServiceResult serviceResult) {
        final ContentValues values = new ContentValues();
        values.put("sync_enabled", shouldSync ? 1 : 0);
        check(update(folderEntityURI, values), serviceResult);
    }

    private int update(String folderEntityURI, ContentValues values) {
        return mResolver.update(FOLDERS, values, "entity_uri=?", new String[] {folderEntityURI});
    }

    private static void check(int rows, ServiceResult serviceResult) {
        serviceResult.setResponseCode(rows == 0 ? 1 : 0);
    }
}
