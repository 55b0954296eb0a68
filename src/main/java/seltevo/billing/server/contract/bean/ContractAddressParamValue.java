package seltevo.billing.server.contract.bean;

import seltevo.billing.server.contract.object.bean.AddressParamValue;

/**
 * Значение адресного параметра договора (contract_parameter_type_2, columns cid, pid, hid, pod,
 * flat, room, floor, address, comment, format_key). The address fields are those of the object
 * address value; parameterId is the same slot as paramId, contractId is the cid column.
 */
public class ContractAddressParamValue
	extends AddressParamValue
{
	private int contractId;

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getParameterId()
	{
		// Parameter id has no field of its own. It reads and writes paramId of the parent, so both
		// names always agree.
		return getParamId();
	}

	public void setParameterId( int parameterId )
	{
		setParamId( parameterId );
	}
}
