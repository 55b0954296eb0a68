/*
 * Filters on the traffic already used in one zone. "init" actions are ignored. "reset" actions add
 * the zone id to a "zone_set" response set that all such nodes share. Any other request is passed
 * to the children only if it is not yet accepted and the zone's traffic in minutes lies between
 * the limits.
 */
package seltevo.billing.server.tariff;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Диапазон трафика в зоне.
 */
public class ZoneTrafficRangeTariffTreeNode extends DefaultTariffTreeNode
{
   private int zone;
   private int mode;
   private int from;
   private int to;

   public void init(String data, int deep, int nodeId)
   {
      super.init(data, deep, nodeId);
      
      Map<String, String> dataHash = getDataInHash();
      // mode 0 - пределы умножаются на долю part из запроса
      zone = Utils.parseInt(dataHash.get("zone"));
      mode = Utils.parseInt(dataHash.get("mode"));
      from = Utils.parseInt(dataHash.get("from"));
      to = Utils.parseInt(dataHash.get("to"));
   }

   public void processRequest(TariffRequest request)
   {
      String action = (String) request.getRequestParam("action");
      
      if (action != null && action.equals("init"))
      {
          return;
      }
      else if(action != null && action.equals("reset"))
      {
          @SuppressWarnings("unchecked")
          Set<Integer> zoneSet = (Set<Integer>) request.getResponseParam("zone_set");
          
          // The first node to handle a reset creates the set, and later nodes add to the same
          // instance, so a repeated zone id appears only once.
          if(zoneSet==null)
          {
              zoneSet=new HashSet<Integer>();
              request.setResponseParam("zone_set", zoneSet);
          }
          
          zoneSet.add(zone);
      }
      else
      {
         Integer trafficValue = (Integer) request.getRequestParam("zone_traf_"+zone); // это секунды

         // Integer division truncates, so 119 seconds counts as 1 minute.
         if(trafficValue!=null)
            trafficValue = ((int)trafficValue)/60; // здесь минуты
         
         int from = this.from;
         int to = this.to;

         if(mode==0)
         {
             Float part=(Float)request.getRequestParam("part");
             if( part==null )
               part=1f; // дефолт
             // например - 0,5
             
             from=(int)(((float)from)*part);
             // The casts truncate: from 10 and to 25 with part 0.5 become 5 and 12.
             to=(int)(((float)to)*part);
         }
         
         // from is inclusive, and a to of 0 means no upper limit. With from 5 and to 0, any
         // traffic of 5 minutes or more passes. With no traffic value, the request never passes.
         if ((!request.wasAccepted()
               && trafficValue != null)
               && (trafficValue >= from)
               && (to == 0 || trafficValue <= to)
               ) // если в заданных пределах
         {
            processForChilds(request);
         }  
      }
   }
}
