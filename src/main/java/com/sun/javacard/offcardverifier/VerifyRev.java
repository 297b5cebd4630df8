/*
 * Command-line tool that compares two versions of one export file with CompareVersion.compare. It
 * takes the same options as VerifyExp, then exactly two .exp paths, which must differ as strings
 * but have the same file name, e.g. old/p.exp and new/p.exp. Any VerifierError from reading or
 * comparing ends the run with status 2 after printing its message and the warning count.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.CompareVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;

class VerifyRev {
    static int verbose = 1;
    static boolean printTrace = false;

    static public void main(final String args[]) {
        boolean printBanner = true;
        int index = 0;
        while (index < args.length
            && args[index].length() > 0
            && args[index].charAt(0) == '-') {
            final String arg = args[index];
            if (arg.equals("-verbose")) {
                verbose++;
            } else if (arg.equals("-nobanner")) {
                printBanner = false;
            } else if (arg.equals("-nowarn")) {
                VerifierError.noWarn = true;
            } else if (arg.equals("-help")) {
                printUsageAndExit();
            } else if (arg.equals("-version")) {
                final Object versionArgs[] = {ToolsVersion.getProductName(),
                    ToolsVersion.getVersion( 2 )};
                Messages.println("MainRev.3", versionArgs);
                Messages.exactPrintLn ( ToolsVersion.getCopyrightBanner() ) ;
                System.exit(2);
            } else {
                printUsageAndExit();
            }
            index++;
        }
        // Exactly two arguments must remain after the options.
        if (index + 2 != args.length) {
            printUsageAndExit();
        }
        if (verbose >= 1 && printBanner) {
            Messages.println("MainRev.3", ToolsVersion.getProductName(), ToolsVersion.getVersion( 2 ) );
        }
        Messages.exactPrintLn ( ToolsVersion.getCopyrightBanner() ) ;
        final String arg1 = args[index];
        final String arg2 = args[index+1];
        // Rejects the same argument text given twice, e.g. a/p.exp and a/p.exp.
        if (arg1.equals(arg2)) {
            printUsageAndExit();
        }
        if (!arg1.endsWith(".exp") || !arg2.endsWith(".exp")) {
            printUsageAndExit();
        }
        final File f1 = new File(arg1);
        final File f2 = new File(arg2);
        // getName keeps only the last path element, so x/p.exp and y/p.exp pass while x/p.exp and
        // x/q.exp print usage.
        if (!f1.getName().equals(f2.getName())) {
            printUsageAndExit();
        }
        if (verbose >= 1) {
            Messages.println("MainRev.4", arg1, arg2);
        }
        try {
            // Both files are read before comparing; e1 comes from the first argument and e2 from
            // the second, and they are passed to compare in that order.
            final ExportFile e1 = ExportFile.readFromFile(f1);
            final ExportFile e2 = ExportFile.readFromFile(f2);
            CompareVersion.compare(e1, e2);
        } catch (final VerifierError e) {
            Messages.printTo(System.err);
            Messages.println("MainRev.2",Messages.numWarning,e.getMessage(),
                    Messages.format("MainRev.7"));
            System.exit(2);
        }
        Messages.println("MainRev.5", Messages.numWarning);
    }

    private static void printUsageAndExit() {
        Messages.printTo(System.err);
        Messages.println("MainRev.1");
        System.exit(2);
    }

}
