/*
 * Models one field entry of an export file. read pulls its token, flags, name and descriptor
 * indexes, and attributes from the shared stream, and name() and sig() resolve those indexes
 * through the file's constant pool on demand. verify checks one field using a HashSet and two
 * token BitSets that the caller shares across a class's fields, so earlier fields affect the
 * duplicate and token checks of later ones. compareTo, checkEquality and compareCommon test this
 * field against another EfField passed as old.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;

public class EfField extends EfElement {
    private static final int publicProtectedFlags = ExportFile.ACC_PUBLIC | ExportFile.ACC_PROTECTED;
    private static final int staticFinalFlags = ExportFile.ACC_STATIC | ExportFile.ACC_FINAL;
    private static final int validFlags = publicProtectedFlags | staticFinalFlags;
    public int accessFlag;
    /**
     * Filled by read: a ConstantValue attribute becomes an EfAttributeConstantValue, and any other
     * attribute becomes an EfAttributeGeneric.
     */
    public EfAttribute[] attributes;
    /**
     * Constant-pool indexes passed to ef.checkUtf8Index when read; name() and sig() cast the entry
     * to EfConstant_Utf8.
     */
    int descriptorIndex;
    int nameIndex;
    private String parentClassName;
    private boolean sameVersion;
    /**
     * Read from one unsigned byte, so it is 0 to 255 and can index the token BitSets directly;
     * inlined constants must carry 255.
     */
    public short token;

    EfField(ExportFile ef, String className) {
        super(ef);
        this.parentClassName = className;
    }

    void read() throws IOException {
        this.token = (short) this.ef.in.readUnsignedByte();
        this.accessFlag = this.ef.in.readUnsignedShort();
        this.nameIndex = this.ef.in.readUnsignedShort();
        this.ef.checkUtf8Index(this.nameIndex);
        this.descriptorIndex = this.ef.in.readUnsignedShort();
        this.ef.checkUtf8Index(this.descriptorIndex);
        int i = this.ef.in.readUnsignedShort();
        this.attributes = new EfAttribute[i];
        for (int j = 0; j < i; j++) {
            int attributeNameIndex = this.ef.in.readUnsignedShort();
            int attributeLength = this.ef.in.readInt();
            this.ef.checkUtf8Index(attributeNameIndex);
            EfAttribute attr;
            if (((EfConstant_Utf8) this.ef.constantPool[attributeNameIndex]).contents.equals("ConstantValue")) {
                attr = new EfAttributeConstantValue(this.ef);
            } else {
                attr = new EfAttributeGeneric(this.ef);
            }
            attr.attributeNameIndex = attributeNameIndex;
            attr.attributeLength = attributeLength;
            attr.read();
            this.attributes[j] = attr;
        }
    }

    public String name() {
        return ((EfConstant_Utf8) this.ef.constantPool[this.nameIndex]).contents;
    }

    public String sig() {
        return ((EfConstant_Utf8) this.ef.constantPool[this.descriptorIndex]).contents;
    }

    /**
     * Returns the first ConstantValue attribute, or null if the field has none.
     */
    EfAttributeConstantValue constantvalue() {
        for (int i = 0; i < this.attributes.length; i++) {
            if (this.attributes[i] instanceof EfAttributeConstantValue) {
                return (EfAttributeConstantValue) this.attributes[i];
            }
        }
        return null;
    }

    /**
     * Inlined means static and final with a B, I, S or Z descriptor. The public and protected bits
     * don't matter, and reference or array types never count.
     */
    public boolean isInlined() {
        String sig = sig();
        if ((this.accessFlag & staticFinalFlags) == staticFinalFlags && (sig.equals("B") || sig.equals("I") || sig.equals("S") || sig.equals("Z"))) {
            return true;
        }
        return false;
    }

    public boolean isStatic() {
        return (this.accessFlag & ExportFile.ACC_STATIC) != 0;
    }

    public int wordSize() {
        return sig().equals("I") ? 2 : 1;
    }

    /**
     * Name and descriptor errors are thrown as they are. Every error raised inside the try is
     * rewrapped as EfField.12, carrying this field and the inner message. fields and both BitSets
     * are updated as a side effect, so all fields of a class should be verified against the same
     * collections.
     */
    void verify(boolean isInterface, HashSet fields, BitSet staticTokenSpace, BitSet instanceTokenSpace) {
        if (!EfNames.validFieldName(name())) {
            throw new VerifierError("EfField.5", name());
        } else if (!EfNames.validFieldDescriptor(sig())) {
            throw new VerifierError("EfField.6", sig());
        } else {
            try {
                // Any bit outside public, protected, static and final is refused.
                if ((this.accessFlag & ~validFlags) != 0) {
                    throw new VerifierError("EfField.1", this.accessFlag);
                } else if ((this.accessFlag & publicProtectedFlags) == publicProtectedFlags) {
                    // Both public and protected set is refused here; neither set is refused just
                    // below.
                    throw new VerifierError("EfField.2");
                } else if ((this.accessFlag & publicProtectedFlags) == 0) {
                    throw new VerifierError("EfField.3");
                } else if (isInterface && (this.accessFlag & staticFinalFlags) != staticFinalFlags) {
                    // Interface fields must carry both static and final.
                    throw new VerifierError("EfField.4");
                } else if (!isInlined()) {
                    // Non-inlined fields may carry no attributes; an inlined one needs exactly
                    // one, a ConstantValue, which is checked against the descriptor.
                    if (this.attributes.length != 0) {
                        throw new VerifierError("EfField.7");
                    }
                } else if (this.attributes.length != 1 || !(this.attributes[0] instanceof EfAttributeConstantValue)) {
                    throw new VerifierError("EfField.8");
                } else {
                    constantvalue().verify(sig());
                }
                // HashSet equality is by name and descriptor, so a second field with the same name
                // and descriptor fails even if its flags differ. The same name with another
                // descriptor passes.
                if (!fields.add(this)) {
                    throw new VerifierError("EfField.9");
                }
                if (isInlined()) {
                    // Inlined constants take no token space and must hold token 255.
                    if (this.token != 255) {
                        throw new VerifierError("EfField.10");
                    }
                } else {
                    // Static and instance fields use separate token spaces, so the same token may
                    // appear once in each.
                    BitSet found = isStatic() ? staticTokenSpace : instanceTokenSpace;
                    if (found.get(this.token)) {
                        throw new VerifierError("EfField.11", this.token);
                    }
                    // Instance tokens must place primitive fields before references: every
                    // tokened primitive token is below every reference token.
                    if (!isStatic()) {
                        // fields already contains this field, but it never matches itself: the
                        // primitive branch looks only at reference fields, and the reference
                        // branch only at primitive ones.
                        Iterator it = fields.iterator();
                        if (!EfNames.isFieldReferenceType(sig())) {
                            // A primitive instance field with token 255 skips the ordering check.
                            // Example: with a reference field at token 1, a primitive at token 2
                            // fails and one at token 0 passes.
                            if (this.token != 255) {
                                while (it.hasNext()) {
                                    EfField f = (EfField) it.next();
                                    if (!f.isStatic() && EfNames.isFieldReferenceType(f.sig()) && f.token <= this.token) {
                                        throw new VerifierError("EfField.13");
                                    }
                                }
                            }
                        } else {
                            while (it.hasNext()) {
                                EfField f2 = (EfField) it.next();
                                // Example: a reference field at token 3 fails if a primitive
                                // instance field with a token other than 255 already holds token 3
                                // or more.
                                if (!f2.isStatic() && !EfNames.isFieldReferenceType(f2.sig()) && f2.token != 255 && f2.token >= this.token) {
                                    throw new VerifierError("EfField.13");
                                }
                            }
                        }
                    }
                    found.set(this.token);
                }
            } catch (VerifierError e) {
                throw new VerifierError("EfField.12", this, e.getMessage());
            }
        }
    }

    /**
     * equals and hashCode use only name and descriptor, ignoring token, flags and attributes; this
     * is what lets the HashSet in verify detect duplicates.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EfField)) {
            return false;
        }
        EfField a = (EfField) o;
        if (!name().equals(a.name()) || !sig().equals(a.sig())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return name().hashCode() ^ sig().hashCode();
    }

    @Override
    public String toString() {
        return EfNames.prettyField(name(), sig());
    }

    /**
     * Runs the shared checks first. It then fails if this field has ACC_PUBLIC while old lacks it,
     * or if old has ACC_PROTECTED or ACC_FINAL while this lacks it. Comparing masked bits with >
     * or < tests for a bit set on one side only.
     */
    public void compareTo(EfField old) {
        this.sameVersion = false;
        compareCommon(old);
        if ((this.accessFlag & ExportFile.ACC_PUBLIC) > (old.accessFlag & ExportFile.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.29", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_PROTECTED)
                < (old.accessFlag & ExportFile.ACC_PROTECTED)) {
            throw new VerifierError("RevisionError.29", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_FINAL)
                < (old.accessFlag & ExportFile.ACC_FINAL)) {
            throw new VerifierError("RevisionError.33", name(), this.parentClassName);
        }
    }

    /**
     * Like compareTo but strict: the public, protected and final bits must match exactly.
     */
    public void checkEquality(EfField old) {
        this.sameVersion = true;
        compareCommon(old);
        if ((this.accessFlag & ExportFile.ACC_PUBLIC) != (old.accessFlag & ExportFile.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.30", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_PROTECTED)
                != (old.accessFlag & ExportFile.ACC_PROTECTED)) {
            throw new VerifierError("RevisionError.30", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_FINAL)
                != (old.accessFlag & ExportFile.ACC_FINAL)) {
            throw new VerifierError("RevisionError.30", name(), this.parentClassName);
        }
    }

    /**
     * Token, descriptor and static bit must match. A ConstantValue must then be present on both
     * fields or on neither, and when present the two value() results must be equal under !=.
     */
    public void compareCommon(EfField old) {
        if (this.token != old.token) {
            throw new VerifierError("RevisionError.31", name(), this.parentClassName);
        } else if (!sig().equals(old.sig())) {
            throw new VerifierError("RevisionError.32", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_STATIC)
                != (old.accessFlag & ExportFile.ACC_STATIC)) {
            throw new VerifierError("RevisionError.39", name(), this.parentClassName);
        } else {
            EfAttributeConstantValue a = constantvalue();
            EfAttributeConstantValue b = old.constantvalue();
            if (a == null && b != null) {
                throw new VerifierError("RevisionError.33", name(), this.parentClassName);
            }
            if (a != null && b == null) {
                throw new VerifierError("RevisionError.34", name(), this.parentClassName);
            }
            if (a != null && a.value() != b.value()) {
                throw new VerifierError("RevisionError.35", old.name(), this.parentClassName);
            }
        }
    }
}
