/*
 * Collects system diagnostics into temporary files. Each nested handler extends Capturer with a
 * String result and reads its request from the inherited args string. It writes output to a file
 * made by DDT.createTempFile and passes that file's absolute path to setResult. The static block
 * builds one handler per schema obtained from LogTypeURI.getURI when the class is initialized.
 * Dumpsys output goes through Debug.dumpService into a file descriptor, logcat and exec spawn
 * processes and copy their standard output, and tcpdump and kernel dumps go through the
 * diagnosticsd binder service.
 */
package com.garrobex.ddt.logs;

import android.os.Debug;
import android.os.FileUtils;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;

import com.garrobex.ddt.IDiagnosticsDaemon;
import com.garrobex.util.DDT;
import com.garrobex.util.Log;
import com.garrobex.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Toolbox for exposing shell tasks like dumpsys, logcat, tcpdump, etc.
 */
public class SysTasks {

    private static final boolean LOG_DEBUG = true;
    private static final boolean LOG_VERBOSE = false;
    private static final boolean CLASS_LOGGING = LOG_DEBUG;

    public static String LOG_TAG = SysTasks.class.getName();

    public static String LEGACY_KERNEL_LOG_CMD = "dmesg";
    public static String LEGACY_FULL_KERNEL_LOG_CMD = "/system/bin/dmesg";

    static {
        // The instances are not kept in any field; constructing each handler with its schema
        // string is the only effect used here, and it happens once at class initialization.
        new DumpsysTask(LogTypeURI.getURI(3)); // dump sys task class handler
        new LogcatTask(LogTypeURI.getURI(2)); // logcat task class handler
        new RamdumpTask(LogTypeURI.getURI(5)); // ramdump task class handler
        new TcpdumpTask(LogTypeURI.getURI(13));
        new ExecTask(LogTypeURI.getURI(11));
        new KerneldumpTask(LogTypeURI.getURI(14));
        new DropboxTask(LogTypeURI.getURI(4));
        new AppInstallUninstallTask(LogTypeURI.getURI(12));
    }

    /**
     * Normalizes an argument array for Debug.dumpService. A null or zero-length array becomes an
     * empty array, and a leading empty string is dropped; splitting on whitespace yields that
     * leading empty string when the text is empty or starts with a space. For example, [""]
     * becomes [] and ["", "-a"] becomes ["-a"]. Only the first element is checked.
     */
    private static String[] filterParams(String[] params)
    {
        if (null == params || 0 == params.length)
        {
            params = new String[0];
        }
        else
        {
            if (params[0].isEmpty())
            {
                params = Arrays.copyOfRange(params, 1, params.length);
            }
        }

        return params;
    }

    /**
     * Dumps the state of a system service into a temporary file.
     */
    public static class DumpsysTask extends Capturer<String> {

