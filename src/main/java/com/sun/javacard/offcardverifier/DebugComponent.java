package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfField;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.EfNames;

import java.util.Vector;

/**
 * This class implements verification of the Debug Component of a CAP File.
 * It checks the integrity of the debug information against the other
 * components of the CAP file and the export files.
 */
class DebugComponent extends Safeptr {
  private static final int DB_ACC_PUBLIC     = 0x0001;
  private static final int DB_ACC_PRIVATE    = 0x0002;
  private static final int DB_ACC_PROTECTED  = 0x0004;
  private static final int DB_ACC_STATIC     = 0x0008;
  private static final int DB_ACC_FINAL      = 0x0010;
  private static final int DB_ACC_NATIVE     = 0x0100;
  private static final int DB_ACC_REMOTE     = 0x0020;
  private static final int DB_ACC_INTERFACE  = 0x0200;
  private static final int DB_ACC_ABSTRACT   = 0x0400;
  private static final int DB_ACC_SHAREABLE  = 0x0800;

  private static final String BYTE_ARRAY_DESCRIPTOR = "[B";
  private static final String BOOLEAN_ARRAY_DESCRIPTOR = "[Z";
  private static final String SHORT_ARRAY_DESCRIPTOR = "[S";
  private static final String INTEGER_ARRAY_DESCRIPTOR = "[I";
  static final     int  STRING_TABLE_OFFSET   =  2;

  String strTable[] ;

  EfClass exportedClass; // from export file

  int pkgNameIndexOffset;
  int classCountOffset;
  int classOffset;

  DebugComponent(byte[] values) {
    super(values, "Debug");
  }

  int getStringCount() {
    return u2(0);
  }

  int getClassCount() {
   return u2 (classCountOffset);
  }

  String getStringAt (int index) {
    if(index >= getStringCount())
      throw new VerifierError("DebugComponent.2");
    return strTable[index];
  }

  /**
   * Strings are stored as a u2 length followed by that many bytes, so the table must be walked in
   * order to find where the package name index and class count begin.
   */
  void readDebugComponent() {
    int ofs = STRING_TABLE_OFFSET;

    // The table is built before any index is resolved; getStringAt relies on it and rejects
    // indexes past the count.
    strTable = new String[getStringCount()];
    String str;

    for(int index = 0; index < getStringCount(); index++) {
      int size = u2(ofs);
      ofs += 2;
      str = ClassInfo.getStringFromBytes(size,offset(ofs));
      strTable[index] = str;
      ofs = ofs + size;
    }
    /**
     * ofs now indicates Package Name Index
     * package_name_index type u2(2 bytes)
     * class count
     */
    pkgNameIndexOffset = ofs;
    classCountOffset = ofs + 2;

    /**
     * class offset
     * offset to classes field
     */
    classOffset = classCountOffset + 2;
  }

  void verify() throws VerifierError {
    // The offsets of the package name, class count and class records are only known after the
    // string table is read.
    readDebugComponent();

    String pkgname = getStringAt(u2(pkgNameIndexOffset));
    // The package name is compared only when the header carries one.
    if(((Cap.Header.hasName)) && (!pkgname.equals(Cap.Header.getPackageName())))
      throw new VerifierError("DebugComponent.1");

    int classcount = getClassCount();
    /*
     * Check to see the number of classes defined in the Debug component is
     * same as the number of classes defined in the CAP file
     */
    if(classcount != Cap.Descriptor.classCount())
      throw new VerifierError("DebugComponent.3");

    // The class count was checked against the Descriptor component above, so exactly that many
    // records are read here.
    for(int classindex = 0; classindex < classcount; classindex++) {
      ClassDebugInfo cdbinfo = new ClassDebugInfo(offset(classOffset));
      cdbinfo.verify();
      // Each class record has a variable length, so the next record starts only after this one has
      // been verified and its size is known; classOffset is advanced in place and ends at the
      // component end.
      classOffset += cdbinfo.getClassDebugInfoSize();
    }

    // After the last class record the component must be fully consumed; trailing bytes are
    // rejected.
    if(!(offset(classOffset).atComponentEnd())) {
      throw new VerifierError("DebugComponent.4");
    }
  }

  class ClassDebugInfo extends Safeptr {
    private final static int NAME_INDEX_OFFSET = 0;        // u2
    private final static int ACCESS_FLAG_OFFSET = 2;       // u2
    private final static int LOCATION_OFFSET = 4;          // u2
    private final static int SUPER_CLASS_NAME_INDEX_OFFSET = 6;    // u2
    private final static int SOURCE_FILE_INDEX_OFFSET = 8;         // u2
    private final static int INTERFACE_COUNT_OFFSET = 10;           // u1
    private final static int FIELD_COUNT_OFFSET = 11;              // u2
    private final static int METHOD_COUNT_OFFSET = 13;             // u2
    private final static int validClassFlags =
                                  DB_ACC_PUBLIC | DB_ACC_FINAL | DB_ACC_REMOTE | DB_ACC_INTERFACE
                                  | DB_ACC_ABSTRACT | DB_ACC_SHAREABLE;

