/*
 * Builds event categories: a group head keyed "eee", or children whose father is "eee".
 */
package com.sellevik.craigslist.notification.android.models.categories;

public class Event extends Category {
    public Event(String name) {
        super(name, "eee");
    }
    public Event(String name, String abbreviation) {
        super(name, abbreviation, "eee");
    }
}
