/*
 * Represents a method signature as an array of argument types plus a result type. It is built
 * either from the packed nibble encoding in a CAP file (parseCap) or from a descriptor string such
 * as "(BI)V" (parseExport). Both parsers hold each decoded type in lastType and push it into the
 * argument list only when the next token starts, so the last type decoded becomes the result. An
 * int argument is followed by an extra Int2 slot, so args holds one entry per word.
 */
package com.sun.javacard.offcardverifier;

import java.util.Vector;

public class TypeMethod {
  /**
   * One entry per argument word; an int argument takes two entries, Type.Int then Type.Int2.
   */
  Type args[];
  Type res;

  /**
   * Leaves args and res null; the parse methods fill both fields before returning.
   */
  TypeMethod () {}

    TypeMethod (final Type result) {
        args = new Type [0];
        res = result;
    }

    TypeMethod (final Type arg1, final Type result) {
        args = new Type [1];
        args [0] = arg1;
        res = result;
    }

    TypeMethod (final Type arg1, final Type arg2, final Type result) {
        args = new Type [2];
        args [0] = arg1;
        args [1] = arg2;
        res = result;
    }

    TypeMethod (final Type arg1, final Type arg2, final Type arg3, final Type result) {
        args = new Type [3];
        args [0] = arg1;
        args [1] = arg2;
        args [2] = arg3;
        res = result;
    }

    /**
     * Equals args.length because each word, including the second word of an int, has its own
     * entry; for "(SI)V" this is 3.
     */
    int argumentsWordSize () {
        return args.length;
    }

    /**
     * Reads a count byte, then that many nibbles starting at the next byte. For nibbles Short,
     * Int, Void the result is args [Short, Int, Int2] and res Void. Any Int or IntArray argument
     * is reported to Cap.Header.useInts; the result type is not.
     */
    static TypeMethod parseCap (final Safeptr p) {
        final Vector v = new Vector(4);
        final int numParams = p.u1(0);
        final Safeptr params = p.offset(1);
        Type lastType = null;
        int i;
        
        // numParams counts nibbles, not parameters, since a class reference uses five of them.
        for (i = 0; i < numParams; i++) {
            // Push the type decoded on the previous pass; the one decoded on the last pass is
            // never pushed and becomes the result.
            if (lastType != null) {
                v.add(lastType);
                // an int occupies two words
                if (lastType.equals(Type.Int))
                    v.add(Type.Int2);
                lastType = null;
            }
            switch (params.nibble(i)) {
            case Cap.TypeVoid:
                lastType = Type.Void;
                    break;
            case Cap.TypeBoolean:
                lastType = Type.Boolean;
                    break;
            case Cap.TypeByte:
                lastType = Type.Byte;
                    break;
            case Cap.TypeShort:
                lastType = Type.Short;
                    break;
            case Cap.TypeInt:
                lastType = Type.Int;
                    break;
            case Cap.TypeObjectref:
                // class reference packed into the next four nibbles
                final int ref = (params.nibble(i+1) << 12) |
                                (params.nibble(i+2) << 8) |
                                (params.nibble(i+3) << 4) |
                                params.nibble(i+4);
                // Nibbles 0x1, 0x2, 0x3, 0x4 give ref 0x1234; the extra i += 4 plus the loop's i++
                // moves past all five nibbles.
                Classref.check (ref);
                lastType = new TypeClass (ref);
                i += 4;
                break;
            case Cap.TypeBoolarray:
                lastType = Type.BooleanArray;
                break;
            case Cap.TypeBytearray:
                lastType = Type.ByteArray;
                break;
            case Cap.TypeShortarray:
                lastType = Type.ShortArray;
                break;
            case Cap.TypeIntarray:
                lastType = Type.IntArray;
                break;
            case Cap.TypeObjectrefarray:
                final int ref2 = (params.nibble(i+1) << 12) |
                                (params.nibble(i+2) << 8) |
                                (params.nibble(i+3) << 4) |
                                params.nibble(i+4);
                Classref.check (ref2);
                lastType = new TypeArray (new TypeClass (ref2));
                i += 4;
                break;
            default:
                throw new VerifierError ("TypeMethod.1",
                                         params.nibble(i), p);
            }
        }
        // i passes numParams only when a class reference's four nibbles ran past the counted ones,
        // e.g. a reference at the last of five nibbles leaves i at 9.
        if (i > numParams) {
            throw new VerifierError ("TypeMethod.2", p);
        }
        // Zero nibbles leave no result type.
        if (lastType == null)
            throw new VerifierError ("TypeMethod.3", p);
        final TypeMethod m = new TypeMethod();
        m.res = lastType;
        m.args = new Type[v.size()];
        for (i = 0; i < m.args.length; i += 1) {
            m.args[i] = (Type) v.elementAt(i);
            // Void is allowed only as the result, never as an argument.
            if (m.args[i].equals(Type.Void)) {
                throw new VerifierError ("TypeMethod.4", p);
            }
            if (m.args[i].equals(Type.Int) || m.args[i].equals(Type.IntArray)) {
                Cap.Header.useInts();
            }
        }
        return m;
    }

