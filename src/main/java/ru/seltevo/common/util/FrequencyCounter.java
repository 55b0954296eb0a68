package ru.seltevo.common.util;

import java.util.concurrent.TimeUnit;

/**
 * Вычисление скорости изменения параметра за последние period единиц времени.
 */
public class FrequencyCounter
{
    /** Кол-во секунд/минут/чего-нибудь за период. */
    private final int period;
    /** Кол-во событий в единицу времени. */
    private final long[] amount;
    
    private final long slotMillis;
    /** Текущая позиция. */
    private long currentPeriod = 0;
    
    public FrequencyCounter( long period, TimeUnit timeUnit)
    {
        TimeUnit lessUnit = getLessTimeUnit( timeUnit);
        
        // Period is counted in the next smaller unit plus one slot, so the current partial unit is
        // kept beside full ones. Example: 1 minute gives 61 one-second slots.
        this.period = (int) lessUnit.convert( period, timeUnit) + 1;
        amount = new long[this.period];
        // Length of one slot in milliseconds: 1000 for seconds, 60000 for minutes.
        slotMillis = TimeUnit.MILLISECONDS.convert( 1, lessUnit);
    }
    
    /**
     * Возвращает единицу времени меньше чем заданная.
     * Для детектирования изменений в одну единицу времени.
     */
    private static TimeUnit getLessTimeUnit( TimeUnit timeUnit)
    {
        switch( timeUnit)
        {
            case HOURS : return TimeUnit.MINUTES;
            case DAYS : return TimeUnit.HOURS;
            default : return TimeUnit.SECONDS;
        }
    }
    
    /**
     * 
     * @param nowMillis время последнего изменения
     * @param count кол-во изменений 
     */
    public synchronized void add( long nowMillis, long count)
    {
        // The slot index is the absolute number of units since the epoch; its remainder by period
        // picks the array cell.
        long currentPeriod = nowMillis / slotMillis;

        // A gap of at least period slots means old data is stale and clears every cell; a
        // shorter gap clears the skipped slots and the new one.
        long delta = currentPeriod - this.currentPeriod;
        if( delta >= period) {
            clear( 0, period);
        } else {
            clear((int)(currentPeriod % period), (int)delta);
            // обнуляем раньше
            amount[(int)((currentPeriod+1) % period)] = 0;
        }

        this.currentPeriod = currentPeriod;
        // Counts add to the current slot, so several events in one unit sum up.
        amount[ (int)(currentPeriod % period)] += count;
    }
    
    public synchronized long addAndGet( long nowMillis, long count)
    {
        
        long currentPeriod = nowMillis / slotMillis;

        long delta = currentPeriod - this.currentPeriod;
        if( delta >= period) {
            clear( 0, period);
        } else {
            clear((int)(currentPeriod % period), (int)delta);
            // обнуляем раньше
            amount[(int)((currentPeriod+1) % period)] = 0;
        }

        this.currentPeriod = currentPeriod;
        amount[ (int)(currentPeriod % period)] += count;
        
        long result = 0;
        
        // The result is the sum of all slots, so the current partial unit is included.
        for( int i = 0; i < period; i++) {
            result += amount[i];
        }
        
        return result;
    }
    
    /**
     * 
     * @param nowMillis текущее время
     * @return кол-во изменений с учетом значения на текущий момент времени
     */
    public synchronized long get( long nowMillis)
    {
        long currentPeriod = nowMillis / slotMillis;

        long delta = currentPeriod - this.currentPeriod;
        if( delta >= period) {
            clear( 0, period);
        } else {
            clear((int)(currentPeriod % period), (int)delta);
            // обнуляем раньше
            amount[(int)((currentPeriod+1) % period)] = 0;
        }

        this.currentPeriod = currentPeriod;
        
        long result = 0;
        
        for( int i = 0; i < period; i++) {
            result += amount[i];
        }
        
        return result;
    }

    /**
     * 
     * @param pos позиция для очистки
     * @param length кол-во для удаления
     */
    private void clear( int pos, int length)
    {
        // очищаем до pos включительно
        for( int i = pos; i >= 0 && length-- > 0; i--)
        {
            amount[i] = 0;
        }
        // очищаем после pos в обратном порядке
        for( int i = period-1; length-- > 0 && i > pos; i--)
        {
            amount[i] = 0;
        }
    }

}