    private ClassDescriptor cdesc;
    private String className;
    int classDebugInfoSize = 0;
    /**
     * Interface names, field records and method records follow the fixed 15-byte header in that
     * order, and infoOffset walks through them.
     */
    int infoOffset = METHOD_COUNT_OFFSET + 2;


    ClassDebugInfo(Safeptr saddr) {
      super(saddr);
    }

    void verify() {
      // Reset before anything else so a failure partway through never leaves the previous class's
      // export entry in place for field and method checks.
      exportedClass = null;
      int flags;
      /*
       * check for valid name index
       */
      className = getStringAt(u2(NAME_INDEX_OFFSET));
      if(!EfNames.validClassName(className))
        throw new VerifierError("DebugComponent.5",className);

      /*
       * check for valid flags
       */
      flags = u2(ACCESS_FLAG_OFFSET);
      if((flags & ~(validClassFlags)) != 0)
        throw new VerifierError("DebugComponent.6",className);

      /*
       * check class info location
       */
      int cinfoOfs =  u2(LOCATION_OFFSET);
      ClassInfo cinfo ;
      try {
        // Any failure resolving the location is reported as a debug component error naming this
        // class.
        cinfo= Cap.Class.infoOfs(cinfoOfs);
      } catch (VerifierError re) {
        throw new VerifierError("DebugComponent.47",className);
      }

      /*
       * check if flags of this class as defined in
       * container class_info and the flags defined in
       * debug component are same
       */
      boolean isShareable1 =
            (flags & DB_ACC_SHAREABLE) != 0;
      boolean isShareable2 =
            (cinfo.flags() & Cap.ACC_SHAREABLE) != 0;


      if (isShareable1 ^ isShareable2) {
        throw new VerifierError("DebugComponent.7", className);
      }

      boolean isRemote1 =
            (flags & DB_ACC_REMOTE) != 0;
      boolean isRemote2 =
            (cinfo.flags() & Cap.ACC_REMOTE) != 0;

      if (isRemote1 ^ isRemote2) {
        throw new VerifierError("DebugComponent.8", className);
      }

      boolean isInterface1 =
            (flags & DB_ACC_INTERFACE) != 0;
      boolean isInterface2 =
            (cinfo.flags() & Cap.ACC_INTERFACE) != 0;

      if (isInterface1 ^ isInterface2) {
        throw new VerifierError("DebugComponent.9", className);
      }

      /*
       * iterate to the cdesc which matches the same location
       */
      boolean foundItInCdTable = false;
      cdesc = Cap.Descriptor.firstClassDescriptor();

      // Walks the class descriptors in order until one refers to the same class_info offset; cdesc
      // is left on that descriptor for the field and method checks.
      for(int no=0;no < Cap.Descriptor.classCount();no++) {
        if(cdesc.thisClass() == cinfoOfs) {
          foundItInCdTable = true;
          break;
        } else {
          cdesc.next();
        }
      }

      /*
       * check if we found a matching class descriptor in the component
       */
      if(!foundItInCdTable) {
        throw new VerifierError("DebugComponent.12", className);
      }

      /**
       * check if this, is an abstract class
       * then the debug_component flags should also be abstract
       */
      boolean isAbstract1 = (flags & DB_ACC_ABSTRACT) != 0;
      boolean isAbstract2 = (cdesc.flags() & Cap.CF_ACC_ABSTRACT) != 0;

      if (isAbstract1 ^ isAbstract2) {
        throw new VerifierError("DebugComponent.49", className);
      }

      /*
       * check for public flag
       */
      if((flags & DB_ACC_PUBLIC) != (cdesc.flags() & Cap.CF_ACC_PUBLIC))
          throw new VerifierError("DebugComponent.10", className);

      /*
       * check for final flag
       */
      if((flags & DB_ACC_FINAL) != (cdesc.flags() & Cap.CF_ACC_FINAL))
          throw new VerifierError("DebugComponent.11", className);

      exportedClass = getExportedClass(cinfoOfs, cinfo.flags());

      /*
       *  if exportedClass is not null then compare the names of exportedClass
       *  and class_Name in component
       */
      if(exportedClass != null) {
        // Replaces the result of getExportedClass with the export entry for this location so its
        // name can be compared with the debug name.
        exportedClass = Classref.toExportClass(cinfoOfs);
        String exportFileClassName = exportedClass.thisName();
        if (!exportedClass.thisName().equals(className)) {
          throw new VerifierError("DebugComponent.48", className, exportFileClassName);
        }
      }


      /*
       * check for super class name index
       */
      String superName  = getStringAt(u2(SUPER_CLASS_NAME_INDEX_OFFSET));

      if(!EfNames.validClassName(superName))
          throw new VerifierError("DebugComponent.13",superName, className);

      // A class naming itself as its super class is rejected.
      if(superName.equals(className))
        throw new VerifierError("DebugComponent.50", className);


      boolean superCheckRequired = true;
      // Interfaces skip the super class comparison.
      if ((cinfo.flags() & Cap.ACC_INTERFACE) != 0)
        superCheckRequired = false;

      /*
       * we have basic class info and class descriptor
       * we need to check the super class and match it with class info
       */
      if (superCheckRequired) {
        int superid = cinfo.superclass();
        int superflags = 0;
        // An internal super class's flags come from its class_info; an external one keeps 0.
        if (!Classref.isExternal(superid)) {
          superflags = Cap.Class.infoOfs(superid).flags();
        }
        EfClass exportSuperClass = getExportedClass(superid, superflags);

        // No export entry for the super class means nothing to compare against.
        if ((exportSuperClass != null) && (!superName.equals(exportSuperClass.thisName()))) {
          throw new VerifierError("DebugComponent.62", className);
        }
      }

      /*
       * check for source file name index
       */
      String sourceName = getStringAt(u2(SOURCE_FILE_INDEX_OFFSET));

      if(!EfNames.validSrcFileName(sourceName))
        throw new VerifierError("DebugComponent.14", sourceName, className);

      /*
       *  check for interface count
       */
      int interfaceCount = u1(INTERFACE_COUNT_OFFSET);

      // The debug record must list exactly as many interfaces as the class_info; each name is only
      // checked for form.
      if(interfaceCount != cinfo.interfaceCount())
        throw new VerifierError("DebugComponent.15",className);

      for(int index1=0; index1 < interfaceCount; index1++) {
        String interfName  = getStringAt(u2(infoOffset));
        if(!EfNames.validClassName(interfName))
          throw new VerifierError("DebugComponent.16",interfName);
        infoOffset += 2;
      }

      /**
       * Public and protected fields of the exportedClass should be present in
       * debug component.
       * So maintain a Vector removing all the matching fields from it. After this
       * if vector size is greater than 0 then there are fields in exported class which
       * are not present in debug component.
       */
      Vector verifyExportedFields = null;


      /*
       * check for field count
       */
      int fieldCount = u2(FIELD_COUNT_OFFSET);
      // The debug record may list more fields than the class descriptor but never fewer.
      if(fieldCount < cdesc.fieldCount())
          throw new VerifierError("DebugComponent.17",className);

      if (exportedClass != null) {
        // Every exported field starts in this list and is removed when a debug field of the same
        // name is seen; anything left was exported but not described.
        verifyExportedFields = new Vector(exportedClass.fields.length);

        for(int i=0;i<exportedClass.fields.length;i++) {
          verifyExportedFields.addElement(exportedClass.fields[i]);
        }
      }

      /*
       * check for field debug info
       */
      for(int index2=0; index2 < fieldCount;index2++) {
        FieldDebugInfo fdbinfo = new FieldDebugInfo(offset(infoOffset));
        fdbinfo.verify();
        infoOffset += FieldDebugInfo.FIELD_DEBUG_INFO_SIZE;

        // remove each field found in the debug component
        if (verifyExportedFields != null) {
          EfField field = exportedClass.getFieldForName(fdbinfo.getFieldName());
          if (field != null) {
            verifyExportedFields.removeElement(field);
          }
        }
      }

      /**
       * At this point we should check that there are no fields of exportedClass
       * left in verifyExportedFields
       */
      if (verifyExportedFields != null) {
        if (verifyExportedFields.size() > 0) {
          EfField field = (EfField)verifyExportedFields.elementAt(0);
          throw new VerifierError("DebugComponent.17", field.name());
        }
      }



      /*
       * check for method count
       */
      int methodCount = u2(METHOD_COUNT_OFFSET);

      /**
       * check only if it is not an interface
       */
      if ((cinfo.flags() & Cap.ACC_INTERFACE) == 0) {
        // Interfaces have no method count check; all other classes must match the descriptor
        // exactly.
        if(methodCount != cdesc.methodCount())
          throw new VerifierError("DebugComponent.18",className);
      }

      /**
       * check for method info
       */
      for(int index3=0; index3 < methodCount;index3++) {
        MethodDebugInfo mdbinfo = new MethodDebugInfo(offset(infoOffset));
        mdbinfo.verify();
        infoOffset += mdbinfo.getTotalMethodInfoSize();
      }
      // infoOffset is relative to the start of this record, so its final value is the record's
      // total size in bytes.
      classDebugInfoSize = infoOffset;
    }

