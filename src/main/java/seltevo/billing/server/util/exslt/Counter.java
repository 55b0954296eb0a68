package seltevo.billing.server.util.exslt;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Счетчики для XSLT.
 * 
 */
public class Counter
{
    /**
     * This is a plain HashMap, so one Counter should not be shared between threads.
     */
    private Map<String, BigDecimal> values;

    public Counter()
    {
        this.values = new HashMap<String, BigDecimal>();
    }

    /**
     * Установка значения счетчика, при этом не важно было ли до этого значение и чему равно, оно заменяется новым.
     * 
     * @param name
     *            имя счетчика
     * @param value
     *            устанавливаемое значение
     */
    public void set(String name, String value)
    {
        // BigDecimal.ZERO is passed as the fallback for text that does not parse.
        values.put(name, Utils.parseBigDecimal(value, BigDecimal.ZERO));
    }

    /**
     * Увеличивает значение счетчика на переданную величину.
     * 
     * @param name
     *            имя счетчика
     * @param value
     *            увеличиваемое значение
     */
    public void add(String name, String value)
    {
        BigDecimal currentValue = values.get(name);
        if (currentValue == null)
        {
            currentValue = BigDecimal.ZERO;
        }

        // A missing counter starts at 0, so add("a","2.5") twice gives "5.0".
        currentValue = currentValue.add(Utils.parseBigDecimal(value, BigDecimal.ZERO));
        values.put(name, currentValue);
    }

    /**
     * Вернуть текущее значение счетчика.
     * 
     * @param name
     *            имя счетчика
     * @return текущее значение счетчика в строковом виде
     */
    public String get(String name)
    {
        BigDecimal result = values.get(name);
        if (result == null)
        {
            result = BigDecimal.ZERO;
        }
        // toPlainString avoids exponent form, so 1E+3 prints as "1000".
        return result.toPlainString();
    }
}
