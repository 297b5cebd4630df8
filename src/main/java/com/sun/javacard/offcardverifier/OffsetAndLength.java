package com.sun.javacard.offcardverifier;

/**
 * This class is used by the verification of the Method component to find out
 * which areas of the Method component are attached to a method.
 * In Java Card, all this information can be summarized as a pair of an
 * integer offset and an integer length.
 */
class OffsetAndLength implements Comparable {
    int offset;
    int length;

    OffsetAndLength(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }
    /**
     * Orders by offset only, so two entries with the same offset compare equal even if their
     * lengths differ.
     */
    public int compareTo(Object other0) {
        OffsetAndLength other = (OffsetAndLength)other0;
        return offset<other.offset ? -1 : (offset>other.offset?1:0);
    }
}
