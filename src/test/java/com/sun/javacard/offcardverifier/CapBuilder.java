/*
 * Assembles Java Card export files and CAP files byte by byte from a model that tests fill in, so
 * the verifier can be given both well-formed and altered input. Exp writes an export file straight
 * from its own constant pool and class records. For a CAP, tests declare imports, classes,
 * members, code and constant-pool entries, then build() lays everything out in one pass: it fixes
 * the Class, Method and static-image offsets first, then emits each component, and the Directory
 * last, once every size is known. Constant-pool bytes are suppliers, so entries created before
 * layout resolve to offsets only when the ConstantPool component is written.
 */
package com.sun.javacard.offcardverifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Test helper: assembles export files and CAP files from a small model, following the layouts the
 * verifier reads. It computes sizes, offsets, type descriptors, the Directory, Debug and
 * ReferenceLocation components; a test may change any component's bytes before writing the JAR.
 */
class CapBuilder {

    /** Big-endian byte writer. */
    static class Out extends ByteArrayOutputStream {
        /**
         * Keeps only the low 8 bits of v, as ByteArrayOutputStream.write does, so u1(0x1ff) writes
         * 0xff.
         */
        Out u1(int v) { write(v); return this; }
        /**
         * High byte first: u2(0x1234) writes 12 34, and bits above 16 are dropped.
         */
        Out u2(int v) { write(v >> 8); write(v); return this; }
        Out u4(int v) { u2(v >>> 16); u2(v); return this; }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
        Out utf(String s) { byte[] b = s.getBytes(); u2(b.length); return bytes(b); }
        /**
         * Overwrites a byte already written, for patching a length or flag afterwards; at must be
         * below size(), since a byte past the count is never emitted.
         */
        Out set(int at, int v) { buf[at] = (byte) v; return this; }
    }

    /**
     * Two hex digits per byte, so hex("0aff") gives {0x0a, (byte) 0xff}; a trailing odd digit is
     * ignored because the length is halved.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // ------------------------------------------------------------------ export files

    /** An export file: constant pool, this_package and classes. */
    static class Exp {
        /**
         * Raw entries in index order; an entry's index is its position here.
         */
        final List<byte[]> pool = new ArrayList<>();
        /**
         * Dedupes entries under "U" + text for UTF-8 entries and "C" + name for class entries, so
         * one string used both ways gets two entries.
         */
        final Map<String, Integer> index = new HashMap<>();
        final List<Object[]> classes = new ArrayList<>();
        /**
         * Mutable so a test can set a wrong magic or minor version before calling bytes().
         */
        int magic = 0x00FACADE, minor = 1, thisPackage;

        Exp(String pkg, String aid, int major, int minor, int flags) {
            Out o = new Out();
            // Package entry: tag 13, flags, name index, minor, major, AID length and AID. utf(pkg)
            // runs while this entry is being built, so on a fresh pool the name takes index 0 and
            // the package entry index 1.
            o.u1(13).u1(flags).u2(utf(pkg)).u1(minor).u1(major).u1(aid.length() / 2).bytes(hex(aid));
            thisPackage = add(o);
        }

        private int add(Out o) {
            pool.add(o.toByteArray());
            return pool.size() - 1;
        }

        int utf(String s) {
            // The first call appends a tag 1 entry with the length-prefixed bytes; later calls
            // return the same index.
            if (!index.containsKey("U" + s)) index.put("U" + s, add(new Out().u1(1).utf(s)));
            return index.get("U" + s);
        }

        int cls(String name) {
            // Tag 7 entry pointing at the UTF-8 entry for the name, created on demand.
            if (!index.containsKey("C" + name)) index.put("C" + name, add(new Out().u1(7).u2(utf(name))));
            return index.get("C" + name);
        }

        /** Starts a class; supers and interfaces are class names. */
        Exp cls(int token, int flags, String name, String[] supers, String... interfaces) {
            // Class header: token, u2 flags, this-class index, a u2 count of superclasses and
            // their indexes; the one-byte interface count and indexes follow.
            Out head = new Out().u1(token).u2(flags).u2(cls(name)).u2(supers.length);
            for (String s : supers) head.u2(cls(s));
            head.u1(interfaces.length);
            for (String s : interfaces) head.u2(cls(s));
            // Slot 0 holds the header writer, slot 1 the field records, slot 2 the method records;
            // last() reads slots 1 and 2.
            classes.add(new Object[] {head, new ArrayList<byte[]>(), new ArrayList<byte[]>()});
            return this;
        }

        @SuppressWarnings("unchecked")
        private List<byte[]> last(int which) {
            // Members go to the most recently started class, so field() or method() before any
            // class has been started fails on index -1.
            return (List<byte[]>) classes.get(classes.size() - 1)[which];
        }

