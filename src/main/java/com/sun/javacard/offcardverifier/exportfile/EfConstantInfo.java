package com.sun.javacard.offcardverifier.exportfile;

import java.io.IOException;

/**
 * This class represents one constant pool item.
 *
 * Subclasses implement specific types of constants.
 */

abstract class EfConstantInfo extends EfElement {
    /**
     * Subclasses store raw values in read() and check references to other pool entries only in
     * validate().
     */
    EfConstantInfo(ExportFile ef) {
	super(ef);
    }

    /**
     * Read from the export file.
     */
    abstract void read() throws IOException;
    /**
     * Verify itself and other constant pool items
     * that it must make reference to.
     */
    abstract void validate();
}
