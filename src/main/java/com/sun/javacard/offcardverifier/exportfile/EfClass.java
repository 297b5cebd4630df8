/*
 * Models one class or interface entry of an export file. read parses the token, access flags,
 * name, superclass and interface constant indexes, then the field and method entries, in that
 * order. verify checks the entry against the package rules, using name and token sets that the
 * caller shares across classes. compareTo and checkEquality compare it with the same class from
 * another version through compareCommon, which leaves the other class's unmatched methods and
 * fields in newMethodList and newFields. checkNewMethods and checkNewFields read those lists, so
 * they must run after compareCommon.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Vector;

/**
 * This class represents the information about a class (or interface) in an
 * export file.
 */

public class EfClass extends EfElement {
    /**
     * Read as one unsigned byte, so it ranges from 0 to 255; verify rejects a token already used
     * by another class in the same tokens set.
     */
    public short token;
    public int accessFlag;
    int nameIndex;
    /**
     * Constant pool indexes of class references, each checked by read; superName resolves one to a
     * class name.
     */
    public int supers[];
    public int interfaces[];
    public EfField fields[];
    public EfMethod methods[];
    /**
     * Methods of the other class with no name-and-signature match in this class, left by
     * compareMethodLists for checkNewMethods.
     */
    private Vector newMethodList;
    /**
     * Fields of the other class with no name match in this class, left by compareFieldLists for
     * checkNewFields.
     */
    private Vector newFields;
    /**
     * Set to false by compareTo and to true by checkEquality; the comparison helpers use it to
     * choose strict count checks.
     */
    private boolean sameVersion;
    /**
     * True when one of this class's fields has an 'L' in its signature; checkNewFields does
     * nothing while it is false.
     */
    private boolean refExists;
    /**
     * Assigned only in compareTo; compareInterfaces uses it to pick the error message.
     */
    private boolean isInterface;

    // public, final, interface, abstract, shareable, remote
    private static final int validFlags = 0x1e11;

    // abstract, final
    private static final int abstractFinalFlags = 0x410;

    // interface, shareable
    private static final int shareableInterfaceFlags = 0xa00;

    EfClass(ExportFile ef) {
	super(ef);
    }

    /**
     * Resolves nameIndex through the constant pool; read has checked it against the
     * class-reference entries.
     */
    public String thisName() {
	return ((EfConstant_ClassRef)ef.constantPool[nameIndex]).classname();
    }

    public String superName(int which) {
	return ((EfConstant_ClassRef)ef.constantPool[supers[which]]).classname();
    }

    public String interfaceName(int which) {
	return ((EfConstant_ClassRef)ef.constantPool[interfaces[which]]).classname();
    }

    void read() throws IOException {
	int i;
	// The token takes one byte, while the superclass count below takes two and the interface count
	// one.
	token = (short)ef.in.readUnsignedByte();
	accessFlag = ef.in.readUnsignedShort();
	nameIndex = ef.in.readUnsignedShort();
	ef.checkClassrefIndex(nameIndex);
	int nsupers = ef.in.readUnsignedShort();
	supers = new int[nsupers];
	for (i = 0; i < nsupers; i++) {
	    supers[i] = ef.in.readUnsignedShort();
	    ef.checkClassrefIndex(supers[i]);
	}
	int ninterfaces = ef.in.readUnsignedByte();
	interfaces = new int[ninterfaces];
	for (i = 0; i < ninterfaces; i++) {
	    interfaces[i] = ef.in.readUnsignedShort();
	    ef.checkClassrefIndex(interfaces[i]);
	}
	int nfields = ef.in.readUnsignedShort();
	fields = new EfField[nfields];
	for (i = 0; i < nfields; i++) {
	    // Each field and method is given this class's name, so nameIndex must already be read and
	    // its pool entry must resolve.
	    EfField field = new EfField(ef, thisName());
	    field.read();
	    fields[i] = field;
	}
	int nmethods = ef.in.readUnsignedShort();
	methods = new EfMethod[nmethods];
	for (i = 0; i < nmethods; i++) {
	    EfMethod method = new EfMethod(ef, thisName());
	    method.read();
	    methods[i] = method;
	}
    }

