parcelable android.content.ComponentName;
parcelable android.content.Intent;
parcelable android.content.pm.ResolveInfo;
parcelable android.os.Bundle;
parcelable android.os.ParcelFileDescriptor;
parcelable com.garrobex.folder.service.FolderValue;
parcelable com.garrobex.message.service.ServiceResult;
