package com.garrobex.hybridagentclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * getUserProfiles needs API 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class HybridAgentUtils {

    private static String HybridAgent_Query_Uri = "content://hybridclientcontentprovider/query?content://";

    /**
     * Get the UID of the other profile on the current device
     *
     * @param currentContext The context to get UID from.
     * @return The UID of the other profile on the current device, or of the
     *         current profile if there is no other.
     */
    public static int findOtherUid(Context currentContext) {
        UserManager userManager = (UserManager) currentContext
                .getSystemService(Context.USER_SERVICE);
        // If no other profile is found, or there is no UserManager, the current handle is
        // returned.
        UserHandle currentUserHandle = android.os.Process.myUserHandle();
        if (userManager != null) {
            List<UserHandle> allProfileHandles = userManager.getUserProfiles();
            for (UserHandle userHandle : allProfileHandles) {
                // Returns the first handle in the list that differs from the current one. With
                // several other profiles, only the first is ever used.
                if (!currentUserHandle.equals(userHandle)) {
                    // The handle's hashCode is returned as the profile value, both here and in the
                    // fallback below.
                    return userHandle.hashCode();
                }
            }
        }
        return currentUserHandle.hashCode();
    }

    /**
     * Builds the Hybrid Agent content provider query URI for the given URI.
     *
     * @param contactName The content URI to be queried
     * @param destinationUid The UID of the other profile from the client, and not the HybridAgent
     * @param methodUid The calling package's UID
     * @return Hybrid Agent content provider key, or null if encoding fails
     */
    public static Uri buildHybridAgentUri(Uri contactName, int destinationUid, int methodUid) {
        Uri intentUri = null;

        try {
            String encodedName = URLEncoder.encode(contactName.toString(), "UTF-8");
            String uriPlaceHolander = destinationUid + "@" + encodedName;
            String uri = HybridAgent_Query_Uri + uriPlaceHolander;
            Uri parsedUri = Uri.parse(uri);
            Uri.Builder uriBuilder = parsedUri.buildUpon();
            // With methodUid 1000 the result ends in "#1000".
            uriBuilder.fragment(Integer.toString(methodUid)); // This is the UID of the calling package
            intentUri = uriBuilder.build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Null only when the encoding exception was raised.
        return intentUri;
    }
}