    /**
     * classnames and tokens are shared by the caller across classes, so duplicates are caught
     * between classes. Errors raised inside the try are rethrown with the class name; the
     * name-validity check comes first and is not wrapped.
     */
    void verify(HashSet classnames, BitSet tokens) {
	String thisName = thisName();
	if (!EfNames.validClassName(thisName))
	    throw new VerifierError("EfClass.20", thisName);
	try {
	    String thisPackage;
	    // The package part is the name up to the last slash; for example
	    // "javacard/framework/Applet" gives "javacard/framework", and a name without a slash gives
	    // "".
	    int slash = thisName.lastIndexOf('/');
	    if (slash == -1)
		thisPackage = "";
            else
		thisPackage = thisName.substring(0, slash);
	    if (!thisPackage.equals(ef.thisName()))
		throw new VerifierError("EfClass.6", EfNames.prettyClass(ef.thisName()));

	    // Every class except java.lang.Object has a superclass
	    if (supers.length == 0 && !thisName.equals("java/lang/Object"))
		throw new VerifierError("EfClass.22");
            
	    // Rejects any bit that is not one of the six flags in validFlags.
	    if ((accessFlag & ~validFlags) != 0)
		throw new VerifierError("EfClass.1", accessFlag);
	    // The remote flag is only allowed in minor version 2
            if(ef.minorVersion != 2){
                if ((accessFlag & ExportFile.ACC_REMOTE) != 0)
                    throw new VerifierError("EfClass.1", accessFlag);
            }

	    if ((accessFlag & ExportFile.ACC_PUBLIC) == 0)
		throw new VerifierError("EfClass.2");
	    // An interface must also be abstract and must not be final.
	    if ((accessFlag & ExportFile.ACC_INTERFACE) != 0) {
		if ((accessFlag & ExportFile.ACC_ABSTRACT) == 0)
		    throw new VerifierError("EfClass.3");
		if ((accessFlag & ExportFile.ACC_FINAL) != 0)
		    throw new VerifierError("EfClass.4");
	    }
	    // A class may not be both abstract and final.
	    if ((accessFlag & abstractFinalFlags) == abstractFinalFlags)
		throw new VerifierError("EfClass.5");

            // Remote
            boolean remoteFlag = (accessFlag & ExportFile.ACC_REMOTE) != 0;
	    // The remote flag must match whether the class is java/rmi/Remote itself or lists it among
	    // its direct interfaces; inherited interfaces are not looked at.
	    boolean impRemote = thisName().equals("java/rmi/Remote");
            for (int i=0; i<interfaces.length; i++) {
		String ithisName = interfaceName(i);
		if (ithisName.equals("java/rmi/Remote"))
		    impRemote = true;
            }
            if(remoteFlag != impRemote)
		throw new VerifierError("EfClass.23", thisName());

	    // Shareable
	    boolean shareableFlag = (accessFlag & ExportFile.ACC_SHAREABLE) != 0;
	    // The same rule for Shareable: the flag must be set exactly when the class is
	    // javacard/framework/Shareable or lists it directly.
	    boolean impShareable = thisName().equals("javacard/framework/Shareable");
	    for (int i = 0; i < interfaces.length; i++) {
		String ithisName = interfaceName(i);
		if (ithisName.equals("javacard/framework/Shareable"))
		    impShareable = true;
	    }
	    if (impShareable != shareableFlag)
		throw new VerifierError("EfClass.7");

	    // Non-library packages may only export shareable interfaces
	    if ((ef.thisPackage().flags & ExportFile.ACC_LIBRARY) == 0) {
		// In a non-library package, both the interface flag and the shareable flag must be set.
		if ((accessFlag & shareableInterfaceFlags) !=
		    shareableInterfaceFlags)
		    throw new VerifierError("EfClass.8");
	    }

	    // Unique names
	    if (!classnames.add(thisName()))
		throw new VerifierError("EfClass.15");

	    // Unique tokens
	    if (tokens.get(token))
	 	throw new VerifierError("EfClass.16", token);
	    // The bit is set only after the check, so a second class with the same token fails.
	    tokens.set(token);

	    // No duplicate superclasses or superinterfaces
	    HashSet set = new HashSet();
	    for (int i = 0; i < supers.length; i++) {
		if (!set.add(superName(i)))
		    throw new VerifierError("EfClass.17", EfNames.prettyClass(superName(i)));
	    }
	    // In a library package, a class that names javacard/framework/Applet among its
	    // superclasses must be abstract.
	    if ((ef.thisPackage().flags & ExportFile.ACC_LIBRARY) !=0)
		if (set.contains("javacard/framework/Applet"))
		    if ((accessFlag & ExportFile.ACC_ABSTRACT) == 0)
			throw new VerifierError("EfClass.21",EfNames.prettyClass(ef.thisName()));
	    HashSet isc = new HashSet();
	    for (int i = 0; i < interfaces.length; i++) {
		if (!isc.add(interfaceName(i)))
		    throw new VerifierError("EfClass.18", EfNames.prettyClass(interfaceName(i)));
	    }

	    // verify fields
	    boolean isIface = (accessFlag & ExportFile.ACC_INTERFACE) != 0;
	    // Fields share one name set but keep static and instance tokens in separate bit sets, so
	    // the same token number may appear once in each.
	    HashSet fieldNames = new HashSet();
	    BitSet staticTokens = new BitSet();
	    BitSet nonStaticTokens = new BitSet();
	    for (int f = 0; f < fields.length; f++)
		fields[f].verify(isIface, fieldNames, staticTokens, nonStaticTokens);

	    // verify methods
	    HashSet methodNames = new HashSet();
	    BitSet staticMethodTokens = new BitSet();
	    BitSet nonStaticMethodTokens = new BitSet();
	    // Methods are counted by kind so that the token bit sets can be compared with the counts
	    // afterwards.
	    int nStaticTokens = 0;
	    int nNonStaticTokens = 0;
	    for (int m = 0; m < methods.length; m++) {
		if (methods[m].isStaticOrInit())
		    nStaticTokens++;
		else
		    nNonStaticTokens++;
		methods[m].verify(isIface, 
				  methodNames, 
				  staticMethodTokens, 
				  nonStaticMethodTokens);
	    }
	    // BitSet.length() is one past the highest set bit; for example three non-static methods
	    // recorded with tokens 0, 1 and 3 give length 4 and fail, while 0, 1 and 2 give 3 and
	    // pass.
	    if (staticMethodTokens.length() != nStaticTokens)
		throw new VerifierError("EfMethod.15");
	    if (nonStaticMethodTokens.length() != nNonStaticTokens)
		throw new VerifierError("EfMethod.15");
	} catch (VerifierError ve) {
	    // Rewraps the inner error so that its message is reported with the class name.
	    throw new VerifierError("EfClass.19", EfNames.prettyClass(thisName()),ve.getMessage());
	}
    }

