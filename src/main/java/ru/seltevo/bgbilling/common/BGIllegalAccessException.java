/*
 * BGException subclass for access failures; each constructor forwards to the matching parent
 * constructor, so the tag starts null.
 */
package ru.seltevo.bgbilling.common;

public class BGIllegalAccessException extends BGException
{

    public BGIllegalAccessException()
    {
        super();
    }

    public BGIllegalAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BGIllegalAccessException(String message)
    {
        super(message);
    }

    public BGIllegalAccessException(Throwable cause)
    {
        super(cause);
    }
}
