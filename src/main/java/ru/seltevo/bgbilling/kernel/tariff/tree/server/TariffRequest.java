/*
 * Tariff request fixed to AbstractTariffRequest.ServiceCost; the constructor just forwards its
 * three ids.
 */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

public class TariffRequest
    extends AbstractTariffRequest<AbstractTariffRequest.ServiceCost>
{
    public TariffRequest( int mid, int cid, int sessionId )
    {
        super( mid, cid, sessionId );
    }
}
