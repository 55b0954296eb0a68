package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.TreeNode;

/**
 * Код географического региона.
 */
public class AbstractGeographicCode<N extends AbstractGeographicCode<N>>
		extends IdTitle
		implements TreeNode<N>
{
	/**
	 * code, prefix and range are kept consistent only by setCode. Assigning these fields directly
	 * skips that parsing.
	 */
	protected String code;
	protected String prefix;
	protected String [] range;
	protected List<N> children;
	private String comment;
	private int destinationId;
	private String destination;

	/**
	 * Возвращает значение кода географического региона.
	 * Если происходит раздудление кодом, то возвращает полное значение, включающее диапазон цифр для раздудления.
	 * Если не происходит разудления кодом, то возвращается код географического региона в неизменном виде. 
	 */
	public String getCode()
	{
		return code;
	}

	/**
	 * Возвращает префикс кода.
	 */
	public String getPrefix()
	{
		return prefix;
	}

	/**
	 * Возвращает массив, содержащий 2 элемента, с первым минимальым и вторым максимальным значением числа для раздудления.
	 */
	public String [] getRange()
	{
		return range;
	}

	/**
	 * Example: "495 ( 1 - 3 )" gives prefix "495" and range {"1", "3"}. Spaces are allowed around
	 * the parentheses and the dash.
	 */
	private static final Pattern pattern = Pattern.compile( "^(\\d+)\\s*\\(\\s*(\\d+)\\s*-\\s*(\\d+)\\s*\\)$" );

	/**
	 * Устанавливает значение кода географического региона.
	 */
	public void setCode( String code )
	{
		this.code = code;
		// Only a code ending in ")" is parsed. If it does not fit the pattern,
		// IllegalArgumentException is thrown with the code as its message. A null code throws
		// NullPointerException.
		if( code.endsWith( ")" ) )
		{
			Matcher m = pattern.matcher( code );
			if( m.matches() )
			{
				prefix = m.group( 1 );
				range = new String [] {m.group( 2 ), m.group( 3 )};
			}
			else
				throw new IllegalArgumentException( code );
		}
		else
		{
			prefix = code;
			range = null;
		}
	}

	/**
	 * Список зависимых географических регионов. null для конечных регионов.
	 */
	@Override
	public List<N> getChildren()
	{
		return children;
	}

	public void setChildren( List<N> children )
	{
		this.children = children;
	}

	/**
	 * Код назначения телефонии.
	 */
	@XmlAttribute(name="d")
	public int getDestinationId()
	{
		return destinationId;
	}

	public void setDestinationId( int destinationId )
	{
		this.destinationId = destinationId;
	}

	@XmlAttribute(name="dt")
	public String getDestination()
	{
		return destination;
	}

	public void setDestination( String destination )
	{
		this.destination = destination;
	}

	@XmlAttribute(name="c")
	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/**
	 * Добавление зависисомого географического региона.
	 * @param child дочерний географический регион
	 */
	public void addChild( N child )
	{
		if( children == null )
			children = new ArrayList<>();
		children.add( child );
	}

	/**
	 * Поиск совпадения по полному коду.
	 * @param code полный код, включая возможные цифры при разудлении
	 * @return самый глубокий совпавший географический регион
	 */
	@SuppressWarnings("unchecked")
	public N findCode( String code )
	{
		// Stops at an exact code match. Otherwise it descends into the first matching child in
		// list order, so child order decides between overlapping ranges. With no matching child
		// the current node is returned, never null.
		if( this.code.equals( code ) )
			return (N)this;
		if( children != null )
		{
			for( int i = 0, size = children.size(); i < size; i++ )
			{
				N child = children.get( i );
				if( matches( code, child ) )
				{
					return child.findCode( code );
				}
			}
		}
		return (N)this;
	}

	/**
	 * Поиск совпадения по полному коду.
	 * @param code полный код, включая возможные цифры при разудлении
	 * @return iterable для прохода по пути
	 */
	public Iterable<N> findCodeIterator( final String code )
	{
		// Yields the root, then the first matching child at each level. Unlike findCode, it does
		// not stop at a node whose code equals the argument. It continues while some child
		// matches.
		final N root = (N)this;
		Iterable<N> iterable = new Iterable<N>()
		{
			@Override
			public Iterator<N> iterator()
			{
				return new Iterator<N>()
				{
					private N next = root;

					@Override
					public boolean hasNext()
					{
						if( next != null )
							return true;
						return false;
					}

					@SuppressWarnings("unchecked")
					@Override
					public N next()
					{
						N next = this.next;
						if( next.children != null )
						{
							for( int i = 0, size = next.children.size(); i < size; i++ )
							{
								N child = next.children.get( i );
								if( matches( code, child ) )
								{
									this.next = child;
									return next;
								}
							}
						}
						else
						{
							this.next = null;
							return next;
						}
						this.next = null;
						return next;
					}

					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
			}
		};
		return iterable;
	}

	/**
	 * Поиск совпадения по полному коду с записью пути до него в результирующий список.
	 * @param code полный код, включая возможные цифры при разудлении
	 * @return список географических регионов, включая найденный с принадлежностью
	 */
	@SuppressWarnings("unchecked")
	public N[] findCodePath( String code )
	{
		List<N> result = new ArrayList<>();
		findCodePath( code, result );

		// The array has the runtime class of this node. Every node on the path must be an instance
		// of that class, or toArray throws ArrayStoreException.
		AbstractGeographicCode<N> [] r = (AbstractGeographicCode<N> [])Array.newInstance( this.getClass(), result.size() );
		r = result.toArray( r );
		return (N[])r;
	}

	@SuppressWarnings("unchecked")
	void findCodePath( String code, List<N> path )
	{
		path.add( (N)this );
		if( this.code.equals( code ) )
			return;
		if( children != null )
		{
			for( int i = 0, size = children.size(); i < size; i++ )
			{
				N child = children.get( i );
				if( matches( code, child ) )
				{
					child.findCodePath( code, path );
					return;
				}
			}
		}
	}

	/**
	 * Example: prefix "495" with range {"1", "3"}. "4952777" matches because suffix "2" is within
	 * the range. "4955" does not match, and neither does "495", which is too short.
	 */
	protected static boolean matches( String code, AbstractGeographicCode<?> child )
	{
		if( code.startsWith( child.prefix ) )
		{
			if( child.range != null )
			{
				int length = child.prefix.length() + child.range[0].length();
				if( code.length() < length )
					return false;
				String suffix = code.substring( child.prefix.length(), length );
				// The comparison is on strings. It behaves numerically only because the suffix has
				// the same length as range[0].
				if( suffix.compareTo( child.range[0] ) < 0 || suffix.compareTo( child.range[1] ) > 0 )
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return code;
	}
}
