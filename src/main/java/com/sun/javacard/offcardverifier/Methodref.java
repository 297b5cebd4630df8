package com.sun.javacard.offcardverifier;

import com.sun.javacard.offcardverifier.exportfile.EfClass;
import com.sun.javacard.offcardverifier.exportfile.EfMethod;
import com.sun.javacard.offcardverifier.exportfile.ExportFile;

class Methodref {

    /**
     * Finds the class and method descriptors of the method whose
     * method offset is given.  Throws a VerifierError if there is none.
     */
    static ClassAndMethodDescriptor findDescr(int methodToken) {
        
        ClassDescriptor cd = Cap.Descriptor.firstClassDescriptor();
        int cno = Cap.Descriptor.classCount();
        while (cno-->0) {
            for (int i=0; i<cd.methodCount(); i++) {
                MethodDescriptor md = cd.methodDescr(i);
                if (md.methodOffset()==methodToken) {
                    return new ClassAndMethodDescriptor(cd, md);
                }
            }
            cd.next();
        }
        throw new VerifierError("Methodref.1", methodToken);
    }

    /**
     * Like findDescr, but additionally checks that the method is static;
     * it is used to check that the argument of an invokestatic is legal.
     */
    static ClassAndMethodDescriptor checkInternalStaticRef(int methodToken) {
        ClassAndMethodDescriptor cmd = findDescr(methodToken);
        if ((cmd.methodDescr.flags() & Cap.MF_ACC_STATIC)==0) {
            throw new VerifierError("Methodref.2", methodToken);
        }
        return cmd;
    }

    /**
     * Given a class reference and a method token and a flag if the method
     * should be static or non-static (note that constructors are static here),
     * the method looks the method up in the class and, for non-static
     * methods, in its superclasses.  It returns the type and flags of
     * the method, or null if it is not found.
     */
    static MethodTypeAndFlags findByToken(int classToken, int methodToken,
                                          boolean staticOrConstructor) {
        
        // look in super classes while there are any (non-interface)
        while (!Classref.isExternal(classToken)) {
            ClassDescriptor cd = Classref.checkInternal(classToken);
            for (int j=0; j<cd.methodCount(); j++) {
                MethodDescriptor md = cd.methodDescr(j);
                if ((methodToken==md.token())
                    && staticOrConstructor
                    == ((md.flags() & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT))!=0)) {
                    return new MethodTypeAndFlags(Cap.TypeDescr.at(md.type()),
                                                  md.flags(),
                                                  md.methodOffset());
                }
            }
            // An interface has no superclass to search.
            if ((Cap.Class.infoOfs(classToken).flags() & Cap.ACC_INTERFACE)!=0) {
                return null;
            }
            // Static methods and constructors are never inherited, so the search stays in the
            // named class.
            if (staticOrConstructor)
                return null;    
            classToken = Cap.Class.infoOfs(classToken).superclass();
        }
        // 0xFFFF marks the absence of a superclass, so the hierarchy ends without a match.
        if (classToken==0xFFFF)
            return null;
        EfClass ec = Classref.checkExternal(classToken);
        for (int j=0; j<ec.methods.length; j++) {
            EfMethod m = ec.methods[j];
            if ((methodToken==m.token)
                && staticOrConstructor
                ==(((m.accessFlag&ExportFile.ACC_STATIC)!=0)
                   || m.name().equals("<init>")))
                return new MethodTypeAndFlags(m);
        }
        return null;
    }

    /**
     * This method searches for a non-static, non-constructor method with
     * a given token in some method descriptor.
     */
    static MethodDescriptor virtualMethodDescriptor(ClassDescriptor cd,
                                                    int methodToken) {
        for (int i=0; i<cd.methodCount(); i++) {
            MethodDescriptor md = cd.methodDescr(i);
            // Methods that are static or constructors are skipped, since only virtual methods are
            // returned.
            if ((md.flags() & (Cap.MF_ACC_STATIC | Cap.MF_ACC_INIT))==0
                && md.token()==methodToken) {
                return md;
            }
        }
        return null;
    }

}
