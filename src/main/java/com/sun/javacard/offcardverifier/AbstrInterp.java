/*
 * Abstract interpretation of a method's bytecode, tracking the type of every local and
 * operand-stack slot at each reachable instruction. simulate seeds a worklist with the entry
 * state; transition pops one state at a time, checks the instruction's operands, computes the
 * successor types, and hands each successor (including exception handlers) to enterState.
 * enterState either records a new state or merges it into the one already seen for that key,
 * re-queuing it when the merge changes anything. The static fields hold the per-method context
 * (current class, result type, init status, worklist), so simulate must set them before transition
 * runs and clears most of them afterwards.
 */
package com.sun.javacard.offcardverifier;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 *  This class implements the actual abstract interpretation of method
 *  bytecode
 */

class AbstrInterp {

  /**
   * Per-opcode stack effect used by the default branch of transition; a null row means the opcode
   * is either handled explicitly in the switch or rejected.
   */
  static private Type[][] stackEffect;

  /*
   *  This function should be called once before any method is
   *  verified.
   *
   *  Each entry lists the expected stack types (null terminated)
   *  followed by the pushed types (null terminated), indexed by opcode.
   */

  static void initialize() {
    // Each row is expected types listed bottom to top, a null, then the pushed types, then a null.
    // For example, row 39 pops an IntArray and a Short and pushes Int then Int2. Row 66 pops four
    // slots (two ints) and pushes two. Ints appear as Int followed by Int2 here because matchStack
    // copies the pushed types verbatim rather than going through push.
    stackEffect = new Type[][] {
      /* 0 */
      {null,null},
      /* 1 */
      {null,Type.Null,null},
      /* 2 - 8 */
      {null,Type.Short,null},
      {null,Type.Short,null},
      {null,Type.Short,null},
      {null,Type.Short,null},
      {null,Type.Short,null},
      {null,Type.Short,null},
      {null,Type.Short,null},
      /* 9 - 15 */
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      /* 16 - 17 */
      {null,Type.Short,null},
      {null,Type.Short,null},
      /* 18 - 20 */
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      {null,Type.Int,Type.Int2,null},
      /* 21 - 36 */
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      /* 37 */
      {Type.ByteArray,Type.Short,null,Type.Short,null},
      /* 38 */
      {Type.ShortArray,Type.Short,null,Type.Short,null},
      /* 39 */
      {Type.IntArray,Type.Short,null,Type.Int,Type.Int2,null},
      /* 40 - 55 */
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
      /* 56 */
      {Type.ByteArray,Type.Short,Type.Short,null,null},
      /* 57 */
      {Type.ShortArray,Type.Short,Type.Short,null,null},
      /* 58 */
      {Type.IntArray,Type.Short,Type.Int,Type.Int2,null,null},
      /* 59 - 64 */
      null, null, null, null, null, null,
      /* 65 - 74 */
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      /* 75 */
      {Type.Short,null,Type.Short,null},
      /* 76 */
      {Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      /* 77 - 88 */
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      {Type.Short,Type.Short,null,Type.Short,null},
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Int,Type.Int2,null},
      /* 89 - 90 */
      null, null,
      /* 91 */
      {Type.Short,null,Type.Short,null},
      /* 92 */
      {Type.Short,null,Type.Int,Type.Int2,null},
      /* 93 */
      {Type.Int,Type.Int2,null,Type.Short,null},
      /* 94 */
      {Type.Int,Type.Int2,null,Type.Short,null},
      /* 95 */
      {Type.Int,Type.Int2,Type.Int,Type.Int2,null,Type.Short,null},
      /* 96 - 101 */
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      /* 102 - 103 */
      {new TypeClass(Classref.Object),null,null},
      {new TypeClass(Classref.Object),null,null},
      /* 104 - 105 */
      {new TypeClass(Classref.Object),new TypeClass(Classref.Object),null,null},
      {new TypeClass(Classref.Object),new TypeClass(Classref.Object),null,null},
      /* 106 - 111 */
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      /* 112 */
      {null,null},
      /* 113 - 114 */
      null, null,
      /* 115 */
      {Type.Short,null,null},
      /* 116 */
      {Type.Int,Type.Int2,null,null},
      /* 117 */
      {Type.Short,null,null},
      /* 118 */
      {Type.Int,Type.Int2,null,null},
      /* 119 - 146 */
      null, null, null, null, null, null, null,
      null, null, null, null, null, null, null,
      null, null, null, null, null, null, null,
      null, null, null, null, null, null, null,
      /* 147 */
      {new TypeClass(Classref.Throwable),null,null},
      /* 148 */
      null,
      /* 149 */
      {new TypeClass(Classref.Object),null,Type.Short,null},
      /* 150 - 151 */
      null, null,
      /* 152 - 157 */
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      {Type.Short,null,null},
      /* 158 - 159 */
      {new TypeClass(Classref.Object),null,null},
      {new TypeClass(Classref.Object),null,null},
      /* 160 - 161 */
      {new TypeClass(Classref.Object),new TypeClass(Classref.Object),null,null},
      {new TypeClass(Classref.Object),new TypeClass(Classref.Object),null,null},
      /* 162 - 167 */
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      {Type.Short,Type.Short,null,null},
      /* 168 */
      {null,null},
      /* 169 - 184 */
      null, null, null, null, null, null, null, null,
      null, null, null, null, null, null, null, null,
    };

  }

  /*
   *  initialization status of the method being verified
   */

  private final static int REGULAR_METHOD = 0;
  /**
   * Passed as initStatus when the callee is a constructor invoked from a regular method; the
   * receiver must be an uninitialized instance of exactly the callee's class.
   */
  private final static int INIT_METHOD = 1;
  /**
   * Equals INIT_METHOD plus INIT_METHOD, which is how the constructor-call case derives it when
   * the method being verified is itself a constructor; the receiver may then be of the same class
   * or a subclass.
   */
  private final static int INIT_METHOD_IN_INITIALIZER = 2;

