/*
 * Maps the server's Home.layout numbers to layouts by scanning the constants: 2 gives CAROUSEL,
 * and 5 gives UNKNOWN.
 */
package com.raldevia.enums;

/** The layouts of the home section that the server's Home.layout names; UNKNOWN for a value that this version has no use for. */
public enum HomeType {
    HERO(1), CAROUSEL(2), UNKNOWN(-1);

    private final int value;

    HomeType(int value) {
        this.value = value;
    }

    /**
     * An overload beside Enum.valueOf(String); -1 matches UNKNOWN itself.
     */
    public static HomeType valueOf(int value) {
        for (HomeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
