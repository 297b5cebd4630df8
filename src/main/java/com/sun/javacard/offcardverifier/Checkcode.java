/*
 * Verifies one method of a CAP file. typecheck takes the limits from the compact or the extended
 * method header and checks the argument count against the method's type signature. It then decodes
 * the byte code into an array indexed by byte offset and runs three stages in order. staticCheck
 * walks each instruction and checks local indexes, branch and switch targets, return opcodes,
 * constant-pool tags and access rights. checkExnHandlers validates handler ranges and chains
 * handlers onto the instructions they cover; AbstrInterp.simulate then does type inference. Checks
 * report failure by throwing VerifierError with a message key.
 */
package com.sun.javacard.offcardverifier;

/** This class performs the static checks and type checking of a method's byte code. */
class Checkcode {

  static void typecheck(ClassDescriptor classDescr,
                        MethodDescriptor methodDescr,
                        MethodInfo info) {
    /* static checking and abstract interpretation for bytecodes */
    int maxStackCompact, numArgs, numLocals, countCompact;
    Safeptr bytecodeCompact;

    // The ACC_EXTENDED flag selects which header to read; both branches count the arguments inside
    // numLocals, so local slots run from 0 to args plus locals minus one.
    if ((info.flags() & Cap.ACC_EXTENDED) == 0) {
      maxStackCompact = info.maxStackCompact();
      numArgs = info.numArgsCompact();
      numLocals = info.numArgsCompact() + info.maxLocalsCompact();
      bytecodeCompact = info.bytecodeCompact();
    } else {
      maxStackCompact = info.maxStackExtended();
      numArgs = info.numArgsExtended();
      numLocals = info.numArgsExtended() + info.maxLocalsExtended();
      bytecodeCompact = info.bytecodeExtended();
    }

    countCompact = methodDescr.bytecodeCount();
    int exnHandlerIndex = methodDescr.exnHandlerIndex();
    int exnHandlerCount = methodDescr.exnHandlerCount();
    int flags = methodDescr.flags();
    Safeptr t = Cap.TypeDescr.at(methodDescr.type());
    TypeMethod methodType = TypeMethod.parseCap(t);

    // non-static methods take 'this' as an extra argument
    int n = methodType.args.length
            + ((flags & Cap.MF_ACC_STATIC) == 0 ? 1 : 0);
    // For example, a non-static method whose signature lists 2 arguments must declare numArgs 3,
    // since 'this' takes the extra slot; a static one must declare 2.
    if (numArgs != n)
      throw new VerifierError("Checkcode.1");

    // The limit applies to the total slot count, arguments included.
    if (numLocals > 255)
      throw new VerifierError("Checkcode.41");

    // code is indexed by byte offset relative to bytecodeCompact, as the offset arithmetic in
    // checkExnTarget and checkExnHandlers relies on.
    Instr[] code = Instr.instrsBetween(bytecodeCompact, countCompact);

    // staticCheck must pass before the handler checks and the simulation. checkExnHandlers fills
    // each covered instruction's handler field before code is handed to AbstrInterp.simulate.
    staticCheck(classDescr, code, numLocals, methodType, flags);
    checkExnHandlers(bytecodeCompact, code,
                     exnHandlerIndex, exnHandlerCount);

    // Perform basic type inference:
    TypeClass selftype = null;
    // selftype stays null for static methods, while mytype below is always the class type, even
    // when the method is static.
    if ((flags & Cap.MF_ACC_STATIC) == 0)
      selftype = new TypeClass(classDescr.thisClass());
    // Only methods with MF_ACC_INIT set get monitor checking in the simulation.
    boolean checkMonitors = (flags & Cap.MF_ACC_INIT) != 0;
    if (Verifier.printTrace) {
      System.out.println("** Verifying method " + info.toString());
    }
    TypeClass mytype = new TypeClass(classDescr.thisClass());
    AbstrInterp.simulate(code, maxStackCompact, numLocals, methodType, selftype, checkMonitors, mytype);
  }