        public DumpsysTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }
            FileOutputStream fos = null;
            try {
                String serviceName, params = "";
                // args has the form service or service/params, cut at the first slash; for
                // example, "activity/services x" gives service "activity" and params "services x",
                // which are later split into two dump arguments.
                int separator = args.indexOf('/');
                if (-1 != separator) {
                    params = args.substring(separator + 1);
                } else {
                    // Setting separator to the full length makes the substring below take the
                    // whole of args as the service name, with params left empty.
                    separator = args.length(); // no additional parameters specified
                }
                serviceName = args.substring(0, separator);

                if (LOG_DEBUG) {
                    Log.d(LOG_TAG, "Service name: " + serviceName);
                }

                // Slashes become underscores so params cannot add path components to the generated
                // file name; the result then passes through StringUtils.replaceAllSpaces.
                String sanitizedParams =  StringUtils.replaceAllSpaces(params.replace('/','_'));

                // The generated default is offered alongside the user's name. For args "meminfo"
                // with no params, it is dumpsys_meminfo_.txt, with a trailing underscore because
                // the params part is empty.
                String fileName = StringUtils.getCorrectFileName(userDefinedFileName, "dumpsys_"+ serviceName +"_"+ sanitizedParams +".txt");
                File tempFile = DDT.createTempFile(fileName);


                fos = new FileOutputStream(tempFile);
                FileDescriptor fd = fos.getFD();

                String[] paramArray = params.split("\\s+"); // split on space characters

                // A false return is only logged. The path is still published below, so the caller
                // may receive a file holding partial or no output.
                boolean res = Debug.dumpService(serviceName, fd, filterParams(paramArray));
                if (!res) {
                    Log.e(LOG_TAG, "error while performing dumpsys " + serviceName);
                }

                // Syncing before close pushes the dumped bytes to storage before the path is
                // published through setResult.
                fd.sync();
                fos.flush();
                fos.close();
                fileName = tempFile.getAbsolutePath();
                setResult(fileName);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to perform dumpsys: ", e);
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e1) {}
                }
            }
        }
    }

    /**
     * Captures logcat buffers, optionally filtered, into a temporary file.
     */
    public static class LogcatTask extends Capturer<String> {
        public LogcatTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }
            StringBuilder params = new StringBuilder();
            List<String> command = new ArrayList<>();
            command.add("logcat");
            // -d makes logcat print the current buffer contents and exit instead of following new
            // entries, so the copy below reaches end of stream.
            command.add("-d");
            String filterspecs = "";
            // args is buffer/filterspecs, split only at the first slash so the specs may
            // themselves contain slashes; "main/ActivityManager:I *:S" gives buffer main and two
            // specs.
            String[] arguments = args.split("/", 2);
            String buffer;
            if (2 == arguments.length) {
                filterspecs = arguments[1].trim();
            }
            buffer = arguments[0].trim();

            // An asterisk maps to logcat's all buffer. An empty buffer omits -b so logcat picks
            // its default buffers; the name default_buffers is used only in the file name.
            if ("*".equals(buffer)) {
                buffer = "all";
            }
            if (!buffer.isEmpty()) {
                params.append("-b ").append(buffer);
                command.add("-b");
                command.add(buffer);
            } else {
                buffer = "default_buffers";
            }

            if (!filterspecs.isEmpty()){
                params.append(" ").append(filterspecs);
                // The double dash ends option parsing, so each whitespace-separated spec after it
                // is read as a filterspec and not as an option.
                command.add("--");
                for (String spec : filterspecs.split("\\s+")) {
                    command.add(spec);
                }
            }

            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "logcat params: " + params.toString());
            }

            try {
                Process p;
                // The array form of exec passes each element as one argument, with no shell
                // parsing of the text.
                p = Runtime.getRuntime().exec(command.toArray(new String[0]));

                // For buffer main with no filters, the default name is logcat_main.txt.
                StringBuilder file = new StringBuilder("logcat_").append(buffer);

                if (!filterspecs.isEmpty()){
                    file.append("_").append(StringUtils.replaceAllSpaces(filterspecs));
                }
                file.append(".txt");
                String fileName = StringUtils.getCorrectFileName(userDefinedFileName,file.toString());
                File tempFile = DDT.createTempFile(fileName);

                InputStream is = p.getInputStream();
                // A failed copy is only logged; the path is still published.
                boolean res = FileUtils.copyToFile(is, tempFile);

                if (!res) {
                    Log.e(LOG_TAG, "copy failed!");
                }
                p.destroy();

                fileName = tempFile.getAbsolutePath();
                setResult(fileName);
            } catch (Exception e) {
                Log.e(LOG_TAG, "unable to exec logcat! " + e.getMessage());
            }
        }
    }

    /**
     * Captures network traffic for a bounded interval through the diagnostics daemon.
     */
    public static class TcpdumpTask extends Capturer<String> {
        private static final String SERVICE_NAME = "diagnosticsd";
        private static final int DEFAULT_INTERVAL = 30;
        private static final int MIN_INTERVAL = 10;
        private static final int MAX_INTERVAL = 180;

        public TcpdumpTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }

            // The interval is in seconds: it defaults to 30 and is clamped to 10 through 180, so 5
            // becomes 10 and 600 becomes 180. A non-numeric or empty first segment keeps 30.
            int interval = DEFAULT_INTERVAL;
            String[] arguments  = args.split("/");

            if (arguments.length>0)
            {
                try {
                    interval = Integer.parseInt(arguments[0].trim(),10);

                    if (interval < MIN_INTERVAL)
                    {
                        interval = MIN_INTERVAL;
                    }
                    else if (interval > MAX_INTERVAL)
                    {
                        interval = MAX_INTERVAL;
                    }
                }
                catch(Exception e)
                {
                    Log.e(LOG_TAG, "unable to parse interval "+e.getMessage());
                }
            }

            String fileName;
            try
            {
                // The default file name carries the clamped interval, for example tcpdump_30.bin.
                fileName = StringUtils.getCorrectFileName(userDefinedFileName,"tcpdump_" + interval +".bin");
                File tempFile = DDT.createTempFile(fileName);

                // Obtain diagnosticsd binder instance
                IBinder b = ServiceManager.getService(SERVICE_NAME);
                // asInterface gives null when no binder is registered under diagnosticsd; the task
                // then ends without a result.
                IDiagnosticsDaemon ddService = IDiagnosticsDaemon.Stub.asInterface(b);

                if(ddService == null) {
                    Log.e(LOG_TAG, "diagnosticsd is not available..");
                    return;
                } else {
                    Log.d(LOG_TAG, "diagnosticsd daemon instance created");
                }

                int logId; // Log id
                // Start tcpdump to file
                logId = ddService.startShellLogging(1, tempFile.getAbsolutePath());

                // The finally block stops the session even if the sleep is interrupted. An
                // interruption then reaches the outer catch, so setResult is skipped.
                try {
                    // Interval
                    Thread.sleep(interval*1000);
                } finally {
                    // Stop logging
                    ddService.stopShellLogging(logId);
                }
                fileName = tempFile.getAbsolutePath();
            } catch (Throwable t) {
                // Any throwable, including binder errors, ends the task without a result.
                Log.wtf(LOG_TAG, "unable to exec tcpdump task: ", t);
                return;
            }
            setResult(fileName);
        }
    }

    /**
     * Dumps kernel logs through the diagnostics daemon into a temporary file.
     */
    public static class KerneldumpTask extends Capturer<String> {
        private static final String SERVICE_NAME = "diagnosticsd";

        public KerneldumpTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }

            // The service is looked up before any file is created, so a missing daemon ends the
            // task without leaving a temp file.
            IDiagnosticsDaemon ddService;
            try {
                // Obtain diagnosticsd binder instance
                IBinder b = ServiceManager.getService(SERVICE_NAME);
                ddService = IDiagnosticsDaemon.Stub.asInterface(b);

                if(ddService == null) {
                    Log.e(LOG_TAG, "diagnosticsd is not available..");
                    return;
                }

            } catch (Throwable t) {
                Log.wtf(LOG_TAG, "Error reading data: ", t);
                return;
            }


            String dumpFileName;
            try {
                // A millisecond timestamp makes the default file name differ between runs.
                String timestamp = Long.toString(System.currentTimeMillis());
                String fileName = StringUtils.getCorrectFileName(userDefinedFileName,"kerneldump_" + timestamp +".txt");
                File kerneldumpFile = DDT.createTempFile(fileName);

                // PipeIOStream is given the target file and runs on its own thread, started before
                // the daemon call. Its descriptor is the one handed to dumpKernelLogs.
                PipeIOStream pipeStream = new PipeIOStream(kerneldumpFile);
                Thread rwThread = new Thread(pipeStream);
                rwThread.start();
                ParcelFileDescriptor writeFd = pipeStream.getParcelFileDescriptor();

                int dumpRes;
                try {
                    dumpRes = ddService.dumpKernelLogs(writeFd);
                } catch (Exception e) {
                    // The descriptor is released before rethrowing; the outer catch then ends the
                    // task without a result.
                    writeFd.close();
                    throw e;
                }
                // A return of -1 is treated as failure: the descriptor is closed and no result is
                // set.
                if (-1 == dumpRes) {
                    Log.e(LOG_TAG, "Error getting kernel dump logs");
                    writeFd.close();
                    return;
                }

                // The write descriptor is released before joining, and the path is published only
                // after the copying thread has finished.
                writeFd.close();
                rwThread.join();

                dumpFileName = kerneldumpFile.getAbsolutePath();

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error during kernel dump task: ", e);
                return;
            }
            setResult(dumpFileName);
        }
    }

    /**
     * Runs one of the allowed commands and stores its output in a temporary file.
     */
    public static class ExecTask extends Capturer<String> {
        /**
         * Checked through isArgumentAllowed. bugreport_file_ls is not started as a program; it
         * selects the directory listing done by lsFiles.
         */
        private static final String[] allowedArgs = {"dmesg", "df", "/system/bin/dmesg", "/system/bin/ps",
                "/system/bin/cat", "/system/bin/top", "bugreport_file_ls"};

        /**
         * Directories passed to ls -laR when the bugreport_file_ls command is requested.
         */
        private static final String[] bugreport_file_ls_dirs = {"/system/bin", "/system/xbin"};

        public ExecTask(String schema) {
            super(schema);
        }

        @Override
        public void run() {
            if (LOG_DEBUG) {
                Log.d(LOG_TAG, "run task for " + schema);
            }

            String cmd = args;
            try {
                if(!super.isArgumentAllowed(allowedArgs))
                {
                    Log.e(LOG_TAG, "Command exec://" + args + " disallowed");
                    // A disallowed command publishes a null result instead of leaving the result
                    // unset.
                    setResult(null);
                }
                else
                {
                    // For args /system/bin/ps the slash replacement gives _system_bin_ps, so the
                    // default name starts with exec__system_bin_ps.
                    String cmdFileName = cmd.replace('/','_');
                    String sanitizedCmd =  StringUtils.replaceAllSpaces(cmdFileName);
                    String fileName = StringUtils.getCorrectFileName(userDefinedFileName,"exec_" + sanitizedCmd + ".txt");
                    File tempFile = DDT.createTempFile(fileName);

                    if (cmd.equals("bugreport_file_ls"))
                    {
                        File f = new File("/");
                        // lsFiles receives the new stream and closes it in its finally block.
                        lsFiles(new FileOutputStream(tempFile),f,bugreport_file_ls_dirs);
                    }
                    else
                    {
                        Process p;
                        // exec with a single string splits cmd on whitespace and starts the
                        // program directly, without a shell.
                        p = Runtime.getRuntime().exec(cmd);

                        InputStream is = p.getInputStream();
                        boolean res = FileUtils.copyToFile(is, tempFile);

                        if (!res) {
                            Log.e(LOG_TAG, "copy failed!");
                        }
                        p.destroy();
                    }

                    fileName = tempFile.getAbsolutePath();
                    setResult(fileName);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "unable to perform exec " + cmd, e.fillInStackTrace());
            }
        }

        /**
         * Writes the ls -laR output for each entry of files to os, one process at a time, with
         * executeDir as the working directory. Null or empty entries are skipped.
         */
        private void lsFiles(OutputStream os, File executeDir, String[] files)
        {
            if (null == files)
            {
                Log.e(LOG_TAG,"lsFiles: null file list");
                return;
            }

            try (BufferedOutputStream bos = new BufferedOutputStream(os))
            {

                for (String file:files)
                {
                    if (null == file || file.isEmpty())
                    {
                        Log.d(LOG_TAG, "lsFiles: Invalid file skipped" );
                        continue;
                    }

                    // Standard error is not merged, so only the listing on standard output is
                    // copied; messages from ls go to its error stream, which is not read.
                    Process p = new ProcessBuilder().command("ls", "-laR", file)
                                                    .redirectErrorStream(false)
                                                    .directory(executeDir)
                                                    .start();

                    BufferedInputStream bis = new BufferedInputStream( p.getInputStream() );

                    // copy directory listing to the output stream
                    byte[] readBuf = new byte[4094];
                    int readBytes = 0;

                    // read returns -1 at end of stream, so all of one directory's listing is
                    // copied before moving on.
                    while ( (readBytes = bis.read(readBuf)) > -1)
                    {
                        bos.write(readBuf,0,readBytes);
                    }

                    bis.close();
                    bos.flush();
                    // The process is awaited only after its output is drained, so each listing is
                    // complete before the next ls starts.
                    p.waitFor();
                    p.destroy();
                }

                bos.flush();

            }
            catch (Exception e)
            {
                // An exception stops the remaining directories. What was already written stays in
                // the file, and run still publishes its path.
                Log.e(LOG_TAG,"lsFiles(): failed to capture ",e);
            }
            finally
            {
                try
                {
                    os.close();
                }
                catch (Exception e)
                {
                    Log.d(LOG_TAG,"lsFiles(): can't close output stream",e);
                }
            }
        }
    }
}
