/*
 * Builds faulty CAP files from the Samples builders and runs the Verifier tool on them through the
 * Tools helpers expect, rejectApplet and acceptApplet. A test either changes the builder model or
 * patches the component bytes returned by build() and writes them with cap(b, c, name). Each test
 * starts from a fresh Samples.hello() or another builder, so its changes never reach another test.
 * Byte patches rely on the fixed layout of Hello.process and of formats(), whose pcs are written
 * beside their code. Several tests pair a rejected variant with an accepted one to pin the exact
 * boundary a check enforces.
 */
package com.sun.javacard.offcardverifier;

import java.util.List;
import java.util.Map;
import org.junit.Test;

/** Faulty CAP files, grouped by the component whose check must reject them. */
public class CapFileTest extends Tools {
    static final String ISO = "javacard/framework/ISOException";

    /**
     * Gives tests the Code of Hello.process to patch in place before the CAP file is written.
     */
    CapBuilder.Code process(CapBuilder b) {
        return b.cls(Samples.HELLO).method("process").code;
    }

    // ---------------------------------------------------------------- reading and Directory

    @Test
    public void missingRequiredComponent() throws Exception {
        CapBuilder b = Samples.hello();
        Map<String, byte[]> c = b.build();
        // The entry is removed from the built map, not the builder, so the other components are
        // written exactly as built.
        c.remove("Method");
        expect(2, "Verifier", LANG, FRAMEWORK, cap(b, c, "x.cap"), "=The CAP file has no Method component");
    }

    @Test
    public void wrongComponentSizeInDirectory() throws Exception {
        CapBuilder b = Samples.hello();
        Map<String, byte[]> c = b.build();
        // One more than the real length, which is the size the expected message quotes.
        c.get("Directory")[9]++; // size of the ConstantPool component
        expect(2, "Verifier", LANG, FRAMEWORK, cap(b, c, "x.cap"),
               "=The Directory component declares size " + (c.get("ConstantPool").length + 1)
               + " for the ConstantPool component");
    }

    @Test
    public void importWithoutExportFile() throws Exception {
        // Only the java/lang export file is given, so the javacard/framework import has none; the
        // message prints its AID A0000000620101 as colon-separated bytes without leading zeros.
        expect(2, "Verifier", LANG, "samples/hello.cap",
               "=No export file was given for the imported package with AID a0:0:0:0:62:1:1");
    }

    // ---------------------------------------------------------------- Method: bytecode

    @Test
    public void branchIntoTheMiddleOfAnInstruction() throws Exception {
        CapBuilder b = Samples.hello();
        // The ifne offset counts from the ifne's own pc, so 13 + 8 = 21, where the original 3
        // reached 16.
        process(b).bytes.set(14, 8); // ifne at 13 to 21, inside putfield_s at 20
        rejectApplet(b, "Branch target 21 of the instruction at 13 is not the start of an instruction");
    }

    @Test
    public void switchIntoTheMiddleOfAnInstruction() throws Exception {
        CapBuilder b = formats();
        // The stableswitch at 51 keeps its 2-byte default offset in bytes 52 and 53, and 51 + 12 =
        // 63 is the local-index byte of the iload 3 that starts at 62.
        b.cls(Samples.HELLO).method("formats").code.bytes.set(53, 12); // stableswitch default to 63
        rejectApplet(b, "Branch target 63 of the instruction at 51");
    }

    @Test
    public void unknownOpcode() throws Exception {
        CapBuilder b = Samples.hello();
        // Byte 27 is the pop that starts the handler, so the value lands where an opcode is
        // decoded.
        process(b).bytes.set(27, 186);
        rejectApplet(b, "Opcode 186 at Method component, offset");
    }

