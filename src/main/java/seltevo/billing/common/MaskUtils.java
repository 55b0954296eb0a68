/*
 * Converts between a text list of values and a long bitmask where bit i stands for value
 * startValue + i, for maskLength values. stringToLong reads comma-separated numbers, ranges such
 * as 3-5, and star tokens with a step. longToString turns the set bits back into single values and
 * ranges, and addInterval writes each one.
 */
package seltevo.billing.common;

import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

/**
 * Шифрование и дешифрование строкового представления маски [0-*] в long значение.
 * 
 */
public class MaskUtils
{
	private int _startValue = 0;
	private int _maskLength = 1;
	
	public MaskUtils( int startValue, int maskLength )
	{
		this._startValue = startValue;
		this._maskLength = maskLength;
	}

	/**
	 * Шифрует строку в long значение 
	 */
	public long stringToLong( String text )
	{
		long result = 0, add = 0;

		StringTokenizer st = new StringTokenizer(text, ",");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();
			int start = 0, stop = 0;
			
			if( token.startsWith("*"))
			{
				int mode = 1; 
				int delim = 1;
				
				StringTokenizer st1 = new StringTokenizer(token, "/");
				if( st1.countTokens() == 2 )
				{
					mode = 1;
					st1.nextToken();
					delim = Utils.parseInt(st1.nextToken(), 1);
				}

				// The backslash form is checked second, so it decides the mode when both checks
				// pass.
				st1 = new StringTokenizer(token, "\\");
				if( st1.countTokens() == 2 )
				{
					mode = 2;
					st1.nextToken();
					delim = Utils.parseInt(st1.nextToken(), 1);
				}
				
				// A zero step would make % throw ArithmeticException, so it falls back to 1.
				if( delim == 0 )
					delim = 1;
				
				for (int i = 0; i < _maskLength; i++)
				{
					if( (mode == 1 && ((i + _startValue) % delim) == 0 ) || 
							( mode == 2 && ((i + _startValue) % delim) != 0 ) )
					{
						add = (1L << i);
						result |= add;
					}
				}	
			}
			else
			{
				// Tokens that do not start with a digit add nothing.
				if( token.length() > 0 && Character.isDigit( token.charAt(0)))
				{
					StringTokenizer periodSt = new StringTokenizer(token, "-");
		
					// On a parse failure, a failed start leaves both bounds 0, and a failed end
					// leaves stop equal to start.
					try
					{
						start = 0;
						stop = 0;
		
						start = Integer.parseInt(periodSt.nextToken().trim());
						stop = start;
						
						if( periodSt.hasMoreTokens() )
							stop = Integer.parseInt(periodSt.nextToken().trim());
					}
					catch( Exception e )
					{
					}
		
					// The bound clips the range to the mask. For example, start 1, length 31 and
					// "28-40" set values 28 to 31, which are bits 27 to 30.
					for (int i = start; i <= stop && i <= _maskLength + _startValue - 1; i++)
					{
						add = (1L << (i - _startValue));
						result |= add;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Дешифрует long значение в строку 
	 */
	public String longToString( long value )
	{
		StringBuffer result = new StringBuffer();

		int start = -2, stop = -2;

		for (int i = 0; i < _maskLength; i++)
		{
			long andMask = (1L << i);

			if ((value & andMask) > 0)
			{
				int paramValue = _startValue + i;
				// Adjacent values extend the open interval, and a gap flushes it with a separator.
				// For example, start 1 with bits 0, 1, 2 and 4 gives "1 - 3, 5".
				if (stop == (paramValue - 1))
				{
					stop = paramValue;
				}
				else
				{
					addInterval(start, stop, result, false);
					start = paramValue;
					stop = paramValue;
				}
			}
		}
		addInterval(start, stop, result, true);

		return result.toString();
	}

	private void addInterval(int start, int stop, StringBuffer sb,
			boolean last)
	{
		// A negative start means no interval is open, so nothing is written. When stop equals
		// start, the value is written without a dash.
		if (start >= 0)
		{
			sb.append(String.valueOf(start));

			if (stop > 0 && stop > start)
			{
				sb.append(" - ");

				sb.append(String.valueOf(stop));
			}

			if (!last)
			{
				sb.append(", ");
			}
		}
	}
}
