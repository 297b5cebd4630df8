package com.sun.javacard.offcardverifier;

/**
 * This class belongs to the binary representation of a CAP file;
 * a package info contains version information for a package and
 * the Application Identifier (AID).
 */
class PackageInfo extends Safeptr implements AIDintf {
    PackageInfo(Safeptr p) {
        super(p);
    }
    int minorVersion() {
        return u1(0);
    }
    int majorVersion() {
        return u1(1);
    }
    /**
     * AID_length is a single byte, and the AID bytes follow it directly.
     */
    public int AID_length() {
        return u1(2);
    }
    public Safeptr AID() {
        return offset(3);
    }
    int length() {
        // Covers minor (u1), major (u1) and length (u1) plus the AID; a 5-byte AID gives 8.
        return 3+AID_length();
    }
    void next() {
        advance(length());
    }        
}