        /** A field of the last class, with no attributes. */
        Exp field(int token, int flags, String name, String desc) {
            // Field record: token, flags, name and descriptor indexes, and a zero attribute count.
            last(1).add(new Out().u1(token).u2(flags).u2(utf(name)).u2(utf(desc)).u2(0).toByteArray());
            return this;
        }

        Exp method(int token, int flags, String name, String desc) {
            last(2).add(new Out().u1(token).u2(flags).u2(utf(name)).u2(utf(desc)).toByteArray());
            return this;
        }

        byte[] bytes() {
            // Major version is fixed at 2; the pool count is the number of entries added.
            Out o = new Out().u4(magic).u1(minor).u1(2).u2(pool.size());
            for (byte[] b : pool) o.bytes(b);
            o.u2(thisPackage).u1(classes.size());
            for (Object[] c : classes) {
                o.bytes(((Out) c[0]).toByteArray());
                // After its header each class writes a u2-counted field list and a u2-counted
                // method list, in the order they were added.
                for (int k = 1; k <= 2; k++) {
                    @SuppressWarnings("unchecked") List<byte[]> l = (List<byte[]>) c[k];
                    o.u2(l.size());
                    for (byte[] b : l) o.bytes(b);
                }
            }
            return o.toByteArray();
        }
    }

    // ------------------------------------------------------------------ CAP model

    /** A method's code: bytecode, the offsets of its constant-pool indexes, limits, handlers. */
    static class Code {
        final Out bytes = new Out();
        /**
         * The offset is where the index bytes start within this method's code; the size, 1 or 2,
         * picks which RefLocation list gets it.
         */
        final List<int[]> refs = new ArrayList<>(); // {offset, size}
        /**
         * start, end and handler are offsets within this method's code; methodComponent turns them
         * into Method-component offsets.
         */
        final List<int[]> handlers = new ArrayList<>(); // {start, end, handler, catch cp index}
        final List<int[]> vars = new ArrayList<>(); // Debug {slot, start, length}; none: each local, whole code
        int maxStack, maxLocals;

        Code(int maxStack, int maxLocals) {
            this.maxStack = maxStack;
            this.maxLocals = maxLocals;
        }

        /** Plain bytes: opcodes and operands that are not constant-pool indexes. */
        Code op(int... b) {
            for (int x : b) bytes.u1(x);
            return this;
        }

        /** An opcode with a one-byte constant-pool index. */
        Code ref1(int op, int index) {
            bytes.u1(op);
            // bytes.size() here is the offset right after the opcode, where the index byte goes.
            refs.add(new int[] {bytes.size(), 1});
            bytes.u1(index);
            return this;
        }

        /** An opcode with a two-byte constant-pool index, after the given operand bytes. */
        Code ref2(int op, int index, int... before) {
            bytes.u1(op);
            for (int x : before) bytes.u1(x);
            // The recorded offset counts the extra operand bytes: with one byte in before and the
            // opcode at code offset 0, the index is recorded at offset 2.
            refs.add(new int[] {bytes.size(), 2});
            bytes.u2(index);
            return this;
        }

        Code handler(int start, int end, int handler, int catchIndex) {
            handlers.add(new int[] {start, end, handler, catchIndex});
            return this;
        }
    }

    static class Fld {
        String name, desc;
        int token, flags;
        int initType; // array initializer type for a static array, 0 if none
        byte[] init;
    }

    static class Mth {
        String name, desc;
        int token, flags;
        Code code; // null: abstract or interface method
    }

    static class Cls {
        String name, superName = "java/lang/Object", remoteName;
        /**
         * Token 0xff keeps a class out of the Export component; firstRef and refCount are written
         * to the Class component as given.
         */
        int token = 0xff, flags, infoFlags, instanceSize, firstRef = 255, refCount;
        int publicBase, packageBase;
        /**
         * A null entry is written as 0xffff instead of a method offset.
         */
        final List<String> publicVtable = new ArrayList<>(); // method names, null for inherited
        final List<String> packageVtable = new ArrayList<>();
        final List<String> interfaces = new ArrayList<>();
        /**
         * One token array per entry of interfaces, in the same order; classComponent reads them by
         * index.
         */
        final List<int[]> interfaceMethods = new ArrayList<>(); // per interface: method tokens
        final List<Fld> fields = new ArrayList<>();
        final List<Mth> methods = new ArrayList<>();
        byte[] remoteInfo; // raw remote data of a remote class, after the interfaces

        Fld field(int token, int flags, String name, String desc) {
            Fld f = new Fld();
            f.token = token; f.flags = flags; f.name = name; f.desc = desc;
            fields.add(f);
            return f;
        }

        Mth method(int token, int flags, String name, String desc, Code code) {
            Mth m = new Mth();
            m.token = token; m.flags = flags; m.name = name; m.desc = desc; m.code = code;
            methods.add(m);
            return m;
        }

