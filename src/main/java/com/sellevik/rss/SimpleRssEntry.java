/*
 * Plain mutable holder for one feed item, with three text fields and a publication Date.
 */
package com.sellevik.rss;

import java.util.Date;

public class SimpleRssEntry {
    public String title, description, link;
    public Date publishedDate;
}
