/*
 * Maps the page's block-kind numbers to constants by ordinal position.
 */
package com.melmeza.function.editor;

/**
 * Kind of a block of the H5 editor page. The page sends and receives the ordinal, so the order is
 * the page's: unknown, text, image, local (a map location), voice, file.
 */
public enum TypeEnum {
    unknown, text, image, local, voice, file;

    /** The constant of an ordinal from the page; unknown when out of range. */
    public static TypeEnum valueOf(int ordinal) {
        TypeEnum[] values = values();
        // A number out of range from the page gives unknown instead of an
        // ArrayIndexOutOfBoundsException. For example, 3 gives local, while 6 and -1 give unknown.
        if (ordinal < 0 || ordinal >= values.length) {
            return unknown;
        }
        return values[ordinal];
    }
}
