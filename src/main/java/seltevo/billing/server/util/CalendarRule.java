package seltevo.billing.server.util;

import java.util.Calendar;

/**
 * Условие с датой и значением
 *
 */
class CalendarRule
{
    private Calendar date;
    private int value;
    
    /**
     * Задать дату и значение условия
     * @param calendar Дата условия
     * @param value Значение условия
     */
    public CalendarRule( Calendar calendar, int value )
    {
        // The Calendar is kept by reference, so changes made by the caller later shift this rule's
        // date.
        date = calendar;
        this.value = value;
    }
    
    /**
     * Переданная дата меньше объектной
     * @param calendar Сравниваемая дата
     * @return true, если переданная дата раньше объектной, иначе false
     */
    public boolean isBefore( Calendar calendar )
    {
        // Strictly earlier: a calendar equal to the rule date gives false.
        return calendar.before( date );
    }
    
    /**
     * Возвращает значение
     * @return Значение
     */
    public int getValue()
    {
        return value;
    }
    
}
