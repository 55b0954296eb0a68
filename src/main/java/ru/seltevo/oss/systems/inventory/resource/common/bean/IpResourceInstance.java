package ru.seltevo.oss.systems.inventory.resource.common.bean;

/**
 * Часть ресурса IP-адресов (диапазон или подсеть), знающая код своего ресурса.
 */
public interface IpResourceInstance
{
    /**
     * Код ресурса IP-адресов, из которого выделена часть.
     */
    public int getIpResourceId();

    /**
     * Counterpart of getIpResourceId: it sets the code of the resource the part belongs to.
     */
    public void setIpResourceId( int ipResourceId );
}
