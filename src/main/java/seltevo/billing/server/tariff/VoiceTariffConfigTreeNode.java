/*
 * Tariff tree node that parses its whole data string into a VoiceTariffConfig once in init and
 * puts that same object into the response of every request.
 */
package seltevo.billing.server.tariff;

/**
 * Узел настроек голосового тарифа.
 */
public class VoiceTariffConfigTreeNode extends DefaultTariffTreeNode
{
   private VoiceTariffConfig config;

   @Override
   public void init(String data, int deep, int nodeId)
   {
      super.init(data, deep, nodeId);
      config = new VoiceTariffConfig(data);
   }

   @Override
   public void processRequest(TariffRequest request)
   {
      request.setResponseParam(getResponseParamName(), config);
   }

   /**
    * Subclasses can override this to publish the config under a response key other than "config".
    */
   protected String getResponseParamName()
   {
      return "config";
   }
}
