package com.sun.javacard.offcardverifier;

import java.util.BitSet;

class DescriptorComponent extends Safeptr {
    // Record the highest interface location encountered
    // Initially negative infinity
    private int maxInterfaceLocation = Integer.MIN_VALUE;

    // Record the lowest class location encountered
    // Initially positive infinity
    private int minClassLocation = Integer.MAX_VALUE;

    DescriptorComponent(byte[] ba) {
	super(ba, "Descriptor");
    }

    int classCount() {
	return u1(0);
    }

    ClassDescriptor firstClassDescriptor() {
	return new ClassDescriptor(offset(1));
    }

    void verify() {
	if (Verifier.verbose >= 2)
	    Messages.println("DescriptorComponent.100");
	ClassDescriptor aClass = Cap.Descriptor.firstClassDescriptor();
	for (int i = Cap.Descriptor.classCount(); i > 0; i--)
	    aClass.next();
	// The type descriptors follow the last class descriptor, so the walk above only serves to find
	// where they start.
	TypeDescriptor aType = new TypeDescriptor(aClass);
        int i = aType.firstTypeByte();
        BitSet offsets = new BitSet();
        // Every descriptor start is recorded so that later type offsets can be checked to point at
        // the start of one, not into the middle.
        while (i <= aType.lastTypeByte()) {
            offsets.set(i);
            i = verifyTypeDescr(aType, i);
        }
	// Published before the class checks because field checks read type descriptors through
	// Cap.TypeDescr.
	Cap.TypeDescr = aType;
	aClass = Cap.Descriptor.firstClassDescriptor();
	BitSet tokens = new BitSet();
	// Runs in component order, so the interface and class location bounds see interfaces before
	// classes.
	for (int i2 = Cap.Descriptor.classCount(); i2 > 0; i2--) {
            try {
		verifyClassDescr(offsets, aClass, tokens);
            }
            catch (VerifierError err) {
                throw new VerifierError("DescriptorComponent.1",
                                        aClass, err.getMessage());
            }
	    aClass.next();
	}
	// Now verify all the type offsets in the constant pool
	for (i = 0; i < aType.constantPoolCount(); i++) {
	    int typeOffset = aType.constantPoolType(i);
	    // 0xffff marks a constant pool entry that has no type, so it is skipped.
	    if (typeOffset != 0xffff)
		verifyTypeOffset(offsets, typeOffset);
        }
    }

    // Verify the type descriptor starting at the type offset given.
    // Return the offset of the next type descriptor.
    private int verifyTypeDescr(TypeDescriptor aType, int offset) {
	// Layout: one byte of nibble count, then the nibbles packed two per byte.
	Safeptr sptr = aType.offset(offset);
	int nibbleCount = sptr.u1(0);
	Safeptr sptrnib = sptr.offset(1);
	if (nibbleCount == 0)
	    throw new VerifierError("DescriptorComponent.2", sptr);
	// verify the nibbles
	int i = 0;
	while (i < nibbleCount) {
	    int tag = sptrnib.nibble(i);
	    switch (tag) {
	    // single-nibble types
	    case Cap.TypeVoid:
	    case Cap.TypeBoolean:
	    case Cap.TypeByte:
	    case Cap.TypeShort:
	    case Cap.TypeInt:
	    case Cap.TypeBoolarray:
	    case Cap.TypeBytearray:
	    case Cap.TypeShortarray:
	    case Cap.TypeIntarray:
		i++;
		break;
	    // types followed by a four-nibble class reference
	    case Cap.TypeObjectref:
	    case Cap.TypeObjectrefarray:
		// The tag nibble plus four nibbles of class reference.
		i += 5;
		break;
	    default:
		throw new VerifierError("DescriptorComponent.3", new Integer(sptrnib.nibble(i)), sptr);
	    }
	}
	// check the descriptor isn't too long
	if (i > nibbleCount)
	    throw new VerifierError("DescriptorComponent.4", sptr);
	// there might be an extra nibble, but it must be zero
	if ((nibbleCount & 0x1) == 1 && sptrnib.nibble(nibbleCount) != 0)
	    throw new VerifierError("DescriptorComponent.5", sptr);
	// Skips the count byte plus the packed nibbles, rounded up; e.g. 5 nibbles take 3 bytes, so
	// the next descriptor is at offset + 4.
	return offset + 1 + (nibbleCount + 1)/2;
    }

    // Verifies that a legal type offset has been used.
    private void verifyTypeOffset(BitSet offsets, int typeOffset) {
	if (! offsets.get(typeOffset))
	    throw new VerifierError("DescriptorComponent.6",
				    new Integer(typeOffset));
    }