    int getClassDebugInfoSize() {
      return classDebugInfoSize;
    }

    /**
     * Returns the export file entry for a class only when it is exported: external classes always
     * resolve through Classref, internal ones must be public, must not carry token 0xff, and, in
     * an applet package, must be shareable interfaces by their class_info flags in iflag.
     */
    EfClass getExportedClass(int location, int iflag) {
      if (Classref.isExternal(location)) {
        return Classref.checkExternal(location);
      }

      ClassDescriptor otherClassDesc = Classref.checkInternal(location);

      // class cannot be defined with a token 0xff
      if (otherClassDesc.token() == 0xff) return null;

      int flags = otherClassDesc.flags();
      if ((flags & Cap.CF_ACC_PUBLIC) == Cap.CF_ACC_PUBLIC) {
        // now check for export flag
        boolean export = false;
        // Outside an applet package, every public class counts as exported.
        if ((Cap.Header.flags() & Cap.ACC_APPLET) == 0){
          export = true;
        } else {
          if ((iflag & Cap.ACC_SHAREABLE) != 0 &&
              (iflag & Cap.ACC_INTERFACE) != 0) {
            export = true;
          }
        }

        if (export){
          return Classref.toExportClass(location);
        }
      }

      return null;
    }

    private class FieldDebugInfo extends Safeptr {
      private static final int NAME_INDEX_OFFSET = 0;       // u2
      private static final int DESCRIPTOR_INDEX_OFFSET = 2; // u2
      private static final int ACCESS_FLAG_OFFSET = 4;      // u2
      private static final int CONTENTS_OFFSET = 6;         // u4
      /**
       * Field records are a fixed 10 bytes: three u2 values and a u4 contents word.
       */
      static final int FIELD_DEBUG_INFO_SIZE = CONTENTS_OFFSET + 4;
      private static final int validFieldFlags =
                                   DB_ACC_PUBLIC | DB_ACC_PROTECTED | DB_ACC_PRIVATE | DB_ACC_STATIC | DB_ACC_FINAL;


