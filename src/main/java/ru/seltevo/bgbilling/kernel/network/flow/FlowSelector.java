package ru.seltevo.bgbilling.kernel.network.flow;

import java.util.Calendar;

/**
 * Отбор потоков клиента: проверяет поток и сообщает, относится ли он к клиенту и в каком направлении.
 */
public interface FlowSelector
{
    /**
     * Mutable holder with public fields; anything not set keeps the Java defaults, false and 0.
     */
    public static class Result
    {
        public boolean isClientRecord;
        /**
         * Направление, значения IPDataLogUtils.FlowDetail.DIRECTION_*.
         */
        public int direction;

        public Result()
        {
        }

        public Result( boolean isClientRecord, int direction )
        {
            this.isClientRecord = isClientRecord;
            this.direction = direction;
        }
    }

    /**
     * @param hour начало часа читаемого лога, мс
     * @param flow поток
     */
    public Result test( long hour, Data flow );
}