    /** A private method that uses every operand format, in a package that uses ints. */
    static CapBuilder formats() {
        CapBuilder b = Samples.hello();
        // Sets the package's int flag for the int instructions in the code below.
        b.ints = true;
        String greeter = "com/acme/hello/Greeter";
        // Greeter is the interface holding the abstract greet method that the code below casts to,
        // tests against and invokes.
        CapBuilder.Cls g = b.cls(greeter, 1, 0xc1);
        b.classes.add(0, b.classes.remove(1)); // interfaces come first
        g.infoFlags = 8;
        g.method(0, 0x41, "greet", "()S", null);
        int counter = b.cpInstanceField(Samples.HELLO, 1, "S");
        int gref = b.cpClass(greeter);
        int self = b.cpClass(Samples.HELLO);
        // Each switch sends its default and all its cases to the first byte of the next chain: the
        // stableswitch at 51 adds 11 to reach 62, the itableswitch at 64 and the slookupswitch at
        // 78 add 13 to reach 77 and 91, and the ilookupswitch at 93 adds 11 to reach 104. In the
        // 104 chain both short branches reach 109 and both wide ones reach 116. The jsr at 116
        // enters the astore 5 at 122, whose ret 5 goes back to the goto_w at 119, which jumps to
        // 126.
        CapBuilder.Code c = new CapBuilder.Code(4, 6)
            .op(16, 5, 17, 1, 0, 65, 41, 1)                 // 0: bspush sspush sadd sstore 1
            .op(18, 7, 19, 1, 0, 66, 20, 0, 1, 0, 0, 66)    // 8: bipush sipush iadd iipush iadd
            .op(42, 3, 23, 3, 60, 22, 1)                    // 20: istore 3; iload 3; pop2; sload 1
            .op(89, 1, 2, 150, 1, 0, 3, 90, 3, 1, 151, 3, 0, 1) // 27: sinc sinc_w iinc iinc_w
            .op(22, 1, 63, 0x12, 64, 0x11, 65, 65, 49, 30)  // 41: sload 1 dup_x swap_x sadd sadd sstore_2 sload_2
            .op(115, 0, 11, 0, 0, 0, 1, 0, 11, 0, 11)       // 51: stableswitch
            .op(23, 3, 116, 0, 13, 0, 0, 0, 5, 0, 0, 0, 5, 0, 13) // 62: iload 3; itableswitch
            .op(30, 117, 0, 13, 0, 2, 0, 1, 0, 13, 0, 2, 0, 13)   // 77: sload_2; slookupswitch
            .op(23, 3, 118, 0, 11, 0, 1, 0, 0, 0, 7, 0, 11)       // 91: iload 3; ilookupswitch
            .op(30, 96, 4, 112, 2, 30, 152, 0, 6, 168, 0, 3)      // 104: ifeq goto ifeq_w goto_w
            .op(113, 0, 6, 168, 0, 7, 40, 5, 114, 5)              // 116: jsr goto_w; astore 5; ret 5
            .ref1(175, counter).ref1(183, counter)                // 126: getfield_s_this putfield_s_this
            .op(24).ref2(171, counter).op(59, 24, 30).ref2(179, counter) // 130: wide getfield, putfield
            .op(1).ref2(148, gref, 0).ref2(142, gref, 1).op(0, 59) // 140: checkcast invokeinterface
            .op(1).ref2(149, gref, 0).op(59)                      // 151: instanceof
            .op(30, 144, 11, 59, 30).ref2(145, self).op(59)       // 157: newarray anewarray
            .op(21, 0, 59, 29, 59, 35, 94, 59, 10, 54, 122);      // 166: aload 0 ... return
        b.cls(Samples.HELLO).method(0xff, 0x02, "formats", "()V", c);
        return b;
    }

    @Test
    public void everyOperandFormatVerifies() throws Exception {
        // The whole operand set has to pass, so a failure in a test that patches formats() comes
        // from its patch alone.
        acceptApplet(formats());
    }

    @Test
    public void putfieldOfAnUninitializedValue() throws Exception {
        CapBuilder b = Samples.hello();
        int self = b.cpClass(Samples.HELLO), counter = b.cpInstanceField(Samples.HELLO, 1, "S");
        // Two news and no invokespecial: putfield_s pops the top uninitialized Hello as its short
        // value, so the check fails on that value.
        b.cls(Samples.HELLO).method(0xff, 0x0a, "make", "()V", new CapBuilder.Code(2, 0)
            .ref2(0x8f, self).ref2(0x8f, self).ref1(0x89, counter).op(0x7a));
        rejectApplet(b, "Type mismatch: expected short, found uninitialized");

        b = Samples.hello();
        // next is field token 0 and has Hello's own reference type.
        int next = b.cpInstanceField(Samples.HELLO, 0, "L" + Samples.HELLO + ";");
        int superInit = b.cpStatic(6, Samples.APPLET, "<init>", 0, "()V");
        // The constructor stores this into next before Applet.<init> runs, so the stored value is
        // still uninitialized where a class reference is expected.
        b.cls(Samples.HELLO).method("<init>").code = new CapBuilder.Code(2, 0)
            .op(0x18, 0x18).ref1(0x87, next).op(0x18).ref2(0x8c, superInit).op(0x7a);
        rejectApplet(b, "Type mismatch: expected class at offset 2, found uninitialized");
    }