  /**
   *  This function is the entry point of abstract interpretation
   */

  static void simulate(Instr[] instrs, // instructions to simulate
                       int nexports, // size of the operand stack
                       int nlocals, // size of locals
                       TypeMethod method, // method type
                       TypeClass thisClass,// type of this (local 0) for
                                       // instance methods only.
                       boolean isInitMethod, // true for <init>,
                                       // false in all other cases
                       TypeClass currentClass) // class whose method is
  // being verified
  {
    // The finally block resets the shared static context even when verification throws, so a later
    // call does not see stale values.
    try {
      // initialization
      seenStates = new Hashtable(51);
      pendingStates = new Stack();
      // The stack has nexports slots and every state starts with it empty; push and matchStack
      // throw when a push would exceed this length.
      Type[] stack = new Type[nexports];
      Type[] locals = new Type[nlocals];

      // put arguments into locals
      int aindex = 0;
      // Local 0 holds the receiver for instance methods; in a constructor it starts as an
      // uninitialized TypeInit with position -1, so it cannot be used as an initialized object
      // until a constructor call on it converts it.
      if (thisClass != null)
        locals[aindex++] = (isInitMethod ? new TypeInit(thisClass.classref,-1)
                            : (Type) thisClass);
      for (int i=0; i < method.args.length; i++) {
        // Arguments are normalized and stored one per local; method.args holds an Int2 after each
        // Int, so an int argument takes two locals.
        locals[aindex++] = method.args[i].normalize();
      }
      // Entry state: pc 0, empty subroutine contour, arguments in locals, and sp 0.
      enterState(0, Contour.empty, locals, stack, 0);
      // These are read by transition, popMatch and matchArgumentsAndPushResult. enterState does
      // not use them, so setting them after seeding the worklist is sufficient.
      methodResultType = method.res.normalize();
      methodInitStatus = (isInitMethod ? INIT_METHOD : REGULAR_METHOD);
      AbstrInterp.currentClass = currentClass;
      // LIFO worklist: runs until no pending state remains, which happens once merging in
      // enterState stops producing changed states.
      while (! pendingStates.empty()) {
        State state = (State) pendingStates.pop();
        try {
          transition(instrs, state);
        } catch(AbstrInterpError e) {
          // Both error kinds are rethrown with the pc of the state being processed, so the message
          // identifies the failing instruction.
          throw new AbstrInterpError("AbstrInterp.120", state.pc, e.getMessage(), e);
        } catch(VerifierError e) {
          throw new VerifierError("AbstrInterp.120", state.pc, e.getMessage());
        }
      }
    } finally {
      // clean-up
      seenStates = null;
      pendingStates = null;
      methodResultType = null;
      AbstrInterp.currentClass = null;
    }
  }

  /**
   *  given a program state and instruction return the new program state
   */

