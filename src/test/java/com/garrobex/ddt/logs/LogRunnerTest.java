/*
 * Exercises LogRunner's capture schemes end to end: each test hands LogRunner a request list and
 * checks the files it reports by reading them back from disk. Before each test, makeStorage
 * creates the ramdump folder under the app storage path and remembers the highest folder it had to
 * create, so removeStorage deletes only what that test added. The run helper parses a JSON request
 * list and keeps only the non-ramdump results, whose entries are file paths as strings.
 */
package com.garrobex.ddt.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.garrobex.ddt.config.ConfigurationUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import stubs.TableProvider;
import stubs.ddt.ActivityManagerStub;
import stubs.ddt.DiagnosticServiceStub;
import stubs.ddt.DiagnosticsDaemonStub;

/** LogRunner runs the capturers its requests name, which write under the diagnostics app's storage. */
@RunWith(RobolectricTestRunner.class)
public class LogRunnerTest {
    private static final File STORAGE = new File("/data/data/com.garrobex.ddt/ss/storage");

    private static final File RAMDUMPS = new File(STORAGE, "ramdump");

    /** The topmost of the folders the capturers name that this test made, removed after it. */
    private File mMade;

    @Before
    public void makeStorage() throws IOException {
        // Walks up from RAMDUMPS while each folder is missing, so the last missing one ends in
        // mMade. For example, if only /data/data exists, mMade becomes
        // /data/data/com.garrobex.ddt. If RAMDUMPS already exists the loop never runs, mMade stays
        // null and nothing is deleted afterwards.
        for (File f = RAMDUMPS; !f.exists(); f = f.getParentFile()) {
            mMade = f;
        }
        FileUtils.forceMkdir(RAMDUMPS);
    }

    @After
    public void removeStorage() throws IOException {
        if (mMade != null) {
            FileUtils.deleteDirectory(mMade);
        }
    }

    private static List<Object> run(String json) {
        // The second argument is null, and any ramdump results, kept under RAMDUMP_TASK_KEY, are
        // dropped here.
        HashMap<String, ArrayList<Object>> results = new LogRunner().parseFromJSON(json, null);
        return results.get(LogRunner.NON_RAMDUMP_TASKS_KEY);
    }

    private static String read(Object path) throws IOException {
        // Results arrive as Object, so a result that is not a String path fails here with
        // ClassCastException.
        return FileUtils.readFileToString(new File((String) path), StandardCharsets.UTF_8);
    }

    @Test
    public void stringCapturerWritesTheMessage() throws IOException {
        // The request names note.txt, but the test expects LogRunner to add text after note-
        // before the extension, so only the prefix and .txt are checked; everything after the
        // second slash becomes the file content.
        List<Object> results = run("['string://note.txt/hello world']");
        String path = (String) results.get(0);
        assertTrue(path, path.startsWith(STORAGE + "/note-") && path.endsWith(".txt"));
        assertEquals("hello world", read(path));
    }

    /** A provider serving the files of a folder by their path. */
    public static class FilesProvider extends TableProvider {
        static File sRoot;

        @Override
        protected String[] schema() {
            return new String[0];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the URI path onto sRoot, so a request for shell/bugreport/report.zip opens
            // sRoot/shell/bugreport/report.zip, read-only.
            return ParcelFileDescriptor.open(new File(sRoot, uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void contentCapturerCopiesTheProvidersFile() throws IOException {
        FilesProvider.sRoot = Files.createTempDirectory("reports").toFile();
        File report = new File(FilesProvider.sRoot, "shell/bugreport/report.zip");
        FileUtils.writeStringToFile(report, "zipped", StandardCharsets.UTF_8);
        TableProvider.register(FilesProvider.class, "com.example.reports");
        ActivityManagerStub.install();

        List<Object> results = run("['content://com.example.reports/shell/bugreport/report.zip']");
        // The copy lands under STORAGE/bugreports with the first path segment dropped:
        // shell/bugreport/report.zip becomes bugreports/bugreport/report.zip.
        assertEquals(Arrays.asList(STORAGE + "/bugreports/bugreport/report.zip"), results);
        assertEquals("zipped", read(results.get(0)));
        FileUtils.deleteDirectory(FilesProvider.sRoot);
    }

    @Test
    public void execCapturerRunsOnlyAllowedCommands() throws IOException {
        // The map entry names the output, and the rm request is expected to yield no result at
        // all, hence a size of one.
        List<Object> results = run("[{'disk.txt': 'exec://df'}, 'exec://rm -r /']");
        assertEquals(1, results.size());
        String path = (String) results.get(0);
        assertTrue(path, path.startsWith(STORAGE + "/disk") && path.endsWith(".txt"));
        assertTrue(read(path).contains("Filesystem"));
    }

    @Test(timeout = 60000)
    public void kernelDumpHoldsWhatTheDaemonWrote() throws IOException {
        DiagnosticsDaemonStub.install();
        // The dump's first line must match the first line of dmesg run on the machine hosting the
        // test; the 60-second timeout fails the test instead of waiting forever.
        String dump = read(run("['kerneldump://']").get(0));
        String dmesg = IOUtils.toString(new ProcessBuilder("dmesg").start().getInputStream(), StandardCharsets.UTF_8);
        assertEquals(dmesg.split("\n")[0], dump.split("\n")[0]);
    }

    @Test
    public void dropboxCaptureNamedByTheRequestStaysInItsFolder() throws IOException {
        List<Object> results = run("[{'box.log': 'dropbox://system_app_crash/100'}]");
        assertEquals(Arrays.asList(STORAGE.getParent() + "/box.log"), results);
    }

    @Test
    public void typeIdsNameTheirSchemes() {
        assertEquals("ramdump", LogTypeURI.getURI(5));
        assertEquals("null", LogTypeURI.getURI(15));
        assertEquals(4102, LogTypeURI.getTypeID("string"));
        assertEquals(-1, LogTypeURI.getTypeID("nvram2"));
        assertTrue(new LogRunner().parse(15, "x", null).isEmpty());
        String path = (String) new LogRunner().parse(4102, "typed.txt/by id", null).get(LogRunner.NON_RAMDUMP_TASKS_KEY).get(0);
        assertTrue(path, path.startsWith(STORAGE + "/typed-"));
    }

    @Test
    public void eachRamdumpRunReturnsOnlyItsOwnPaths() throws Exception {
        File first = File.createTempFile("first", ".tar");
        File second = File.createTempFile("second", ".tar");
        LogRunner runner = new LogRunner();
        // The same runner is reused, so the second call must not still report the first path;
        // ramdump results do not carry over between calls.
        assertEquals(Arrays.asList(first.getPath()),
                runner.parse(5, first.getPath(), "geid").get(LogRunner.RAMDUMP_TASK_KEY));
        assertEquals(Arrays.asList(second.getPath()),
                runner.parse(5, second.getPath(), "geid").get(LogRunner.RAMDUMP_TASK_KEY));
        first.delete();
        second.delete();
    }

    @Test
    public void parametersAreSetAndReadThroughTheService() {
        DiagnosticServiceStub.install();
        assertTrue(ConfigurationUtils.setParam("log_level", "3"));
        assertEquals("3", ConfigurationUtils.getParam("log_level", "1"));
        assertEquals("1", ConfigurationUtils.getParam("logsizedays", "1"));

        // The annotations request splits its argument at the slash into the incident number and
        // the email address, both stored as parameters.
        run("['annotations://INC42/me@example.com']");
        assertEquals("INC42", ConfigurationUtils.getParam("cso_incident_number", null));
        assertEquals("me@example.com", ConfigurationUtils.getParam("cso_email_address", null));
    }
}
