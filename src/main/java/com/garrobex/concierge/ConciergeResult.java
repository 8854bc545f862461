package com.garrobex.concierge;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 *
 * Provides a representation of an attempt by a particular application to discover infrastructure APKs and
 * modules which the application depends upon for operation.
 *
 */
public final class ConciergeResult {

    boolean mIsSuccessful;
    /**
     * Insertion-ordered, so getProblemInfrastructureApks returns APKs in the order they were
     * added.
     */
    final LinkedHashMap<String, InfrastructureApk> mProblemApks =
            new LinkedHashMap<String, InfrastructureApk>(0);

    ConciergeResult(boolean isSuccessful){
        mIsSuccessful = isSuccessful;
    }

    /**
     * @return <code>true</code> if the Infrastructure module validation was successful
     */
    public boolean isSuccessful() {
        return mIsSuccessful;
    }


    /**
     * Whether the infrastructure APK is among the problem APKs and is either not installed or not authentic.
     *
     * @deprecated Interface with caution. It notifies only if BBCI is missing or not authentic.
     * @return <code>true</code> if the infrastructure APK is missing or not authentic
     */
    @Deprecated
    public boolean isBbciUpdateRequired(){
        boolean isUpdate = false;
        // Only the first entry with the BBCI package name is examined; the disabled state is not
        // considered.
        for (InfrastructureApk apk : mProblemApks.values()) {
            if ("com.garrobex.infrastructure".equals(apk.getPackageName())) {
                // BBCI is only notified if its not installed OR not authentic
                if ((!apk.isInstalled() || !apk.isAuthentic())) {
                    isUpdate = true;
                }
                // there is always only one bbci to check, so just break here.
                break;
            }
        }
        return isUpdate;
    }


    /**
     * A helper method for retrieving the set of Infrastructure Apk's that were considered invalid
     * during a validation attempt performed by your application.
     *
     * @return A set of Infrastructure APKs - this set may be empty
     */
    public LinkedHashSet<InfrastructureApk> getProblemInfrastructureApks(){
        // A new set on each call, so changes made by the caller do not affect this result.
        return new LinkedHashSet<InfrastructureApk>(mProblemApks.values());
    }

    /**
     * A representation of an infrastructure APK.
     * <br/>
     * <b>INSTALLED: </b> This indicates whether an Infrastructure APK is installed on the device.
     * <br/>
     * <b>AUTHENTIC: </b> This indicates whether the Infrastructure APK is signed with the correct certificate.
     * <br/>
     * <b>ENABLED: </b> This indicates whether the application on your device is enabled.
     */
    public static final class InfrastructureApk {

        Artifact mArtifact;
        String mPackageName;
        String mPublicName;
        int mCertHash;
        /**
         * Stored as ints: nonzero means true. A new instance reports not installed, not authentic
         * and user-disabled until these fields are set.
         */
        int mIsInstalled;
        int mIsUserEnabled;
        /**
         * Public and mutable; getProblemModules returns a read-only view that still reflects later
         * changes to this set.
         */
        public final Set<Artifact> mProblemModules = new HashSet<Artifact>();

        public InfrastructureApk(String packageName, String publicName, Artifact artifact){
            mPackageName = packageName;
            mPublicName = publicName;
            mArtifact = artifact;
        }

        /**
         * For display purposes only
         *
         * @return The package name for the APK
         */
        public String getPackageName(){
            return mPackageName;
        }

        /**
         * For display purposes only
         *
         * @return The public name for the APK
         */
        public String getPublicName(){
            return mPublicName;
        }

        /**
         * @return <code>true<code/> if the APK is installed
         */
        public boolean isInstalled(){
            return mIsInstalled != 0;
        }

        /**
         * @return <code>true<code/> if the APK is authentic
         */
        public boolean isAuthentic(){
            // Any nonzero hash counts as authentic; zero means no valid certificate hash was
            // recorded.
            return mCertHash != 0;
        }

        /**
         * @return <code>true<code/> if the application is disabled on the device
         */
        public boolean isUserDisabled(){
            return mIsUserEnabled == 0;
        }

        /**
         *
         * @return the set of modules of the infrastructure APK which the calling application has failed validation
         * upon.
         */
        public Set<Artifact> getProblemModules(){
            return Collections.unmodifiableSet(mProblemModules);
        }

        /**
         *
         * @return the problem modules of this APK
         * @deprecated Use <code>getProblemModules()</code>
         */
        @Deprecated
        public Set<Artifact> getModules(){
            return getProblemModules();
        }

        /**
         *
         * @return the package name followed by a bulleted list of the problem modules
         */
        @Override
        public String toString(){
            // With no problem modules the result is just the package name and a newline.
            StringBuilder sb = new StringBuilder(mPackageName).append("\n");
            for (final Artifact mod : mProblemModules) {
                // Unicode bullet
                sb.append("   \u2022 ").append(mod).append("\n");
            }
            return sb.toString();
        }

    } // end InfrastructureApk

}