        Mth method(String name) {
            for (Mth m : methods)
                if (m.name.equals(name)) return m;
            // Lookup by name: the first match wins, and a name not present throws with the name as
            // message.
            throw new IllegalArgumentException(name);
        }

        boolean isInterface() { return (flags & 0x40) != 0; }
    }

    String pkg, aid;
    /**
     * capMinor 2 adds the package name to the Header, the signature pool to the Class component
     * and the Debug size to the Directory; other values leave them out.
     */
    int capMinor = 2, pkgMinor = 0, pkgMajor = 1;
    boolean debug = true, ints, export;
    byte[] signaturePool = new byte[0];
    final List<String[]> imports = new ArrayList<>(); // {aid, major, minor}
    /**
     * Filled only by imports(); classRef looks here before the internal class offsets.
     */
    final Map<String, Integer> external = new HashMap<>(); // class name -> class ref
    final List<Cls> classes = new ArrayList<>();
    final List<String[]> applets = new ArrayList<>(); // {aid, class name, install method name}
    /**
     * Each entry is four byte suppliers, evaluated only in constantPool(), after build() has fixed
     * the offsets they read.
     */
    final List<IntSupplier[]> cp = new ArrayList<>(); // per entry: 4 bytes
    /**
     * Parallel to cp: a descriptor gets a type descriptor and a table slot with its offset, while
     * null is written as 0xffff.
     */
    final List<String> cpTypes = new ArrayList<>(); // per entry: descriptor, null for a class

    CapBuilder(String pkg, String aid) {
        this.pkg = pkg;
        this.aid = aid;
    }

    /** Imports a package; its classes get refs 0x8000 | token << 8 | class token. */
    CapBuilder imports(String aid, int major, int minor, String... classNamesByToken) {
        // The package token is the import's position and each class token its position in
        // classNamesByToken: the third class of the second import gets 0x8000 | 1 << 8 | 2 =
        // 0x8102.
        int token = imports.size();
        // Stored as {aid, major, minor}; importComponent writes minor before major.
        imports.add(new String[] {aid, "" + major, "" + minor});
        for (int i = 0; i < classNamesByToken.length; i++)
            external.put(classNamesByToken[i], 0x8000 | token << 8 | i);
        return this;
    }

    Cls cls(String name, int token, int flags) {
        Cls c = new Cls();
        c.name = name; c.token = token; c.flags = flags;
        classes.add(c);
        return c;
    }

    Cls cls(String name) {
        for (Cls c : classes)
            if (c.name.equals(name)) return c;
        throw new IllegalArgumentException(name);
    }

    // --------------------------------------------------- constant pool

    private int cpEntry(String type, IntSupplier... b) {
        cp.add(b);
        cpTypes.add(type);
        return cp.size() - 1;
    }

    private static IntSupplier k(int v) { return () -> v; }

    int cpClass(String cls) {
        // Tag 1, the class ref's high and low byte, and a zero pad; the ref is looked up at build
        // time, so the class may be declared or imported later. A ref of 0x8102 gives 01 81 02 00.
        return cpEntry(null, k(1), () -> classRef(cls) >> 8, () -> classRef(cls) & 0xff, k(0));
    }

    int cpInstanceField(String cls, int token, String desc) {
        // Same layout as a class entry, but tag 2 and the field token in the last byte.
        return cpEntry(desc, k(2), () -> classRef(cls) >> 8, () -> classRef(cls) & 0xff, k(token));
    }

    int cpVirtualMethod(String cls, int token, String desc) {
        return cpEntry(desc, k(3), () -> classRef(cls) >> 8, () -> classRef(cls) & 0xff, k(token));
    }

    /** tag 5 (field) or 6 (method): an internal member by name, an external one by token. */
    int cpStatic(int tag, String cls, String member, int token, String desc) {
        // An imported class is referenced as class ref plus token; an internal static member as a
        // zero byte and its two-byte offset in the static image or Method component.
        if (external.containsKey(cls))
            return cpEntry(desc, k(tag), () -> classRef(cls) >> 8, () -> classRef(cls) & 0xff, k(token));
        // Resolved lazily, since staticOffset and methodOffset, keyed "Class.member", are only
        // filled by build().
        IntSupplier ofs = () -> tag == 5 ? staticOffset.get(cls + "." + member)
                                         : methodOffset.get(cls + "." + member);
        return cpEntry(desc, k(tag), k(0), () -> ofs.getAsInt() >> 8, () -> ofs.getAsInt() & 0xff);
    }

    // --------------------------------------------------- layout

    final Map<String, Integer> classOffset = new HashMap<>();
    final Map<String, Integer> methodOffset = new HashMap<>();
    final Map<String, Integer> staticOffset = new HashMap<>();
    final Map<String, Integer> typeOffset = new LinkedHashMap<>();

