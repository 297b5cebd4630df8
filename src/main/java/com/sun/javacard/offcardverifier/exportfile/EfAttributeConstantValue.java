package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.IOException;

/**
 * This class represents the ConstantValue attribute.
 */

public class EfAttributeConstantValue extends EfAttribute {
    int constantvalueIndex;

    /**
     * Construct the ConstantValue attribute.
     *
     * @param ef the export file in which this attribute resides
     */
    EfAttributeConstantValue(ExportFile ef) {
	super(ef);
    }

    /**
     * Read the attribute's contents from the export file.
     */
    @Override
    void read() throws IOException {
	// The body is a single two-byte constant pool index, so any other length is rejected before
	// reading.
	if (attributeLength != 2)
	    throw new VerifierError("EfAttributeConstantValue.1", attributeLength);
	constantvalueIndex = ef.in.readUnsignedShort();
	ef.checkIntegerIndex(constantvalueIndex);
    }

    /**
     * get the constant value in this attribute.
     *
     * @return the value, as an int, as in the export file
     */
    int value() {
	// The cast relies on constantvalueIndex having passed checkIntegerIndex in read().
	EfConstant_Integer ecInt = (EfConstant_Integer)ef.constantPool[constantvalueIndex];
	return ecInt.value(); // it's already as an int in the export file
    }

    /**
     * Verify that the ConstantValue attribtue for the field whose
     * type is as specified matches the field's type.
     *
     * @param sig is the literal signature of the field whose attribtue this is
     * @throws VerifierError if the attribtue value does not mactch the field's type
     */
    void verify(String sig) {
	int value = value();
	int high;
	int low;
	// Only boolean, byte, short and int fields may carry a constant value; bounds are inclusive,
	// so a byte field holding 200 fails while -128 passes.
	if (sig.equals("Z")) {
	    high = 1;
	    low = 0;
	} else if (sig.equals("B")) {
	    high = Byte.MAX_VALUE;
	    low = Byte.MIN_VALUE;
	} else if (sig.equals("S")) {
	    high = Short.MAX_VALUE;
	    low = Short.MIN_VALUE;
	} else if (sig.equals("I")) {
	    high = Integer.MAX_VALUE;
	    low = Integer.MIN_VALUE;
	} else {
	    throw new VerifierError("EfAttributeConstantValue.2"); 
	} 
	if (value >= low && value <= high)
	    return;
	else 
	    throw new VerifierError("EfAttributeConstantValue.3", value);
    }
}
