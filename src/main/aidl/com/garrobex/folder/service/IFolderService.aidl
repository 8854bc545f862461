package com.garrobex.folder.service;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ServiceResult;

/** A folder service that an account's attributes name; each call reports in serviceResult. */
interface IFolderService {
    int getApiLevel();
    /** Returns the new folder's entity URI. */
    String createFolder(in FolderValue folder, out ServiceResult serviceResult);
    void editFolder(String folderEntityURI, String newName, String parentEntityURI, out ServiceResult serviceResult);
    void deleteFolder(String folderEntityURI, out ServiceResult serviceResult);
    void setFolderSyncEnabled(String folderEntityURI, boolean shouldSync, out ServiceResult serviceResult);
    void setSyncFoldersForAccount(in List<String> folderEntityURI, out ServiceResult serviceResult);
}