      FieldDebugInfo(Safeptr saddr) {
        super(saddr);
      }

      public String getFieldName() {
        return getStringAt(u2(NAME_INDEX_OFFSET));
      }

      public void verify() {
        String fDescriptor = null;
        int flags;
        FieldDescriptor fdesc = null;

        /*
         * check for name index
         */
        String fname = getStringAt(u2(NAME_INDEX_OFFSET));
        if(!EfNames.validFieldName(fname))
          throw new VerifierError("DebugComponent.19",fname,className);

        /*
         * check for descriptor index
         */
        fDescriptor = getStringAt(u2(DESCRIPTOR_INDEX_OFFSET));
        if(!EfNames.validFieldDescriptor(fDescriptor))
           throw new VerifierError("DebugComponent.20",fDescriptor,fname,className);

        /*
         * check for field flags
         */
        flags = u2(ACCESS_FLAG_OFFSET);
        if((flags & ~(validFieldFlags)) != 0)
           throw new VerifierError("DebugComponent.21",fname,className);

        // only one of public, protected and private may be set
        int accessCount = 0;
        if((flags & DB_ACC_PUBLIC) != 0)
          accessCount++;

        if((flags & DB_ACC_PROTECTED) != 0)
          accessCount++;

        if((flags & DB_ACC_PRIVATE) != 0)
          accessCount++;

        // More than one of public, protected and private is rejected; having none is allowed.
        if(accessCount > 1)
          throw new VerifierError("DebugComponent.22",fname, className);

        /**
         * check field content
         */
        int contents = s4(CONTENTS_OFFSET);

        // The meaning of contents depends on the flags: an instance token for non-static fields, a
        // static field location for static non-final fields and static final arrays, otherwise a
        // constant value.
        if((flags & DB_ACC_STATIC) == 0) {

          /**
           * non static field --> contents hold the instance field token
           */

          fdesc = cdesc.getFieldDescriptorForToken((contents & 0xFF),false);
          if(fdesc == null)
            throw new VerifierError("DebugComponent.24",fname,className);

          // Flags must equal the descriptor's flags exactly, not just overlap.
          if(fdesc.flags() != flags)
            throw new VerifierError("DebugComponent.23",fname,className);

           // First check the access
           if (exportedClass != null) {
             if (((fdesc.flags() & DB_ACC_PUBLIC) != 0) || ((fdesc.flags() & DB_ACC_PROTECTED) != 0)) {

               // Check to see whether this field is there in exportedClass
               int token = contents & 0x0FF;
               EfField field = exportedClass.getFieldForTokenAndFlag(token, false);
               if (field == null) {
                 throw new VerifierError("DebugComponent.54", token, className);
               }

               String exportName = field.name();
               String exportSig = field.sig();

               if (!fname.equals(exportName)) throw new VerifierError("DebugComponent.52", fname, className);
               if (!fDescriptor.equals(exportSig)) throw new VerifierError("DebugComponent.53", fname, className);
             }
           }


        } else if((((flags & DB_ACC_STATIC) != 0) && ((flags & DB_ACC_FINAL) == 0)) ||
                  (((flags & DB_ACC_STATIC) != 0) && ((flags & DB_ACC_FINAL) != 0) &&
                   ((fDescriptor.equals(BYTE_ARRAY_DESCRIPTOR))    ||
                    (fDescriptor.equals(SHORT_ARRAY_DESCRIPTOR))   ||
                    (fDescriptor.equals(INTEGER_ARRAY_DESCRIPTOR)) ||
                    (fDescriptor.equals(BOOLEAN_ARRAY_DESCRIPTOR))))) {

          /*
           * static field or static final array --> content should match
           * the location of the static field
           */
          fdesc = cdesc.getFieldDescriptorForLocation((contents & 0x0FFFF));
          if(fdesc == null) {
            throw new VerifierError("DebugComponent.25",fname,className);
          }

          if((fdesc.flags() != flags)) {
              throw new VerifierError("DebugComponent.23",fname,className);
          }

           if (exportedClass != null) {
             if (((fdesc.flags() & DB_ACC_PUBLIC) != 0) || ((fdesc.flags() & DB_ACC_PROTECTED) != 0)) {

               // Check to see whether this field is there in exportedClass
               EfField field = exportedClass.getFieldForName(fname);
               if (field == null) {
                 throw new VerifierError("DebugComponent.55", fname, className);
               }

               String exportSig = field.sig();

               if (!fDescriptor.equals(exportSig)) throw new VerifierError("DebugComponent.53", fname, className);
               FieldDescriptor debugDesc = cdesc.getFieldDescriptorForToken(field.token, true);
               // The exported token must lead to the same descriptor that the location found.
               if (debugDesc == null || !debugDesc.equals(fdesc)) throw new VerifierError("DebugComponent.25", fname, className);
             }
           }


         } else {
          // Static final fields of non-array type hold their constant value in contents.
          verifyConstantValue(fDescriptor, contents, fname);
        } // else processing for static final primitive fields
      }

