package com.sun.javacard.offcardverifier;

import java.util.Iterator;
import java.util.TreeSet;

/** Static field component */

class StaticFieldComponent extends Safeptr {

    StaticFieldComponent(byte[] componentData) {
        super(componentData, "StaticField");
    }

    /** The following private fields are set in the verify method
     * and used afterwards */
    private Safeptr endInitArray;
    /**
     * Holds one OffsetAndLength per static field; only used during verify and cleared afterwards.
     */
    private TreeSet allStaticFields;

    /* CAP file accessor */
    int imageSize() {return u2(0);}

    /* CAP file accessor */
    int referenceCount() {return u2(2);}

    /* CAP file accessor */
    int arrayInitCount() {return u2(4);}

    /* CAP file accessor - returns the array-init array */
    InitializedArray arrayInit() {return new InitializedArray(offset(6));}

    /* CAP file accessor for long tail */
    int defaultValueCount() { return endInitArray.u2(0);}

    /* CAP file accessor */
    int nonDefaultValueCount() {return endInitArray.u2(2);}

    /* CAP file accessor */
    Safeptr nonDefaultValuesStaticfield() 
	{return endInitArray.offset(4);}

    /** Perform all verification on this component */
    void verify() {
	if (Verifier.verbose >= 2) Messages.println("StaticFieldComponent.100");
	
        allStaticFields = new TreeSet();
        // Go through the initialized array and find the end

        InitializedArray ia = arrayInit();
        // Skips arrayInitCount entries so endInitArray lands on the default-value count that
        // follows the arrays.
        for (int i = arrayInitCount(); i > 0; i--) ia.next();
        // Must be set before defaultValueCount and the later accessors, which read through it.
        endInitArray = ia;

        // Check that no more values are there than static references

        if (arrayInitCount() > referenceCount())
            throw new VerifierError("StaticFieldComponent.1");

        // Check that the image size is as expected

        if (imageSize() != 2 * referenceCount() 
            + defaultValueCount() 
            + nonDefaultValueCount())
            throw new VerifierError("StaticFieldComponent.2");

        // Loop through all static fields of classes that are not interfaces
        
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        for (int cn = Cap.Descriptor.classCount(); cn > 0; cn--) {
            if ((cd.flags() & Cap.CF_ACC_INTERFACE) == 0 ) {
                for (int fn = 0; fn < cd.fieldCount(); fn++) {
                    verifyField(cd.fieldDescr(fn));
                }
            }
            cd.next();
        }

        // We computed allStaticFields above during the field check
        //
        // Check the OffsetAndLength items in allStaticFields to make sure
        // that they partition the imageSize bytes of memory.

        verifyOverlap();
	// Dropped after verify, so verifyField and verifyOverlap only work inside verify.
	allStaticFields = null;

        // Is the component the expected length?
        if (size() != 4 + endInitArray.ofs + nonDefaultValueCount()) 
            throw new VerifierError("StaticFieldComponent.17");
    }

