/*
 * Loads one charge by the "id" parameter and writes its date, type id (as "pt"), formatted sum and
 * comment as attributes of a "charge" element. An id that is missing or not positive gives
 * BGIllegalArgumentException, and an id with no matching record gives a BGException naming that
 * id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.common.Utils;

/**
 * Получение информации для карточки расхода.
 * @deprecated
 */
@Deprecated
public class ActionContractCharge extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        if (id <= 0)
            throw new BGIllegalArgumentException();

        Charge charge = new ChargeDao(con).get(id);
        if (charge != null)
        {
            Element chargeEl = createElement(rootNode, "charge");
            chargeEl.setAttribute("date", TimeUtils.formatDate(charge.getDate()));
            chargeEl.setAttribute("pt", String.valueOf(charge.getTypeId()));
            chargeEl.setAttribute("summa", Utils.formatBigDecimalSumm(charge.getSum()));
            chargeEl.setAttribute("comment", charge.getComment());
        }
        else
            throw new BGException("расход id=" + id + " не найден");
    }
}