      void verifyConstantValue(String fDescriptor, int contents, String fname) {
        int min = 0;
        int max = 0;

        if(fDescriptor.equals("Z")) { // check the value limits
          min = 0;
          max = 1;
        } else if(fDescriptor.equals("B")) {
          min = Byte.MIN_VALUE;
          max = Byte.MAX_VALUE;
        } else if(fDescriptor.equals("S")) {
          min = Short.MIN_VALUE;
          max = Short.MAX_VALUE;
        } else if(fDescriptor.equals("I")) {
          min = Integer.MIN_VALUE;
            max = Integer.MAX_VALUE;
        } else {
            throw new VerifierError("DebugComponent.20",fDescriptor,fname,className);
        }
        if ((contents >= min) && (contents <= max)) return;

        throw new VerifierError("DebugComponent.56", contents, fname, className);
      }
    }


    private class MethodDebugInfo extends Safeptr {

      private final static int METHOD_HEADER_SIZE = 2;
      private final static int EXTENDED_METHOD_HEADER_SIZE = 4;
      private final static int NAME_INDEX_OFFSET = 0;           // u2
      private final static int DESCRIPTOR_INDEX_OFFSET = 2;     // u2
      private final static int ACCESS_FLAG_OFFSET = 4;          // u2
      private final static int LOCATION_OFFSET = 6;              // u2
      private final static int HEADER_SIZE_OFFSET = 8;          // u1
      private final static int BODY_SIZE_OFFSET = 9;            // u2
      private final static int VARIABLE_COUNT_OFFSET = 11;      // u2
      private final static int LINE_COUNT_OFFSET = 13;          // u2
      /**
       * The fixed part of a method record is 15 bytes; variable records (9 bytes each) and then
       * line records (6 bytes each) follow it.
       */
      private int infoOffset = LINE_COUNT_OFFSET + 2;
      private final static int validMethodFlags = DB_ACC_PUBLIC                      | //0x0001
                                                  DB_ACC_PRIVATE                     | //0x0002
                                                  DB_ACC_PROTECTED                   | //0x0004
                                                  DB_ACC_STATIC                      | //0x0008
                                                  DB_ACC_FINAL                       | //0x0010
                                                  DB_ACC_NATIVE                      | //0x0100
                                                  DB_ACC_ABSTRACT; //0x0400
      int totalInfoSize; // size of variableinfo + lineinfo + methodinfo(header info)

      private String methodName;
      private MethodDescriptor md;
      private MethodInfo methodInfo;
      int methodBodySize;