  private static void staticCheck(ClassDescriptor classDescr,
                                  Instr[] code,
                                  int numLocals,
                                  TypeMethod methodType,
                                  int flags) {
    // Static checks does not use the 'maxStack' property, since this is
    // better checked by the more precise byte code verification which
    // is also performed later

    int ofs, k;
    Instr instr;
    InstrTableSwitch tswitch;
    InstrLookupSwitch lswitch;
    // The loop advances by each instruction's length, so it visits only instruction starts;
    // offsets that are skipped are the ones checkBranchTarget finds null.
    for (ofs = 0; ofs < code.length; ofs += instr.length()) {
      try {
        // instruction at ofs:
        instr = code[ofs];

        // Opcodes flagged in Instr.instrInt call Cap.Header.useInts.
        if (Instr.instrInt[instr.opcode]) {
          Cap.Header.useInts();
        }

        // Check for ok local var loads and stores
        switch (instr.opcode) {
          // single-slot local variable accesses
          case 21: case 22: case 24: case 25: case 26: case 27:
          case 28: case 29: case 30: case 31: case 40: case 41:
          case 43: case 44: case 45: case 46: case 47: case 48:
          case 49: case 50: case 89: case 114: case 150:
            // A single slot needs arg below numLocals: with numLocals 4, arg 3 passes and arg 4
            // fails.
            if (instr.arg >= numLocals)
              throw new VerifierError("Checkcode.3",
                                      instr.arg);
            break;
          // two-slot local variable accesses
          case 23: case 32: case 33: case 34: case 35: case 42:
          case 51: case 52: case 53: case 54: case 90: case 151:
            // A two-slot access uses arg and arg + 1, so with numLocals 4 arg 2 passes but arg 3
            // fails.
            if (instr.arg + 1 >= numLocals)
              throw new VerifierError("Checkcode.4",
                                      instr.arg);
            break;
          case 63:
            int type = instr.arg;
            int len = instr.arg2;
            // type must lie in 1..maxType, and a nonzero len must lie in type..type+maxType.
            // Without int support maxType is 2, so type 2 with len 3 passes, len 5 fails, and len
            // 0 always passes for a valid type.
            int maxType = (Cap.Header.supportInts ? 4 : 2);
            if (type < 1 || type > maxType
                    || (len != 0 && (len < type || len > type + maxType))) {
              throw new VerifierError("Checkcode.5",
                      type, len);
            }
            break;
          case 64:
            type = instr.arg;
            int ndims = instr.arg2;
            // Both type and ndims must lie in 1..maxType, which is 1 or 2 depending on int
            // support.
            maxType = (Cap.Header.supportInts ? 2 : 1);
            if (type < 1 || type > maxType
                    || ndims < 1 || ndims > maxType) {
              throw new VerifierError("Checkcode.6",
                      type, ndims);
            }
            break;
          // Check that branches jump to instr starts
          case 96: case 97: case 98: case 99: case 100: case 101:
          case 102: case 103: case 104: case 105: case 106: case 107:
          case 108: case 109: case 110: case 111: case 112: case 113:
          case 152: case 153: case 154: case 155: case 156: case 157:
          case 158: case 159: case 160: case 161: case 162: case 163:
          case 164: case 165: case 166: case 167: case 168:
            checkBranchTarget(code, ofs, instr.arg);
            break;
          // table switches
          case 115: case 116:
            tswitch = (InstrTableSwitch)instr;
            // The range must be non-empty and hold at most 65536 entries: low 0 and high 65535
            // passes, high 65536 fails. The default target and every entry in offsets are then
            // checked.
            if (tswitch.high < tswitch.low || tswitch.high - tswitch.low >= 65536)
              throw new VerifierError("Checkcode.7");
            checkBranchTarget(code, ofs, tswitch.dfl);
            for (k = 0; k < tswitch.offsets.length; k++)
              checkBranchTarget(code, ofs, tswitch.offsets[k]);
            break;
          // lookup switches
          case 117: case 118:
            lswitch = (InstrLookupSwitch)instr;
            if (lswitch.ncases >= 65536)
              throw new VerifierError("Checkcode.8");
            checkBranchTarget(code, ofs, lswitch.dfl);
            for (k = 0; k < lswitch.ncases; k++)
              checkBranchTarget(code, ofs, lswitch.offsets[k]);
            // Keys must be strictly ascending, which also rejects duplicates: keys 1, 5, 5 fail at
            // k = 2.
            for (k = 1; k < lswitch.ncases; k++) {
              if (!(lswitch.keys[k-1] < lswitch.keys[k]))
                throw new VerifierError("Checkcode.37");
            }
            break;
          // Check that areturn matches the return type
          case 119:
            // The result type must be a class or an array type; a primitive or void result is
            // rejected.
            if (!(methodType.res instanceof TypeClass)
                  && !(methodType.res instanceof TypeArray))
              throw new VerifierError("Checkcode.9",
                                      methodType.res);
            break;
          case 120:
            // Case 120 accepts only short, byte or boolean results; 121 needs int and 122 needs
            // void.
            if (!methodType.res.equals(Type.Short)
                  && !methodType.res.equals(Type.Byte)
                  && !methodType.res.equals(Type.Boolean))
              throw new VerifierError("Checkcode.10",
                                      methodType.res);
            break;
          case 121:
            if (!methodType.res.equals(Type.Int))
              throw new VerifierError("Checkcode.11",
                                      methodType.res);
            break;
          case 122:
            if (!methodType.res.equals(Type.Void))
              throw new VerifierError("Checkcode.12",
                                      methodType.res);
            break;
          // static field accesses; 127..130 are stores
          case 123: case 124: case 125: case 126:
          case 127: case 128: case 129: case 130:
          {
            int fieldtok = instr.arg;
            int type2 = instr.opcode - 123;
            // Subtracting the group's first opcode and masking with 3 maps loads and stores alike
            // onto 0..3. For example, opcode 129 gives 6 & 3 = 2, which staticCheckFieldref checks
            // against a short field.
            type2 = type2 & 0x03;  // position within the a/b/s/i group
            // checkCpoolIndex rejects an out-of-range index first, so the tag test and the lookups
            // after it only see existing entries.
            if (checkCpoolIndex(fieldtok) != Cap.CONSTANT_StaticFieldref)
              throw new VerifierError("Checkcode.22");
            staticCheckFieldref(fieldtok, type2);
            // forStore is true only for the store half of the group, which is where the
            // final-field rule applies.
            checkAccessStaticField(classDescr, fieldtok,
              instr.opcode == 127
              || instr.opcode == 128
              || instr.opcode == 129
              || instr.opcode == 130);
            break;
          }
          // instance field accesses; 135..138 are stores
          case 131: case 132: case 133: case 134:
          case 135: case 136: case 137: case 138:
          {
            int fieldtok = instr.arg;
            int type2 = instr.opcode - 131;
            type2 = type2 & 0x03;  // position within the a/b/s/i group
            if (checkCpoolIndex(fieldtok) != Cap.CONSTANT_InstanceFieldref)
              throw new VerifierError("Checkcode.23");
            staticCheckFieldref(fieldtok, type2);
            checkAccessInstanceField(classDescr, fieldtok,
              instr.opcode == 135
              || instr.opcode == 136
              || instr.opcode == 137
              || instr.opcode == 138);
            break;
          }
          case 139:
            if (checkCpoolIndex(instr.arg) != Cap.CONSTANT_VirtualMethodref)
              throw new VerifierError("Checkcode.13");
            checkAccessVirtualMethod(classDescr, instr.arg);
            break;
          case 140:
            {
              // Case 140 accepts a super method ref or a private method ref. The private one is
              // resolved through the same path as a static method, since both are static-style
              // refs.
              int tag = checkCpoolIndex(instr.arg);
              switch (tag) {
                case Cap.CONSTANT_SuperMethodref:
                  checkAccessSuperMethod(classDescr, instr.arg);
                  break;
                case Cap.CONSTANT_PrivateMethodref:
                  checkAccessStaticMethod(classDescr, instr.arg);
                  break;
                default:
                  throw new VerifierError("Checkcode.14");
              }
            }
            break;
          case 141:
            if (checkCpoolIndex(instr.arg) != Cap.CONSTANT_StaticMethodref)
              throw new VerifierError("Checkcode.15");
            checkAccessStaticMethod(classDescr, instr.arg);
            break;
          case 142:
            if (checkCpoolIndex(instr.arg) != Cap.CONSTANT_Classref)
              throw new VerifierError("Checkcode.16");
            checkAccessClassref(classDescr, instr.arg);
            break;
          case 143:
          case 145:
            if (checkCpoolIndex(instr.arg) != Cap.CONSTANT_Classref)
              throw new VerifierError("Checkcode.17");
            checkAccessClassref(classDescr, instr.arg);
            break;
          case 144:
            type = instr.arg;
            // Only values 10 to 13 are accepted, and 13 also calls Cap.Header.useInts.
            if (!(type>=10 && type<=13))
              throw new VerifierError("Checkcode.18",
                                      type);
            if (type==13){
              Cap.Header.useInts();
            }
            break;
          case 148:
          case 149:
            type = instr.arg;
            // Types 0 and 14 need arg2 to name an accessible Classref, types 10 to 13 need arg2 to
            // be 0, and anything else is rejected.
            if (!(type==0 || (type>=10 && type<=14))) {
              throw new VerifierError("Checkcode.19");
            }
            if (type==0 || type==14) {
              if (checkCpoolIndex(instr.arg2) != Cap.CONSTANT_Classref)
                throw new VerifierError("Checkcode.20");
              checkAccessClassref(classDescr, instr.arg2);
            } else if (instr.arg2 != 0)
              throw new VerifierError("Checkcode.21");
            if (type==13){
              Cap.Header.useInts();
            }
            break;
          // wide instance field accesses; 177..180 are stores
          case 169: case 170: case 171: case 172:
          case 177: case 178: case 179: case 180:
          {
            int fieldtok = instr.arg;
            int type2 = instr.opcode - 169;
            type2 = type2 & 0x03;  // position within the a/b/s/i group
            if (checkCpoolIndex(fieldtok) != Cap.CONSTANT_InstanceFieldref)
              throw new VerifierError("Checkcode.24");
            staticCheckFieldref(fieldtok, type2);
            checkAccessInstanceField(classDescr, fieldtok,
              instr.opcode == 177
              || instr.opcode == 178
              || instr.opcode == 179
              || instr.opcode == 180);
            break;
          }
          // field accesses on 'this', not allowed in static methods; 181..184 are stores
          case 173: case 174: case 175: case 176:
          case 181: case 182: case 183: case 184:
          {
            // A static method has no 'this' to address.
            if ((flags & Cap.MF_ACC_STATIC) != 0)
              throw new VerifierError("Checkcode.40");
            int fieldtok = instr.arg;
            int type2 = instr.opcode - 173;
            type2 = type2 & 0x03;  // position within the a/b/s/i group
            if (checkCpoolIndex(fieldtok) != Cap.CONSTANT_InstanceFieldref)
              throw new VerifierError("Checkcode.26");
            staticCheckFieldref(fieldtok, type2);
            checkAccessInstanceField(classDescr, fieldtok,
              instr.opcode == 181
              || instr.opcode == 182
              || instr.opcode == 183
              || instr.opcode == 184);
            break;
          }
        }
      } catch(VerifierError e) {
        // Every check error inside the loop is rethrown with the offset of the instruction that
        // caused it.
        throw new VerifierError("Checkcode.27", ofs,
                                e.getMessage());
      }
    }
    // Here ofs is past the end only when the last instruction's length runs over the code: in 10
    // bytes of code, an instruction at 8 of length 3 leaves ofs at 11.
    if (ofs != code.length){
      throw new VerifierError("Checkcode.28");
    }
  }