  /**
   * Tokens are B, S, I, Z, V, L<name>; and [ followed by B, S, I, Z or L<name>;. Parentheses are
   * skipped and where they fall is not checked, so the result is simply the last type token.
   * Tracing "(BI)V" gives args [Byte, Int, Int2] and res Void. Class names become references
   * through Classref.refForName.
   */
  public static TypeMethod parseExport (final String s) {
      final Vector v = new Vector(4);
      Type lastType = null;

      for (int i = 0; i < s.length(); i++) {
          if (lastType != null) {
            v.add(lastType);
            if (lastType.equals(Type.Int))
                v.add(Type.Int2);
            lastType = null;
        }
        switch (s.charAt(i)) {
        case '(':
        case ')':
            break;
        case 'B':
            lastType = Type.Byte;
            break;
        case 'S':
            lastType = Type.Short;
            break;
        case 'I':
            lastType = Type.Int;
            break;
        case 'V':
            lastType = Type.Void;
            break;
        case 'Z':
            lastType = Type.Boolean;
            break;
        case 'L':
            final int ndx = s.indexOf(';', i + 1);
            if (ndx == ((-1)) ) {
                throw new VerifierError ("TypeMethod.5", s);
            }
            final int ref = Classref.refForName (s.substring (i+1, ndx));
            lastType = new TypeClass (ref);
            // Setting i to the ';' lets the loop's i++ resume just after it.
            i = ndx;
            break;
        case '[':
            // Only one level of array is accepted; a second '[' falls to the inner default error.
            i++;
            switch (s.charAt(i)) {
            case 'B':
                lastType = Type.ByteArray;
                break;
            case 'S':
                lastType = Type.ShortArray;
                break;
            case 'I':
                lastType = Type.IntArray;
                break;
            case 'Z':
                lastType = Type.BooleanArray;
                break;
            case 'L':
                final int ndx2 = s.indexOf(';', i + 1);
                if (ndx2 == ((-1)) ) {
                    throw new VerifierError ("TypeMethod.6", s);
                }
                final int ref2 = Classref.refForName (s.substring (i+1, ndx2));
                lastType = new TypeArray (new TypeClass (ref2));
                i = ndx2;
                break;
            default:
                throw new VerifierError ("TypeMethod.7", s.substring (i, i+1), s);
            }
            break;
        default:
            throw new VerifierError ("TypeMethod.8", s.substring (i, i+1), s);
        }
    }
      if (lastType == null) {
          throw new VerifierError ("TypeMethod.9", s);
      }
      final TypeMethod m = new TypeMethod();
      m.res = lastType;
      m.args = new Type[v.size()];
      for (int i = 0; i < m.args.length; i += 1) {
          m.args [i] = (Type) v.elementAt (i);
          if (m.args [i].equals(Type.Void)) {
              throw new VerifierError ("TypeMethod.10", s);
          }
      }
      return m;
  }
  
  /**
   * Two signatures match when they have the same number of argument words, pairwise equal argument
   * types and an equal result.
   */
  public boolean equals (final Object o) {
      if (o == null || !(o instanceof TypeMethod))
          return false;
      final TypeMethod m = (TypeMethod) o;
      if (m.args.length != args.length)
          return false;
      for (int i = 0; i < args.length; i++) {
          if (!m.args [i].equals (args [i]))
              return false;
      }
      return m.res.equals (res);
  }
  
  /**
   * Renders the result first, then the argument types comma separated in parentheses, Int2 slots
   * included.
   */
  public String toString () {
      final StringBuffer b = new StringBuffer();
      b.append (res.toString());
      b.append ('(');
      for (int i = 0; i < args.length; i += 1) {
          if (i > 0) {b.append (',');}
          b.append (args [i].toString());
      }
      b.append (')');
      return b.toString();
  }
  
}
