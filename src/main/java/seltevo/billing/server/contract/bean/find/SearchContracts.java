/*
 * Builds and runs configurable contract searches from a flat parameter map. A static registry maps
 * each module name to a search module, and the empty module doubles as the fallback. The
 * constructor turns numbered parameter groups into SearchContract entries and reads the combine
 * mode. findContract then runs each entry against one token of the user's input and either
 * concatenates the results (OR) or intersects them (AND).
 */
package seltevo.billing.server.contract.bean.find;

import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class SearchContracts
{
	private static final Logger log = Logger.getLogger( SearchContracts.class );

	/**
	 * Keyed by each module's own getName(), so the "N.type" parameter must match that name
	 * exactly; a later module with the same name replaces an earlier one.
	 */
	private static final Map<String, SearchContractModule> searchContractMap = new HashMap<String, SearchContractModule>();
	/**
	 * Shared no-op module used when a search is switched off or its type is not registered.
	 */
	private static final SearchContractModule empty = new SearchContractModuleEmpty();

	static
	{
		// A single try covers all registrations, so an exception from one constructor skips every
		// module registered after it.
		try
		{
			SearchContractModule s;
			s = empty;
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByTitle();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractById();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByComment();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByParameter();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByLogin();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByPhone();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByCerbercrypt();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByEmail();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByAddress();
			searchContractMap.put( s.getName().intern() , s );

			s = new SearchContractByInetLogin();
			searchContractMap.put( s.getName().intern() , s );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public final SearchContract[] searchContracts;

	/**
	 * True only when the "mode" parameter is exactly "and"; a missing or other value means OR.
	 */
	private final boolean and;

	public SearchContracts( Map<String,String> params )
	{
		SearchContract[] searchContracts = loadSearchContracts( params );
		boolean and = "and".equals( params.get( "mode" ) );

		this.searchContracts = searchContracts;
		this.and = and;
	}

	public final List<Contract> findContract( Connection con, Calendar date, String[] tokens, StringBuilder report )
	{
		List<Contract> result = new ArrayList<Contract>();
		try
		{
			boolean first = true;
			for( SearchContract s : searchContracts )
			{
				// Token positions are 1-based: pos 2 reads tokens[1], and a search whose pos is
				// beyond the number of tokens is skipped.
				if( s.pos <= tokens.length )
				{
					String param = tokens[s.pos-1];

					List<Contract> subResult = s.findContract( con, param, date, report );

					if( and )
					{
						// In AND mode, one search that finds nothing makes the whole result empty
						// at once.
						if( subResult.size() == 0 )
							return Collections.emptyList();
						else
						{
							// The first search that runs seeds the result, and later ones remove
							// what they did not find. For example, {A,B,C} followed by {B,C,D}
							// leaves {B,C}.
							if( !first )
							{
								// keep only contracts found by every search
								Set<Contract> forRemove = new HashSet<Contract>();
								for( Contract contract : result )
								{
									if( !subResult.contains( contract ) )
										forRemove.add( contract );
								}

								result.removeAll( forRemove );
							}
							else
								result.addAll( subResult );
						}

					}
					else
						result.addAll( subResult );

					// Cleared only after a search has actually run, so skipped searches do not
					// count as the seed.
					first = false;
				}
			}
		}
		catch( Exception e )
		{
			// On any exception the contracts gathered so far are still returned.
			e.printStackTrace();
		}

		return result;
	}

	public boolean isAndSearch()
	{
		return and;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder( 50 );
		sb.append( "mode= " ).append( and ? "and\n" : "or\n" );
		for( SearchContract s : searchContracts )
		{
			sb.append( s.toString() );
			sb.append( "\n\n" );
		}

		return sb.toString();
	}

	public static SearchContract[] loadSearchContracts( Map<String,String> params )
	{
		List<SearchContract> result = new ArrayList<SearchContract>();
		String mode;
		// Reads "1.type", "2.type", … and stops at the first missing index, so with 1 and 3
		// defined but not 2, only search 1 is loaded.
		for( int i=1; (mode=params.get( i+".type" )) != null; i++ )
		{
			int pid = Utils.parseInt( params.get( i+".pid" ), 0 );
			int mid = Utils.parseInt( params.get( i+".mid" ), 0 );
			int pos = Utils.parseInt( params.get( i+".pos" ), 0 );
			int regime = Utils.parseInt( params.get( i+".regime" ), SearchContract.REGIME_NORMAL );
			String replace = params.get( i+".replace" );
			String groupsStr = params.get( i+".groups" );
			long groups = groupsStr!=null ? Utils.enumToMask( groupsStr ) : 0L;
			String patternTitle = params.get( i+".pattern" );
			// The value 1 disables the contract period check, which is why the flag is passed
			// negated.
			boolean noContractPeriodCheck = Utils.parseInt( params.get( i+".no.contract.period.check" ) ) == 1;

			SearchContractModule search;
			if( regime == SearchContract.REGIME_OFF )
				search = empty;
			else
				search = getSearchContractModule( mode );

			// Null when no "replace" value is given.
			SearchConvertPattern[] conv = SearchConvertPattern.getPatterns( replace );

			SearchContract s = new SearchContract( search, mid, pid, pos, conv, regime, groups, patternTitle, !noContractPeriodCheck );
			result.add( s );
		}

		SearchContract ar[] = new SearchContract[ result.size() ];
		return result.toArray( ar );
	}

	public static SearchContractModule getSearchContractModule( String mode )
	{
		SearchContractModule result;
		// Unknown names are logged and fall back to the empty module rather than failing.
		if( (result=searchContractMap.get( mode )) == null )
		{
			log.warn( "SearchContract: can't find search mode: '"+mode+"'" );
			return empty;
		}
		return result;
	}
}
