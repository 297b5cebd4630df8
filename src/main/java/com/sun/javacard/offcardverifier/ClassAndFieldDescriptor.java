/*
 * Holds a class descriptor together with a field descriptor, as returned by Fieldref.findDescr.
 */
package com.sun.javacard.offcardverifier;

class ClassAndFieldDescriptor
{
    ClassDescriptor classDescr;
    FieldDescriptor fieldDescr;
    
    ClassAndFieldDescriptor(ClassDescriptor cl, FieldDescriptor fi)
    {
        classDescr = cl;
        fieldDescr = fi;
    }
}
