package com.sun.javacard.offcardverifier.exportfile;

import com.sun.javacard.offcardverifier.VerifierError;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Vector;

/** Representation of export file structure.
 * @see  com.sun.javacard.offcardverifier.exportfile.EfConstantInfo
 * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Package
 * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_ClassRef
 * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Integer
 * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Utf8
 * @see  com.sun.javacard.offcardverifier.exportfile.EfClass
 */

public class ExportFile {

    DataInputStream in;

    /**
     * Tags for the contents of the export file constant pool array.
     * @see  #read()
     */
    final static byte
            CONSTANT_PACKAGE = 13,
            CONSTANT_CLASS_REF = 7,
            CONSTANT_INTEGER = 3,
            CONSTANT_UTF8 = 1;

    /**
     * Class access flags.
     */
    public static final short
            ACC_PUBLIC = 0x0001,
            /**
             * Class access flag: <br>
             * Declared <code>protected</code>;
             * may be accessed only within subclasses.
             */
            ACC_PROTECTED = 0x0004,
            /**
             * Field and method access flags: <br>
             * Declared <code>static</code>.
             */
            ACC_STATIC = 0x0008,
            /**
             * Field access flag: <br>
             * Declared <code>final</code>;
             * no further assignment after initialization.
             */
            ACC_FINAL = 0x0010,
            /**
             * Class access flag: <br>
             * Is an interface, not a class.
             */
            ACC_INTERFACE = 0x0200,
            /**
             * Class access flag: <br>
             * Declared <code>abstract</code>.
             */
            ACC_ABSTRACT = 0x0400,
            /**
             * Class access flags: <br>
             * Class is declared shareable.
             */
            ACC_SHAREABLE = (short) 0x0800,
            /**
             * Package access flag: <br>
             * Package is a library.
             */
            ACC_LIBRARY = 0x0001,
            /**
             * Package access flag: <br>
             * Package is remote, some or all of its classes are boundary classes.
             */
            ACC_REMOTE = (short) 0x1000;

    /**
     * The file being processed.
     */
    public String file;

    /**
     * The constant pool of the export file.
     * @see  com.sun.javacard.offcardverifier.exportfile.EfConstantInfo
     */
    EfConstantInfo[] constantPool;

    /**
     * Index into the constant pool for current package
     * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Package
     */
    int thisPackage;

    /**
     * Export file minor version.
     */
    int minorVersion;

    /**
     * Classes defined in an export file.
     * @see  com.sun.javacard.offcardverifier.exportfile.EfClass
     */
    public EfClass[] classes;

    private Vector newClasses;
    private boolean sameVersion;

    /**
     * Export file header values.
     */
    static final int MAGIC_NUMBER = 0x00FACADE;
    static final int MAJOR_VERSION = 2;
    static final int MINOR_VERSION = 2;
    static final int MIN_MINOR_VERSION = 1;

    /**
     * Check validity of earlier constant pool reference,
     * which must be to a <code>CONSTANT_Package</code> structure.
     * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Package
     */
    void checkPackageIndex(int ind) {
        // Any index outside the pool, or one naming an entry of another kind, is rejected, so a
        // later cast on this index cannot fail.
        if (ind < 0 || ind >= constantPool.length
                || ((constantPool[ind] instanceof EfConstant_Package) == false))
            throw new VerifierError("ExportFile.3", ind);
    }

    /**
     * Check validity of earlier constant pool reference,
     * which must be to a <code>CONSTANT_ClassRef</code> structure.
     * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_ClassRef
     */
    void checkClassrefIndex(int ind) {
        if (ind < 0 || ind >= constantPool.length
                || (false == (constantPool[ind] instanceof EfConstant_ClassRef))) {
            throw new VerifierError("ExportFile.4", ind);
        }
    }


    /**
     * Check validity of earlier constant pool reference,
     * which must be to a <code>CONSTANT_Integer</code> structure.
     * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Integer
     */
    void checkIntegerIndex(int ind) {
        if ((ind < 0) || (ind >= constantPool.length)
                || (false == (constantPool[ind] instanceof EfConstant_Integer))) {
            throw new VerifierError("ExportFile.5", ind);
        }
    }

