package com.sun.javacard.offcardverifier;

// trick for collecting a few AID-specific methods in one place
// ugly coding relies on same layout of Header and AppletInfo

interface AIDintf
{ 
    /**
     * Both Header and AppletInfo give a length byte with the AID bytes right after it, so the AID
     * helpers can serve both.
     */
    public int AID_length(); 
    public Safeptr AID();
}
