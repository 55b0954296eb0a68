package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Набор условий с датой и значениями
 *
 */
class CalendarRules
{
    private List<CalendarRule> rules;
    
    /**
     * Конструктор без параметров
     */
    public CalendarRules()
    {
        rules = new ArrayList<CalendarRule>();
    }
    
    /**
     * Добавление правила
     * @param rule Добавляемое условие
     */
    public void add( CalendarRule rule )
    {
        rules.add( rule );
    }
    
    /**
     * Проверяет, есть ли условия с датой позже текущего момента
     * @return true, если такие условия есть, иначе false
     */
    public boolean hasUpcoming()
    {
        boolean found = false;
        GregorianCalendar calendar = new GregorianCalendar();
        for( CalendarRule rule : rules )
        {
            // isBefore is true when the current moment is earlier than the rule date, so this
            // finds rules dated in the future.
            if( rule.isBefore( calendar ) )
            {
                found = true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Считает сумму по всем условиям с датой позже текущего момента
     * @return сумма значений таких условий
     */
    public int sumUpcoming()
    {
        int sum = 0;
        // Each call takes its own current moment, so hasUpcoming() and sumUpcoming() may disagree
        // if a rule date passes between them.
        GregorianCalendar calendar = new GregorianCalendar();
        for( CalendarRule rule : rules )
        {
            if( rule.isBefore( calendar ) )
            {
                // The int sum can overflow with large values.
                sum += rule.getValue();
            }
        }
        return sum;
    }
}