  private static void checkExnHandlers(Safeptr bytecode,
                                       Instr[] code,
                                       int exnHandlerIndex,
                                       int totalExnHandlerCount) {
    /* checks for exception handlers */
    for (int i = 0; i < totalExnHandlerCount; i++) {
      // This method's handlers are a contiguous slice of the global handler table, starting at
      // exnHandlerIndex.
      ExnHandlerInfo e = Cap.Method.exceptionHandler(exnHandlerIndex + i);
      Safeptr startPtr = Cap.Method.methodCode(e.startOffset());
      checkExnTarget(code, bytecode, startPtr);
      Safeptr endPtr = Cap.Method.methodCode(e.endOffset());
      // The end offset is exclusive, so it may equal the first byte after the code and is then not
      // checked as an instruction start. With 20 bytes of code at offset 100, an end offset of 120
      // passes unchecked.
      if (endPtr.ofs != bytecode.ofs + code.length) {
        checkExnTarget(code, bytecode, endPtr);
      }
      Safeptr handlerPtr = Cap.Method.methodCode(e.handlerOffset());
      checkExnTarget(code, bytecode, handlerPtr);
      int catchTypeIdx = e.catchType();
      // A catch type index of 0 is handled below as catching Throwable. It is rejected here when
      // constant-pool entry 0 is itself a Classref that is a subclass of Throwable.
      if (catchTypeIdx == 0) {
        if ((checkCpoolIndex(0) == Cap.CONSTANT_Classref)
              && (Classref.isSubclass(Cap.ConstantPool.entry(0).classRef(),
                        Classref.Throwable)))
          throw new VerifierError("Checkcode.43", exnHandlerIndex + i);
      } else if (checkCpoolIndex(catchTypeIdx) != Cap.CONSTANT_Classref)
        throw new VerifierError("Checkcode.29",
                                catchTypeIdx, e);
      else if (!(Classref.isSubclass(Cap.ConstantPool.entry(catchTypeIdx).classRef(),
                                     Classref.Throwable)))
        throw new VerifierError("Checkcode.38", exnHandlerIndex + i);

      int catchType;
      if (catchTypeIdx != 0)
        catchType = Cap.ConstantPool.entry(catchTypeIdx).classRef();
      else
        catchType = Classref.Throwable;
      // update exception handler chain in instructions:
      for (int ofs = startPtr.ofs; ofs < endPtr.ofs; ofs++) {
        if (code[ofs - bytecode.ofs] != null) {
          code[ofs - bytecode.ofs].handler =
                                                   new ExnHandler(handlerPtr.ofs - bytecode.ofs,
                                                                  catchType,
                                                                  code[ofs - bytecode.ofs].handler);
        }
      }
    }
  }

