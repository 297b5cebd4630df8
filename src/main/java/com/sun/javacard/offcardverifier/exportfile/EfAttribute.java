/*
 * Reads the common attribute header: a two-byte name index, checked to refer to a UTF-8 constant,
 * then a four-byte length.
 */
package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * This class represents an attribute.
 */

class EfAttribute extends EfElement {
    int attributeNameIndex;
    int attributeLength;

    EfAttribute(ExportFile ef) {
	super(ef);
    }

    void read() throws IOException {
	attributeNameIndex = ef.in.readUnsignedShort();
	ef.checkUtf8Index(attributeNameIndex);
	attributeLength = ef.in.readInt();
    }
}
