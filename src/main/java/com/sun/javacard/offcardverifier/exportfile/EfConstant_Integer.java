package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * This class represents an integer constant item.
 */

class EfConstant_Integer extends EfConstantInfo {
    int bytes;
	
    EfConstant_Integer(ExportFile ef) {
	super(ef);
    }

    /**
     * @return the value as an int.
     */
    int value() {
	return bytes;
    }

    /**
     * Read from the export file.
     */
    @Override
    void read() throws IOException {
	// Kept as read, a four-byte int, so value() needs no conversion.
	bytes = ef.in.readInt();
    }

    /**
     * Nothing to validate for an integer constant.
     */
    @Override
    void validate() {
    }
}
