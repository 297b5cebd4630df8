/*
 * Holds a class descriptor together with a method descriptor, as returned by Methodref.findDescr
 * for internal refs.
 */
package com.sun.javacard.offcardverifier;

class ClassAndMethodDescriptor
{
    ClassDescriptor classDescr;
    MethodDescriptor methodDescr;
    
    ClassAndMethodDescriptor(ClassDescriptor cl, MethodDescriptor met)
    {
        classDescr = cl;
        methodDescr = met;
    }
}
