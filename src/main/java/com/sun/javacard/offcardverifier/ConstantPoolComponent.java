/*
 * Wraps the constant pool component's bytes and checks every entry against the type descriptor
 * component and against the class, field or method each entry names. verify walks the entries in
 * index order and hands each one to verifyCpoolEntry. That method resolves the reference through
 * Classref, Fieldref or Methodref and compares the resolved type with the type recorded for the
 * same index in Cap.TypeDescr. verify can rewrite an entry's tag in the buffer. The static
 * helpers, which are called during linking, then read those possibly retagged entries through
 * Cap.ConstantPool. Each failure surfaces as a VerifierError or SafeptrError that carries the
 * entry index.
 */
package com.sun.javacard.offcardverifier;

/** The wrapper for the ConstantPool component; provides
 *  constant entries from this component
 */
class ConstantPoolComponent extends Safeptr {
       
    ConstantPoolComponent(byte[] buffer) { 
        super(buffer, "ConstantPool"); 
    }

    /** The number of entries in this component */
    int count() { 
        return u2(0);  
    }

    /** Return the nth pointer in this component */
    ConstantPoolEntry entry(int n) {
        // Entries have a fixed 4-byte size after the 2-byte count, so entry 3 starts at 2+3*4 =
        // 14. The returned pointer starts at the entry's tag byte.
        return new ConstantPoolEntry(super.offset(2+n*4));
    }
    
       
    /** Checks all the methods and fields refs
        against the components of tokens present 
        in the class_info_component */
       
    void verify() {
        if (Verifier.verbose >= 2) {
            Messages.println("ConstantPoolComponent.100");
        }
        
        // There must be exactly one recorded type per constant pool entry. Checking this first
        // guarantees that constantPoolType(i) exists for each i in the loop below.
        if (count() != Cap.TypeDescr.constantPoolCount()) {
            throw new VerifierError("ConstantPoolComponent.1");
        }
          
        int i = 0;

        for (; i < count(); i++) {
            // Errors are rethrown with the failing entry index added. Only the SafeptrError path
            // keeps the original exception as its cause.
            try {
                verifyCpoolEntry(i, entry(i));
            }
            catch (SafeptrError sfe) {
                throw new SafeptrError
                    ("ConstantPoolComponent.2", i, sfe.getMessage(), sfe);
            }
            catch (VerifierError ve) {
                throw new VerifierError
                    ("ConstantPoolComponent.2", i, ve.getMessage());
            }
        }
        // The size must be exactly the count header plus 4 bytes per entry, so trailing bytes are
        // rejected. For example, 5 entries need exactly 22 bytes.
        if (size() != 2+4*count())
            throw new VerifierError("ConstantPoolComponent.16");
    }

    private void verifyCpoolEntry(int i, ConstantPoolEntry p) {
        Type ty;
        int flags;
        switch (p.tag()) {

        // A class ref has no type of its own. Its type descriptor slot must therefore be 65535,
        // and the byte after the 2-byte ref must be zero.
        case Cap.CONSTANT_Classref: {
            Classref.check(p.classRef());
            
            if (p.classPadding() != 0)
                throw new VerifierError("ConstantPoolComponent.3"); 
            
            if (Cap.TypeDescr.constantPoolType(i) != 65535)
                throw new VerifierError("ConstantPoolComponent.15");
            
            break;
        }
        case Cap.CONSTANT_InstanceFieldref: {
           
            // Not a static ref -- 
            FieldTypeAndFlags fi = Fieldref.findByToken
                (p.classRefVirtualRef(), p.tokenVirtualRef(), false);
            
            // entry is an offset into the type descriptor component. The resolved field type must
            // equal the type parsed there.
            int entry = Cap.TypeDescr.constantPoolType(i);
            if (!fi.fty.equals(Type.parseCap(Cap.TypeDescr.at(entry))))
                throw new VerifierError("ConstantPoolComponent.4");
            
            break;
        }
        case Cap.CONSTANT_VirtualMethodref:
        case Cap.CONSTANT_SuperMethodref: {
            
            MethodTypeAndFlags mi = Methodref.findByToken
                (p.classRefVirtualRef(), p.tokenVirtualRef(), false);
            // A null result means the class has no method with that token.
            if (mi == null)
                throw new VerifierError("ConstantPoolComponent.5");

            int entry = Cap.TypeDescr.constantPoolType(i);
            if (!mi.mty.equals(TypeMethod.parseCap(Cap.TypeDescr.at(entry))))
                throw new VerifierError("ConstantPoolComponent.6");
            
            // Super method refs are accepted only when they name an internal class.
            if (p.tag() == Cap.CONSTANT_SuperMethodref && Classref.isExternal(p.classRefVirtualRef()))
                throw new VerifierError("ConstantPoolComponent.14");
            
            break;
        }
        case Cap.CONSTANT_StaticFieldref: {
            // The high bit of byte 1 selects the layout. External entries hold a class ref at
            // bytes 1-2 and a token at byte 3. Internal entries hold a zero padding byte at 1 and
            // a 2-byte offset at 2.
            if (p.isExternalStaticRef()) {
                FieldTypeAndFlags fi = Fieldref.findByToken
                    (p.classStaticRef(), p.tokenStaticRef(), true);
                ty = fi.fty;
            }
            else {
                if (p.internalStaticPadding() != 0)
                    throw new VerifierError("ConstantPoolComponent.7");
                // For internal static fields, the type comes from the field descriptor's own type
                // rather than from the type descriptor component.
                FieldDescriptor fd = Fieldref.checkInternalStatic
                    (p.internalStaticRef());
                ty = Type.parseField(fd.type());
            }

            int entry = Cap.TypeDescr.constantPoolType(i);
            if (!ty.equals(Type.parseCap(Cap.TypeDescr.at(entry))))
                throw new VerifierError("ConstantPoolComponent.8");
            
            break;
        }
        case Cap.CONSTANT_StaticMethodref: {
            TypeMethod fty;

            if (p.isExternalStaticRef()) {
                MethodTypeAndFlags mi = Methodref.findByToken
                    (p.classStaticRef(), p.tokenStaticRef(), true);
                if (mi == null)
                    throw new SafeptrError("ConstantPoolComponent.9", p);
                fty = mi.mty;
                flags = mi.flags;
            }
            else {
                if (p.internalStaticPadding() != 0)
                    throw new VerifierError("ConstantPoolComponent.10");
                // For internal static methods, the descriptor supplies both the type offset into
                // Cap.TypeDescr and the method flags used below.
                MethodDescriptor md = Methodref.findDescr
                    (p.internalStaticRef()).methodDescr;
                fty = TypeMethod.parseCap(Cap.TypeDescr.at(md.type()));
                flags = md.flags();
            }           

            int entry = Cap.TypeDescr.constantPoolType(i);
            
           
            if (!fty.equals
                    (TypeMethod.parseCap(Cap.TypeDescr.at(entry))))
                throw new VerifierError("ConstantPoolComponent.11");
           

            // The referenced method is not static: retag this
            // entry (tag 7) so later checks treat it accordingly.
            if ((flags & Cap.MF_ACC_STATIC) == 0) { 
                // The tag byte is changed in place. This means verify expects one pass per buffer:
                // if verified again, a retagged entry falls through to the default case and is
                // rejected.
                p.write1
                    (0, Cap.CONSTANT_PrivateMethodref);
            }
            break;
        }
        default:
            throw new VerifierError
                ("ConstantPoolComponent.12", p.tag());
        }
    }
       