      MethodDebugInfo(Safeptr saddr) {
        super(saddr);
      }

      public void verify() {
        String  descriptorName;
        int headerSize;
        int flags;
        int locationOffset;
        int varCount;
        int maxLocals = 0;
        /*
         * check for method name index
         */
        methodName  = getStringAt(u2(NAME_INDEX_OFFSET));
        if(!EfNames.validMethodName(methodName))
          throw new VerifierError("DebugComponent.26",methodName, className);

        /*
         * check for method descriptor index
         */
        descriptorName = getStringAt(u2(DESCRIPTOR_INDEX_OFFSET));
        if(!EfNames.validMethodDescriptor(descriptorName))
           throw new VerifierError("DebugComponent.27",methodName, className);

        /*
         * check for method flags
         */
        flags = u2(ACCESS_FLAG_OFFSET);
        if((flags & ~(validMethodFlags)) != 0)
           throw new VerifierError("DebugComponent.28",methodName, className);

        /*
         * check for native flag
         */
        if((flags & DB_ACC_NATIVE) != 0)
          throw new VerifierError("DebugComponent.29",methodName, className);

        /*
         * check for location offset
         */
        locationOffset = u2(LOCATION_OFFSET);

        /**
         * if location_offset == 0 then it should be a abstract method
         */
        if(locationOffset == 0) {
          if((flags & DB_ACC_ABSTRACT) == 0)
            throw new VerifierError("DebugComponent.30",methodName, className);

          int accessCount = 0;
          if((flags & DB_ACC_PRIVATE) != 0) accessCount++;
          if((flags & DB_ACC_PROTECTED) != 0) accessCount++;
          if((flags & DB_ACC_PUBLIC) != 0) accessCount++;

          // only one of the above three may be set
          if(accessCount > 1) {
            throw new VerifierError("DebugComponent.31",methodName, className);
          }
        } else {
          if((flags & DB_ACC_ABSTRACT) != 0)
            throw new VerifierError("DebugComponent.32",methodName, className);

          // Non-abstract methods must have a descriptor at this location; md and methodInfo are
          // used later by the header, body size and variable checks.
          md = cdesc.getMethodDescriptorForLocation(locationOffset);
          if (md == null)
            throw new VerifierError("DebugComponent.34",methodName, className);

          methodInfo = Cap.Method.methodInfo(locationOffset);
          boolean errcond = ((flags & DB_ACC_PUBLIC)    != (md.flags() & Cap.MF_ACC_PUBLIC))    ||
                            ((flags & DB_ACC_PRIVATE)   != (md.flags() & Cap.MF_ACC_PRIVATE))   ||
                            ((flags & DB_ACC_PROTECTED) != (md.flags() & Cap.MF_ACC_PROTECTED)) ||
                            ((flags & DB_ACC_STATIC)    != (md.flags() & Cap.MF_ACC_STATIC))    ||
                            ((flags & DB_ACC_FINAL)     != (md.flags() & Cap.MF_ACC_FINAL));
          if (errcond) {
            throw new VerifierError("DebugComponent.33",methodName, className);
          }

          // Now check for the method name and descriptor in the export file.
          if (exportedClass != null) {
            if ((((md.flags() & Cap.MF_ACC_PUBLIC) != 0) ||
                 ((md.flags() & Cap.MF_ACC_PROTECTED) != 0)) &&
                ((flags & DB_ACC_NATIVE) == 0)) {

              // Check to see whether this method is there in exportedClass
              EfMethod method = exportedClass.getMethodForNameAndSig(methodName, descriptorName);
              if (method == null) {
                throw new VerifierError("DebugComponent.58", methodName, descriptorName, className);
              }

              boolean isStatic = (flags & DB_ACC_STATIC) != 0;
              boolean isSpecial = methodName.equals("<init>");
              MethodDescriptor md2 = cdesc.getMethodDescriptorForToken(method.token, isStatic, isSpecial);

              // The exported method's token must resolve to the same code location as this debug
              // record.
              if (md2 == null || md2.methodOffset() != locationOffset) {
                throw new VerifierError("DebugComponent.57", methodName, className);
              }
            }
          }

          if((md.flags() & Cap.MF_ACC_ABSTRACT) != 0) {
            throw new VerifierError("DebugComponent.33",methodName, className);
          }
        } // if - else

        /*
         * check for header size
         */
        headerSize = u1(HEADER_SIZE_OFFSET);

        /*
         *  Check if header size is zero then it has to be an abstract method
         */
        if(headerSize == 0) {
          if((flags & DB_ACC_ABSTRACT) == 0)
            throw new VerifierError("DebugComponent.35",methodName, className);
        } else {// Non-zero header size.
          if((flags & DB_ACC_ABSTRACT) != 0)
            throw new VerifierError("DebugComponent.36",methodName, className);

          // extended method header flag
          if((methodInfo.flags() & Cap.ACC_EXTENDED) != 0) {
            if(headerSize != EXTENDED_METHOD_HEADER_SIZE)
              throw new VerifierError("DebugComponent.35",methodName, className);
            maxLocals = methodInfo.maxLocalsExtended();
          } else {
            if(headerSize != METHOD_HEADER_SIZE)
              throw new VerifierError("DebugComponent.35",methodName, className);
            maxLocals = methodInfo.maxLocalsCompact();
          }
        } // method size

        /*
         * check for method body size
         */
        methodBodySize = u2(BODY_SIZE_OFFSET);

        if(methodBodySize == 0) {
          if((flags & DB_ACC_ABSTRACT) == 0)
            throw new VerifierError("DebugComponent.37",methodName, className);
        }
        else {
          if((flags & DB_ACC_ABSTRACT) != 0)
            throw new VerifierError("DebugComponent.37",methodName, className);

          // The body size must equal the descriptor's bytecode count exactly.
          if(methodBodySize != md.bytecodeCount())
            throw new VerifierError("DebugComponent.38",methodName, className);
        }


        /*************** VERIFY VARIABLE INFO ********************/
        /*
         * check for variable count
         */
        varCount = u2(VARIABLE_COUNT_OFFSET);

        /**
         * check if method is abstract and has any variable info
         */
        if(((flags & DB_ACC_ABSTRACT) != 0) && (varCount > 0))
          throw new VerifierError("DebugComponent.39",methodName, className);

        /**
         * get var info
         */
        int countFullLocals = 0; // This will now count the actual number of locals.
        Vector varInfoVector = new Vector();
        for(int index1=0; index1 < varCount; index1++) {
          VariableInfo varinfo = new VariableInfo(offset(infoOffset));
          varinfo.verify();

          varInfoVector.add(varinfo);

          String varDesc = varinfo.getVariableDescriptor();
          if (varDesc.equals("I")) {
            countFullLocals  += 2; // Int takes two slots
          } else {
            // Every descriptor other than "I" is counted as one local slot, "I" as two, so a
            // method with one int and two shorts gives 4.
            countFullLocals++;
          }

          int varInfoIncrement = varinfo.getVarInfoSize();
          infoOffset += varInfoIncrement;
        }
        // Check for full number of local variables
        if ((flags & DB_ACC_ABSTRACT) == 0) {
          // Non-abstract methods must describe at least as many local slots as the method header
          // declares; maxLocals stays 0 for abstract methods, so this check only applies when a
          // header was read.
          if (countFullLocals < maxLocals) {
            throw new VerifierError("DebugComponent.63", methodName, className);
          }
        }

        // Check that no two variables in the same slot have overlapping scopes
        for (int i = 0; i < varInfoVector.size(); i++) {
          VariableInfo varinfo = (VariableInfo) varInfoVector.elementAt(i);

          // Both orderings of each pair are visited, so the pair test only has to detect one entry
          // starting within the other.
          for (int j = 0; j < varInfoVector.size(); j++) {
            if (i == j) continue;
            VariableInfo varinfo2 = (VariableInfo) varInfoVector.elementAt(j);
            if (varinfo.getVariableIndex() == varinfo2.getVariableIndex()) {
              // Two entries with the same slot overlap when either one starts inside the other's
              // range; the end is one past the last offset, so scopes that merely touch (one ends
              // at 10, the next starts at 10) do not overlap.
              if ((varinfo.getVariableScopeStart() <= varinfo2.getVariableScopeStart()
                   && varinfo.getVariableScopeEnd() > varinfo2.getVariableScopeStart())
                  || (varinfo2.getVariableScopeStart() <= varinfo.getVariableScopeStart()
                      && varinfo2.getVariableScopeEnd() > varinfo.getVariableScopeStart())) {
                throw new VerifierError("DebugComponent.61", methodName, className);
              }
            }
          }
        }


        /*************** VERIFY LINE INFO ********************/

        /**
         * check for line count
         */
        int lineCount = u2(LINE_COUNT_OFFSET);

        /*
         * check if method is abstract and has any line info
         */
        if(((flags & DB_ACC_ABSTRACT) != 0) && (lineCount > 0))
          throw new VerifierError("DebugComponent.40",methodName, className);

        /**
         * get line info
         */
        for(int index2=0; index2 < lineCount; index2++) {
          LineInfo linfo = new LineInfo(offset(infoOffset));
          linfo.verify();
          int lineInfoIncrement = linfo.getLineInfoSize();
          infoOffset += lineInfoIncrement;
        }
        // infoOffset started at 15 and has walked past every variable and line record, so it
        // equals the full size of this method record.
        totalInfoSize = infoOffset;
      }
      public int getTotalMethodInfoSize() {
        return totalInfoSize;
      }

