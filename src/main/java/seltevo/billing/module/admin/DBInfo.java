package seltevo.billing.module.admin;

import java.net.MalformedURLException;
import java.net.URL;

import seltevo.billing.module.common.TransferData;

/**
 * Подключение к серверу биллинга: адрес (http://host:port/bgbilling), учетная запись.
 */
public class DBInfo
{
	private final String serverUrl;
	private final String user;
	private final String pswd;

	public DBInfo( String serverUrl, String user, String pswd )
	{
		this.serverUrl = serverUrl;
		this.user = user;
		this.pswd = pswd;
	}

	/**
	 * Передача запросов на executer сервера этой учетной записью.
	 */
	public TransferData getTransferData()
	{
		try
		{
			TransferData result = new TransferData( new URL( serverUrl + "/executer" ) );
			result.setUser( user, pswd );
			return result;
		}
		catch( MalformedURLException e )
		{
			// A malformed address becomes an unchecked exception whose message is the address.
			throw new IllegalArgumentException( serverUrl, e );
		}
	}
}