  static void transition(Instr[] instrs, State state) {
    // A branch, switch or handler target can point outside the code array; such a state is
    // rejected here rather than indexing out of bounds.
    if (state.pc < 0 || state.pc >= instrs.length)
      throw new VerifierError("AbstrInterp.1", state.pc);
    Instr instr = instrs[state.pc];
    int newSp = state.sp;
    // Successors are built on copies because enterState stores the arrays it receives and later
    // merges into them in place; the popped state's own arrays must stay intact.
    Type[] newStack = (Type[]) state.stack.clone();
    Type[] newLocals = (Type[]) state.locals.clone();

    switch (instr.opcode) {
      // Loads a local that must hold a reference-like type (class, array, null or uninitialized)
      // and pushes it unchanged, so the exact type, including TypeInit, flows onto the stack.
      case 21:
      case 24:
      case 25:
      case 26:
      case 27:
          {
        Type ty = state.locals[instr.arg];
        if (ty != null && (ty instanceof TypeClass ||
                           ty instanceof TypeArray ||
                           ty instanceof TypeNull ||
                           ty instanceof TypeInit))
          newSp = push(newStack, state.sp, ty);
        else
          throw new VerifierError("AbstrInterp.2", instr.arg);
      }
      break;
      // Loads a local that must be exactly Short.
      case 22:
      case 28:
      case 29:
      case 30:
      case 31:
          {
        Type ty = state.locals[instr.arg];
        if (ty != null && ty.equals(Type.Short))
          newSp = push(newStack, state.sp, Type.Short);
        else
          throw new VerifierError("AbstrInterp.3", instr.arg);
      }
      break;
      // Int values occupy two locals, Int then Int2; both halves must match before the int is
      // pushed, and push adds the Int2 slot itself.
      case 23:
      case 32:
      case 33:
      case 34:
      case 35: {
        Type ty = state.locals[instr.arg];
        Type ty2 = state.locals[instr.arg+1];
        if (ty != null && ty.equals(Type.Int) && ty2 !=null && ty2.equals(Type.Int2))
          newSp = push(newStack, state.sp, Type.Int);
        else
          throw new VerifierError("AbstrInterp.4", instr.arg);
      }
      break;
      // matchStack accepts any array-of-object subtype and a Short index and pops both; the
      // element type comes from the actual array type.
      case 36: {
        newSp = matchStack(new Type[] {
                 new TypeArray(new TypeClass(Classref.Object)),
                 Type.Short,null,null},
                 newStack, state.sp);
        // Reads the original stack because newStack's slots above newSp are now free; sp-2 is the
        // array below the index.
        Type arrayType = state.stack[state.sp-2];
        Type eltType = null;
        // A null array reference yields a Null element type rather than an error, so later uses
        // see Null.
        if (arrayType instanceof TypeArray)
          eltType = ((TypeArray) arrayType).eltType;
        else if (arrayType instanceof TypeNull)
          eltType = Type.Null;
        else
          throw new VerifierError("AbstrInterp.5");
        newSp = push(newStack, newSp, eltType);
      }
      break;
      // Stores a reference-like value into a local. Return addresses are also accepted here
      // (unlike the load case above), which lets a subroutine save its return address.
      case 40:
      case 43:
      case 44:
      case 45:
      case 46:
          {
        if (state.sp < 1)
          throw new VerifierError("AbstrInterp.6");
        Type t = state.stack[state.sp-1];
        if (t instanceof TypeClass || t instanceof TypeArray ||
            t instanceof TypeNull || t instanceof TypeRetaddr ||
            t instanceof TypeInit) {
          // ok, correct type, set the local
          newLocals = updateLocals(state.locals, instr.arg, t);
          newSp = state.sp-1;
        } else
          throw new VerifierError("AbstrInterp.7", instr.arg);
      } break;
      // popMatch reads state.stack, which is unchanged; only the sp and the cloned locals change.
      case 41:
      case 47:
      case 48:
      case 49:
      case 50:
          newSp = popMatch(state.stack, state.sp, Type.Short, false, instr);
          newLocals = updateLocals(state.locals, instr.arg, Type.Short);
          break;
      case 42:
      case 51:
      case 52:
      case 53:
      case 54:
          // popMatch with Type.Int first pops the Int2 slot, then the Int slot, and updateLocals
          // writes both halves into consecutive locals.
          newSp = popMatch(state.stack, state.sp, Type.Int, false, instr);
          newLocals = updateLocals(state.locals, instr.arg, Type.Int, Type.Int2);
          break;
      case 55: {
        newSp = matchStack(new Type[] {
                 new TypeArray(new TypeClass(Classref.Object)),
                 Type.Short,
                 new TypeClass(Classref.Object),null,null},
          newStack, state.sp);
      } break;
      // Pops one slot, refusing when the top is Int2, because that would split an int in half.
      case 59:
        if (state.sp < 1)
          throw new VerifierError("AbstrInterp.8");
        if (state.stack[state.sp-1].equals(Type.Int2))
          throw new VerifierError("AbstrInterp.9");
        newSp = state.sp - 1;
        break;
      // Pops two slots; the lower slot may not be Int2, so the pair is either one int or two
      // single-slot values.
      case 60:
        if (state.sp < 2)
          throw new VerifierError("AbstrInterp.10");
        if (state.stack[state.sp-2].equals(Type.Int2))
          throw new VerifierError("AbstrInterp.11");
        newSp = state.sp - 2;
        break;
      // Duplicates the top slot; checks both underflow and room for one more slot.
      case 61:
        if (state.sp < 1)
          throw new VerifierError("AbstrInterp.12");
        if (state.sp >= newStack.length)
          throw new VerifierError("AbstrInterp.13");
        if (state.stack[state.sp-1].equals(Type.Int2))
          throw new VerifierError("AbstrInterp.14");
        newStack[state.sp] = newStack[state.sp-1];
        newSp = state.sp + 1;
        break;
      // Duplicates the top two slots as a block.
      case 62:
        if (state.sp < 2)
          throw new VerifierError("AbstrInterp.15");
        if (state.sp+2 > newStack.length)
          throw new VerifierError("AbstrInterp.16");
        if (state.stack[state.sp-2].equals(Type.Int2))
          throw new VerifierError("AbstrInterp.17");
        newStack[state.sp] = newStack[state.sp-2];
        newStack[state.sp+1] = newStack[state.sp-1];
        newSp = state.sp + 2;
        break;
      // Inserts a copy of the top n slots below the top k slots. Trace sp=3, stack [A,B,C], n=1,
      // k=2: first B,C move to slots 2..3, then C is copied to slot 1, giving [A,C,B,C] with sp=4.
      // With k=0 it simply duplicates the top n slots.
      case 63: {
        int n = instr.arg;
        int k = instr.arg2;
        if (k == 0 && state.sp < n || state.sp < k)
          throw new VerifierError("AbstrInterp.18");
        if (state.sp + n > newStack.length)
          throw new VerifierError("AbstrInterp.19");
        // Neither block may start with an Int2, otherwise an int would be split across the copied
        // boundary.
        if (state.stack[state.sp-n].equals(Type.Int2) ||
            (k != 0 && state.stack[state.sp-k].equals(Type.Int2)))
          throw new VerifierError("AbstrInterp.20");
        System.arraycopy(state.stack, state.sp-k, newStack,
                         state.sp-k+n, k);
        System.arraycopy(state.stack, state.sp-n, newStack,
                         state.sp-k, n);
        newSp = state.sp + n;
        break;
      }
      // Swaps the top n slots with the k slots beneath them. Trace sp=3, [A,B,C], n=1, k=2: C goes
      // to slot 0 and A,B to slots 1..2, giving [C,A,B]; sp is unchanged.
      case 64: {
        int n = instr.arg;
        int k = instr.arg2;
        if (state.sp < n+k)
          throw new VerifierError("AbstrInterp.21");
        if (state.stack[state.sp-n].equals(Type.Int2) ||
            state.stack[state.sp-n-k].equals(Type.Int2))
          throw new VerifierError("AbstrInterp.22");
        System.arraycopy(state.stack, state.sp-n, newStack,
                         state.sp-n-k, n);
        System.arraycopy(state.stack, state.sp-n-k, newStack,
                         state.sp-k, k);
        newSp = state.sp;
        break;
      }
      // Only checks that the local holds a Short; the stack is unchanged and the local keeps its
      // type.
      case 89: case 150: {
        Type ty = state.locals[instr.arg];
        if (ty != null && ty.equals(Type.Short))
          newSp = state.sp;
        else
          throw new VerifierError("AbstrInterp.23", instr.arg);
      }
      break;
      case 90: case 151: {
        Type ty = state.locals[instr.arg];
        Type ty2 = state.locals[instr.arg+1];
        if (ty != null && ty.equals(Type.Int) && ty2 !=null && ty2.equals(Type.Int2))
          newSp = state.sp;
        else
          throw new VerifierError("AbstrInterp.24", instr.arg);
      }
      break;
      // The pushed return address is the pc of the following instruction; the successor code later
      // checks it against the contour stack.
      case 113:
          newSp = push(newStack, state.sp,
                         new TypeRetaddr(state.pc+instr.length()));
          break;
      // Only checks that the local holds a return address here; the jump itself is handled in the
      // successor switch.
      case 114: {
        Type ty = state.locals[instr.arg];
        if (ty != null && ty instanceof TypeRetaddr)
          newSp = state.sp;
        else
          throw new VerifierError("AbstrInterp.25", instr.arg);
      }
      break;
      // Returns with a value. The top of stack must fit the method's normalized result type; there
      // is no successor, and the stack is cleared.
      case 119:
        if (state.sp < 1)
          throw new VerifierError("AbstrInterp.26");
        // For an int result the top slot is Int2, so this compares against the normalized result
        // type stored in simulate.
        if (! state.stack[state.sp-1].isSubtype(methodResultType))
          throw new VerifierError("AbstrInterp.27",methodResultType);
        newSp = 0;              // clear stack for other exception handlers
        break;
      case 120:
        if (state.sp < 1)
          throw new VerifierError("AbstrInterp.28");
        if (! state.stack[state.sp-1].isSubtype(Type.Short))
          throw new VerifierError("AbstrInterp.29");
        newSp = 0;              // clear stack for other exception handlers
        break;
      // Int return: slot sp-2 must be Int and slot sp-1 must be Int2.
      case 121:
        if (state.sp < 2)
          throw new VerifierError("AbstrInterp.30");
        Type ty1 = state.stack[state.sp-2];
        Type ty2 = state.stack[state.sp-1];
        if (! ty1.isSubtype(Type.Int) || ! ty2.isSubtype(Type.Int2))
          throw new VerifierError("AbstrInterp.31");
        newSp = 0;              // clear stack for other exception handlers
        break;
      case 122:
        newSp = 0;              // clear stack for other exception handlers
        break;
      // Pushes the type recorded for the referenced constant-pool entry, normalized; an int type
      // pushes two slots.
      case 123:
      case 124:
      case 125:
      case 126:
          newSp = push(newStack, state.sp, findCpoolReferenceType(instr.arg));
          break;
      // Pops a value that must match the constant-pool entry's type; the stack array is not
      // modified.
      case 127:
      case 128:
      case 129:
      case 130:
          newSp = popMatch(state.stack, state.sp, findCpoolReferenceType(instr.arg), false, instr);
          break;
      // Instance-field read: pops the object reference, which must be of the entry's class. Then,
      // for an external protected field, checks that the reference is compatible with the current
      // class, and pushes the field type.
      case 131:
      case 132:
      case 133:
      case 134:
      case 169:
      case 170:
      case 171:
      case 172: {
        TypeClass cls = findCpoolReferenceClass(instr.arg);
        newSp = popMatch(state.stack, state.sp, cls, false, instr);
        if (ConstantPoolComponent.fieldIsExternalProtected(instr.arg))
            checkProtectedAccess(state.stack[newSp]);
        newSp = push(newStack, newSp, findCpoolReferenceType(instr.arg));
        break;
      }
      case 135:
      case 136:
      case 137:
      case 138:
      case 177:
      case 178:
      case 179:
      case 180: {
        TypeClass cls = findCpoolReferenceClass(instr.arg);
        // Popped top first: the value, then the object reference. testInit allows the
        // constructor's own uninitialized this as the object reference only.
        newSp = popMatch(state.stack, state.sp,
                         findCpoolReferenceType(instr.arg), false, instr);
        // The object reference is popped with testInit true, so inside a constructor a store to a
        // field of the current class may target the still-uninitialized this.
        newSp = popMatch(state.stack, newSp, cls, true, instr);
        if (ConstantPoolComponent.fieldIsExternalProtected(instr.arg))
            checkProtectedAccess(state.stack[newSp]);
        break;
      }
      // Call with a receiver whose class comes from the constant-pool entry; the receiver is
      // popped with the arguments, and any result is pushed.
      case 139:
          newSp = matchArgumentsAndPushResult(newStack,
                                              state.sp,
                                              findCpoolReferenceMethodtype(instr.arg),
                                              findCpoolReferenceClass(instr.arg),
                                              REGULAR_METHOD,
                                              ConstantPoolComponent.methodIsExternalProtected(instr.arg));
          break;
      case 140: {
        // a constructor call turns the uninitialized receiver into an instance
        int initStatus = REGULAR_METHOD;
        // Worked values: from a regular method, initStatus becomes 0+1 = INIT_METHOD; from a
        // constructor it becomes 1+1 = INIT_METHOD_IN_INITIALIZER.
        if (ConstantPoolComponent.methodIsInit(instr.arg))
            initStatus = INIT_METHOD + methodInitStatus;
          newSp = matchArgumentsAndPushResult(newStack, state.sp,
                                              findCpoolReferenceMethodtype(instr.arg),
                                              findCpoolReferenceClass(instr.arg),
                                              initStatus,
                                              ConstantPoolComponent.methodIsExternalProtected(instr.arg));
          // matchArgumentsAndPushResult recorded the receiver's TypeInit in actualSelfType; every
          // copy of it in the stack (up to newSp) and in all locals becomes an initialized class
          // type.
          if (initStatus != REGULAR_METHOD) {
            newStack = initializeInstance(newStack, newSp);
            newLocals = initializeInstance(newLocals, newLocals.length);
          }
        break;
      }
      // Call with no receiver (selfType null), so only the declared arguments are popped.
      case 141:
          newSp = matchArgumentsAndPushResult(newStack, state.sp,
                                              findCpoolReferenceMethodtype(instr.arg),
                                              null, REGULAR_METHOD,
                                              false);
          break;
      case 142: {
          // method looked up by token; arg3 holds the argument size
          // including the receiver
          MethodTypeAndFlags mty = Methodref.
            findByToken(findCpoolReferenceClassref(instr.arg),
                        instr.arg2, false);
          if (mty == null)
              throw new VerifierError("AbstrInterp.32");
          // The word count of the declared arguments plus one receiver slot must equal the size
          // carried in the instruction.
          if (mty.mty.argumentsWordSize()+1 != instr.arg3)
              throw new VerifierError("AbstrInterp.33", mty.mty.argumentsWordSize()+1, instr.arg3);
          // The receiver only needs to be some Object here; the token lookup already fixed the
          // method's signature.
          newSp = matchArgumentsAndPushResult(newStack,
                                              state.sp,
                                              mty.mty,
                                              new TypeClass(Classref.Object),
                                              REGULAR_METHOD,
                                              false);
          break;
      }
      case 143: {
          int classref = findCpoolReferenceClassref(instr.arg);
          int flags = Classref.checkAndGetAccessFlags(classref);
          // An interface or an abstract class cannot be instantiated with new.
          if ((flags & Cap.CF_ACC_INTERFACE) != 0)
              throw new VerifierError("AbstrInterp.34");
          if ((flags & Cap.CF_ACC_ABSTRACT) != 0)
              throw new VerifierError("AbstrInterp.35");
          // The new object is uninitialized and tagged with this instruction's pc, so it must pass
          // through a constructor call before being used as an instance.
          newSp = push(newStack, state.sp,
                       new TypeInit(classref,
                                             state.pc));
          break;
      }
      // Pops a Short length and pushes a primitive array type chosen by the instruction's type
      // code; boolean and byte arrays share the Byte element type.
      case 144: {
        newSp = popMatch(newStack, state.sp, Type.Short, false, instr);
        Type ty;
        switch (instr.arg) {
          case Cap.TypeBoolarray:
          case Cap.TypeBytearray:
            ty = Type.Byte;
            break;
          case Cap.TypeShortarray:
            ty = Type.Short;
            break;
          case Cap.TypeIntarray:
            ty = Type.Int;
            break;
          default:
            throw new VerifierError("AbstrInterp.36");
        }
        newSp = push(newStack, newSp, new TypeArray(ty));
        break;
      }
      // Pops a Short length and pushes a normalized array whose elements are the class from the
      // constant pool.
      case 145:
        newSp = push(newStack,
                     popMatch(newStack, state.sp, Type.Short, false, instr),
                     new TypeArray(new TypeClass
                                           (findCpoolReferenceClassref
                                            (instr.arg))).normalize());
        break;
      // Pops an array or null reference and pushes a Short; the element type is not checked.
      case 146: {
        if (state.sp < 1)
          throw new VerifierError("AbstrInterp.37");
        int sp = state.sp - 1;
        Type ty = state.stack[sp];
        if (! (ty instanceof TypeArray ||
               ty instanceof TypeNull))
          throw new VerifierError("AbstrInterp.38");
        newSp = push(newStack, sp, Type.Short);
        break;
      }
      // Pops any Object and pushes the normalized type selected by arg: 0 selects a class from the
      // constant pool, the array codes select primitive or class arrays, and anything else is
      // rejected.
      case 148: {
          int sp = popMatch(state.stack, state.sp,
                            new TypeClass(Classref.Object), false, instr);
          Type ty;
          switch (instr.arg) {
              case 0:
                  ty = new TypeClass(findCpoolReferenceClassref(instr.arg2));
                  break;
              case Cap.TypeBoolarray:
              case Cap.TypeBytearray:
                  ty = new TypeArray(Type.Byte);
                  break;
              case Cap.TypeShortarray:
                  ty = new TypeArray(Type.Short);
                  break;
              case Cap.TypeIntarray:
                  ty = new TypeArray(Type.Int);
                  break;
              case Cap.TypeObjectrefarray:
                  ty = new TypeArray(new TypeClass(findCpoolReferenceClassref(instr.arg2)));
                  break;
              default:
                  throw new VerifierError("AbstrInterp.39");
          }
          newSp = push(newStack, sp, ty.normalize());
          break;
      }
      // Field access through local 0: the receiver is not on the stack, so local 0 must be a
      // subtype of the field's class before the field type is pushed.
      case 173:
      case 174:
      case 175:
      case 176:
          if (state.locals[0] == null ||
              ! state.locals[0].isSubtype(findCpoolReferenceClass(instr.arg)))
              throw new VerifierError("AbstrInterp.40");
          newSp = push(newStack, state.sp, findCpoolReferenceType(instr.arg));
          break;
      // Same receiver check through local 0; pops the value being stored.
      case 181:
      case 182:
      case 183:
      case 184:
          if (state.locals[0] == null ||
              ! state.locals[0].isSubtype(findCpoolReferenceClass(instr.arg)))
              throw new VerifierError("AbstrInterp.41");
          newSp = popMatch(state.stack, state.sp,
                           findCpoolReferenceType(instr.arg), false, instr);
          break;
      // All remaining opcodes use the stackEffect table; opcodes with a null row are rejected.
      default:
        if (stackEffect[instr.opcode] == null)
          throw new VerifierError("AbstrInterp.42", instr.opcode);
        newSp = matchStack(stackEffect[instr.opcode], newStack, state.sp);
    }

    /*
     *  print trace if required
     */
    if (Verifier.printTrace) {
      // Trace prints the source state and the computed successor locals and stack for each
      // simulated instruction.
      System.out.println(state.pc+state.contour.toString()+": "+
                         Instr.instrName[instr.opcode]);
      System.out.print("    ");
      State.printLocals(state.locals);
      State.printStack(state.stack, state.sp);
      System.out.println();
      System.out.print("--> ");
      State.printLocals(newLocals);
      System.out.print(' ');
      State.printStack(newStack, newSp);
      System.out.println();
    }

    // Uninitialized objects may not be carried across a backward branch: any TypeInit left in
    // locals or on the stack rejects the method.
    if (instr.isBackwardBranch())
      checkUninitialized(newLocals, newStack, newSp);

    // Chooses successor pcs. Branch offsets are relative to the current pc, and each successor
    // gets the same new locals, stack and contour.
    switch (instr.opcode) {
      // Conditional branches: both the fall-through and the target are successors.
      case 96:
      case 97:
      case 98:
      case 99:
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 152:
      case 153:
      case 154:
      case 155:
      case 156:
      case 157:
      case 158:
      case 159:
      case 160:
      case 161:
      case 162:
      case 163:
      case 164:
      case 165:
      case 166:
      case 167:
        enterState(state.pc+instr.length(), state.contour, newLocals, newStack, newSp);
        enterState(state.pc+instr.arg, state.contour, newLocals, newStack, newSp);
        break;
      // Unconditional jump: only the target.
      case 112:
      case 168:
        enterState(state.pc+instr.arg, state.contour, newLocals, newStack, newSp);
        break;
      case 113: {
        // check uniqueness of contour stack
        if (state.contour.contains(state.pc+instr.length()))
          throw new VerifierError("AbstrInterp.103");
        // explore subroutine with updated contour stack
        enterState(state.pc+instr.arg,
                   new Contour(state.pc+instr.length(), state.contour),
                   newLocals, newStack, newSp);
        break;
      }
      case 114: {
          // return to the address recorded in the local, popping the
          // contour stack up to it
          if (! (newLocals[instr.arg] instanceof TypeRetaddr))
              throw new VerifierError("AbstrInterp.43", instr.arg, newLocals[instr.arg]);
          // The return address that is recorded determines where execution resumes; popUpto trims
          // the contour to the entry for that address, and null means the address is not on the
          // current contour.
          int retaddr = ((TypeRetaddr) newLocals[instr.arg]).retaddr;
          Contour contour = state.contour.popUpto(retaddr);
          if (contour == null)
              throw new VerifierError("AbstrInterp.102", retaddr, state.contour);
          enterState(retaddr, contour, newLocals, newStack, newSp);
          break;
      }
      // Every case offset and the default become successors.
      case 115:
      case 116: {
        InstrTableSwitch i = (InstrTableSwitch) instr;
        for (int ii= 0; ii< i.offsets.length; ii++)
          enterState(state.pc+i.offsets[ii], state.contour, newLocals, newStack, newSp);
        enterState(state.pc+i.dfl, state.contour, newLocals, newStack, newSp);
        break;
      }
      case 117:
      case 118: {
        InstrLookupSwitch i = (InstrLookupSwitch) instr;
        for (int ii = 0; ii< i.offsets.length; ii++)
          enterState(state.pc+i.offsets[ii], state.contour, newLocals, newStack, newSp);
        enterState(state.pc+i.dfl, state.contour, newLocals, newStack, newSp);
        break;
      }
      /* no successor */
      case 119:
      // Returns and throws: no successor within the method.
      case 120:
      case 121:
      case 122:
      case 147:
        break;
      // Ordinary instructions continue at the next instruction.
      default:
        enterState(state.pc+instr.length(), state.contour, newLocals, newStack, newSp);
    }

    // The state is also entered for exception handlers, with only the
    // caught exception on the stack.
    ExnHandler exnHandler = instr.handler ;
    while (exnHandler != null) {
      // A fresh stack of the same capacity holds only the caught type, while locals are the
      // post-instruction ones; each chained handler gets its own state.
      Type[] newErrorStack = new Type[state.stack.length];
      push(newErrorStack,0,exnHandler.catchType);
      enterState(exnHandler.target, state.contour, newLocals, newErrorStack, 1);
      exnHandler = exnHandler.next;
    }
  }