    // Verify a single class descriptor
    private void verifyClassDescr(BitSet offsets, 
				  ClassDescriptor aClass,
				  BitSet tokens) {
	// Check flags for legality
	int flags = aClass.flags();
	int tokenOther = aClass.token();
	// Only public, final, interface and abstract may be set.
	if ((flags & ~(Cap.CF_ACC_PUBLIC | Cap.CF_ACC_FINAL | Cap.CF_ACC_INTERFACE
		       | Cap.CF_ACC_ABSTRACT)) != 0)
	    throw new VerifierError("DescriptorComponent.7", new Integer(flags));
	// The class must be defined in this package
	if (Classref.isExternal(aClass.thisClass()))
	    throw new VerifierError("DescriptorComponent.26"); 
	// An interface must be abstract
	if ((flags & Cap.CF_ACC_INTERFACE) != 0 && (flags & Cap.CF_ACC_ABSTRACT) == 0)
	    throw new VerifierError("DescriptorComponent.8"); 
	// A class cannot be abstract and final at the same time.
	if ((flags & (Cap.CF_ACC_ABSTRACT | Cap.CF_ACC_FINAL)) == (Cap.CF_ACC_ABSTRACT | Cap.CF_ACC_FINAL))
	    throw new VerifierError("DescriptorComponent.31");
	// A class that is not public has no token.
	if ((flags & Cap.CF_ACC_PUBLIC) == 0 && tokenOther != 0xff)
	    throw new VerifierError("DescriptorComponent.9",
				    new Integer(tokenOther));
	// A public class must have a token other than FF.
	if ((flags & Cap.CF_ACC_PUBLIC) != 0 && tokenOther == 0xff)
	    throw new VerifierError("DescriptorComponent.27");
	if ((flags & Cap.CF_ACC_INTERFACE) != 0) {
	    // It's an interface
	    // interfaces must come before all classes
	    if (aClass.thisClass() >= minClassLocation)
		throw new VerifierError("DescriptorComponent.44");
	    // Locations only move one way: the interface maximum rises and the class minimum falls,
	    // which keeps every interface below every class.
	    if (aClass.thisClass() > maxInterfaceLocation)
		maxInterfaceLocation = aClass.thisClass();
	    // Interfaces must have no fields
	    if (aClass.fieldCount() != 0) 
		throw new VerifierError("DescriptorComponent.37");
	    if (aClass.interfaceCount() != 0)
		throw new VerifierError("DescriptorComponent.46");
	}
	else {
	    // It's a class.
	    // classes must come after all interfaces
	    if (aClass.thisClass() <= maxInterfaceLocation)
		throw new VerifierError("DescriptorComponent.45");
	    // Field tokens are tracked per class: static ones in ownDupTokens, instance ones in
	    // refDupTokens.
	    if (aClass.thisClass() < minClassLocation)
		minClassLocation = aClass.thisClass();
	    // Verify the fields in this class
	    // Used to detect duplicate field tokens
	    BitSet ownDupTokens = new BitSet();
	    BitSet refDupTokens = new BitSet();
            for (int fn = 0; fn < aClass.fieldCount(); fn++) {
                try {
                    FieldDescriptor aField = aClass.fieldDescr(fn);
                    verifyFieldDescr(offsets, aClass, aField,
                                     ownDupTokens, refDupTokens);
                }
                catch (VerifierError err) {
                    throw new VerifierError("DescriptorComponent.10",
                                            new Integer(fn), err.getMessage());
                }
            }
            // static field tokens must be numbered from zero without gaps
            if (! isInitialSegment(ownDupTokens))
                throw new VerifierError("DescriptorComponent.41");
        }
	// Verify the methods in this class
	BitSet ownDupTokens = new BitSet();
	// Method tokens are tracked per class: static methods and constructors in ownDupTokens,
	// virtual methods in refDupTokens.
	BitSet refDupTokens = new BitSet();
	for (int mn = 0; mn < aClass.methodCount(); mn++) {
            try {
		MethodDescriptor aMethod = aClass.methodDescr(mn);
		verifyMethodDescr(aClass, offsets, aMethod, ownDupTokens, refDupTokens);
            }
            catch (VerifierError err) {
                throw new VerifierError("DescriptorComponent.11", new Integer(mn), err.getMessage());
            }
	}
	// static method tokens must be numbered from zero without gaps
	if (! isInitialSegment(ownDupTokens))
	    throw new VerifierError("DescriptorComponent.42");
	// for interfaces, virtual method tokens must be numbered from zero
	// without gaps as well
	if ((flags & Cap.CF_ACC_INTERFACE) != 0 && ! isInitialSegment(refDupTokens))
	    throw new VerifierError("DescriptorComponent.43");
	// Public class tokens must be unique within the package.
	if ((flags & Cap.CF_ACC_PUBLIC) != 0) {
	    // tokens is shared across all classes in verify(), which makes this check package wide.
	    if (tokens.get(tokenOther))
		throw new VerifierError("DescriptorComponent.30", new Integer(tokenOther));
	    tokens.set(tokenOther);
	}
    }