      private class LineInfo extends Safeptr {
        private static final int LINE_START_PC_OFFSET = 0;                    // u2
        private static final int LINE_END_PC_OFFSET = 2;                      // u2
        private static final int SOURCE_LINE = 4;                             // u2
        static final int lineInfoSize = SOURCE_LINE + 2;

        LineInfo(Safeptr saddr) {
          super(saddr);
        }
        public void verify() {
          /*
           * check for line start pc
           */
          int startPC = u2(LINE_START_PC_OFFSET);
          // Line ranges are inclusive, so both start and end must be valid offsets below the body
          // size and end may not precede start.
          if(startPC >= methodBodySize)
            throw new VerifierError("DebugComponent.45",methodName,className);

          /*
           * check for line end pc
           */
          int endPC = u2(LINE_END_PC_OFFSET);
          if((endPC >= methodBodySize) || (endPC < startPC))
            throw new VerifierError("DebugComponent.46",methodName,className);

          // The source line is read only so that a record running past the component end is
          // rejected.
          u2(SOURCE_LINE);
        }

        int getLineInfoSize() {
          return lineInfoSize;
        }

      }


      private class VariableInfo extends Safeptr {

        private static final int VAR_INDEX_OFFSET = 0;                        // u1
        private static final int VAR_NAME_INDEX_OFFSET = 1;                   // u2
        private static final int VAR_DESCRIPTOR_INDEX_OFFSET = 3;             // u2
        private static final int VAR_START_PC_OFFSET = 5;                     // u2
        private static final int VAR_SCOPE_LENGTH_OFFSET = 7;                   // u2
        final static int varInfoSize = VAR_SCOPE_LENGTH_OFFSET + 2;

