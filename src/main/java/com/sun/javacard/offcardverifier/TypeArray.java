/*
 * Represents array types in the verifier's type lattice by their element type: equality, subtyping
 * and lub all recurse into the element type, and every array is also a subtype of the Object
 * class. Normalization rewrites boolean arrays as byte arrays and arrays of classes as arrays of
 * the normalized class, recording the original in beforeNormalization so messages show it.
 */
package com.sun.javacard.offcardverifier;

/** TypeArray is the type of values that are arrays. */
class TypeArray extends Type {

    Type eltType;
    TypeArray(Type a) { eltType = a; }

    public boolean equals(Object o) {
        return o != null 
            && o instanceof TypeArray 
            && eltType.equals(((TypeArray) o).eltType);
    }

    boolean isSubtype(Type t) {
        return (t instanceof TypeArray &&
                eltType.isSubtype(((TypeArray) t).eltType))
            || 
            (t instanceof TypeClass &&
             ((TypeClass) t).classref == Classref.Object);
    }

    Type lub(Type t) {
        if (t instanceof TypeArray) {
            Type l = eltType.lub(((TypeArray) t).eltType);
            // Primitive element types of different kinds have no lub, so short[] with byte[] gives
            // null here and the result falls back to Object.
            return l != null ? new TypeArray(l) : new TypeClass(Classref.Object);
        } else if (t instanceof TypeClass) 
            return new TypeClass(Classref.Object);
        else if (t instanceof TypeNull) return this; 

        return null;
    }

    public int hashCode() { return eltType.hashCode() | 0x10000; }

    Type normalize() {
        // boolean[] becomes byte[], but toString still prints boolean[] through
        // beforeNormalization.
        if (eltType.equals(Boolean)) {
            Type arrayOfBoolean = new TypeArray(Byte);
            arrayOfBoolean.beforeNormalization = this;
            return arrayOfBoolean;
        }

        if (eltType instanceof TypeClass) {
            Type nty = new TypeArray(eltType.normalize());
            nty.beforeNormalization = this;
            return nty;
        }

        return this;
    }

    String toStringAux() { return eltType.toString() + "[]"; }
}