    /**
     * Check validity of earlier constant pool reference,
     * which must be to a <code>CONSTANT_Utf8</code> structure.
     * @see  com.sun.javacard.offcardverifier.exportfile.EfConstant_Utf8
     */
    void checkUtf8Index(int ind) {
        if ((ind < 0) || (ind >= constantPool.length)
                || (false == (constantPool[ind] instanceof EfConstant_Utf8))) {
            throw new VerifierError("ExportFile.6", ind);
        }
    }

    /**
     *
     * Returns the constant pool structure for this package.
     * @return   The <code>CONSTANT_Package</code> structure for this package
     */
    public EfConstant_Package thisPackage() {
        return (EfConstant_Package) constantPool[thisPackage];
    }

    /**
     *
     * Returns the name of the package in the export file in internal form.
     * Internal form of "com.foo.Bar" is "com/foo/Bar".
     * @return   The name of the package in Internal String Form.
     */
    public String thisName() {
        EfConstant_Package thisPkg = thisPackage();
        // This relies on the package entry's name index having been checked as a Utf8 entry during
        // validation, or the cast throws ClassCastException.
        return ((EfConstant_Utf8) constantPool[thisPkg.nameIndex]).contents;
    }

    /**
     * Read the export file contents.
     */
    void read() throws IOException {
        /* Read and check export file header */
        if (in.readInt() != MAGIC_NUMBER)
            throw new VerifierError("ExportFile.2");

        // The minor version byte comes before the major one in the header, so the two reads must
        // stay in this order.
        minorVersion = in.readUnsignedByte();
        int majorVersion = in.readUnsignedByte();
        // The accepted versions are major 2 with minor 1 or 2, so a file of version 2.0 or 2.3 is
        // rejected.
        if (majorVersion != MAJOR_VERSION
                || minorVersion > MINOR_VERSION
                || minorVersion < MIN_MINOR_VERSION)
            throw new VerifierError("ExportFile.7", majorVersion, minorVersion);

        /* Allocate and populate the constant pool */
        int cpc = in.readUnsignedShort();
        // The count is an unsigned short, so the pool holds 0 to 65535 entries, and every slot is
        // filled before the loop ends.
        constantPool = new EfConstantInfo[cpc];
        for (int i = 0; i < cpc; i++) {
            EfConstantInfo newci;
            int tag = in.readUnsignedByte();

            switch (tag) {
                case CONSTANT_PACKAGE:
                    newci = new EfConstant_Package(this);
                    break;
                case CONSTANT_CLASS_REF:
                    newci = new EfConstant_ClassRef(this);
                    break;
                case CONSTANT_INTEGER:
                    newci = new EfConstant_Integer(this);
                    break;
                case CONSTANT_UTF8:
                    newci = new EfConstant_Utf8(this);
                    break;
                default:
                    throw new VerifierError("ExportFile.8", tag);
            }
            // Each entry is fully read before the next tag byte, so a bad tag anywhere stops the
            // load and leaves the pool only partly filled.
            newci.read();
            constantPool[i] = newci;
        }
        // Validation runs only after every entry is read, because an entry may refer by index to
        // an entry that comes later in the pool.
        for (int i = 0; i < cpc; i++)
            constantPool[i].validate();

        /* Get this_package */
        int this_package = in.readUnsignedShort();
        // The package index is checked against the finished pool, so thisPackage() and thisName()
        // can cast without a further check.
        checkPackageIndex(this_package);
        thisPackage = this_package;

        /* Get the classes */
        int classCount = in.readUnsignedByte();
        // The class count is one unsigned byte, so an export file holds at most 255 classes, and a
        // count of zero gives an empty array.
        classes = new EfClass[classCount];
        for (int i = 0; i < classCount; i++) {
            EfClass theClass = new EfClass(this);
            theClass.read();
            classes[i] = theClass;
        }
    }

    /**
     * Verify the export file.
     */
    public void verify() {
        try {
            // One set of names and one set of class names are shared by every class, so the checks
            // made in EfClass.verify cover the whole file, not just one class.
            BitSet names = new BitSet();
            HashSet classNames = new HashSet();
            for (int i = 0; i < classes.length; i++)
                classes[i].verify(classNames, names);
        } catch (VerifierError ve) {
            // The message is wrapped with the file name, so the caller can tell which export file
            // failed.
            throw new VerifierError("ExportFile.52", file, ve.getMessage());
        }
    }

