package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfField;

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
	if ((ef.accessFlag & 0x0001) != 0) 
	    flags |= 0x01;
	if ((ef.accessFlag & 0x0004) != 0) 
	    flags |= 0x04;
	if ((ef.accessFlag & 0x0008) != 0) 
	    flags |= 0x08;
	if ((ef.accessFlag & 0x0010) != 0) 
	    flags |= 0x10;

    }
}
