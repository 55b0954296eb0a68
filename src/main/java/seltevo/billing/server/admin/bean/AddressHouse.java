package seltevo.billing.server.admin.bean;

import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * A row of address_house (the directory's House) with its area, quarter and street, when those
 * were loaded. The box index is the house's post index (column box_index), the entrance range
 * (column pod_diapazon) is its pod.
 */
public class AddressHouse
	extends House
{
	/**
	 * Each of these is null when that part was not loaded.
	 */
	private AddressItem addressArea;
	private AddressItem addressQuarter;
	private AddressItem addressStreet;

	/**
	 * This is another name for the inherited post index; both names read and write the same value.
	 */
	public String getBoxIndex()
	{
		return getPostIndex();
	}

	public void setBoxIndex( String boxIndex )
	{
		setPostIndex( boxIndex );
	}

	/**
	 * This is another name for the inherited pod; both names read and write the same value.
	 */
	public String getPodRange()
	{
		return getPod();
	}

	public void setPodRange( String podRange )
	{
		setPod( podRange );
	}

	public AddressItem getAddressArea()
	{
		return addressArea;
	}

	public void setAddressArea( AddressItem addressArea )
	{
		this.addressArea = addressArea;
	}

	public AddressItem getAddressQuarter()
	{
		return addressQuarter;
	}

	public void setAddressQuarter( AddressItem addressQuarter )
	{
		this.addressQuarter = addressQuarter;
	}

	public AddressItem getAddressStreet()
	{
		return addressStreet;
	}

	public void setAddressStreet( AddressItem addressStreet )
	{
		this.addressStreet = addressStreet;
	}
}
