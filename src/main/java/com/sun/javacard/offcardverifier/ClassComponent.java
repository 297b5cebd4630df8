/*
 * Verifies the Class component of a CAP file by checking, for every class descriptor in the
 * Descriptor component, the class or interface info found at the descriptor's class reference. The
 * checks cover flags, superclass and superinterface references, instance field token layout,
 * virtual method tables and implemented interface tables. In CAP minor version 2, it first checks
 * the remote signature pool at the front of the component, and remote types also get name and
 * remote data checks. Each checked info records its start and length in allClasses. verifyOverlap
 * then requires those spans to cover the rest of the component with no gap or overlap.
 */
package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfNames;

import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

class ClassComponent extends Safeptr {
  // -----------------------------------------------------------------------

  ClassComponent( byte[] bytes ) {
    super( bytes, "Class" );
  }

  // -----------------------------------------------------------------------

  ClassInfo infoOfs( int ref ) { return new ClassInfo( offset( ref ) ); }

  // -----------------------------------------------------------------------

  void verify() {
    // The name list is static, so it must be emptied here, or names left from an earlier
    // verification would be reported as duplicates (RemoteInfoError.14).
    classNamesVector.clear();
    // remote related:
    if (Cap.capMinorVersion == 2) {
      // In version 2, the component starts with a u2 pool length and then the pool bytes, so infos
      // begin 2 + length bytes in. Otherwise this method leaves classInterfaceInfoOffset as it is,
      // which is 0 for a new object.
      int signature_pool_length = u2(0);
      classInterfaceInfoOffset = 2 + signature_pool_length;
      signaturePool = offset(2);
      verifySignaturePool(signature_pool_length);
    }
    
    if (Verifier.verbose >= 2) Messages.println( "ClassComponent.100" );

    // verifyClass fills this with one offset-and-length entry per info, and it is dropped again at
    // the end of verify.
    allClasses = new TreeSet();
    
    ClassDescriptor descr = Cap.Descriptor.firstClassDescriptor();
    int count = Cap.Descriptor.classCount();
    
    // Descriptors lie back to back; next() steps past the current one, and the count stops the
    // walk after classCount() of them.
    while( count > 0 ) {
      ClassInfo class_info = infoOfs( descr.thisClass() );
      
      try {
        verifyClass( descr, class_info );
      }

      /**
       * We add the context here as we go up the stack.
       */
      catch( SafeptrError e ) {
        // The rethrow adds the descriptor and info as context and keeps e as the cause; the
        // VerifierError branch below keeps only e's message.
        throw new SafeptrError(
          "ClassComponent.1", 
          descr, // the class descriptor
          class_info, // class info
          e.getMessage(),
          e
        );
      }

      catch( VerifierError e ) {
        throw new VerifierError(
          "ClassComponent.1",
          descr, 
          class_info, 
          e.getMessage()
        );
      }
      
      --count;
      descr.next();
    }

    // This runs only after every info has recorded its span, because it needs the whole set to
    // check the component's tiling.
    verifyOverlap();
    allClasses = null;
  }

  // -----------------------------------------------------------------------

