/*
 * BGException subclass with no cause constructors; the message-and-tag form passes the tag through
 * for getTag.
 */
package ru.seltevo.bgbilling.common;

public class BGMessageException extends BGException
{
    public BGMessageException()
    {
        super();
    }

    public BGMessageException(String message)
    {
        super(message);
    }

    public BGMessageException(String message, String tag)
    {
        super(message, tag);
    }
}
