package seltevo.billing.server.tariff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Настройки голосового тарифа.
 */
public class VoiceTariffConfig
{
   /**
    * Сколько секунд звонка бесплатно.
    */
   private int freeLimit;

   /**
    * Участвует ли тариф при авторизации звонка.
    */
   private boolean useForAuth;

   /**
    * Округление стоимости разговора.
    */
   private Integer scale;
   
   /**
    * Список правил для округления времени разговора
    */
   private List<RoundRule> ruleList       = new ArrayList<RoundRule>();

   /**
    * Конструктор параметров голосового тарифа.
    * Формат: <useForAuth>;<freeLimit>;<rules> или <useForAuth>;<freeLimit>;<rules>;<scale>
    * useForAuth 1/0
    * freeLimit в секундах.
    * rules - правила округления через запятую, каждое в виде from:to:quantum
    * scale : 0|1|2
    * @param config данные из настроечной ноды дерева.
    */
   public VoiceTariffConfig(String config)
   {
      // Fewer than three fields leave every setting at its default: no auth, no free seconds, no
      // rules, no scale.
      String[] d = config.split(";");
      if( d.length >= 3)
      {
         useForAuth = d[ 0 ].equals( "1" );
         freeLimit = Utils.parseInt( d[ 1 ], 0 );
         loadRuleList( d[ 2 ] );
         if( d.length > 3 )
         {
            try
            {
               // A non-numeric scale is swallowed and stays null, so roundCost falls back to
               // defaultScale.
               scale= new Integer(d[ 3 ]);
            }
            catch( Exception e )
            {
            }
         }
      }
   }
   
   /**
    * Инициализация правил округления
    * @param ruleData
    */
   private void loadRuleList(String ruleData)
   {
      String[] d = ruleData.split( "," );
      int size=d.length;
      for( int i = 0; i < size; ++i )
      {
         String[] r = d[ i ].split( ":" );
         if( r.length == 3)
         {
            // A missing or bad quantum defaults to 1; a bad bound defaults to 0. Parts without
            // exactly three colon-separated values are skipped.
            RoundRule rule = new RoundRule( Utils.parseInt( r[ 0 ], 0 ), Utils.parseInt( r[ 1 ], 0 ), Utils.parseInt( r[ 2 ], 1 ) );
            ruleList.add( rule );
         }
      }
   }

   public boolean isUseForAuth()
   {
      return useForAuth;
   }

   public int getFreeLimit()
   {
      return freeLimit;
   }
   
   /**
    * Как следует округлить стоимость
    * scale : 0 - ноль знаков после запятой, точность до рубля
    *          1 - 1 знак после запятой, точность до десятых частей рубля
    *          2 - 2 знака после запятой, точность до копеек
    * @return
    */
   public BigDecimal roundCost(BigDecimal cost, int defaultScale)
   {
      // A negative or absent scale uses defaultScale. HALF_EVEN rounds 2.345 at scale 2 to 2.34
      // and 2.355 to 2.36.
      BigDecimal ret=cost;
      if( scale!=null && scale>=0 )
         ret=ret.setScale( scale, RoundingMode.HALF_EVEN );
      else
         ret=ret.setScale( defaultScale, RoundingMode.HALF_EVEN );
      return ret;
   }
   
   /**
    * Метод для получения колличества секунд в известном в настройках интервале (минуте)
    * @param sessionTime - из busket данное значение идёт в секундах
    * @return
    */
   public int getRoundQuantum(int sessionTime)
   {
      // Rules are tried in list order and the first matching one wins, so overlapping ranges
      // depend on config order.
      int ret=1; // default quantum
      Iterator<RoundRule> it = ruleList.iterator();
      while( it.hasNext() )
      {
         RoundRule rule = it.next();
         if( rule.isCoinside( sessionTime ) )
         {
            ret=rule.getQuantum();
            break;
         }
      }
      return ret;
   }
   
   /**
    * Возвращает округленное время сессии
    * с точным округлением, так как секунды из busket
    * @param sessionTime
    * @return
    */
   public int getRoundTime(int sessionTime)
   {
      // A call no longer than freeLimit costs nothing at all; a longer call is rounded in full,
      // including the free part.
      if( sessionTime<=getFreeLimit() )
         sessionTime=0;
      else
      {   
         int quantum=getRoundQuantum(sessionTime);
         // Rounds up to a whole quantum, e.g. 61 s with quantum 60 becomes 120 s and 120 s stays
         // 120 s. A quantum of 0 would divide by zero.
         if( sessionTime%quantum>0 )
            sessionTime=(sessionTime/quantum+1)*quantum;
         else
            sessionTime=(sessionTime/quantum)*quantum;
      }
      return sessionTime;
   }

   @Override
   public String toString()
   {
      StringBuffer result = new StringBuffer( 200 );
      result.append( "VoipTariffConfig" );
      result.append( " freeLimit: " ).append( freeLimit );
      result.append( "; useForAuth: " ).append( useForAuth );
      result.append( "; rulesCount: " ).append( ruleList.size() );
      return result.toString();
   }
}