  private void verifyClass( ClassDescriptor descr, ClassInfo info ) {
    // This stays 0 for interfaces and for non-remote classes, so the class length computed at the
    // end then adds nothing for remote data.
    int remoteDataLength = 0;
    boolean remote = false;

    // verify flag usage
    if (Cap.capMinorVersion == 2) {
      // Version 2 allows the remote bit as well as shareable and interface; older versions allow
      // only the last two.
      if(  (info.flags() & ~(Cap.ACC_REMOTE | Cap.ACC_SHAREABLE | Cap.ACC_INTERFACE)) != 0  ) { 
        throw new VerifierError( "ClassComponent.2",
          info.flags()
        ); 
      }
    } else {
      if(  (info.flags() & ~(Cap.ACC_SHAREABLE | Cap.ACC_INTERFACE)) != 0  ) { 
        throw new VerifierError( "ClassComponent.2",
          info.flags()
        ); 
      }
    }

    // info vs descr
    if(  (descr.flags() & Cap.CF_ACC_INTERFACE) != 0  ) {
      // The interface bit in the descriptor and the interface bit in the info must agree in both
      // directions.
      if(  (info.flags() & Cap.ACC_INTERFACE) == 0  ) {
        throw new VerifierError( "ClassComponent.4" );
      }
    } else {
      if(  (info.flags() & Cap.ACC_INTERFACE)!= 0  ) {
        throw new VerifierError( "ClassComponent.7" );
      }
    }

    if (Cap.capMinorVersion == 2) {
      // check remote flag
      remote = (info.flags() & Cap.ACC_REMOTE) != 0;
      boolean remote_class;
      if ((info.flags() & Cap.ACC_INTERFACE) != 0) {
        // The second argument is false for an interface and true for a class; a set remote flag
        // must be backed by Classref.isRemote.
        remote_class = Classref.isRemote(descr.thisClass(), false);
      } else {
        remote_class = Classref.isRemote(descr.thisClass(), true);
      }
      if (remote && !remote_class)
        throw new VerifierError("RemoteInfoError.2");
      // A remote type also requires the Header component to carry a package name.
      if (remote && !Cap.Header.hasName)
        throw new VerifierError("RemoteInfoError.3");
    }

    // check constraint on shareable
    boolean flag = ( info.flags() & Cap.ACC_SHAREABLE ) != 0;
    boolean shareable = false;
    // With no Shareable reference (-1), shareable stays false, so the shareable flag must be
    // clear. Otherwise, the flag must match whether the type extends or implements Shareable.
    if( Classref.Shareable != -1 ) {
      if(  (info.flags() & Cap.ACC_INTERFACE) != 0  ) { 
        shareable = Classref.extendsInterface( descr.thisClass(), Classref.Shareable );
      }
      else { 
        shareable = Classref.implementsInterface( descr.thisClass(), Classref.Shareable );
      }
    }
    if( flag != shareable ) {
      throw new VerifierError( "ClassComponent.3" );
    }

    // Check Interface
    if(  (descr.flags() & Cap.CF_ACC_INTERFACE) != 0  ) {

      // interfaceCount is a 4-bit field and can read up to 15; interface infos are capped at 14
      // here.
      if( info.interfaceCount() > MAX_SUPER_INTERFACE_COUNT) {
      throw new SafeptrError( "ClassComponent.11", descr );
      }      

      // interfaces holds the listed superinterfaces and interfaces2 holds their closure built by
      // addSuperInterfaces; the two sets must end up equal.
      TreeSet interfaces = new TreeSet();
      TreeSet interfaces2 = new TreeSet();
      for( int i = 0; i < info.interfaceCount(); ++i ) {
        int interfaze = info.superinterface( i );

        int access_flags = Classref.checkAndGetAccessFlags( interfaze );
        if(  (access_flags & Cap.CF_ACC_INTERFACE) == 0  ) {
          throw new VerifierError( "ClassComponent.5", interfaze );
        }

        // An internal superinterface must have a smaller reference, that is, lie earlier in this
        // component than the interface naming it.
        if(  !Classref.isExternal( interfaze ) && 
            interfaze >= descr.thisClass()  ) {
          throw new VerifierError( "ClassComponent.41" );
        }

        // A superinterface listed twice fails, because the set already holds its Integer.
        if( !interfaces.add( new Integer( interfaze ) ) ) {
          throw new VerifierError( "ClassComponent.51", interfaze );
        }

        addSuperInterfaces( interfaces2, interfaze );
      }

      // Check that the interface immediate superinterfaces listed in the class info
      // contain all extended interfaces (closure).

      if(  !interfaces.equals(interfaces2)  ) {
        throw new VerifierError( "ClassComponent.50" );
      }

      if (remote) {
        //checks for remote interface
        // - interface methods
        // - ...
        RemoteInfo.verifyRemoteInterface(descr);
        
        // the interface name must be there in case the interface is remote
        // and every one of them must be unique!
        int nameLength = info.interfaceNamelength();
        // A remote interface must carry a non-empty name, with no '/' and valid per EfNames, and
        // unique among the remote names seen during this verify.
        if(nameLength <= 0)
          throw new VerifierError("RemoteInfoError.10");
        String name = info.getStringFromBytes(nameLength, info.interfaceName());
        if (name.indexOf("/") > -1 || !EfNames.validClassName(name))
          throw new VerifierError("RemoteInfoError.11", name);
        if (classNamesVector.contains(name))
          throw new VerifierError("RemoteInfoError.14", name);
        else 
          classNamesVector.add(name);
      }

    }
    // Check Normal Class
    else {
      int superclass = info.superclass();
      // 65535 marks a class with no superclass.
      if(  superclass == 65535  ) {

        // a class without superclass must have no imports and token 0
        if(  (Cap.Import != null && Cap.Import.count() != 0) || descr.token() != 0  ) {
          // A missing Import component counts as no imports; a class with no superclass fails if
          // there are any imports or if its token is not 0.
          throw new VerifierError("ClassComponent.8");
        }
      }
      else {
        // checkAndGetAccessFlags validates the reference and returns its flags; an interface or a
        // final superclass is rejected, and an internal superclass must lie earlier in the
        // component.
        int access_flags = Classref.checkAndGetAccessFlags( superclass );

        // Check constraint on superclass
        if(  (access_flags & Cap.CF_ACC_INTERFACE) != 0  ) {
          throw new VerifierError( "ClassComponent.9", superclass );
        } 
        else if(  (access_flags & Cap.CF_ACC_FINAL) != 0  ) {
          throw new VerifierError( "ClassComponent.10", superclass );
        }

        if(  !Classref.isExternal( superclass ) && 
              superclass >= descr.thisClass()  ) {
          throw new VerifierError("ClassComponent.42");
        }        
      }

      // check for duplicate fields
      TreeSet fields = new TreeSet();
      // Each instance field adds one (token, size) entry; static fields return early in
      // checkClassField and add nothing.
      for( int i = 0; i < descr.fieldCount(); ++i ) {
        checkClassField( info, descr.fieldDescr( i ), fields );
      }
      
      // Tiling is checked only after all entries are collected, since the set orders them
      // regardless of declaration order.
      verifyTokenOverlap( fields, info.declaredInstanceSize() );
      checkFieldTokenOrdering( descr );

      // reference count
      if(info.referenceCount() == 0)
        if( info.firstReferenceIndex() != 255 ) {
          // With no reference fields, firstReferenceIndex must hold the 255 marker.
          throw new VerifierError( "ClassComponent.38" );
        }
      // The instance size Classref computes for this info must fit in 255.
      if(  Classref.totalInstanceSize( info.ofs ) > 255  ) {
        throw new VerifierError( "ClassComponent.53" );
      }


      // check for duplicate method tokens
      // public methods
      for( int i = 0; i < info.publicMethodCount(); ++i ) {
        // Public entry i must point at the method with token publicMethodBase + i. Package tokens
        // carry the 128 bit, so package entry i has token packageMethodBase + i + 128. Example:
        // with base 3, entry 1 is public token 4 or package token 132.
        checkClassMethod( descr, info, info.publicMethod( i ), 
        info.publicMethodBase() + i, false );
      }
      // package methods
      for( int i = 0; i < info.packageMethodCount(); ++i ) {
        checkClassMethod( descr, info, info.packageMethod( i ), 
          info.packageMethodBase() + i + 128, true );
      }

      // check that there aren't existing tokens for other new methods
      // public
      for( int i = 0; i < info.publicMethodBase(); ++i ) {
        // Tokens below the base are inherited; passing 65535 checks that no method in this class
        // declares one of them.
        checkClassMethod( descr, info, 65535, i, false );
      }
      // package
      for( int i = 0; i < info.packageMethodBase(); ++i ) {
        // This loop passes false, so these 65535 probes skip the package-only ClassComponent.44
        // rejection and only check that no method here takes the token.
        checkClassMethod( descr, info, 65535, i + 128, false );
      }
      
      // interfaces
      TreeSet impl_interfaces = new TreeSet();
      // Each implemented interface may appear only once in the info's list.
      ImplementedInterface intf = info.firstImplementedInterface();
      for( int i = info.interfaceCount(); i > 0; --i ) {

        if(  !impl_interfaces.add( new Integer( intf.interfaceImpl() ) )  ) {
          throw new VerifierError( "ClassComponent.52", intf.interfaceImpl() );
        }

        checkClassImplIntf( descr, info, intf );
        intf.next();
      }

      // Every interface the descriptor names must be found in this info's list or in a
      // superclass's list, via classInfoImplementsInterface.
      for( int i = 0; i < descr.interfaceCount(); ++i ) {
        if(  !classInfoImplementsInterface( 
                descr.thisClass(), descr.interfaceRef( i ) )  ) {
          throw new VerifierError( "ClassComponent.40", 
            descr.interfaceRef( i ) );
        }
      }

      // all methods are provided
      if(  ( descr.flags() & Cap.CF_ACC_ABSTRACT ) == 0  ) {

        // public per descr

        checkMethodsAreProvided(info, 0, info.publicMethodBase(), 
          info.publicMethodCount(), info.publicVtable());
        // package per descr

        checkMethodsAreProvided(info, 128, info.packageMethodBase(), 
          info.packageMethodCount(), info.packageVtable());
      }

        
      // get the end of interface list offs
      if(  remote  ) {
        // Stepping past every implemented-interface entry reaches the first byte after the list,
        // where remote data begins.
        intf = info.firstImplementedInterface();
        for( int i = info.interfaceCount(); i > 0; --i ) {
          intf.next();
        }

        RemoteInfo remoteInfo = new RemoteInfo( offset( intf.ofs ) );
        remoteInfo.verifyRemoteInfo( descr, info );
        // The remote data length is used below so that this info's recorded span includes its
        // remote data.
        remoteDataLength = remoteInfo.getRemoteDataLength();
      }
      
    }

    // generate length-offset
    int length;
    // For a class, the span runs from the info start to the end of the interface list, plus any
    // remote data.
    if(  (descr.flags() & Cap.CF_ACC_INTERFACE) == 0  ) {
      ImplementedInterface intf = info.firstImplementedInterface();
      for( int i = info.interfaceCount(); i > 0; --i ) intf.next();

      length = intf.ofs + remoteDataLength - info.ofs;

    } else {
      if(  !remote  ) {
        // An interface info is one flags/count byte plus two bytes per superinterface, so 3
        // superinterfaces give 7 bytes. A remote interface adds the name-length byte and the name:
        // with a 5-byte name, 2 + 6 + 5 = 13.
        length = 1 + info.interfaceCount() * 2;
      } 
      else { // remote is true
        length = 2 + info.interfaceCount() * 2 + info.interfaceNamelength();

      }
    }

    // An equal entry already in the set fails here.
    if(  !allClasses.add( new OffsetAndLength( info.ofs, length ) )  ) {
      throw new VerifierError( "ClassComponent.31" );
    }
  }

