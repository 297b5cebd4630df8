package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.IOException;

/**
 * The sample export files and CAP files, written by main() into samples/. The packages are our
 * own: minimal java/lang and javacard/framework export files with only what the samples use, an
 * applet package (hello) and a library package (lib) with its export file and a next revision.
 */
class Samples {
    static final String LANG_AID = "A0000000620001", FRAMEWORK_AID = "A0000000620101";
    static final String OBJECT = "java/lang/Object", APPLET = "javacard/framework/Applet";
    static final String HELLO = "com/acme/hello/Hello", COUNTER = "com/acme/lib/Counter";
    /**
     * Same order as class tokens 0 to 2 in lang(); FRAMEWORK_CLASSES likewise follows tokens 0 to
     * 3 in framework().
     */
    static final String[] LANG_CLASSES = {OBJECT, "java/lang/Throwable", "java/lang/Exception"};
    static final String[] FRAMEWORK_CLASSES = {APPLET, "javacard/framework/APDU",
        "javacard/framework/ISOException", "javacard/framework/Shareable"};

    static CapBuilder.Exp lang() {
        CapBuilder.Exp e = new CapBuilder.Exp("java/lang", LANG_AID, 1, 0, 1);
        // Each class lists its full superclass chain up to Object, so Object lists none.
        e.cls(0, 0x0001, OBJECT, new String[0]).method(0, 0x0001, "<init>", "()V");
        e.cls(1, 0x0001, "java/lang/Throwable", new String[] {OBJECT});
        e.cls(2, 0x0001, "java/lang/Exception", new String[] {"java/lang/Throwable", OBJECT});
        return e;
    }

    static CapBuilder.Exp framework() {
        CapBuilder.Exp e = new CapBuilder.Exp("javacard/framework", FRAMEWORK_AID, 1, 0, 1);
        // register shares token 0 with <init>, and process is token 1. This is why Hello's public
        // base is 1.
        e.cls(0, 0x0401, APPLET, new String[] {OBJECT})
            .method(0, 0x0004, "<init>", "()V")
            .method(0, 0x0014, "register", "()V")
            .method(1, 0x0401, "process", "(Ljavacard/framework/APDU;)V");
        e.cls(1, 0x0011, "javacard/framework/APDU", new String[] {OBJECT});
        e.cls(2, 0x0001, "javacard/framework/ISOException",
              new String[] {"java/lang/Exception", "java/lang/Throwable", OBJECT})
            .method(0, 0x0009, "throwIt", "(S)V");
        e.cls(3, 0x0e01, "javacard/framework/Shareable", new String[] {OBJECT});
        return e;
    }

    /** The library's export file; minor 1 adds a method and a class. */
    static CapBuilder.Exp libExp(int minor) {
        CapBuilder.Exp e = new CapBuilder.Exp("com/acme/lib", "F00000000201", 1, minor, 1);
        e.cls(0, 0x0001, COUNTER, new String[] {OBJECT})
            .field(0, 0x0009, "count", "S")
            .method(0, 0x0009, "peek", "()S");
        // The added members keep all earlier tokens, so VerifyRev accepts minor 1 as a compatible
        // revision.
        if (minor > 0) {
            e.method(1, 0x0009, "reset", "()V");
            e.cls(1, 0x0001, "com/acme/lib/Limit", new String[] {OBJECT});
        }
        return e;
    }

    /** An applet package (CAP format 2.2 with a Debug component). */
    static CapBuilder hello() {
        return hello(true);
    }

