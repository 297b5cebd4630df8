/*
 * Decodes a constant-pool string stored as a two-byte byte count followed by modified UTF-8 bytes.
 * One-, two- and three-byte sequences are accepted, and a raw zero byte is rejected. validate has
 * nothing to check.
 */
package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

class EfConstant_Utf8 extends EfConstantInfo {
    String contents;

    EfConstant_Utf8(ExportFile ef) {
        super(ef);
    }

    @Override
    void read() throws IOException {
        // len counts encoded bytes, so the char array is sized for the worst case of one char per
        // byte; j counts the chars actually produced.
        int len = this.ef.in.readUnsignedShort();
        char[] ca = new char[len];
        int i = 0;
        int j = 0;
        while (i < len) {
            int c = this.ef.in.readUnsignedByte();
            if ((c & 0x80) == 0) {
                if (c != 0) {
                    ca[j] = (char) c;
                    i++;
                } else {
                    throw new VerifierError("EfConstant_Utf8.1");
                }
            } else if ((c & 0xE0) == 0xC0) {
                int d = this.ef.in.readUnsignedByte();
                if ((d & 0xC0) == 0x80) {
                    // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9. A NUL character arrives
                    // through this branch as C0 80.
                    ca[j] = (char) (((c & 0x1F) << 6) | (d & 0x3F));
                    i += 2;
                } else {
                    throw new VerifierError("EfConstant_Utf8.2");
                }
            } else if ((c & 0xF0) == 0xE0) {
                int d2 = this.ef.in.readUnsignedByte();
                int e = this.ef.in.readUnsignedByte();
                if ((d2 & 0xC0) == 0x80 && (e & 0xC0) == 0x80) {
                    ca[j] = (char) (((c & 0x0F) << 12) | ((d2 & 0x3F) << 6) | (e & 0x3F));
                    i += 3;
                } else {
                    throw new VerifierError("EfConstant_Utf8.2");
                }
            } else {
                throw new VerifierError("EfConstant_Utf8.2");
            }
            j++;
        }
        this.contents = new String(ca, 0, j);
    }

    @Override
    void validate() {
    }
}
