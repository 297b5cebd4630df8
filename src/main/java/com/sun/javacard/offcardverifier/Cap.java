/*
 * Reads a CAP file, which is a JAR archive, into static fields that the rest of the verifier uses,
 * and holds the numeric constants of the CAP format. readComponents scans the entries, keeps the
 * .cap files in a javacard directory under one package path, and passes each to readOneComponent,
 * which reads a tag, a size and the body and stores them by tag. Every readComponents call first
 * clears all component fields, then requires Header, Directory, ConstantPool, Class, Method,
 * StaticField, ReferenceLocation and Descriptor to be present. Custom components are kept in a
 * table keyed by tag.
 */
package com.sun.javacard.offcardverifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class Cap
{     
    static final short COMPONENT_COUNT_2_1 = 11;
    /**
     * Also used as the highest official index in componentNames, so file names up to and including
     * Debug.cap take the official path in readComponents.
     */
    static final short COMPONENT_COUNT_2_2 = 12;

    // one DEBUG component definition for version 2.1
    static final int DEBUG_2_1_TAG = 0xdb;
    // old DEBUG components for version 2.2
    static final int DEBUG_2_2_TAG = 0x0c;

    // parsed components of the CAP file being verified

    static HeaderComponent Header = null;
    static DirectoryComponent Directory = null;
    static AppletComponent Applet = null;
    static ImportComponent Import = null;
    static ConstantPoolComponent ConstantPool = null;
    static ClassComponent Class = null;
    static MethodComponent Method = null;
    static StaticFieldComponent StaticField = null;
    static RefLocComponent ReferenceLocation = null;
    static ExportComponent Export = null;
    static DescriptorComponent Descriptor = null;
    static DebugComponent Debug = null;
    /**
     * Debug data is kept raw and the tag it came with is recorded alongside it, because either
     * debug tag is accepted.
     */
    static byte [] debugComponentDataBuffer = null;
    static int debugComponentTag = 0;


    static TypeDescriptor TypeDescr = null;

    static int capMinorVersion = 0;

    /**
     * Several groups reuse the same bit values; for example, 4 is ACC_APPLET, ACC_SHAREABLE and
     * ACC_ABSTRACT. Each group therefore only has meaning against its own flags field.
     */
    static final int ACC_INT        =1;
    static final int ACC_EXPORT     =2;
    static final int ACC_APPLET     =4;
    static final int ACC_INTERFACE  =8;

    static final int ACC_SHAREABLE  =4;
    static final int ACC_EXTENDED   =8;

    static final int ACC_ABSTRACT   =4;
    static final int ACC_REMOTE     =2;

    static final int CF_ACC_PUBLIC     =0x0001;
    static final int CF_ACC_FINAL      =0x0010;
    static final int CF_ACC_INTERFACE  =0x0040;
    static final int CF_ACC_ABSTRACT   =0x0080;
    static final int CF_ACC_REMOTE     =0x0020;

    static final int FF_ACC_PUBLIC     =0x0001;
    static final int FF_ACC_PRIVATE    =0x0002;
    static final int FF_ACC_PROTECTED  =0x0004;
    static final int FF_ACC_STATIC     =0x0008;
    static final int FF_ACC_FINAL      =0x0010;

    static final int MF_ACC_PUBLIC     =0x0001;
    static final int MF_ACC_PRIVATE    =0x0002;
    static final int MF_ACC_PROTECTED  =0x0004;
    static final int MF_ACC_STATIC     =0x0008;
    static final int MF_ACC_FINAL      =0x0010;
    static final int MF_ACC_ABSTRACT   =0x0040;
    static final int MF_ACC_INIT       =0x0080;

    static final int CONSTANT_Classref = 1;
    static final int CONSTANT_InstanceFieldref = 2;
    static final int CONSTANT_VirtualMethodref = 3;
    static final int CONSTANT_SuperMethodref = 4;
    static final int CONSTANT_StaticFieldref = 5;
    public static final int CONSTANT_StaticMethodref = 6;
    static final int CONSTANT_PrivateMethodref = 7;

    static final int TypeVoid = 1;
    static final int TypeBoolean = 2;
    static final int TypeByte = 3;
    static final int TypeShort = 4;
    static final int TypeInt = 5;
    static final int TypeObjectref = 6;

    static final int TypeBoolarray = 10;
    static final int TypeBytearray = 11;
    static final int TypeShortarray = 12;
    static final int TypeIntarray = 13;
    static final int TypeObjectrefarray = 14;

    /**
     * These are the primitive type codes with bit 15 set.
     */
    static final int FieldtypeBoolean = 0x8000 | TypeBoolean;
    /**
     * For example, FieldtypeShort is 0x8000 | 4 = 0x8004.
     */
    static final int FieldtypeByte = 0x8000 | TypeByte;
    static final int FieldtypeShort = 0x8000 | TypeShort;
    static final int FieldtypeInt = 0x8000 | TypeInt;

    static final int ArrayInitBoolean = 2;
    static final int ArrayInitByte = 3;
    static final int ArrayInitShort = 4;
    static final int ArrayInitInt = 5;

    /**
     * The index of each name matches the tag that readOneComponent expects, so "Method.cap" at
     * index 7 must carry tag 7. A name that is not found leaves the search index at 13, which
     * readComponents treats as a custom component.
     */
    private static String componentNames[] = {
         // dummy component name to make the indexing easy
         null,
         // official CAP component names
         "Header.cap",
         "Directory.cap",
         "Applet.cap",
         "Import.cap",
         "ConstantPool.cap",
         "Class.cap",
         "Method.cap",
         "StaticField.cap",
         "RefLocation.cap",
         "Export.cap",
         "Descriptor.cap",
         "Debug.cap"
     };

    /**
     * Maps an Integer tag to a Safeptr over the component bytes. It is created only by
     * readComponents, so addCustomComponent and customComponent need a readComponents call first.
     */
    private static Hashtable customComponents = null;

    /**
     * A slash-separated package path. It comes from Verifier.packageName, or, when that is null,
     * from the first accepted entry.
     */
    static String packageDirectory = null;

    // fill buffer from InputStream
    private static void doRead(InputStream is, String fileName, byte[] data, int count)
	throws IOException
    {
	int position = 0;
	// A single read may return fewer bytes than requested, so the loop keeps reading until count
	// bytes are in. If the stream ends first, the result is Cap.1; if count is 0, nothing is read.
	while (position < count) {
	    int bytes = is.read(data, position, count - position);
	    if (bytes == -1) {
		throw new VerifierError("Cap.1", fileName);
	    }
	    position += bytes;
	}
    }


    // Read a single CAP file component
    // If expectedTag is non-zero, then the tag of the component has to match
    // expectedTag.
    // If expectedTag is zero, then the tag must be the tag of a
    // custom component (i.e., it has to be >= 128)
    private static void readOneComponent(InputStream is,
					 String fileName, int expectedTag)
	throws IOException {
	byte inputTagAndSize[] = new byte[3];

	doRead(is, fileName, inputTagAndSize, 3);
	int tag = inputTagAndSize[0] & 0xFF;
	// The size is a big-endian unsigned 16-bit value. For example, header bytes 0x07 0x01 0x2C
	// give tag 7 and size 300.
	int size = ((inputTagAndSize[1] & 0xFF) << 8) | (inputTagAndSize[2] & 0xFF);

	// check the tag of the CAP file component
	if (tag != DEBUG_2_1_TAG && tag != DEBUG_2_2_TAG) {
	    // verify if we must read a standard/official component
	    if (expectedTag != 0) {
		if (tag != expectedTag) {
		    throw new VerifierError("Cap.17", fileName, tag, expectedTag);
		}
	    } else { // we're reading a custom component
		if (tag < 128) {
		    throw new VerifierError("Cap.18", fileName, tag);
		}
	    }
	}

	// build component buffer
	byte[] data = new byte[size];
	doRead(is, fileName, data, size);

	// The component must fill its entry exactly; even one byte left after the declared size is
	// rejected with Cap.2.
	if (is.read(inputTagAndSize, 0, 1) != -1) {
	    throw new VerifierError("Cap.2", fileName);
	}

	// currentComponent will hold a non-null value iff
	// there is already an instance of this component
	Object currentComponent = null;

	// Each case saves the old value before storing the new one, so a second component with the
	// same tag is found by the check after the switch. The default case is reached only for tags
	// of 128 or more, because smaller tags either matched a non-zero expectedTag or were rejected.
	switch (tag) {
	case 1:
	    currentComponent = Header;
	    Header = new HeaderComponent(data);
	    break;
	case 2:
	    currentComponent = Directory;
	    Directory = new DirectoryComponent(data);
	    break;
	case 3:
	    currentComponent = Applet;
	    Applet = new AppletComponent(data);
	    break;
	case 4:
	    currentComponent = Import;
	    Import = new ImportComponent(data);
	    break;
	case 5:
	    currentComponent = ConstantPool;
	    ConstantPool = new ConstantPoolComponent(data);
	    break;
	case 6:
	    currentComponent = Class;
	    Class = new ClassComponent(data);
	    break;
	case 7:
	    currentComponent = Method;
	    Method = new MethodComponent(data);
	    break;
	case 8:
	    currentComponent = StaticField;
	    StaticField = new StaticFieldComponent(data);
	    break;
	case 9:
	    currentComponent = ReferenceLocation;
	    ReferenceLocation = new RefLocComponent(data);
	    break;
	case 10:
	    currentComponent = Export;
	    Export = new ExportComponent(data);
	    break;
	case 11:
	    currentComponent = Descriptor;
	    Descriptor = new DescriptorComponent(data);
	    break;
	case DEBUG_2_2_TAG:
	case DEBUG_2_1_TAG:
	    // debug data is only kept as a raw buffer
	    currentComponent = debugComponentDataBuffer;
	    debugComponentDataBuffer = data;
	    debugComponentTag = tag;
	    break;
	default: {
	    Safeptr sp = new Safeptr(data,  "Custom#"+tag);
	    // Hashtable.put returns the earlier mapping for this tag, or null for a first occurrence.
	    currentComponent = customComponents.put(new Integer(tag),sp);
	    break;
	}
	}

	// reject duplicate components
	if (currentComponent != null) {
	    throw new VerifierError("Cap.4", tag);
	}
    } 

    static void readComponents(File inputFile) {
	FileInputStream fis = null;
	try {
	    // initialize global component structure pointers to null
	    Header = null;
	    Directory = null;
	    Applet = null;
	    Import = null;
	    ConstantPool = null;
	    Class = null;
	    Method = null;
	    StaticField = null;
	    ReferenceLocation = null;
	    Export = null;
	    Descriptor = null;
	    Debug = null;
	    debugComponentDataBuffer = null;
	    debugComponentTag = 0;
	    TypeDescr = null;
	    customComponents = new Hashtable(7);

	    if (Verifier.packageName == null) {
		packageDirectory = null;
	    } else {
		packageDirectory = Verifier.packageName.replace('.','/');
	    }

	    fis = new FileInputStream(inputFile);
	    JarInputStream jis = new JarInputStream(fis);
	    JarEntry je = null;

	    while ((je = jis.getNextJarEntry()) != null) {
		String jarEntryName = je.getName();
		// Entries whose names do not end in ".cap" (in any letter case) are skipped.
		if ((jarEntryName.length() < 4) ||
		    (!(jarEntryName.substring(jarEntryName.length() - 4)
		       .equalsIgnoreCase(".cap")))) {
		    continue;
		}

		int slashIndex = jarEntryName.lastIndexOf('/');
		// For "a/b/javacard/Header.cap", slashIndex is 12 and prevSlashIndex is 3, which gives the
		// component name "Header.cap" and the package directory "a/b". A name with no slash, or
		// with a single slash such as "javacard/Header.cap", gives -1 here and is skipped.
		int prevSlashIndex = jarEntryName.lastIndexOf('/', slashIndex - 1);
		String componentFileName = null;
		String packageDirName = null;
		// if there's no 'javacard' directory then just skip this entry
		if ((prevSlashIndex == -1) ||
		    (!jarEntryName.substring(prevSlashIndex + 1, slashIndex)
		     .equalsIgnoreCase("javacard"))) {
		    continue;
		}
		componentFileName = jarEntryName.substring(slashIndex + 1);
		packageDirName = jarEntryName.substring(0, prevSlashIndex);
		// The first accepted entry fixes the package directory when none was given. Later entries
		// from a different directory (compared case-sensitively) only raise a warning and are
		// skipped.
		if (packageDirectory == null) {
		    packageDirectory = packageDirName;
		    if (Verifier.verbose >= 2) {
			Messages.println("Cap.21", packageDirectory.replace('/', '.'),
                                 inputFile);
		    }
		} else if (!packageDirName.equals(packageDirectory)) {
		    VerifierError.warning("Cap.16", jarEntryName, packageDirectory.replace('/', '.'));
		    continue;
		}

		// we have the official component names indexed starting from 1
		// and index 0 has the name null
		int i = 1;
		for (; i <= (componentNames.length - 1); i++) {
		    if (componentFileName.equalsIgnoreCase(componentNames[i])) {
			break;
		    }
		}
		// Official names are read with their index as the required tag. Errors there reach the
		// outer catch and become Cap.13. Errors from custom components are first wrapped as Cap.19
		// or Cap.20 with the entry name.
		if (i <= COMPONENT_COUNT_2_2) {
		    readOneComponent(jis, jarEntryName, i);
		} else {
		    try {
		    readOneComponent(jis, jarEntryName, 0);
		    } catch (IOException err) {
			throw new VerifierError("Cap.19",jarEntryName);
		    } catch (VerifierError err) {
			throw new VerifierError ("Cap.20",jarEntryName,err.getMessage());
		    }
		}
	    }
	    fis.close();
	    // Applet, Import, Export and Debug may be missing; all other official components are
	    // required.
	    if (Header == null) {
		throw new VerifierError("Cap.5");
	    }

	    if (Directory == null) {
		throw new VerifierError("Cap.6");
	    }

	    // Applet component can be omitted
	    // Import component can be omitted

	    if (ConstantPool == null) {
		throw new VerifierError("Cap.7");
	    }

	    if (Class == null) {
		throw new VerifierError("Cap.8");
	    }

	    if (Method == null) {
		throw new VerifierError("Cap.9");
	    }

	    if (StaticField == null) {
		throw new VerifierError("Cap.10");
	    }

	    if (ReferenceLocation == null) {
		throw new VerifierError("Cap.11");
	    }

	    // export component can be omitted
	    if (Descriptor == null) {
		throw new VerifierError("Cap.12");
	    }
	} catch (FileNotFoundException err) {
	// FileNotFoundException is caught before IOException, which is its superclass. Every
	// VerifierError raised above, including the missing-component errors, is wrapped again as
	// Cap.13 with the file path and the inner message.
	throw new VerifierError("Cap.14",inputFile);
	} catch (IOException err) {
	throw new VerifierError("Cap.13",inputFile.getPath(),err.toString());
	} catch (VerifierError err) {
	throw new VerifierError("Cap.13",inputFile.getPath(),err.getMessage());
	} finally {
	// Closes the file when an error came before the close above; a second close does nothing.
	if (fis != null) try { fis.close(); } catch (IOException err) { }
	}
    }

    /**
     * Does the same work as the File overload but on a stream supplied by the caller. Every
     * failure, with or without a file name or inner message, becomes Cap.23 or Cap.24.
     */
    public static void readComponents(FileInputStream fis) {
	try {
	    // initialize global component structure pointers to null
	    Header = null;
	    Directory = null;
	    Applet = null;
	    Import = null;
	    ConstantPool = null;
	    Class = null;
	    Method = null;
	    StaticField = null;
	    ReferenceLocation = null;
	    Export = null;
	    Descriptor = null;
	    Debug = null;
	    debugComponentDataBuffer = null;
	    debugComponentTag = 0;
	    TypeDescr = null;
	    customComponents = new Hashtable(7);

	    if (Verifier.packageName == null) {
		packageDirectory = null;
	    } else {
		packageDirectory = Verifier.packageName.replace('.','/');
	    }
	    
	    JarInputStream jis = new JarInputStream(fis);
	    JarEntry je = null;
	    
	    while ((je = jis.getNextJarEntry()) != null) {
		String jarEntryName = je.getName();
		if ((jarEntryName.length() < 4) ||
		    (!(jarEntryName.substring(jarEntryName.length() - 4)
		       .equalsIgnoreCase(".cap")))) {
		    continue;
		}

		int slashIndex = jarEntryName.lastIndexOf('/');
		int prevSlashIndex = jarEntryName.lastIndexOf('/', slashIndex - 1);
		String componentFileName = null;
		String packageDirName = null;
		// if there's no 'javacard' directory then just skip this entry
		if ((prevSlashIndex == -1) ||
		    (!jarEntryName.substring(prevSlashIndex + 1, slashIndex)
		     .equalsIgnoreCase("javacard"))) {
		    continue;
		}
		componentFileName = jarEntryName.substring(slashIndex + 1);
		packageDirName = jarEntryName.substring(0, prevSlashIndex);
		if (packageDirectory == null) {
		    packageDirectory = packageDirName;
		    if (Verifier.verbose >= 2) {
			Messages.println("Cap.21", packageDirectory.replace('/', '.'));
		    }
		} else if (!packageDirName.equals(packageDirectory)) {
		    VerifierError.warning("Cap.16", jarEntryName, packageDirectory.replace('/', '.'));
		    continue;
		}

		// we have the official component names indexed starting from 1
		// and index 0 has the name null
		int i = 1;
		for (; i <= (componentNames.length - 1); i++) {
		    if (componentFileName.equalsIgnoreCase(componentNames[i])) {
			break;
		    }
		}
		if (i <= COMPONENT_COUNT_2_2) {
		    readOneComponent(jis, jarEntryName, i);
		} else {
		    try {
		    readOneComponent(jis, jarEntryName, 0);
		    } catch (IOException err) {
			throw new VerifierError("Cap.19",jarEntryName);
		    } catch (VerifierError err) {
			throw new VerifierError ("Cap.20",jarEntryName,err.getMessage());
		    }
		}
	    }
	    // The caller's stream is closed here once all entries have been read.
	    fis.close();
	    if (Header == null) {
		throw new VerifierError("Cap.5");
	    }

	    if (Directory == null) {
		throw new VerifierError("Cap.6");
	    }

	    // Applet component can be omitted
	    // Import component can be omitted

	    if (ConstantPool == null) {
		throw new VerifierError("Cap.7");
	    }

	    if (Class == null) {
		throw new VerifierError("Cap.8");
	    }

	    if (Method == null) {
		throw new VerifierError("Cap.9");
	    }

	    if (StaticField == null) {
		throw new VerifierError("Cap.10");
	    }

	    if (ReferenceLocation == null) {
		throw new VerifierError("Cap.11");
	    }

	    // export component can be omitted
	    if (Descriptor == null) {
		throw new VerifierError("Cap.12");
	    }
	} catch (FileNotFoundException err) {
	throw new VerifierError("Cap.23");
	} catch (IOException err) {
	throw new VerifierError("Cap.24");
	} catch (VerifierError err) {
	throw new VerifierError("Cap.24");
	}


    }

    /**
     * Registers a custom component without the 128-or-more tag check that readOneComponent makes.
     * A tag that is already present, whether it was read from the file or added here, is rejected
     * with Cap.4.
     */
    static void addCustomComponent(byte[] data, int tag) {
	Safeptr sp = new Safeptr(data,  "Custom#"+tag);
	if (customComponents.put(new Integer(tag),sp) != null) {
	    throw new VerifierError("Cap.4", tag);
	}
    }

    static Safeptr customComponent(int n) {
	// Returns null when no component with that tag was loaded.
	return (Safeptr) customComponents.get(new Integer(n));
    }
}