    // Verify that the field with the descriptor given is legal.
    // ownDupTokens collects the tokens of static fields, refDupTokens
    // those of instance fields.
    private void verifyFieldDescr(BitSet offsets, 
				  ClassDescriptor containClass,
				  FieldDescriptor aField,
				  BitSet ownDupTokens,
				  BitSet refDupTokens) {
	int flags = aField.flags();
	int tokenOther = aField.token();
	// Only public, private, protected, static and final may be set.
	if ((flags & ~(Cap.FF_ACC_PUBLIC | Cap.FF_ACC_PRIVATE | Cap.FF_ACC_PROTECTED
		       | Cap.FF_ACC_STATIC | Cap.FF_ACC_FINAL)) != 0)
	    throw new VerifierError("DescriptorComponent.12", new Integer(flags));
	// Only one access flag may be set
	switch (flags & 7) {
	// Values 0, 1, 2 and 4 mean at most one of the bits 0x01, 0x02 and 0x04 is set.
	case 0:
	case 1:
	case 2:
	case 4:
	    // Static fields that are neither public nor protected have no token
	    boolean inheritedField = 
		(flags & Cap.FF_ACC_STATIC) != 0 &&
		(flags & (Cap.FF_ACC_PUBLIC | Cap.FF_ACC_PROTECTED)) == 0;
	    if (inheritedField && tokenOther != 0xff)
		throw new VerifierError("DescriptorComponent.14");
	    // An instance field must refer to itself
	    if ((flags & Cap.FF_ACC_STATIC) == 0) {
		// For instance fields the reference part of the descriptor must point back to this class
		// and this token.
		if (aField.classRefVirtualRef() != containClass.thisClass())
		    throw new VerifierError("DescriptorComponent.16");
		if (aField.tokenVirtualRef() != aField.token())
		    throw new VerifierError("DescriptorComponent.17");
	    }
	    // Check the type of this field
            int typeOffset = aField.type();
	    // A clear top bit means the value is an offset into the type descriptors; a set top bit
	    // means a primitive type code.
	    if ((typeOffset & 0x8000) == 0) {
		// Must be a reference or an array type
                verifyTypeOffset(offsets, typeOffset);
		Safeptr typeDesc = Cap.TypeDescr.at(typeOffset);
		// Nibble 2 is the first tag nibble, after the count byte. Allowed tags are an object
		// reference and the array types.
		if (typeDesc.u1(0) == 0 || 
		    (typeDesc.nibble(2) != Cap.TypeObjectref && 
		     (typeDesc.nibble(2) < Cap.TypeBoolarray ||
		      typeDesc.nibble(2) > Cap.TypeObjectrefarray)))
		    throw new VerifierError("DescriptorComponent.24", new Integer(typeOffset));
		// An int array needs int support, so the header is told.
		if (typeDesc.nibble(2) == Cap.TypeIntarray)
		    Cap.Header.useInts();
	    }
	    else {
		// Check the primitive type code is valid and whether ints are used
		switch (typeOffset) {
		case Cap.FieldtypeBoolean:
                case Cap.FieldtypeByte:
                case Cap.FieldtypeShort:
		    break;
                case Cap.FieldtypeInt:
                    // This is the only primitive code accepted that needs int support.
                    Cap.Header.useInts();
		    break;
		default:
		    throw new VerifierError("DescriptorComponent.18", new Integer(typeOffset));
                }
		// A primitive field must not be both static and final
		if ((flags & (Cap.FF_ACC_STATIC | Cap.FF_ACC_FINAL)) == (Cap.FF_ACC_STATIC | Cap.FF_ACC_FINAL))
		    throw new VerifierError("DescriptorComponent.39");
	    }
	    // a static field must have a zero package token
	    if ((flags & Cap.FF_ACC_STATIC) != 0 && aField.packageTokenRef() != 0)
                throw new VerifierError("DescriptorComponent.19");
	    // Check for duplication
	    if (! inheritedField) {
		// Static and instance fields have separate token spaces, so the same token may appear once
		// in each.
		BitSet dupTokens =
		    ((flags & Cap.FF_ACC_STATIC) != 0) ? ownDupTokens : refDupTokens;
		if (dupTokens.get(tokenOther))
		    throw new VerifierError("DescriptorComponent.28", new Integer(tokenOther));
		dupTokens.set(tokenOther);
	    }
	    break;
        default:
	    throw new VerifierError("DescriptorComponent.13", new Integer(flags));
        }
    }

