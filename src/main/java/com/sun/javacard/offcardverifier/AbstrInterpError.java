/*
 * An error found during abstract interpretation that carries the expected and actual types and a
 * list of message keys, newest first. The first constructor starts a chain from a type mismatch.
 * The other two wrap an older error: they put the new key in front of the old keys and carry over
 * its types. One keeps the old error's method and class location; the other replaces it with the
 * method and class passed in.
 */
package com.sun.javacard.offcardverifier;

import java.util.Vector;

public class AbstrInterpError
extends VerifierError
{
    /* Data */
            
    
//  Expected and actual type involved in the error
    Type expectedType = null;
    Type gotType = null;
    
//  Location of method including error (for debugging purposes)
    MethodDescriptor mdesc = null;
    MethodInfo minfo = null;

    ClassDescriptor classDesc = null;
    
//  Message keys describing why the error occured, newest first
    Vector keys = new Vector();

    /* Methods */
    
//  Getters    
    
    public Type getExpectedType() {
	return expectedType;
    }
    
    public Type getGotType() {	
	return gotType;
    }
    
    public MethodDescriptor getDesc() {
	return mdesc;
    }
    
    public MethodInfo getMethodInfo() {
	return minfo;
    }

    public ClassDescriptor getClassDesc()
    {
	return classDesc;
    }
    
    /**
     * Returns this error's own Vector, not a copy, so changes made by a caller are seen by any
     * error built from it later.
     */
    public Vector getKeys() {
	return keys;
    }
    
    /* Constructors */
           
    public AbstrInterpError(String key, Type expectedType, Type gotType) {
	super(key,expectedType,gotType);
	this.expectedType=expectedType;
	this.gotType=gotType;
	
	keys.addElement(key);
    }
    
    public AbstrInterpError(String key, int address, Object info, AbstrInterpError old) {
	super (key, address, info);
	keys.addElement(key);
	Vector oldKeys = old.getKeys();
	keys.addAll(oldKeys);
	
	this.expectedType=old.getExpectedType();
	this.gotType=old.getGotType();
		
	this.classDesc=old.getClassDesc();
	this.mdesc = old.getDesc();
	this.minfo=old.getMethodInfo();
	
    }
    
    public AbstrInterpError(String key, MethodDescriptor currdesc, MethodInfo currinfo, Object info, AbstrInterpError old, ClassDescriptor classD) {
	super (key,currdesc,currinfo,info);
	keys.addElement(key);
	Vector oldKeys = old.getKeys();
	keys.addAll(oldKeys);
	
	this.expectedType=old.getExpectedType();
	this.gotType=old.getGotType();
	
	this.classDesc=classD;	
	this.mdesc=currdesc;
	this.minfo=currinfo;
    }
}