  // -----------------------------------------------------------------------

  private void checkClassField( ClassInfo info, FieldDescriptor field_descr, TreeSet fields ) {
    // Static fields take no instance tokens, so they are skipped.
    if(  (field_descr.flags() & Cap.FF_ACC_STATIC) != 0  ) return;

    int type = field_descr.type();
    // In these checks, a set 32768 bit marks a primitive type and a clear bit marks a reference;
    // only the value 32768|5 takes two tokens.
    int field_size = ( type == ( 32768 | 5 ) ) ? 2 : 1;
    int token = field_descr.token();

    // The field token must fall within the range of instance fields size
    if( token + field_size > info.declaredInstanceSize() ) {
      // With declaredInstanceSize 4, a two-token field at token 3 gives 3 + 2 = 5 > 4 and fails.
      throw new VerifierError( "ClassComponent.13", token, field_descr );
    }

    if(  (type & 32768) == 0  ) {
      // check reference

      // The field must lie within the reference range
      if( info.firstReferenceIndex() == 255 ) {
        // 255 means there is no reference range, so no reference field can fit.
        throw new VerifierError( "ClassComponent.35" );
      }

      // Example: firstReferenceIndex 2 with referenceCount 3 allows reference tokens 2, 3 and 4
      // only.
      if(  token < info.firstReferenceIndex() || 
            token >= info.firstReferenceIndex() + info.referenceCount()  ) {

        throw new VerifierError( "ClassComponent.36", token, field_descr );
      }
    }
    // check primitive
    else {
      // Public/protected primitives must lie below the reference range, and
      // private/package ones above it.
      if(  (field_descr.flags() & (Cap.FF_ACC_PROTECTED | Cap.FF_ACC_PUBLIC) ) == 0  ) {

        // a private or package primitive must lie above the reference range

        if( info.firstReferenceIndex() != 255 && 
            token < info.firstReferenceIndex() + info.referenceCount() ) {

          // With that 2..4 range, a private or package primitive must take token 5 or more; with
          // no references (255), any token passes this check.
          throw new VerifierError( "ClassComponent.48", token, field_descr );
        }
      }
      else {
        /* a public or protected primitive must lie below the reference
         * range, i.e. field token + field size must not exceed the first_reference_index
         */
        if( info.firstReferenceIndex() != 255 && 
            token + field_size > info.firstReferenceIndex() ) {

          // With firstReferenceIndex 2, a public two-token field at token 0 passes (0 + 2 = 2),
          // but at token 1 it fails (3 > 2).
          throw new VerifierError( 
            "ClassComponent.49", token, field_descr );
        }
      }
    }

    // check for duplicates
    if( !fields.add( new OffsetAndLength( token, field_size ) )  ) {
      // Partial overlaps between distinct tokens are not caught here but by verifyTokenOverlap,
      // whose walk finds an offset below the running position.
      throw new VerifierError( "ClassComponent.32", token );
    }
  }
    // -----------------------------------------------------------------------

