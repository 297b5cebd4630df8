package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

/**
 * Compares two versions of the same export file.
 */

public class CompareVersion {

    /**
     * Written by findNewer before compare reads it, as are latest and old; being static, they are
     * shared by every call.
     */
    private static boolean sameVersion = false;
    private static ExportFile latest;
    private static ExportFile old;

/*
 * Checks that both export files describe the same package, then either
 * checks them for equality (same minor version) or checks that the
 * newer one is compatible with the older one.
 */
    public static void compare(ExportFile file1, ExportFile file2) {
	// Fails before any version check if the two package names differ.
	comparePackageNames(file1,file2);
	// Must run before the test below, since it sets sameVersion, latest and old.
	findNewer(file1, file2);
	if (sameVersion) {
	    VerifierError.generalMessage("MainRev.6");
	    file1.checkEquality(file2);
	} else
	    old.compareTo(latest);
    }

    public static void comparePackageNames(ExportFile file1, ExportFile file2) {
	String name1 = file1.thisName();
	String name2 = file2.thisName();
	if (!name1.equals(name2))
	    throw new VerifierError("RevisionError.40",
				    file1.thisName(),file2.thisName());
    }


/*
 * Both files must have the same major version. A warning is given when
 * the minor versions differ by more than one. The file with the higher
 * (or equal) minor version is recorded as the latest one.
 */

    private static void findNewer(ExportFile file1, ExportFile file2) {
	int longestAID = 0;
	int lengthAID = 0;
	int majorLatest = 0;
	int minorLatest = 0;
	EfConstant_Package pkg1, pkg2;
	pkg1 = (EfConstant_Package)file1.constantPool[file1.thisPackage];
	pkg2 = (EfConstant_Package)file2.constantPool[file2.thisPackage];
	if (pkg1.majorVersion != pkg2.majorVersion)
	    throw new VerifierError("MajorVersion.1");
	short min1 = pkg1.minorVersion;
	short min2 = pkg2.minorVersion;
	// Minor versions are unsigned bytes, so diff lies in -255..255; for 3 and 1 it is 2, which
	// only warns, and the comparison goes on.
	int diff = min1-min2;
	if (diff > 1 || diff < -1)
	    VerifierError.warning("RevisionWarning.1");
	sameVersion = (min1 == min2);
	// On equal minor versions file1 is taken as latest.
	if (min1 >= min2) {
	    latest = file1;
	    old = file2;
	} else {
	    latest = file2;
	    old = file1;
	}
    }
}