    int classRef(String name) {
        Integer r = external.containsKey(name) ? external.get(name) : classOffset.get(name);
        if (r == null) throw new IllegalArgumentException(name);
        return r;
    }

    /** Descriptor words of the arguments, this included for an instance method. */
    static int argWords(Mth m) {
        // Starts at one word for this unless flag 8 is set. Each argument is one word and an int
        // two; array prefixes are skipped and a class name is skipped to its ';' so its letters
        // are not counted. An instance "(SI)V" gives 1 + 1 + 2 = 4, a static "([ILx;)V" gives 2.
        int n = (m.flags & 8) == 0 ? 1 : 0;
        for (int i = 1; m.desc.charAt(i) != ')'; i++) {
            char c = m.desc.charAt(i);
            n += c == 'I' ? 2 : 1;
            while (m.desc.charAt(i) == '[') i++;
            if (m.desc.charAt(i) == 'L') i = m.desc.indexOf(';', i);
        }
        return n;
    }

    /** The nibbles of a field or method descriptor, as type descriptors hold them. */
    List<Integer> nibbles(String desc) {
        // A code is the position in "(VZBSI", so V=1, Z=2, B=3, S=4, I=5, plus 8 for an array; a
        // class is 6 (14 as an array) followed by the four nibbles of its class ref, high first.
        // "(S)V" gives [4, 1].
        List<Integer> n = new ArrayList<>();
        for (int i = 0; i < desc.length(); i++) {
            char c = desc.charAt(i);
            boolean array = c == '[';
            if (array) c = desc.charAt(++i);
            // Computed before the parenthesis check; for '(' or ')' the value is unused.
            int code = "(VZBSI".indexOf(c);
            if (c == '(' || c == ')') continue;
            if (c == 'L') {
                int end = desc.indexOf(';', i);
                int ref = classRef(desc.substring(i + 1, end));
                n.add(array ? 14 : 6);
                for (int s = 12; s >= 0; s -= 4) n.add((ref >> s) & 0xf);
                i = end;
            } else
                n.add(array ? code + 8 : code);
        }
        return n;
    }

    private static int primitive(String desc) {
        // A one-letter descriptor maps to 0x8000 plus its position in "..ZBSI", so "S" gives
        // 0x8004; longer descriptors, classes and arrays, give 0, which callers read as a
        // reference.
        return desc.length() == 1 ? 0x8000 | "..ZBSI".indexOf(desc.charAt(0)) : 0;
    }

    private static int size(String desc) {
        // Bytes a primitive takes in the static image: 4 for int, 2 for short, 1 otherwise.
        return desc.equals("I") ? 4 : desc.equals("S") ? 2 : 1;
    }