  void checkFieldTokenOrdering( ClassDescriptor descr ) {
    // min_statics tracks the smallest private/package instance token seen so far, and max_instance
    // tracks the largest public/protected one; static fields never reach either.
    int min_statics = Integer.MAX_VALUE, max_instance = Integer.MIN_VALUE;
    for( int i = 0; i < descr.fieldCount(); ++i ) { 
      FieldDescriptor field_descr = descr.fieldDescr( i );

      // static fields are skipped
      if(  (field_descr.flags() & Cap.FF_ACC_STATIC) != 0  ) continue;
      
      // Order of declaration does not matter. A public token 3 followed by a private token 2 fails
      // at the first check, and a private 2 followed by a public 3 fails at the second.
      int token = field_descr.token();

      // private and package fields
      if(  (field_descr.flags() & (Cap.FF_ACC_PROTECTED | Cap.FF_ACC_PUBLIC) ) == 0  )
      {
        // must come after every public or protected field
        if( token <= max_instance ) {
          throw new VerifierError(
            "ClassComponent.46",
            token,
            field_descr
          );
        }
        min_statics = ( min_statics > token ? token : min_statics );
      }
      
      else	     
      {
        // public and protected fields must come before every private or package field
        if( token >= min_statics ) {
          throw new VerifierError(
            "ClassComponent.47",
            token,
            field_descr
          );
        }
        max_instance = ( max_instance < token ? token : max_instance );
      }
    }
  }
    // -----------------------------------------------------------------------

