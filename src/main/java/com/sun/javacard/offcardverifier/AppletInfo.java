/*
 * A view of one applet entry: a one-byte AID length, the AID bytes, then a two-byte install method
 * reference; next() steps past the entry.
 */
package com.sun.javacard.offcardverifier;

class AppletInfo
  extends Safeptr
  implements AIDintf
{ 
    AppletInfo(Safeptr p) {
	super(p);
    }

    public int AID_length() { return u1(0); }

    public Safeptr AID() { return offset(1); }

    int installMethod() {  return u2(1 + AID_length()); }

    int length() { return 1 + 2 + AID_length(); }

    AppletInfo next() { return new AppletInfo(offset(length())); }

}