    @Test
    public void typeErrorInBytecode() throws Exception {
        CapBuilder b = Samples.hello();
        // getstatic_s hits takes bytes 0 to 2, so byte 3 is the sconst_1, and the error appears at
        // the sadd at pc 4.
        process(b).bytes.set(3, 0x18); // sconst_1 becomes aload_0: sadd on a reference
        rejectApplet(b, "At pc 4: Type mismatch: expected short, found class at offset");
    }

    // ---------------------------------------------------------------- other components

    @Test
    public void wrongReferenceLocationTable() throws Exception {
        CapBuilder b = Samples.hello();
        Map<String, byte[]> c = b.build();
        byte[] r = c.get("RefLocation");
        // The last byte belongs to the list of 2-byte index locations, so incrementing it moves
        // that location off the index it pointed at.
        r[r.length - 1]++;
        expect(2, "Verifier", LANG, FRAMEWORK, cap(b, c, "x.cap"), "=2-byte index");
    }

    @Test
    public void methodWithAnInheritedTokenOutsideTheTable() throws Exception {
        CapBuilder b = Samples.hello(); // token 0 is Applet.register, below the public base 1
        // Hello's public base is 1 (see Samples.hello), so token 0 falls in the range inherited
        // from Applet.
        b.cls(Samples.HELLO).method(0, 0x04, "register", "()V", new CapBuilder.Code(0, 0).op(0x7a));
        rejectApplet(b, "The class declares method token 0 but lists it as inherited");
    }

    @Test
    public void debugVariablesSharingASlot() throws Exception {
        // Entries are {slot, start pc, length}. With end 12 the two slot-2 variables cover [0, 12)
        // and [12, 29) and only touch. With 13 both cover pc 12, and the check must fire.
        for (int end : new int[] {12, 13}) { // process is 29 bytes long; slot 2 is taken again at 12
            CapBuilder b = Samples.hello();
            process(b).vars.addAll(List.of(new int[] {0, 0, 29}, new int[] {1, 0, 29}, new int[] {2, 0, end}, new int[] {2, 12, 17}));
            if (end == 12)
                acceptApplet(b);
            else
                rejectApplet(b, "Two variables of method process of class com/acme/hello/Hello share an index in overlapping scopes");
        }
    }

    @Test
    public void installMethodWithWrongSignature() throws Exception {
        CapBuilder b = Samples.hello();
        // Samples.hello declares ([BSB)V; making the last parameter a short gives the type the
        // message prints.
        b.cls(Samples.HELLO).method("install").desc = "([BSS)V";
        rejectApplet(b, "The install method has type void(byte[],short,short)");
    }

    @Test
    public void exportComponentThatDoesNotMatchTheExportFile() throws Exception {
        CapBuilder.Exp e = new CapBuilder.Exp("com/acme/lib", "F00000000201", 1, 0, 1);
        // The export file calls count a byte field, while samples/lib.cap declares it as a short.
        e.cls(0, 0x0001, Samples.COUNTER, new String[] {Samples.OBJECT})
            .field(0, 0x0009, "count", "B").method(0, 0x0009, "peek", "()S");
        expect(2, "Verifier", LANG, exp(e, "lib.exp"), "samples/lib.cap",
               "=Field byte count: The field type differs from the export file");
    }

    @Test
    public void debugFieldNamesThatDoNotMatchTheExportFile() throws Exception {
        CapBuilder b = Samples.lib();
        // Format 2.2 with a Debug component, as in Samples.hello, so field names are present to
        // compare.
        b.capMinor = 2;
        b.debug = true;
        CapBuilder.Cls c = b.cls(Samples.COUNTER);
        c.instanceSize = 2;
        c.field(0, 0x01, "a", "S");
        c.field(1, 0x01, "b", "S");
        CapBuilder.Exp e = new CapBuilder.Exp("com/acme/lib", "F00000000201", 1, 0, 1);
        // The export file names its static field b, so the CAP file's static field count has no
        // counterpart.
        e.cls(0, 0x0001, Samples.COUNTER, new String[] {Samples.OBJECT}).field(0, 0x0009, "b", "S")
            .field(0, 0x0001, "a", "S").field(1, 0x0001, "count", "S").method(0, 0x0009, "peek", "()S");
        expect(2, "Verifier", LANG, exp(e, "lib.exp"), cap(b, "lib.cap"),
               "=Static field count of class com/acme/lib/Counter has no matching field descriptor");
    }

