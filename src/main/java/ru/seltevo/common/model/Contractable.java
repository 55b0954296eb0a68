package ru.seltevo.common.model;

/**
 * Интерфейс для получения идентификтора договора.
 */
public interface Contractable
{
    int getContractId();
    void setContractId( int contractId );
}
