package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

/** Definitions related to field references. */
class Fieldref {

    /** Return ClassAndFieldDescriptor for the static field whose
	static field reference is ref.
	**/

    static ClassAndFieldDescriptor findDescr(int ref) {
	// Scans every class descriptor for a static field with this static reference. Throws if none
	// matches.
	ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
	for (int i=Cap.Descriptor.classCount(); i>0; i--, cd.next()) 
	    for (int j=0; j< cd.fieldCount(); j++) {
		FieldDescriptor fd = cd.fieldDescr(j);
		if ((fd.flags() & Cap.FF_ACC_STATIC) != 0)
		    if (fd.staticRef() == ref)
			return new ClassAndFieldDescriptor(cd, fd);
	    }
	throw new VerifierError("Fieldref.1", ref);
    }	


    /** Return FieldDescriptor for the static field whose static
	field reference is ref.  **/
    static FieldDescriptor checkInternalStatic(int ref) {
	return findDescr(ref).fieldDescr;
    }


    /**
     * Static and instance fields are told apart by the static flag as well as the token. Inlined
     * export-file constants are skipped. Throws if nothing matches.
     */
    static FieldTypeAndFlags findByToken(int cls, int token, 
					 boolean is_static) {
	if (!Classref.isExternal(cls)) {
	    ClassDescriptor clas = Classref.checkInternal(cls);
	    for (int i=0; i< clas.fieldCount(); i++) {
		FieldDescriptor fd = clas.fieldDescr(i);
		if (token == fd.token() && 
		    is_static == ((fd.flags() & Cap.FF_ACC_STATIC) !=0))
		    return new FieldTypeAndFlags(fd.type(), fd.flags());
	    }
	} else {
	    EfClass clas = Classref.checkExternal(cls);
	    for (int i=0; i < clas.fields.length; i++) {
		EfField f = clas.fields[i];
		if (!f.isInlined() && token == f.token && 
		    is_static == ((f.accessFlag & ExportFile.ACC_STATIC) != 0))
		    return new FieldTypeAndFlags(f);
	    }
	}
	throw new VerifierError("Fieldref.2");
    }




}
