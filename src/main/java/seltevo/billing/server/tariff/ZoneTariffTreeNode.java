/*
 * Zone node that accepts a request only when exactly two of its children each accept it or raise
 * its relevance. On any other count, acceptance and relevance are both cleared. Reset actions go
 * straight to all children, and a request that was already accepted is left alone.
 */
package seltevo.billing.server.tariff;

/**
 * Зона.
 * Важно, что пропустим запрос, только если в зоне есть оба объекта.
 *  */
public class ZoneTariffTreeNode extends DefaultTariffTreeNode
{
   public void processRequest(TariffRequest request)
   {
      if("reset".equals(request.getRequestParam("action")))
      {
         processForChilds(request);
         return;
      }
      
      if (!request.wasAccepted() && _childs != null)
      {
         request.clearHistory();
         request.addHistoryMsg("Зона "+_data+" вошел ");
         
         int size = _childs.size(), relBefore, relAfter, acceptCount = 0;
         TariffTreeNode child = null;
         for(int i=0;i<size;++i)
         {
            child = _childs.get(i);
            relBefore = request.getRelevance();
            // Clearing the flag before each child makes wasAccepted reflect that child alone.
            request.setNoAccepted();
            child.processRequest(request);
            relAfter = request.getRelevance();
            if( request.wasAccepted() || relAfter > relBefore )
            {
               ++acceptCount;
            }
         }
         // With children giving accepted, nothing and higher relevance, acceptCount is 2 and the
         // zone accepts. Three hits give 3, and the zone rejects.
         if(acceptCount == 2)
         {
            request.setAccepted();
         }
         else
         {
            request.setNoAccepted();
            request.setRelevance(0);
         }
         request.addHistoryMsg(" принят: "+request.wasAccepted()+"; relevance: "+request.getRelevance()+"; acceptCount: "+acceptCount);
      }
   }
}
