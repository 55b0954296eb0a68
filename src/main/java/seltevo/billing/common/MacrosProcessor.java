/*
 * Replaces ${name} placeholders in a fixed template with values from a map. The pattern is
 * compiled once per instance, so one processor can be reused for many maps.
 */
package seltevo.billing.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class MacrosProcessor 
{
	private String macros;
	private Pattern pattern;
	
	public MacrosProcessor(String macros)
	{
		// Names are word characters only, so text such as ${} or ${a-b} is copied as literal text.
		this.pattern = Pattern.compile("\\$\\{([\\w]+)\\}");
		this.macros = macros;
	}

	public String getProcessedString(Map<String, String> pairs)
	{
		StringBuilder result = new StringBuilder(100);
		int start = 0;
		int end = 0;
		String param = "";
		String value = "";
		
		Matcher m = pattern.matcher(macros);
		while(m.find())
		{
			start = m.start();
			param = m.group(1);
			value = Utils.maskNull(pairs.get(param));
			// Copies the literal text between the previous match and this one. For example,
			// "a${x}b" with x=1 appends "a", then "1", then the tail "b".
			result.append(macros.substring(end, start));
			result.append(value);
			end = m.end();
		}
			
		result.append(macros.substring(end, macros.length()));
		
		return result.toString();
	}
}
