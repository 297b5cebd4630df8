package com.sun.javacard.offcardverifier;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class describes the Method component of a CAP file.
 * Method verify concentrates the checks of this component.
 */
class MethodComponent extends Safeptr {
    MethodComponent(byte[] data) {
        super(data, "Method");
    }
    //--------------------------------------------------------------
    int handlerCount() {
        return u1(0);
    }
    ExnHandlerInfo exceptionHandler(int k) {
        return new ExnHandlerInfo(offset(1+k*8));
    }
    Safeptr methInfo() {
        // method_info entries start after the handler table: for 2 handlers, at offset 1+2*8=17.
        return offset(1+handlerCount()*8);
    }
    MethodInfo methodInfo(int offset) {
        return new MethodInfo(offset(offset));
    }
    Safeptr methodCode(int offset) {
        return offset(offset);
    }
//--------------------------------------------------------------

    /**
     * This method checks the Method component in depth.  For every
     * method of every non-interface class it checks the method header
     * and exception handler ranges and type checks the bytecode with
     * Checkcode; afterwards the exception handler table and the
     * layout of the methods in the component are checked.
     */
    void verify() {
	if (Verifier.verbose >= 2) {
	    Messages.println("MethodComponent.100");
	}
        allMethods = new TreeSet();
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        int cno = Cap.Descriptor.classCount();
        while (cno-->0) {
            // Interfaces have no method bodies to check.
            if ((cd.flags() & Cap.CF_ACC_INTERFACE) == 0) { // skip interfaces
                for (int i=0; i<cd.methodCount(); i++) {
                    MethodDescriptor md = cd.methodDescr(i);
                    MethodInfo methInfo = methodInfo(md.methodOffset());
                    try {
                        verifyMethod(cd, md, methInfo);
                    } catch (AbstrInterpError e) { // add the method descriptor
                        throw new AbstrInterpError("MethodComponent.1", md, methInfo, e.getMessage(), e, cd);
                    } catch (VerifierError e) { // only need the method descriptor!
                        throw new VerifierError("MethodComponent.1", md, methInfo, e.getMessage());
                    }
                }
            }
            cd.next();
        }
        // Handler ordering and method layout can only be judged once every method has been
        // recorded in allMethods.
        verifyHandlers();
        verifyOverlap();
        allMethods = null;
    }

//--------------------------------------------------------------

    /**
     * This is the central method for verifying a method (the one with all
     * the details); it is only called by verify.
     */
    private void verifyMethod(ClassDescriptor c, MethodDescriptor md, MethodInfo mi) {
        int infoFlags = mi.flags();
        // Only the abstract and extended header flags may be set in a method info.
        if ((infoFlags & ~(Cap.ACC_ABSTRACT | Cap.ACC_EXTENDED)) != 0) {
            throw new VerifierError("MethodComponent.9", infoFlags);
        }
        // the abstract flag must agree between descriptor and method info
        boolean descrAbstract = (md.flags() & Cap.MF_ACC_ABSTRACT) != 0;
        boolean infoAbstract = (infoFlags & Cap.ACC_ABSTRACT) != 0;
        if (descrAbstract != infoAbstract) {
            throw new VerifierError("MethodComponent.2");
        }
        int flags = infoFlags;
        // Compact headers take 2 bytes and extended ones take 4.
        int headersize = (flags & Cap.ACC_EXTENDED)==0 ? 2 : 4;
        // size of the method header: compact or extended
        int length = md.bytecodeCount();
        if ((flags & Cap.ACC_EXTENDED)!=0) {
            if (mi.paddingExtended()!=0)
                throw new VerifierError("MethodComponent.14");
        }
        // Moves the pointer to the end of the method's code, so an out-of-component length fails
        // here before any handler or bytecode check.
        mi.offset(headersize+length);
        // Check exception handlers
        int index = md.exnHandlerIndex();
        int count = md.exnHandlerCount();
        // A method without handlers must also have index 0, and handler ranges must stay inside
        // the table.
        if (count == 0) {
            if (index != 0) {
                throw new VerifierError("MethodComponent.3");
            }
        } else if (index + count > handlerCount()) {
            throw new VerifierError("MethodComponent.4");
        }
        {
            // Any handler whose range overlaps this method's bytes must be one of this method's
            // own handlers.
            int lowesthandler = mi.ofs + headersize;
            int highesthandler = lowesthandler + length;
            for (int i=0; i<handlerCount(); i++) {
                ExnHandlerInfo ehi = exceptionHandler(i);
                if (ehi.startOffset()<highesthandler
                    && ehi.endOffset()>lowesthandler
                    && !(i>=index && i<index+count)) {
                    throw new VerifierError("MethodComponent.5");
                }
            }
        }
        if ((flags & Cap.ACC_ABSTRACT)==0) { // abstract methods have no bytecode
            Checkcode.typecheck(c, md, mi);
        }
        // Record the area of code plus header; two methods may not
        // start at the same offset.
        if (false == allMethods.add(new OffsetAndLength(mi.ofs,
                                                       headersize + length))) {
            throw new VerifierError("MethodComponent.10", mi.ofs);
        }
    }

    /**
     * Checks the ordering, the active lengths and the stop bits of the
     * exception handler table.
     */
    private void verifyHandlers() {
        int oldhi = -1;
        for (int i=0; i<handlerCount(); i++) {
            ExnHandlerInfo ehi = exceptionHandler(i);
            // Handlers must be ordered by non-decreasing handler offset.
            if (ehi.handlerOffset()<oldhi)
                throw new VerifierError("MethodComponent.11");
            oldhi = ehi.handlerOffset();
            if (ehi.activeLength()==0) {
                throw new VerifierError("MethodComponent.13", i);
            }
            // The stop bit must be set exactly when no later handler intersects this one.
            boolean shallstop = true;
            for (int j=i+1; j<handlerCount(); j++) {
                if (ehi.intersect(exceptionHandler(j))) {
                    shallstop = false;
                    break;
                }
            }
            if (ehi.stopBit()!=shallstop) {
                throw new VerifierError("MethodComponent.12", i);
            }
        }
    }

    private TreeSet allMethods;
    
    /**
     * To be called after verifying all methods of a component.
     * Checks that the methods cover the method area without gaps
     * or overlaps.
     */
    private void verifyOverlap() {
        Safeptr p = methInfo();
        Iterator i = allMethods.iterator();
        while (i.hasNext()) {
            OffsetAndLength oal = (OffsetAndLength)i.next();
            // The methods are walked in offset order, and each must start exactly where the
            // previous one ended, with no overlap and no gap.
            if (oal.offset < p.ofs) {
                throw new VerifierError("MethodComponent.6", p.ofs);
            } else if (oal.offset > p.ofs) { // gap
                throw new VerifierError("MethodComponent.7", p.ofs);
            } else {
                p.advance(oal.length);
            }
        }
        if (!p.atComponentEnd()) {
            throw new VerifierError("MethodComponent.8");
        }
    }

}
