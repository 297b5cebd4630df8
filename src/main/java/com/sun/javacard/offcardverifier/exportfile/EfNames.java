/*
 * Holds static checks and formatting for export-file names and descriptors. Identifiers are tested
 * with Java identifier character rules plus a reserved-word set, and slash- or dot-separated names
 * are split into identifiers. Descriptors are parsed by index: checkDescriptor returns the
 * position after one type, or -1. The pretty* methods turn valid descriptors into Java-like text
 * for messages.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.util.HashSet;

public class EfNames {
    /**
     * Filled once by the static initializer below; validIdentifier rejects any name in it.
     */
    static private HashSet reservedIdentifiers;

    static {
        String[] resIds = {"abstract", "boolean", "break", "byte", "case", "catch", "class", "continue", "default", "do", "else", "extends", "final", "finally", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "new", "package", "private", "protected", "public", "return", "short", "static", "super", "switch", "this", "throw", "throws", "try", "void", "while", "true", "false", "null"};
        reservedIdentifiers = new HashSet();
        for (String str : resIds) {
            reservedIdentifiers.add(str);
        }
    }

    public static boolean validClassName(String n) {
        while (true) {
            // Each '/'-separated segment of an internal class name must be an identifier.
            int i = n.indexOf('/');
            // Example: java/lang/Object checks java, lang, then Object. A leading, trailing or
            // doubled slash yields an empty segment, which fails.
            if (i < 0) {
                return validIdentifier(n);
            } else if (!validIdentifier(n.substring(0, i))) {
                return false;
            } else {
                n = n.substring(i + 1);
            }
        }
    }

    public static boolean validSrcFileName(String n) {
        while (true) {
            // Every dot-separated segment must be an identifier.
            int i = n.indexOf('.');
            if (i < 0) {
                return validIdentifier(n);
            } else if (!validIdentifier(n.substring(0, i))) {
                return false;
            } else {
                n = n.substring(i + 1);
            }
        }
    }

    public static boolean validPackageName(String n) {
        // An empty package name is accepted here, though validClassName would reject it.
        return n.length() == 0 || validClassName(n);
    }

    public static boolean isFieldReferenceType(String sig) {
        // Only the first character is inspected, so this assumes an already valid field
        // descriptor; any other leading character, V included, throws.
        switch (sig.charAt(0)) {
            case 'B':
            case 'I':
            case 'S':
            case 'Z':
                return false;
            case 'L':
            case '[':
                return true;
            default:
                throw new VerifierError("EfField.6", sig);
        }
    }

    public static boolean validFieldName(String n) {
        return validIdentifier(n);
    }

    public static boolean validMethodName(String n) {
        // <init> is the one non-identifier method name allowed.
        return n.equals("<init>") || validIdentifier(n);
    }

    private static boolean validIdentifier(String n) {
        if (n.length() == 0) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(n.charAt(0))) {
            return false;
        }
        for (int i = 1; i < n.length(); i++) {
            if (!Character.isJavaIdentifierPart(n.charAt(i))) {
                return false;
            }
        }
        return !reservedIdentifiers.contains(n);
    }

    public static boolean validFieldDescriptor(String sig) {
        return checkDescriptor(sig, 0) == sig.length();
    }

    /**
     * Example: (BLjava/lang/Object;)S parses B, then the class up to ';'. At ')' the remainder
     * must be one field type ending exactly at the string's end; V is allowed only as the whole
     * return type.
     */
    public static boolean validMethodDescriptor(String sig) {
        int len = sig.length();
        if (len == 0) {
            return false;
        }
        if (sig.charAt(0) != '(') {
            return false;
        }
        int i = 1;
        while (i < len) {
            if (sig.charAt(i) == ')') {
                int i2 = i + 1;
                if (i2 == len - 1 && sig.charAt(i2) == 'V') {
                    return true;
                }
                return len == checkDescriptor(sig, i2);
            }
            i = checkDescriptor(sig, i);
            if (i < 0) {
                return false;
            }
        }
        // Reached when no ')' was found before the end of the string.
        return false;
    }

    /**
     * Returns the index just past one field type starting at i, or -1. Only B, I, S, Z, class
     * references ending in ';' and arrays are accepted, and an array recurses on its element type.
     */
    private static int checkDescriptor(String sig, int i) {
        if (i >= sig.length()) {
            return -1;
        }
        switch (sig.charAt(i)) {
            case 'B':
            case 'I':
            case 'S':
            case 'Z':
                return i + 1;
            case 'L':
                // ';' ends a class reference.
                int j = sig.indexOf(';', i + 1);
                if (j < 0 || !validClassName(sig.substring(i + 1, j))) {
                    return -1;
                }
                return j + 1;
            case '[':
                return checkDescriptor(sig, i + 1);
            default:
                return -1;
        }
    }

    static String prettyClass(String name) {
        return name.replace('/', '.');
    }

    /**
     * Example: descriptor [S with name buf gives short[] buf.
     */
    static String prettyField(String name, String sig) {
        StringBuffer buf = new StringBuffer();
        prettyDescriptor(sig, 0, buf);
        buf.append(' ');
        buf.append(name);
        return buf.toString();
    }

    static String prettyMethod(String name, String sig) {
        StringBuffer buf = new StringBuffer();
        // The return type is printed first, e.g. "(BI)V" gives "void name(byte, int)".
        prettyDescriptor(sig, sig.indexOf(')') + 1, buf);
        buf.append(' ');
        buf.append(name);
        buf.append('(');
        int i = 1;
        // ()V skips the loop and yields void name(); otherwise each argument is printed, with a
        // comma added, until the index reaches ')'.
        if (sig.charAt(1) != ')') {
            while (true) {
                i = prettyDescriptor(sig, i, buf);
                if (sig.charAt(i) == ')') {
                    break;
                }
                buf.append(", ");
            }
        }
        buf.append(')');
        return buf.toString();
    }

    /**
     * Appends the Java spelling of one type at i and returns the index after it. Arrays print the
     * element type first, so [[B becomes byte[][].
     */
    private static int prettyDescriptor(String sig, int i, StringBuffer buf) {
        switch (sig.charAt(i)) {
            case 'B':
                buf.append("byte");
                return i + 1;
            case 'I':
                buf.append("int");
                return i + 1;
            case 'L':
                int j = sig.indexOf(';', i + 1);
                buf.append(prettyClass(sig.substring(i + 1, j)));
                return j + 1;
            case 'S':
                buf.append("short");
                return i + 1;
            case 'V':
                buf.append("void");
                return i + 1;
            case 'Z':
                buf.append("boolean");
                return i + 1;
            case '[':
                int after = prettyDescriptor(sig, i + 1, buf);
                buf.append("[]");
                return after;
            default:
                return -1;
        }
    }
}
