/*
 * Builds community categories: a group head keyed "ccc", or children whose father is "ccc".
 */
package com.sellevik.craigslist.notification.android.models.categories;

public class Community extends Category {
    public Community(String name) {
        super(name, "ccc");
    }
    public Community(String name, String abbreviation) {
        super(name, abbreviation, "ccc");
    }
}