  /**
   *  check that types on the stack are subtypes of the expected types,
   *  replace them by the result types and return the new sp.
   */

  private static int matchStack(Type[] type, Type[] stack, int newSp) {
    // matches type with stack
    int index = 0;
    // Counts the expected types up to the first null; index is left on that null.
    int nelems = 0;
    while (type[index] != null)  {
      nelems++;
      index++;
    }
    // Underflow check: fewer slots on the stack than the instruction consumes.
    if (nelems > newSp)
      throw new VerifierError("AbstrInterp.44");
    // Compares bottom-up: type[0] matches the deepest consumed slot, the last expected type
    // matches the top.
    for (int i = 0; i < nelems; i++) {
      Type actType = stack[newSp-nelems+i];
      Type expType = type[i];
      if (! actType.isSubtype(expType))
        throw new AbstrInterpError("AbstrInterp.45", expType, actType);
    }
    // The consumed slots are dropped before the pushed types are written over them, since the same
    // array is used.
    newSp = newSp-nelems;

    // update return value (by construction index already pointed
    // to position after nullterminator).
    index++;
    // Writes pushed types as listed, checking capacity for each one.
    while (type[index] != null) {
      if (newSp >= stack.length)
        throw new VerifierError("AbstrInterp.46");
      stack[newSp] = type[index];
      newSp++;
      index++;
    }

    return newSp;
  }

