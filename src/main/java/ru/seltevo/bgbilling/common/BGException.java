/*
 * Checked base exception for the billing code; besides the message and cause it can carry an
 * optional string tag.
 */
package ru.seltevo.bgbilling.common;

/**
 * Base bgbilling exception
 *
 */
public class BGException extends Exception {

    /**
     * Stays null unless the message-and-tag constructor or setTag sets it, so getTag may return
     * null.
     */
    private String tag = null;

    public BGException() {
        super();
    }

    public BGException(String message) {
        super(message);
    }

    public BGException(String message, String tag) {
        super(message);
        this.tag = tag;
    }

    public BGException(Throwable exc) {
        super(exc);
    }

    public BGException(String message, Throwable exc) {
        super(message, exc);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
