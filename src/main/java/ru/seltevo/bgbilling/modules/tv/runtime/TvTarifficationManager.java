package ru.seltevo.bgbilling.modules.tv.runtime;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductOffering;

/**
 * Stand-in for the TV module, which this tree does not have: its tariffication of product
 * offerings is not rebuilt, so the offerings keep the prices the kernel gave them.
 */
public class TvTarifficationManager
{
	private final int moduleId;

	public TvTarifficationManager( Setup setup, ConnectionSet connectionSet, Integer moduleId )
	{
		// A null moduleId is stored as 0 so the field can stay a primitive int.
		this.moduleId = moduleId != null ? moduleId : 0;
	}

	/**
	 * Предложения тарифного плана tariffId на время time.
	 */
	public void tarifficateOfferings( Connection con, int tariffId, List<ProductOffering> offerings, Date time )
		throws BGException
	{
	}

	/**
	 * Предложения договора contractId на время time.
	 */
	public void tarifficateOfferings( int contractId, int accountId, List<ProductOffering> offerings, Date time )
		throws BGException
	{
	}
}