  /**
   * arg is relative to the branching instruction: an instruction at 10 with arg -4 must land on an
   * instruction start at offset 6.
   */
  private static void checkBranchTarget(Instr[] code, int instrofs, int arg) {
    int oo = instrofs + arg;
    if (oo < 0 || oo >= code.length || code[oo] == null)
      throw new VerifierError("Checkcode.30", oo, instrofs);
  }

  private static void checkExnTarget(Instr[] code, Safeptr bytecode,
                                     Safeptr exnAddr) {
    int oo = exnAddr.ofs - bytecode.ofs;
    if (oo < 0 || oo >= code.length || code[oo] == null)
      throw new VerifierError("Checkcode.31", oo);
  }

  private static int checkCpoolIndex(int index) {
    // Only the upper bound is tested; the caller gets the entry's tag and compares it with the tag
    // it expects.
    if (index >= Cap.ConstantPool.count())
      throw new VerifierError("Checkcode.32", index);
    int t = Cap.ConstantPool.entry(index).tag();
    return t;
  }

  private static void staticCheckFieldref(int index, int type) {
    int descrAddr = Cap.TypeDescr.constantPoolType(index);
    Safeptr field = Cap.TypeDescr.at(descrAddr);
    // type is the 0..3 group position from staticCheck; any field type not listed for that
    // position leaves ok false.
    int tag = field.nibble(2);  // get the field's type out
    boolean ok = false;
    switch(type) {
      case 0:  // *_a
        // Reference fields accept an object reference and every array type.
        ok = (tag == Cap.TypeObjectref
                      || (tag >= Cap.TypeBoolarray
                          && tag <= Cap.TypeObjectrefarray));
        break;
      case 1:  // *_b
        ok = (tag == Cap.TypeBoolean || tag == Cap.TypeByte);
        break;
      case 2:  // *_s
        ok = (tag == Cap.TypeShort);
        break;
      case 3:  // *_i
        ok = (tag == Cap.TypeInt);
        break;
    }
    if (!ok) throw new VerifierError("Checkcode.33");
  }

