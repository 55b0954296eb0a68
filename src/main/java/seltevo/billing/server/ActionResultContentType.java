package seltevo.billing.server;

import javax.servlet.ServletRequest;

/**
 * Тип результата выполнения действия на сервере
 *
 *
 */
public enum ActionResultContentType
{
	/** выдача HTML анализа данных */
	html("html"),
	/** выдача XML файла с данными без переработки в HTML */
	xml("xml"),
	/** выдача файла заданного в ответе */
	binary("binary"),
	/** выдача JSP*/
	jsp("jsp"),
	/** выдача JSON данных */
	json("json")
	;

	private ActionResultContentType( String type)
	{
		this.type = type;
	}

	private final String type;

	public boolean isEquals(String contentType)
	{
		return type.equalsIgnoreCase( contentType);
	}

	public boolean isEquals(Object contentType)
	{
		// Accepts a type name, compared without regard to case, or this same constant; anything
		// else, including null, gives false.
		if(contentType instanceof String && type.equalsIgnoreCase((String)contentType) || this.equals( contentType))
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Устанавливает текущий тип как тип контента указанного запроса.
	 * 
	 * @param request
	 */
	public void set( ServletRequest request)
	{
		// The same constant is stored under two attribute names, so readers of either name see it.
		request.setAttribute( "contentType", this);
		request.setAttribute( "ResultContentType", this);
	}
}
