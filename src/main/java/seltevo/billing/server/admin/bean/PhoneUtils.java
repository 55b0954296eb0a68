package seltevo.billing.server.admin.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamItem;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.PhoneParamValue;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Display text of a phone parameter's value. A phone's format lists the lengths of its digit
 * groups, e.g. "1-3-7": the first group is the country code, the second the area code (shown in
 * parentheses), the rest the local number. "89123456789" with "1-3-7" gives "8-(912)-3456789";
 * with "1-0-10" the empty area code is left out: "8-9123456789". The last group takes the digits
 * left over. A phone without a format takes the first one of "phones.numberFormats.&lt;pid&gt;",
 * and without any format it is shown as entered.
 */
public class PhoneUtils
{
	/**
	 * The phones of the value, each formatted and followed by its comment in square brackets,
	 * joined by ", ". Phones that are blank are left out.
	 */
	public static String getPhones( Setup setup, int pid, PhoneParamValue value )
	{
		String defaultFormat = null;
		// Only the first configured format serves as the default; any further ones are not used
		// here.
		List<String> formats = Utils.toList( setup.get( "phones.numberFormats." + pid, null ) );
		if( formats.size() > 0 )
		{
			defaultFormat = formats.get( 0 );
		}

		StringBuilder result = new StringBuilder();
		for( PhoneParamItem item : value )
		{
			if( Utils.isBlankString( item.getPhone() ) )
			{
				continue;
			}

			// The item's own format wins. A blank one falls back to the default, which may be
			// null.
			String format = Utils.isBlankString( item.getFormat() ) ? defaultFormat : item.getFormat();

			if( result.length() > 0 )
			{
				result.append( ", " );
			}
			result.append( formatPhone( item.getPhone(), format ) );

			if( Utils.notBlankString( item.getComment() ) )
			{
				result.append( " [" ).append( item.getComment().trim() ).append( "]" );
			}
		}

		return result.toString();
	}

	/**
	 * The digits of the phone split into the groups of the format and joined by "-", the second
	 * group in parentheses.
	 */
	private static String formatPhone( String phone, String format )
	{
		// Every non-digit is dropped, so "+7 (912) 345" gives "7912345".
		String digits = phone.replaceAll( "\\D", "" );
		// Without a format, or without any digits, the phone is shown trimmed as entered.
		if( Utils.isBlankString( format ) || digits.isEmpty() )
		{
			return phone.trim();
		}

		List<Integer> lengths = new ArrayList<Integer>();
		// Any run of non-digits separates the lengths, so "1-3-7", "1 3 7" and "1,3,7" all mean
		// the same.
		for( String part : format.split( "\\D+" ) )
		{
			if( !part.isEmpty() )
			{
				lengths.add( Integer.parseInt( part ) );
			}
		}

		List<String> groups = new ArrayList<String>();
		int pos = 0;
		// The loop stops once the digits run out. For example, "8912" with "1-3-7" gives
		// "8-(912)".
		for( int i = 0; i < lengths.size() && pos < digits.length(); i++ )
		{
			// the last group takes the rest of the digits
			int end = i == lengths.size() - 1 ? digits.length() : Math.min( digits.length(), pos + lengths.get( i ) );
			String group = digits.substring( pos, end );
			pos = end;
			// A zero length, such as the 0 in "1-0-10", yields an empty group, so no "()" is
			// added.
			if( group.isEmpty() )
			{
				continue;
			}
			// The brackets go by the group's position in the format, not by its position among the
			// non-empty groups.
			groups.add( i == 1 ? "(" + group + ")" : group );
		}
		// This is reached only when the format yields no lengths; all the digits then form a
		// single group.
		if( pos < digits.length() )
		{
			groups.add( digits.substring( pos ) );
		}

		return Utils.toString( groups, "-" );
	}
}