  /**
   * flags is an access bitmask tested in order: public, private, protected, then package access
   * when none of these bits is set. If both the public and private bits are set, the public test
   * wins. Protected members pass within the package or from a subclass, and package members are
   * visible only when the class is not external.
   */
  private static void canAccess(int flags, int accessor, int accessedClass) {
    // public
    if ((flags & 1) != 0)
      return;
    // private
    if ((flags & 2) != 0) {
      if (accessor != accessedClass)
        throw new VerifierError("Checkcode.34",
                                accessedClass, accessor);
      return;
    }
    // protected
    if ((flags & 4) != 0) {
      if (!Classref.isExternal(accessedClass))
        return;
      if (Classref.isSubclass(accessor,accessedClass))
        return;
      throw new VerifierError("Checkcode.35",
                              accessedClass, accessor);
    }
    if (!Classref.isExternal(accessedClass))
      return;
    throw new VerifierError("Checkcode.36",
                            accessedClass, accessor);
  }

  private static void checkAccessClassref(ClassDescriptor classDescr,
                                          int index) {
    int classref = Cap.ConstantPool.entry(index).classRef();
    int flags = Classref.checkAndGetAccessFlags(classref);
    // Only the public bit is passed on, so a class is either public or handled as package access,
    // and a non-public external class is rejected.
    canAccess(flags & Cap.CF_ACC_PUBLIC,
              classDescr.thisClass(), classref);
  }

