package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

/** Represent class refs, i.e. pointers to classes in
 *  a module */

class Classref {

    /** True if the coded class ref points to an external
     *  class */
    static boolean isExternal(int cref) { 
        // Bit 15 marks an external ref. Bits 14..8 hold the package token and the low byte holds
        // the class token, so 0x8203 is external, package 2, class 3.
        return (cref&0x8000) != 0; 
    }

    /** Returns the package token in an external class
     *  ref. Should only be called if isExternal(cref) returns true */
    static int packageToken(int cref) {
        // The 0x7f mask drops the external bit, so package tokens range 0..127.
        return (cref >> 8) & 0x7f;
    }

    /** Returns the class token in an external class
     *  ref. Should only be called if isExternal(cref) returns true */
    static int classToken(int cref) {
        return cref & 0xff;
    }

    /** Looks up an internal class ref in the descriptor component and either
     *  returns the class descriptor or throws an error if the
     *  cref points to a non-existing internal class */
    static ClassDescriptor checkInternal(int cref) {
        // d.next() advances the same descriptor in place. A match is a ref equal to the
        // descriptor's own thisClass offset.
        ClassDescriptor d = Cap.Descriptor.firstClassDescriptor();
        for (int i = Cap.Descriptor.classCount(); i > 0; i--) {
            if (cref == d.thisClass()) 
                return d;

            d.next();
        }

        // Also reached at once when the component declares no classes.
        throw new VerifierError("Classref.1", cref);

    }

    /** Looks up an external class ref in the sysem 
     *  and returns the export class. Throws an error if the 
     *  cref points to a non-existing external class or package */
    static EfClass checkExternal(int cref) {
        int pToken = packageToken(cref);
        int cToken = classToken(cref);
        ExportFile file = Cap.Import.importPackage(pToken);

        if (file == null)
            throw new VerifierError("Classref.2", cref, pToken);

        // Classes are matched by export token, and the first match wins.
        for (int i = 0; i < file.classes.length; i++) {
            EfClass cl = file.classes[i];
            if (cl.token == cToken)
                return cl;
        }
        throw new VerifierError("Classref.3", cref, cToken);
    }


    /** Looks up an external class ref in the sysem 
     *  and returns the export class. Throws an error if the 
     *  cref points to a non-existing external class or package.
     *  this variant should be called during linking */
    static EfClass exportclassForExternal(int cref) {
        int pToken = packageToken(cref);
        int cToken = classToken(cref);
        ExportFile file = Cap.Import.exportfileForPackageToken(pToken);

        if (file == null)
            throw new VerifierError("Classref.4", cref, pToken);

        for (int i = 0; i < file.classes.length; i++) {
            EfClass cl = file.classes[i];
            if (cl.token == cToken)
                return cl;
        }
        throw new VerifierError("Classref.5", cref, cToken);
    }

    /** Check a class ref and issues an error if it is incorrect 
     *  (ie if the pointed to class does not exist) */
    static void check(int cref) {
        if (isExternal(cref))
            checkExternal(cref);
        else
            checkInternal(cref);
    }
    
    /** Check a class ref and return its access-flags */
    static int checkAndGetAccessFlags(int cref) {
	if (!isExternal(cref))
	    return checkInternal(cref).flags();
	else {
	    // External access flags are moved into the internal flag layout; all other bits are
	    // dropped.
	    EfClass cl = checkExternal(cref);
	    int res = 0;
	    if ( (cl.accessFlag & ExportFile.ACC_PUBLIC) != 0) res |= Cap.CF_ACC_PUBLIC;
	    if ( (cl.accessFlag & ExportFile.ACC_FINAL) != 0) res |= Cap.CF_ACC_FINAL;
	    if ( (cl.accessFlag & ExportFile.ACC_INTERFACE) != 0) res |= Cap.CF_ACC_INTERFACE;
	    if ( (cl.accessFlag & ExportFile.ACC_ABSTRACT) != 0) res |= Cap.CF_ACC_ABSTRACT;
	    return res;
	}
    }

    /** Return true if cref names a subclass of sref */
    static boolean isSubclass(int cref, int sref) {
        
        // Walks internal superclasses until the chain reaches an external ref. Every internal
        // chain must end in one, or this never stops.
        while (! isExternal(cref)) {
            if (cref == sref)
                return true;
            cref = Cap.Class.infoOfs(cref).superclass();
        }
        if (cref == sref)
            return true;
        // Once cref is external, none of its supers is internal, so an internal sref cannot match.
        if (! isExternal(sref)) // will return false at next call
            return false;
        EfClass cEf = exportclassForExternal(cref);
        EfClass sEf = exportclassForExternal(sref);
        // supers is taken as the full ancestor list, compared by name, so only one level is
        // searched.
        for (int i = 0; i < cEf.supers.length; i++) {
            if (cEf.superName(i).equals(sEf.thisName()))
                return true;
        }
        
        return false;
    }

