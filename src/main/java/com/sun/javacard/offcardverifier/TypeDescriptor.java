package com.sun.javacard.offcardverifier;

/** TypeDescriptor adds the constant_pool table interpretation
 * to that of a Safeptr.
 */

class TypeDescriptor extends Safeptr {

    /** A TypeDescriptor simply takes on the rest of a Safeptr's
     * interface */
    TypeDescriptor(Safeptr s) { super(s); }

    /** CAP file format accessor: the number of entries in the constant pool */
    int constantPoolCount() { return u2(0); }

    /** CAP file format accessor: the value in the nth constant pool entry */
    int constantPoolType(int n) { return u2(2+n*2); }

    /** CAP file format accessor: get a specific type entry;
     * this is defined automatically from Safeptr */
    Safeptr at(int t) { return offset(t); }

    /** CAP file format accessor: the offset of the first type byte
     * (meaning the offset to the type with offset 0, after adding t above) */
    int firstTypeByte() { return 2 + 2 * constantPoolCount(); }

    /** CAP file format accessor: the last decodable byte */
    int lastTypeByte() { return componentData.length - ofs - 1; }
}
