package com.garrobex.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Util class - helper methods for handling file system.
 */
public class FileUtils {

    /**
     * Recursively determine size of directory.
     *
     * @param path Full path to the directory
     * @return Recurrsively-calculated size of directory, and files within it.
     */
    public static long sizeOf(String path) {

        File dirItem = new File(path);

        return sizeOf(dirItem);
    }

    /**
     * Recursively determine size of directory.
     *
     * @param dir File handle that represents the base directory
     * @return Recurrsively-calculated size of directory, and files within it.
     */
    public static long sizeOf(File dir) {
        // Returns 0 for null, missing or unreadable paths; a plain file returns its own length,
        // and directories add no size of their own.
        long size = 0;

        if (null == dir) {
            return size;
        }

        if (false == dir.exists()) {
            return size;
        }

        if (true == dir.isFile()) {
            size = dir.length();
            return size;
        }

        if (true == dir.isDirectory()) {

            // listFiles returns null on an I/O error or missing permission; such a directory
            // counts as 0 instead of failing.
            File[] subFiles = dir.listFiles();

            if (null == subFiles) {
                return size;
            }

            for (File file : subFiles) {

                if (true == file.isFile()) {
                    // Sum the file size in bytes
                    size += file.length();
                } else {
                    // Recurse if it is not a file
                    size += sizeOf(file);
                }
            }
        }

        return size;
    }

    /**
     * Mutable accumulator; add changes this object and returns it for chaining.
     */
    public static class Stats {

        public int files = 0;
        public long size = 0;

        // Increase stats by this stats object
        public Stats add(Stats o) {
            this.files += o.files;
            this.size += o.size;
            return this;
        }
    }

    /**
     * Scan directory recursively, accumulating files and size.
     *
     * @param path   Represents the scan base directory.
     * @param filter Filter for files to include. If null, include all files.
     * @return Stats for the scan.
     */
    public static Stats statsOf(File path, FileFilter filter) {

        // The filter is applied only to files; directories are always descended whatever the
        // filter says.
        Stats totals = new Stats();

        if (null == path || false == path.exists()) {
            return totals;
        }

        if (true == path.isFile()) {
            if (filter == null || filter.accept(path)) {
                totals.files = 1;
                totals.size = path.length();
            }
        }

        if (true == path.isDirectory()) {

            File[] subPaths = path.listFiles();

            // An unreadable directory contributes nothing instead of failing the scan.
            if (null == subPaths) {
                return totals;
            }

            for (File subPath : subPaths) {
                // Scan, and increment stats
                totals.add(statsOf(subPath, filter));
            }
        }

        return totals;
    }

    /**
     * Same as @ statsOf(File path, FileFilter filter)
     *
     * @param path Represents the scan base directory.
     * @return Stats for the scan.
     */
    public static Stats statsOf(File path) {
        return statsOf(path, null);
    }

    /**
     * Extract directory structure, and copy to disk
     *
     * @param src         Source directory to be copied
     * @param dst         Destination directory to copy files to
     * @param filter      Accept only files matching the filter, or null if no filter is required
     * @param overWrite   True to overwrite existing files
     * @return Result of the last nested directory copy, false if there was none
     * @throws IOException
     */
    public static boolean copyDirectory(final File src, final File dst, final FileFilter filter, final boolean overWrite) throws IOException{

        boolean total = false;

        if (null == src) {
            throw new NullPointerException("Source is null");
        }

        if (null == dst) {
            throw new NullPointerException("Destination is null");
        }
        if (false == src.exists()) { // check the source
            throw new IllegalArgumentException("Source directory " + src.getAbsolutePath() + " does not exist");
        }

        if (false == src.isDirectory()) { // check the source
            throw new IllegalArgumentException("Source " + src.getAbsolutePath() + " is not a directory");
        }

        if (true == dst.exists() && false == dst.isDirectory()) { // check the destination
            throw new IllegalArgumentException("Destination " + dst.getAbsolutePath() + " is not a directory");
        }

        // An existing destination without overWrite throws even when it is empty; the same check
        // applies to each existing subdirectory reached by recursion.
        if (true == dst.exists() && false == overWrite) { // check the destination
            throw new IllegalArgumentException("Cannot overwrite existing " + dst.getAbsolutePath());
        }

        if (false == dst.exists()) { // create the destination
            // mkdir creates only the last path component, so the parent of dst must already exist.
            if (false == dst.mkdir()) {
                throw new IOException("Cannot create " + dst.getAbsolutePath());
            }
        }

        // Unlike statsOf, the filter here also applies to directories, so a filter that rejects
        // directories stops recursion into them.
        File[] srcFiles = src.listFiles(filter);

        if (null == srcFiles) {
            throw new IOException("Cannot list " + src.getAbsolutePath());
        }

        for (File srcFile : srcFiles) {

            File destFile = new File(dst, srcFile.getName());

            if (srcFile.isDirectory()) {
                // recurse
                total = copyDirectory(srcFile, destFile, filter, overWrite);
            } else {

                if (false == destFile.exists() || true == overWrite) {

                    // it is a file and it doesn't exist, OR we are overWriting, copy
                    try (FileOutputStream fileOutputStream = new FileOutputStream(destFile); FileInputStream fileInputStream = new FileInputStream(srcFile)) {
                        FileChannel destination = fileOutputStream.getChannel();
                        FileChannel source = fileInputStream.getChannel();
                        destination.transferFrom(source, 0, source.size());
                    }
                }
            }
        }

        return total;
    }