    /**
     * The size is the largest token plus word size over the instance fields; for example a
     * one-word field at token 0 and a two-word field at token 1 give 3. With no instance fields
     * the result is 0.
     */
    public int declaredInstanceSize() {
	int where = 0;
	for (int i = 0; i < fields.length; i++) {
	    EfField field = fields[i];
	    if (field.isStatic())
		continue;
	    int next = field.token + field.wordSize();
	    if (next > where)
		where = next;
	}
	return where;
    }

    @Override
    public String toString() {
	return EfNames.prettyClass(thisName());
    }

    /**
     * Compare this class with the same named class
     * in the other version
     */

    void compareTo(EfClass otherClass) {
	// Marks a compatibility comparison, so the helpers allow the other class to have extra
	// superclasses, interfaces, methods and fields.
	sameVersion = false;
	// Both sides mask the same bit, so "<" holds only when the other class is final and this one
	// is not, which is an error for a class.
	if ((accessFlag & ExportFile.ACC_INTERFACE) == 0) {
	    isInterface = false;
	    // Check access modifier of class
	    if ((accessFlag & ExportFile.ACC_FINAL) < 
		(otherClass.accessFlag & ExportFile.ACC_FINAL)) 
		throw new VerifierError("RevisionError.4", thisName());
	} else 
	    isInterface = true;
	// Check access modifier of class
	if ((accessFlag & ExportFile.ACC_ABSTRACT) <
	    (otherClass.accessFlag & ExportFile.ACC_ABSTRACT)) {
	    // Gaining the abstract flag in the other version is an error for a class but only a
	    // warning for an interface.
	    if (!isInterface)
		throw new VerifierError("RevisionError.5", thisName());
	    else
		VerifierError.warning("RevisionWarning.2", thisName());
 	}
	// The remote and shareable flags may not be set here and clear in the other class.
	if ((accessFlag & ExportFile.ACC_REMOTE) >
	    (otherClass.accessFlag & ExportFile.ACC_REMOTE))
	    throw new VerifierError("RevisionError.41", thisName());
			
	if ((accessFlag & ExportFile.ACC_SHAREABLE) >
	    (otherClass.accessFlag & ExportFile.ACC_SHAREABLE)) 
	    throw new VerifierError("RevisionError.6", thisName());
        
	// compareCommon must come first, because it fills newMethodList and newFields for the two
	// checks that follow.
	compareCommon(otherClass);
	checkNewMethods(otherClass);
	checkNewFields(otherClass);
    }

