package com.sun.javacard.offcardverifier;

import java.util.Enumeration;
import java.util.Vector;

class AppletComponent extends Safeptr {

    AppletComponent(byte[] data) {
	super(data, "Applet");
    }
    /**
     * This is only counted during verify(), so it must start at zero for each component.
     */
    int multiSelectableAppletCount = 0;
    
    /**
     * The first byte is the number of AppletInfo entries, and they follow one after another from
     * offset 1.
     */
    int count() {
	return u1(0);
    }
    
    AppletInfo appletInfo() {
	return new AppletInfo(offset(1));
    }

    void verify() {       
	if (Verifier.verbose >= 2) {
	    Messages.println("AppletComponent.100");
	}
        // verify that no two applets have the same AID
        Vector appletAIDs = new Vector();
	AppletInfo app = appletInfo();
	// Entries have variable length, so each next entry can only be found by walking from the one
	// before.
	for (int applets = count(); applets > 0; applets--) {
            verifyApplet(app, appletAIDs);
	    app = app.next();
	}

	// Either no applet is multi-selectable or every one is; a partial mix is rejected.
	if (multiSelectableAppletCount != 0) {
	    if (multiSelectableAppletCount != count()) {
		throw new VerifierError("AppletComponent.8");
	    }
	}
        // After the last counted entry the walk must land exactly at the component end, so no
        // bytes are left over.
        if (!app.atComponentEnd()) {
	    throw new VerifierError("AppletComponent.1");
        }
    }
    
    /**
     * An install method must take (byte[], short, byte) and return void.
     */
    private static TypeMethod installMethodType = 
	new TypeMethod(Type.ByteArray,
		       Type.Short,
		       Type.Byte,
		       Type.Void);
    
    private void verifyApplet(AppletInfo app, Vector appletAIDs) {
        // verify that the applet has a valid AID (between 5 and 16 bytes)
        if (!AID.isValid(app)) {
            throw new VerifierError("AppletComponent.3", app.AID_length());
        }
        // verify that RID of applet and JCPackage is same
        if (!AID.sameRID(app, Cap.Header.thisPackage())) {
            throw new VerifierError("AppletComponent.4");
        }
        // make sure applet AID is not same as package AID
        if (AID.same(app, Cap.Header.thisPackage())) {
	    throw new VerifierError("AppletComponent.6");
        }
        // make sure no two applets have the same AID
        Enumeration prevApps = appletAIDs.elements();
        while (prevApps.hasMoreElements()) {
            if (AID.same(app, (AppletInfo)prevApps.nextElement())) {
	        throw new VerifierError("AppletComponent.7", AID.pretty(app));
            }
        }
	// The add happens after the duplicate scan, so an applet is never compared with itself.
	appletAIDs.add(app);

        // verify that install method is internal an static
        ClassAndMethodDescriptor cm = 
	    Methodref.checkInternalStaticRef(app.installMethod());
        // verify correct method signature
        TypeMethod signature = 
	    TypeMethod.parseCap(Cap.TypeDescr.at(cm.methodDescr.type()));
        if (!signature.equals(installMethodType)) {
            throw new VerifierError("AppletComponent.2", signature);
        }
	// The class must extend javacard/framework/Applet; only classes that pass this are counted as
	// multi-selectable.
	if (!Classref.isSubclass(cm.classDescr.thisClass(),
				 Classref.refForName("javacard/framework/Applet"))) {
	    throw new VerifierError("AppletComponent.5");
	} else {
	    if (Classref.isMultiSelectable(cm.classDescr.thisClass())) {
		multiSelectableAppletCount++;
	    }
	}
    }
}
