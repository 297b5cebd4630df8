package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfConstant_Package;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.io.File;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class derives from class Safeptr.  It describes the structure of the
 * Import component of a CAP file and provides some functions for convenience
 * at using the Import component.
 * <br>
 * Once verified by method verify, package tokens can be converted
 * to references with the method importPackage.  The inverse
 * method tokenForPackage is also used by the verifier.
 */
class ImportComponent extends Safeptr {
    ImportComponent(byte[] data) {
        super(data, "Import");
    }

    /**
     * The count is the first byte of the component, so it lies in 0..255; verify rejects anything
     * above 0x80.
     */
    int count() {
        return u1(0);
    }

    /**
     * The package_info entries start right after the count byte; the returned pointer is advanced
     * in place by next().
     */
    PackageInfo packageInfo() {
        return new PackageInfo(offset(1));
    }
    
    /**
     * Filled by verify in package-token order, so index i is the export file for token i;
     * tokenForPackage may append entries past numImportedPackages.
     */
    public Vector importedPackages;

    /**
     * Checks that this ImportComponent is consistent with the export files
     * previously read by static method readExportFile.  Inconsistencies
     * are reported by throwing a VerifierError.
     */
    void verify() {
		if (Verifier.verbose >= 2) {
		    Messages.println("ImportComponent.100");
		}
	// At most 128 imported packages are allowed; the count is checked before anything is read from
	// the entries.
	if (count() > 0x80) {
	    throw new VerifierError("ImportComponent.1", count());
	}
	importedPackages = new Vector(count());
	numImportedPackages = 0;
	PackageInfo pi = packageInfo();
	for(int i = 0; i < count(); i++ ){
	    if (!AID.isValid(pi)) {
		throw new VerifierError("ImportComponent.2", AID.pretty(pi));
	    }
	    // A package may not import itself, so its AID must differ from the one in the Header
	    // component.
	    if (AID.same(pi, Cap.Header.thisPackage())) {
		throw new VerifierError("ImportComponent.2", AID.pretty(pi));
	    }
	    ExportFile ef = findExportByAid(pi);
	    if (ef==null) {
		throw new VerifierError("ImportComponent.3", AID.pretty(pi));
	    }
	    EfConstant_Package pe = ef.thisPackage();	
	    // The major versions must match exactly, while the export file may carry a newer minor
	    // version. For example, import 1.2 is accepted against export 1.3 but rejected against 1.1
	    // or 2.2.
	    if (!(pi.majorVersion() == pe.majorVersion
		  && pi.minorVersion() <= pe.minorVersion)) {
		throw new VerifierError("ImportComponent.4", ef.thisName(), 
					AID.pretty(pi),
					pi.majorVersion(), pi.minorVersion(),
					pe.majorVersion, pe.minorVersion);
	    }
		if (Verifier.verbose >= 2) {
		    if (pi.minorVersion() == pe.minorVersion) {
			Messages.println("ImportComponent.101", ef.thisName(), AID.pretty(pi),
						pi.majorVersion(), pi.minorVersion());
		    } else {
			Messages.println("ImportComponent.102", ef.thisName(), AID.pretty(pi), 
						pi.majorVersion(), pi.minorVersion(),
						pe.majorVersion, pe.minorVersion);
		    }
		    Messages.println("ImportComponent.103", ef.file);
		}
	    importedPackages.add(ef);
	    numImportedPackages++;
	    pi.next();
	}
	// After reading count entries the pointer must sit exactly at the component end, so trailing
	// bytes are rejected.
	if (!pi.atComponentEnd()) {
	    throw new VerifierError("ImportComponent.5");
	}
    }

    /**
     * Shared across all instances and filled only by readExportFile; every lookup below searches
     * this list in insertion order.
     */
    private static Vector exportFiles = new Vector();

    /**
     * Convert from the internal package token (used in the CAP
     * file) to the structure containing all the information found in
     * the export file for this package.
     */
    ExportFile importPackage(int token) {
	// Only tokens declared in the Import component are accepted, so packages appended later by
	// tokenForPackage are out of range here.
	if (token<0 || token>=numImportedPackages) {
	    return null;
	} else {
	    // The bit set exists only after initialize(); before that, lookups leave no record of the
	    // use.
	    if (referencedImportedPackages!=null)
		referencedImportedPackages.set(token);
	    return(ExportFile)importedPackages.get(token);
	}
    }

    /**
     * Variant of importPackage without range check.
     */
    ExportFile exportfileForPackageToken(int gpptr) {
	if (referencedImportedPackages!=null)
	    referencedImportedPackages.set(gpptr);
	return (ExportFile)importedPackages.get(gpptr);
    }

