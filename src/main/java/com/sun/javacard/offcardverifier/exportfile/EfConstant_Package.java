/*
 * Holds a package constant read from an export file: flags, a name index, minor and major
 * versions, and an AID preceded by its length. validate checks the name, the AID length range and
 * the flags after the pool is read. compareTo and checkEquality compare it with the same package
 * in another version; both require an identical AID, and equality also requires equal flags.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

/**
 * This class represents a package constant pool item.
 */

public class EfConstant_Package extends EfConstantInfo {
    public short flags;
    int nameIndex;
    public short minorVersion;
    public short majorVersion;
    short AID_length;
    public byte[] AID;

    EfConstant_Package(ExportFile ef) {
	super(ef);
    }

    /**
     * Read from the export file.
     */
    @Override
    void read() throws IOException {
	// Each value is read as an unsigned byte, so flags, versions and AID_length range from 0 to
	// 255.
	flags = (short)ef.in.readUnsignedByte();
	nameIndex = ef.in.readUnsignedShort();
	minorVersion = (short)ef.in.readUnsignedByte();
	majorVersion = (short)ef.in.readUnsignedByte();
	AID_length = (short)ef.in.readUnsignedByte();
	// Any length up to 255 is read here; the 5 to 16 range is enforced only in validate.
	AID = new byte[AID_length];
	ef.in.readFully(AID);
    }

    /**
     * Validate this constant pool item and others that it refers to.
     * @throws VerifierError if invalid.
     */
    @Override
    void validate() {
	ef.checkUtf8Index(nameIndex);
	EfConstant_Utf8 utf = (EfConstant_Utf8)ef.constantPool[nameIndex];
	String name = utf.contents;
	if (!EfNames.validPackageName(name))
	    throw new VerifierError("EfConstant_Package.1", name);

	if (AID_length < 5 || AID_length > 16)
	    throw new VerifierError("EfConstant_Package.2", AID_length);
	// only the library flag is allowed
	if ((flags & ~1) !=0)
	    throw new VerifierError("EfConstant_Package.3", flags);
    }

    void compareTo(EfConstant_Package otherPackageEntry) {
	compareCommon(otherPackageEntry);
    }

    void checkEquality(EfConstant_Package otherPackageEntry) {
	if (flags != otherPackageEntry.flags)
	    throw new VerifierError("RevisionError.36");
	compareCommon(otherPackageEntry);
    }

    void compareCommon(EfConstant_Package otherPackageEntry) {
	if (AID_length!=otherPackageEntry.AID_length)
	    throw new VerifierError("RevisionError.1");
	// The lengths are equal at this point, so indexing the other AID up to AID_length stays in
	// range.
	for (int i=0; i<AID_length; i++)
	    if (AID[i]!=otherPackageEntry.AID[i])
		throw new VerifierError("RevisionError.1");
    }
}
