/*
 * A plain holder filled from one Item row; because toString returns the title, an ArrayAdapter of
 * items shows their titles.
 */
package com.raldevia.databasemodel;

/** One row that a section shows, as stored in the Item table. */
public class Item {
    public String title;
    public String text;
    public String url;
    public String imageUrl;

    @Override
    public String toString() {
        return title;
    }
}
