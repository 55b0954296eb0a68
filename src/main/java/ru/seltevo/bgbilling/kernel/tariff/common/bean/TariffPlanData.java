/*
 * Tariff data for the tariff form: the id and title from IdTitle plus child, active and total
 * counts, with plain accessors.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 *
 * Данные о тарифе для отображения на форме тарифа
 *
 */
public class TariffPlanData
    extends IdTitle
{
    /**
     * Число детей
     */
    private int countChild = 0;
    
    /**
     * Активные тарифы
     */
    private int countActive = 0;
    
    /**
     * Всего тарифов
     */
    private int countAll = 0;

    /**
     * All three counts start at 0, so a count that is never set reads as zero.
     */
    public int getCountChild()
    {
        return countChild;
    }

    public void setCountChild( int countChild )
    {
        this.countChild = countChild;
    }

    public int getCountActive()
    {
        return countActive;
    }

    public void setCountActive( int countActive )
    {
        this.countActive = countActive;
    }

    public int getCountAll()
    {
        return countAll;
    }

    public void setCountAll( int countAll )
    {
        this.countAll = countAll;
    }

}
