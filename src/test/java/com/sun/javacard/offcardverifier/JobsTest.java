/*
 * Runs each command-line tool (Verifier, VerifyExp, VerifyRev) through the Tools helpers on the
 * samples/ files and on files written from the Samples builders, checking exit status and output
 * fragments. It also calls Verifier.verifyCap and CompareVersion.compare directly, where a later
 * call relies on state loaded by an earlier one.
 */
package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.javacard.offcardverifier.exportfile.CompareVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import org.junit.Test;

/** One test for each job of the tools, run as a user runs them, on the files in samples/. */
public class JobsTest extends Tools {

    @Test
    public void verifierAcceptsAppletPackage() throws Exception {
        expect(0, "Verifier", LANG, FRAMEWORK, "samples/hello.cap",
               "=version", "=Now verifying samples/hello.cap", "=completed with 0 warning(s) and 0 errors");
    }

    @Test
    public void verifierAcceptsLibraryAgainstItsOwnExportFile() throws Exception {
        expect(0, "Verifier", LANG, "samples/lib.exp", "samples/lib.cap",
               "=Now verifying samples/lib.cap", "=completed with 0 warning(s) and 0 errors");
    }

    @Test
    public void verifierRejectsFaultyCapFile() throws Exception {
        CapBuilder b = Samples.hello();
        // This is the same patch as CapFileTest.typeErrorInBytecode; here the check is on the part
        // of the message that locates the method.
        b.cls(Samples.HELLO).method("process").code.bytes.set(3, 0x18); // sadd on a reference
        rejectApplet(b, "Method with descriptor at Descriptor component, offset");
    }

    @Test
    public void verifyExpChecksOneExportFile() throws Exception {
        expect(0, "VerifyExp", "samples/lib.exp", "=completed with 0 warning(s) and 0 errors");
        CapBuilder.Exp e = Samples.libExp(0);
        // Any value other than the export file magic number fails the first check.
        e.magic = 0xcafebabe;
        expect(2, "VerifyExp", exp(e, "bad.exp"), "=does not start with the export file magic number");
    }

    @Test
    public void verifyRevChecksCompatibility() throws Exception {
        expect(0, "VerifyRev", "samples/lib.exp", "samples/v2/lib.exp", "=Revision check completed with 0 warning(s)");
        // Minor version 1 with reset but no peek, so peek counts as removed in the new revision.
        CapBuilder.Exp dropped = new CapBuilder.Exp("com/acme/lib", "F00000000201", 1, 1, 1);
        dropped.cls(0, 0x0001, Samples.COUNTER, new String[] {Samples.OBJECT})
            .field(0, 0x0009, "count", "S").method(1, 0x0009, "reset", "()V");
        expect(2, "VerifyRev", "samples/lib.exp", exp(dropped, "v3/lib.exp"),
               "=Method peek of class com/acme/lib/Counter is missing from the new revision");
        // lang.exp belongs to another package, so the pair is refused with the usage text.
        expect(2, "VerifyRev", "samples/lib.exp", "samples/lang.exp", "=Usage: VerifyRev");
        // Two comparisons in one process: equal versions, then a newer minor version.
        ExportFile lib = ExportFile.readFromFile(new File("samples/lib.exp"));
        // No assertion here: both comparisons only have to return without throwing.
        CompareVersion.compare(lib, lib);
        CompareVersion.compare(lib, ExportFile.readFromFile(new File("samples/v2/lib.exp")));
    }

    @Test
    public void verifyCapCallReturnsOrThrows() throws Exception {
        // verifyCap takes the package name in dotted form and the export files as a Vector of
        // File.
        Vector<File> exports = new Vector<>();
        exports.add(new File(LANG));
        exports.add(new File(FRAMEWORK));
        try (FileInputStream in = new FileInputStream("samples/hello.cap")) {
            Verifier.verifyCap(in, "com.acme.hello", exports);
        }
        CapBuilder b = Samples.hello();
        b.cls(Samples.HELLO).method("install").desc = "([BS)V";
        // The export files stay loaded from the call above.
        try (FileInputStream in = new FileInputStream(cap(b, "bad.cap"))) {
            Verifier.verifyCap(in, "com.acme.hello", new Vector<File>());
            // This runs only if verifyCap returns; the expected VerifierError skips it.
            fail("a wrong install method was accepted");
        } catch (VerifierError e) {
            assertTrue(e.getMessage(), e.getMessage().contains("The install method has type void(byte[],short)"));
        }
        // The entries of another package in the same file are skipped.
        File both = new File(tmp.getRoot(), "both.cap");
        // Both JARs are copied into one. The loop gets each entry and opens an entry of the same
        // name, and its update step transfers that entry's bytes; putNextEntry closes the previous
        // entry.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(both))) {
            for (String f : new String[] {"samples/lib.cap", "samples/hello.cap"})
                try (JarInputStream in = new JarInputStream(new FileInputStream(f))) {
                    for (JarEntry e; (e = in.getNextJarEntry()) != null; in.transferTo(jar))
                        jar.putNextEntry(new JarEntry(e.getName()));
                }
        }
        try (FileInputStream in = new FileInputStream(both)) {
            Verifier.verifyCap(in, "com.acme.hello", new Vector<File>());
        }
    }

    @Test
    public void optionsOfEachTool() throws Exception {
        for (String tool : new String[] {"Verifier", "VerifyExp", "VerifyRev"}) {
            // Both options end with status 2 for every tool.
            expect(2, tool, "-version", "=Off-card CAP and export file verifier, version 1.0");
            expect(2, tool, "-help", "=Usage: " + tool + " [-verbose] [-nobanner] [-nowarn]");
        }
        // -verbose adds progress for each component and each export file read; -nobanner drops the
        // version banner checked below.
        Run r = expect(0, "Verifier", "-verbose", "-nobanner", LANG, FRAMEWORK, "samples/hello.cap",
                       "=Verifying the Header component", "=Verifying the Method component",
                       "=Read export file samples/lang.exp");
        assertFalse(r.out, r.out.contains("verifier, version"));
        // The package option selects the package the entries are read for.
        expect(2, "Verifier", "-package", "com.acme.other", LANG, FRAMEWORK, "samples/hello.cap",
               "=is not part of package com.acme.other", "=no Header component");
        // A package whose int flag is set but uses no int warns, unless warnings are off.
        CapBuilder b = Samples.hello();
        b.ints = true;
        String cap = cap(b, "ints.cap");
        // Without -nowarn, the unused int flag gives one warning and still status 0.
        expect(0, "Verifier", LANG, FRAMEWORK, cap, "=int flag of the Header component is set", "=with 1 warning(s)");
        r = expect(0, "Verifier", "-nowarn", LANG, FRAMEWORK, cap, "=with 0 warning(s)");
        // -nowarn removes the warning text as well as the count.
        assertEquals(r.out, -1, r.out.indexOf("Warning"));
    }
}
