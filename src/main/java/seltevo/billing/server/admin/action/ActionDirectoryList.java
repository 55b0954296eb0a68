/*
 * Returns charge types or payment types as a flat id/title list for the directory named by the dir
 * parameter. The "unedit_" variants call the DAOs' argument-taking list overloads instead of the
 * plain ones. An unrecognised or missing dir leaves the list element empty rather than raising an
 * error.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.common.model.IdTitle;

/**
 * Получить список значений для справочника
 *
 * Используется в настройках договора
 */
 
@Deprecated
public class ActionDirectoryList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String dir = getParameter( "dir", "" );

        Element list = createElement( rootNode, "list" );

        List<IdTitle> selectList = new ArrayList<>();

        switch( dir )
        {
            case "contract_charge_types":
                selectList.addAll( new ChargeTypeDao( con ).list() );
                break;

            case "contract_payment_types":
                selectList.addAll( new PaymentTypeDao( con ).list() );
                break;

            // The literal arguments go to the DAO overloads unchanged, and their meaning is
            // defined by ChargeTypeDao and PaymentTypeDao.
            case "unedit_contract_charge_types":
                selectList.addAll( new ChargeTypeDao( con ).list( 1, 0, false ) );
                break;

            case "unedit_contract_payment_types":
                selectList.addAll( new PaymentTypeDao( con ).list( 1, 0 ) );
                break;
        }

        for( IdTitle entry : selectList )
        {
            addListItem( list, entry.getId(), entry.getTitle() );
        }
    }
}