    // Verify a single method descriptor of the class given.
    // The set of legal type offsets is "offsets".
    // ownDupTokens collects the tokens of static methods and constructors,
    // refDupTokens those of virtual methods.
    private void verifyMethodDescr(ClassDescriptor containClass,
                                   BitSet offsets,
                                   MethodDescriptor aMethod,
                                   BitSet ownDupTokens, BitSet refDupTokens) {
	int flags = aMethod.flags();
	int tokenOther = aMethod.token();

	// Ensure that no bits other than the known ones are set
	if ((flags & ~(Cap.MF_ACC_PUBLIC | Cap.MF_ACC_PRIVATE | Cap.MF_ACC_PROTECTED | Cap.MF_ACC_STATIC
		       | Cap.MF_ACC_FINAL | Cap.MF_ACC_ABSTRACT | Cap.MF_ACC_INIT)) != 0)
	    throw new VerifierError("DescriptorComponent.20", new Integer(flags));
	// Only one access flag may be set
	switch (flags & 7) {
	// Values 0, 1, 2 and 4 mean at most one of the bits 0x01, 0x02 and 0x04 is set.
	case 0:
	case 1:
	case 2:
	case 4:
	    // Abstract methods only in abstract classes
	    if ((containClass.flags() & Cap.CF_ACC_ABSTRACT) == 0 && (flags & Cap.MF_ACC_ABSTRACT) != 0)
		throw new VerifierError("DescriptorComponent.40");
	    // An abstract method cannot be private or final
	    if ((flags & Cap.MF_ACC_ABSTRACT) != 0 && (flags & (Cap.MF_ACC_PRIVATE | Cap.MF_ACC_FINAL)) != 0)
		throw new VerifierError("DescriptorComponent.38");
	    // Private methods, and package-visible static methods or
	    // constructors, have no token
	    boolean noToken =
		(flags & Cap.MF_ACC_PRIVATE) != 0 ||
		((flags & (Cap.MF_ACC_PUBLIC | Cap.MF_ACC_PROTECTED)) == 0
		 && (flags & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT)) != 0);
	    // Methods that carry no token must use 0xff and are left out of the duplicate check.
	    if (noToken && tokenOther != 0xff)
		throw new VerifierError("DescriptorComponent.22");
	    // Check the type of this method
            int typeOffset = aMethod.type();
            verifyTypeOffset(offsets, typeOffset);
	    // Check for duplication
	    if (! noToken) {
		// Static methods and constructors share one token space, apart from virtual methods.
		BitSet dupTokens =
		    ((flags & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT)) != 0) ? ownDupTokens : refDupTokens;
		if (dupTokens.get(tokenOther))
		    throw new VerifierError("DescriptorComponent.29", new Integer(tokenOther));
		dupTokens.set(tokenOther);
	    }
	    break;
	default:
	    throw new VerifierError("DescriptorComponent.21", new Integer(flags));
	}

	// Special rules for interfaces
        if ((containClass.flags() & Cap.CF_ACC_INTERFACE) != 0) {
	    // interface methods must be public abstract
	    if (flags != (Cap.MF_ACC_PUBLIC | Cap.MF_ACC_ABSTRACT))
              throw new VerifierError("DescriptorComponent.32");
	    // method offset should be zero
	    if (aMethod.methodOffset() != 0)
              throw new VerifierError("DescriptorComponent.33");
	    // byte code count should be zero
	    if (aMethod.bytecodeCount() != 0)
              throw new VerifierError("DescriptorComponent.34");
	    // ex. handler count should be zero
	    if (aMethod.exnHandlerCount() != 0)
              throw new VerifierError("DescriptorComponent.35");
	    // offset of ex. handlers should be zero
	    if (aMethod.exnHandlerIndex() != 0)
              throw new VerifierError("DescriptorComponent.36");
	}
    }

	
    // Is this a valid boolean sequence (i.e., at the beginning there are a
    // string of true values and thereafter only false values).
    private static boolean isInitialSegment(BitSet bset) {
	// length() is one past the highest set bit, so an empty set gives 0 and counts as valid; e.g.
	// bits {0,1,3} fail at bit 2.
	int last = bset.length();
	for (int i = 0; i < last; i++)
	    if (! bset.get(i))
		return false;
	return true;
    }
}
