/*
 * Serializable tariff plan list entry: the id and title from IdTitle plus a used flag and filter
 * groups, face and mask values, held with plain getters and setters.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.io.Serializable;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент списка тарифов
 *
 */
public class TariffPlan
    extends IdTitle
    implements Serializable
{
    /**
     * The fields are protected, so subclasses can read and set them without going through the
     * accessors.
     */
    protected boolean used;
    protected long filterGroups;
    protected int filterFace;
    protected String filterMask;

    public boolean isUsed()
    {
        return used;
    }

    public void setUsed( boolean used )
    {
        this.used = used;
    }

    public long getFilterGroups()
    {
        return filterGroups;
    }

    public void setFilterGroups( long filterGroups )
    {
        this.filterGroups = filterGroups;
    }

    public int getFilterFace()
    {
        return filterFace;
    }

    public void setFilterFace( int filterFace )
    {
        this.filterFace = filterFace;
    }

    public String getFilterMask()
    {
        return filterMask;
    }

    public void setFilterMask( String filterMask )
    {
        this.filterMask = filterMask;
    }
}
