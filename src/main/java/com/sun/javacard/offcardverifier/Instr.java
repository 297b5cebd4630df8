package com.sun.javacard.offcardverifier;

//==============================================================

/**
 * The class for one decoded Java Card bytecode instruction. The operands are kept in arg, arg2
 * and arg3 as the checks read them; branch offsets are relative to the instruction's own start.
 * The two switch instructions have subclasses of their own.
 */
class Instr {
    int opcode;
    int arg;
    int arg2;
    int arg3;
    /** The exception handlers that cover this instruction, chained by Checkcode. */
    ExnHandler handler;

    Instr(int op) {
        opcode = op;
    }

    /** The length of the instruction in bytes, opcode included. */
    int length() {
        return instrLength[opcode];
    }

    boolean isBackwardBranch() {
        // 96 to 113 are ifeq through jsr and 152 to 168 are ifeq_w through goto_w; offsets count
        // from the instruction's start, so a negative arg points backward.
        return ((opcode >= 96 && opcode <= 113) || (opcode >= 152 && opcode <= 168)) && arg < 0;
    }

    static final String[] instrName = {
        "nop", "aconst_null", "sconst_m1", "sconst_0", "sconst_1", "sconst_2", "sconst_3",
        "sconst_4", "sconst_5", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3",
        "iconst_4", "iconst_5", "bspush", "sspush", "bipush", "sipush", "iipush", "aload",
        "sload", "iload", "aload_0", "aload_1", "aload_2", "aload_3", "sload_0", "sload_1",
        "sload_2", "sload_3", "iload_0", "iload_1", "iload_2", "iload_3", "aaload", "baload",
        "saload", "iaload", "astore", "sstore", "istore", "astore_0", "astore_1", "astore_2",
        "astore_3", "sstore_0", "sstore_1", "sstore_2", "sstore_3", "istore_0", "istore_1",
        "istore_2", "istore_3", "aastore", "bastore", "sastore", "iastore", "pop", "pop2", "dup",
        "dup2", "dup_x", "swap_x", "sadd", "iadd", "ssub", "isub", "smul", "imul", "sdiv", "idiv",
        "srem", "irem", "sneg", "ineg", "sshl", "ishl", "sshr", "ishr", "sushr", "iushr", "sand",
        "iand", "sor", "ior", "sxor", "ixor", "sinc", "iinc", "s2b", "s2i", "i2b", "i2s", "icmp",
        "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "ifnull", "ifnonnull", "if_acmpeq",
        "if_acmpne", "if_scmpeq", "if_scmpne", "if_scmplt", "if_scmpge", "if_scmpgt", "if_scmple",
        "goto", "jsr", "ret", "stableswitch", "itableswitch", "slookupswitch", "ilookupswitch",
        "areturn", "sreturn", "ireturn", "return", "getstatic_a", "getstatic_b", "getstatic_s",
        "getstatic_i", "putstatic_a", "putstatic_b", "putstatic_s", "putstatic_i", "getfield_a",
        "getfield_b", "getfield_s", "getfield_i", "putfield_a", "putfield_b", "putfield_s",
        "putfield_i", "invokevirtual", "invokespecial", "invokestatic", "invokeinterface", "new",
        "newarray", "anewarray", "arraylength", "athrow", "checkcast", "instanceof", "sinc_w",
        "iinc_w", "ifeq_w", "ifne_w", "iflt_w", "ifge_w", "ifgt_w", "ifle_w", "ifnull_w",
        "ifnonnull_w", "if_acmpeq_w", "if_acmpne_w", "if_scmpeq_w", "if_scmpne_w", "if_scmplt_w",
        "if_scmpge_w", "if_scmpgt_w", "if_scmple_w", "goto_w", "getfield_a_w", "getfield_b_w",
        "getfield_s_w", "getfield_i_w", "getfield_a_this", "getfield_b_this", "getfield_s_this",
        "getfield_i_this", "putfield_a_w", "putfield_b_w", "putfield_s_w", "putfield_i_w",
        "putfield_a_this", "putfield_b_this", "putfield_s_this", "putfield_i_this"
    };

    /** True for each opcode that handles an int value. */
    static final boolean[] instrInt = new boolean[256];

    /** The length of each fixed-length opcode; 0 for the switches and unknown opcodes. */
    private static final int[] instrLength = new int[256];

    static {
        // Indexes into instrName: for example, 9 is iconst_m1, 20 is iipush and 95 is icmp.
        int[] ints = {9, 10, 11, 12, 13, 14, 15, 18, 19, 20, 23, 32, 33, 34, 35, 39, 42, 51, 52,
            53, 54, 58, 66, 68, 70, 72, 74, 76, 78, 80, 82, 84, 86, 88, 90, 92, 93, 94, 95, 116,
            118, 121, 126, 130, 134, 138, 151, 172, 176, 180, 184};
        for (int i = 0; i < ints.length; i++)
            instrInt[ints[i]] = true;
        // The defaults must come first because the runs below overwrite them; opcodes past
        // instrName keep length 0.
        for (int op = 0; op < instrName.length; op++)
            instrLength[op] = 1;
        // Each run of opcodes {first, last, length} that has operands.
        int[][] runs = {{16, 16, 2}, {17, 17, 3}, {18, 18, 2}, {19, 19, 3}, {20, 20, 5},
            {21, 23, 2}, {40, 42, 2}, {63, 64, 2}, {89, 90, 3}, {96, 112, 2}, {113, 113, 3},
            {114, 114, 2}, {115, 118, 0}, {123, 130, 3}, {131, 138, 2}, {139, 141, 3},
            {142, 142, 5}, {143, 143, 3}, {144, 144, 2}, {145, 145, 3}, {148, 149, 4},
            {150, 151, 4}, {152, 168, 3}, {169, 172, 3}, {173, 176, 2}, {177, 180, 3},
            {181, 184, 2}};
        for (int i = 0; i < runs.length; i++)
            for (int op = runs[i][0]; op <= runs[i][1]; op++)
                instrLength[op] = runs[i][2];
    }

