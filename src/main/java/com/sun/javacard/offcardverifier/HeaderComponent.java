package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfNames;

/**
 *	The Header component of a CAP file.
 */
class HeaderComponent extends Safeptr {

    /** magic number in this component */
    final static int MAGIC_NUMBER = 0xDECAFFED; 
    /** highest minor version we can support */
    final static int MINOR_VERSION = 2;
   
    /** lowest minor version we can support */
    final static int MIN_MINOR_VERSION = 1;
    /** required major version */
    final static int MAJOR_VERSION = 2;
	
    Safeptr packageNameInfo;
    boolean hasName;

    HeaderComponent(byte[] c) { super(c, "Header"); }

    /**
     * Layout: s4 magic, u1 minor, u1 major, u1 flags, package info from byte 7. In minor version
     * 2, a length-prefixed package name follows.
     */
    int magic() {    return s4(0); }
    int minorVersion() { return u1(4); }
    int majorVersion() { return u1(5); }
    int flags() {   return u1(6); }

    PackageInfo thisPackage() {
	return new PackageInfo(offset(7));
    }



    boolean supportInts;
    void verify() {

	if (Verifier.verbose >= 2)
	    Messages.println("Header.100");

	if (magic() != MAGIC_NUMBER)
	    throw new VerifierError("HeaderComponent.1", magic());
	if (majorVersion() != MAJOR_VERSION)
	    throw new VerifierError("HeaderComponent.2", majorVersion());

	Cap.capMinorVersion = minorVersion();
	if (Cap.capMinorVersion > MINOR_VERSION || 
	    Cap.capMinorVersion < MIN_MINOR_VERSION)
	    throw new VerifierError("HeaderComponent.3", minorVersion());
	    
	// Only the int, export and applet flags may be set.
	if ((flags() & ~(Cap.ACC_INT | Cap.ACC_EXPORT | Cap.ACC_APPLET)) != 0)
	    throw new VerifierError("HeaderComponent.4", flags());

	// The export flag is set exactly when an Export component exists, the applet flag exactly
	// when an Applet component exists.
	if (((flags() & Cap.ACC_EXPORT) == 0) != (Cap.Export == null))
	    throw new VerifierError("HeaderComponent.5");

	if (((flags() & Cap.ACC_APPLET) == 0) != (Cap.Applet == null))
	    throw new VerifierError("HeaderComponent.6");

	// Compared later against actual int use in checkIntFlag.
	supportInts = ((flags() & Cap.ACC_INT) != 0);

	PackageInfo p = thisPackage();
	// Only the package whose AID equals AID_java_lang may lack an Import component.
	if (!AID.same(p, AID_java_lang) && Cap.Import == null)
	    throw new VerifierError("HeaderComponent.7");
	int aid_l = p.AID_length();
	// The AID must be 5 to 16 bytes long.
	if (aid_l < 5 || aid_l > 16)
	    throw new VerifierError("HeaderComponent.8", aid_l);
	
	if (Cap.capMinorVersion == 2) {
	    packageNameInfo = offset(7 + p.length());
	    // A zero-length name means no name, and hasName stays false.
	    if (getPackageNameLength() > 0) {
		if (!EfNames.validPackageName(getPackageName()))
		    throw new VerifierError("RemoteInfoError.1", getPackageName());
		hasName = true;
	    }
	    // The component must end right after the name field.
	    if (!packageNameInfo.offset(nameDataSize()).atComponentEnd()) {
		throw new VerifierError("HeaderComponent.9");
	    }
	    
	} else if (!p.offset(p.length()).atComponentEnd()) {
	    throw new VerifierError("HeaderComponent.9");
	}
    }

    /**
     *	Returns the length of this header component package name
     */
    public int getPackageNameLength() {
	return packageNameInfo.u1(0);
    }

    /**
     *	Returns this header component package name
     */
    public String getPackageName() {
	// Decoded with the platform default charset.
	byte[] b= new byte[getPackageNameLength()];
	for (int i=0;i<b.length;i++)
	    b[i] = (byte)packageNameInfo.u1(1+i);
	return new String(b);
    }

    /**	
     *	Returns the size (byte count) of the field storing the package name
     */
    public int nameDataSize() {
	// One byte more for the length prefix: a 9-byte name takes 10 bytes.
	return getPackageNameLength() + 1;
    }


    private boolean useInts = false;
    void useInts() { useInts = true; }
    /**
     * Must run after every useInts call. Ints used without the flag is an error; the flag without
     * any use only warns.
     */
    void checkIntFlag() {
	// the int support flag must match the use of ints
	if (useInts != supportInts) {
	    if (useInts) 
		throw new VerifierError("HeaderComponent.10");
	    else
		VerifierError.warning("HeaderComponent.11");
	}
    }


    private static byte[] AID_java_lang = {(byte) 0xA0,0,0,0,(byte) 0x62,0,1};
}