    private void verifyField(FieldDescriptor fd) {

        // Check that the field is static, otherwise ignore
        
        if ((fd.flags() & Cap.FF_ACC_STATIC) == 0) return;

        // Check the field and add an OffsetAndLength for it
        
        int staticRef = fd.staticRef();
        Type fieldType = Type.parseField(fd.type());
        
        int fieldLength;    // length of the static field in bytes
        
        // Check the static ref, find the length of the field

        if (staticRef < 2*referenceCount()) {
            fieldLength = 2;
            
            // If a static ref is to an object, it's a multiple of two
            
            if ((staticRef & 1) != 0)
                throw new VerifierError("StaticFieldComponent.3");
            
            // The static ref is to an object, but does it point into
            // the initialized array, or into the long tail?
            
            if (staticRef < 2*arrayInitCount()) {
                
                // The field is in the initialized array; so check
                // that the type matches the initializer type
                
                // First, find and parse the initialized array's type
                
                InitializedArray ia = arrayInit();
                // Each array slot is 2 bytes wide, so refs 0, 2, 4 select entries 0, 1, 2; e.g.
                // staticRef 4 skips two entries.
                for (int i = 0; i < staticRef; i += 2) ia.next();
                Type initType;
		int dataCellSize;

		switch (ia.type()) {
		case Cap.ArrayInitBoolean: 
		    initType = Type.BooleanArray; dataCellSize = 1; break;
		case Cap.ArrayInitShort: 
		    initType = Type.ShortArray; dataCellSize = 2; break;
		case Cap.ArrayInitByte: 
		    initType = Type.ByteArray; dataCellSize = 1; break;
		case Cap.ArrayInitInt: 
		    initType = Type.IntArray; dataCellSize = 4; 
		    // Records in the header that this file uses int values.
		    Cap.Header.useInts(); break;

		default: // unknown array type
		    throw new VerifierError("StaticFieldComponent.4",
			ia.type());
		}

		// If the types differ, the field must be a reference
		// declared as Object

		if (!fieldType.equals(initType)) {
		    if ((fd.type() & 0x8000) != 0)
			throw new VerifierError("StaticFieldComponent.5",
			    fieldType, initType);
		    // The mask test above rules out primitive codes; an array field of another type is
		    // rejected like any other mismatch.
		    if (!(fieldType instanceof TypeClass)
			|| ((TypeClass) fieldType).classref != Classref.Object)
			throw new VerifierError("StaticFieldComponent.5",
			    fieldType, initType);
		}

		// The init count must be a multiple of the dataCellSize.

		if (ia.count() % dataCellSize != 0)
		    throw new VerifierError("StaticFieldComponent.13",
			new Integer(ia.count()), new Integer(dataCellSize));

		// Similarly, the count in the array is within the range of short

		if (ia.count() / dataCellSize > 32767)
		    throw new VerifierError("StaticFieldComponent.16",
			new Integer(ia.count() / dataCellSize));

		// In a boolean array, the values are only 0 or 1

		if (ia.type() == Cap.ArrayInitBoolean) 
		    for (int i = 0; i < ia.count(); i++) {
			int bv = ia.values().u1(i);
			if (bv != 0 && bv != 1)
			    throw new VerifierError("StaticFieldComponent.14",
				new Integer(bv));
		    }
            } else {
                
                // The field is a reference outside the initialized
                // arrays, so it must be of class or array type
                if (!(fieldType instanceof TypeClass) &&
		    !(fieldType instanceof TypeArray))
		    throw new VerifierError("StaticFieldComponent.6",
			fieldType, new Integer(staticRef));
            }
        } else {
            // The field is a primitive type; look up its length
            
            if (!(fieldType instanceof TypeBase))
                throw new VerifierError("StaticFieldComponent.7", 
                                        fieldType, 
                                        new Integer(staticRef));
            switch (((TypeBase) fieldType).kind) {
            case TypeBase.BOOLEAN:
            case TypeBase.BYTE:
                fieldLength = 1;
                break;
            case TypeBase.SHORT:
                fieldLength = 2;
                break;
            case TypeBase.INT:
                fieldLength = 4;
                break;
                
            default: 
                throw new VerifierError("StaticFieldComponent.8", 
                                        fieldType, 
                                        new Integer(staticRef));
            }
            
            // If our field falls into the non-default values, check that
            // booleans have either 0 or 1 in them

            if (((TypeBase) fieldType).kind == TypeBase.BOOLEAN
                && staticRef >= imageSize() - nonDefaultValueCount()) {
                // Non-default values fill the last nonDefaultValueCount bytes of the image; e.g.
                // imageSize 10, count 4, staticRef 7 gives offset 1.
                int offset = staticRef - (imageSize() - nonDefaultValueCount());
                int value = nonDefaultValuesStaticfield().u1(offset);
                if (value != 0 && value != 1)
                    throw new VerifierError("StaticFieldComponent.15",
                                            new Integer(value));
                
            }

        }
        
        // Add the field we learned of to allStaticFields
        
        allStaticFields.add(new OffsetAndLength(staticRef, fieldLength));
    }

    private void verifyOverlap() {
        // Go through the set; each return value's offset must be equal to
        // the total length of all previous values
        
        int totalLength = 0;
        
        // TreeSet iteration order comes from how OffsetAndLength compares, and the gap check
        // relies on that order; two fields with the same key collapse into one entry.
        Iterator i = allStaticFields.iterator();
        while (i.hasNext()) {
            OffsetAndLength field = (OffsetAndLength) i.next();
            
            // A start below the running total means this field overlaps the one before it.
            if (field.offset < totalLength)
                throw new VerifierError("StaticFieldComponent.9", 
                                        new Integer(totalLength));

            // A start above the running total leaves an unused gap in the image.
            if (field.offset > totalLength)
                throw new VerifierError("StaticFieldComponent.10", 
                                        new Integer(totalLength));
            
            totalLength += field.length;
        }
        
        // Check that the total length is the expected one

	if (totalLength > imageSize()) 
	    throw new VerifierError("StaticFieldComponent.11");
	// Together with the check above, the fields must cover exactly imageSize bytes.
	if (totalLength < imageSize())
	    throw new VerifierError("StaticFieldComponent.12");
    }
}