    /**
     * Decodes the instruction at p without moving p.
     * @exception VerifierError if the opcode is not a Java Card bytecode or the operands run
     * past the component
     */
    static Instr instrAt(Safeptr p) {
        int op = p.u1(0);
        // This also rejects every opcode past the names table, whose length would be 0.
        if (op >= instrName.length)
            throw new VerifierError("Instr.1", op, p);
        switch (op) {
        case 115:
        case 116: {
            InstrTableSwitch t = new InstrTableSwitch(op);
            boolean wide = op == 116;
            // Layout: default at 1, then low and high bounds, then one s2 offset per entry; the
            // narrow form's offsets start at 7, the wide form's at 11.
            t.dfl = p.s2(1);
            t.low = wide ? p.s4(3) : p.s2(3);
            t.high = wide ? p.s4(7) : p.s2(5);
            // This is done in long because s4 bounds can span more than an int; low -2^31 and high
            // 2^31-1 give 2^32.
            long n = (long) t.high - t.low + 1;
            // A table Checkcode rejects gets no offsets, so it is never sized by its bounds.
            t.offsets = new int[(n <= 0 || n > 65536) ? 0 : (int) n];
            for (int k = 0; k < t.offsets.length; k++)
                t.offsets[k] = p.s2((wide ? 11 : 7) + 2 * k);
            return t;
        }
        case 117:
        case 118: {
            InstrLookupSwitch l = new InstrLookupSwitch(op);
            int keySize = op == 118 ? 4 : 2;
            l.dfl = p.s2(1);
            // ncases is unsigned, so 0 gives empty arrays and the largest count is 65535.
            l.ncases = p.u2(3);
            l.keys = new int[l.ncases];
            l.offsets = new int[l.ncases];
            for (int k = 0; k < l.ncases; k++) {
                // Each pair is the key plus an s2 offset; pair 2 of ilookupswitch starts at 5 + 6
                // * 2 = 17.
                int at = 5 + (keySize + 2) * k;
                l.keys[k] = keySize == 4 ? p.s4(at) : p.s2(at);
                l.offsets[k] = p.s2(at + keySize);
            }
            return l;
        }
        }
        Instr i = new Instr(op);
        // The load and store forms with a built-in slot carry it in the opcode, so sload_1 (29)
        // gives arg 1.
        if (op >= 24 && op <= 35)
            i.arg = (op - 24) % 4;
        else if (op >= 43 && op <= 54)
            i.arg = (op - 43) % 4;
        else if (op == 63 || op == 64) {
            // dup_x and swap_x pack two counts into one byte: 0x31 gives arg 3 and arg2 1.
            i.arg = p.u1(1) >> 4;
            i.arg2 = p.u1(1) & 0xf;
        } else if (op == 89 || op == 90) {
            // sinc and iinc take an unsigned local index and a signed byte constant.
            i.arg = p.u1(1);
            i.arg2 = p.s1(2);
        } else if (op == 150 || op == 151) {
            i.arg = p.u1(1);
            i.arg2 = p.s2(2);
        } else if (op == 142) {
            i.arg3 = p.u1(1);
            i.arg = p.u2(2);
            i.arg2 = p.u1(4);
        } else if (op == 148 || op == 149) {
            i.arg = p.u1(1);
            i.arg2 = p.u2(2);
        } else if (op == 16 || op == 18 || (op >= 96 && op <= 112))
            i.arg = p.s1(1);
        else if (op == 17 || op == 19 || op == 113 || (op >= 152 && op <= 168))
            i.arg = p.s2(1);
        else if (op == 20)
            i.arg = p.s4(1);
        else if (i.length() == 2)
            i.arg = p.u1(1);
        else if (i.length() == 3)
            i.arg = p.u2(1);
        return i;
    }

    /**
     * Decodes the count bytes of a method's code from p. The result holds each instruction at
     * the offset where it starts and null at every other offset.
     */
    static Instr[] instrsBetween(Safeptr p, int count) {
        // Offsets inside an instruction stay null, so a branch target must land on a non-null
        // entry.
        Instr[] code = new Instr[count];
        int ofs = 0;
        while (ofs < count) {
            Instr i = instrAt(p.offset(ofs));
            code[ofs] = i;
            // Decoding stops at a table switch that has no offsets; Checkcode then rejects it.
            if (i instanceof InstrTableSwitch && ((InstrTableSwitch) i).offsets.length == 0)
                break;
            ofs += i.length();
        }
        return code;
    }
}
