/*
 * Runs EclipseHost.main on three temporary files with System.out redirected into a buffer, then
 * compares the printed lines, so the whole path from framework start to the plug-in's describer is
 * exercised end to end.
 */
package mega.core.contenttype;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EclipseHostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String name, String contents) throws Exception {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), contents);
        return file.getPath();
    }

    @Test
    public void eclipseRuntimeTellsLightningMarkupThroughThePlugin() throws Exception {
        // c.cmp holds no Aura element; the expected output still gives it mega.core.lightning, but
        // with a null FORMAT.
        String[] files = { file("a.cmp", "<aura:component>\n</aura:component>\n"),
                file("b.app", "<aura:application>\n</aura:application>\n"), file("c.cmp", "<div/>\n") };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            EclipseHost.main(files);
        } finally {
            // Restoring the original stream in finally keeps later tests printing to the console
            // even if main throws.
            System.setOut(console);
        }
        assertEquals(files[0] + " mega.core.lightning aura:component\n"
                + files[1] + " mega.core.lightning aura:application\n"
                + files[2] + " mega.core.lightning null\n", out.toString());
    }
}