  private void checkClassMethod( ClassDescriptor descr, ClassInfo info, 
          int smethod_ref, int token, boolean package_method ) {

    // 65535 is a probe for a token that must not be declared by this class, not a method offset.
    if( smethod_ref == 65535 ) {

      // package method
      if( package_method ) {
        // A 65535 entry in the package table is rejected outright.
        throw new VerifierError( "ClassComponent.44" );
      }

      // find class method
      MethodDescriptor method_descr = Methodref.virtualMethodDescriptor( descr, token );

      // No method of this class may take an inherited token: an override has its own slot in the
      // table, where it is checked against the inherited method.
      if( method_descr != null ) {
        throw new VerifierError( "ClassComponent.45", token );
      }
      return;
    }


    // findDescr maps the method offset to its declaring class descriptor and method descriptor.
    ClassAndMethodDescriptor cmd = Methodref.findDescr( smethod_ref );
    ClassDescriptor cd = cmd.classDescr;
    MethodDescriptor md = cmd.methodDescr;
      
    // check method ref
    if( !Classref.isSubclass( descr.thisClass(), cd.thisClass() )  ) {
      // A table entry may only point at a method whose declaring class Classref.isSubclass accepts
      // for this class.
      throw new VerifierError( "ClassComponent.16", smethod_ref );
    }

    if( md.token() != token ) {
      throw new VerifierError( "ClassComponent.17", md.token(), token );
    }

    if(  (md.flags() & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT)) != 0  ) {
      throw new VerifierError( "ClassComponent.18" );
    }