    /** Builds every component; the map is keyed by component name in file order. */
    Map<String, byte[]> build() {
        // Class component offsets.
        int ofs = capMinor == 2 ? 2 + signaturePool.length : 0;
        // Class offsets start after the u2 signature pool length and the pool when capMinor is 2,
        // and at 0 otherwise.
        for (Cls c : classes) {
            classOffset.put(c.name, ofs);
            // An interface takes its flags/count byte, two bytes per superinterface and, with a
            // remote name, a length byte plus the name.
            if (c.isInterface())
                ofs += 1 + 2 * c.interfaces.size() + (c.remoteName == null ? 0 : 1 + c.remoteName.length());
            else {
                // Ten fixed bytes, matching classComponent: flags/count, a two-byte super ref,
                // instance size, first ref, ref count, and base and count of each vtable; then two
                // per vtable entry and, per interface, a two-byte ref, a count and one byte per
                // method token.
                ofs += 10 + 2 * (c.publicVtable.size() + c.packageVtable.size());
                for (int[] m : c.interfaceMethods) ofs += 3 + m.length;
                if (c.remoteInfo != null) ofs += c.remoteInfo.length;
            }
        }
        // Method component offsets; handlers are listed in method order.
        int handlerCount = 0;
        for (Cls c : classes)
            for (Mth m : c.methods)
                if (m.code != null) handlerCount += m.code.handlers.size();
        // Method bytes follow the handler count byte and the eight-byte handler entries, so with
        // two handlers the first method starts at 17; each method then takes its two-byte header
        // plus its code, or just the header when abstract.
        ofs = 1 + 8 * handlerCount;
        for (Cls c : classes)
            for (Mth m : c.methods)
                if (!c.isInterface()) {
                    methodOffset.put(c.name + "." + m.name, ofs);
                    ofs += 2 + (m.code == null ? 0 : m.code.bytes.size());
                }
        // Static field image: initialized arrays, other references, then primitives.
        List<Fld> statics = new ArrayList<>();
        // Three passes set the image order: pass 0 static references with an array initializer,
        // pass 1 other static references, pass 2 primitives, each pass in class and field order.
        for (int pass = 0; pass < 3; pass++)
            for (Cls c : classes)
                for (Fld f : c.fields) {
                    boolean ref = primitive(f.desc) == 0;
                    int p = !ref ? 2 : f.init != null ? 0 : 1;
                    // Only static fields enter the image, and a primitive with flag 0x10 is left
                    // out.
                    if ((f.flags & 8) != 0 && p == pass && !(f.desc.length() == 1 && (f.flags & 0x10) != 0)) {
                        statics.add(f);
                        staticOffset.put(c.name + "." + f.name, imageSize);
                        // A reference takes two bytes: one initialized array, one plain reference
                        // and a short get offsets 0, 2 and 4 and an image of 6.
                        imageSize += ref ? 2 : size(f.desc);
                        if (ref) refCount++;
                        if (f.init != null) arrayInits++;
                    }
                }
        // Type descriptors, after the constant pool's type table.
        Out types = new Out();
        List<String> descs = new ArrayList<>();
        // Constant-pool descriptors come first, then each method descriptor and each reference
        // field descriptor; primitive fields use their 0x8000 codes and get no entry.
        for (String t : cpTypes) if (t != null) descs.add(t);
        for (Cls c : classes) {
            for (Mth m : c.methods) descs.add(m.desc);
            for (Fld f : c.fields) if (primitive(f.desc) == 0) descs.add(f.desc);
        }
        for (String d : descs)
            if (!typeOffset.containsKey(d)) {
                // Offsets count from the start of the type table: its u2 count, two bytes per
                // constant-pool entry, then the descriptors written so far; a descriptor seen
                // before keeps its first offset.
                typeOffset.put(d, 2 + 2 * cp.size() + types.size());
                List<Integer> n = nibbles(d);
                // Nibble count, then the nibbles two per byte, high first, with a zero pad when
                // the count is odd: "(S)V" becomes 02 41.
                types.u1(n.size());
                for (int i = 0; i < n.size(); i += 2)
                    types.u1(n.get(i) << 4 | (i + 1 < n.size() ? n.get(i + 1) : 0));
            }

        Map<String, byte[]> comp = new LinkedHashMap<>();
        comp.put("Header", header());
        // A placeholder fixes the Directory as the second entry; replacing its value later keeps
        // the LinkedHashMap's insertion order.
        comp.put("Directory", null);
        if (!applets.isEmpty()) comp.put("Applet", applet());
        if (!imports.isEmpty()) comp.put("Import", importComponent());
        comp.put("ConstantPool", constantPool());
        comp.put("Class", classComponent());
        comp.put("Method", methodComponent());
        comp.put("StaticField", staticField(statics));
        comp.put("RefLocation", refLocation());
        if (export) comp.put("Export", exportComponent());
        comp.put("Descriptor", descriptor(types));
        if (debug) comp.put("Debug", debugComponent());
        // Must run last, since directory() reads the size of every component already in the map.
        comp.put("Directory", directory(comp));
        return comp;
    }

    /**
     * Image size, reference count and array initializer count, added to by the static layout in
     * build().
     */
    int imageSize, refCount, arrayInits;

    private byte[] header() {
        Out o = new Out().u4(0xDECAFFED).u1(capMinor).u1(2);
        // Flag bits: 1 when ints is set, 2 with an Export component, 4 when any applet is
        // declared.
        o.u1((ints ? 1 : 0) | (export ? 2 : 0) | (applets.isEmpty() ? 0 : 4));
        o.u1(pkgMinor).u1(pkgMajor).u1(aid.length() / 2).bytes(hex(aid));
        if (capMinor == 2) o.u1(pkg.length()).bytes(pkg.getBytes());
        return o.toByteArray();
    }

    private byte[] applet() {
        Out o = new Out().u1(applets.size());
        // The install method is named by class and method and written as its Method-component
        // offset, which the layout in build() has already fixed.
        for (String[] a : applets)
            o.u1(a[0].length() / 2).bytes(hex(a[0])).u2(methodOffset.get(a[1] + "." + a[2]));
        return o.toByteArray();
    }

    private byte[] importComponent() {
        Out o = new Out().u1(imports.size());
        // Minor, then major, parsed back from the stored strings, then the AID length and AID.
        for (String[] i : imports)
            o.u1(Integer.parseInt(i[2])).u1(Integer.parseInt(i[1])).u1(i[0].length() / 2).bytes(hex(i[0]));
        return o.toByteArray();
    }

    private byte[] constantPool() {
        Out o = new Out().u2(cp.size());
        // The suppliers are called here, after layout, so internal refs resolve to their final
        // offsets; a lookup that still fails throws.
        for (IntSupplier[] e : cp)
            for (IntSupplier b : e) o.u1(b.getAsInt());
        return o.toByteArray();
    }

