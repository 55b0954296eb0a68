/*
 * Expands $name, $name(args), {$name...} and {$name(args)...} macros in a text template by calling
 * an overridable invoke hook and splicing each result into the text. formatImpl scans the template
 * with one shared regex and handles only macros whose argument list has no parentheses. A macro
 * inside braces has its result formatted through a MessageFormat built from the braces, with the
 * macro itself replaced by argument 0. A bare macro's value is stored in a list and a $macros-N()
 * placeholder is written in its place. Repeated passes then substitute the stored values and let
 * outer macros match once their arguments no longer hold inner calls. Subclasses override invoke
 * and read arguments through the getString, getInt and getDouble helpers.
 */
package ru.seltevo.common.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.common.Utils;

public class MacrosFormat {

	/**
	 * A dollar sign followed by word characters, Cyrillic letters or hyphens; the captured group
	 * is the name without the dollar.
	 */
	private static String MACROS = "\\$([\\w\u0430-\u044f\u0410-\u042f\\-]+)";
	/**
	 * Lazily matches characters from a class intersected with everything but parentheses, so
	 * matched argument text can never hold nested parentheses.
	 */
	private static String ARGS_PROTO = "[\\w^\\w\u0430-\u044f\u0410-\u042f ,\\$'\"-:;.#|><=+\\&@%\u2116!\\[\\]\\{\\}\\?&&[^\\(\\)]]*?";
	private static String ARGS = "\\((" + ARGS_PROTO + ")\\)";
	/**
	 * Four alternatives, tried in order: {$name(args)...} in groups 1-4, $name(args) in groups
	 * 5-8, {$name...} in groups 9-12 and a bare $name in groups 13-15. The name groups are 3, 7,
	 * 11 and 14, and each is followed by its args group. formatImpl depends on that layout through
	 * pos+1, pos-1 and pos-2.
	 */
	private static Pattern pattern = Pattern.compile("(\\{("+ MACROS + ARGS + ")" + ARGS_PROTO+"\\})|(("+ MACROS + ARGS + "))|(?:(\\{("+ MACROS + ")\\b()" + ARGS_PROTO+"\\}))|(?:("+ MACROS + ")\\b())");

	/**
	 * Set by setPattern and reused by format(StringBuffer, Object...), so these belong to the last
	 * pattern given.
	 */
	private java.util.regex.Matcher matcher;
	private MessageFormat messageFormat;
	private String matcherPattern;

	public MacrosFormat() {
		super();
	}

	public String format(String string, Object... params) {
		return format(new StringBuffer(string.length() + 10), string, params).toString();
	}

	private static final MessageFormat newMessageFormat() {
		return new MessageFormat("") {
			// Rewrites every numeric subformat to use '.' as the decimal separator whatever the
			// locale, so {0,number,#.##} gives 3.14 rather than 3,14.
			public void applyPattern(String pattern) {
				super.applyPattern(pattern);
				Format[] formats = getFormats();
				int size = formats.length;
				DecimalFormat df;
				for (int i = 0; i < size; i++) {
					if (formats[i] instanceof DecimalFormat) {
						DecimalFormatSymbols dfs = new DecimalFormatSymbols(
								getLocale());
						dfs.setDecimalSeparator('.');
						df = (DecimalFormat) formats[i];
						df.setDecimalFormatSymbols(dfs);
					}
				}
			}
		};
	}

	/**
	 * Must be called before format(StringBuffer, Object...), which uses the prepared matcher and
	 * MessageFormat.
	 */
	public void setPattern(String pattern) {
		matcherPattern = pattern;
		matcher = MacrosFormat.pattern.matcher(pattern);
		messageFormat = newMessageFormat();
	}

	public StringBuffer format(StringBuffer result, Object... params) {
		// Rewinds the stored matcher so that each call scans the pattern from its start.
		matcher.reset();
		return formatImpl(matcherPattern, matcher, messageFormat, result, params);
	}

	public StringBuffer format(StringBuffer result, String pattern, Object... params) {
		java.util.regex.Matcher matcher = MacrosFormat.pattern.matcher(pattern);
		return formatImpl(pattern, matcher, newMessageFormat(), result, params);
	}

