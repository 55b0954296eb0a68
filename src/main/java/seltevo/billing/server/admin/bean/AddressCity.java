package seltevo.billing.server.admin.bean;

import ru.seltevo.oss.kernel.directories.address.common.bean.City;

/**
 * A row of address_city (the directory's City) with its country, when that was loaded.
 */
public class AddressCity
	extends City
{
	/**
	 * Null when the city was loaded without its country.
	 */
	private AddressCountry addressCountry;

	public AddressCountry getAddressCountry()
	{
		return addressCountry;
	}

	public void setAddressCountry( AddressCountry addressCountry )
	{
		this.addressCountry = addressCountry;
	}
}