    /** Should only be called during linking; returns the
     *  access flags of the method referenced by the given
     *  constant pool entry */
    static int flagsMethodReference(int cpindex) {
        // Only super refs and retagged private refs are handled here. Virtual and static method
        // tags reach the default case and throw.
        ConstantPoolEntry cpe = Cap.ConstantPool.entry(cpindex);
        switch(cpe.tag()) {
            case Cap.CONSTANT_SuperMethodref:
                {
                     MethodTypeAndFlags mi = Methodref.findByToken
                        (cpe.classRefVirtualRef(), cpe.tokenVirtualRef(), false);
                    return mi.flags;
                }
            case Cap.CONSTANT_PrivateMethodref: {

                // A retagged external entry is read through the virtual-ref accessors, which use
                // the same bytes (1-2 for the class, 3 for the token). The lookup is done as
                // static.
                if (cpe.isExternalStaticRef()) {
                    MethodTypeAndFlags mi = Methodref.findByToken
                        (cpe.classRefVirtualRef(), cpe.tokenVirtualRef(), true);
                    return mi.flags;
		    
                }
                else {
                    MethodDescriptor md = Methodref.findDescr
                        (cpe.internalStaticRef()).methodDescr;
                    return md.flags();
		    
                }
            }
            default:
                // Should not happen since used *during verification* 
                throw new VerifierError("ConstantPoolComponent.13");
        }
    }

     /** Determines whether the method reference points
      *  to an <init> method. */
       
    static boolean methodIsInit(int cpindex) {
        // The result is the MF_ACC_INIT bit, so the same tag restriction as flagsMethodReference
        // applies.
        return (flagsMethodReference(cpindex) & Cap.MF_ACC_INIT) != 0; 
    }
       
    /** Should only be called during linking */
    static boolean methodIsExternalProtected(int cpindex) {
        ConstantPoolEntry cpe = Cap.ConstantPool.entry(cpindex);
        // Internal class refs return false without any lookup. Only external refs are resolved
        // through Methodref.
        if (! Classref.isExternal(cpe.classRefVirtualRef()))
            return false;
	// Static and retagged private entries are looked up as static methods; all others are looked
	// up as virtual.
	boolean isstatic = cpe.tag() == Cap.CONSTANT_StaticMethodref ||
	    cpe.tag() == Cap.CONSTANT_PrivateMethodref;

        MethodTypeAndFlags mi = Methodref.findByToken
            (cpe.classRefVirtualRef(), cpe.tokenVirtualRef(), isstatic);
        return (mi.flags & Cap.MF_ACC_PROTECTED) != 0;
    }

    /** Should only be called during linking; indexes
     *  either the ref cpoolentry of a field_ref or a static_field_ref
     *  entry; and determines whether the corresponding field
     *  is protected */
    static boolean fieldIsExternalProtected(int cpoolindex) {
        ConstantPoolEntry cpe = Cap.ConstantPool.entry(cpoolindex);
        if (! Classref.isExternal(cpe.classRefVirtualRef()))
            return false;
        // The class ref is read from bytes 1-2 whatever the tag. Only StaticFieldref entries are
        // looked up as static fields.
        FieldTypeAndFlags fi = Fieldref.findByToken
            (cpe.classRefVirtualRef(), cpe.tokenVirtualRef(), cpe.tag() == Cap.CONSTANT_StaticFieldref);
        return (fi.flags & Cap.FF_ACC_PROTECTED) != 0;
    }
}
