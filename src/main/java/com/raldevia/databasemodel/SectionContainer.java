/*
 * Holds a SectionContainer row; getTabText tries Base64 decryption first and falls back to the
 * stored text.
 */
package com.raldevia.databasemodel;

import com.raldevia.utilities.EncryptionUtils;

/** One section of the app's menu, as stored in the SectionContainer table. */
public class SectionContainer {
    public int rowId;
    public int tab_id;
    public int type;
    public int tabPosition;
    public String tabText;
    public long featuredImageId;

    /** The decrypted tab text, or tabText itself where it is not encrypted (as for Home). */
    public String getTabText() {
        try {
            // Any exception, whatever its cause, returns the stored text, so the menu shows that
            // text instead of failing.
            return EncryptionUtils.decryptBase64String(tabText);
        } catch (Exception e) {
            return tabText;
        }
    }
}
