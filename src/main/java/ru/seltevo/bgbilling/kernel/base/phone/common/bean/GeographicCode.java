/*
 * Tree of telephone region codes that JAXB marshals with short attribute names, nesting children
 * as n elements. Every search walks down from the called node, at each level following only the
 * first child whose code prefixes the searched code, with no backtracking, so child order decides
 * which branch wins; the searches differ in what they return where that walk stops.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.common.model.TreeNode;

/**
 * Код географического региона.
 */
@XmlRootElement(name="n")
public class GeographicCode
		implements TreeNode<GeographicCode>
{
	private String code;
	private List<GeographicCode> children;

	private int destinationId;
	private String destination;

	/** геогрфичнеский уровень региона */
	private int level;
	/**
	 * When both startLevel and endLevel are positive, they replace the level window passed to the
	 * level-filtered findCode for this node and its subtree.
	 */
	private int startLevel;
	private int endLevel;

	/**
	 * Код географического региона.
	 */
	@XmlAttribute(name="c")
	public String getCode()
	{
		return code;
	}

	public void setCode( String code )
	{
		this.code = code;
	}

	/**
	 * Список зависимых географических регионов. null для конечных регионов.
	 */
	@XmlElement(name="n")
	@Override
	public List<GeographicCode> getChildren()
	{
		return children;
	}

	public void setChildren( List<GeographicCode> children )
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

	@XmlAttribute(name="t")
	public String getDestination()
	{
		return destination;
	}

	public void setDestination( String destination )
	{
		this.destination = destination;
	}

	@XmlAttribute(name="l")
	public int getLevel()
	{
		return level;
	}

	public void setLevel( int level )
	{
		this.level = level;
	}

	@XmlAttribute(name="sl")
	public int getStartLevel()
	{
		return startLevel;
	}

	public void setStartLevel( int startLevel )
	{
		this.startLevel = startLevel;
	}

	@XmlAttribute(name="el")
	public int getEndLevel()
	{
		return endLevel;
	}

	public void setEndLevel( int endLevel )
	{
		this.endLevel = endLevel;
	}

	/**
	 * Поиск региона, код которого точно совпадает с заданным; null, если такого нет.
	 */
	public GeographicCode findCodeMatch( String code )
	{
		// With root "7", child "795" and grandchild "7951", searching "79512" walks down to 7951,
		// finds no exact match and returns null.
		if( this.code.equals( code ) )
			return this;
		if( children != null )
		{
			for( int i = 0, size = children.size(); i < size; i++ )
			{
				GeographicCode child = children.get( i );
				if( code.startsWith( child.code ) )
				{
					return child.findCodeMatch( code );
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Поиск самого лучшего совпадения parent для кода.
	 */
	public GeographicCode findParent( String code )
	{
		return findParent( code, this );
	}

	/**
	 * Returns the node whose child equals the code, or the deepest prefix node if none does: for
	 * root "" with child "7" holding "79", code "79" gives node "7" and code "795" gives "79".
	 */
	private GeographicCode findParent( String code, GeographicCode parent )
	{
		if( children != null )
		{
			for( int i = 0, size = children.size(); i < size; i++ )
			{
				GeographicCode child = children.get( i );
				if( code.startsWith( child.code ) )
				{
					if( code.equals( child.code ) )
						return this;
					return child.findParent( code, this );
				}
			}
			return this;
		}
		return this;
	}

	public GeographicCode findCode( String code )
	{
		// Returns the deepest node on the prefix path and falls back to this node, so it is never
		// null.
		if( this.code.equals( code ) )
			return this;
		if( children != null )
		{
			for( int i = 0, size = children.size(); i < size; i++ )
			{
				GeographicCode child = children.get( i );
				if( code.startsWith( child.code ) )
				{
					return child.findCode( code );
				}
			}
			return this;
		}
		return this;
	}

	public GeographicCode findCode( String code, int startLevel, int endLevel )
	{
		if( this.startLevel > 0 && this.endLevel > 0 )
		{
			startLevel = this.startLevel;
			endLevel = this.endLevel;
		}
		if( !this.code.equals( code ) )
		{
			if( children != null )
			{
				for( int i = 0, size = children.size(); i < size; i++ )
				{
					GeographicCode child = children.get( i );
					if( code.startsWith( child.code ) )
					{
						// If the matching child's subtree yields nothing inside the window, the
						// other siblings are skipped and this node is tested instead.
						GeographicCode result = child.findCode( code, startLevel, endLevel );
						if( result != null )
							return result;
						break;
					}
				}
			}
		}
		// Example: a window of 2..3 with levels 1, 2, 4 along the path returns the level-2 node; a
		// zero bound disables filtering.
		if( startLevel > 0 && endLevel > 0 && (level < startLevel || level > endLevel) )
			return null;

		return this;
	}

	public void addChild( GeographicCode child )
	{
		// The list is created on the first add, so leaves built only through addChild keep null
		// children.
		if( children == null )
			children = new ArrayList<>();
		children.add( child );
	}

	@Override
	public String toString()
	{
		return code;
	}
}
