/*
 * Models one method entry of an export file. read takes its token, flags, and constant-pool
 * indexes for name and descriptor, and name() and sig() resolve them on demand. verify checks one
 * method's flags, uniqueness and token using a HashSet and two token BitSets that the caller
 * shares across a class's methods. For virtual methods of a class, it also walks superclasses
 * found in the same export file through ef.classes. compareTo, checkEquality and compareCommon
 * test this method against another EfMethod passed as old.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;

public class EfMethod extends EfElement {
    private static final int abstractFinalFlags = ExportFile.ACC_ABSTRACT | ExportFile.ACC_FINAL;
    private static final int abstractPublicFlags = ExportFile.ACC_ABSTRACT | ExportFile.ACC_PUBLIC;
    private static final int abstractStaticFlags = ExportFile.ACC_ABSTRACT | ExportFile.ACC_STATIC;
    private static final int publicProtectedFlags = ExportFile.ACC_PUBLIC | ExportFile.ACC_PROTECTED;
    private static final int validFlags = publicProtectedFlags | ExportFile.ACC_STATIC
            | ExportFile.ACC_FINAL | ExportFile.ACC_ABSTRACT;
    public int accessFlag;
    int descriptorIndex;
    int nameIndex;
    private String parentClassName;
    private boolean sameVersion;
    /**
     * Read from one unsigned byte, so it is 0 to 255 and can index the token BitSets.
     */
    public short token;

    EfMethod(ExportFile ef, String className) {
        super(ef);
        this.parentClassName = className;
    }

    void read() throws IOException {
        // Reads four values in fixed order: a one-byte token, then two-byte flags, name index and
        // descriptor index, checking each index with ef.checkUtf8Index.
        this.token = (short) this.ef.in.readUnsignedByte();
        this.accessFlag = this.ef.in.readUnsignedShort();
        this.nameIndex = this.ef.in.readUnsignedShort();
        this.ef.checkUtf8Index(this.nameIndex);
        this.descriptorIndex = this.ef.in.readUnsignedShort();
        this.ef.checkUtf8Index(this.descriptorIndex);
    }

    public String name() {
        return ((EfConstant_Utf8) this.ef.constantPool[this.nameIndex]).contents;
    }

    public String sig() {
        return ((EfConstant_Utf8) this.ef.constantPool[this.descriptorIndex]).contents;
    }

    /**
     * Static methods and constructors share one token space; every other method is virtual.
     */
    public boolean isStaticOrInit() {
        return (this.accessFlag & ExportFile.ACC_STATIC) != 0 || name().equals("<init>");
    }

    /**
     * Name and descriptor errors escape unwrapped. All later errors become EfMethod.12, carrying
     * this method and the inner message.
     */
    void verify(boolean isInterface, HashSet methods, BitSet staticTokenSpace, BitSet instanceTokenSpace) {
        if (!EfNames.validMethodName(name())) {
            throw new VerifierError("EfMethod.3", name());
        } else if (!EfNames.validMethodDescriptor(sig())) {
            throw new VerifierError("EfMethod.4", sig());
        } else {
            try {
                // Flag rules, in order: nothing outside public, protected, static, final and
                // abstract; exactly one of public or protected; abstract with neither final nor
                // static; interface methods both public and abstract; <init> never static.
                if ((this.accessFlag & ~validFlags) != 0) {
                    throw new VerifierError("EfMethod.5", this.accessFlag);
                } else if ((this.accessFlag & publicProtectedFlags) == publicProtectedFlags) {
                    throw new VerifierError("EfMethod.6");
                } else if ((this.accessFlag & publicProtectedFlags) == 0) {
                    throw new VerifierError("EfMethod.7");
                } else if ((this.accessFlag & abstractFinalFlags) == abstractFinalFlags) {
                    throw new VerifierError("EfMethod.8");
                } else if ((this.accessFlag & abstractStaticFlags) == abstractStaticFlags) {
                    throw new VerifierError("EfMethod.9");
                } else if (isInterface && (this.accessFlag & abstractPublicFlags) != abstractPublicFlags) {
                    throw new VerifierError("EfMethod.10");
                } else if (name().equals("<init>") && (this.accessFlag & ExportFile.ACC_STATIC) != 0) {
                    throw new VerifierError("EfMethod.11");
                } else if (!methods.add(this)) {
                    // Reached when a method with the same name and descriptor was already added,
                    // whatever its flags or token.
                    throw new VerifierError("EfMethod.1");
                } else {
                    BitSet found = isStaticOrInit() ? staticTokenSpace : instanceTokenSpace;
                    if (found.get(this.token)) {
                        throw new VerifierError("EfMethod.2", this.token);
                    }
                    // Only virtual methods of classes get the superclass checks; interface methods
                    // and static or constructor methods skip them.
                    if (!(isInterface || isStaticOrInit())) {
                        int i = 0;
                        // Every class in ef.classes named parentClassName is visited, since i
                        // keeps advancing after a match.
                        while (true) {
                            if (i >= this.ef.classes.length) {
                                break;
                            } else if (!this.ef.classes[i].thisName().equals(this.parentClassName)) {
                                i++;
                            } else {
                                EfClass superClass = this.ef.classes[i];
                                int j = 0;
                                // For each entry in supers, only classes defined in this same
                                // export file are examined; a name with no match is skipped.
                                while (j < superClass.supers.length) {
                                    String superName = superClass.superName(j);
                                    int k = 0;
                                    boolean foundSuper = false;
                                    while (k < this.ef.classes.length && !foundSuper) {
                                        if (this.ef.classes[k].thisName().equals(superName)) {
                                            EfClass superClassParent = this.ef.classes[k];
                                            foundSuper = true;
                                            boolean foundDuplicate = false;
                                            // Starting at -1 lets any token pass when the
                                            // superclass has no virtual methods. Example:
                                            // superclass virtual tokens 0, 1 and 2 give maxToken
                                            // 2, so a new method needs token 3 or more.
                                            short maxToken = -1;
                                            int m = 0;
                                            // Stopping at the first duplicate is harmless, because
                                            // maxToken is only consulted when no duplicate was
                                            // found.
                                            while (m < superClassParent.methods.length && !foundDuplicate) {
                                                EfMethod mt = superClassParent.methods[m];
                                                if (!mt.isStaticOrInit()) {
                                                    if (mt.token > maxToken) {
                                                        maxToken = mt.token;
                                                    }
                                                    // A method with the same name and descriptor
                                                    // overrides, and must reuse the superclass token.
                                                    if (mt.equals(this)) {
                                                        foundDuplicate = true;
                                                        if (mt.token != this.token) {
                                                            throw new VerifierError("EfMethod.13");
                                                        }
                                                    }
                                                }
                                                m++;
                                            }
                                            // A new virtual method must take a token above the
                                            // superclass maximum.
                                            if (!foundDuplicate && this.token <= maxToken) {
                                                throw new VerifierError("EfMethod.14");
                                            }
                                        }
                                        k++;
                                    }
                                    j++;
                                }
                                i++;
                            }
                        }
                    }
                    // The token is marked only after every check has passed.
                    found.set(this.token);
                }
            } catch (VerifierError e) {
                throw new VerifierError("EfMethod.12", this, e.getMessage());
            }
        }
    }

    /**
     * equals and hashCode use only name and descriptor, so overloads with different descriptors
     * are distinct.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EfMethod)) {
            return false;
        }
        EfMethod a = (EfMethod) o;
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
        return EfNames.prettyMethod(name(), sig());
    }

    /**
     * Runs compareCommon, then fails if this has ACC_PUBLIC and old doesn't, if old is final and
     * this isn't (skipped when isInterface), or if old is abstract and this isn't.
     */
    public void compareTo(EfMethod old, boolean isInterface) {
        this.sameVersion = false;
        compareCommon(old);
        if ((this.accessFlag & ExportFile.ACC_PUBLIC) > (old.accessFlag & ExportFile.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.25", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_FINAL)
                < (old.accessFlag & ExportFile.ACC_FINAL) && !isInterface) {
            throw new VerifierError("RevisionError.26", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_ABSTRACT)
                < (old.accessFlag & ExportFile.ACC_ABSTRACT)) {
            throw new VerifierError("RevisionError.27", name(), this.parentClassName);
        }
    }

    /**
     * Requires identical public, protected and final bits, reported as RevisionError.24, and an
     * identical abstract bit, reported as RevisionError.28.
     */
    public void checkEquality(EfMethod old) {
        this.sameVersion = true;
        compareCommon(old);
        if ((this.accessFlag & ExportFile.ACC_PUBLIC) != (old.accessFlag & ExportFile.ACC_PUBLIC)) {
            throw new VerifierError("RevisionError.24", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_PROTECTED)
                != (old.accessFlag & ExportFile.ACC_PROTECTED)) {
            throw new VerifierError("RevisionError.24", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_FINAL)
                != (old.accessFlag & ExportFile.ACC_FINAL)) {
            throw new VerifierError("RevisionError.24", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_ABSTRACT)
                != (old.accessFlag & ExportFile.ACC_ABSTRACT)) {
            throw new VerifierError("RevisionError.28", name(), this.parentClassName);
        }
    }

    /**
     * Token and static bit must match; unlike the field version, the descriptor is not compared
     * here.
     */
    void compareCommon(EfMethod old) {
        if (this.token != old.token) {
            throw new VerifierError("RevisionError.23", name(), this.parentClassName);
        } else if ((this.accessFlag & ExportFile.ACC_STATIC)
                != (old.accessFlag & ExportFile.ACC_STATIC)) {
            throw new VerifierError("RevisionError.38", name(), this.parentClassName);
        }
    }
}
