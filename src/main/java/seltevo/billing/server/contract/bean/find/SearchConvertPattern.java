/*
 * Rewrites a search token with regex rules written as "regex=>replacement", several joined by
 * "||". getPatterns parses such a string into instances, dropping rules that do not parse. convert
 * applies the first rule whose regex matches and substitutes $0–$5 group references into the
 * replacement.
 */
package seltevo.billing.server.contract.bean.find;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class SearchConvertPattern
{
	private static final Logger log = Logger.getLogger( SearchConvertPattern.class );

	private static final Pattern groupRef0Pattern = Pattern.compile( "\\$0" );
	private static final Pattern groupRef1Pattern = Pattern.compile( "\\$1" );
	private static final Pattern groupRef2Pattern = Pattern.compile( "\\$2" );
	private static final Pattern groupRef3Pattern = Pattern.compile( "\\$3" );
	private static final Pattern groupRef4Pattern = Pattern.compile( "\\$4" );
	private static final Pattern groupRef5Pattern = Pattern.compile( "\\$5" );
	private static final Pattern pArrow = Pattern.compile( "=>" );
	private static final Pattern pOr = Pattern.compile( "\\|\\|" );

	private final Pattern pattern;
	private final String replace;

	/**
	 * Splits only on the first "=>". If there is no "=>", reading params[1] throws, and an invalid
	 * regex throws too; either way the pattern is left null.
	 */
	public SearchConvertPattern( String param )
	{
		Pattern pattern = null;
		String replace = null;

		if( param != null )
		{
			String[] params = pArrow.split( param, 2 );

			try
			{
				pattern = Pattern.compile( params[0] );
				replace = params[1];
			}
			catch( Exception e )
			{
				pattern = null;
				replace = null;

				e.printStackTrace();

				log.warn( "SearchContract: Can't parse param: "+param );
			}
		}

		this.pattern = pattern;
		this.replace = replace;
	}

	/**
	 * Returns null for a null or empty string. Otherwise it returns only the rules whose pattern
	 * compiled, possibly an empty array.
	 */
	public final static SearchConvertPattern[] getPatterns( String patterns )
	{
		if( Utils.notEmptyString( patterns ) )
		{
			String[] pt = pOr.split( patterns );
			List<SearchConvertPattern> result = new ArrayList<SearchConvertPattern>( pt.length );
			for( String p : pt )
			{
				SearchConvertPattern s = new SearchConvertPattern( p );
				if( s.pattern != null )
					result.add( s );
			}


			return result.toArray( new SearchConvertPattern[ result.size() ] );
		}
		else
			return null;
	}

	@Override
	public String toString()
	{
		return pattern != null ? pattern.pattern()+"=>"+replace : "";
	}

	public static String toString( SearchConvertPattern[] sa )
	{
		if( sa != null )
		{
			StringBuilder sb = new StringBuilder();
			for( int i=0; i<sa.length; i++ )
			{
				if( i != 0 )
					sb.append( "||" );
				sb.append( sa[i].toString() );
			}
			return sb.toString();
		}
		else
			return "";
	}

	/**
	 * Only the first rule that finds a match is used, and the token becomes that rule's
	 * replacement. For example, "^8(\d{10})=>7$1" turns "89001234567" into "79001234567", and a
	 * token that no rule matches is returned unchanged.
	 */
	public static String convert( String number, SearchConvertPattern patterns[] )
	{
		for( SearchConvertPattern p : patterns )
			if( p.replace != null )
			{
				Matcher m = p.pattern.matcher( number );
				if( m.find() )
				{
					number = p.replace;
					// substitute $N references, falling through from the highest group down to $1
					switch( m.groupCount() )
					{
						case 0:
							number = groupRef0Pattern.matcher( number ).replaceAll( m.group() );
							break;
						case 5:
							number = groupRef5Pattern.matcher( number ).replaceAll( m.group( 5 ) );
						case 4:
							number = groupRef4Pattern.matcher( number ).replaceAll( m.group( 4 ) );
						case 3:
							number = groupRef3Pattern.matcher( number ).replaceAll( m.group( 3 ) );
						case 2:
							number = groupRef2Pattern.matcher( number ).replaceAll( m.group( 2 ) );
						case 1:
							number = groupRef1Pattern.matcher( number ).replaceAll( m.group( 1 ) );
							break;
						default:
							break;
					}
					return number;
				}
			}

		return number;
	}
}
