package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

/**
 * Ограничения по времени.
 *  */
public class TimeLimits {

	/** hour  */
   private int _hour = 0;
   /** month  */
   private int _month = 0;
   /** dayOfMonth  */
   private int _dayOfMonth = 0;
   /** dayOfWeek  */
   private int _dayOfWeek = 0;

   /**
    * Конструктор класса
    * @param data
    */
   public TimeLimits( String data )
   {
      // The data string is a flat list of key_value pairs split on underscores, e.g.
      // "hour_12_month_3". Unknown keys are skipped and a trailing key without a value is dropped;
      // unset masks stay 0.
      StringTokenizer st = new StringTokenizer( data, "_" );
      //  перебираем параметры и загружаем в соответствующие переменные
      while( st.hasMoreTokens() )
      {
         String key = st.nextToken();
         if( st.hasMoreTokens() )
         {
            String value = st.nextToken();
            if( key.equals("hour") )
               _hour = Utils.parseInt( value, 0 );
            else if( key.equals("month") )
               _month = Utils.parseInt( value, 0 );
            else if( key.equals("dayOfMonth") )
               _dayOfMonth = Utils.parseInt( value, 0 );
            else if( key.equals("dayOfWeek") )
               _dayOfWeek = Utils.parseInt( value, 0 );
         }
      }
   }

   /**
    * Сравнивает дату с ограничением по времени и выдает результат
    * @param Calendar date
    * @return boolean result
    */
   public boolean checkDate( Calendar date )
   {
      // All four masks are passed to TimeUtils.checkMasks; the argument order there is hour,
      // dayOfWeek, month, dayOfMonth, not field order.
      return TimeUtils.checkMasks( date, _hour, _dayOfWeek, _month, _dayOfMonth );
   }
}
