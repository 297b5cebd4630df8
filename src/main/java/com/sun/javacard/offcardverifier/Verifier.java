/*
 * Command-line and library entry points for verifying CAP files. main parses leading options, then
 * takes the remaining arguments left to right: .exp files are loaded through ImportComponent and
 * anything else is read as a CAP file and run through consistencyChecks. verifyCap does the same
 * for one stream and a list of export files, letting any VerifierError reach its caller instead of
 * exiting. The shared state lives in static fields here and in Cap, Messages and VerifierError.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.ToolsVersion;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class Verifier {
    /**
     * main raises it by one for each -verbose; the banner and progress messages need it to be at
     * least 1.
     */
    static int verbose = 1;
    /**
     * Package name of the CAP file being verified.
     */
    static String packageName = null;
    static boolean printTrace = false;

    static public void main(final String args[]) {
        boolean printBanner = true;
        int index = 0;
        
        // Options end at the first argument that is empty or does not start with '-'; an unknown
        // option, or -package with no following name, prints usage and exits with status 2.
        while ( index < args.length
            && args[index].length() > 0
            && args[index].charAt(0) == '-' ) {
            final String arg = args[index];
            if (arg.equals("-verbose")) {
                verbose++;
            } else if (arg.equals("-nobanner")) {
                printBanner = false;
            } else if (arg.equals("-nowarn")) {
                VerifierError.noWarn = true;
            }else if (arg.equals("-help")) {
                printUsageAndExit();
            } else if (arg.equals("-version")) {
                final Object versionArgs[] = {ToolsVersion.getProductName(),
                    ToolsVersion.getVersion( 2 )};
                Messages.println("Main.3", versionArgs);
                Messages.exactPrintLn ( ToolsVersion.getCopyrightBanner() ) ;
                System.exit(2);
            } else if (arg.equals("-package") && index+1<args.length) {
            	packageName = args[++index];
            } else {
                printUsageAndExit();
            }
            index++;
        }
        // At least one file argument must follow the options.
        if (index == args.length) {
            printUsageAndExit();
        }
        if (verbose >= 1 && printBanner) {
            Messages.println("Main.3", ToolsVersion.getProductName(), ToolsVersion.getVersion( 2 ) );
        }
        Messages.exactPrintLn ( ToolsVersion.getCopyrightBanner() ) ;
        boolean capFileRead = false;
        // Because arguments are handled in order, an export file is loaded before the CAP files
        // listed after it and after those listed before it.
        for (; index < args.length; index++) {
            try {
                final String arg = args[index];
                final File f = new File(arg);
                if (arg.endsWith(".exp")) {
                    ImportComponent.readExportFile(f);
                } else {
                    if (verbose >= 1) {
                        Messages.println("Main.4", arg);
                    }
                    // The warning count is reset per CAP file so the summary printed after it
                    // counts only that file's warnings.
                    Messages.numWarning = 0;
                    Cap.readComponents(f);
                    consistencyChecks();
                    if (verbose >= 1) {
                        Messages.println("Main.5", Messages.numWarning);
                    }
                    capFileRead = true;
                }
            } catch (final VerifierError e) {
                Messages.printTo(System.err);
                Messages.println("Main.2",Messages.numWarning,e.getMessage(),
                                 Messages.format("Main.6"));
                System.exit(2);
            }
        }
        if ((!capFileRead) && (verbose >= 1)) printUsageAndExit();
    }
    
    private static void printUsageAndExit() {
        Messages.printTo(System.err);
        Messages.println("Main.1");
        System.exit(2);
    }
    
    /**
     * Runs the component checks in a fixed order: directory, descriptor and import checks and the
     * export file lookup come before Import, Classref and AbstrInterp are initialized, and those
     * come before the constant pool, class and method checks. Header.checkIntFlag runs after all
     * of them, so any Cap.Header.useInts call they trigger, such as from TypeMethod.parseCap, has
     * already happened.
     */
    private static void consistencyChecks() {
        Cap.Header.verify();
        if (Cap.debugComponentDataBuffer != null) {
            // A debug component becomes a DebugComponent only for header minor version 2;
            // otherwise it is kept as a custom component under its tag.
            if (Cap.Header.minorVersion() == 2) { 
                Cap.Debug = new DebugComponent(Cap.debugComponentDataBuffer);
            } else {
                Cap.addCustomComponent( Cap.debugComponentDataBuffer, Cap.debugComponentTag);
            }
        }
        Cap.Directory.verify();
        Cap.Descriptor.verify();
        Cap.Import.verify();
        if (Cap.Export != null)
            Cap.Export.findExportFile();
        Cap.Import.initialize();
        Classref.initialize();
        AbstrInterp.initialize();
        Cap.ConstantPool.verify();
        Cap.Class.verify();
        Cap.Method.verify();
        Cap.StaticField.verify();
        Cap.ReferenceLocation.verify();
        if (Cap.Applet != null)
            Cap.Applet.verify();
        if (Cap.Export != null)
            Cap.Export.verify();
        Cap.Import.checkUnreferencedPackages();
        Cap.Header.checkIntFlag();
        if (Cap.Debug != null && Cap.capMinorVersion == 2)
            Cap.Debug.verify();
    }
    
    /** 
     * Verifies a CAP file read from the given stream, after loading
     * the given export files.
     */
    public static void verifyCap(final FileInputStream in,final String packageName,
            final Vector  exportPath )  throws Exception {
        // Unlike main, this does not reset Messages.numWarning, and a VerifierError, being a
        // RuntimeException, propagates to the caller.
        Verifier.packageName = packageName;
        for (int i = 0; i < exportPath.size(); i++) {
            ImportComponent.readExportFile((File)exportPath.elementAt(i));
        }
        Cap.readComponents(in);
        consistencyChecks();
    }
}
