/*
 * Runs DroidPseudo's main class in a separate JVM, with the current java home and class path, and
 * checks its exit status, its output and the files it writes next to a temporary res/values
 * folder. Each run stores the combined output in out, which the test reads right after the call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DroidPseudo run as its users run it, in a process of its own. */
public class DroidPseudoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;

    /**
     * The command is java -cp followed by the class path, the class name, then the test's
     * arguments; those four fixed slots are why the array is args.length + 4.
     */
    private int run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "DroidPseudo";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Error output is merged into standard output, so messages land in out too. Reading to the
        // end before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    @Test
    public void pseudoLocalisesIntoValuesKlAndDropsUntranslatable() throws Exception {
        File values = tmp.newFolder("res", "values");
        File strings = new File(values, "strings.xml");
        Files.writeString(strings.toPath(), "<resources>"
                + "<string name=\"hello\">hello</string>"
                + "<string name=\"key\" translatable=\"false\">key</string>"
                + "</resources>");

        // With -u pe, the text for hello under values-kl starts with "pe", and the string marked
        // translatable="false" is left out.
        assertEquals(0, run("-i", strings.getPath(), "-u", "pe"));

        String kl = Files.readString(new File(tmp.getRoot(), "res/values-kl/strings.xml").toPath());
        assertTrue(kl, kl.contains("name=\"hello\">pe0[h\u00C9\u0141\u0141\u00D4"));
        assertFalse(kl, kl.contains("\"key\""));
    }

    @Test
    public void onlyTheValuesDirectoryIsRenamedWhenAParentNameContainsValues() throws Exception {
        // The outer folder name myvalues contains "values"; only res/values may get the -kl
        // suffix.
        File values = tmp.newFolder("myvalues", "res", "values");
        File strings = new File(values, "strings.xml");
        Files.writeString(strings.toPath(), "<resources><string name=\"hello\">hello</string></resources>");

        int status = run("-i", strings.getPath());
        assertEquals(out, 0, status);

        assertTrue(out, new File(tmp.getRoot(), "myvalues/res/values-kl/strings.xml").isFile());
    }

    @Test
    public void usageOnHelpAndErrorWithoutInput() throws Exception {
        assertEquals(0, run("-h"));
        assertTrue(out, out.contains("usage: java -jar path/to/DroidPseudo.jar"));

        // Without -i the tool exits with status 1 and prints the error before the usage text.
        assertEquals(1, run("-u", "pe"));
        assertTrue(out, out.startsWith("Error!! You must supply an input file name."));
        assertTrue(out, out.contains("usage:"));
    }
}
