package ru.seltevo.common;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills optional bracketed blocks in templates, dropping a block whose value is empty.
 */
public class PatternStringGenerator {
    /**
     * Cache of compiled patterns per key; a plain HashMap, so concurrent first use of a key may
     * compile twice or corrupt the map.
     */
    private static HashMap<String, Pattern> insertPartPatterns = new HashMap<String, Pattern>(12);

    /**
     * Подстановка значения в блок вида (текст${key}текст).<br>
     * <br>
     * Если value == null или пустая строка (null, ""), то блок удаляется из строки целиком вместе со скобками.<br>
     * <br>
     * Иначе скобки блока отбрасываются, ${key} заменяется на переданное значение, а константный текст блока сохраняется.
     * Начальная запятая блока отбрасывается, если блок стоит в начале строки.
     * 
     * @param srcString исходная строка
     * @param key имя блока
     * @param value подставляемое значение
     * @return результирующая строка
     */
    public static String insertPatternPart(String srcString, String key, String value) {
        StringBuilder result = new StringBuilder(srcString.length());

        Pattern pattern = insertPartPatterns.get(key);
        if (pattern == null) {
            // The key is inserted unquoted, so regex characters in it change the pattern. Block
            // text allows letters, digits, Cyrillic, punctuation ",.:", whitespace, brackets,
            // slash, backslash and #.
            pattern = Pattern.compile(new StringBuilder("\\(([\\w\u0430-\u044f\u0410-\u042f\\,\\.\\:\\s\\[\\]\\(\\)\\\\/#]*)\\$\\{").append(key).append("\\}([\\w\u0430-\u044f\u0410-\u042f\\,\\.\\:\\s\\[\\]\\(\\)\\\\/#]*)\\)").toString());
            insertPartPatterns.put(key, pattern);
        }
        Matcher matcher = pattern.matcher(srcString);
        // Only the first matching block is handled; call again for repeated keys.
        if (matcher.find()) {
            if (Utils.notBlankString(value)) {
                // если параметр имеет значение, то подставляем его вместо ${key},
                // сохраняя текст блока
                result.append(srcString.substring(0, matcher.start()));
                String prefix = matcher.group(1);
                // Example: "(, ${a})x" with value "5" gives " 5x", the leading comma removed
                // because nothing precedes it.
                if (prefix.startsWith(",") && result.length() == 0) {
                    prefix = prefix.substring(1);
                }
                result.append(prefix);
                result.append(value);
                result.append(matcher.group(2));
                result.append(srcString.substring(matcher.end()));
            } else {
                // иначе убираем поле ${key} и окружающие его боковики
                result.append(srcString.substring(0, matcher.start()));
                result.append(srcString.substring(matcher.end()));
            }
        } else {
            result.append(srcString);
        }
        return result.toString();
    }
}
