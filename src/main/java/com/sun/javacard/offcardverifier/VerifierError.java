/*
 * Unchecked error used to abort verification, whose message is the text Messages.format builds
 * from a key and its parameters; the constructors differ only in which int and Object parameters
 * they pass through. The static warning methods print a keyed message and count it in
 * Messages.numWarning unless noWarn is set, while generalMessage prints without counting.
 */
package com.sun.javacard.offcardverifier;

public class VerifierError extends RuntimeException {
    /**
     * Set by -nowarn in each command-line tool; when true, warnings are neither printed nor added
     * to the counts those tools report.
     */
    public static boolean noWarn = false;

    /**
     * The single argument is used as a message key, not as literal text.
     */
    public VerifierError (final String message) {
        super (Messages.format(message));
    }

    public VerifierError (final String key, final Object[] p) {
        super(Messages.format(key,p));
    }

    public VerifierError (final String key, final Object p) {
        super(Messages.format(key,p));
    }

    public VerifierError (final String key, final Object p1, final Object p2) {
        super(Messages.format(key,p1,p2));
    }

    public VerifierError (final String key, final Object p1, final Object p2,
                          final Object p3) {
        super(Messages.format(key,p1,p2,p3));
    }

    public VerifierError (final String key, final int p) {
        super(Messages.format(key,p));
    }

    public VerifierError (final String key, final int p1, final int p2) {
        super(Messages.format(key,p1,p2));
    }

    public VerifierError (final String key, final int p0, final Object p1) {
        super(Messages.format(key,p0,p1));
    }

    public VerifierError (final String key, final Object p0, final int p1) {
        super(Messages.format(key,p0,p1));
    }

    public VerifierError (final String key, final int p0, final Object p1,
                          final Object p2) {
        super(Messages.format(key,p0,p1,p2));
    }

    public VerifierError (final String key, final Object p0, final int p1,
                          final int p2) {
        super(Messages.format(key,p0,p1,p2));
    }

    public VerifierError (final String key, final int p0, final int p1,
                          final int p2) {
        super(Messages.format(key,p0,p1,p2));
    }

    public VerifierError (final String key, final int p0, final int p1,
                          final int p2, final int p3) {
        super(Messages.format(key,p0,p1,p2,p3));
    }

    public VerifierError (final String key, final Object p0, final int p1,
                          final int p2, final int p3, final int p4) {
        super(Messages.format(key,p0,p1,p2,p3,p4));
    }

    public VerifierError (final String key, final Object p0, final Object p1,
                          final int p2, final int p3, final int p4, 
                          final int p5) {
        super(Messages.format(key,p0,p1,p2,p3,p4,p5));
    }

    /**
     * The increment sits inside the noWarn test with the print, so numWarning counts only warnings
     * actually shown.
     */
    public static void warning (final String message) {
        if (!noWarn) {
            Messages.println(message);
            Messages.numWarning++;
        }
    }

    public static void warning (final String message, final Object p1) {
        if (!noWarn) {
            Messages.println(message, p1);
            Messages.numWarning++;
        }
    }

    public static void warning (final String message, final Object p1,
                                final Object p2) {
        if (!noWarn) {
            Messages.println(message, p1, p2);
            Messages.numWarning++;
        }
    }

    public static void warning (final String message, final int p1) {
        if (!noWarn) {
            Messages.println(message, p1);
            Messages.numWarning++;
        }
    }

    /**
     * Ignores noWarn and leaves numWarning unchanged.
     */
    public static void generalMessage (final String message) {
        Messages.println(message);
    }
}