    /**
     * Under equality the flags must match exactly; the final flag is compared only for classes.
     */
    void checkEquality(EfClass otherClass) {
	sameVersion = true;
	if ((accessFlag & ExportFile.ACC_INTERFACE) == 0)
	    if ((accessFlag & ExportFile.ACC_FINAL)!=
		(otherClass.accessFlag & ExportFile.ACC_FINAL))
		throw new VerifierError("RevisionError.7", thisName());
	if ((accessFlag & ExportFile.ACC_ABSTRACT)!=
	    (otherClass.accessFlag & ExportFile.ACC_ABSTRACT))
	    throw new VerifierError("RevisionError.7", thisName());
	if ((accessFlag & ExportFile.ACC_SHAREABLE)!=
	    (otherClass.accessFlag & ExportFile.ACC_SHAREABLE))
	    throw new VerifierError("RevisionError.7", thisName());
	compareCommon(otherClass);
    }

    /**
     * comparison of a class from one version of the export file
     * and the same class from the other version
     */

    void compareCommon(EfClass otherClass) {
	// The token must stay the same in both versions.
	if (token != otherClass.token)
	    throw new VerifierError("RevisionError.8", thisName());

	int thisIsInterface = accessFlag & ExportFile.ACC_INTERFACE;
	if (thisIsInterface != 
	    (otherClass.accessFlag & ExportFile.ACC_INTERFACE))
	    throw new VerifierError("RevisionError.9", thisName());
	// Superclass lists are compared only for classes; interfaces are compared for both kinds.
	if (thisIsInterface == 0)
	    compareSuperClasses(otherClass);
	compareInterfaces(otherClass);
	compareMethodLists(otherClass);
	compareFieldLists(otherClass);
    }

    /**
     * Compare superclass list between two versions of the same class
     */

    private void compareSuperClasses(EfClass otherClass) {
	int i, j;
	int thiscount = supers.length;
	int othercount = otherClass.supers.length;

	// Under equality the counts must match; in both modes each superclass of this class must
	// appear in the other's list, which may hold more entries.
	if (sameVersion)
	    if (thiscount != othercount)
		throw new VerifierError("RevisionError.10", thisName());
	for (i = 0; i < thiscount; i++) {
	    boolean found = false;
	    String supername = superName(i);
	    for (j = 0; j < othercount; j++) {
		if (supername.equals(otherClass.superName(j)) )
		    {found = true; break;}
	    }
	    if (!found) 
		throw new VerifierError("RevisionError.12", supername, thisName());
	}
    }

