package ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Web menu entry. Besides the id and title it carries per-request flags that are filled only by
 * some queries.
 */
public class WebMenuItem
    extends IdTitle
{
    // по умолчанию
    private boolean _default = false;

    // флаг, что пункт web-меню используется в договоре
    private boolean _selected = false;

    // количество используемых договоров с данным пунктом web-меню
    // используется при получении полного списка web-меню
    private int count = 0;

    public boolean isDefault()
    {
        return _default;
    }

    public void setDefault( boolean _default )
    {
        this._default = _default;
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public void setSelected( boolean selected )
    {
        this._selected = selected;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount( int count )
    {
        this.count = count;
    }
}
