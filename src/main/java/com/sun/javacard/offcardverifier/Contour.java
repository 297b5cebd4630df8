package com.sun.javacard.offcardverifier;

import java.util.Arrays;

/** An ordered sequence of integer tokens. */
class Contour {
    int[] substack; // not a 'real' Stack - in particular substack[N] is 
    // not the Nth element pushed into this object

    Contour (int[] elements) {
        // The array is used as given, not copied, so later changes to it show through.
        substack = elements;
    }
    static Contour empty = new Contour();

    Contour() { 
        substack = new int[0];
    }

    /**
     * Prepends first, so the new token comes before all of rest.
     */
    Contour(int first, Contour rest) {
        substack = new int[1 + rest.substack.length];
        substack[0] = first; 
        System.arraycopy
            (rest.substack, 0, substack, 1, rest.substack.length);
    }
    
    /** Return true if the substack contains this token */
    boolean contains(int p) {
        for (int i = 0; i < substack.length; i++) {
            if (substack[i] == p)
                return true;
        }
        return false;
    }

    /** Pop up to token t. Returns the tokens following t,
     *  or null if t is not in the substack. */
    Contour popUpto(int t) {
        // Returns the tokens after the first occurrence of t: {4,7,9}.popUpto(7) gives {9}, and
        // popUpto(9) gives the shared empty contour.
        int i = 0;
        for (i = 0; i < substack.length; i++) {
            if (substack[i] == t)
                break;
        }
        if (i == substack.length)
            return null;

        if (i == substack.length-1)
            return Contour.empty;

        int[] result = new int[substack.length-i-1];
        System.arraycopy(substack, i+1, result, 0, result.length);
        return new Contour(result);
    }

    public boolean equals(Object o) {
        if (o == null || ! (o instanceof Contour))
            return false;
        Contour f = (Contour) o;
        // Equality is by contents, so any two empty contours are equal.
        return Arrays.equals(substack, f.substack);
    }

    public int hashCode() {
        int result = 0;
        for (int i = 0; i < substack.length; i++) {
            // Agrees with equals, since it is computed only from the contents in order.
            result = 13*result + substack[i];
        }
        return result;
    }
    
    public String toString() {
        // An empty contour prints as an empty string, not "{}".
        if (substack.length == 0)
            return "";

        StringBuffer sb = new StringBuffer(10);
        sb.append('{');
        for (int i = 0; i < substack.length; i++) {
            if (i > 0) 
                sb.append(',');
            sb.append(substack[i]);
        }
        sb.append('}');
        return sb.toString();
    }
}
