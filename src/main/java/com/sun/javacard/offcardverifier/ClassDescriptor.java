/*
 * Reads one class descriptor of the Descriptor component in place. The fixed part is token (byte
 * 0), flags (1), this-class reference (u2 at 2), interface count (4), field count (u2 at 5) and
 * method count (u2 at 7), followed by 2-byte interface references, 7-byte field descriptors and
 * 12-byte method descriptors. next() moves this pointer past the whole descriptor, so one object
 * can walk descriptors in sequence. The lookup methods scan fields or methods linearly, return the
 * first match, and return null when there is none.
 */
package com.sun.javacard.offcardverifier;

public class ClassDescriptor extends Safeptr {
  
  // -----------------------------------------------------------------------

  ClassDescriptor( Safeptr p ) { super( p ); }

  // -----------------------------------------------------------------------

  public int token() { return u1( 0 ); }
  int flags() { return u1( 1 ); }
  int thisClass() { return u2( 2 ); }
  int interfaceCount() { return u1( 4 ); }
  int fieldCount() { return u2( 5 ); }
  int methodCount() { return u2( 7 ); }
  int interfaceRef( int index ) { return u2( 9 + 2 * index ); }

  // -----------------------------------------------------------------------

  FieldDescriptor fieldDescr( int index ) {
    // Field descriptors start after the interface references, so their position depends on
    // interfaceCount.
    return new FieldDescriptor( offset( 9 + 2 * interfaceCount() + 7 * index ) );
  }

  MethodDescriptor methodDescr( int index ) {
    return new MethodDescriptor( offset( 9 + 2 * interfaceCount() + 7 * fieldCount() + 12 * index ) );
  }

  int length() {
    // Example: 2 interfaces, 3 fields and 1 method give 9 + 4 + 21 + 12 = 46 bytes.
    return 9 + 2 * interfaceCount() + 7 * fieldCount() + 12 * methodCount();
  }

  void next() {
     advance(length());
  }

  // -----------------------------------------------------------------------

  int num_exported_static_fields() {
    int count = 0;
    for( int i = 0; i < fieldCount(); ++i ) {
      FieldDescriptor field = fieldDescr( i );
      // Fields with token 0xff are not counted.
      if(  field.token() != 0xff && (field.flags() & Cap.FF_ACC_STATIC) != 0  ) {
        ++count;
      }
    }
    return count;
  }

  // -----------------------------------------------------------------------

  int num_exported_static_methods() {
    int count = 0;
    for( int i = 0; i < methodCount(); ++i ) {
      MethodDescriptor method = methodDescr( i );
      // Counts exported methods that are static or constructors.
      if(  method.token() != 0xff && (method.flags() & (Cap.MF_ACC_STATIC|Cap.MF_ACC_INIT)) != 0  ) {
        ++count;
      }
    }
    return count;
  }

  // -----------------------------------------------------------------------

  FieldDescriptor getFieldDescriptorForToken( int token, boolean is_static ) {
    for( int i = 0; i < fieldCount(); ++i ) {
      FieldDescriptor fd = fieldDescr( i );
      boolean fd_is_static = (fd.flags() & Cap.FF_ACC_STATIC) != 0;
      if(  fd.token() == token && fd_is_static == is_static  ) {
        return fd;
      }
    }
    return null;
  }

  // -----------------------------------------------------------------------

  FieldDescriptor getFieldDescriptorForLocation( int location ) {
    for( int i = 0; i < fieldCount(); ++i ) {
      FieldDescriptor fd = fieldDescr( i );
      // Only static fields are compared, by their static reference.
      if(  (fd.flags() & Cap.FF_ACC_STATIC) != 0 && fd.staticRef() == location  ) {
        return fd;
      }
    }
    return null;
  }

  // -----------------------------------------------------------------------

  MethodDescriptor getMethodDescriptorForToken( int token, boolean is_static, boolean is_package ) {
    for( int i = 0; i < methodCount(); ++i ) {
      MethodDescriptor md = methodDescr( i );
      boolean md_static = (md.flags() & Cap.MF_ACC_STATIC) != 0;
      // The is_package argument is matched against the MF_ACC_INIT bit.
      boolean md_package = (md.flags() & Cap.MF_ACC_INIT) != 0;
      if(  md.token() == token && md_static == is_static && md_package == is_package  ) {
        return md;
      }
    }
    return null;
  }

  // -----------------------------------------------------------------------

  MethodDescriptor getMethodDescriptorForLocation( int location ) {
    for( int i = 0; i < methodCount(); ++i ) {
      MethodDescriptor md = methodDescr( i );
      // Matches on method offset alone, for any kind of method.
      if( md.methodOffset() == location ) {
        return md;
      }
    }
    return null;
  }

  // -----------------------------------------------------------------------

}
