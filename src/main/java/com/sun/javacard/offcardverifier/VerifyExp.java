/*
 * Command-line tool that checks a single export file. It accepts the same options as Verifier.main
 * except -package, requires exactly one remaining argument ending in .exp, reads it with
 * ExportFile.readFromFile and calls verify. A VerifierError prints its message with the warning
 * count to standard error and exits with status 2; success prints the warning count.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;

class VerifyExp {
    static int verbose = 1;
    static boolean printTrace = false;

    static public void main(final String[] args) {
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
                Messages.println("MainExp.3", versionArgs);
                Messages.exactPrintLn ( ToolsVersion.getCopyrightBanner() ) ;
                System.exit(2);
            }else {
                printUsageAndExit();
            }
            index++;
        }
        // index + 1 must equal args.length, so exactly one argument may follow the options; none,
        // or two or more, print usage.
        if (index + 1 != args.length) {
            printUsageAndExit();
        }
        if (verbose >= 1 && printBanner) {
            Messages.println("MainExp.3", ToolsVersion.getProductName(), ToolsVersion.getVersion( 2 ) );
        }
        Messages.exactPrintLn ( ToolsVersion.getCopyrightBanner() ) ;
        final String arg = args[index];
        // The extension is checked after the banner is printed, so a wrong name still shows the
        // banner before usage.
        if (!arg.endsWith(".exp")) {
            printUsageAndExit();
        }
        final File f1 = new File(arg);
        if (verbose >= 1) {
            Messages.println("MainExp.4", arg);
        }
        try {
            final ExportFile e = ExportFile.readFromFile(f1);
            e.verify();
        } catch (final VerifierError e) {
            Messages.printTo(System.err);
            Messages.println("MainExp.2",Messages.numWarning,e.getMessage(),
                    Messages.format("MainExp.6"));
            System.exit(2);
        }
        // Reached only when reading and verify raised no VerifierError.
        Messages.println("MainExp.5", Messages.numWarning);
    }

    private static void printUsageAndExit() {
        Messages.printTo(System.err);
        Messages.println("MainExp.1");
        System.exit(2);
    }
}