    // A superclass method with the same token at a different offset is being overridden, so its
    // type must match, it must not be final, and its visibility must not be reduced.
    MethodTypeAndFlags mf = Methodref.findByToken( info.superclass(), token, false );

    if( mf != null && mf.offset != smethod_ref ) {
      TypeMethod md_type = TypeMethod.parseCap( 
            Cap.TypeDescr.at( md.type() ) );

      if(  !md_type.equals( mf.mty )  ) {
        throw new VerifierError( "ClassComponent.19", md_type, mf.mty );
      }

      // final bit of super class must not be set
      if(  (mf.flags & Cap.MF_ACC_FINAL) != 0  ) {
        throw new VerifierError( "ClassComponent.20" );
      }

      // verify accessibility
      if(  visibilityLevel( md.flags() ) < visibilityLevel( mf.flags ) ) {
        // Ranks are public 3, protected 2, package 1, private 0. For example, overriding a public
        // method with a protected one gives 2 < 3 and fails.
        throw new VerifierError( "ClassComponent.30" );
      }
    }
  }

  // -----------------------------------------------------------------------

  static void checkClassImplIntf( ClassDescriptor class_descr, ClassInfo class_info,
      ImplementedInterface intf ) {

    int iface_ref = intf.interfaceImpl();
    Classref.check( iface_ref );

    if(  !Classref.implementsInterface( class_descr.thisClass(), iface_ref )  ) {
      throw new VerifierError( "ClassComponent.21", iface_ref );
    }

    if(  !Classref.isExternal( iface_ref ) && 
          iface_ref >= class_descr.thisClass()  ) {
      // An internal implemented interface must lie earlier in the component than the implementing
      // class.
      throw new VerifierError( "ClassComponent.43" );
    }
  
    // Entry i maps the interface's method token i to the token of the implementing virtual method
    // in this class.
    for( int i = 0; i < intf.count(); ++i ) {
      int intf_smethod = intf.indexMethod( i );

      // check interface method
      MethodTypeAndFlags mtf = Methodref.findByToken( intf.interfaceImpl(), i, false );

      if( mtf == null ) {
        throw new VerifierError( "ClassComponent.22", intf.interfaceImpl() );
      }

      // check class method
      MethodTypeAndFlags class_mtf = Methodref.findByToken( class_descr.thisClass(), intf_smethod, false );

      if( class_mtf == null ) {
        throw new VerifierError( "ClassComponent.23", 
            intf.interfaceImpl() );
      }

      if(  (class_mtf.flags & Cap.MF_ACC_PUBLIC) == 0  ) {
        // The implementing method must be public and must have exactly the interface method's
        // type.
        throw new VerifierError( "ClassComponent.24" );
      }

      if(  !class_mtf.mty.equals( mtf.mty ) ) {
        throw new VerifierError( "ClassComponent.25" );
      }
    }

    // The table needs exactly one entry per method of the interface, so a short table cannot leave
    // trailing methods unmapped.
    if( intf.count() != Classref.numberOfMethods( intf.interfaceImpl() )  ) {
      throw new VerifierError( "ClassComponent.39", intf.interfaceImpl() );
    }
  }
    // -----------------------------------------------------------------------

  static boolean classInfoImplementsInterface( int class_ref, int if_ref ) {
    // An external class is judged only by the interface list in its export file entry; its
    // superclasses are not searched.
    if(  Classref.isExternal( class_ref )  ) {
      // check that if_ref is listed in class_ref interface list
      
      EfClass ef = Classref.checkExternal( class_ref );
      for( int i = 0; i < ef.interfaces.length; ++i ) {
        if(  Classref.refForName( ef.interfaceName( i ) ) == if_ref  ) {
          return true;
        }
      }
      return false;
    }

    ClassInfo info = Cap.Class.infoOfs( class_ref );
    ImplementedInterface intf = info.firstImplementedInterface();
    for( int i = info.interfaceCount(); i > 0; --i ) {
      if( intf.interfaceImpl() == if_ref ) return true;
      intf.next();
    }

    // An internal class that does not list the interface itself defers to its superclass, and the
    // search ends at 65535.
    int superclass = info.superclass();
    if( superclass == 65535 ) return false; // if java.lang.object, we're done
    else return classInfoImplementsInterface( superclass, if_ref );
  }

  // -----------------------------------------------------------------------

  private static void checkMethodsAreProvided( ClassInfo info, int method_id_min, 
  int visibility_vtable_base, int visibility_vtable_len, Safeptr vtable ) {

    // Tokens run from method_id_min up to method_id_min + base + len - 1. For example, public base
    // 2 and count 3 cover tokens 0..4: 0 and 1 are inherited, and 2..4 read the table.
    for( int i = 0; i < visibility_vtable_base + visibility_vtable_len; ++i ) {
      int token = method_id_min + i;
      // Inherited slots below the base and empty (0xffff) vtable entries must still resolve to a
      // method that is not abstract.
      if( i < visibility_vtable_base || 
          vtable.u2( (i - visibility_vtable_base) * 2 ) == 0xffff ) {

        // The lookup starts at this class's info; a missing method or an abstract one fails.
        MethodTypeAndFlags mtf = Methodref.findByToken( info.ofs, token, false );
        if( mtf == null || (mtf.flags & Cap.MF_ACC_ABSTRACT) != 0 ) { 
          throw new VerifierError( "ClassComponent.26", token );
        }
      }
    }
  }

  // -----------------------------------------------------------------------

  private void verifyOverlap() {
    // p starts where infos begin. Each span, in set order, must start exactly at p: an earlier
    // start is an overlap (.27) and a later one is a gap (.28). Then p must end at the component
    // end.
    Safeptr p = offset( classInterfaceInfoOffset );

    for( Iterator i = allClasses.iterator(); i.hasNext(); ) {
      OffsetAndLength ol = (OffsetAndLength)i.next();
      if(  ol.offset < p.ofs  ) {
        throw new VerifierError( "ClassComponent.27", p.ofs );
      }
      if(  ol.offset > p.ofs  ) {
        throw new VerifierError( "ClassComponent.28", p.ofs );
      }
      p.advance( ol.length );
    }

    if(  !p.atComponentEnd()  ) {
      throw new VerifierError( "ClassComponent.29" );
    }
  }

  // -----------------------------------------------------------------------

  private void verifyTokenOverlap( TreeSet fields, int declared_instance_size ) {
    // Example: fields {(0,1), (1,2), (3,1)} with declared size 4 walk pos 0, 1, 3, 4 and pass; a
    // field at token 2 of size 1 would give 2 < 3 and fail.
    int pos = 0;

    for( Iterator i = fields.iterator(); i.hasNext(); ) {
        OffsetAndLength ol = (OffsetAndLength)i.next();

      if( ol.offset < pos ) {
        throw new VerifierError( "ClassComponent.33", pos );
      }

      if(  ol.offset > pos  ) {
        throw new VerifierError( "ClassComponent.34", pos );
      }

      pos += ol.length;
    }

    // An empty field set passes only when declaredInstanceSize is 0.
    if( pos != declared_instance_size  ) {
      throw new VerifierError( "ClassComponent.34", pos );
    }
  }

  // -----------------------------------------------------------------------

  private static int visibilityLevel( int flags ) {
    if(  (flags & Cap.MF_ACC_PUBLIC) != 0  ) {
      return 3; // public
    } 
    else if(  (flags & Cap.MF_ACC_PROTECTED) != 0  ) {
      return 2; // protected
    } 
    else if(  (flags & Cap.MF_ACC_PRIVATE) != 0  ) {
      return 0; // private
    } 
    else { 
      return 1; // package
    }
  }

  // -----------------------------------------------------------------------

  private void addSuperInterfaces( TreeSet interfaces, int ref ) {
    // The reference itself is added first. An external interface then adds only the names listed
    // in its export file entry, with no further recursion, while an internal one recurses through
    // each of its superinterfaces.
    interfaces.add( new Integer( ref ) );

    if( Classref.isExternal( ref )  ) {
      EfClass ef = Classref.checkExternal( ref );
      for( int i = 0; i < ef.interfaces.length; ++i ) {
        interfaces.add( 
          new Integer( Classref.refForName( ef.interfaceName( i ) ) ) 
        );
      }
    } else { 
      ClassInfo info = infoOfs( ref );
      for( int i = 0; i < info.interfaceCount(); ++i ) {
        addSuperInterfaces( interfaces, info.superinterface( i ) );
      }
    }
  }

  // -----------------------------------------------------------------------
  
  void verifySignaturePool(int length) {
    int offset = 0;
    while (offset < length) {
      // Each pool entry is a count byte followed by (count + 1) / 2 bytes, two descriptors per
      // byte rounded up.
      int nb_desc = signaturePool.u1(offset);
      int desc_size = (nb_desc + 1) / 2;

      // each entry starts at its count byte
      RemoteInfo.verifyRemoteMethodTypeDescr( signaturePool.offset(offset));
      
      // Example: a count of 3 gives 2 descriptor bytes, so the next entry starts 3 bytes further
      // on.
      offset += desc_size + 1;
    }
    
  }

  // -----------------------------------------------------------------------

  static final int MAX_SUPER_INTERFACE_COUNT = 14;
  /**
   * Remote class and interface names of the package being verified; cleared by verify().
   */
  static Vector classNamesVector = new Vector();
  /**
   * Offset of the first class or interface info; verifyOverlap starts its walk here.
   */
  int classInterfaceInfoOffset;
  /**
   * Set only for CAP minor version 2, where it points just past the pool length.
   */
  Safeptr signaturePool;
  /**
   * Non-null only while verify runs.
   */
  private TreeSet allClasses;

  // -----------------------------------------------------------------------

}
