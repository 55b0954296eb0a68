/*
 * Finds the zone and destination of a dialled number. init reads the map id from the node data,
 * and each request that carries a non-blank "phone" and a ZoneDestFinder under "zdf" gets a
 * lookup. The lookup request object is kept in the request parameters, and its ids are copied into
 * the response.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Определение зоны/направления звонка для разговора.
 */
public class ZoneMapTariffTreeNode extends DefaultTariffTreeNode
{
   /** id карты зон  */
   private int mapId;

   @Override
   public void init(String data, int deep, int nodeId)
   {
      super.init(data, deep, nodeId);

      Map<String, String> dataHash = getDataInHash();
      mapId = Utils.parseInt(dataHash.get("map_id"));
   }

   @Override
   public void processRequest(TariffRequest request)
   {
      String phone = (String) request.getRequestParam("phone");

      ZoneDestFinder zdf = (ZoneDestFinder) request.getRequestParam("zdf");

      if (Utils.notBlankString(phone)
            && zdf != null)
      {
         ZoneDestFindRequest req = new ZoneDestFindRequest();
         req.mapId = mapId;
         req.number = phone;
         // The results are read back from the fields of req after find returns.
         zdf.find(req);

         // передача параметров настройки справочника до конца запроса
         request.setRequestParam("zone_dest_find_request", req);

         // Only positive ids are published, so a zero or negative id leaves any earlier "dest" or
         // "zone" response value as it was.
         if (req.destId > 0)
            request.setResponseParam("dest", req.destId);

         if (req.zoneId > 0)
            request.setResponseParam("zone", req.zoneId);
      }
   }
}
