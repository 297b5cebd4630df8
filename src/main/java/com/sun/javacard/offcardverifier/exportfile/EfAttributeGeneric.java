package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * This class represents an attribute of unknown type.
 */

class EfAttributeGeneric extends EfAttribute {
    byte[] skipped;

    EfAttributeGeneric(ExportFile ef) {
	super(ef);
    }

    @Override
    void read() throws IOException {
	// The buffer holds attributeLength bytes, so the stream moves past an attribute whose layout
	// is unknown.
	skipped = new byte[attributeLength];
	ef.in.readFully(skipped);
    }
}