    /** The applet package, importing java/lang before javacard/framework or not at all. */
    static CapBuilder hello(boolean importLang) {
        CapBuilder b = new CapBuilder("com/acme/hello", "F00000000101");
        if (importLang)
            b.imports(LANG_AID, 1, 0, LANG_CLASSES);
        b.imports(FRAMEWORK_AID, 1, 0, FRAMEWORK_CLASSES);
        CapBuilder.Cls c = b.cls(HELLO, 0, 0x01);
        c.superName = APPLET;
        c.instanceSize = 2;
        // Two instance fields, with the single reference field (next, token 0) first.
        c.firstRef = 0;
        c.refCount = 1;
        c.publicBase = 1;
        c.publicVtable.add("process");
        c.field(0, 0x02, "next", "L" + HELLO + ";");
        c.field(1, 0x02, "counter", "S");
        c.field(0xff, 0x08, "hits", "S");
        int self = b.cpClass(HELLO);
        int superInit = b.cpStatic(6, APPLET, "<init>", 0, "()V");
        int init = b.cpStatic(6, HELLO, "<init>", 0, "()V");
        int register = b.cpVirtualMethod(APPLET, 0, "()V");
        int counter = b.cpInstanceField(HELLO, 1, "S");
        int hits = b.cpStatic(5, HELLO, "hits", 0, "S");
        int throwIt = b.cpStatic(6, "javacard/framework/ISOException", "throwIt", 0, "(S)V");
        int iso = b.cpClass("javacard/framework/ISOException");
        // aload_0 sconst_0 putfield_s counter; aload_0 invokespecial Applet.<init>; return
        c.method(0xff, 0x82, "<init>", "()V", new CapBuilder.Code(2, 0)
            .op(0x18, 0x03).ref1(0x89, counter).op(0x18).ref2(0x8c, superInit).op(0x7a));
        // new Hello; dup; invokespecial <init>; invokevirtual register; return
        c.method(0, 0x09, "install", "([BSB)V", new CapBuilder.Code(2, 0)
            .ref2(0x8f, self).op(0x3d).ref2(0x8c, init).ref2(0x8b, register).op(0x7a));
        // s2 is local 2: sload_2 and sstore_2 use it. The handler covers the throwIt call from 22
        // to 26 and jumps to 27, where pop drops the ISOException.
        c.method(1, 0x01, "process", "(Ljavacard/framework/APDU;)V", new CapBuilder.Code(3, 1)
            .ref2(0x7d, hits).op(0x04, 0x41).ref2(0x81, hits)      // 0: hits = hits + 1
            .op(0x18).ref1(0x85, counter).op(0x31)                  // 8: s2 = counter
            .op(0x1e, 0x61, 3, 0x7a)                                // 12: if (s2 == 0) return
            .op(0x18, 0x1e, 0x04, 0x43).ref1(0x89, counter)         // 16: counter = s2 - 1
            .op(0x1e).ref2(0x8d, throwIt).op(0x7a)                  // 22: ISOException.throwIt(s2)
            .op(0x3b, 0x7a)                                         // 27: catch: pop; return
            .handler(22, 26, 27, iso));
        // The applet AID is the package AID F00000000101 followed by 01.
        b.applets.add(new String[] {"F0000000010101", HELLO, "install"});
        return b;
    }

    /** A library package with an Export component (CAP format 2.1). */
    static CapBuilder lib() {
        CapBuilder b = new CapBuilder("com/acme/lib", "F00000000201");
        // Format 2.1 without a Debug component but with an Export component, as a library package
        // needs.
        b.capMinor = 1;
        b.debug = false;
        b.export = true;
        b.imports(LANG_AID, 1, 0, LANG_CLASSES);
        CapBuilder.Cls c = b.cls(COUNTER, 0, 0x01);
        c.field(0, 0x09, "count", "S");
        int count = b.cpStatic(5, COUNTER, "count", 0, "S");
        // getstatic_s count; sreturn
        c.method(0, 0x09, "peek", "()S", new CapBuilder.Code(1, 0).ref2(0x7d, count).op(0x78));
        return b;
    }

    public static void main(String[] args) throws IOException {
        // Files go to samples/ unless a directory is given, and the tests read them from there.
        File dir = new File(args.length > 0 ? args[0] : "samples");
        CapBuilder.write(lang().bytes(), new File(dir, "lang.exp"));
        CapBuilder.write(framework().bytes(), new File(dir, "framework.exp"));
        CapBuilder.write(libExp(0).bytes(), new File(dir, "lib.exp"));
        CapBuilder.write(libExp(1).bytes(), new File(dir, "v2/lib.exp"));
        hello().write(new File(dir, "hello.cap"));
        lib().write(new File(dir, "lib.cap"));
    }
}
