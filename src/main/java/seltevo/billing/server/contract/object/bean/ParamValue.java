/*
 * Serializable holder that pairs an object id with a parameter id; both stay 0 until set, and it
 * holds no other state.
 */
package seltevo.billing.server.contract.object.bean;

import java.io.Serializable;

public class ParamValue implements Serializable
{
	private int objectId;
	private int paramId;
	
	public int getObjectId()
	{
		return objectId;
	}
	public void setObjectId(int value)
	{
		this.objectId = value;
	}
	public int getParamId()
	{
		return paramId;
	}
	public void setParamId(int paramId)
	{
		this.paramId = paramId;
	}
}
