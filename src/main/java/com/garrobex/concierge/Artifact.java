package com.garrobex.concierge;

import com.garrobex.concierge.internal.Version;

/**
 * Represents a Maven coordinate in the form of: <group>:<name>:<version>. The
 * <version> part is optional.
 */
public class Artifact {

    private String mArtifactStr;
    private String mGroup;
    private String mName;
    private Version mVersion = null;

    /**
     * Instances come only from parseArtifact or the copy constructor.
     */
    private Artifact() {
    }
    
    /**
     * Shallow copy, so the Version object is shared with other.
     */
    Artifact(Artifact other) {
        mArtifactStr = other.mArtifactStr;
        mGroup = other.mGroup;
        mName = other.mName;
        mVersion = other.mVersion;
    }

    /**
     * Parse <code>artifactStr</code> and return an artifact object. The
     * <code>artifactStr</code> may or may not contain version portion.
     *
     * @param artifactStr A string represents a Maven artifact coordinate.
     * @return An artifact object represents the coordinate specified by
     * <code>artifactStr</code>.
     */
    public static Artifact parseArtifact(String artifactStr)
            throws IllegalArgumentException {
        if (artifactStr == null) {
            throw new IllegalArgumentException(
                    "Argument 'artifactStr' cannot be null");
        }

        Artifact artifact = new Artifact();
        // Only the stored string is trimmed. The split below uses the raw input, so whitespace
        // around the group or name stays in those parts.
        artifact.mArtifactStr = artifactStr.trim();
        // String.split drops trailing empty strings. "g:n:" gives two parts and parses as an
        // artifact without a version.
        String[] parts = artifactStr.split(":");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException(
                    "Invalid artifact coordinate string");
        }
        
        artifact.mGroup = parts[0];
        artifact.mName = parts[1];
        
        if (parts.length == 3) {
            // Remove the first 'unspecified' from the version before parsing it.
            parts[2] = parts[2].trim().replaceFirst("unspecified", "");
            // Only the first "unspecified" is removed. A version of just "unspecified" reaches
            // parseVersion as "".
            artifact.mVersion = Version.parseVersion(parts[2]);
        }

        return artifact;
    }

    /**
     * Returns the group portion of this artifact.
     *
     * @return Returns the group
     */
    public String getGroup() {
        return mGroup;
    }

    /**
     * Returns the name portion of this artifact.
     *
     * @return Returns the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the version object representing the version portion of this
     * artifact. If the version portion is unspecified, the function would return
     * null.
     *
     * @return Returns the version or null if not specified.
     */
    public Version getVersion() {
        return mVersion;
    }

    @Override
    public String toString() {
        return mArtifactStr;
    }

    @Override
    public int hashCode() {
        return 31 * mGroup.hashCode() + mName.hashCode();
    }

    /**
     * This implementation of <code>equals()</code> compares the
     * <code>group</code>, <code>name</code> and <code>version</code> properties of this object.
     *
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Artifact)) {
            return false;
        } else {
            Artifact other = (Artifact) obj;
            
            /* While parsing without the version portion it is possible that object is created
             * with mVersion set to null. We need to take care of this case while doing the
             * comparison
             */
            if (mVersion == null) {
                return mGroup.equals(other.mGroup) 
                        && mName.equals(other.mName) 
                        && (other.mVersion == null);
            } else {
                return mGroup.equals(other.mGroup) 
                        && mName.equals(other.mName) 
                        && mVersion.equals(other.mVersion);
            }
        }
    }
}