    private byte[] classComponent() {
        Out o = new Out();
        if (capMinor == 2) o.u2(signaturePool.length).bytes(signaturePool);
        for (Cls c : classes) {
            // The high nibble holds infoFlags and the low nibble the interface count, so the count
            // must stay below 16.
            o.u1(c.infoFlags << 4 | c.interfaces.size());
            if (c.isInterface()) {
                for (String i : c.interfaces) o.u2(classRef(i));
                if (c.remoteName != null) o.u1(c.remoteName.length()).bytes(c.remoteName.getBytes());
                continue;
            }
            // A null superName is written as 0xffff; any other name, the default included, must
            // resolve through classRef as an internal class or an import.
            o.u2(c.superName == null ? 0xffff : classRef(c.superName));
            o.u1(c.instanceSize).u1(c.firstRef).u1(c.refCount);
            o.u1(c.publicBase).u1(c.publicVtable.size()).u1(c.packageBase).u1(c.packageVtable.size());
            for (String m : c.publicVtable) o.u2(m == null ? 0xffff : methodOffset.get(c.name + "." + m));
            // Package vtable entries have no null form, so each must name a method of this class.
            for (String m : c.packageVtable) o.u2(methodOffset.get(c.name + "." + m));
            for (int i = 0; i < c.interfaces.size(); i++) {
                int[] tokens = c.interfaceMethods.get(i);
                o.u2(classRef(c.interfaces.get(i))).u1(tokens.length);
                for (int t : tokens) o.u1(t);
            }
            if (c.remoteInfo != null) o.bytes(c.remoteInfo);
        }
        return o.toByteArray();
    }

    private final TreeSet<Integer> refs1 = new TreeSet<>(), refs2 = new TreeSet<>();

    private byte[] methodComponent() {
        List<int[]> handlers = new ArrayList<>();
        for (Cls c : classes)
            for (Mth m : c.methods)
                if (m.code != null && !c.isInterface()) {
                    // Skips the method's two-byte header, so code offsets become Method-component
                    // offsets.
                    int code = methodOffset.get(c.name + "." + m.name) + 2;
                    // Each entry is stored as start, length of the covered range, handler and
                    // catch index.
                    for (int[] h : m.code.handlers)
                        handlers.add(new int[] {code + h[0], h[1] - h[0], code + h[2], h[3]});
                    // The TreeSets sort and merge these offsets for delta coding.
                    for (int[] r : m.code.refs)
                        (r[1] == 1 ? refs1 : refs2).add(code + r[0]);
                }
        Out o = new Out().u1(handlers.size());
        for (int i = 0; i < handlers.size(); i++) {
            int[] h = handlers.get(i);
            // A handler gets the stop bit 0x8000 in its length word when no later handler overlaps
            // its range: with [10,20) then [15,25), the first lacks it and the second has it.
            boolean stop = true;
            for (int j = i + 1; j < handlers.size(); j++) {
                int[] g = handlers.get(j);
                if (h[0] + h[1] > g[0] && g[0] + g[1] > h[0]) stop = false;
            }
            // The catch index lies six bytes into the entry, after start, length and handler, and
            // o already holds the count byte, so o.size() + 6 is its offset; index 0 gets no
            // RefLocation entry.
            if (h[3] != 0) refs2.add(o.size() + 6);
            o.u2(h[0]).u2(h[1] | (stop ? 0x8000 : 0)).u2(h[2]).u2(h[3]);
        }
        for (Cls c : classes)
            for (Mth m : c.methods)
                if (!c.isInterface()) {
                    if (m.code == null) {
                        // An abstract method is only a header: flag byte 0x40 and the argument
                        // words in the high nibble of the second byte.
                        o.u1(0x40).u1(argWords(m) << 4);
                        continue;
                    }
                    // Argument words and max locals share one byte, so each must be below 16.
                    o.u1(m.code.maxStack).u1(argWords(m) << 4 | m.code.maxLocals);
                    o.bytes(m.code.bytes.toByteArray());
                }
        return o.toByteArray();
    }

    private byte[] staticField(List<Fld> statics) {
        // Image size, reference count and array initializer count; then each initialized array's
        // type, u2 length and bytes.
        Out o = new Out().u2(imageSize).u2(refCount).u2(arrayInits);
        int primitives = 0;
        for (Fld f : statics) {
            if (f.init != null) o.u1(f.initType).u2(f.init.length).bytes(f.init);
            if (primitive(f.desc) != 0) primitives += size(f.desc);
        }
        // All primitive bytes are written as the default-value count, followed by zero non-default
        // values.
        return o.u2(primitives).u2(0).toByteArray();
    }

