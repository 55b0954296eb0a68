package seltevo.billing.server.contract.bean;

import java.io.Serializable;

import ru.seltevo.common.io.Base64;

/**
 * Печатная форма (карточка) договора: код - имя XSL-FO файла, название для выбора в списке
 * (ключи contractcard.N=id:title[:groups] и событие GetContractCardsList).
 */
public class ContractCard
	implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String title;

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	/**
	 * Название в URL-безопасном Base64 (utf-8, '-' и '_' вместо '+' и '/', без '='), для передачи в ссылке;
	 * обратное преобразование - Base64.decode( Base64.decodeWeb( s ), "utf-8" ).
	 */
	public String getTitleEncode()
	{
		if( title == null )
		{
			// A null title gives "" rather than failing.
			return "";
		}
		String result = Base64.encode( title, "utf-8" );
		result = result.replace( '+', '-' ).replace( '/', '_' );
		// Padding is dropped for use in a link. For example, a 2-byte title encodes to 4
		// characters ending in one '=', which leaves 3.
		while( result.endsWith( "=" ) )
		{
			result = result.substring( 0, result.length() - 1 );
		}
		return result;
	}
}
