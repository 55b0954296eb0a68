package seltevo.billing.server.util.telnet.old;

/**
 * Истекло время ожидания ответа телнет сервера.
 */
public class OperationTimedoutException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by TelnetInputStreamConsumer; the message carries the text read before the timeout.
     */
    public OperationTimedoutException( String message )
    {
        super( message );
    }
}
