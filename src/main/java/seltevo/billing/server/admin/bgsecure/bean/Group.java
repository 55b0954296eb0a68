package seltevo.billing.server.admin.bgsecure.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Group of billing users (table bgs_group). Like a user, a group limits the contract groups
 * (mask cgr and its mode cgr_mode) and the contract / object parameters (pids, opids rules)
 * its members may work with.
 */
public class Group
	extends IdTitle
{
	/**
	 * For a new group the comment defaults to "" and both rule lists start empty, not null.
	 */
	private String comment = "";
	/**
	 * A mask of contract groups, read together with contractGroupsMode.
	 */
	private long contractGroups;
	private int contractGroupsMode;
	/**
	 * GroupManager fills this with bare ids already turned into "<pid>C". The setter stores the
	 * list it is given.
	 */
	private List<String> ruleAccessContractParameter = new ArrayList<String>();
	private List<String> ruleAccessObjectParameter = new ArrayList<String>();

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public long getContractGroups()
	{
		return contractGroups;
	}

	public void setContractGroups( long contractGroups )
	{
		this.contractGroups = contractGroups;
	}

	public int getContractGroupsMode()
	{
		return contractGroupsMode;
	}

	public void setContractGroupsMode( int contractGroupsMode )
	{
		this.contractGroupsMode = contractGroupsMode;
	}

	public List<String> getRuleAccessContractParameter()
	{
		return ruleAccessContractParameter;
	}

	public void setRuleAccessContractParameter( List<String> ruleAccessContractParameter )
	{
		this.ruleAccessContractParameter = ruleAccessContractParameter;
	}

	public List<String> getRuleAccessObjectParameter()
	{
		return ruleAccessObjectParameter;
	}

	public void setRuleAccessObjectParameter( List<String> ruleAccessObjectParameter )
	{
		this.ruleAccessObjectParameter = ruleAccessObjectParameter;
	}
}
