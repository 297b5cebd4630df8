/*
 * Type of a return address tied to the int it carries; it is equal to, a subtype of, and joins
 * with only a TypeRetaddr holding the same value.
 */
package com.sun.javacard.offcardverifier;

class TypeRetaddr extends Type {
    int retaddr;

    TypeRetaddr (final int ra) {
        retaddr = ra;
    }

    public boolean equals (final Object o) {
        return (o != null && o instanceof TypeRetaddr &&
                ((TypeRetaddr) o).retaddr == retaddr);
    }

    boolean isSubtype (final Type t) {
        return (t instanceof TypeRetaddr &&
                ((TypeRetaddr) t).retaddr == retaddr);
    }

    Type lub (final Type t) {
        if (t instanceof TypeRetaddr &&
            ((TypeRetaddr) t).retaddr == retaddr)
            return this;
        return null;
    }

    public int hashCode () {
        // ORs the address into 192*1024 (0x30000), so retaddr 5 hashes to 196613.
        return 192 * 1024 | retaddr;
    }

    String toStringAux () {
        return Messages.format ("TypeRetaddr.1", retaddr);
    }

}