    /** Returns the least upper bound of two classes */
    static int lub(int c1, int c2) {

        // If neither class is an ancestor of the other, their bound is a proper ancestor of both.
        // So stepping both up one level keeps the same answer.
        while (! isExternal(c1) && ! isExternal(c2)) {
            if (c1 == c2)
                return c1;
            else if (isSubclass(c1, c2))
                return c2;
            else if (isSubclass(c2, c1))
                return c1;
            else {
                c1 = Cap.Class.infoOfs(c1).superclass();
                c2 = Cap.Class.infoOfs(c2).superclass();
            }
        }
        // With one side external, the common ancestor must be external too. Both sides are lifted
        // to their first external ancestor before comparing names.
        while (! isExternal(c1))
             c1 = Cap.Class.infoOfs(c1).superclass();

        while (! isExternal(c2))
            c2 = Cap.Class.infoOfs(c2).superclass();
        
        if (c1 == c2)
            return c1;
	
	EfClass c1Ef = exportclassForExternal(c1);
	String n1 = c1Ef.thisName(); 
	EfClass c2Ef = exportclassForExternal(c2);
	String n2 = c2Ef.thisName(); 
        if (n1.equals(n2)) // This should have been detected before
            return c1; // but this is harmless
                
        for (int i = 0; i < c1Ef.supers.length; i++) {
            if (c1Ef.superName(i).equals(n2)) // test for n2 <: n1
                return c2; 
        }
        for (int i = 0; i < c2Ef.supers.length; i++) {
            if (c2Ef.superName(i).equals(n1)) // test for n1 <: n2
                return c1;
        }

        // Look through all super names of c2 -- if they match
        // any of the super names of c1 remember them in a set.
        int[] cand = new int[c1Ef.supers.length + c2Ef.supers.length];
        int j = 0; // candidates for l.u.b
        for (int i = 0; i < c1Ef.supers.length; i++) {
            String v = c1Ef.superName(i);
            for (int l = 0; l < c2Ef.supers.length; l++) {
                if (v.equals(c2Ef.superName(l))) {
                    // Throws if a shared super name cannot be resolved to a ref.
                    cand[j] = refForName(v);
                    j++;
                    break; // If duplicate super same for both
                }
            }
        }
       
        // return the candidate that is a subclass of every
        // candidate in cand
        for (int i = 0; i < j; i++) {
            int k = 0;
            for (k = 0; k < j; k++) {
                if (!isSubclass(cand[i], cand[k]))
                    break;
            }
            if (k == j) // subclass of all candidates
                return cand[i];
        }
	
        // Reached when no candidate lies below all others, including when the two share no supers
        // at all.
        throw new VerifierError("Classref.9", 
				c1Ef.thisName(), c2Ef.thisName()); 
    }

    /** True if c1 is identical to c2, or c2 is a super-class of c1 (the direct one, for an
     *  internal c1) */
    static boolean isSameOrSuper(int c1, int c2) {
        if (c1 == c2)
            return true;
        // For an internal c1, only its direct superclass is compared with c2.
        if (! isExternal(c1)) {
            ClassInfo ci = Cap.Class.infoOfs(c1);
            return (c2 == ci.superclass());
        }
        else if (! isExternal(c2))
            return false; // must be external super
                            
        EfClass ce1 = exportclassForExternal(c1);
        EfClass ce2 = exportclassForExternal(c2);
        
        // For external refs this is true when c2's name is among c1's supers.
        for (int i = 0; i < ce1.supers.length; i++) {
            if (ce1.superName(i).equals(ce2.thisName()))
                return true;
        }
        return false;
    }

    /** Retrun the export class for a class-name (a string).
     *  Note that this can only find some classes -- it
     *  finds only classes from packages imported by the
     *  CAP-file -- not arbitrary classes from the plan
     *  export path -- and *not* any internal classes */
    static EfClass exportclassForName(String classname) {
        // For example "javacard/framework/AID" gives the package "javacard/framework". A name with
        // no slash is rejected.
        int k = classname.lastIndexOf('/'); // e.g. javacard/virtualmachine/AID
        if (k == -1)
            throw new VerifierError("Classref.6", classname); 

        String packname = classname.substring(0, k); 
        int token = Cap.Import.tokenForPackage(packname);  
        ExportFile efile = Cap.Import.exportfileForPackageToken(token);
        
        for (int i = 0; i < efile.classes.length; i++) {
            EfClass cl = efile.classes[i];
            if (classname.equals(cl.thisName()))
                return cl;
        }
        // Returned when the package's export file has no class of that name.
        return null;
    }

