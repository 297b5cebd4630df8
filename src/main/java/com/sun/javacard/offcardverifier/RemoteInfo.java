/*
 * Reads and checks the remote-class record of a class. The record holds a count byte with
 * five-byte method entries, a length-prefixed hash-collision string, a length-prefixed class name,
 * and a count byte with two-byte interface tokens. Offsets into this variable layout are computed
 * lazily and cached in the int fields. verifyRemoteInfo first matches the method entries against a
 * master list gathered from the superclass chain and the remote interfaces, restricting each
 * method's type descriptor to remote-capable types. It then requires the class name to be valid
 * and unique and each listed interface to be remote and implemented, throwing VerifierError on any
 * failure.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.EfNames;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

import java.util.Vector;

class RemoteInfo extends Safeptr {
	/**
	 * Each cache field holds -1 until first computed, and none is ever reset, so each value is
	 * derived from the record's bytes once.
	 */
	int hashCollisionStringLength = -1, nameOffset = -1, HCSOffset = -1, irio = -1;

	RemoteInfo(Safeptr s) {
		super(s);
	}

	int getRemoteMethodCount() {
		return u1(0);
	}

	Safeptr getRemoteMethodInfo(int methodnum) {
		// Entries follow the count byte at 5 bytes each: a u2 token, a u2 signature-pool index and
		// a u1 method token. For example, entry 2 starts at 1 + 10 = 11.
		return offset(1 + 5 * methodnum);
	}

	int getHCSOffset() {
		// With 3 method entries, the hash-collision string's length byte lands at 1 + 15 = 16.
		if (HCSOffset == -1)
			HCSOffset = 1 + 5 * getRemoteMethodCount();
		return HCSOffset;
	}

	int getHCSLength() {
		if (hashCollisionStringLength == -1)
			hashCollisionStringLength = u1(getHCSOffset());
		return hashCollisionStringLength;
	}

	int getClassNameOffset() {
		if (nameOffset == -1)
			nameOffset = 1 + getHCSOffset() + getHCSLength();
		return nameOffset;
	}

	int getClassNameLength() {
		return u1(getClassNameOffset());
	}

	Safeptr getName(int offset) {
		return offset(offset);
	}

	int getIRIO() {
		if (irio == -1)
			irio = getClassNameOffset() + getClassNameLength() + 1;
		return irio;
	}

	int getRemoteInterfaceCount() {
		return u1(getIRIO());
	}

    int findImplementedRemoteInterface(int implToken) {
        int n = getRemoteInterfaceCount();
        // Tokens are u2 values starting right after the count byte; the result is the token's
        // position in that list, or -1.
        int implStart = getIRIO() + 1;
        for (int i=0; i<n; i++) {
            if (u2(implStart + i*2) == implToken)
                return i;
        }
        return -1; //not found
    }

	int getRemoteDataLength() {
		/*
		 * return length of this data, including all the
		 * individual sizes
		 */
		int size = 0;
		// The parts are each count or length byte plus its payload, so the total equals getIRIO()
		// + 1 + 2 × interface count.
		return size + 1 + 5 * getRemoteMethodCount() + (1 + getHCSLength()) + (1 + getClassNameLength()) + (1 + 2 * getRemoteInterfaceCount());
	}

	/**
	 * Methods are checked before the name and interfaces. verifyClassName records the name in a
	 * shared list, so checking the same class twice fails as a duplicate name.
	 */
	void verifyRemoteInfo(ClassDescriptor rid, ClassInfo cur_class) {
        ExportFile xf = ImportComponent.findExportByAidAndVersion(Cap.Header.thisPackage());

		if (getHCSLength() > 0) {
			Safeptr hcs = offset(getHCSOffset() + 1);
			byte[] b = new byte[getHCSLength()];
			for (int i = 0; i < getHCSLength(); i++) {
				b[i] = (byte) hcs.u1(i);
			}
			String hcs_str = new String(b);
		}

		verifyRemoteMethodInfo(cur_class);
		verifyClassName(cur_class);
		verifyRemoteInterfacesForClass(rid);
	}

	
	/**
	 * Searches the imported export files in import order and returns the first class with this
	 * name.
	 */
	EfClass findClassByName(String name) {
		for(int i=0; i<Cap.Import.importedPackages.size(); i++) {
			ExportFile xf2 = (ExportFile)Cap.Import.importedPackages.get(i);
			EfClass ef = xf2.findClassByName(name);
			if (ef != null)
				return ef;
		}
		return null;
	}

	/**
	 * Considers only the direct interfaces of superClass that resolve by name among the imports.
	 * The first interface with the same method name and signature decides the result; no match
	 * gives false.
	 */
	boolean isExternalMethodRemote(EfClass superClass, EfMethod classMethod) {
		Vector ifaces = new Vector();
		for(int i=0; i<superClass.interfaces.length; i++) {
			EfClass iface = findClassByName(superClass.interfaceName(i));
			if (iface != null)
				ifaces.add(iface);
		}
		for(int j=0; j<ifaces.size(); j++) {
			EfClass iface = (EfClass)ifaces.elementAt(j);
			for(int k=0; k<iface.methods.length; k++) {
				if (iface.methods[k].name().equals(classMethod.name()) && iface.methods[k].sig().equals(classMethod.sig())) {
					// The first interface declaring a matching name and signature decides whether
					// it is remote.
					if ((iface.accessFlag & ExportFile.ACC_REMOTE) != 0)
						return true;
					else
						return false;
				}
			}
		}
		return false;
	}

	
	/**
	 * Adds the token of each method of the external superclass that a remote interface of that
	 * class declares.
	 */
	void getMethodsFromExternalSuper(int superClassToken, Vector methods) {
		int packageToken = Classref.packageToken(superClassToken);
		Cap.Import.exportfileForPackageToken(packageToken);	//This returns the export file
		EfClass superClass = Classref.checkExternal(superClassToken);
		
		for(int i=0; i<superClass.methods.length; i++) {
			if (isExternalMethodRemote(superClass, superClass.methods[i])) {
				methods.add(new Integer(superClass.methods[i].token));
			}
		}
	}

        // make a master list of methods in the class that must be in
        // the RemoteInfo array.  This will consist of:
        /*
         * 1.  Any methods in this class or super classes that match remote methods
         *     in interfaces directly implemented by the class.  
         * 2.  Any such methods in interfaces implemented by ancestor classes
         */
        Vector makeMasterRemoteMethodList(ClassInfo cur_class) {

            // Tokens collected from the superclass chain come first, then those from this class's
            // own remote interfaces, with duplicates skipped.
            Vector methods = new Vector();
	    
            // first recurse up the super class chain looking for an external class
            // or last_super, at which point we start unwinding
            int superclassToken = cur_class.superclass();
            
            // This loop runs at most once, because it either stops at an external superclass or
            // recurses into the internal one, and that call handles the rest of the chain; 0xffff
            // marks the absence of a superclass.
            while (superclassToken != 0xffff) {
                
                if(Classref.isExternal(superclassToken))
                {
                    getMethodsFromExternalSuper(superclassToken, methods);
                    break;
                }

                int siofs = superclassToken;
                ClassInfo superinfo = Cap.Class.infoOfs(siofs);
                
                methods.addAll(makeMasterRemoteMethodList(superinfo));
                
                break; // the recursive call has walked the rest of the chain
            }
            
            // now add any remote methods in interfaces implemented by this class.
            ImplementedInterface ii = cur_class.firstImplementedInterface();
            for (int i = 0; i < cur_class.interfaceCount(); i++) {
                // determine whether this interface is in fact remote, and if
                // so, whether its implemented. 

		boolean isRemote = false;
		int iofset = ii.interfaceImpl();

		if(Classref.isExternal(iofset))
		{
		    EfClass ifaceClass = Classref.checkExternal(ii.interfaceImpl());
		    if ((ifaceClass.accessFlag & ExportFile.ACC_REMOTE) > 0)
		    {
			isRemote = true;
		    }
		}
		else
		{
		    if (((Cap.Class.infoOfs(ii.interfaceImpl())).flags() & Cap.ACC_REMOTE) > 0)
		    {
			isRemote = true;
		    }
		}

                if (isRemote) {
		    // Every implemented remote interface except Remote itself must also appear in this
		    // record's interface list, or the class fails with error 42.
		    if(iofset != Classref.Remote) {
			if (findImplementedRemoteInterface(iofset) < 0) {
			    throw new VerifierError("RemoteInfoError.42");
			}
		    }
                    for (int j = 0; j < ii.count(); j++) {
                        int mtoken = ii.indexMethod(j);
                        if (findMethodWithToken(methods, mtoken) < 0) {
                            methods.add(new Integer(mtoken));
                        }
                    }
                }
                ii.next();
            }
            
            return methods;
        }

        int findMethodWithToken(Vector methods, int mth) {
            for (int i = 0; i < methods.size(); i++) {
                if (((Integer)methods.elementAt(i)).intValue() == mth)
                    return i;
            }
            return -1;
        }

    /**
     * Each record entry's local method token must be in the master list and is removed once
     * matched. A token the list lacks or no longer holds gives error 43, and tokens left over give
     * error 44.
     */
    void verifyRemoteMethodInfo(ClassInfo cur_class) {

	Vector masterMethodList = makeMasterRemoteMethodList(cur_class);

	int prevmtoken = 0;
        int n = getRemoteMethodCount();

	// The count comes from one byte, so it is never negative; values above 128 are rejected.
	if (n > 128 || n < 0)
	    throw new VerifierError("RemoteInfoError.12");

	Vector methods = new Vector(n);
	for (int i = 0; i < n; i++) {
	    Safeptr minfo = getRemoteMethodInfo(i);
	    Integer mtoken = new Integer(minfo.u2(0));
	    // Ascending order plus the duplicate check make tokens strictly increasing: 5 then 4 fails
	    // with error 15, and 3 then 3 with error 13.
	    if (prevmtoken > mtoken.intValue())
		throw new VerifierError("RemoteInfoError.15");

            if (methods.indexOf(mtoken) != -1)
                throw new VerifierError("RemoteInfoError.13");
	
	    prevmtoken = mtoken.intValue();
	    methods.add(mtoken);

	    int idx = minfo.u2(2);
	    verifyRemoteMethodTypeDescr(Cap.Class.signaturePool.offset(idx));
        int mth = minfo.u1(4);

        // Resolves the local method token against this class; any failure comes from Methodref.
        Methodref.findByToken(cur_class.ofs, mth, false);

        checkIfMethodIsRemote(Cap.Class.signaturePool.offset(idx), mth, cur_class);

        int j = findMethodWithToken(masterMethodList, mth);
        if (j < 0) {
            throw new VerifierError("RemoteInfoError.43");
        }
        masterMethodList.remove(j);

    }
    if (masterMethodList.size() > 0)
        throw new VerifierError("RemoteInfoError.44");
    }

	/**
	 * The first byte holds the nibble count and the nibbles start at the next byte. If the five
	 * nibbles ending the descriptor begin with the object-reference tag, they form a reference
	 * return type whose class must be a remote interface. All remaining nibbles must be primitive
	 * or primitive-array types.
	 */
	static void verifyRemoteMethodTypeDescr(Safeptr typeDescr) {

	    // Check the parameter and return types for remote methods by
	    // verifying the type descriptor. 

	    int paramCount = typeDescr.u1(0);
	    int skip = 0;

        // a class reference return type takes 5 nibbles at the end
        if (paramCount < 5)
            skip = 0;
	    else
	    {

            Safeptr objectRef = typeDescr.offset(1);

            // The tag is five nibbles from the end, and the four nibbles after it build the class
            // token high nibble first; for example, nibbles 1, 2, 3, 4 give 0x1234.
            switch(objectRef.nibble(paramCount - 5))
            {
            case Cap.TypeObjectref:

			int classToken = 0;
			int lastNibbleIdx = paramCount - 5;

			for(int i=1; i<5; i++)
			{
			    classToken <<= 4;
			    classToken |= objectRef.nibble(lastNibbleIdx + i);
			}

			if (!Classref.isExternal(classToken)) {
                // this is a reference to another class, so it must be to a remote interface
                ClassInfo c1 = Cap.Class.infoOfs(classToken);
                // A remote interface is the only allowed class type.
                if ((c1.flags() & Cap.ACC_REMOTE) == 0)
                    throw new VerifierError("RemoteInfoError.21");
                if((c1.flags() & Cap.ACC_INTERFACE) == 0)
                    throw new VerifierError("RemoteInfoError.21");
			}
			else {
                // same test for external classes, lookup the class and
                // verify that it is a remote interface
                EfClass efClass = Classref.checkExternal(classToken);
                if ((efClass.accessFlag & ExportFile.ACC_REMOTE) == 0)
                    throw new VerifierError("RemoteInfoError.21");
                if((efClass.accessFlag & ExportFile.ACC_INTERFACE) == 0) 
                    throw new VerifierError("RemoteInfoError.21");
            }

			// Dropping the five return-type nibbles from paramCount keeps the loop below from
			// re-checking them as parameters.
			skip = 1;
            paramCount -= 5;

        	break;
	    // A reference array in the return slot is rejected outright.
	    case Cap.TypeObjectrefarray:
		throw new VerifierError("RemoteInfoError.19");
	    }
	}

	Safeptr params = typeDescr.offset(1);

	// A descriptor with no nibbles and no reference return type is rejected.
	if(paramCount == 0 && skip == 0)
	    throw new VerifierError("RemoteInfoError.25");
	    
	int idx;

	for(idx=0; idx < paramCount; idx++)
	{
	    //check for invalid primitives
	    switch(params.nibble(idx))
	    {
	    // Primitive types and primitive arrays are accepted; references are rejected, and any
	    // other value is an error.
	    case Cap.TypeVoid:
	    case Cap.TypeBoolean:
	    case Cap.TypeByte:
	    case Cap.TypeShort:
	    case Cap.TypeInt:

            //fall through in switch

	    case Cap.TypeBoolarray:
	    case Cap.TypeBytearray:
	    case Cap.TypeShortarray:
	    case Cap.TypeIntarray:
		
		break;
	    case Cap.TypeObjectref:
	    case Cap.TypeObjectrefarray:
		throw new VerifierError("RemoteInfoError.20", null);
	    default:
		throw new VerifierError("RemoteInfoError.22", params.nibble(idx), typeDescr);
	    }
	}

	if (idx > paramCount)
	    throw new VerifierError("RemoteInfoError.23", typeDescr);

	// The nibble after the last used one fills out the final byte when the total is odd and must
	// be zero. For example, 3 nibbles make idx 3, so nibble 3 is checked.
	if(skip != 0)
	    idx += 5;
	if((idx & 1) == 1 && params.nibble(idx) != 0)
	    throw new VerifierError("RemoteInfoError.24");
    }


	/**
	 * Walks from the class up its internal superclasses. The first implemented interface listing
	 * the token decides, through the internal or the external check. An external superclass hands
	 * off to checkExternalClass and ends the walk, while reaching 0xffff ends it without error.
	 */
	void checkIfMethodIsRemote(Safeptr type_method_descriptor, int mth, ClassInfo cf) {
	    //look for the method in interfaces implemented by the class or its superclasses.

        while (cf != null) {
            // look for an interface that declares this method
            ImplementedInterface ii = cf.firstImplementedInterface();

            for (int i = 0; i < cf.interfaceCount(); i++) {
                int j;
                for (j = 0; j < ii.count(); j++) {
                    if (ii.indexMethod(j) == mth)
                        break;
                }
                if (j < ii.count()) {
                    // we found the method
                    if (!Classref.isExternal(ii.interfaceImpl())) {
                        // j is the method's position in the interface's method table and is
                        // compared with method tokens in the helper.
                        checkInternalInterface(j, type_method_descriptor, ii);
                    }
                    else {
                        checkExternalInterface(j, type_method_descriptor, ii, cf);
                    }
                    return;
                }
                ii.next();
            }
            int superClassToken = cf.superclass();
            if (superClassToken == 0xffff)
                cf = null;
            else if (Classref.isExternal(superClassToken)) {
                checkExternalClass(superClassToken, mth);
                break;
            }
            else
                cf = Cap.Class.infoOfs(superClassToken);
        }
    }

    /**
     * An interface with the remote flag that does not extend Remote fails with error 26. The
     * method whose token equals methodIndex must have matching descriptor nibbles, or error 40
     * follows. If no method has that token, the check passes silently.
     */
    private void checkInternalInterface(int methodIndex, Safeptr type_method_descriptor, ImplementedInterface ii) {

        ClassInfo cf2 = Cap.Class.infoOfs(ii.interfaceImpl());
        ClassDescriptor c2 = Classref.checkInternal(ii.interfaceImpl());

        // Remote interfaces must extend Remote.
        if(!Classref.extendsInterface(c2.thisClass(), Classref.Remote))
            if ((cf2.flags() & Cap.ACC_REMOTE) != 0)
                throw new VerifierError("RemoteInfoError.26");

        for (int i = 0; i < c2.methodCount(); i++) {
            MethodDescriptor md = c2.methodDescr(i);
            if (md.token() == methodIndex) {
                int to = md.type();
                Safeptr other_type_descriptor = Cap.TypeDescr.at(to);
                if (matchDescriptors(type_method_descriptor, other_type_descriptor))
                    return;
                else
                    throw new VerifierError("RemoteInfoError.40");
            }
        }
    }

    /**
     * Returns at the first export-file method with this token whose parsed signature equals the
     * CAP descriptor's. Each candidate must also resolve through Methodref or fail with error 38,
     * and running out of candidates gives error 27.
     */
    private void checkExternalInterface(int methodIndex, Safeptr type_method_descriptor, ImplementedInterface ii, ClassInfo cf) {

        EfClass efClass = Classref.checkExternal(ii.interfaceImpl());

        if((efClass.accessFlag & ExportFile.ACC_REMOTE) == 0)
            throw new VerifierError("RemoteInfoError.26");

        for (int i = 0; i < efClass.methods.length; i++) {
            EfMethod em = efClass.methods[i];
            if (em.token == methodIndex) {
                // Static methods and constructors are looked up with the global-token flag.
                boolean globalToken = ((em.accessFlag & ExportFile.ACC_STATIC) != 0)
                        || em.name().equals("<init>");

                if (Methodref.findByToken(cf.ofs, em.token, globalToken) == null)
                    throw new VerifierError("ExportComponent.38");

                TypeMethod tm2 = TypeMethod.parseExport(em.sig());

                TypeMethod tm1 = TypeMethod.parseCap(type_method_descriptor);

                if(tm1.equals(tm2))
                    return;
            }
        }
        throw new VerifierError("RemoteInfoError.27");

    }


    /**
     * Climbs the export-file superclass names of the first external superclass: the class itself
     * first, then supers 0, 1 and so on. Once the token's name and signature are known, the first
     * interface of the current class with that name and signature must be remote. Running out of
     * supers gives error 4, and a super name absent from the export file ends the search silently.
     */
    private void checkExternalClass(int superClassToken, int mth) {
        // super is external, so it must have an export file
        EfMethod em = null;
        String iname = null, iface_sig = null;
        int packageToken = Classref.packageToken(superClassToken);
        ExportFile xf = Cap.Import.exportfileForPackageToken(packageToken);
        EfClass superClass = Classref.checkExternal(superClassToken);

        //We need to keep track of the topmost superClass
        EfClass tempClass = superClass;
        boolean found = false;
        int count = 0;
        
        while (true) {

            for (int i = 0; i < superClass.methods.length; i++) {
                em = superClass.methods[i];
                if (em.token == mth) {

                    iname = em.name();
                    iface_sig = em.sig();
                    found = true;
                    break;
                }
            }
            
            if (found) {                
                for (int i = 0; i < superClass.interfaces.length; i++) {
                    String name = superClass.interfaceName(i);
                    
                    EfClass efClass2 = xf.findClassByName(name);
                    if (efClass2 != null) {
                        for (int j = 0; j < efClass2.methods.length; j++) {
                            em = efClass2.methods[j];
                            if (iname.equals(em.name()) && iface_sig.equals(em.sig())) {
                                if ((efClass2.accessFlag & ExportFile.ACC_REMOTE) == 0)
                                    throw new VerifierError("RemoteInfoError.26");
                                else
                                    return; //everything checks out!
                            }
                        }
                    }
                }
            }

            if(tempClass.supers.length <= count) {
                //We've hit the top and didn't find a matching method
                throw new VerifierError("RemoteInfoError.4");
            } else {

                String name = tempClass.superName(count++);
                EfClass efClass = xf.findClassByName(name);
                if (efClass != null){
                    //keep checking all the chain links until found or toplevel reached
                    superClass = efClass;
                } else {
                    break;
                }
            }
            
        }
        
    }


    /**
     * Equal nibble counts are required before comparing nibbles 2 through count + 1, the nibbles
     * after the count byte. For example, a count of 3 compares nibbles 2, 3 and 4.
     */
    private boolean matchDescriptors(Safeptr one, Safeptr two) {
	int paramCount1 = one.u1(0);
	int paramCount2 = two.u1(0);
	if (paramCount1 != paramCount2)
	    return false;
	// check that types match
	// walk through par types
        for (int i = 2; i <= paramCount1 + 1; i++) {
            int nibble1 = one.nibble(i);
            int nibble2 = two.nibble(i);
	    if (nibble1 != nibble2)
		return false;
        }
	return true;
    }

	/**
	 * The name must be non-empty, contain no '/', pass EfNames validation and be unused in the
	 * shared class-name list, which it is then added to.
	 */
	void verifyClassName(ClassInfo cur_class) {
		Safeptr name = getName(getClassNameOffset() + 1);
		int len = getClassNameLength();
		if (len <= 0)
			throw new VerifierError("RemoteInfoError.10");
		String className = ClassInfo.getStringFromBytes(len, name);
		if (className.indexOf("/") > -1 || !EfNames.validClassName(className))
			throw new VerifierError("RemoteInfoError.11", className);
		// class names must be unique
		if (ClassComponent.classNamesVector.contains(className))
			throw new VerifierError("RemoteInfoError.14", className);
		ClassComponent.classNamesVector.add(className);
	}

	/**
	 * Each token, internal or external, must name a remote interface (error 45) that the class
	 * implements (error 31). The count comes from one byte and is capped at 128.
	 */
	void verifyRemoteInterfacesForClass(ClassDescriptor rid) {
		int n = getRemoteInterfaceCount();
		if (n > 128 || n < 0)
			throw new VerifierError("RemoteInfoError.30");
		int implStart = getIRIO() + 1;
		for (int i = 0; i < n; i++) {
			int ifaceToken = u2(implStart + i * 2);
			if (!Classref.isExternal(ifaceToken)) {
				// Each listed interface must be remote and implemented by this class.
				if ((Cap.Class.infoOfs(ifaceToken).flags() & Cap.ACC_REMOTE) == 0)
					throw new VerifierError("RemoteInfoError.45");
			}
			else if ((Classref.checkExternal(ifaceToken).accessFlag & ExportFile.ACC_REMOTE) == 0)
				throw new VerifierError("RemoteInfoError.45");
			if (!ClassComponent.classInfoImplementsInterface(rid.thisClass(), ifaceToken))
				throw new VerifierError("RemoteInfoError.31");
		}
	}

	/**
	 * Requires the interface to be public, then applies the remote type-descriptor rules to every
	 * method it declares.
	 */
	static void verifyRemoteInterface(ClassDescriptor c) {
		// A remote interface must be public; every method's type descriptor then gets the remote
		// parameter rules.
		if ((c.flags() & Cap.CF_ACC_PUBLIC) != Cap.CF_ACC_PUBLIC)
			throw new VerifierError("RemoteInfoError.41");
		int mCount = c.methodCount();
		for (int i = 0; i < mCount; i++) {
			MethodDescriptor m = c.methodDescr(i);
			int tdOfs = m.type();
			Safeptr td = Cap.TypeDescr.at(tdOfs);
			verifyRemoteMethodTypeDescr(td);
	    }
	}

}
