package seltevo.billing.server.admin.reports;

import java.util.Collection;
import java.util.Map;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Report data from a collection of rows (field name - value); null gives no rows.
 */
public class BGMapCollectionDataSource
	extends JRMapCollectionDataSource
{
	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public BGMapCollectionDataSource( Collection<Map<String, Object>> collection )
	{
		// The raw cast only widens the element type for the JasperReports constructor; the same
		// collection is passed on.
		super( (Collection)collection );
	}
}