  /**
   *  push element on stack, return new sp.
   */

  private static int push(Type[] stack, int sp, Type type) {
    // Overflow check against the fixed stack size given to simulate.
    if (sp >= stack.length)
      throw new VerifierError("AbstrInterp.47");
    stack[sp] = type;
    // An Int always takes two slots: Int then Int2, with a capacity check for each.
    if (type == Type.Int)
      return push(stack, sp+1, Type.Int2);
    return sp+1;
  }

  /**
   *  Pop and match type on stack: return new sp.
   *  Let exception be raised in case of structural error.
   */

  private static int popMatch(Type[] stack, int sp, Type type, boolean testInit, Instr instr) {
    // For an int the Int2 slot is on top, so it is popped and checked first; the Int below is then
    // handled by the rest of this call.
    if (type == Type.Int)
      sp = popMatch(stack, sp, Type.Int2, testInit, instr);
    // sp of zero means nothing is left to pop.
    if (sp <= 0)
      throw new VerifierError("AbstrInterp.44");
    Type t = stack[sp-1];
    // On a subtype mismatch, an uninitialized value is accepted only if testInit is set, its class
    // equals both the expected class and the current class, the method being verified is a
    // constructor, and the referenced entry's class is the current class.
    if (! t.isSubtype(type)) {
      // hack for uninitialized this
      if (! testInit ||
          ! (t instanceof TypeInit &&
             ((TypeInit) t).classref == ((TypeClass) type).classref &&
             ((TypeInit) t).classref == currentClass.classref &&
                methodInitStatus == INIT_METHOD &&
                currentClass.equals(findCpoolReferenceClass(instr.arg))))
          throw new AbstrInterpError("AbstrInterp.45", type, t);
    }
    return sp-1;
  }

