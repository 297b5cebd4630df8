/*
 * Reads a class or interface info in the Class component in place. Both layouts share the first
 * byte: flags in the high nibble and the interface count in the low nibble. An interface then
 * lists 2-byte superinterface references, and a remote one follows them with a name length and
 * name. A class holds superclass, size and reference fields in bytes 1 to 9, then the public and
 * package method tables and the implemented-interface list, each located from the counts before
 * it.
 */
package com.sun.javacard.offcardverifier;

import java.io.UnsupportedEncodingException;

class ClassInfo extends Safeptr {

  // -----------------------------------------------------------------------

  ClassInfo( Safeptr p ) { super( p ); }

  // -----------------------------------------------------------------------

  int flags() { return u1( 0 ) >> 4; }
  int interfaceCount() { return u1( 0 ) & 0xf; }

  int superinterface( int i ) { 
    return u2( 1 + 2 * i );
  }

  /**
   * Meaningful only for interface infos, where the length byte follows the superinterface list.
   */
  int interfaceNamelength () {
    return u1( 1 + 2 * interfaceCount() );
  }

  Safeptr interfaceName() {
    return offset( 2 + 2 * interfaceCount() );
  }

  /**
   * Class layout only: this reads the same bytes that superinterface(0) reads for an interface.
   */
  int superclass() { return u2( 1 ); }
  int declaredInstanceSize() { return u1( 3 ); }
  int firstReferenceIndex() { return u1( 4 ); }
  int referenceCount() { return u1( 5 ); }
  int publicMethodBase() { return u1( 6 ); }
  int publicMethodCount() { return u1( 7 ); }
  int packageMethodBase() { return u1( 8 ); }
  int packageMethodCount() { return u1( 9 ); }

  int publicMethod( int index ) { return u2( 10 + 2*index); }
  int packageMethod( int index ) { return u2( 10 + 2*( publicMethodCount() + index) ); }

  Safeptr publicVtable() { return offset( 10 ); }
  Safeptr packageVtable() { return offset( 10 + 2 * publicMethodCount() ); }

  int publicMethodToken( int token ) {
    return publicMethod( token - publicMethodBase() );
  }

  int packageMethodToken( int token ) {
    // Package tokens carry the 128 bit, so it is masked off first. Example: token 130 with base 1
    // gives 2 - 1 = entry 1.
    token &= 127;
    return packageMethod( token - packageMethodBase() );
  }

    ImplementedInterface firstImplementedInterface() { 
    // The implemented-interface list follows both method tables.
    return new ImplementedInterface( offset( 10 + 2 * publicMethodCount()
             + 2 * packageMethodCount() ) ); 
  }
  // ----------------------------------------------------------------------

  static String getStringFromBytes (int length, Safeptr namePtr) {
        // Copies length bytes one by one and decodes them as UTF-8.
        byte name[] = new byte[length];
        for (int i = 0; i < length; i++)
                name[i] = (byte) namePtr.u1(i);
        try {
                return new String(name,"UTF8");
        } catch (UnsupportedEncodingException uee) {
                // This should not happen in Verify
                throw new Error(uee.getMessage());
        }
  }
  // -----------------------------------------------------------------------
}
