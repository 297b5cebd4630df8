package com.sun.javacard.offcardverifier;

// hack for collecting a few AID-specific methods in one place
// ugly coding relies on same layout of Header and AppletInfo

class AID
{           

    // return true if idinfo and given AID are same AIDs
    
    static boolean same(AIDintf idinfo, byte aid[])
    {
	// Different lengths can never match, and the check also keeps the loop inside the shorter AID.
	if (idinfo.AID_length() != aid.length) return false;
	Safeptr p = idinfo.AID();
	for (int i = 0; i<aid.length; i++) {
	    // Compares signed bytes from s1 against signed Java bytes, so values of 0x80 and above
	    // match as well.
	    if (p.s1(i) != aid[i]) return false;
	}
	return true;
    }
    
    // return true if given AIDs are same AIDs
    
    static boolean same(AIDintf idinfo1, AIDintf idinfo2)
    {
	int len = idinfo1.AID_length();
	if (len != idinfo2.AID_length()) return false;
	Safeptr p1 = idinfo1.AID();
	Safeptr p2 = idinfo2.AID();
	for (int i = 0; i < len; i++) {
	    if (p1.s1(i) != p2.s1(i)) return false;
	}
	return true;
    }

    // return true when AID of idinfo is legal

    static boolean isValid(AIDintf idinfo)
    {
	// Only the length byte is checked here; the AID bytes themselves are not looked at.
	int len = idinfo.AID_length();
	return ((len>=5) && (len<=16));
    }

    // return true if AIDs have same RID

    static boolean sameRID(AIDintf idinfo1, AIDintf idinfo2)
    {
	Safeptr p1 = idinfo1.AID();
	Safeptr p2 = idinfo2.AID();
	// The RID is the first 5 bytes of an AID, so this reads 5 bytes from each and expects each AID
	// to have at least that many.
	for (int i=0; i<5; i++) {
	    if (p1.s1(i) != p2.s1(i)) return false;
	}
	return true;
    }

    // pretty print an AID as colon-separated hex bytes

    static String pretty(AIDintf idinfo) {
	int len = idinfo.AID_length();
	Safeptr p = idinfo.AID();
	StringBuffer b = new StringBuffer(20);
	for (int i=0; i<len; i++) {
	    // The bytes are not zero-padded, so the bytes 0x0A and 0x00 print as "a:0".
	    if (i>0) b.append(':');
	    int v = p.u1(i);
	    b.append(Integer.toHexString(v));
	}
	return b.toString();
    }
}
