/*
 * Sends a command text as one UDP datagram to the host and port in the module setting
 * radius.location, falling back to a default local address. It waits up to three seconds for one
 * reply datagram, splits the reply on newlines and adds each line as a line element with a text
 * attribute under a response element. Any network failure is rethrown as a BGException.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionExecuteRadiusCommand extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element response = createElement( rootNode, "response" );

		String command = getParameter( "command" );
        // The response element already exists at this point, so an empty command returns an empty
        // response.
        if( command == null || command.length() <= 0 )
            return ;

        // checkin' setup params
        String hostAndPort = moduleSetup.get( "radius.location", "127.0.0.1:1855" );
        StringTokenizer st = new StringTokenizer( hostAndPort, ":" );
        if( st.countTokens() != 2 )
            return;

        String host = st.nextToken();
        String port = st.nextToken();

		try
		{
			DatagramSocket socket = new DatagramSocket();
			// getBytes uses the platform default charset, so non-ASCII command text is encoded
			// with whatever that charset is.
			DatagramPacket requestPack = new DatagramPacket( command.getBytes(), command.getBytes().length, InetAddress.getByName( host ), Utils.parseInt( port, 0 ) );
			// receive waits at most 3000 ms and then throws SocketTimeoutException, which the
			// catch below turns into a BGException.
			socket.setSoTimeout( 3000 );
			socket.send( requestPack );
			// A reply larger than 10000 bytes is cut to the buffer size; only the received length
			// is copied into result.
			byte buf[] = new byte[10000];
			DatagramPacket responsePack = new DatagramPacket( buf, buf.length );
			socket.receive( responsePack );
			byte[] result = new byte[responsePack.getLength()];
			System.arraycopy( buf, 0, result, 0, result.length );

			// The reply is decoded with the platform default charset, and StringTokenizer drops
			// empty lines.
			StringTokenizer stLines = new StringTokenizer( new String( result ), "\n" );
			while( stLines.hasMoreTokens() )
			{
				Element line = createElement( response, "line" );
				line.setAttribute( "text", stLines.nextToken() );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			throw new BGException( ex.getMessage() );
		}
	}
}
