package com.sun.javacard.offcardverifier;

import java.util.BitSet;

class DirectoryComponent extends Safeptr {
    /**
     * Entries are indexed by component tag, starting at tag 1.
     */
    private short componentCount = 12; // Header through Debug

    DirectoryComponent(byte[] ba) {
	super(ba, "Directory");
    }

    // Component tags start at 1
    int componentSize(int num) {
	// Each size is two bytes, so tag 3 is read at offset 4.
	return u2((num -1) * 2); 
    }

    // following component-size array there is an image_size entry
    int imageSize() {
	return u2(componentCount*2);
    }

    // following image_size entry there is an array_init_count entry
    int arrayInitCount() {
	return u2(componentCount*2 + 2);
    }

    // following array_init_count is an array_init_size entry
    int arrayInitSize() {
	return u2(componentCount*2 + 4);
    }

    // following array_init_size there is an import_count entry
    int importCount() {
	// With 12 components this reads offset 30, after three two-byte fields at 24, 26 and 28.
	return u1(componentCount*2 + 6);
    }

    // following import_count there is an applet_count entry
    int appletCount() {
	return u1(componentCount*2 + 7);
    }

    // following applet_count there is a custom_count entry
    int customCount() {
	return u1(componentCount*2 + 8);
    }

    // following custom_count there is an list of (custom) components
    CustomComponent customComps() {
	// With 12 components the custom list starts at offset 33.
	return new CustomComponent(offset(componentCount*2 + 9));
    }

    void verify() {
	if (Verifier.verbose >= 2)
	    Messages.println("DirectoryComponent.100");
	// Indexed by component tag; slot 0 is unused, so tag i maps to component[i].
	Safeptr[] component = { null, Cap.Header, Cap.Directory, Cap.Applet,
				Cap.Import, Cap.ConstantPool, Cap.Class,
				Cap.Method, Cap.StaticField,
				Cap.ReferenceLocation, Cap.Export,
				Cap.Descriptor, Cap.Debug };
	String[] cname = { null, "Header", "Directory", "Applet", "Import",
			   "ConstantPool", "Class", "Method", "StaticField",
			   "ReferenceLocation", "Export", "Descriptor",
			   "Debug" };
	int compSize;
	// older CAP files have no Debug component entry
	if (Cap.capMinorVersion < 2)
	    componentCount = 11;
	for (int i = 1; i <= componentCount; i++) {
	    // A component that is not present must have a declared size of zero.
	    compSize = (component[i] == null) ? 0 : component[i].size();
	    if (compSize != componentSize(i))
		throw new VerifierError("DirectoryComponent.1",
					cname[i],
					new Integer(componentSize(i)),
					new Integer(compSize));
	}
	if (imageSize() != Cap.StaticField.imageSize())
	    throw new VerifierError("DirectoryComponent.2",
				    new Integer(Cap.StaticField.imageSize()),
				    new Integer(imageSize()));
	if (arrayInitCount() != Cap.StaticField.arrayInitCount())
	    throw new VerifierError("DirectoryComponent.3",
				    new Integer(Cap.StaticField.arrayInitCount()),
				    new Integer(arrayInitCount()));
	// recompute the size of the initialized array data to make sure
	// it agrees
	int arrayDataSize = 0;
	InitializedArray init = Cap.StaticField.arrayInit();
	// Sums the byte counts of all array initializers to compare with array_init_size.
	for (int i = Cap.StaticField.arrayInitCount(); i > 0; i--) {
	    arrayDataSize += init.count();
	    init.next();
	}
	if (arrayInitSize() != arrayDataSize)
	    throw new VerifierError("DirectoryComponent.4",
				    new Integer(arrayDataSize),
				    new Integer(arrayInitSize()));
	if (importCount() != Cap.Import.count())
	    throw new VerifierError("DirectoryComponent.5",
				    new Integer(Cap.Import.count()),
				    new Integer(importCount()));
	// The Applet component may be missing, in which case the count is treated as zero.
	int appletCount = (Cap.Applet == null) ? 0 : Cap.Applet.count();
	if (appletCount() != appletCount)
	    throw new VerifierError("DirectoryComponent.6",
				    new Integer(appletCount),
				    new Integer(appletCount()));
	// keep track of what tags have been used in this file
	BitSet tags = new BitSet(256);
	CustomComponent ccomp = customComps();
	for (int customCnt = customCount(); customCnt > 0; customCnt--) {
	    int tag = ccomp.componentTag();
	    // Tags below 0x80 are reserved for standard components.
	    if (tag < 0x80 || tag > 0xff)
		throw new VerifierError("DirectoryComponent.8",
					new Integer(tag));
	    if (tags.get(tag))
		throw new VerifierError("DirectoryComponent.9",
					new Integer(tag));
	    tags.set(tag);
	    if (! AID.isValid(ccomp))
		throw new VerifierError("DirectoryComponent.12",
					new Integer(ccomp.AID_length()),
					new Integer(tag));
	    Safeptr customComp = Cap.customComponent(tag);
	    if (customComp == null)
		throw new VerifierError("DirectoryComponent.10",
					new Integer(tag));
	    if (ccomp.componentSize() != customComp.size())
		throw new VerifierError("DirectoryComponent.11",
					new Integer(tag),
					new Integer(customComp.size()),
					new Integer(ccomp.componentSize()));
	    ccomp.next();
	}
	// ccomp should be directly behind last custom component in the file
	// (the point of this check is to ensure that the customcomponent
	// count is correct).
	if (! ccomp.atComponentEnd())
		throw new VerifierError("DirectoryComponent.14");
    }
}
