package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfMethod;

/**
 * The type, CAP flags and method offset of a method, taken either from
 * the CAP file or from an export file.
 */
class MethodTypeAndFlags {
    TypeMethod mty;
    int flags;
    int offset;
    /**
     * The offset is the method's offset in the Method component.
     */
    MethodTypeAndFlags(Safeptr p, int flags, int offset) {
        mty = TypeMethod.parseCap(p);
        this.flags = flags;
        this.offset = offset;
    }
    /**
     * Maps export-file access flags onto CAP method descriptor bits. ACC_ABSTRACT (0x0400) becomes
     * 0x40, and <init> is marked with 0x80.
     */
    MethodTypeAndFlags(EfMethod m) {
        mty = TypeMethod.parseExport(m.sig());
        flags = 0;
        if ((m.accessFlag & 0x01) != 0)
            flags |= 0x01;
        if ((m.accessFlag & 0x04) != 0)
            flags |= 0x04;
        if ((m.accessFlag & 0x08) != 0)
            flags |= 0x08;
        if ((m.accessFlag & 0x10) != 0)
            flags |= 0x10;
        if ((m.accessFlag & 0x0400) != 0)
            flags |= 0x40; // abstract
        if (m.name().equals("<init>"))
            flags |= 0x80; // constructor
        // -1 marks a method that lies outside this CAP file and so has no method offset.
        offset = -1;
    }
}