    private static void deltas(Out o, TreeSet<Integer> offsets) {
        Out d = new Out();
        int last = 0;
        for (int x : offsets) {
            int delta = x - last;
            // Gaps of 255 or more are split into 255 bytes: offsets 3 and 300 give 03 FF 2A, and a
            // gap of exactly 255 gives FF 00.
            for (; delta >= 255; delta -= 255) d.u1(255);
            d.u1(delta);
            last = x;
        }
        // Prefixed by the byte count of the deltas, not the number of offsets.
        o.u2(d.size()).bytes(d.toByteArray());
    }

    private byte[] refLocation() {
        Out o = new Out();
        // One-byte index locations come first, two-byte ones second; methodComponent must already
        // have filled both sets.
        deltas(o, refs1);
        deltas(o, refs2);
        return o.toByteArray();
    }

    private byte[] exportComponent() {
        List<Cls> exported = new ArrayList<>();
        // Only classes with a token other than 0xff are exported, in token order.
        for (Cls c : classes) if (c.token != 0xff) exported.add(c);
        exported.sort((a, b) -> a.token - b.token);
        Out o = new Out().u1(exported.size());
        for (Cls c : exported) {
            List<Integer> fields = new ArrayList<>(), methods = new ArrayList<>();
            // Exported static fields need a token other than 0xff and are listed by image offset;
            // methods need flag bit 0x08 or 0x80 and a token other than 0xff.
            for (Fld f : c.fields)
                if ((f.flags & 8) != 0 && f.token != 0xff) fields.add(staticOffset.get(c.name + "." + f.name));
            for (Mth m : c.methods)
                if ((m.flags & 0x88) != 0 && m.token != 0xff) methods.add(methodOffset.get(c.name + "." + m.name));
            o.u2(classOffset.get(c.name)).u1(fields.size()).u1(methods.size());
            for (int f : fields) o.u2(f);
            for (int m : methods) o.u2(m);
        }
        return o.toByteArray();
    }

    private byte[] descriptor(Out types) {
        Out o = new Out().u1(classes.size());
        int handlerIndex = 0;
        for (Cls c : classes) {
            o.u1(c.token).u1(c.flags).u2(classOffset.get(c.name));
            // An interface lists no interface refs here, even if its interfaces list is set.
            int n = c.isInterface() ? 0 : c.interfaces.size();
            o.u1(n).u2(c.fields.size()).u2(c.methods.size());
            for (int i = 0; i < n; i++) o.u2(classRef(c.interfaces.get(i)));
            for (Fld f : c.fields) {
                o.u1(f.token).u1(f.flags);
                // A static field's three location bytes are a zero and its image offset; an
                // instance field's are its class offset and token.
                if ((f.flags & 8) != 0) o.u1(0).u2(staticOffset.get(c.name + "." + f.name));
                else o.u2(classOffset.get(c.name)).u1(f.token);
                // Primitive types are written as their 0x8000 code, others as the type offset from
                // build().
                o.u2(primitive(f.desc) != 0 ? primitive(f.desc) : typeOffset.get(f.desc));
            }
            for (Mth m : c.methods) {
                boolean body = m.code != null && !c.isInterface();
                int handlers = body ? m.code.handlers.size() : 0;
                o.u1(m.token).u1(m.flags).u2(c.isInterface() ? 0 : methodOffset.get(c.name + "." + m.name));
                o.u2(typeOffset.get(m.desc)).u2(body ? m.code.bytes.size() : 0);
                // The handler index counts the handlers of earlier methods with bodies, in the
                // class and method order methodComponent uses, and is 0 for a method without
                // handlers.
                o.u2(handlers).u2(handlers == 0 ? 0 : handlerIndex);
                handlerIndex += handlers;
            }
        }
        o.u2(cp.size());
        // Per constant-pool entry its type offset, or 0xffff for a class entry; the packed
        // descriptors follow at the offsets typeOffset recorded.
        for (String t : cpTypes) o.u2(t == null ? 0xffff : typeOffset.get(t));
        return o.bytes(types.toByteArray()).toByteArray();
    }