        VariableInfo(Safeptr saddr) {
          super(saddr);
        }

        int getVariableIndex() {
          return u1(VAR_INDEX_OFFSET);
        }

        String getVariableDescriptor() {
          int variableDescriptorIndex = u2(VAR_DESCRIPTOR_INDEX_OFFSET);
          return getStringAt(variableDescriptorIndex);
        }

        int getVariableScopeStart() {
          return u2(VAR_START_PC_OFFSET);
        }

        /**
         * Scope end is start plus length, one past the last covered offset.
         */
        int getVariableScopeEnd() {
          return u2(VAR_START_PC_OFFSET) + u2(VAR_SCOPE_LENGTH_OFFSET);
        }

        public void verify() {

          String varname;
          int varIndex;

          /*
           * check for variable index
           */
          varIndex = u1(VAR_INDEX_OFFSET);


          /*
           * check for variable name index
           */
          int varNameIndex = u2(VAR_NAME_INDEX_OFFSET);

          varname = getStringAt(varNameIndex);
          // The name "this" is allowed even though it is not a valid field name.
          if(!(varname.equals("this")) && !EfNames.validFieldName(varname))
            throw new VerifierError("DebugComponent.41",varname,methodName,className);

          /*
           * check if variable index is within the scope
           */
          int maxIndex;
          // The slot index may be as high as max stack plus max locals plus argument count, taken
          // from the compact or extended header as flagged.
          if ((methodInfo.flags() & Cap.ACC_EXTENDED) == 0) {
            maxIndex = methodInfo.maxStackCompact() + methodInfo.maxLocalsCompact()
                       + methodInfo.numArgsCompact();
          } else {
            maxIndex = methodInfo.maxStackExtended() + methodInfo.maxLocalsExtended()
                       + methodInfo.numArgsExtended();
          }

          if ((varIndex > maxIndex) || (varIndex < 0)) {
            throw new VerifierError("DebugComponent.42", varname, methodName, className);
          }

          /*
           * check for variable descriptor index
           */
          String varDesc = getStringAt(u2(VAR_DESCRIPTOR_INDEX_OFFSET));
          if(!EfNames.validFieldDescriptor(varDesc))
            throw new VerifierError("DebugComponent.43",varname,methodName,className);

          /**
           * check for varStartPC and varScopeLength
           */
          int varStartPC = u2(VAR_START_PC_OFFSET);
          // Variable scopes are half-open: start must be inside the body, while start plus length
          // may equal the body size.
          if(varStartPC >= methodBodySize)
            throw new VerifierError("DebugComponent.44",varname,methodName,className);

          int varScopePC = u2(VAR_SCOPE_LENGTH_OFFSET);
          varScopePC = varStartPC + varScopePC;
          if(varScopePC > methodBodySize)
            throw new VerifierError("DebugComponent.44",varname,methodName,className);
        }

        public int getVarInfoSize() {
          return varInfoSize;
        }
      }
    }  // class MethodDebugInfo

  } // class ClassDebugInfo

}  // class DebugComponent