  private static void checkAccessInstanceField(ClassDescriptor classDescr,
                                               int index, boolean forStore) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(index);
    int classref = e.classRefVirtualRef();
    int token = e.tokenVirtualRef();
    FieldTypeAndFlags fieldVarType =
                                         Fieldref.findByToken(classref, token, false);
    int accessFlags = fieldVarType.flags;
    canAccess(accessFlags, classDescr.thisClass(), classref);
    // final fields may only be written from their own class
    if (forStore && (accessFlags & Cap.FF_ACC_FINAL) != 0)
      if (classDescr.thisClass() != classref) {
        // should also check that it is __this__ that is written in,
        // but this cannot be checked easily at this time
        throw new VerifierError("Checkcode.42");
      }


  }

  private static void checkAccessVirtualMethod(ClassDescriptor classDescr, int index) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(index);
    int classref = e.classRefVirtualRef();
    int token = e.tokenVirtualRef();
    int accessFlags = Methodref.findByToken(classref, token, false).flags;
    canAccess(accessFlags, classDescr.thisClass(), classref);
  }

  private static void checkAccessSuperMethod(ClassDescriptor classDescr, int index) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(index);
    int classref = e.classRefVirtualRef();
    // A super method ref must name the current class itself.
    if (classref != classDescr.thisClass())
      throw new VerifierError("Checkcode.44");
    int token = e.tokenVirtualRef();
    int accessFlags = Methodref.findByToken(classref, token, false).flags;
    canAccess(accessFlags, classDescr.thisClass(), classref);
  }

  private static void checkAccessStaticField(ClassDescriptor classDescr, int index, boolean forStore) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(index);
    int classref;
    int accessFlags;
    // External refs are resolved by class and token. Internal refs are resolved to the declaring
    // class and the field's own descriptor, which supplies the flags.
    if (e.isExternalStaticRef()) {
      classref = e.classStaticRef();
      int token = e.tokenStaticRef();
      accessFlags = Fieldref.findByToken(classref, token, true).flags;
    } else {
      ClassAndFieldDescriptor cl_f = Fieldref.findDescr(e.internalStaticRef());
      classref = cl_f.classDescr.thisClass();
      accessFlags = cl_f.fieldDescr.flags();
    }
    canAccess(accessFlags, classDescr.thisClass(), classref);
    // final static fields may not be written
    if (forStore && (accessFlags & Cap.FF_ACC_FINAL) != 0)
      throw new VerifierError("Checkcode.39");
  }

  private static void checkAccessStaticMethod(ClassDescriptor classDescr,
                                              int index) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(index);
    int classref;
    int accessFlags;
    if (e.isExternalStaticRef()) {
      classref = e.classStaticRef();
      int token = e.tokenStaticRef();
      accessFlags = Methodref.findByToken(classref, token, true).flags;
    } else { // internal access
      ClassAndMethodDescriptor m = Methodref.findDescr(e.internalStaticRef());
      classref = m.classDescr.thisClass();
      accessFlags = m.methodDescr.flags();
    }
    canAccess(accessFlags, classDescr.thisClass(), classref);
  }
}
