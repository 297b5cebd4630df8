package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.TreeSet;
import java.util.Vector;

/**
 *	The Export component of a CAP file.
 */
class ExportComponent extends Safeptr {
    /**
     * findExportFile must run before verify, which reads exportfile without a null check.
     */
    ExportFile exportfile = null;
    ExportFile thisExportFile = null;
    Vector alreadyVerified = new Vector();

    ExportComponent(byte[] data) { super(data, "Export"); }

    /**
     * Byte 0 holds the class count; the variable-length exported-class entries follow back to
     * back.
     */
    int classCount() { return u1(0); }
    ExportedClass firstExportedClass() { return new ExportedClass(offset(1)); }

    /**
     * Looks up this package's export file by the AID and version in the Header component. Throws
     * if none is found, so later steps may assume exportfile is non-null.
     */
    void findExportFile() {
	PackageInfo p = Cap.Header.thisPackage();
	exportfile = ImportComponent.findExportByAidAndVersion(p);
	thisExportFile = ImportComponent.findExportByAidAndVersion(p);
	if (exportfile == null)
	    throw new VerifierError("ExportComponent.1",
				    AID.pretty(p),
				    p.majorVersion(), p.minorVersion());
    }

    /* verify that this component is 
     - consistent with itself
     - corresponds to the information in other components (fields,
       methods, classes)
     - corresponds to the information in exportfile
*/

    void verify() {
	if (Verifier.verbose >= 2)
	    Messages.println("ExportComponent.101");

	if (classCount() >= 256)
	    throw new VerifierError("ExportComponent.2", classCount());

	// An Export component with no classes is rejected.
	if (classCount() == 0)
	  throw new VerifierError("ExportComponent.44");

	// Each entry has its own length, so the cursor advances entry by entry. After the last entry
	// it must sit exactly at the component end, or trailing bytes are rejected.
	ExportedClass cp = firstExportedClass();
	for (int i=0; i<classCount(); i++) {
	    verifyClass(i, cp);
	    cp.next();
	}

	if (!cp.atComponentEnd()) {
	    throw new VerifierError("ExportComponent.3");
	}

	if (Verifier.verbose >= 2)
	    Messages.println("ExportComponent.102", exportfile.file);

	// The export file is compared only after every entry has been walked and checked.
	verifyExport();
    }
	
