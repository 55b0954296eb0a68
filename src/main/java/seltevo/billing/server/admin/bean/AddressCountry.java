package seltevo.billing.server.admin.bean;

import ru.seltevo.oss.kernel.directories.address.common.bean.Country;

/**
 * A row of address_country, as the directory's Country.
 */
public class AddressCountry
	extends Country
{
}
