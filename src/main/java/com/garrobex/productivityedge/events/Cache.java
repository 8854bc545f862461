/*
 * Keeps one value per component and user serial number, plus an index from package and serial to
 * that package's component keys, so entries can be found or dropped a whole package at a time. put
 * writes both maps; removal by package reads the index to delete the matching entries; removal by
 * user scans every package set. Most methods synchronize on the cache instance, so those calls do
 * not interleave, but entrySet and the nested key classes take no lock.
 */
package com.garrobex.productivityedge.events;

import android.content.ComponentName;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Cache<T> implements Iterable<T> {
    /**
     * Main store: one value per component and user pair; a second put for the same pair replaces
     * the value.
     */
    protected final HashMap<ComponentUserKey, T> mComponentEntryMap
            = new HashMap<>();
    /**
     * Index from a package and user to the keys of its components in mComponentEntryMap; put adds
     * to it and the package removals take whole sets out of it.
     */
    protected final HashMap<PackageUserKey, HashSet<ComponentUserKey>> mPackageComponentMap
            = new HashMap<>();

    /**
     * Returns the backing map's entry view, so changes made through it reach mComponentEntryMap
     * without touching the package index.
     */
    public Set<java.util.Map.Entry<ComponentUserKey, T>> entrySet() {
        return mComponentEntryMap.entrySet();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return mComponentEntryMap.values().iterator();
    }

    public synchronized boolean contains(@NonNull ComponentName componentName, long userSerialNumber) {
        return mComponentEntryMap.containsKey(new ComponentUserKey(componentName, userSerialNumber));
    }

    /**
     * Counts the components cached for this package and user rather than testing presence: a
     * package with components A and B for serial 0 gives 2, and an unknown package gives 0.
     */
    public synchronized int contains(String packageName, long userSerialNumber) {
        PackageUserKey key = new PackageUserKey(packageName, userSerialNumber);
        HashSet<ComponentUserKey> values = mPackageComponentMap.get(key);
        return values != null? values.size() : 0;
    }

    public synchronized T get(@NonNull ComponentName componentName, long userSerialNumber) {
        ComponentUserKey key = new ComponentUserKey(componentName, userSerialNumber);
        return mComponentEntryMap.get(key);
    }

    public synchronized void put(@NonNull ComponentName componentName, long userSerialNumber, T entry) {
        ComponentUserKey key = new ComponentUserKey(componentName, userSerialNumber);
        // The value map is written before the index; both must gain the key so that the package
        // removals can later find it.
        mComponentEntryMap.put(key, entry);
        PackageUserKey pkgKey = new PackageUserKey(componentName.getPackageName(), userSerialNumber);
        HashSet<ComponentUserKey> packages = mPackageComponentMap.get(pkgKey);
        // The set for a package is created lazily on its first component; later puts add to the
        // same set, and a repeated key is absorbed by the set.
        if (packages == null) {
            packages = new HashSet<ComponentUserKey>();
            mPackageComponentMap.put(pkgKey, packages);
        }
        packages.add(key);
    }

    public synchronized void remove(String packageName, long userSerialNumber) {
        PackageUserKey packageKey = new PackageUserKey(packageName, userSerialNumber);
        // Taking the set out of the index and deleting its keys from the value map drops the
        // package's entries together; an unknown package does nothing.
        HashSet<ComponentUserKey> valueKeys = mPackageComponentMap.remove(packageKey);
        if (valueKeys != null) {
            for (ComponentUserKey key : valueKeys) {
                mComponentEntryMap.remove(key);
            }
        }
    }

    public synchronized void remove(long userSerialNumber) {
        // Scans every package set, since the index is keyed by package and not by user alone.
        for (PackageUserKey pkgKey : mPackageComponentMap.keySet()) {
            HashSet<ComponentUserKey> valueKeys = mPackageComponentMap.get(pkgKey);
            // only the keys of this user are removed from each package's set
            Iterator<ComponentUserKey> keyIterator = valueKeys.iterator();
            while(keyIterator.hasNext()) {
                ComponentUserKey key = keyIterator.next();
                if (key.serialNumber == userSerialNumber) {
                    mComponentEntryMap.remove(key);
                    // Removing through the iterator is what lets the set shrink during the loop;
                    // the package key itself stays in mPackageComponentMap even when its set ends
                    // up empty, and contains then reports 0 for it.
                    keyIterator.remove();
                }
            }
        }
    }

    /**
     * Does the same as remove(String, long) but hands back each removed key with its old value, so
     * a caller can compare the old entries with the cache after reloading it.
     */
    public synchronized HashMap<ComponentUserKey, T> removeAndReturn(String packageName, long userSerialNumber) {
        HashMap<ComponentUserKey, T> removedValues = new HashMap<>();
        PackageUserKey packageKey = new PackageUserKey(packageName, userSerialNumber);
        HashSet<ComponentUserKey> componentKeys = mPackageComponentMap.remove(packageKey);
        if (componentKeys != null) {
            for (ComponentUserKey key : componentKeys) {
                T value = mComponentEntryMap.remove(key);
                removedValues.put(key, value);
            }
        }
        return removedValues;
    }

    /**
     * Collects the values for one package and user through the index; a key with no stored value
     * is skipped, and an unknown package yields an empty list, never null.
     */
    public synchronized List<T> findByPackage(String packageName, long userSerialNumber) {
        ArrayList<T> resultList = new ArrayList<>();

        PackageUserKey packageKey = new PackageUserKey(packageName, userSerialNumber);
        HashSet<ComponentUserKey> componentKeys = mPackageComponentMap.get(packageKey);
        if (componentKeys != null) {
            for (ComponentUserKey componentUserKey : componentKeys) {
                T value = mComponentEntryMap.get(componentUserKey);
                if (value != null) {
                    resultList.add(value);
                }
            }
        }
        return resultList;
    }

    public synchronized int size() {
        return mComponentEntryMap.size();
    }

    public synchronized void clear() {
        // Both maps are emptied under the same lock, so no caller sees an index that names keys
        // without values.
        mPackageComponentMap.clear();
        mComponentEntryMap.clear();
    }

    /**
     * Key for one component of one user, compared on both fields; a null component name equals
     * only another null.
     */
    public static class ComponentUserKey {
        public final ComponentName componentName;
        public final long serialNumber;

        public ComponentUserKey(ComponentName componentName, long serialNumber) {
            this.componentName = componentName;
            this.serialNumber = serialNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ComponentUserKey that = (ComponentUserKey) o;

            if (serialNumber != that.serialNumber) return false;
            return componentName != null ? componentName.equals(that.componentName) : that.componentName == null;

        }

        @Override
        public int hashCode() {
            int result = componentName != null ? componentName.hashCode() : 0;
            // Folds the 64-bit serial into an int by XOR of its high and low halves; for serial 5
            // that is 5, giving 31 * nameHash + 5, and serial 0 leaves 31 * nameHash.
            result = 31 * result + (int) (serialNumber ^ (serialNumber >>> 32));
            return result;
        }

        public String getPackageName() {
            return componentName.getPackageName();
        }
    }

    /**
     * Key for a package of one user, built the same way as ComponentUserKey so that put and the
     * package lookups meet on equal keys.
     */
    public static class PackageUserKey {
        public final String packageName;
        public final long serialNumber;

        public PackageUserKey(String packageName, long serialNumber) {
            this.packageName = packageName;
            this.serialNumber = serialNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PackageUserKey that = (PackageUserKey) o;

            if (serialNumber != that.serialNumber) return false;
            return packageName != null ? packageName.equals(that.packageName) : that.packageName == null;
        }

        @Override
        public int hashCode() {
            int result = packageName != null ? packageName.hashCode() : 0;
            result = 31 * result + (int) (serialNumber ^ (serialNumber >>> 32));
            return result;
        }
    }
}
