/*
 * Writes export files from CapBuilder.Exp, each with one flaw, and runs VerifyExp on them,
 * expecting status 2 and the quoted message. counter() supplies the Counter class that each test
 * extends.
 */
package com.sun.javacard.offcardverifier;

import org.junit.Test;

/** Faulty export files, rejected by VerifyExp. */
public class ExportFileTest extends Tools {

    CapBuilder.Exp counter() {
        CapBuilder.Exp e = new CapBuilder.Exp("com/acme/lib", "F00000000201", 1, 0, 1);
        e.cls(0, 0x0001, Samples.COUNTER, new String[] {Samples.OBJECT});
        return e;
    }

    @Test
    public void duplicateField() throws Exception {
        // The two fields differ only in token, so they clash on name and type.
        CapBuilder.Exp e = counter().field(0, 0x0001, "extra", "S").field(1, 0x0001, "extra", "S");
        expect(2, "VerifyExp", exp(e, "lib.exp"), "=Field short extra: The field is declared twice");
    }

    @Test
    public void newMethodWithAnInheritedToken() throws Exception {
        // Counter's peek already holds token 0, so Big's new poke that reuses it is rejected.
        // Without peek, the same poke passes.
        CapBuilder.Exp e = counter().method(0, 0x0001, "peek", "()S");
        e.cls(1, 0x0001, "com/acme/lib/Big", new String[] {Samples.COUNTER, Samples.OBJECT}).method(0, 0x0001, "poke", "()S");
        expect(2, "VerifyExp", exp(e, "lib.exp"), "=Method short poke(): A new virtual method has a token");
        e = counter();
        e.cls(1, 0x0001, "com/acme/lib/Big", new String[] {Samples.COUNTER, Samples.OBJECT}).method(0, 0x0001, "poke", "()S");
        expect(0, "VerifyExp", exp(e, "lib.exp"), "=0 errors");
    }

    @Test
    public void duplicateMethod() throws Exception {
        // The class-typed parameter is printed in dotted form in the message.
        String sig = "(L" + Samples.COUNTER + ";)S";
        CapBuilder.Exp e = counter().method(0, 0x0009, "peek", sig).method(1, 0x0009, "peek", sig);
        expect(2, "VerifyExp", exp(e, "lib.exp"),
               "=Method short peek(com.acme.lib.Counter): The method is declared twice");
    }
}