    /**
     * Compare interface list between two versions of the same class
     * For interfaces, also check for removal of a needed interface
     */

    private void compareInterfaces(EfClass otherClass) {
	int i, j;
	int thiscount = interfaces.length;
	int othercount = otherClass.interfaces.length;

	if (sameVersion)
	    if (thiscount != othercount)
		throw new VerifierError("RevisionError.13", thisName());
	for (i = 0; i < thiscount; i++) {
	    boolean found = false;
	    String ipname = interfaceName(i);
	    for (j = 0; j < othercount; j++) {
		if (ipname.equals(otherClass.interfaceName(j))) 
		    {found = true; break;}
	    }
	    // The error message depends on isInterface, which compareTo sets.
	    if (!found) {
		if (isInterface)
		    throw new VerifierError("RevisionError.14", ipname, thisName());
		else 
		    throw new VerifierError("RevisionError.15", ipname, thisName());
	    }
	}
    }

    /**
     * Checks that every method of this class is also present in the other
     * class with the same name and signature, and compares each pair.
     * Methods of the other class left unmatched are kept in newMethodList.
     */

    private void compareMethodLists(EfClass otherClass) {
	int i, j;
	EfMethod p1method  = null; // method entry from old (published) version.
	EfMethod p2method  = null; // method entry from new version.
 	// Copies the other class's methods; each matched entry is removed, so one entry cannot match
 	// two methods here, and what remains is the other class's added methods.
 	newMethodList = new Vector(otherClass.methods.length);
	for (i=0; i< otherClass.methods.length; i++)
	    newMethodList.addElement(otherClass.methods[i]);
	int thiscount = methods.length;
	int othercount = newMethodList.size();

	if (sameVersion)
	    if (thiscount != othercount)
		throw new VerifierError("RevisionError.16", thisName());
	for (i = 0; i < thiscount; i++) {
	    boolean found = false;
	    p1method = methods[i];
	    String p1_name = p1method.name();
	    String p1_sig = p1method.sig();
	    for (j = 0; j < newMethodList.size(); j++) {
		p2method = (EfMethod)newMethodList.get(j);
		String p2_name = p2method.name();
		String p2_sig = p2method.sig();
		// A match needs both the name and the signature.
		if ((p1_name.equals(p2_name)) && (p1_sig.equals(p2_sig)))
		    {found = true; newMethodList.removeElementAt(j); break;}
	    }
	    if (!found) 
		throw new VerifierError("RevisionError.18", p1_name, thisName());
	    // p2method still holds the matched entry, because the break leaves it set.
	    if (sameVersion) 
		p1method.checkEquality(p2method);
	    else {
		// b is true only when this class is final and the other class is not.
		boolean b = (accessFlag & ExportFile.ACC_FINAL) > (otherClass.accessFlag & ExportFile.ACC_FINAL);
		p1method.compareTo(p2method, b);
	    }
	}
    }

    /**
     * Check new methods.
     *
     *   Interfaces cannot get any new methods.
     *   If neither version of the class is final, the new methods
     *   must be static.
     */

    private void checkNewMethods(EfClass otherClass) {
	int i, j;
	if (newMethodList.size() > 0) {
	    // An interface may not gain methods; the first leftover method is reported.
	    if (isInterface) {
		EfMethod newmethod =  (EfMethod)newMethodList.get(0);
		throw new VerifierError("RevisionError.42", newmethod.name(), thisName());
	    }
	    // If either version is final, added methods are accepted without further checks.
	    if ((accessFlag & ExportFile.ACC_FINAL)>0 || 
		(otherClass.accessFlag & ExportFile.ACC_FINAL)>0)
		return;
	    for (i = 0, j = newMethodList.size(); i< j; i++)   {
		EfMethod newmethod =  (EfMethod)newMethodList.get(i);
		// Otherwise every added method must have the static flag.
		if ((newmethod.accessFlag & ExportFile.ACC_STATIC)==0) {
		    throw new VerifierError("RevisionError.19", newmethod.name(), thisName());
		}
	    }

	}
    }