	private StringBuffer formatImpl(String pattern, java.util.regex.Matcher matcher, MessageFormat messageFormat, StringBuffer result, Object... params) {
		StringBuffer sb;
		// Each pass rebuilds the text from sb and then clears it, so a result that already holds
		// content gets a separate buffer, which is appended at the end.
		if (result.length() == 0) {
			sb = result;
		} else
			sb = new StringBuffer(pattern.length() + 10);
		// Values of bare macros from this pass go to thisPassValues. The $macros-N() placeholders
		// read them back from lastPassValues in the next pass, with N as the list index.
		List<Object> lastPassValues = new ArrayList<Object>(6);
		List<Object> thisPassValues = new ArrayList<Object>(6);
		int i = 0;
		Object value;
		int index;
		String macros;
		// nested macros are resolved in repeated passes, at most 100
		for (; i < 100; i++) {
			boolean found = false;
			while (matcher.find()) {
				boolean format = false;
				int pos = 3;
				if ((macros = matcher.group(3)) != null)
					format = true;
				else {
					pos = 7;
					if ((macros = matcher.group(7)) != null)
						format = false;
					else {
						pos = 11;
						if ((macros = matcher.group(11)) != null) {
							index = matcher.end(11);
							// A name directly followed by '(' means its argument list holds
							// parentheses that the ARGS alternatives rejected. It is skipped
							// without setting found and stays in the text for a later pass.
							if (index < pattern.length() - 1 && pattern.charAt(index) == '(')
								continue;
							format = true;
						} else {
							pos = 14;
							if ((macros = matcher.group(14)) != null) {
								index = matcher.end(14);
								if (index < pattern.length() - 1 && pattern.charAt(index) == '(')
									continue;
								format = false;
							}
						}
					}
				}

				found = true;
				// A placeholder written in the previous pass; its stored value is inserted as
				// plain String.valueOf text.
				if (macros.startsWith("macros-")) {
					value = lastPassValues.get(Utils.parseInt(macros.substring(7)));
					matcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(format(messageFormat, null, value)));
				} else {
					value = invoke(macros, matcher.group(pos + 1), messageFormat, params, lastPassValues);
					if (format)
						matcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(format(messageFormat, matcher.group(pos - 2).replaceAll(Pattern.quote(matcher.group(pos - 1)), "0"), value)));
					else {
						index = thisPassValues.size();
						// The dollar is escaped because appendReplacement treats $ as a group
						// reference.
						matcher.appendReplacement(sb, "\\$macros-"+index+"()");
						thisPassValues.add(value);
					}
				}
			}

			matcher.appendTail(sb);
			// Stops once a pass replaces nothing, or after 100 passes.
			if (!found)
				break;

			// Swaps the lists so that this pass's values become next pass's lastPassValues, and
			// reuses the cleared list for new values.
			lastPassValues.clear();
			List<Object> temp = lastPassValues;
			lastPassValues = thisPassValues;
			thisPassValues = temp;

