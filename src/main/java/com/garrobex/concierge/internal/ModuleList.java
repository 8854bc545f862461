package com.garrobex.concierge.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.garrobex.concierge.Artifact;
import com.garrobex.concierge.ConciergeResult.InfrastructureApk;
import com.garrobex.concierge.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Descriptor of modules.
 *
 * Content includes when it was created, what is the infrastructure
 * build and the modules to check for.
 *
 */
public final class ModuleList {
    /**
     * Tag for the android.util.Log calls in this class.
     */
    private static final String TAG = "ModuleList";

    /**
     * Provider queried through ContentResolver.call(); populate() uses it for both the current
     * "getModuleList" method and the older "getApiList" probe.
     */
    static final Uri MODULE_URI =
            Uri.parse("content://com.garrobex.concierge.service/modules");

    // Initial capacity of the module map
    static final int ESTIMATED_NUM_BBCI_MODULES = 50;


    // TODO change to private, create getters instead
    public String mCreatedDate;
    public InfrastructureApk mBbCommonInfrastructure;
    public final Set<InfrastructureApk> mAllInfrastructureApks =
            new HashSet<InfrastructureApk>(3);
    /**
     * Keyed by the artifact's group and name joined with no separator. Each value pairs the module
     * artifact with the infrastructure APK that listed it.
     */
    public final Map<String, Pair< Artifact, InfrastructureApk> > allModules =
            new HashMap<String, Pair< Artifact, InfrastructureApk> >(ESTIMATED_NUM_BBCI_MODULES);

    public Context mContext;

    /**
     * Changes this object's state based on the service contents.
     *
     * @param applicationContext imposes API, quite limited access to the user
     * environment.
     *
     * @throws IllegalArgumentException if applicationContext arg is null
     */
    public void populate(Context applicationContext) throws IllegalArgumentException {
        // Checked before mContext is assigned, so a rejected call leaves the previous context in
        // place.
        if (applicationContext == null) {
            throw new IllegalArgumentException("Argument 'applicationContext' cannot be null");
        }

        mContext = applicationContext;

        ContentResolver cr = applicationContext.getContentResolver();

        Bundle response = null;

        // ContentResolver.call() throws IllegalArgumentException when no provider matches the URI.
        // That case is logged and handled like a null response.
        try {
            response =
                    cr.call(MODULE_URI, "getModuleList", null, null);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "Content resolver not found.");
        }

        // With no module list, the older "getApiList" method is probed only to log the version
        // mismatch. Either way the object stays unpopulated: mCreatedDate stays null and both
        // collections are left unchanged.
        if (response == null) {
            // Check whether the service only answers the older API list call
            Bundle fallback = null;

            try {
                fallback = cr.call(
                    MODULE_URI, "getApiList", null, null);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "Unexpected IllegalArgumentException.");
            }

            if (fallback != null) {
                Log.e(TAG, "apiConcierge 1.0.1+ not compatible with Concierge service 1.0.0.");
            }

            return; // There's nothing to do - it just won't work.
        }


        // Extract Created Date
        mCreatedDate = response.getString("createdDate");

        // Read the common infrastructure entry
        final String bbCommonInfrastructureStr =
                response.getString("commonInfrastructure");
        // Without a "commonInfrastructure" entry, "otherInfrastructures" is not read either, and
        // allModules gets nothing.
        if (bbCommonInfrastructureStr != null) {
            mBbCommonInfrastructure =
                    buildInfrastructureApk(response, bbCommonInfrastructureStr);
            mAllInfrastructureApks.add(mBbCommonInfrastructure);

            // Get additional Infrastructure modules if any.
            final List<String> infras =
                    response.getStringArrayList(
                        "otherInfrastructures");
            if (infras != null) {
                for (final String otherInfraStr : infras) {
                    // The common infrastructure is processed first and these follow in list order.
                    // A module listed by several infrastructures ends up mapped to the last one
                    // processed.
                    mAllInfrastructureApks.add(buildInfrastructureApk(response, otherInfraStr));
                }
            }
        }
    }

    /**
     * Reads keys prefixed with the infrastructure string, e.g. "x" reads "x.package",
     * "x.public-name" and "x.modules". Adds every listed module to allModules as a side effect.
     * Needs mContext set, which populate() does first.
     */
    private InfrastructureApk buildInfrastructureApk(Bundle fullBundle, String infrastructure) {
        final String apkPkg = fullBundle.getString(infrastructure + ".package");
        String apkPublicName = fullBundle.getString(infrastructure + ".public-name");

        // Replace the service's "BlackBerry Services" name with the localized one
        if ("BlackBerry Services".equals(apkPublicName)) {
            // Only the exact string "BlackBerry Services" is replaced; any other name, or null, is
            // kept as the service sent it.
            apkPublicName = mContext.getResources().
                    getString(R.string.apiconcierge_blackberry_services_name);
        }

        final InfrastructureApk ia =
                new InfrastructureApk(apkPkg, apkPublicName, Artifact.parseArtifact(infrastructure));

        final List<String> allArtifacts =
                fullBundle.getStringArrayList(infrastructure + ".modules");
        // A missing ".modules" list leaves the APK with no problem modules and adds nothing to
        // allModules.
        if (allArtifacts != null) {
            for (final String art : allArtifacts) {
                ia.mProblemModules.add(Artifact.parseArtifact(art));
            }

            // Populate the global list of modules
            Iterator<Artifact> it = ia.mProblemModules.iterator();

            while (it.hasNext()) {
                final Artifact art = it.next();
                // Example: group "com.foo" and name "bar" give the key "com.foobar".
                final String key = art.getGroup() + art.getName();
                Pair< Artifact, InfrastructureApk > pair =
                        new Pair< Artifact, InfrastructureApk >(art, ia);
                // put() replaces any earlier pair with the same key.
                allModules.put(key, pair);
            }
        }
        return ia;
    }
}