    /* Check that the exported class is public and has the expected token,
     * and that all static fields and methods exported through it are
     * public or protected, have the corresponding token and belong
     * to this class.
     */
    private void verifyClass(int classNum, ExportedClass xclass) {
	// Entry i must describe the class whose token is i, so entries are ordered by class token.
	ClassDescriptor cls = Classref.checkInternal(xclass.classOffset());
	if ((cls.flags() & Cap.CF_ACC_PUBLIC) == 0)
	    throw new VerifierError("ExportComponent.6", classNum);
	if (cls.token() != classNum)
	    throw new VerifierError("ExportComponent.7", cls.token(), classNum);
	if (xclass.staticFieldCount() > 256)
	    throw new VerifierError("ExportComponent.8", classNum,
				    xclass.staticFieldCount());

	for (int i=0; i<xclass.staticFieldCount(); i++) {
	    int fieldOfs = xclass.staticFieldOffset(i);
	    // Static fields must appear in token order. Entry i needs token i, public or protected,
	    // and must belong to this entry's class.
	    ClassAndFieldDescriptor cf = Fieldref.findDescr(fieldOfs);
	    FieldDescriptor field = cf.fieldDescr;
	    // public or protected
	    if ((field.flags() & (Cap.FF_ACC_PUBLIC | Cap.FF_ACC_PROTECTED)) == 0)
		throw new VerifierError("ExportComponent.9", fieldOfs);
	    if (field.token() != i) 
		throw new VerifierError("ExportComponent.10", 
					field.token(), i);
	    if (cf.classDescr.thisClass() != xclass.classOffset())
		throw new VerifierError("ExportComponent.47", i, cf.classDescr.thisClass(), xclass.classOffset());
	}

	// Every exported static field recorded in the class descriptor must be listed, none more.
	if (xclass.staticFieldCount() != cls.num_exported_static_fields())
	  throw new VerifierError("ExportComponent.45", xclass.classOffset());

	if (xclass.staticMethodCount() > 256)
	    throw new VerifierError("ExportComponent.11", classNum);
	for (int i=0; i<xclass.staticMethodCount(); i++) {
	    int methOfs = xclass.staticMethodOffset(i);
	    ClassAndMethodDescriptor cm = Methodref.findDescr(methOfs);
	    MethodDescriptor meth = cm.methodDescr;
	    // Static methods and constructors, the same bits checkExportMethod gives ACC_STATIC and
	    // <init>.
	    if ((meth.flags() & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT)) == 0)
		throw new VerifierError("ExportComponent.12", methOfs);
	    // public or protected
	    if ((meth.flags() & (Cap.MF_ACC_PUBLIC | Cap.MF_ACC_PROTECTED)) == 0)
		throw new VerifierError("ExportComponent.13", methOfs);
	    if (meth.token() != i)
		throw new VerifierError("ExportComponent.14", meth.token(), i);
	    if (cm.classDescr.thisClass() != xclass.classOffset())
		throw new VerifierError("ExportComponent.48", i, cm.classDescr.thisClass(), xclass.classOffset());
	}
	if (xclass.staticMethodCount() != cls.num_exported_static_methods())
	  throw new VerifierError("ExportComponent.46", xclass.classOffset());
    }    

    /**
     * Compares the package name, the library flag, each export-file class and finally the class
     * count.
     */
    private void verifyExport() {

	// check same package name
	if (!(Cap.packageDirectory.equals(exportfile.thisName())))
	    throw new VerifierError("ExportComponent.39", 
				    exportfile.thisName(), Cap.packageDirectory);
	// the library flag of the export file must be set exactly when
	// the package has no applets
	if (((exportfile.thisPackage().flags & ExportFile.ACC_LIBRARY) != 0 ? 1 : 0) !=
	    (((Cap.Header.flags() & Cap.ACC_APPLET) != 0) ? 0 : 1))
	    throw new VerifierError("ExportComponent.40");

	// Classes are matched by token. Extra classes present only in this component are caught by the
	// count comparison that follows.
	for (int i=0; i < exportfile.classes.length; i++)
	    checkExportClass(exportfile.classes[i]);

	// check that this component has same classes as the exportfile
	if (exportfile.classes.length != Cap.Export.classCount())
	    throw new VerifierError("ExportComponent.41");
    }

    
    /* Check that all superclasses, superinterfaces, fields and methods
       associated with a class in the exportfile are the same
       as in code.
    */   
    private void checkExportClass(EfClass exportclass) {
	try {
	    // Any error inside is rethrown with the class attached, so the message names the offending
	    // class.
	    int cls = Classref.forExportToken(exportclass.token);
	    ClassDescriptor clsinfo = Classref.checkInternal(cls);
	    
	    // map export file access flags to class descriptor flags
	    int claimed_flags = 0;
	    if ((exportclass.accessFlag & ExportFile.ACC_PUBLIC) != 0)
		claimed_flags |= Cap.CF_ACC_PUBLIC;
	    if ((exportclass.accessFlag & ExportFile.ACC_FINAL) != 0)
		claimed_flags |= Cap.CF_ACC_FINAL;
	    if ((exportclass.accessFlag & ExportFile.ACC_INTERFACE) != 0)
		claimed_flags |= Cap.CF_ACC_INTERFACE;
	    if ((exportclass.accessFlag & ExportFile.ACC_ABSTRACT) != 0)
		claimed_flags |= Cap.CF_ACC_ABSTRACT;

	    // check that public flags are the same.
	    if (claimed_flags != clsinfo.flags())
		throw new VerifierError("ExportComponent.18");
	
	    // Names are compared as sorted sets, so order and duplicates in the export file do not
	    // matter.
	    if (!(allClaimedInterfaces(exportclass).
		  equals(allActualInterfaces(cls))))
		throw new VerifierError("ExportComponent.19");

	    if (!(allClaimedSuperclasses(exportclass).
		  equals(allActualSuperclasses(cls))))
		throw new VerifierError("ExportComponent.20");
		
	    int n = 0;		// number of public fields
	    for (int i=0; i<exportclass.fields.length; i++) {
		EfField f = exportclass.fields[i];
		// Token 255 fields are neither matched against code nor counted in n.
		if (f.token == 255) {
		    // an exported int constant means the package uses ints
		    if (f.sig().equals("I"))
			Cap.Header.useInts();
		} else {
		    checkExportField(exportclass, f, clsinfo.thisClass());
		    n++;
		}
	    }
	    // n must equal the public or protected fields in the descriptor, so no field is missing or
	    // extra.
	    if (n != numPublicFields(clsinfo))
		throw new VerifierError("ExportComponent.42");

	    for (int i=0; i<exportclass.methods.length; i++)
		checkExportMethod(exportclass, exportclass.methods[i],
				  clsinfo.thisClass());
	    // The export file's method list also holds inherited virtual methods, which
	    // numPublicMethods counts.
	    if (exportclass.methods.length != numPublicMethods(clsinfo))
		throw new VerifierError("ExportComponent.43");
	} catch  (VerifierError e) {
	    throw new VerifierError("ExportComponent.21", exportclass,
				    e.getMessage());
	}
    }
    
    
    /**
     * A field is found by token plus static-ness. Its export flags are mapped to descriptor bits
     * (public, protected, static, final) and compared, then its type is compared.
     */
    private void checkExportField(EfClass eclass, EfField field, int cls) {
	try {
	    boolean is_static = (field.accessFlag & ExportFile.ACC_STATIC) != 0;
	    FieldTypeAndFlags in_code = Fieldref.
		findByToken(cls, field.token, is_static);
	    int claimed_flags = 0;
	
	    if ((field.accessFlag & ExportFile.ACC_PUBLIC) != 0) 
		claimed_flags |= Cap.FF_ACC_PUBLIC;
	    if ((field.accessFlag & ExportFile.ACC_PROTECTED) != 0) 
		claimed_flags |= Cap.FF_ACC_PROTECTED;
	    if ((field.accessFlag & ExportFile.ACC_STATIC) != 0) 
		claimed_flags |= Cap.FF_ACC_STATIC;
	    if ((field.accessFlag & ExportFile.ACC_FINAL) != 0) 
		claimed_flags |= Cap.FF_ACC_FINAL;
	    
	    if (claimed_flags != in_code.flags)
		throw new VerifierError("ExportComponent.28");
	    
	    if (!(Type.parseExport(field.sig()).equals(in_code.fty)))
		throw new VerifierError("ExportComponent.29");
	} catch (VerifierError e) {
	    throw new VerifierError("ExportComponent.30", 
				    field, e.getMessage());
	}
    }




    public static void checkExportMethod(EfClass eclass, EfMethod method,
					  int cls) {
	try {
	    // Constructors are looked up among static methods even without ACC_STATIC. In code they
	    // carry MF_ACC_INIT, added below.
	    boolean is_static = ((method.accessFlag & ExportFile.ACC_STATIC) != 0 || 
				 method.name().equals("<init>"));
	    MethodTypeAndFlags in_code = Methodref.
		findByToken(cls, method.token, is_static);
	    if (in_code == null) {
		throw new VerifierError("ExportComponent.38");
	    }
	    
	    // build flags
	    int claimed_flags = 0;
	    if ((method.accessFlag & ExportFile.ACC_PUBLIC) != 0) 
		claimed_flags |= Cap.MF_ACC_PUBLIC;
	    if ((method.accessFlag & ExportFile.ACC_PROTECTED) != 0) 
		claimed_flags |= Cap.MF_ACC_PROTECTED;
	    if ((method.accessFlag & ExportFile.ACC_STATIC) != 0) 
		claimed_flags |= Cap.MF_ACC_STATIC;
	    if ((method.accessFlag & ExportFile.ACC_FINAL) != 0) 
		claimed_flags |= Cap.MF_ACC_FINAL;
	    if ((method.accessFlag & ExportFile.ACC_ABSTRACT) != 0) 
		claimed_flags |= Cap.MF_ACC_ABSTRACT;
	    // MF_ACC_INIT comes only from the constructor name.
	    if (method.name().equals("<init>")) 
		claimed_flags |= Cap.MF_ACC_INIT;

	    if (claimed_flags != in_code.flags)
		throw new VerifierError("ExportComponent.33");

	    // did the export have the right signature?
	    if (!(TypeMethod.parseExport(method.sig()).
		  equals(in_code.mty)))
		throw new VerifierError("ExportComponent.34");
	} catch  (VerifierError jje) {
	    throw new VerifierError("ExportComponent.35", method, 
				    jje.getMessage());
	}
      }
    
	    
    /* return set of String, which has all the names of all the superclasses
       claimed in the exportclass */
    private TreeSet allClaimedSuperclasses (EfClass exportclass) {
	TreeSet result = new TreeSet();
	for (int i=0; i< exportclass.supers.length; i++)
	    result.add(exportclass.superName(i));
	return result;
    }	

    /* return set of Strings, which has all the names of all the 
       claimed interfaces */
    private TreeSet allClaimedInterfaces (EfClass exportclass) {
	TreeSet result = new TreeSet();
	for (int i=0; i< exportclass.interfaces.length; i++)
	    result.add(exportclass.interfaceName(i));
	return result;
    }

    /* Return set of Strings which represent all actual superclasses of the
       class.
       Precondition: the class hierarchy has already been verified.
       */
    private	TreeSet allActualSuperclasses(int cls) {
	TreeSet result = new TreeSet();
	
	int super_ = -1;		// uncoded ref to superclass

	// special case: an interface only has java.lang.Object as superclass
	if ((Cap.Class.infoOfs(cls).flags() & Cap.ACC_INTERFACE) != 0) {
	    result.add("java/lang/Object");
	    return result;
	}

	// Climbs internal superclasses until 0xFFFF (no superclass) or the first external one. The
	// external one's remaining chain is taken from its export file.
	while (true) {
	    super_ = Cap.Class.infoOfs(cls).superclass();
	    if (super_ == 0xFFFF) 
		return result;

	    EfClass efcls = Classref.toExportClass(super_);
	    if (efcls != null)
		result.add(efcls.thisName());

	    // follow super-pointers until we reach an external superclass,
	    // whose own superclasses come from its export file
	    if (Classref.isExternal(super_)) {
		efcls = Classref.toExportClass(super_);
		result.add(efcls.thisName());

		for (int i=0; i < efcls.supers.length; i++)
		    result.add(efcls.superName(i));
		return result;
	    }
	    cls = super_;
	} 
    }

    /* Return set of strings.  Pre: all sup-class and
       sup-interface hierarchies verified. */
    private TreeSet allActualInterfaces(int cls) {
	// For an interface, collects its superinterfaces transitively. For a class, collects the
	// interfaces it names directly plus those of all its superclasses.
	TreeSet result = new TreeSet();
	ClassInfo clsinfo = Cap.Class.infoOfs(cls);
	if ((clsinfo.flags() & Cap.ACC_INTERFACE) != 0) {
	    // an interface: collect its superinterfaces recursively
	    int k = clsinfo.interfaceCount();
	    for (int i=0; i < k; i++) {
		addInterfaceAndSuperinterfaces(result,
					       clsinfo.superinterface(i));
	    }
	} else {
	    ClassDescriptor clsdes = Classref.checkInternal(cls);
	    for (int i=0; i < clsdes.interfaceCount(); i++) { 
		// Interfaces without an export-file entry are left out of the set.
		EfClass efcls = Classref.toExportClass(clsdes.interfaceRef(i));
		if (efcls != null)
		    result.add(efcls.thisName());
	    }
	    result.addAll(allActualInterfacesFromSupers(cls));
	}

	return result;
    }

    /* Return set of interface names of the class and its superclasses
       */
    private TreeSet allActualInterfacesFromSupers(int cls) {
	TreeSet result = new TreeSet();
	// 0xFFFF marks the top of the hierarchy and ends the recursion.
	if (cls == 0xFFFF) // no superclass
	    return result;

	EfClass efcls = Classref.toExportClass(cls);
	// An external class's export-file interface list is taken as complete, so recursion stops
	// there.
	if (Classref.isExternal(cls)) {
	    for (int i=0; i < efcls.interfaces.length; i++)
		result.add(efcls.interfaceName(i));
	}
	else {
	    ClassDescriptor clsdes = Classref.checkInternal(cls);
	    for (int i=0; i < clsdes.interfaceCount(); i++) { 
		efcls = Classref.toExportClass(clsdes.interfaceRef(i));
		if (efcls != null)
		    result.add(efcls.thisName());
	    }
	    result.addAll(allActualInterfacesFromSupers(Cap.Class.infoOfs(clsdes.thisClass()).superclass()));
	}
	return result;
    }

    /**
     * Adds the interface's name. An external interface contributes its export-file list; an
     * internal one recurses into its superinterfaces.
     */
    private void addInterfaceAndSuperinterfaces(TreeSet result, int cls) {
	EfClass efcls = Classref.toExportClass(cls);
	result.add(efcls.thisName());
	if (Classref.isExternal(cls)) {
	    for (int i=0; i < efcls.interfaces.length; i++)
		result.add(efcls.interfaceName(i));
	}
	else {
	    ClassInfo clsinfo = Cap.Class.infoOfs(cls);
	    for (int i=0; i < clsinfo.interfaceCount(); i++) 
		addInterfaceAndSuperinterfaces(result, 
					       clsinfo.superinterface(i));
	}
    }

    /* Check whether the given class implements the interface, directly
       or through one of its interfaces. */
    private boolean checkImplementedInterface(int cls, String interf) {
	// An internal class is searched through its interfaces recursively. An external one only
	// through its export-file list.
	if (!Classref.isExternal(cls)) {
	    ClassDescriptor int_cls = Classref.checkInternal(cls);
	    for (int i=0; i < int_cls.interfaceCount(); i++) {
		int icls = int_cls.interfaceRef(i);
		EfClass efcls = Classref.toExportClass(icls);
		if (efcls != null && interf.equals(efcls.thisName()))
		  return true;
		if (checkImplementedInterface(icls, interf))
		    return true;
	    }
	    return false;
	} else {
	    EfClass ext_cls = Classref.toExportClass(cls);

	    for (int i=0; i < ext_cls.interfaces.length; i++) {
		if (interf.equals(ext_cls.interfaceName(i)))
		    return true;
	    }
	}
	return false;
    }

 

    /* return EfClass object for the given token */
    EfClass exportclassForToken(int token) {
	// Linear search; throws when no class has the token.
	for (int i=0; i<exportfile.classes.length; i++) {
	    EfClass result = exportfile.classes[i];
	    if (result.token == token)
		return result;
	}
	throw new VerifierError("ExportComponent.36", token);
    }
    
    // counts public or protected fields
    private int numPublicFields(ClassDescriptor cls) {
	// Counts fields of this class alone, static or instance.
	int n = 0;
	for (int i=0; i < cls.fieldCount(); i++) {
	    if ((cls.fieldDescr(i).flags() & (Cap.FF_ACC_PUBLIC | Cap.FF_ACC_PROTECTED)) != 0)
		n++;
	}
	return n;
    }
	
    /**
     * The expected export-file method count is the public or protected static methods and
     * constructors, plus distinct virtual tokens including inherited ones. Overrides share a
     * token, so they count once. Example: declared virtual token 3 overriding inherited 3, plus
     * inherited 0, gives set {0,3}, size 2.
     */
    private int numPublicMethods(ClassDescriptor cls) {
	/* find the methods in the current class.  count # of 
	   public/protected static methods and constructors, and collect
	   the tokens of public/protected virtual methods
	*/
	int n = 0;
	TreeSet supermets = new TreeSet();
	for (int i=0; i < cls.methodCount(); i++) {
	    MethodDescriptor m = cls.methodDescr(i);
	    if ((m.flags() & (Cap.MF_ACC_PUBLIC | Cap.MF_ACC_PROTECTED)) != 0)
		if ((m.flags() & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT)) != 0)
		    n++;
		else
		    supermets.add(new Integer(m.token()));
	}

	/* Add the tokens of inherited public/protected virtual methods.
	   Interfaces are skipped.
	*/
	if ((cls.flags() & Cap.CF_ACC_INTERFACE) == 0) {
	    
	    // Interfaces skip the inherited-method walk.
	    int objr = cls.thisClass();
	    while (true) {
		objr = Cap.Class.infoOfs(objr).superclass();
		// In-package superclasses add their public or protected virtual tokens and the walk
		// continues. The first external superclass adds all its non-static, non-constructor
		// methods from its export file and ends the walk.
		if (!Classref.isExternal(objr)) { // in this package
		    ClassDescriptor xcls = Classref.checkInternal(objr);
		    for (int i=0; i< xcls.methodCount(); i++) {
			MethodDescriptor m = xcls.methodDescr(i);
			if ((m.flags() & (Cap.MF_ACC_PUBLIC | Cap.MF_ACC_PROTECTED)) != 0)
			    if ((m.flags() & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT)) == 0)
				supermets.add(new Integer(m.token()));
		    }
		} else {	// imported package
		    // When objr is 0xFFFF the walk ends here.
		    if (objr == 0xFFFF)
			break;
		    EfClass xcls = Classref.checkExternal(objr);
		    for (int i=0; i< xcls.methods.length; i++) {
			EfMethod m = xcls.methods[i];
			if (!m.isStaticOrInit())
			    supermets.add(new Integer(m.token));
		    }
		    break;
		}
	    }
	}
	return (n + supermets.size());
    }
}