    /**
     * Construct ExportFile object from export file.
     */
    public static ExportFile readFromFile(File file) {
        ExportFile ef = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            ef = new ExportFile();
            ef.file = file.toString();
            ef.in = new DataInputStream
                    (new BufferedInputStream(fin));
            // VerifierError thrown by read() is caught below and thrown again with the file name,
            // and an EOFException from a short file comes out as ExportFile.51.
            ef.read();
            fin.close();
        } catch (FileNotFoundException fnfe) {
            throw new VerifierError("ExportFile.50", file.toString());
        } catch (IOException ioe) {
            throw new VerifierError("ExportFile.51", file.toString());
        } catch (VerifierError ve) {
            throw new VerifierError("ExportFile.52", file.toString(), ve.getMessage());
        } finally {
            // Closes the file when read() failed; a second close does nothing.
            if (fin != null) try { fin.close(); } catch (IOException ioe) { }
        }

        // On success ef is never null, because every failure path throws.
        return ef;
    }

    /**
     * Looks for a class by name and returns it.
     * @return        The class represented by the name, or <code>null</code>
     *                if the class is not found.
     */
    public EfClass findClassByName(String name) {
        // name must not be null, since equals is called on it. The first class with a matching
        // name is returned.
        for (int i = 0; i < classes.length; i++)
            if (name.equals(classes[i].thisName()))
                return classes[i];
        return null;

    }

    /**
     *
     * Compares this export file with another export file, for backward
     * compatibility. Comparings a new export file to an old one requires
     * the definitions in the old export file be a subset of the in the new
     * one: no class removed, no method removed, no field removed, etc.  However,
     * only <code>public</code> and <code>protected</code> definitions
     * are considered.  These definitions must be unique in the export file,
     * that is, not differ only in access flags or descriptors.
     * @param otherExportFile The other export file to be compared.
     * @throws VerifierError if this export file is not backword compatible
     * to another export file.
     */
    public void compareTo(ExportFile otherExportFile) {
        // The flag must be set before compareClasses, because it decides between compatibility and
        // equality checks.
        sameVersion = false;
        thisPackage().compareTo(otherExportFile.thisPackage());
        compareClasses(otherExportFile);
    }

    /**
     *
     * Check equality of this export file with another export file.
     * The two export files must be exactly the same. <p>
     * If the export files are not the same, the purpose is to check whether
     * Java Lang. spec's rule for export file revision was not broken,
     * which is the reason that a "new" export file with same major number
     * must be exactly the same as the previous released version with
     * same major version number. <p>
     * Export files of different major versions do not need and cannot be
     * checked using this function--there is simply no compatibility relation.
     * @param otherExportFile The other export file to be compared.
     * @throws VerifierError if this export file is not equal to another export file.
     */
    public void checkEquality(ExportFile otherExportFile) {
        // Equality mode also needs the two class counts to match; together with the name lookup,
        // every class here must have a match in the other file.
        sameVersion = true;
        thisPackage().checkEquality(otherExportFile.thisPackage());
        compareClasses(otherExportFile);
    }

    /**
     *
     * Compares classes defined in this file to those defined in another file
     * for compatibility or equality.
     * @param other The other ExportFile to be compared.
     * @throws VerifierError if classes are not compatible or equal.
     */
    private void compareClasses(ExportFile other) {
        int i = 0;
        EfClass thisClass, otherClass = null;
        int thisCount = classes.length;
        int otherCount = other.classes.length;

        // In compatibility mode the other file may have more classes, but never fewer of those
        // defined here.
        if (sameVersion) {
            if (thisCount != otherCount)
                throw new VerifierError("RevisionError.2");
        }

        for (i = 0; i < thisCount; i++) {
            boolean found = false;
            thisClass = classes[i];
            String name = thisClass.thisName();
            int j;
            // The search is linear, so the whole comparison costs thisCount times otherCount name
            // tests.
            for (j = 0; j < otherCount; j++) {
                otherClass = other.classes[j];
                if (otherClass.thisName().equals(name)) {
                    found = true;
                    break;
                }
            }

            // otherClass is only used when found is true, so it always holds the matching class
            // from the break.
            if (found) {
                if (sameVersion)
                    thisClass.checkEquality(otherClass);
                else
                    thisClass.compareTo(otherClass);
            } else
                throw new VerifierError("RevisionError.3", name);
        }
    }

}