    /** Find the classref for a classname (e.g. "java/lang/Object").
     *  Normally only external class-refs are found -- the
     *  classname must be for a class declared in the
     *  export file or from an imported package.
     *  In some cases (only!) it is also needed to find
     *  the internal class-ref for a classname. This normally
     *  occurs if the package with the given name is *also*
     *  exported by the CAP-file and the class is a class
     *  in the export */
    static int refForName(String classname) {
        int k = classname.lastIndexOf('/'); // e.g. javacard/virtualmachine/AID
        if (k == -1)
            throw new VerifierError("Classref.6", classname); 

        String packname = classname.substring(0, k);

        // First look for internal
        if (Cap.Export != null) {
            // The CAP file's own exported package is checked first, so a class it exports resolves
            // to an internal offset rather than an external ref.
            if (packname.equals(Cap.Export.exportfile.thisName())) {
                for (int i = 0; i < Cap.Export.exportfile.classes.length; i++) {
                    EfClass ec = Cap.Export.exportfile.classes[i];
                    if (classname.equals(ec.thisName()))
                        return forExportToken(ec.token);
                }
            }
        }
        // Not internal; look through import 
        int token = Cap.Import.tokenForPackage(packname);  
        ExportFile efile = Cap.Import.exportfileForPackageToken(token);
        
        for (int i = 0; i < efile.classes.length; i++) {
            EfClass cl = efile.classes[i];
            if (classname.equals(cl.thisName()))
                return 0x8000 | (token << 8) | cl.token;
        }
        throw new VerifierError("Classref.7", classname, packname);
    }

    /** Returns the class offset for an exported class 
     *  (by its export token) */
    static int forExportToken(int token) {
        // The export token is the position in the export component's class list, found by a linear
        // walk.
        ExportedClass ec = Cap.Export.firstExportedClass();
        for (int i = 0; i < Cap.Export.classCount(); i++) {
            if (i == token)
                return ec.classOffset();
            ec.next();
        }
        throw new VerifierError("Classref.8", token);
    }

    /** Returns the corresponding export class for either
     *  internal or external class refs */
    static EfClass toExportClass(int cref) {
        if (isExternal(cref))
            return checkExternal(cref);
        else {
            ClassDescriptor cd = checkInternal(cref);
            // Token 0xff marks an internal class that is not exported.
            if (cd.token() == 0xff)
                return null; // internal, but not exported
            else
                return Cap.Export.exportclassForToken(cd.token());
            
        }
    }

    /** Tests whether the two class refs are such that if 
     *  the first class is not an interface it *may* implement the
     *  second interface */
    static boolean implementsInterface(int cref, int iref) {
        if (isExternal(cref)) {
            if (! isExternal(iref))
                return false;
            // Searches the class's own interfaces first, then the interfaces of each listed super.
            // Supers outside the imported packages come back null and are skipped.
            EfClass exportClass = exportclassForExternal(cref);
            EfClass interfaceClass = exportclassForExternal(iref);
            for (int i = 0; i < exportClass.interfaces.length; i++) {
                if (exportClass.interfaceName(i).equals(interfaceClass.thisName()))
                    return true;
            }
            // not found; maybe through external super
            for (int i = 0; i < exportClass.supers.length; i++) {
                EfClass supercl = exportclassForName(exportClass.superName(i));
                if (supercl != null) {
                    for (int l = 0; l < supercl.interfaces.length; l++) {
                        if (supercl.interfaceName(l).equals(interfaceClass.thisName()))
                            return true;
                    }
                }
            }
            return false;
        }
        ClassDescriptor cl = checkInternal(cref);
        // See whether  the interface inherits from (an internal) interface that is 
        // implemented by this class:
        for (int i = 0; i < cl.interfaceCount(); i++) {
            // Matches direct superinterfaces only, one level deep.
            if (extendsInterface(cl.interfaceRef(i), iref))
                return true;
        }
        // Hmm, not found but that does not mean it is *not*
        // implemented e.g. through a super type
        if ((cl.flags() & Cap.CF_ACC_INTERFACE) != 0)
            return false; // no super in this case
	int superclass = Cap.Class.infoOfs(cref).superclass();
	// 65535 marks "no superclass", which ends the walk up the chain.
	if (superclass == 65535) return false;
	return implementsInterface(superclass, iref);
    }

