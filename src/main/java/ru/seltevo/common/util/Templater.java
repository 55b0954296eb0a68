/*
 * Fills {$name} placeholders in a template. The constructor records each placeholder's name and
 * its span in the input. replaceFields and replaceString collect name-to-text mappings, and
 * getString writes them into the buffer. For example, {$u.getId} with replaceFields("u.", obj) is
 * filled with obj.getId().toString().
 */
package ru.seltevo.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Templater
{
	/**
	 * Orders placeholders by start position, descending, so later spans are rewritten first and
	 * the offsets of earlier ones stay valid.
	 */
	private static class ReverseIdxPairComparator implements Comparator<VarIdx>
	{
		@Override
		public int compare(VarIdx first, VarIdx second)
		{
			int firstStart = first.start;
			int secondStart = second.start;

			return firstStart != secondStart ?
					firstStart < secondStart ? 1 : -1
					: 0;
		}
	}

	/**
	 * Non-greedy, so "{$a}{$b}" yields the two names a and b rather than one.
	 */
	private static Pattern VAR_PATTERN = Pattern.compile("(\\{\\$(.+?)\\})");
	private static Logger logger = Logger.getLogger(Templater.class);

	private StringBuilder sb;

	private List<VarIdx> templateVarIdx = new ArrayList<VarIdx>();

	private Map<String, String> varToReplaces = new HashMap<String, String>();

	public Templater(String input)
	{
		this.sb = new StringBuilder(input);

		java.util.regex.Matcher m = VAR_PATTERN.matcher(input);

		while (m.find())
		{
			if (m.groupCount() == 2)
				this.templateVarIdx.add(new VarIdx(m.group(2), m.start(1), m.end(1)));
		}
	}

	public Templater replaceFields(String varPrefix, Object object)
	{

		for (VarIdx varIdx : this.templateVarIdx)
		{
			String var = varIdx.var;
			if (var.startsWith(varPrefix))
			{
				// The text after the prefix is used as the exact name of a public method with no
				// arguments.
				String methodName = var.substring(varPrefix.length());

				Method method;
				try
				{
					method = object.getClass().getMethod(methodName);
					Object value = method.invoke(object);
					this.varToReplaces.put(var, value.toString());
				}
				catch (NoSuchMethodException e)
				{
					logger.warn("template error: unknown getter \"" + methodName + "\" in object \"" + object.getClass()
							+ "\" for key \"" + var + "\"");
				}
				catch (Exception e)
				{
					// Also reached when the method returns null, since toString on it throws; that
					// placeholder then gets no mapping.
					logger.warn("template error: object \"" + object.getClass() + "\"; key \"" + var + "\";", e);
				}
			}
		}
		return this;
	}

	public Templater replaceString(String var, String string)
	{
		this.varToReplaces.put(var, string);
		return this;
	}

	public String getString()
	{
		Collections.sort(this.templateVarIdx, new ReverseIdxPairComparator());

		for (VarIdx varIdx : this.templateVarIdx)
		{
			String varName = varIdx.var;
			String replace = this.varToReplaces.get(varName);
			// Placeholders without a mapping stay in the text as written, with a warning.
			if (replace != null)
			{
				this.sb.replace(varIdx.start, varIdx.stop, replace);
			}
			else
			{
				logger.warn("template error: unknown key \"" + varName + "\"");
			}
		}
		return this.sb.toString();
	}

	private static class VarIdx
	{
		String var;
		int start;
		int stop;

		private VarIdx(String var, int start, int stop)
		{
			this.var = var;
			this.start = start;
			this.stop = stop;
		}
	}
}