  /**
   * Class whose method is being verified; used for protected-access checks and the
   * uninitialized-this exception in popMatch.
   */
  private static TypeClass currentClass;
  /**
   * REGULAR_METHOD or INIT_METHOD for the method being verified; the constructor-call case adds it
   * to INIT_METHOD.
   */
  private static int methodInitStatus;
  /**
   * Normalized result type checked by the return-with-value case.
   */
  private static Type methodResultType;

  /**
   * Pops the receiver (when selfType is non-null) and the arguments, checks each against the
   * method type, pushes the normalized result unless it is Void, and returns the new sp. For
   * constructor calls it also records the receiver in actualSelfType for initializeInstance.
   */
  private static int matchArgumentsAndPushResult(Type[] stack,
                                                 int sp,
                                                 TypeMethod mty,
                                                 TypeClass selfType,
                                                 int initStatus,
                                                 boolean protectedAccess) {
    // Example: a method type with args (Short, Int, Int2) and a receiver gives actualArgs = 4, so
    // the receiver sits at sp-4.
    int actualArgs = mty.args.length;
    if (selfType != null)
        actualArgs++;           // receiver
    // The receiver plus all arguments must be on the stack. mty.args holds an Int2 after each Int,
    // so this count gives an int argument the two slots that push stores.
    if (sp < actualArgs)               // its not possible to index the stack
      throw new VerifierError("AbstrInterp.48");
    int stackIndex = 0;
    // Reset on every call so a regular call never leaves a previous constructor's receiver behind.
    actualSelfType = null;
    if (selfType != null) {
        // The receiver is the deepest of the consumed slots, below all arguments.
        Type status = stack[sp - actualArgs];
        boolean ok = false;
        switch (initStatus) {
            // not calling an constructor
            case REGULAR_METHOD:
                // receiver must be subtype of self type
                ok = status.isSubtype(selfType);
                break;
            case INIT_METHOD:
                // must be uninitialized, of the same class as self type
                ok = status instanceof TypeInit
                    && ((TypeInit) status).classref == selfType.classref;
                // Saved so the caller can replace this exact uninitialized value everywhere once
                // the constructor call is accepted.
                actualSelfType = status;
                break;
            case INIT_METHOD_IN_INITIALIZER:
                // must be uninitialized, related to self type by isSameOrSuper
                ok = status instanceof TypeInit
                    && Classref.isSameOrSuper(((TypeInit) status).classref,
                                              selfType.classref);
                actualSelfType = status;
                break;
        }
        if (!ok)
            throw new VerifierError("AbstrInterp.49");
        // For an initialized receiver the usual protected check applies; for a constructor call
        // the uninitialized receiver's class must be a subclass of the current class.
        if (protectedAccess)
            if (initStatus == REGULAR_METHOD) {
                checkProtectedAccess(status);
            } else
                if (!Classref.isSubclass(((TypeInit) status).classref, currentClass.classref))
                    throw new VerifierError("AbstrInterp.52");
        stackIndex++;
    }
    for (int i = 0; i < mty.args.length; i++) {
      Type actType = stack[sp-actualArgs+stackIndex];
      // Each declared argument is normalized before the subtype test, matching how arguments were
      // stored in simulate.
      Type expType = mty.args[i].normalize();
      if (! actType.isSubtype(expType))
        throw new VerifierError("AbstrInterp.50", i, expType, actType);
      stackIndex++;
    }

    // All consumed slots are dropped at once; the result then goes where the receiver was.
    sp = sp - actualArgs;
    if (mty.res != Type.Void)
      sp = push(stack, sp, mty.res.normalize());
    return sp;
  }

