package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

/** 
 * This class represents a class reference constant pool item.
 */

class EfConstant_ClassRef extends EfConstantInfo {
    int nameIndex;

    EfConstant_ClassRef(ExportFile ef) {
	super(ef);
    }

    /**
     * Read from the export file.
     */
    @Override
    void read() throws IOException {
	// Only stored here; validate() checks the index.
	nameIndex = ef.in.readUnsignedShort();
	// don't check here
    }

    /**
     * Validate this constant pool item and other constant pool items.
     */
    @Override
    void validate() {
	ef.checkUtf8Index(nameIndex);
	if (!EfNames.validClassName(classname()))
	    throw new VerifierError("EfConstant_ClassRef.1", classname());
    }
	
    /**
     * The cast holds only once nameIndex has passed checkUtf8Index.
     */
    String classname() {
	 EfConstant_Utf8 nameItem = (EfConstant_Utf8)ef.constantPool[nameIndex];
	 return nameItem.contents;
    }
}
