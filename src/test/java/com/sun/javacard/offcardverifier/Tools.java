package com.sun.javacard.offcardverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: starts a tool's main in a fresh JVM, as a user does, since main calls System.exit
 * and the verifier keeps static state between files.
 */
class Tools {
    static final String PKG = "com.sun.javacard.offcardverifier.";
    static final String LANG = "samples/lang.exp", FRAMEWORK = "samples/framework.exp";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exit code and output (standard output, then standard error) of one run. */
    static class Run {
        int exit;
        String out;
    }

    static Run run(String tool, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        // The child uses the same Java installation and class path as the test run.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(PKG + tool);
        for (String a : args) cmd.add(a);
        // Standard error is merged into standard output so a single stream holds both, and the
        // child cannot stall on an unread error pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor; waiting first could hang once the child
        // fills the pipe buffer.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        Run r = new Run();
        r.exit = p.waitFor();
        r.out = out.toString();
        return r;
    }

    /** Runs the tool and checks its exit code and that its output holds each text. */
    static Run expect(int exit, String tool, String... argsThenTexts) throws Exception {
        List<String> args = new ArrayList<>(), texts = new ArrayList<>();
        // An argument starting with "=" is an expected text, with the "=" removed; all others are
        // passed to the tool in order, so a real argument cannot start with "=".
        for (String a : argsThenTexts) (a.startsWith("=") ? texts : args).add(a.startsWith("=") ? a.substring(1) : a);
        Run r = run(tool, args.toArray(new String[0]));
        // The output is the failure message, so a wrong exit code shows what the tool printed.
        assertEquals(r.out, exit, r.exit);
        for (String t : texts) assertTrue(r.out, r.out.contains(t));
        return r;
    }

    /** Writes a CAP file built from the given components into the temporary folder. */
    String cap(CapBuilder b, java.util.Map<String, byte[]> components, String name) throws IOException {
        File f = new File(tmp.getRoot(), name);
        b.write(components, f);
        return f.getPath();
    }

    String cap(CapBuilder b, String name) throws IOException {
        return cap(b, b.build(), name);
    }

    String exp(CapBuilder.Exp e, String name) throws IOException {
        return CapBuilder.write(e.bytes(), new File(tmp.getRoot(), name)).getPath();
    }

    /** Verifies the applet package with the sample export files; expects a rejection naming text. */
    void rejectApplet(CapBuilder b, String text) throws Exception {
        expect(2, "Verifier", LANG, FRAMEWORK, cap(b, "x.cap"), "=" + text, "=Verification failed");
    }

    void acceptApplet(CapBuilder b) throws Exception {
        expect(0, "Verifier", LANG, FRAMEWORK, cap(b, "x.cap"), "=with 0 warning(s) and 0 errors");
    }
}
