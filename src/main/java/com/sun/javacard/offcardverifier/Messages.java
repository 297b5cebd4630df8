/*
 * Formats verifier messages by looking up a template by its key in a resource bundle loaded once
 * at class initialization, filling it with java.text.MessageFormat, and printing the result to a
 * shared output stream. Each typed format overload boxes its int arguments into Integer objects
 * and builds an argument array in parameter order, so the n-th argument fills the {n} placeholder
 * of the template. Each println overload formats through the matching format overload and prints
 * one line. The output stream starts as System.out and is shared by all callers until printTo
 * replaces it.
 */
package com.sun.javacard.offcardverifier;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class formats messages from the resource bundle and prints them.
 */
class Messages {

    /**
     * The resource file with all the messages.
     */
    static private ResourceBundle messages = ResourceBundle.getBundle("com/sun/javacard/offcardverifier/MessagesBundle");

    /**
     * Used to redirect the output of the verifier.
     */
    private static PrintStream output = System.out;

    /**
     * Counter of warnings.
     */
    static int numWarning = 0;

//==============================================================

    /**
     * Compose a message out of the template used as input and the arguments.
     */
    static String format(String id) { 
        // The template still goes through MessageFormat, so quoting rules apply as in the other
        // overloads; with a null argument array, any placeholder such as {0} is left in the text
        // as written.
        return MessageFormat.format(messages.getString(id), null);
    }
    static String format(String id, Object[] arguments) {
        // A key missing from the bundle makes getString throw MissingResourceException instead of
        // returning a blank message.
        return MessageFormat.format(messages.getString(id),arguments);
    }
    static String format(String id, Object arg0) {
        return format(id, new Object[]{arg0});
    }
    static String format(String id, Object arg0, Object arg1) {
        return format(id, new Object[]{arg0, arg1});
    }
    static String format(String id, Object arg0, Object arg1, Object arg2) {
        return format(id, new Object[]{arg0, arg1, arg2});
    }
    static String format(String id, int arg0) {
        // Boxed Integers are formatted with the default locale's number format, so 1234 may print
        // as 1,234 rather than 1234.
        return format(id, new Object[]{new Integer(arg0)});
    }
    static String format(String id, int arg0, int arg1) {
        return format(id, new Object[]{new Integer(arg0), new Integer(arg1)});
    }
    static String format(String id, int arg0, Object arg1) {
        // The int goes first in the array: format(id, 3, "x") builds {Integer 3, "x"}, so 3 fills
        // {0} and x fills {1}.
        return format(id, new Object[]{new Integer(arg0), arg1});
    }
    static String format(String id, Object arg0, int arg1) {
        return format(id, new Object[]{arg0, new Integer(arg1)});
    }
    static String format(String id, int arg0, Object arg1, Object arg2) {
        return format(id, new Object[]{new Integer(arg0), arg1, arg2});
    }
    static String format(String id, Object arg0, int arg1, int arg2) {
        return format(id, new Object[]{arg0, new Integer(arg1), new Integer(arg2)});
    }
    static String format(String id, int arg0, int arg1, int arg2) {
        return format(id, new Object[]{new Integer(arg0), new Integer(arg1), new Integer(arg2)});
    }
    static String format(String id, int arg0, int arg1, int arg2, int arg3) {
        return format(id, new Object[]{new Integer(arg0), new Integer(arg1), new Integer(arg2), new Integer(arg3)});
    }
    static String format(String id, Object arg0, Object arg1, int arg2, int arg3) {
        return format(id, new Object[]{arg0, arg1, new Integer(arg2), new Integer(arg3)});
    }
    static String format(String id, Object arg0, int arg1, int arg2, int arg3, int arg4) {
        return format(id, new Object[]{arg0, new Integer(arg1), new Integer(arg2), new Integer(arg3), new Integer(arg4)});
    }
    static String format(String id, Object arg0, Object arg1, int arg2, int arg3, int arg4, int arg5) {
        return format(id, new Object[]{arg0, arg1, new Integer(arg2), new Integer(arg3), new Integer(arg4), new Integer(arg5)});
    }

//==============================================================

    static void printTo(PrintStream p) {
        // Because the stream is a single static field, this affects every later println and
        // exactPrintLn call from any caller.
        output = p;
    }
    static void println(String msg) {
        output.println(format(msg));
    }
    static void println(String msg, Object[] arguments) {
        output.println(format(msg,arguments));
    }
    static void println(String msg, Object arg0) {
        output.println(format(msg,arg0));
    }
    static void println(String msg, Object arg0, Object arg1) {
        output.println(format(msg,arg0,arg1));
    }
    static void println(String msg, Object arg0, Object arg1, Object arg2) {
        output.println(format(msg,arg0,arg1,arg2));
    }
    static void println(String msg, int arg0) {
        output.println(format(msg,arg0));
    }
    static void println(String msg, int arg0, int arg1) {
        output.println(format(msg,arg0,arg1));
    }
    static void println(String msg, int arg0, Object arg1) {
        output.println(format(msg,arg0,arg1));
    }
    static void println(String msg, int arg0, Object arg1, Object arg2) {
        output.println(format(msg,arg0,arg1,arg2));
    }
    static void println(String msg, int arg0, int arg1, int arg2) {
        output.println(format(msg,arg0,arg1,arg2));
    }
    static void println(String msg, Object arg0, int arg1, int arg2) {
        output.println(format(msg,arg0,arg1,arg2));
    }
    static void println(String msg, Object arg0, Object arg1, int arg2, int arg3) {
        output.println(format(msg,arg0,arg1,arg2,arg3));
    }
    static void println(String msg, Object arg0, Object arg1, int arg2, int arg3, int arg4, int arg5) {
        output.println(format(msg,arg0,arg1,arg2,arg3,arg4,arg5));
    }
    static void exactPrintLn(String msg) {
        // Prints msg verbatim, with no bundle lookup and no MessageFormat, so braces and quotes in
        // it are not interpreted.
        output.println(msg);
    }

}