    /**
     * List all files recursively.
     * <p>
     *
     * @param dir Represents the base dir to list files from
     * @return A bloated list of all the files, across directories, with any hierarchy data removed
     * @throws IllegalArgumentException If the folder cannot be read for some reason
     */
    public static ArrayList<File> listFilesRecursively(File dir) throws IllegalArgumentException {

        // Throws for null, missing or non-directory input; the result holds files only, in
        // listFiles order, with directories and special entries left out.
        if (null == dir
                || false == dir.exists()
                || false == dir.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory: " + dir);
        }

        ArrayList<File> results = new ArrayList<>(); // Used to collate result set

        // Once for this level, flatten the list
        File[] items = dir.listFiles();

        // An unreadable directory at any depth throws and aborts the whole listing.
        if (null == items) {
            // It was a directory, but we couldn't expand it?!
            throw new IllegalArgumentException("File is not a directory: " + dir);
        }

        for (File dirItem : items) {
            if (dirItem.isFile()) {
                // accumulate this as a file
                results.add(dirItem);
            } else if (dirItem.isDirectory()) {
                // accumulate any children by recursing on itself
                results.addAll(listFilesRecursively(dirItem));
            }
        }

        return results;
    }

    /**
     * Compare supplied name with list of names, return true if contains
     *
     * @param fileName String to find in list of filenames
     * @param nameList An array of names
     * @return True if the fileName is contained in the array of names.
     * @throws IllegalArgumentException
     */
    public static boolean containsName(String fileName, String[] nameList) throws IllegalArgumentException {

        // Exact, case-sensitive match; null entries in nameList are allowed because equals is
        // called on fileName.
        if (null == fileName || fileName.isEmpty()) {
            throw new IllegalArgumentException("Null or empty fileName");
        }

        if (null == nameList) {
            throw new IllegalArgumentException("Array is null");
        }

        final int arrayLength = nameList.length;

        for (int index = 0; index < arrayLength; index++) {
            if ((fileName).equals(nameList[index])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Purge files from a directory disk.
     *
     * @param dirPath            Full path to the directory to be purged
     * @param recursive          Whether to recurse existing directories
     * @param fileNamesException Optional list containing file names, that should @NOT@ be deleted
     * @throws IOException
     */
    public static void purgeDirectory(File dirPath, boolean recursive, String[] fileNamesException) throws IllegalArgumentException, IOException {

        // Only the contents are deleted; dirPath itself is kept.
        if (null == dirPath) {
            throw new IllegalArgumentException("Null dir");
        }

        if (false == dirPath.exists()
                || false == dirPath.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory: " + dirPath.getAbsolutePath());
        }

        File[] files = dirPath.listFiles();

        if (null == files) {
            throw new IOException("Unexpected null dir listing. Missing dir permissions?");
        }

        for (File file : files) {

            // Without recursive, subdirectories are left untouched and only files at this level
            // are deleted.
            if (file.isDirectory()) {

                if (true == recursive) {

                    purgeDirectory(file, recursive, fileNamesException);

                    // The delete result is ignored; a folder that still holds excepted files is
                    // not empty and stays.
                    file.delete(); // Remove the folder
                }
            } else { // Not a directory

                boolean checkForSpare = true;

                if (null != fileNamesException) {
                    // Exceptions match by bare file name, so a listed name is kept at every depth.
                    if (true == containsName(file.getName(), fileNamesException)) {
                        checkForSpare = false;
                    }
                }

                if (true == checkForSpare) {
                    // The first failed delete throws; files already deleted stay deleted and the
                    // rest remain.
                    if (false == file.delete()) {
                        throw new IOException("Failed to delete file: " + file.getAbsolutePath());
                    }
                }
            }
        }
    }
}
