/*
 * Tree-list entry for a tariff label: the id and title from IdTitle plus a parent id, a count of
 * linked tariffs and a selected flag, each exposed as an XML attribute.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import javax.xml.bind.annotation.XmlAttribute;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент древовидного списка тегов тарифов.
 *
 */
public class TariffLabelItem
    extends IdTitle
{    
    private int parentId = -1;
    private int tariffLinkCount = 0;
    private boolean selected = false;
    
    @XmlAttribute
    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    @XmlAttribute
    public int getTariffLinkCount()
    {
        return tariffLinkCount;
    }

    public void setTariffLinkCount( int tariffLinkCount )
    {
        this.tariffLinkCount = tariffLinkCount;
    }

    /**
     * Read by TariffLabelTreeCellRenderer to tick or clear the checkbox of the tree node holding
     * this item.
     */
    @XmlAttribute
    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }
}