    private byte[] debugComponent() {
        List<String> strings = new ArrayList<>();
        Out body = new Out();
        // Interns a string and returns its index; the table must precede the body but only fills
        // while the body is built, so the body goes into its own writer first.
        java.util.function.ToIntFunction<String> s = x -> {
            if (!strings.contains(x)) strings.add(x);
            return strings.indexOf(x);
        };
        body.u2(s.applyAsInt(pkg)).u2(classes.size());
        for (Cls c : classes) {
            // Keeps class flag bits 0x11 and maps flag 0x80 and the infoFlags bits 8, 4 and 2 to
            // 0x400, 0x200, 0x800 and 0x20.
            int flags = (c.flags & 0x11) | ((c.flags & 0x80) != 0 ? 0x400 : 0) | ((c.infoFlags & 8) != 0 ? 0x200 : 0)
                    | ((c.infoFlags & 4) != 0 ? 0x800 : 0) | ((c.infoFlags & 2) != 0 ? 0x20 : 0);
            body.u2(s.applyAsInt(c.name)).u2(flags).u2(classOffset.get(c.name));
            // Every class names the same source file.
            body.u2(s.applyAsInt(c.superName)).u2(s.applyAsInt("Source.java"));
            body.u1(c.interfaces.size()).u2(c.fields.size()).u2(c.methods.size());
            for (String i : c.interfaces) body.u2(s.applyAsInt(i));
            for (Fld f : c.fields) {
                body.u2(s.applyAsInt(f.name)).u2(s.applyAsInt(f.desc)).u2(f.flags);
                // Four bytes: a static field's image offset or an instance field's token.
                body.u4((f.flags & 8) != 0 ? staticOffset.get(c.name + "." + f.name) : f.token);
            }
            for (Mth m : c.methods) {
                boolean code = m.code != null && !c.isInterface();
                body.u2(s.applyAsInt(m.name)).u2(s.applyAsInt(m.desc)).u2((m.flags & 0x1f) | (code ? 0 : 0x400));
                // A method with a body gets its Method-component offset and a header size of 2;
                // others get zeros.
                body.u2(code ? methodOffset.get(c.name + "." + m.name) : 0).u1(code ? 2 : 0);
                int length = code ? m.code.bytes.size() : 0;
                int locals = code ? argWords(m) + m.code.maxLocals : 0;
                List<int[]> vars = new ArrayList<>(code ? m.code.vars : List.of());
                // Without explicit variables, one is made per local slot spanning the whole code:
                // an instance "(S)V" with maxLocals 1 gets v0, v1 and v2. With vars given, the
                // loop starts at locals and adds none.
                for (int v = vars.isEmpty() ? 0 : locals; v < locals; v++) vars.add(new int[] {v, 0, length});
                body.u2(length).u2(vars.size()).u2(code ? 1 : 0);
                for (int[] v : vars)
                    body.u1(v[0]).u2(s.applyAsInt("v" + v[0])).u2(s.applyAsInt("S")).u2(v[1]).u2(v[2]);
                if (code) body.u2(0).u2(length - 1).u2(1);
            }
        }
        Out o = new Out().u2(strings.size());
        for (String x : strings) o.utf(x);
        return o.bytes(body.toByteArray()).toByteArray();
    }

    /** Component names, indexed by tag - 1. */
    static final List<String> NAMES = java.util.Arrays.asList("Header", "Directory", "Applet", "Import",
        "ConstantPool", "Class", "Method", "StaticField", "RefLocation", "Export", "Descriptor", "Debug");

    private byte[] directory(Map<String, byte[]> comp) {
        Out o = new Out();
        // Minor 2 has twelve size fields, the last for Debug; other minors have eleven.
        for (int i = 0; i < (capMinor == 2 ? 12 : 11); i++) {
            byte[] b = comp.get(NAMES.get(i));
            // The Directory's own size is fixed: two bytes per size field, six for image size,
            // array init count and array size, and three counts, so 24 + 6 + 3 = 33 or 22 + 6 + 3
            // = 31. Absent components get 0.
            o.u2(i == 1 ? (capMinor == 2 ? 33 : 31) : b == null ? 0 : b.length);
        }
        int arraySize = 0;
        // Sums the bytes of all array initializer data.
        for (Cls c : classes)
            for (Fld f : c.fields) if (f.init != null) arraySize += f.init.length;
        o.u2(imageSize).u2(arrayInits).u2(arraySize);
        // Import count, applet count and a zero custom component count.
        return o.u1(imports.size()).u1(applets.size()).u1(0).toByteArray();
    }

    /** Writes the components as a CAP file: a JAR of <package>/javacard/<Name>.cap entries. */
    void write(Map<String, byte[]> comp, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file); JarOutputStream jar = new JarOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : comp.entrySet()) {
                // The tag is the name's position in NAMES plus one, so Header is 1 and Debug 12.
                int tag = NAMES.indexOf(e.getKey()) + 1;
                ZipEntry z = new ZipEntry(pkg + "/javacard/" + e.getKey() + ".cap");
                // A fixed timestamp rather than the current time.
                z.setTime(0);
                jar.putNextEntry(z);
                // Each entry holds the tag, a u2 body length and the body.
                jar.write(new Out().u1(tag).u2(e.getValue().length).bytes(e.getValue()).toByteArray());
                jar.closeEntry();
            }
        }
    }

    File write(File file) throws IOException {
        // Builds and writes in one call, for tests that change no component bytes.
        write(build(), file);
        return file;
    }

    /**
     * Writes raw bytes as they are, such as an export file from Exp.bytes() or hand-edited CAP
     * data.
     */
    static File write(byte[] data, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