    /** Tests whether the first class/interface is *known* to 
     *  extend the second interface */
    static boolean extendsInterface(int cref, int iref) {
        if (cref == iref)
            return true;
        if (isExternal(cref)) {
            if (! isExternal(iref))
                return false;
            EfClass exportClass = exportclassForExternal(cref);
            EfClass interfaceClass = exportclassForExternal(iref);
            for (int i = 0; i < exportClass.interfaces.length; i++) {
                if (exportClass.interfaceName(i).equals(interfaceClass.thisName()))
                    return true;
            }
            return false;
        }
        // Only direct superinterfaces are compared here; the check is not transitive.
        ClassInfo cl = Cap.Class.infoOfs(cref);
         for (int i = 0; i < cl.interfaceCount(); i++) {
            if (cl.superinterface(i) == iref) 
                return true;
        }
        return false;
    }

    /** Find the number of methods in the dispatch table
     *  for a given class */
    static int numberOfMethods(int cref) {
        if (isExternal(cref)) {
            EfClass cl = checkExternal(cref);
            return cl.methods.length;
        }
        else {
            ClassDescriptor cd = checkInternal(cref);
            return cd.methodCount();
        }
	
    }

    /** Find the total number of bytes needed to copy
     *  all instance fields in an instance of the given class */
    static int totalInstanceSize(int cref) {
        if (isExternal(cref)) {
            EfClass cl = checkExternal(cref);
            int result = cl.declaredInstanceSize();
            // Adds the declared size of every listed super, so supers must list each ancestor
            // exactly once.
            for (int i = 0; i < cl.supers.length; i++) {
                EfClass scl = exportclassForName(cl.superName(i));
                result += scl.declaredInstanceSize();
            }
            return result;
        }
        else {
            ClassInfo ci = Cap.Class.infoOfs(cref);
            if ((ci.flags() & Cap.ACC_INTERFACE) != 0)
                return 0; // interfaces have no 'size'

	    if (ci.superclass() == 65535)
		return ci.declaredInstanceSize();

            // The recursion may cross into an external superclass and continue by export file.
            return totalInstanceSize(ci.superclass()) + ci.declaredInstanceSize();

        }
    }
    
    /** Returns a human-readable string for the class identified by
     *  the cref */
    static String pretty(int m) {
        if (isExternal(m))
            return Classref.checkExternal(m).thisName().replace('/', '.');
        else
            return Messages.format("Classref.10", m);
    }

    // Starts as unknown (-1); set to the class-ref once found.
    static int multiSelectable = -1;

    // Initialized before verification during linking
    static int Object; 
    static int Throwable;
    static int Shareable;
    
    /** Tests whether the given class-ref is for a
     *  class which implements MultiSelectable.
     *  Easy but necessary since this interface plays a
     *  special role as an accessibility modifier */
    static boolean isMultiSelectable(int cref) {
        // -1 means not looked up yet. A failed lookup is not cached, so it is retried on every
        // call.
        if (multiSelectable == -1) {
            try {
                multiSelectable = refForName
                    ("javacard/framework/MultiSelectable");
            }
            catch (VerifierError ve) {
                // Not in export path!
                return false;
            }
        }
        return implementsInterface(cref, multiSelectable);
    }

    // Again, see comment above
    static int Remote = -1; // java/rmi/Remote

    /** Tests whether the given class/interface extends
     *  (or implements) directly (if direct flag is set) 
     *  java.rmi.Remote */
    static boolean isRemote(int ref, boolean direct) {
        if (Remote == -1) {
            try {
                Remote = refForName("java/rmi/Remote");
            }
            catch (VerifierError ve) {
                // Not in export path!
                return false;
            }
        }
        // direct selects implementsInterface; otherwise extendsInterface is used.
        return direct ? implementsInterface(ref, Remote) :
            extendsInterface(ref, Remote);
    }

    static void initialize() {
        multiSelectable = -1;
        Remote = -1;
        // Object and Throwable must resolve, or the VerifierError propagates to the caller.
        Object = refForName("java/lang/Object");
        Throwable = refForName("java/lang/Throwable");
        try {
            Shareable = refForName("javacard/framework/Shareable");
        }
        catch (VerifierError ve) {
            // A missing Shareable is tolerated. The warning is given only when the
            // javacard/framework package itself is found.
            if (ImportComponent.findExportByName("javacard/framework") != null)
                VerifierError.warning("Classref.100");
            
            Shareable = -1; // none
        }
    }
}
