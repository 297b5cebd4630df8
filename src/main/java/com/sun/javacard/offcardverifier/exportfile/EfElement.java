/*
 * Base for export-file parts, keeping the ExportFile they read from.
 */
package com.sun.javacard.offcardverifier.exportfile;

class EfElement {
    ExportFile ef;

    EfElement(ExportFile ef) {
        this.ef = ef;
    }
}
