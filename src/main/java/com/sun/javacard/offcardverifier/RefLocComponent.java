/*
 * Checks the reference-location component against the bytecode it describes. Its two delta lists,
 * one for one-byte index positions and one for two-byte index positions, are decoded into absolute
 * offsets. The method bodies of every non-interface class are then walked instruction by
 * instruction to collect the offsets where operands hold such indices, along with the catch-type
 * slot of each exception handler. Both decoded lists must equal their browsed sets element for
 * element, and the component size must agree with its two counts; any mismatch throws
 * VerifierError.
 */
package com.sun.javacard.offcardverifier;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

class RefLocComponent extends Safeptr {

    RefLocComponent(byte[] d) {
	super(d, "ReferenceLocation");
    }

    /**
     * The layout is a u2 count of byte-index deltas at offset 0 with the deltas from offset 2,
     * then a u2 count of two-byte-index deltas followed by those deltas.
     */
    int byteIndexCount() {
	return u2(0);
    }
    Safeptr offsetsToByteIndices() {
	return offset(2);
    }
    int byte2_indexCount() {
	// The second count sits right after the first delta list; for example, 3 byte deltas put it at
	// offset 2 + 3 = 5 and its deltas at 7.
	return u2(2 + byteIndexCount());
    }
    Safeptr offsetsToByte2Indices() {
	return offset(4 + byteIndexCount());
    }

    void verify() {
        if (Verifier.verbose >= 2)
            Messages.println("RefLocComponent.100");
	Vector reflocByteIndices = new Vector();	// Items are of type Integer
	Vector reflocByte2Indices = new Vector();

	addReflocs(reflocByteIndices, byteIndexCount(), offsetsToByteIndices());
	addReflocs(reflocByte2Indices, byte2_indexCount(), offsetsToByte2Indices());

	// A TreeSet keeps the browsed offsets ascending and collapses duplicates, which the merge
	// comparison in checkReflocEqual relies on; the decoded lists are ascending because deltas are
	// never negative.
	TreeSet browsedByteRefs = new TreeSet();
	TreeSet browsedByte2Refs = new TreeSet();

	ClassDescriptor c = Cap.Descriptor.firstClassDescriptor();
	int classesLeft = Cap.Descriptor.classCount();
	while (classesLeft > 0) {
	    // Interfaces contribute no methods to the walk.
	    if ((c.flags() & Cap.CF_ACC_INTERFACE) == 0)
		for (int j = 0; j < c.methodCount(); j++) {
		    MethodDescriptor m = ((ClassDescriptor) c).methodDescr(j);
		    addReferencesInMethod(browsedByteRefs, browsedByte2Refs, m);
		}
	    classesLeft--;
	    c.next();
	}

	// Handlers with a catch type of zero carry no index; otherwise the two-byte catch-type index
	// lies 6 bytes into the handler entry.
	for (int i = 0; i < Cap.Method.handlerCount(); i++) {
	    ExnHandlerInfo eh = Cap.Method.exceptionHandler(i);
	    if (eh.catchType() != 0)
		browsedByte2Refs.add(new Integer(eh.ofs + 6));
	}

	checkReflocEqual(reflocByteIndices, browsedByteRefs, 1);
	checkReflocEqual(reflocByte2Indices, browsedByte2Refs, 2);

	// Two u2 count fields plus one byte per delta must fill the component exactly; for example, 3
	// and 4 deltas require a size of 11.
	if (4 + byteIndexCount() + byte2_indexCount()
	    != Cap.ReferenceLocation.size())
	    throw new VerifierError
		("RefLocComponent.1");
    }

    /**
     * Turns delta bytes into running offsets; for example, deltas 3, 255, 10 yield offsets 3 and
     * 268, because the 255 step moves the sum without adding an entry.
     */
    private void addReflocs(Vector ref, int cnt, Safeptr off) {
	int o = 0;
	for (int i = 0; i < cnt; i++) {
	    int v = off.u1(i);
	    o += v;
	    // a delta of 255 only advances the offset, it marks no reference
	    if (v != 255)
		ref.add(new Integer(o));
	}
    }

    private void addReferencesInMethod
	(TreeSet byteRefs, TreeSet byte2Refs, MethodDescriptor m) {

	MethodInfo info = Cap.Method.methodInfo(m.methodOffset());
	int flags = info.flags();
	// Abstract methods have no bytecode to walk.
	if ((flags & Cap.ACC_ABSTRACT) != 0)
	    return;

	Safeptr bcp;
	if ((flags & Cap.ACC_EXTENDED) == 0)
	    bcp = info.bytecodeCompact();
	else
	    bcp = info.bytecodeExtended();
	// The walk covers exactly the method's bytecode count and advances by each instruction's own
	// length, so a miscounted length would shift every recorded offset.
	int end = bcp.ofs +	m.bytecodeCount();
	while (bcp.ofs < end) {
	    Instr instr = Instr.instrAt(bcp);

	    switch (instr.opcode) {
	    // two-byte index directly after the opcode
	    case 123:
	    case 124:
	    case 125:
	    case 126:
	    case 127:
	    case 128:
	    case 129:
	    case 130:
	    case 139:
	    case 140:
	    case 141:
	    case 143:
	    case 145:
	    case 169:
	    case 170:
	    case 171:
	    case 172:
	    case 177:
	    case 178:
	    case 179:
	    case 180:
		byte2Refs.add(new Integer(bcp.ofs + 1));
		break;

	    // one-byte index directly after the opcode
	    case 131:
	    case 132:
	    case 133:
	    case 134:
	    case 135:
	    case 136:
	    case 137:
	    case 138:
	    case 173:
	    case 174:
	    case 175:
	    case 176:
	    case 181:
	    case 182:
	    case 183:
	    case 184:
		byteRefs.add(new Integer(bcp.ofs + 1));
		break;

	    // two-byte index after a one-byte operand
	    case 142:
		byte2Refs.add(new Integer(bcp.ofs + 2));
		break;

	    case 148:
	    case 149:
		// For these opcodes the index follows the first operand byte, and only a class (0) or
		// a reference array type carries one.
		switch (bcp.u1(1)) {
		case 0:
		case Cap.TypeObjectrefarray:
		    byte2Refs.add(new Integer(bcp.ofs + 2));
		    break;
		}
		break;
	    }

	    bcp.advance(instr.length());
	}
    }

    /**
     * Merges two ascending sequences pairwise: error 2 reports a listed offset with no browsed
     * counterpart, error 3 a browsed offset missing from the list, and errors 4 and 5 whichever
     * side has entries left over; offLength tags which list failed.
     */
    private void checkReflocEqual(Vector reflocs, TreeSet browsed, int offLength) {
	Enumeration e = reflocs.elements();
	Iterator b = browsed.iterator();

	while (e.hasMoreElements() && b.hasNext()) {
	    int r = ((Integer) e.nextElement()).intValue();
	    int a = ((Integer) b.next()).intValue();
	    if (r < a)
		throw new VerifierError("RefLocComponent.2", offLength, r);
	    if (r > a)
		throw new VerifierError("RefLocComponent.3", offLength, a);
	}

	if (e.hasMoreElements())
	    throw new VerifierError("RefLocComponent.4", offLength);
	if (b.hasNext())
	    throw new VerifierError("RefLocComponent.5", offLength);
    }

}
