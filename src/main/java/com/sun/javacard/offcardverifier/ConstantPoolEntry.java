package com.sun.javacard.offcardverifier;

/** ConstantPoolEntry is a variable-sized cpool_info ptr 
 *  in a constant pool component.
 *  <code>
 *  cp_info {
 *        u1 tag
 *        u1 info[]
 *    }
 *   </code>
 */

public class ConstantPoolEntry extends Safeptr {

    ConstantPoolEntry (Safeptr p) {
        super(p);
    }

    /** The tag value for this entry */
    public int tag() {
        return u1(0);
    }

   
    /**
     * Every entry is a 1-byte tag followed by 3 info bytes. Class and virtual refs hold a u2 class
     * ref at bytes 1-2 and a u1 at byte 3.
     */
    public int classRef() {
        return u2(1);  
    }

    int classPadding() {
        return u1(3);  
    }

    public int classRefVirtualRef() {
        return u2(1);  
    }

    
    int tokenVirtualRef() {
        return u1(3);  
    }

    /** Only legal on virtual ref and *some* static
	refs! */
    public boolean isExternalStaticRef() {
	// Static refs: when bit 7 of byte 1 is set, the layout is package token, class token, member
	// token. Otherwise it is a zero byte then a u2 offset.
	return (u1(1) & 0x80) != 0;
    }

    /** Only legal on *some* static refs */
    public int externalStaticMethofRefPackageToken() {
	// The topmost is the isExternal bit
        return 0x7f & u1(1);
    }

    /** Only legal on *some* static refs */
    public int externalStaticMethofRefClassToken() {
        return u1(2); 
    }

    int internalStaticRef() {
        return u2(2); 
    }

    int internalStaticPadding() {
        return u1(1);  
    }

    public int classStaticRef() {
        return u2(1); 
    }

    public int tokenStaticRef() {
        return u1(3); 
    }

};