    /**
     * Convert the fully qualified name of a package into a token that can
     * be found in the Constant Pool component.
     */
    int tokenForPackage(String name) {
	// Comparing by name, the first match wins; a hit also marks the package as referenced when
	// tracking is active.
	for(int i=0; i<importedPackages.size(); ++i) {
	    if (name.equals(((ExportFile)importedPackages.get(i)).thisName())) {
		if (referencedImportedPackages!=null)
		    referencedImportedPackages.set(i);
		return i;
	    }
	    
	}
	// A package that is not imported is appended, and its new token is the vector size minus one.
	// Such a package is neither marked as referenced nor counted in numImportedPackages.
	ExportFile ef = findExportByName(name);
	if (ef==null)
	    throw new VerifierError("ImportComponent.6", name);
	importedPackages.add(ef);
	return importedPackages.size()-1;	// new import
    }
    
    /**
     * Number of imported packages.
     */
    private int numImportedPackages;

    private BitSet referencedImportedPackages;

    void initialize() {
        // Sized from count(); BitSet grows on demand, so the size is only a hint.
        referencedImportedPackages = new BitSet(count());
    }
    
    /**
     * Warns about each declared import that no lookup marked. This needs initialize() to have run
     * first, or referencedImportedPackages is null.
     */
    void checkUnreferencedPackages() {
        for (int i = 0; i < numImportedPackages; i++) {
            if (!referencedImportedPackages.get(i)) {
                VerifierError.warning("ImportComponent.105", ((ExportFile)importedPackages.get(i)).thisName());
            }
        }
    }

    /**
     * Parse and verify an export file and add it to the known export files.
     */
    static void readExportFile(File exportf) {
	ExportFile ef = ExportFile.readFromFile(exportf);
	ef.verify();
	// The file is added only if parsing and verify() both succeed, so a failing file leaves the
	// list unchanged.
	exportFiles.add(ef);
		if (Verifier.verbose >= 2) {
		    Messages.println("ImportComponent.104", exportf, ef.thisName(), 
				ef.thisPackage().majorVersion,
				ef.thisPackage().minorVersion);
		}
    }

    /**
     * Search the export files already read by readExportFile for
     * one that corresponds to the package identified by its AID.
     */
    static ExportFile findExportByAid(PackageInfo pi) {
	ExportFile result = null;
	Enumeration e = exportFiles.elements();
	while (e.hasMoreElements()) {
	    ExportFile ef = (ExportFile)(e.nextElement());
	    // Two export files with the same AID make the lookup ambiguous, and that is reported as an
	    // error rather than picking one.
	    if (AID.same(pi, ef.thisPackage().AID)) {
		if (result==null) {
		    result = ef;
		} else {
		    throw(new VerifierError("ImportComponent.7",result.file,ef.file));
		}
	    }
	}
	return result;
    }

    /**
     * Strict search the export files already read by readExportFile for one that corresponds to the package identified by its AID and Version numbers.
     */
    static ExportFile findExportByAidAndVersion(PackageInfo pi) {
	Enumeration e = exportFiles.elements();
	while (e.hasMoreElements()) {
	    ExportFile ef = (ExportFile)(e.nextElement());
            EfConstant_Package testedP = ef.thisPackage();
	    // Unlike findExportByAid, duplicates are not reported here; the first file with the same
	    // AID and exact version is returned.
	    if (AID.same(pi, testedP.AID)
		&& pi.majorVersion() == testedP.majorVersion
		&& pi.minorVersion() == testedP.minorVersion)
            return ef;
	}
	return null;
    }

    /**
     * Search the export files already read by readExportFile for all corresponding to the package identified by its AID.
     */
    static Vector findAllExportByAid(PackageInfo pi) {
        Vector result = new Vector(4);
	Enumeration e = exportFiles.elements();
	while (e.hasMoreElements()) {
	    ExportFile ef = (ExportFile)(e.nextElement());
	    if (AID.same(pi, ef.thisPackage().AID)) {
                result.add(ef);
            }
        }
	return result;
    }

    /**
     * Search the export files already read by readExportFile for
     * one with the given package name.
     */
    static ExportFile findExportByName(String name) {
	Enumeration e = exportFiles.elements();
	while (e.hasMoreElements()) {
	    ExportFile ef = (ExportFile)(e.nextElement());
	    // The first export file with this name wins; name must not be null.
	    if (name.equals(ef.thisName())) {
		return ef;
	    }
	}
	return null;
    }
}
