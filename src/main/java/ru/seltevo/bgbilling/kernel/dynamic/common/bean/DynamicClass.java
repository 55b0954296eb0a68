package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

/**
 * Динамический класс: исходник в каталоге динамического кода, байткод в таблице script_classes.
 */
public class DynamicClass
{
	/**
	 * Полное имя класса.
	 */
	private String className;
	/**
	 * Время изменения исходного файла (мс).
	 */
	private long lastModified;
	/**
	 * Исходник изменён после последней компиляции (или класса нет в БД).
	 */
	private boolean needsRecompile;
	/**
	 * Класс помечен {@link Deprecated}.
	 */
	private boolean deprecated;
	/**
	 * Описание класса (аннотация Description).
	 */
	private String description;

	public DynamicClass()
	{
	}

	/**
	 * needsRecompile, deprecated and description stay false or null here; they are set separately.
	 */
	public DynamicClass( String className, long lastModified )
	{
		this.className = className;
		this.lastModified = lastModified;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName( String className )
	{
		this.className = className;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified( long lastModified )
	{
		this.lastModified = lastModified;
	}

	/**
	 * The odd getter name keeps the bean property name needsRecompile.
	 */
	public boolean isNeedsRecompile()
	{
		return needsRecompile;
	}

	public void setNeedsRecompile( boolean needsRecompile )
	{
		this.needsRecompile = needsRecompile;
	}

	public boolean isDeprecated()
	{
		return deprecated;
	}

	public void setDeprecated( boolean deprecated )
	{
		this.deprecated = deprecated;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}
}