    /** Static arrays of Hello with initializers {type, bytes...}; field i has descriptor descs[i]. */
    static CapBuilder arrays(String[] descs, int[]... inits) {
        CapBuilder b = Samples.hello();
        // inits needs at least one row per descriptor, and each row needs at least its type.
        for (int i = 0; i < descs.length; i++) {
            CapBuilder.Fld f = b.cls(Samples.HELLO).field(0xff, 0x08, "a" + i, descs[i]);
            f.initType = inits[i][0];
            // The leading type is dropped, so the row {3, 1, 2} gives initType 3 and init {1, 2}.
            f.init = new byte[inits[i].length - 1];
            for (int k = 1; k < inits[i].length; k++) f.init[k - 1] = (byte) inits[i][k];
        }
        return b;
    }

    @Test
    public void staticArraysMatchTheirInitializers() throws Exception {
        // As the messages below show, type 2 is boolean, 3 is byte and 4 is short; {4, 0, 1} gives
        // a short array the bytes 0 and 1.
        acceptApplet(arrays(new String[] {"[B", "[S", "[Z"}, new int[] {3, 1, 2}, new int[] {4, 0, 1}, new int[] {2, 0, 1}));
        rejectApplet(arrays(new String[] {"[B", "[S"}, new int[] {3, 1}, new int[] {3, 1, 2}),
                     "Static field of type short[] has an initializer of type byte[]");
        // The value 2 is refused in a boolean array, where 0 and 1 passed in the first call.
        rejectApplet(arrays(new String[] {"[B", "[Z"}, new int[] {3, 1}, new int[] {2, 0, 2}),
                     "Boolean array initializer holds 2");
        rejectApplet(arrays(new String[] {"[B"}, new int[] {4, 0, 1}),
                     "Static field of type byte[] has an initializer of type short[]");
    }

    static final String RMI_AID = "F00000000401";

    /**
     * Export file of java/rmi, minor version 2, whose Remote interface the remote sample packages
     * import.
     */
    static CapBuilder.Exp rmi() {
        CapBuilder.Exp e = new CapBuilder.Exp("java/rmi", RMI_AID, 1, 0, 1);
        e.minor = 2;
        e.cls(0, 0x1601, "java/rmi/Remote", new String[] {Samples.OBJECT});
        return e;
    }

    /**
     * A library (CAP format 2.2) with the remote interface Purse, its remote implementation
     * PurseImpl and subclasses of it, depth classes in all; each class's remote information lists
     * the methods with the given tokens.
     */
    static CapBuilder purse(int depth, int... remoteTokens) {
        CapBuilder b = new CapBuilder("com/acme/purse", "F00000000501");
        b.debug = false;
        b.imports(Samples.LANG_AID, 1, 0, Samples.LANG_CLASSES).imports(RMI_AID, 1, 0, "java/rmi/Remote");
        b.signaturePool = new byte[] {1, 0x40, 2, 0x41}; // ()S and (S)V
        String purse = "com/acme/purse/Purse";
        CapBuilder.Cls p = b.cls(purse, 0, 0xc1);
        p.infoFlags = 0xa;
        p.remoteName = "Purse";
        p.interfaces.add("java/rmi/Remote");
        p.method(0, 0x41, "getBalance", "()S", null);
        p.method(1, 0x41, "debit", "(S)V", null);
        String[] names = {"PurseImpl", "BigPurse", "HugePurse"};
        // names has three entries, so depth may be 1 to 3.
        for (int i = 0; i < depth; i++) {
            CapBuilder.Cls c = b.cls("com/acme/purse/" + names[i], i + 1, 0x01);
            c.infoFlags = 2;
            CapBuilder.Out r = new CapBuilder.Out().u1(remoteTokens.length);
            // With the pool above, signature offset 2t points at ()S for token 0 (getBalance) and
            // at (S)V for token 1 (debit).
            for (int t : remoteTokens) r.u2(t + 1).u2(2 * t).u1(t); // hash, signature, token
            r.u1(0).u1(names[i].length()).bytes(names[i].getBytes());
            c.remoteInfo = r.u1(1).u2(2 + b.signaturePool.length).toByteArray(); // Purse comes first
            // Subclasses inherit both methods, so their public base 2 starts after tokens 0 and 1,
            // and they add no interfaces or code.
            if (i > 0) {
                c.superName = "com/acme/purse/" + names[i - 1];
                c.publicBase = 2;
                continue;
            }
            c.interfaces.add(purse);
            c.interfaces.add("java/rmi/Remote");
            // One row per interface, in the order added: Purse's row holds 0 and 1, and Remote's
            // row is empty.
            c.interfaceMethods.add(new int[] {0, 1});
            c.interfaceMethods.add(new int[0]);
            c.publicVtable.add("getBalance");
            c.publicVtable.add("debit");
            // getBalance is sconst_0 sreturn; debit is a bare return.
            c.method(0, 0x01, "getBalance", "()S", new CapBuilder.Code(1, 0).op(3, 120));
            c.method(1, 0x01, "debit", "(S)V", new CapBuilder.Code(0, 0).op(122));
        }
        return b;
    }

