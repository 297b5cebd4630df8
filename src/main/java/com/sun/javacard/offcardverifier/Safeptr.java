package com.sun.javacard.offcardverifier;

/** Safeptr is a pointer into a byte array, extended with
 * range checks when reading or writing bytes.
 * <p>
 * Values read from the byte array are masked to comply with the CAP file format
 * specification.  That is, u1, u2 and nibble are positive, and s1, s2, s4
 * take on their declared range.  Note that values are
 * always promoted to 32-bit integers (d_8, d_16 or d_32), even when 
 * only e.g. 3 bits are used. 
 * <p>
 * All CAP file reading operations go
 * through Safeptr, so its code is critical for the correctness of file
 * parsing.
 */

class Safeptr {

    byte[] componentData;   // the CAP component file
    int ofs;                // current offset in component file
    String componentName;   // name of component, for error messages/debug
    
    /** Create a Safeptr to the start of the given component */
    Safeptr(byte[] cFile, String cName) {
        componentData = cFile;
        componentName = cName;
        ofs = 0;
    }

    /** Create a copy of a Safeptr */
    Safeptr (Safeptr p) {
	componentData = p.componentData;
	componentName = p.componentName;
	ofs = p.ofs;
    }

    /** Create a Safeptr into the same data as p, at the absolute offset newOfs
     * @exception VerifierError if the new position is outside the data.
     */
    Safeptr (Safeptr p, int newOfs) {
	componentData = p.componentData;
	componentName = p.componentName;
	ofs = newOfs;
	// ofs == length is allowed, so a pointer may sit just past the data.
	if (ofs < 0 || ofs > componentData.length) overflow(0);
    }

    /** Read an unsigned byte at offset delta from this Safeptr 
     * @exception VerifierError if reading outside data area */
    int u1(int delta) {
        // Only the upper bound is checked; a negative ofs + delta is not caught here and Java's
        // own array bounds check throws instead of VerifierError.
        if (ofs + delta >= componentData.length) overflow(delta);
        return componentData[ofs+delta] & 0xff;
    }

    /** Read a signed byte at offset delta from this Safeptr 
     * @exception VerifierError if reading outside data area */
    int s1(int delta) {
        if (ofs + delta >= componentData.length) overflow(delta);
        return componentData[ofs+delta];
    }

    /** Read an unsigned 2-byte value at offset delta from this 
	Safeptr  
     * @exception VerifierError if reading outside data area */
    int u2(int delta) {
        // The last byte read is at ofs+delta+1, so that index must be below length; a 2-byte read
        // of a 1-byte tail fails.
        if (ofs + delta + 1 >= componentData.length) overflow(delta);
        return ((componentData[ofs+delta] & 0xff) << 8)
             | (componentData[ofs+delta+1] & 0xff);
    }
    
    /** Read a signed 2-byte value at offset delta from this 
	Safeptr  
     * @exception VerifierError if reading outside data area */
    int s2(int delta) {
        if (ofs + delta + 1 >= componentData.length) overflow(delta);
        // The high byte is left unmasked so its sign extends through bits 8..31; e.g. bytes FF FE
        // give -2, where u2 gives 65534.
        return (componentData[ofs+delta] << 8)
               | (componentData[ofs+delta+1] & 0xff);
    }
    
    /** Read a signed 4-byte value at offset delta from this 
	Safeptr  
     * @exception VerifierError if reading outside data area */
    int s4(int delta) {
        // The last byte read is at ofs+delta+3; only the top byte keeps its sign, and the lower
        // three are masked to avoid smearing sign bits.
        if (ofs + delta + 3 >= componentData.length) overflow(delta);
        return (componentData[ofs+delta] << 24)
               | ((componentData[ofs+delta+1] & 0xff) << 16)
               | ((componentData[ofs+delta+2] & 0xff) << 8)
               | (componentData[ofs+delta+3] & 0xff);
    }

    /** Read a nibble at nibble offset delta from this Safeptr.
        Nibbles are counted from the first nibble to the second
        nibble of the first byte, then to the first nibble of
        the second byte, etc.
     * @exception VerifierError if reading outside data area */
    int nibble(int nibbleOfs) {
        // Even nibble offsets take the high half of byte nibbleOfs/2 and odd ones the low half;
        // e.g. offset 3 is the low nibble of byte 1.
        if ((nibbleOfs & 1) == 0) 
            return u1(nibbleOfs >> 1) >> 4;
        else
            return u1(nibbleOfs >> 1) & 0xf;
    }

    /** Move this Safeptr by delta bytes.
     * @exception VerifierError if the new pointer is outside data */
    void advance(int delta) {
        // The position may equal length (one past the end), which atComponentEnd relies on; reads
        // from there still fail.
        ofs += delta;
	if (ofs < 0 || ofs > componentData.length) overflow(0);
    }

    /** Make a copy of this pointer moved by delta bytes.
     * @exception VerifierError if the new pointer is outside data */
    Safeptr offset(int delta) {
	// The range check is done by the two-argument constructor, so the copy cannot start outside
	// the data.
	return new Safeptr(this, ofs+delta);
    }
    
    /** Equality, for unit tests */
    public boolean equals(Object o) {
        if (!(o instanceof Safeptr)) return false;
        Safeptr p = (Safeptr)o;
        // Compares array identity, not contents, and ignores componentName.
        return p.componentData == this.componentData && p.ofs == this.ofs;
    }

    /** To string, for error messages */
    public String toString() {
        return Messages.format("Safeptr.2", componentName, new Integer(ofs));
    }
    
    /** Throw a Verifier error for reading outside data at index delta */ 
    private void overflow(int delta) {
        throw new VerifierError("Safeptr.1", toString(), delta);
    }

    /** The size in bytes of the data pointed to by this Safeptr */
    int size() { return componentData.length; }

    /** Is this at the end of the Safeptr array, i.e. ofs == length? */
    boolean atComponentEnd() {return ofs == componentData.length; }

    /** Write an unsigned byte at offset delta from this Safeptr 
     * @exception VerifierError if writing outside data area */
    void write1(int delta, int d) {
        // Same bounds rule as u1, so writes are limited to the upper bound of the existing array.
        if (ofs + delta >= componentData.length) overflow(delta);
        componentData[ofs+delta] = (byte) d;
    }
    
    /** Write an unsigned 2-byte value at offset delta from this 
	Safeptr  
     * @exception VerifierError if writing outside data area */
    void write2(int delta, int d) {
        // Big-endian: the high byte goes first, matching how u2 and s2 read it back.
        if (ofs + delta + 1 >= componentData.length) overflow(delta);
        componentData[ofs+delta] = (byte) (d>>8);
        componentData[ofs+delta+1] = (byte) d;
    }
}