  /**
   * Uninitialized receiver of the most recent constructor call; only read by initializeInstance in
   * the same transition.
   */
  private static Type actualSelfType;

  /**
   * Returns a copy of the first sp entries, with every value equal to actualSelfType replaced by
   * an initialized TypeClass of the same class; entries from sp onward are copied unchanged.
   */
  private static Type[] initializeInstance(Type[] types, int sp) {
      types = (Type[]) types.clone();
      TypeClass newSelf = new TypeClass(((TypeInit) actualSelfType).classref);
      for (int i=0; i < sp; i++)
          if (actualSelfType.equals(types[i]))
              types[i] = newSelf;
      return types;
  }

  /**
   * Copy-on-write so previously stored states sharing the array are not affected.
   */
  private static Type[] updateLocals(Type[] locals, int index, Type t) {
    locals = (Type[]) locals.clone();
    locals[index] = t;
    return locals;
  }

  /**
   * Two-slot variant used for int values: writes t at index and t2 at index+1.
   */
  private static Type[] updateLocals(Type[] locals, int index, Type t,
        Type t2) {
    locals = (Type[]) locals.clone();
    locals[index] = t;
    locals[index+1] = t2;
    return locals;
  }

  /**
   * Resolves the type descriptor attached to a constant-pool entry and normalizes it, so stack
   * comparisons see the same form push produces.
   */
  private static Type findCpoolReferenceType(int cpindex) {
    int typeTokenOffset = Cap.TypeDescr.constantPoolType(cpindex);
    Safeptr typeOffset = Cap.TypeDescr.at(typeTokenOffset);
    Type t = Type.parseCap(typeOffset);
    return t.normalize();
  }

