package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;

/**
 * A row of address_area, address_quarter or address_street (a city-owned item of the directory)
 * with its city, when that was loaded.
 */
public class AddressItem
	extends IdTitle
	implements CityItem
{
	/**
	 * The id is kept apart from addressCity, so it is known even when the city was not loaded.
	 */
	private int cityId;
	private AddressCity addressCity;

	@Override
	public int getCityId()
	{
		return cityId;
	}

	@Override
	public void setCityId( int cityId )
	{
		this.cityId = cityId;
	}

	public AddressCity getAddressCity()
	{
		return addressCity;
	}

	public void setAddressCity( AddressCity addressCity )
	{
		this.addressCity = addressCity;
	}
}
