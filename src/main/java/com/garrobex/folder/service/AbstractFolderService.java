package com.garrobex.folder.service;

import android.os.RemoteException;

import com.garrobex.message.service.ServiceResult;

import java.util.List;

/**
 * <p>
 * AbstractFolderService is a base class that can be used for some methods
 * in the IFolderService interface. Any method not supported should be left in
 * this class, and subclasses can fill out their own. The
 * AbstractFolderService sets the response code in the ServiceResult to indicate
 * the requested operation is not supported.
 * </p>
 */
public class AbstractFolderService extends IFolderService.Stub {

    /**
     * FolderService.checkServiceResult turns response code 3 into UnsupportedOperationException. A
     * null result is ignored and the call just returns.
     */
    private static void abstractFail(ServiceResult result) {
        if (null != result)
            result.setResponseCode(3);
    }

    @Override
    public int getApiLevel() throws RemoteException {
        // API level reported by this base implementation. Subclasses may override it.
        return 1;
    }

    /**
     * Not supported here: the result is flagged and the folder entity URI returned is null.
     */
    @Override
    public String createFolder(FolderValue folder, ServiceResult serviceResult) throws RemoteException {
        abstractFail(serviceResult);
        return null;
    }

    @Override
    public void editFolder(String folderEntityURI, String newName, String parentEntityURI, ServiceResult serviceResult) throws RemoteException {
        abstractFail(serviceResult);
    }

    @Override
    public void deleteFolder(String folderEntityURI, ServiceResult serviceResult) throws RemoteException {
        abstractFail(serviceResult);
    }

    @Override
    public void setFolderSyncEnabled(String folderEntityURI, boolean shouldSync, ServiceResult serviceResult) throws RemoteException {
        abstractFail(serviceResult);
    }

    @Override
    public void setSyncFoldersForAccount(List<String> folderEntityURI, ServiceResult serviceResult) throws RemoteException {
        abstractFail(serviceResult);
    }
}