  /**
   * Same descriptor lookup, parsed as a method type; callers normalize its arguments and result
   * where needed.
   */
  private static TypeMethod findCpoolReferenceMethodtype(int cpindex) {
    int typeTokenOffset = Cap.TypeDescr.constantPoolType(cpindex);
    Safeptr typeOffset = Cap.TypeDescr.at(typeTokenOffset);
    return TypeMethod.parseCap(typeOffset);
  }

  /**
   * Class that owns a field or method entry. Private method references come from an external class
   * reference or from the descriptor of an internal method; instance field, virtual and super
   * method references use their class reference; any other tag is rejected.
   */
  private static TypeClass findCpoolReferenceClass(int cpindex) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(cpindex);
    switch (e.tag()) {
      case Cap.CONSTANT_PrivateMethodref:
        if (e.isExternalStaticRef()) {
          return new TypeClass(e.classStaticRef());
        } else {
          ClassAndMethodDescriptor md =
            Methodref.findDescr(e.internalStaticRef());
          return new TypeClass(md.classDescr.thisClass());
        }
      case Cap.CONSTANT_InstanceFieldref:
      case Cap.CONSTANT_VirtualMethodref:
      case Cap.CONSTANT_SuperMethodref:
        return new TypeClass(e.classRefVirtualRef());
      default:
        throw new VerifierError("AbstrInterp.51");
    }
  }

  /**
   * Class reference index of a constant-pool entry, used for allocation, arrays, casts and token
   * lookups.
   */
  private static int findCpoolReferenceClassref(int cpindex) {
    ConstantPoolEntry e = Cap.ConstantPool.entry(cpindex);
    return e.classRef();
  }

  /**
   * Worklist of states still to process, and the map of every state entered so far; both live only
   * during simulate.
   */
  private static Stack pendingStates;
  private static Hashtable seenStates;

  private static Vector initializedFinalFields = new Vector();

  /**
   * Rejects any TypeInit in all locals or in the live stack slots below sp.
   */
  private static void checkUninitialized(Type[] locals, Type[] stack, int sp) {
    for (int i = 0; i < locals.length; i++) {
      Type t = locals[i];
      if (t != null && t instanceof TypeInit)
        throw new VerifierError("AbstrInterp.110", i,t);
    }
    for (int i = 0; i < sp; i++) {
      Type t = stack[i];
      if (t instanceof TypeInit)
        throw new VerifierError("AbstrInterp.111", i,t);
    }
  }

  /**
   * The accessed object must be a subtype of the current class.
   */
  private static void checkProtectedAccess(Type t) {
    if (! t.isSubtype(currentClass))
        throw new VerifierError("AbstrInterp.52");
  }

  /**
   * Adds a successor state, merging it with an existing state for the same key as determined by
   * State's equality.
   */
  private static void enterState(int pc, Contour contour,
                                 Type[] locals, Type[] stack, int sp) {
    State dest = new State(pc, contour, locals, stack, sp);
    State state = (State) seenStates.get(dest);
    // A first visit stores the state and queues it for transition.
    if (state == null) {                         // new state -> store state
      seenStates.put(dest, dest);
      pendingStates.push(dest);
    } else
      if (state.sp != dest.sp)
        throw new VerifierError("AbstrInterp.100", state.sp, dest.sp);
      else {
        // The stack heights at a join must agree; otherwise verification fails above this merge.
        boolean identical = true;
        for (int i=0; i<state.locals.length; i++) {
          Type local = state.locals[i];
          Type destLocal = dest.locals[i];
          // A local already null stays null. When the incoming local is null, the merged local
          // becomes null, making it unusable afterwards.
          if (local != null) {
            // The least upper bound of two local types may also be null when they are
            // incompatible, which has the same effect.
            Type lub = (destLocal != null
                         ? local.lub(destLocal)
                         : null);
            state.locals[i] = lub;
            identical = (identical && local.equals(lub));
          }
        }
        // Stack slots must have a common upper bound; unlike locals, an incompatible slot is an
        // error.
        for (int i=0; i< state.sp; i++) {
          Type stackt = state.stack[i];
          Type destt = dest.stack[i];
          Type lub = stackt.lub(destt);
          if (lub == null)
            throw new VerifierError("AbstrInterp.101", i, stackt, destt);
          state.stack[i] = lub;
          identical = (identical && stackt.equals(lub));
        }
        // A state whose types were widened is processed again so that its successors see the
        // merged types.
        if (! identical)
          pendingStates.push(state); // not in pendingStates: push for re-checking
      }
  }
}