    @Test
    public void remoteMethodsInheritedThroughSeveralSuperclasses() throws Exception {
        String rmi = exp(rmi(), "rmi.exp");
        // All three classes list tokens 0 and 1 and pass. A lone PurseImpl that lists only
        // getBalance leaves debit out and fails.
        expect(0, "Verifier", LANG, rmi, cap(purse(3, 0, 1), "purse.cap"), "=0 warning(s) and 0 errors");
        expect(2, "Verifier", LANG, rmi, cap(purse(1, 0), "short.cap"),
               "=Remote methods of the class are missing from its remote information");
        // Top extends Mid extends the remote class PurseImpl of another package.
        CapBuilder.Exp e = new CapBuilder.Exp("com/acme/purse", "F00000000501", 1, 0, 1);
        e.minor = 2;
        // Describes the package that purse() builds, so wallet can import Purse and PurseImpl
        // through this export file alone.
        e.cls(0, 0x1601, "com/acme/purse/Purse", new String[] {Samples.OBJECT}, "java/rmi/Remote")
            .method(0, 0x0401, "getBalance", "()S").method(1, 0x0401, "debit", "(S)V");
        e.cls(1, 0x1001, "com/acme/purse/PurseImpl", new String[] {Samples.OBJECT}, "com/acme/purse/Purse",
              "java/rmi/Remote").method(0, 0x0001, "getBalance", "()S").method(1, 0x0001, "debit", "(S)V");
        CapBuilder b = new CapBuilder("com/acme/wallet", "F00000000601");
        b.debug = false;
        b.imports(Samples.LANG_AID, 1, 0, Samples.LANG_CLASSES)
            .imports("F00000000501", 1, 0, "com/acme/purse/Purse", "com/acme/purse/PurseImpl");
        b.signaturePool = new byte[] {1, 0x40, 2, 0x41};
        String[] names = {"Mid", "Top"};
        for (int i = 0; i < 2; i++) {
            CapBuilder.Cls c = b.cls("com/acme/wallet/" + names[i], i, 0x01);
            c.infoFlags = 2;
            c.superName = i == 0 ? "com/acme/purse/PurseImpl" : "com/acme/wallet/Mid";
            c.publicBase = 2;
            // Same layout as in purse(): entries {hash 1, sig 0, token 0} and {2, 2, 1}, then a 0,
            // the name length and name, and a final 0. u1(3) must equal the name length, which is
            // 3 for both Mid and Top.
            c.remoteInfo = new CapBuilder.Out().u1(2).u2(1).u2(0).u1(0).u2(2).u2(2).u1(1)
                .u1(0).u1(3).bytes(names[i].getBytes()).u1(0).toByteArray();
        }
        expect(0, "Verifier", LANG, rmi, exp(e, "purse.exp"), cap(b, "wallet.cap"), "=0 warning(s) and 0 errors");
    }

    /** Verifies two CAP files in one run, in both orders. */
    @Test
    public void severalCapFilesInOneRun() throws Exception {
        CapBuilder.Exp framework = Samples.framework();
        framework.cls(4, 0x0601, "javacard/framework/MultiSelectable", new String[] {Samples.OBJECT});
        String fw = exp(framework, "framework.exp");
        CapBuilder other = Samples.hello(false); // imports javacard/framework only
        // A second package with its own AID; its applet AID at 302 keeps the package AID as its
        // prefix.
        other.pkg = "com/acme/other";
        other.aid = "F00000000301";
        other.applets.get(0)[0] = "F0000000030101";
        other.debug = false;
        String a = cap(Samples.hello(), "hello.cap"), b = cap(other, "other.cap");
        expect(0, "Verifier", LANG, fw, a, b, "=Now verifying " + b, "=0 warning(s) and 0 errors");
        Run r = expect(0, "Verifier", LANG, fw, b, a, "=Now verifying " + a);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // occurrences. For example, "x and 0 errors y and 0 errors" splits into three pieces, and
        // 2 means each file got its own summary.
        org.junit.Assert.assertEquals(r.out, 2, r.out.split("and 0 errors", -1).length - 1);
        // The same remote package twice: its remote names belong to each file on its own.
        String purse = cap(purse(1, 0, 1), "purse.cap");
        r = expect(0, "Verifier", LANG, exp(rmi(), "rmi.exp"), purse, purse);
        org.junit.Assert.assertEquals(r.out, 2, r.out.split("and 0 errors", -1).length - 1);
    }
}
