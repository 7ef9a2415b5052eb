/*
 * Checked exception that pairs a reason message with the underlying cause it wraps.
 */
package com.sellevik.rss;

public class RssCrawlException extends Exception {

    private static final long serialVersionUID = 1L;

    public RssCrawlException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
