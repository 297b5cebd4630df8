package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

/** This data structure is used to contain either a Type, Flags pair
    associated either with a FieldDescriptor or an EfField object. 
 */
class FieldTypeAndFlags {
    Type fty;
    int flags;

    FieldTypeAndFlags(int f, int t) {
	fty = Type.parseField(f);
	flags = t;
    }
    
    /**
     * Export access bits map to the same values used in descriptor flags, so results from code and
     * from export files compare directly.
     */
    FieldTypeAndFlags(EfField ef) {
	fty = Type.parseExport(ef.sig());
	flags = 0;
	if ((ef.accessFlag & ExportFile.ACC_PUBLIC) != 0) 
	    flags |= Cap.FF_ACC_PUBLIC;
	if ((ef.accessFlag & ExportFile.ACC_PROTECTED) != 0) 
	    flags |= Cap.FF_ACC_PROTECTED;
	if ((ef.accessFlag & ExportFile.ACC_STATIC) != 0) 
	    flags |= Cap.FF_ACC_STATIC;
	if ((ef.accessFlag & ExportFile.ACC_FINAL) != 0) 
	    flags |= Cap.FF_ACC_FINAL;

    }
}
