/*
 * Plain data bean for one billing contract, keeping the values that ContractDao reads from and
 * writes to the contract table. The id and title come from IdTitle. The isSuper, isSub,
 * isDependSub and isIndependSub checks work out the contract's place in a super/sub hierarchy from
 * only two fields: superCid and balanceSubMode. A superCid of -1 marks a super contract. A
 * superCid of 0 marks an independent contract. A positive superCid is the id of the parent
 * contract. This matches how ContractDao.getSubContracts selects rows whose scid equals the parent
 * id.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.IdTitle;

public class Contract
    extends IdTitle
{
    public static final int CREDIT_BALANCE_MODE = 0;

    public static final int DEBET_BALANCE_MODE = 1;

    /**
     * Value of superCid that marks a super contract, tested in isSuper and in the scid filter of
     * ContractDao.list.
     */
    public static final int IS_SUPER = -1;

    /**
     * Value of superCid for a contract with no parent; isSub and related checks treat only values
     * above it as children.
     */
    public static final int IS_INDEPENDENT = 0;

    /**
     * Group membership as a bit mask stored in the gr column; ContractDao.list matches it with a
     * bitwise AND, so one contract can belong to up to 64 groups.
     */
    private long groups = 0;

    private String password;

    private Date dateFrom;

    private Date dateTo;

    private byte balanceMode;

    private BigDecimal limit;

    private int paramGroupId;

    private byte personType;

    private String comment;

    private boolean hidden;

    /**
     * -1 for a super contract, 0 for an independent one, otherwise the id of the parent contract.
     */
    private int superCid;

    private String dependSubList;

    private byte status;

    private Date statusTimeChange;

    private int titlePatternId;

    /**
     * Only meaningful when superCid is positive: 0 makes isDependSub true and 1 makes
     * isIndependSub true; any other value makes both false.
     */
    private byte balanceSubMode;

    public long getGroups()
    {
        return groups;
    }

    public void setGroups(long groups)
    {
        this.groups = groups;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom)
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo(Date dateTo)
    {
        this.dateTo = dateTo;
    }

    public byte getBalanceMode()
    {
        return balanceMode;
    }

    public void setBalanceMode(byte balanceMode)
    {
        this.balanceMode = balanceMode;
    }

    /**
     * Backed by the field limit, which ContractDao maps to the closesumma column.
     */
    public BigDecimal getBalanceLimit()
    {
        return limit;
    }

    public void setBalanceLimit(BigDecimal limit)
    {
        this.limit = limit;
    }

    public int getParamGroupId()
    {
        return paramGroupId;
    }

    public void setParamGroupId(int paramGroupId)
    {
        this.paramGroupId = paramGroupId;
    }

    public byte getPersonType()
    {
        return personType;
    }

    public void setPersonType(byte personType)
    {
        this.personType = personType;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public int getSuperCid()
    {
        return superCid;
    }

    public void setSuperCid(int superCid)
    {
        this.superCid = superCid;
    }

    public String getDependSubList()
    {
        return dependSubList;
    }

    public void setDependSubList(String dependSubList)
    {
        this.dependSubList = dependSubList;
    }

    public byte getStatus()
    {
        return status;
    }

    public void setStatus(byte status)
    {
        this.status = status;
    }

    public Date getStatusTimeChange()
    {
        return statusTimeChange;
    }

    public void setStatusTimeChange(Date statusTimeChange)
    {
        this.statusTimeChange = statusTimeChange;
    }

    public int getTitlePatternId()
    {
        return titlePatternId;
    }

    public void setTitlePatternId(int titlePatternId)
    {
        this.titlePatternId = titlePatternId;
    }

    public byte getBalanceSubMode()
    {
        return balanceSubMode;
    }

    public void setBalanceSubMode(byte balanceSubMode)
    {
        this.balanceSubMode = balanceSubMode;
    }

    public boolean isSuper()
    {
        if (superCid == IS_SUPER)
            return true;
        return false;
    }

    /**
     * True for any positive superCid, whatever balanceSubMode holds; superCid -1 or 0 gives false.
     */
    public boolean isSub()
    {
        if (superCid > IS_INDEPENDENT)
            return true;
        return false;
    }

    /**
     * Example: superCid 42 with balanceSubMode 0 gives true here; the same contract with
     * balanceSubMode 1 gives false here and true in isIndependSub.
     */
    public boolean isDependSub()
    {
        if (superCid > IS_INDEPENDENT && balanceSubMode == 0)
            return true;
        return false;
    }

    public boolean isIndependSub()
    {
        if (superCid > IS_INDEPENDENT && balanceSubMode == 1)
            return true;
        return false;
    }
}
