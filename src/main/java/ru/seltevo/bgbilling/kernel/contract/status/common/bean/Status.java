/*
 * Contract status as a number and title pair, built either empty or from both values.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Статус контракта (номер и название).
 */
public class Status
    extends IdTitle
{

    public Status()
    {
    }

    public Status( int id, String title )
    {
        super( id, title );
    }
}
