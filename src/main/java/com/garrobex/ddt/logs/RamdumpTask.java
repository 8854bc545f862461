/*
 * Splits a ramdump file, named by the inherited args field, into fixed-size chunk files and
 * reports their paths through setResult, followed by a file holding the MD5 digest of the whole
 * dump. run checks the dump path, the parent id in additionalInfo and the optional user file name.
 * It then streams the dump through a DigestInputStream in 8 KB reads and opens each chunk via
 * createNewFile, which also appends every chunk path to mPaths. A dump of at most one chunk is
 * reported by its own path, with no copy and no checksum. Chunks go into a directory named after
 * the parent id under DEFAULT_DIR, with group access for the shell group; any exception in run
 * yields a null result.
 */
package com.garrobex.ddt.logs;

import android.os.FileUtils;

import com.garrobex.util.Log;
import com.garrobex.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class RamdumpTask extends Capturer<ArrayList<String>>
{
    private static final String LOG_TAG = RamdumpTask.class.getName();
    private static final boolean CLASS_LOGGING = true;
    private static final boolean LOG_VERBOSE = false;
    /**
     * Only LOG_DEBUG is read here; it gates the per-chunk and end-of-run debug messages.
     */
    private static final boolean LOG_DEBUG = true;

    // buffer size used for file IO
    private static final int OPTIMAL_FILE_IO_BUFFER_SIZE = 8192;

    /**
     * Name of the file in the chunk directory that holds the raw MD5 digest bytes.
     */
    private static final String CHECKSUM_FILE_NAME  = "checksum";

    // Size of a single chunk file (100 MB)
    private static final long DEFAULT_CHUNK_SIZE = 100 * 1024 * 1024;

    // Maximum number of chunk files
    private static final long DEFAULT_NUMBER_OF_CHUNKS = 50;

    // Default location for placing chunk files
    private final static String DEFAULT_DIR = "/data/data/com.garrobex.ddt/ss/storage/ramdump/";

    private static final String DEFAULT_RAMDUMP_FILE_EXT = "tar";

    /**
     * Prefix and extension are kept when the user file name has no usable extension, giving chunk
     * names such as sys_fullramdump-0of3.tar.
     */
    private static final String DEFAULT_RAMDUMP_FILE_PREFIX = "sys_fullramdump";

    /**
     * Result list: chunk paths in creation order, then the checksum path; or only the dump's own
     * path when it is not chunked.
     */
    private ArrayList<String> mPaths;

    private String mFileNamePrefix;

    private String mFileNameExt;


    {
        // Same defaults that reset restores, so a new instance and a reset one start alike.
        mFileNamePrefix = DEFAULT_RAMDUMP_FILE_PREFIX;
        mFileNameExt = DEFAULT_RAMDUMP_FILE_EXT;
        mPaths = new ArrayList<>();
    }


    public RamdumpTask(String schema)
    {
        super(schema);
    }


    @Override
    protected void reset()
    {
        // A new list rather than clear(), so a list already handed to setResult by an earlier run
        // is left as it was.
        super.reset();
        mFileNamePrefix = DEFAULT_RAMDUMP_FILE_PREFIX;
        mFileNameExt = DEFAULT_RAMDUMP_FILE_EXT;
        mPaths = new ArrayList<>();
    }


    @Override
    public void run()
    {
        Log.d(LOG_TAG, "run task for " + schema);

        InputStream is = null;
        OutputStream os = null;
        int totalFiles = 0;
        long bytesWritten = 0;
        // Index of the next chunk to open; after the loop it equals the number of chunks written,
        // which the final debug log reports.
        int fileIndex = 0;
        File ramdumpDir;

        try
        {
            // Check if args argument is present
            if (args == null)
            {
                throw new InvalidParameterException("Invalid ramdump file argument");
            }

            // Attempt to parse it and use it as "path"
            File ramdump = new File(args);

            // Check if it's actually a file
            if (!ramdump.exists() || !ramdump.isFile())
            {
                throw new IOException("Ramdump " + (ramdump.exists() ? "is not a file" : "does not exist") + ": " + ramdump.getAbsolutePath());
            }

            // Second argument is the parentGeid
            if (!(additionalInfo instanceof String))
            {
                throw new InvalidParameterException("Invalid parentGeid");
            }
            // The parent id must be a non-empty String because it becomes the name of the chunk
            // directory.
            String parentGeid = (String)additionalInfo;
            if (parentGeid.isEmpty())
            {
                throw new InvalidParameterException("Empty parentGeid");
            }

            // Third argument is file name (if custom file name was given in the request)
            String fileName = StringUtils.getCorrectFileName(userDefinedFileName, ramdump.getName());
            int dotIndex;

            // A name needs a dot that is neither first nor last: "dump.bin" gives prefix "dump"
            // and ext "bin", while ".bin" or "dump." is only logged and the defaults stay in
            // force.
            if ((dotIndex = fileName.lastIndexOf('.')) <= 0 || fileName.length() <= 2 || dotIndex >= fileName.length() - 1)
            {
                Log.e(LOG_TAG, "Invalid file name: " + fileName);
            }
            else
            {
                mFileNamePrefix = fileName.substring(0, dotIndex);
                mFileNameExt = fileName.substring(dotIndex + 1);
            }

            // 100 * 1024 * 1024 = 104,857,600 bytes per chunk.
            long currentChunkSize = DEFAULT_CHUNK_SIZE;

            long ramdump_length = ramdump.length();

            // Check size of ramdump. Above 100 MB => chunk it; otherwise => upload it as is
            //
            if (ramdump_length <= currentChunkSize)
            {
                // No point in chunking -> Upload as is
                Log.w(LOG_TAG, "Ramdump size: " + ramdump_length + " but chunk requested: " + currentChunkSize);
                // Early exit: the original file is reported as is, and the finally block still
                // runs with both streams null.
                mPaths.add(ramdump.getAbsolutePath());
                // No checksum in this case
                setResult(mPaths);
                return;
            }

            // make sure we don't need anywhere near this number of chunks
            totalFiles = getTotalFilesNumber(ramdump_length, currentChunkSize);

            // With 50 chunks of 100 MB, any dump above 5,242,880,000 bytes is refused before a
            // directory or file is created.
            if (totalFiles > DEFAULT_NUMBER_OF_CHUNKS)
            {
                throw new IOException("Too many chunks requested: " + totalFiles + " Max: " + DEFAULT_NUMBER_OF_CHUNKS);
            }

            // See if destination directory exists (use parent's geid as sub dir name)
            ramdumpDir = new File(DEFAULT_DIR + parentGeid);

            // Rejects parent ids that resolve outside DEFAULT_DIR, such as "../x", and also "."
            // because it resolves to DEFAULT_DIR itself, which lacks the trailing separator.
            if (!isInsideDirectory(new File(DEFAULT_DIR), ramdumpDir))
            {
                throw new InvalidParameterException("Invalid parentGeid");
            }

            // mkdir returns false when the directory already exists or its parent is missing, so a
            // repeated parent id fails here instead of mixing its chunks with an earlier run's.
            if (!ramdumpDir.mkdir())
            {
                throw new IOException("Ramdump dir already exists?: " + ramdumpDir.getAbsolutePath());
            }

            // first level: allow shell group access
            if (allowGroupAccess(ramdumpDir, 0750, "shell") != 0)
            {
                Log.e(LOG_TAG, "Ramdump dir could not be made to have shell group access: " + ramdumpDir.getAbsolutePath());
                // should we abort?
            }

            MessageDigest md = null;

            try
            {
                // MD5 gives a 16-byte digest, which is written as is to the checksum file.
                md = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException nsae)
            {
                Log.e(LOG_TAG, nsae.toString());
            }

            // Open input stream through a DigestInputStream to
            // calculate the checksum as we read
            is = getDigestInputStream(new FileInputStream(ramdump), md);

            byte [] buffer = new byte[OPTIMAL_FILE_IO_BUFFER_SIZE];

            int bufferSize;
            int writeSize;

            while (true)
            {
                // Each read also feeds the digest, so md covers the entire dump once read returns
                // -1.
                bufferSize = is.read(buffer);

                if (bufferSize < 0)
                {
                    break;
                }
                else
                {
                    // Chunks are opened lazily on the first bytes after a boundary, so a dump that
                    // is an exact multiple of the chunk size, for example 200 MB, gives exactly
                    // two chunks and no empty third one.
                    if (os == null)
                    {
                        os = new FileOutputStream(createNewFile(fileIndex++, totalFiles, ramdumpDir));
                    }

                    // The test is strict, so a read that exactly fills the chunk takes the else
                    // branch, which closes that chunk.
                    if (bytesWritten + bufferSize < currentChunkSize)
                    {
                        // Check if we don't go above per chunk restriction
                        os.write(buffer, 0, bufferSize);
                        bytesWritten += bufferSize;
                    }
                    else
                    {
                        // Went over limit; figure out write size
                        writeSize = (int)(currentChunkSize - bytesWritten);

                        os.write(buffer, 0, writeSize);

                        bufferSize -= writeSize;

                        closeStream(os);
                        os = null;

                        // A zero remainder means the chunk ended exactly at the end of the read;
                        // the next chunk is then opened lazily by the next read.
                        if (bufferSize == 0)
                        {
                            // end of buffer reached?
                            bytesWritten = 0;
                        }
                        else
                        {
                            os = new FileOutputStream(createNewFile(fileIndex++, totalFiles, ramdumpDir));
                            // The remainder is at most 8,192 bytes, far below the chunk size, so
                            // it always fits into the fresh chunk.
                            os.write(buffer, writeSize, bufferSize);
                            bytesWritten = bufferSize;
                        }
                    }
                }
            }

            // finally add the checksum file
            mPaths.add(getChecksumFile(ramdumpDir, md.digest()));
        }
        catch (Exception e)
        {
            // Chunk files created before the failure stay on disk; only the result is null.
            Log.e(LOG_TAG, "Ramdump task failed: ", e);
            setResult(null);
            return;
        }
        finally
        {
            // Runs on success, on failure and on the early return, closing the input and whichever
            // chunk stream is still open.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }

            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }

        if (LOG_DEBUG)
        {
            Log.d(LOG_TAG, "Ramdump chunking complete - total chunks: " + fileIndex);
        }

        setResult(mPaths);
    }


    /**
     * Returns null when fis is null or wrapping it throws, and in the latter case closes fis.
     */
    private static synchronized InputStream getDigestInputStream(FileInputStream fis, MessageDigest md)
    {
        InputStream dis = null;

        if (fis != null)
        {
            try
            {
                dis = new DigestInputStream(fis, md);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.toString());

                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException ie)
                    {
                        Log.e(LOG_TAG, ie.toString());
                    }
                }
            }
        }

        return dis;
    }


    /**
     * Writes the raw digest bytes, not hex text, into CHECKSUM_FILE_NAME and returns its absolute
     * path; returns null for a null or empty digest.
     */
    private static String getChecksumFile(File ramdumpDir, byte[] digest) throws IOException
    {
        if (digest == null || digest.length == 0)
        {
            return null;
        }

        if (!ramdumpDir.exists() || !ramdumpDir.isDirectory())
        {
            throw new IOException("getChecksumFile: Invalid directory: " + ramdumpDir.getAbsolutePath());
        }

        BufferedOutputStream bos = null;

        File checksum = new File(ramdumpDir.getAbsolutePath() + File.separatorChar + CHECKSUM_FILE_NAME);

        try
        {
            if (!checksum.exists())
            {
                if (!checksum.createNewFile())
                {
                    // New file could not be created
                    throw new IOException("Checksum file already exists: " + checksum.getAbsolutePath());
                }
            }

            // 0640 gives the owner read and write access and the group read access only.
            if (allowGroupAccess(checksum, 0640, "shell") != 0)
            {
                // should we abort?
                Log.e(LOG_TAG, "Ramdump checksum file could not be made to have shell group access");
            }

            bos = new BufferedOutputStream(new FileOutputStream(checksum));
            bos.write(digest);
            bos.flush();
        }
        finally
        {
            if (bos != null)
            {
                try
                {
                    bos.flush();
                    bos.close();
                }
                catch (IOException ie)
                {
                    Log.e(LOG_TAG, ie.toString());
                }
            }
        }

        Log.d(LOG_TAG, "Checksum file created: " + checksum.getAbsolutePath());

        return checksum.getAbsolutePath();
    }


    /**
     * Builds names like prefix-0of3.ext from the zero-based index and the total count, creates the
     * file, and records its path in mPaths as a side effect that the result depends on.
     */
    private synchronized String createNewFile(int fileIndex, int totalFiles, File ramdumpDir) throws IOException
    {
        if (fileIndex > DEFAULT_NUMBER_OF_CHUNKS)
        {
            throw new IOException("Max number of file chunks reached: " + DEFAULT_NUMBER_OF_CHUNKS);
        }

        if (!ramdumpDir.exists() || !ramdumpDir.isDirectory())
        {
            throw new IOException("createNewFile: Invalid directory: " + ramdumpDir.getAbsolutePath());
        }

        StringBuilder sb = new StringBuilder(ramdumpDir.getAbsolutePath());

        sb.append(File.separatorChar);

        sb.append(mFileNamePrefix);
        sb.append("-").append(fileIndex).append("of").append(totalFiles);
        sb.append(".").append(mFileNameExt);

        File chunkFile = new File(sb.toString());

        // Guards against a prefix or extension taken from the user file name that contains path
        // parts leading out of ramdumpDir.
        if (!isInsideDirectory(ramdumpDir, chunkFile))
        {
            throw new IOException("createNewFile: Invalid chunk file name: " + chunkFile.getPath());
        }

        // An existing chunk file is reused; the FileOutputStream opened in run then truncates it.
        if (!chunkFile.exists())
        {
            if (!chunkFile.createNewFile())
            {
                // New file could not be created
                throw new IOException("Chunk file already exists: " + chunkFile.getAbsolutePath());
            }
        }

        // second level: allow shell group access
        if (allowGroupAccess(chunkFile, 0640, "shell") != 0)
        {
            // should we abort?
            Log.e(LOG_TAG, "Ramdump new chunk file could not be made to have shell group access: " + chunkFile.getAbsolutePath());
        }

        mPaths.add(chunkFile.getAbsolutePath());

        if (LOG_DEBUG)
        {
            Log.d(LOG_TAG, "New ramdump chunk created: " + chunkFile.getAbsolutePath());
        }

        return chunkFile.getAbsolutePath();
    }


    /**
     * The separator is appended so that a sibling such as /a/bc does not pass as being inside
     * /a/b; canonical paths resolve ".." before the comparison.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }


    /**
     * Rounds total up to a multiple of clength and divides, i.e. the ceiling: 250 MB with 100 MB
     * chunks becomes 300 MB and returns 3.
     */
    private int getTotalFilesNumber(long total, long clength)
    {
        while (true)
        {
            long remainder = total % clength;

            if (remainder == 0)
            {
                return (int)(total / clength);
            }
            else
            {
                total += clength - remainder;
            }
        }
    }


    /**
     * Close errors are only logged, so the copy loop goes on to the next chunk.
     */
    private static synchronized void closeStream(OutputStream os)
    {
        if (os != null)
        {
            try
            {
                os.flush();
                os.close();
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, e.toString());
            }
        }
    }


    // Sets the mode of the file and changes its group to the one named uid_name; the owner stays unchanged.
    // For new and freshly created dirs, new files etc, this needs to be called
    private static int allowGroupAccess(File file, int mode, String uid_name)
    {
        // Stays -1 for a missing file or empty group name; otherwise the setPermissions result is
        // returned, and callers treat nonzero as failure and only log it.
        int result = -1;

        if (file == null || !file.exists() || uid_name == null || uid_name.isEmpty())
        {
            Log.e(LOG_TAG, "Invalid file or uid");
            return result;
        }

        int gid = android.os.Process.getGidForName(uid_name);
        result = FileUtils.setPermissions(file, mode, -1, gid);

        return result;
    }
}
