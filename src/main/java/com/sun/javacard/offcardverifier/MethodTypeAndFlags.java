package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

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
     * Maps export-file access flags onto CAP method descriptor bits; <init> is marked with
     * MF_ACC_INIT.
     */
    MethodTypeAndFlags(EfMethod m) {
        mty = TypeMethod.parseExport(m.sig());
        flags = 0;
        if ((m.accessFlag & ExportFile.ACC_PUBLIC) != 0)
            flags |= Cap.MF_ACC_PUBLIC;
        if ((m.accessFlag & ExportFile.ACC_PROTECTED) != 0)
            flags |= Cap.MF_ACC_PROTECTED;
        if ((m.accessFlag & ExportFile.ACC_STATIC) != 0)
            flags |= Cap.MF_ACC_STATIC;
        if ((m.accessFlag & ExportFile.ACC_FINAL) != 0)
            flags |= Cap.MF_ACC_FINAL;
        if ((m.accessFlag & ExportFile.ACC_ABSTRACT) != 0)
            flags |= Cap.MF_ACC_ABSTRACT;
        if (m.name().equals("<init>"))
            flags |= Cap.MF_ACC_INIT;
        // -1 marks a method that lies outside this CAP file and so has no method offset.
        offset = -1;
    }
}