			// Rescans the text produced by this pass, with a fresh matcher over it.
			pattern = sb.toString();
			matcher = MacrosFormat.pattern.matcher(pattern);
			sb.setLength(0);
		}
		if (sb != result)
			result.append(sb);
		return result;
	}
	
	/**
	 * A null pattern gives String.valueOf(value). Otherwise the value is formatted as argument 0
	 * of the given MessageFormat pattern.
	 */
	protected String format(MessageFormat messageFormat, String pattern, Object value) {
		if (pattern == null)
			return String.valueOf(value);
		else {
			// MessageFormat date subformats need a Date, so a Calendar is unwrapped first.
			if (value instanceof Calendar)
				value = ((Calendar) value).getTime();
			messageFormat.applyPattern(pattern);
			return messageFormat.format(new Object[]{value});
		}
	}

	/**
	 * Splits a comma-separated argument list into items, each trimmed of surrounding spaces:
	 * {$name(args)...} in groups 1-3, $name(args) in groups 4-6, or plain text in group 7.
	 */
	private static Pattern argsPattern = Pattern.compile("(?:\\A|,)?+\\s*(?:(\\{\\$([\\w\\-]+)(?:\\((.+?)\\))?.*?\\})|(\\$([\\w\\-]+)(?:\\((.+?)\\))?)|(.+?))\\s*(?:\\z|,)");
	
	/**
	 * Turns the raw argument text into values and hands them to the protected invoke hook. For
	 * example "a, b" yields ["a", "b"], and an empty or null string yields no arguments. Nested
	 * macro arguments are evaluated recursively, with their own arguments.
	 */
	private Object invoke(String macros, String string, MessageFormat messageFormat, Object[] params, List<Object> variables) {
		if (string == null)
			string = "";

		List<Object> arguments = new ArrayList<Object>();
		java.util.regex.Matcher matcher = argsPattern.matcher(string);

		while (matcher.find()) {
			Object string2;
			boolean format = false;
			boolean macros2 = false;
			int pos = 2;
			if ((string2 = matcher.group(2)) != null) {
				format = true;
				macros2 = true;
			} else {
				pos = 5;
				if ((string2 = matcher.group(5)) != null) {
					format = false;
					macros2 = true;
				} else {
					pos = 7;
					if ((string2 = matcher.group(7)) != null) {
						format = false;
						macros2 = false;
					}
				}
			}
			if (macros2) {
				Object result;
				// A placeholder name takes its value from the caller's stored values, by index.
				if (((String)string2).startsWith("macros-"))
					result = variables.get(Utils.parseInt(((String)string2).substring(7)));
				else
					result = invoke((String)string2, matcher.group(pos + 1), messageFormat, params, null);
				if (format)
					arguments.add(format(messageFormat, matcher.group(pos - 1).replace("$" + string2 + (matcher.group(pos + 1) != null ? "(" + matcher.group(pos + 1) + ")" : ""), "0"), result));
				else
					arguments.add(result);
			} else
				arguments.add(string2);
		}

		// Arguments are already evaluated, so the hook receives plain values.
		return invoke(macros, arguments.toArray(new Object[arguments.size()]), params);
	}

	/**
	 * Default hook. Its null result becomes the text "null" for bare macros, so subclasses
	 * override this or the three-argument form.
	 */
	protected Object invoke(String macros, Object[] parameters) {
		return null;
	}

	/**
	 * Also receives the format call's params, for subclasses that need them; by default it ignores
	 * them.
	 */
	protected Object invoke(String macros, Object[] parameters, Object[] params) {
		return invoke(macros, parameters);
	}

	/**
	 * Returns def when index is past the end or the element is null, and toString() otherwise.
	 */
	protected String getString(Object[] parameters, int index, String def) {
		if (parameters.length <= index)
			return def;
		Object object = parameters[index];
		if (object == null)
			return def;
		return object.toString();
	}
	
	/**
	 * String arguments go to Utils.parseInt with def, Numbers are truncated by intValue(), and any
	 * other type gives def. The same applies for missing or null elements.
	 */
	protected int getInt(Object[] parameters, int index, int def) {
		if (parameters.length <= index)
			return def;
		Object object = parameters[index];
		if (object == null)
			return def;
		if (object instanceof String)
			return Utils.parseInt((String)object, def);
		if (object instanceof Number)
			return ((Number)object).intValue();
		return def;
	}
	
	/**
	 * Same rules as getInt, but uses Utils.parseDouble and doubleValue().
	 */
	protected double getDouble(Object[] parameters, int index, double def) {
		if (parameters.length <= index)
			return def;
		Object object = parameters[index];
		if (object == null)
			return def;
		if (object instanceof String)
			return Utils.parseDouble((String)object, def);
		if (object instanceof Number)
			return ((Number)object).doubleValue();
		return def;
	}
	
	/**
	 * Runs sample templates through subclasses that print each macro name with its arguments and
	 * return fixed values, so the expansion can be checked by eye.
	 */
	public static void main(String[] args) {
		Pattern p = Pattern.compile(MACROS+"\\b(?:(?:$)|(?:[^\\(]))");
		java.util.regex.Matcher m = p.matcher("$asd() asd");
		boolean find = m.find();
		System.out.println(find);
		if (find)
			System.out.println(m.group());

		MacrosFormat f = new MacrosFormat() {
			protected Object invoke(String macros, Object[] parameters, Object[] params) {
		    	System.out.println(macros+" : "+Arrays.asList(parameters));
		    	return "1254132.05";
		    }
		};
		System.err.println(f.format(new StringBuffer(), "set speed=$param( $option(5), speed, 100 ); echo IZMENENIE TARIFA НА НОВЫЙ;"));
		System.err.println(f.format(new StringBuffer(), "$forEach( asd; asd; $aaa $bbb(ccc); $ddd($eee) )"));
		System.err.println(f.format(new StringBuffer(), "set speed=$param( $option, speed, 100 )"));
		System.err.println(f.format(new StringBuffer(), "{$asd(1, 2, $aaa)} $asds(4, _______)"));

		f = new MacrosFormat() {
		    protected Object invoke(String macros, Object[] parameters) {
		    	System.out.println(macros);
		    	System.out.println(Arrays.asList(parameters));
		    	return "1254132.05";
		    }
		};
		System.err.println(f.format(new StringBuffer(), "kkk $PARAM(3,____________), $PARAM(4) \"$PARAM(4,____________)\""));
		System.err.println("kkk 1254132.05, 1254132.05 \"1254132.05\"");

		f = new MacrosFormat() {
		    protected Object invoke(String macros, Object[] parameters) {
		    	System.out.println(macros);
		    	System.out.println(Arrays.asList(parameters));
		    	return 2;
		    }
		};
		System.err.println(f.format(new StringBuffer(), "{$asd( $qwe(zxc) ), choice, 1#asd|2#bbb}"));
		
		System.out.println();System.out.println();System.out.println();
		System.err.println(f.format(new StringBuffer(), "interface Fa 0/$iface; swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit"));
		System.err.println(f.format(new StringBuffer(), "interface Fa 0/$iface(); swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit"));
		System.err.println(f.format(new StringBuffer(), "interface Fa 0/$iface($iface()); swi access vlan $vlan; speed $param( $option , $optiona, 100 ); exit"));
		System.err.println("interface Fa 0/2; swi access vlan 2; speed 2; exit");
		System.err.println(f.format(new StringBuffer(), "$PARAM(19, ) $PARAM(22, )"));
		System.err.println(f.format(new StringBuffer(), "Входящий ночной трафик за $month{$month,date,yyyy г.}"));
		System.err.println(f.format(new StringBuffer(), "$setEndSequence(])"));
	}

}
