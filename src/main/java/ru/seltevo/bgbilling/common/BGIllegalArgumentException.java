/*
 * Signals an illegal argument as a BGException subtype, so handlers of BGException also catch it;
 * each constructor passes its arguments straight to the superclass.
 */
package ru.seltevo.bgbilling.common;

public class BGIllegalArgumentException extends BGException
{

    public BGIllegalArgumentException()
    {
        super();
    }

    public BGIllegalArgumentException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BGIllegalArgumentException(String message)
    {
        super(message);
    }

    public BGIllegalArgumentException(Throwable cause)
    {
        super(cause);
    }
}
