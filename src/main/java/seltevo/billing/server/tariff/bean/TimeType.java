package seltevo.billing.server.tariff.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип времени (таблица time_type): название и описание периодов в формате {@link TimeLimitSet}.
 */
public class TimeType
    extends IdTitle
{
    /**
     * Описание периодов, например "01.01.2024-31.12.2024>..." или только ограничения времени.
     */
    private String data;

    /**
     * Returned as stored, without parsing or checks. It is null when the column is null.
     */
    public String getData()
    {
        return data;
    }

    public void setData( String data )
    {
        this.data = data;
    }
}
