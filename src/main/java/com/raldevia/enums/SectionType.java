/*
 * Maps SectionContainer.type numbers to kinds by a linear scan of the constants: 9 gives GALLERY,
 * 99 gives HOME, and 11 gives UNKNOWN.
 */
package com.raldevia.enums;

/** The kinds of section that the server's SectionContainer.type names; UNKNOWN for a value that this version has no use for. */
public enum SectionType {
    SIMPLE(1), WEB(2), MAP(3), CONTACT(4), NEWS(5), RSS(6), FEEDBACK(7), YOUTUBE(8), GALLERY(9), TWITTER(10), HOME(99), UNKNOWN(-1);

    /**
     * Public, unlike HomeType's, so a kind can be turned back into its stored number.
     */
    public final int value;

    SectionType(int value) {
        this.value = value;
    }

    public static SectionType valueOf(int value) {
        for (SectionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