    /**
     * Ensure decsription and linkage coumpatibility of two versions of a class
     */

    boolean compareFieldLists(EfClass otherClass) {
	int i, j;
	EfField p1field  = null; // field entry from old (published) version.
	EfField p2field  = null; // field entry from new version.

        // Reset for each comparison, since it depends only on this class's fields.
        refExists = false;
	newFields = new Vector(otherClass.fields.length); 
	for (i = 0; i< otherClass.fields.length; i++)
	    newFields.addElement(otherClass.fields[i]);
	int thiscount = fields.length;
	int othercount = newFields.size();
	// When this class has no fields and this is not an equality check, the method returns before
	// refExists can become true, so checkNewFields skips its check.
	if (sameVersion){
	    if (thiscount != othercount)
		throw new VerifierError("RevisionError.20", thisName());
	} else if (thiscount==0) 
		return true;
        for (i = 0; i < thiscount; i++) {
	    boolean found = false;
	    p1field = fields[i];
	    String p1_name = p1field.name();
	    if (!refExists)
		if (p1field.sig().indexOf("L") >= 0)
		    refExists = true;
            for (j = 0; j < newFields.size(); j++) {
		p2field = (EfField)newFields.get(j);
		String p2_name = p2field.name();
		// Fields are matched by name only, unlike methods, which also need equal signatures.
		if (p1_name.equals(p2_name))
		    {found = true; newFields.removeElementAt(j); break;}
	    }
	    if (!found) 
		throw new VerifierError("RevisionError.21", p1_name, thisName());
	    if (sameVersion) 
		p1field.checkEquality(p2field);
	    else 
		p1field.compareTo(p2field);
	}
	// Failures are reported only by exceptions, so the result is always true.
	return true;
    }
	
    void checkNewFields(EfClass otherClass) {
	int i, j;
	// Only when this class has a reference field, each added field whose signature has no 'L' and
	// that is not static is rejected.
	if ((newFields.size() > 0) && (refExists)){
	    for (i = 0, j = newFields.size(); i< j; i++) {
		EfField newfield =  (EfField)newFields.get(i);
		if ((newfield.sig().indexOf("L")<0) && 
		    ((newfield.accessFlag & ExportFile.ACC_STATIC)<=0))
		    throw new VerifierError("RevisionError.22", newfield.name(), thisName());
	    }
	}
    }

    /**
     * Get the field entry corresponding to the given field name.
     */
    public EfField getFieldForName (String name) {
	// Returns the first field with the name, or null if none has it.
	for (int i = 0; i < fields.length; i++) {
	    if (fields[i].name().equals(name))
		return fields[i];
	}
	return null;
    }

    /**
     * Get the field entry corresponding to the given static flag and token value
     */
    public EfField getFieldForTokenAndFlag (int token, boolean isStatic) {
	// Both the token and the static flag must match, because static and instance fields have
	// separate token ranges.
	for (int i = 0; i < fields.length; i++) {
	    if ((fields[i].token == token) &&
		(isStatic == fields[i].isStatic())) 
		return fields[i];
	}
	return null;
    }

    /**
     * Get the method entry corresponding to the given name and signature
     */
    public  EfMethod getMethodForNameAndSig (String name, String sig) {
	// Returns the first method with both the name and the signature, or null if none matches.
	for (int i = 0; i < methods.length; i++) {
	    if ((methods[i].name().equals(name)) &&
		(methods[i].sig().equals(sig)))
		return methods[i];
	}
	return null;
    }
}
