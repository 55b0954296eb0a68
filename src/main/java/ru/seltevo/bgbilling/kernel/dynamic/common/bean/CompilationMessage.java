package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сообщение компилятора (ошибка или предупреждение) по исходному файлу динамического класса.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class CompilationMessage
{
	/**
	 * Текст сообщения.
	 */
	private String message;
	/**
	 * Исходный файл (или имя класса), к которому относится сообщение.
	 */
	private String source;
	/**
	 * Номер строки, -1 - неизвестна.
	 */
	private long line = -1;
	/**
	 * Номер колонки, -1 - неизвестна.
	 */
	private long column = -1;

	public CompilationMessage()
	{
	}

	public CompilationMessage( String message, String source, long line, long column )
	{
		this.message = message;
		this.source = source;
		// line and column are long so they take Diagnostic's values directly. Pass -1 when a value
		// is unknown.
		this.line = line;
		this.column = column;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource( String source )
	{
		this.source = source;
	}

	public long getLine()
	{
		return line;
	}

	public void setLine( long line )
	{
		this.line = line;
	}

	public long getColumn()
	{
		return column;
	}

	public void setColumn( long column )
	{
		this.column = column;
	}

	@Override
	public String toString()
	{
		// Example: "Foo.java:-1:-1: Source file not found". An unknown position prints as -1, and
		// a missing source prints as "null".
		return source + ":" + line + ":" + column + ": " + message;
	}
}
