/*
 * Type of the null reference: a subtype of every class and array type and of itself, and its lub
 * with such a type is that type, otherwise null.
 */
package com.sun.javacard.offcardverifier;

class TypeNull extends Type {
    
    public boolean equals (final Object o) {
        return (o != null && o instanceof TypeNull);
    }
    
    boolean isSubtype (final Type t) {
        return (t instanceof TypeClass) 
            || (t instanceof TypeArray) 
            || (t instanceof TypeNull);
    }
    
    Type lub (final Type t) {
        if ((t instanceof TypeClass)
            || (t instanceof TypeArray)
            || (t instanceof TypeNull)) {
            return t;
        }
        return null;
    }

    public int hashCode () {
        return 128 * 1024;
    }

    String toStringAux () {
        return "<null>";
    }

}
