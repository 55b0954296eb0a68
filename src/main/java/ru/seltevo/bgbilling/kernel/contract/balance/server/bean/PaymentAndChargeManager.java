/*
 * Older DAO for payment and charge type trees that serves whichever table name the constructor
 * gets, such as the two named by the constants. getFromRS maps rows to PaymentType, updateImpl
 * writes changes, list filters by flag, and getTree nests the flat list under a synthetic root
 * through addChild. Unlike ChargeTypeDao, flag here holds editable directly, with no inversion,
 * and there is no payback column.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceBaseType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.AbstractDao;

@Deprecated
public class PaymentAndChargeManager
    extends AbstractDao<PaymentType>
{
    public static final String TYPE_CHARGE_TABLE = "contract_charge_types";

    public static final String TYPE_PAYMENT_TABLE = "contract_payment_types";

    /**
     * tableName decides which type table every query and update here uses.
     */
    public PaymentAndChargeManager( Connection con, String tableName )
    {
        super( con, 0, tableName );
    }

    @Override
    protected void updateImpl( PaymentType item ) throws BGException, SQLException
    {
        PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName
                                                                           + " SET title=?, type=?, flag=?, up=? WHERE id=?" );

        ps.setString( 1, item.getTitle() );
        ps.setInt( 2, item.getType() );
        // Editable is written to flag as is; getFromRS reads any non-zero flag as editable.
        ps.setBoolean( 3, item.getEditable() );
        ps.setInt( 4, item.getParentId() );
        ps.setInt( 5, item.getId() );

        ps.executeUpdate();
        ps.close();
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs ) throws SQLException
    {
        PaymentType payment = new PaymentType();
        payment.setId( rs.getInt( "id" ) );
        payment.setTitle( rs.getString( "title" ) );
        payment.setType( rs.getInt( "type" ) );
        payment.setEditable( ( rs.getInt( "flag" ) != 0 ) );
        payment.setParentId( rs.getInt( "up" ) );
        return payment;
    }

    /**
     * Возвращает список всех типов начислений-оплат.
     * 
     * @param editable
     *            показываются типы начислений-оплат, которые можно редактировать
     * @return список типов начислений-оплат
     * @throws BGException 
     */
    public List<PaymentType> list( int editable ) throws BGException
    {
        List<PaymentType> list;
        // A negative value returns every row; otherwise editable becomes the parameter of the flag
        // condition.
        if( editable < 0 )
            list = list( null, null );
        else
            list = list( "flag=?", null, editable );

        return list;
    }

    /**
     * Возвращает иерархическое дерево типов начислений.
     * 
     * @param editable
     *            показываются типы начислений-оплат, которые можно редактировать
     * @return дерево типа начисления
     * @throws BGException 
     */
    public PaymentTypeItem getTree( int editable ) throws BGException
    {
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        rootItem.setType( 1 );
        rootItem.setEditable( true );

        // Children of the root are the types whose parent id equals the root item's id.
        addChild( rootItem.getId(), rootItem, list( editable ) );

        return rootItem;
    }

    /**
     * The same depth-first nesting as in ChargeTypeDao, but empty branches are always pruned, each
     * checked after its own children have been processed.
     */
    private void addChild( int up, PaymentTypeItem rootItem, List<PaymentType> list )
    {
        PaymentTypeItem ptItem;
        for( PaymentType listItem : list )
        {
            if( up == listItem.getParentId() )
            {
                ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );
                addChild( ptItem.getId(), ptItem, list );
                if( ptItem.isEmpty() && ptItem.getType() == BalanceBaseType.TYPE_BRANCH )
                {
                    rootItem.removeChild( ptItem );
                }
            }
        }
    }
}
