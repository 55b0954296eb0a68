/*
 * Parses a list of number-prefix ranges, optionally preceded by one common prefix, and tests
 * whether a number starts with that common prefix followed by a prefix inside a range. The
 * constructor checks the whole text and throws BGException on the first bad token. Each stored
 * range therefore has bounds with equal digit counts and from not above to. checkPrefixWithResult
 * also reports how many leading digits matched.
 */
package seltevo.billing.common;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

/**
 * Разбор списка диапазонов префиксов номера.
 * разрешены запятые и точки с запятой, разрешен единый префикс для всех номеров, отделенный от диапазонов | (вертикальная черта)
 * например: 17|2-2;53;5-6
 */
public class RangeParser
{
	/**
	 * The common-prefix check is enabled only when commonPrefixLength is above 0. It is -1 when
	 * the text has no bar.
	 */
	private long commonPrefix;
	private int commonPrefixLength;

	private List<Range> rangeList = new ArrayList<Range>();

	private static class Range
	{
		public long from;
		public long to;
		public int length;
	}

	public RangeParser(String data)
			throws BGException
	{
		rangeList.clear();

		// проверим, не указан ли единый префикс для всех номеров
		commonPrefixLength = data.indexOf("|");
		// A bar at position 0 does not start a common prefix, and the text is not cut, so "|5"
		// later fails as a bad prefix token.
		if (commonPrefixLength > 0)
		{
			try
			{
				commonPrefix = Long.parseLong(data.substring(0, commonPrefixLength));
			}
			catch (Exception ex)
			{
				throw new BGException("Неверный единый префикс: " + data.substring(0, commonPrefixLength));
			}

			// отрезаем единый префикс
			data = data.substring(commonPrefixLength + 1);
		}

		// For example, "17|2-2;53;5-6" keeps common prefix 17 and the ranges 2..2 of length 1,
		// 53..53 of length 2 and 5..6 of length 1.
		StringTokenizer st = new StringTokenizer(data, ";,");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim().replaceAll("\\s", "");

			Range range = new Range();

			int lengthFrom = 0;
			int lengthTo = 0;

			int pos = token.indexOf("-");
			if (pos > 0)
			{
				try
				{
					String fromToken = token.substring(0, pos).trim();
					String toToken = token.substring(pos + 1).trim();

					lengthFrom = fromToken.length();
					lengthTo = toToken.length();

					range.from = Long.parseLong(fromToken);
					range.to = Long.parseLong(toToken);
				}
				catch (Exception ex)
				{
					throw new BGException("Ошибка разбора диапазона: " + token);
				}
			}
			else
			{
				try
				{
					range.from = range.to = Long.parseLong(token);
					lengthFrom = lengthTo = token.length();
				}
				catch (Exception ex)
				{
					throw new BGException("Ошибка парсинга префикса: " + token);
				}
			}

			// Lengths are compared as written, so "05-10" is accepted with length 2 while "5-10"
			// is rejected.
			if (lengthFrom != lengthTo)
				throw new BGException("Не совпадают длины префкисов: " + token);

			range.length = lengthFrom;

			if (range.from > range.to)
				throw new BGException("Конец диапазона меньше начала: " + token);

			rangeList.add(range);
		}
	}

	/**
	 * @param number номер, начиная с первой цифры, без кода страны
	 * @return true при совпадении
	 */
	public boolean checkPrefix(String number)
	{
		return checkPrefixWithResult(number).result;
	}

	public CheckResult checkPrefixWithResult(String number)
	{
		CheckResult result = new CheckResult();

		result.result = false;

		if (commonPrefixLength > 0)
		{
			// The number must be longer than the common prefix. Otherwise the result is false with
			// length 0.
			if (commonPrefixLength < number.length())
			{
				String start = number.substring(0, commonPrefixLength);
				number = number.substring(commonPrefixLength);

				result.result = Utils.parseLong(start) == commonPrefix;

				result.length += commonPrefixLength;
			}
		}
		else
			result.result = true;

		if (result.result)
		{
			result.result = false;
			long prefix = 0;
			long lastPrefix = 0;
			int lastLength = 0;

			// Ranges are tried in input order and the first match wins. Ranges longer than the
			// rest of the number are skipped.
			for (Range range : rangeList)
			{
				if (range.length > number.length())
					continue;

				// When the previously tried range had the same length, the prefix already parsed
				// is reused.
				if (range.length == lastLength)
					prefix = lastPrefix;
				else
				{
					prefix = Utils.parseLong(number.substring(0, range.length));
				}

				// For example, with "17|2-2;53;5-6" and "1753000", 17 matches. Range 2..2 then
				// reads 5 and fails, and 53..53 reads 53 and matches, giving length 4.
				result.result = range.from <= prefix && prefix <= range.to;

				if (result.result)
				{
					result.length += range.length;
					break;
				}

				lastPrefix = prefix;
				lastLength = range.length;
			}
		}

		return result;
	}

	/**
	 * length counts the digits taken by the common prefix and the matched range.
	 */
	public static class CheckResult
	{
		public boolean result;
		public int length;
	}
}
