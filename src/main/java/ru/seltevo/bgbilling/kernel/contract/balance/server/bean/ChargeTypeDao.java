/*
 * Manages charge types in contract_charge_types, a tree where each row points to its parent
 * through up and has a type of 0 or 1. list builds a filtered, title-sorted query; getTree takes
 * that flat list, and addChild nests it under a synthetic root, optionally pruning empty branches.
 * move re-parents types while refusing to place one under its own descendant. delete refuses types
 * that contract_charge rows still use, and update validates the item before calling updateImpl or
 * inserting. In every read and write here the flag column stores the inverse of editable.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceBaseType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.AbstractIdDao;

public class ChargeTypeDao
    extends AbstractIdDao<ChargeType>
    implements Directory<ChargeType>
{
    public ChargeTypeDao( Connection con )
    {
        super( con, 0, "contract_charge_types" );
    }

    @Override
    public ChargeType get( String name ) throws BGException
    {
        return null;
    }

    /**
     * Null for all three arguments turns off every condition.
     */
    @Override
    public List<ChargeType> list() throws BGException
    {
        return list( (Integer) null, (Integer) null, (Boolean) null );
    }

    /**
     * Возвращает список всех типов начислений. Список сортировается по имени типа.
     * 
     * @param editable
     *            показываются типы начислений, которые можно редактировать
     * @param type
     *            тип записи (категория/начисление)
     * @param isPayback
     *            возврат средств
     * @return список типов начислений
     * @throws BGException 
     */
    public List<ChargeType> list( Integer editable, Integer type, Boolean isPayback ) throws BGException
    {
        // Each filter is added only when its argument is set: null or a negative editable or type
        // means no filter, and the always-true WHERE 1=1 lets every condition start with AND. The
        // editable value is compared with flag as given, and parameters are bound in the same
        // order the conditions were appended.
        StringBuilder query = new StringBuilder();
        query.append( "SELECT * FROM " ).append( tableName ).append( " WHERE 1=1 " );
        int parameterIndex = 1;

        if( editable != null && editable > -1 )
            query.append( " AND flag=?" );
        if( type != null && type > -1 )
            query.append( " AND type=?" );
        if( isPayback != null )
            query.append( " AND payback=?" );

        query.append( " ORDER BY title" );
        try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
        {
            if( editable != null && editable > -1 )
                ps.setInt( parameterIndex++, editable );
            if( type != null && type > -1 )
                ps.setInt( parameterIndex++, type );
            if( isPayback != null )
                ps.setBoolean( parameterIndex, isPayback );

            ResultSet rs = ps.executeQuery();
            return getListFromRS( rs );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Перенос указанного типа начислений в указанную категорию.
     * 
     * @param up
     *            категория, в которую переносятся типы начислений
     * @param idList
     *            список идентификаторов перемещаемых типов начислений
     * @throws BGException 
     */
    public void move( int up, List<Integer> idList ) throws BGException
    {
        // Walks from the target up through its ancestors, collecting each ancestor id in ups, then
        // re-parents each listed id that is not among them. If the target row's type is not
        // TYPE_BRANCH, the method returns without moving anything; if no row has id up, the items
        // go to up 0. Example: target 5 has parent 3, 3 has parent 0, and no row has id 0, so ups
        // = {3, 0}; id 3 is skipped as an ancestor, and id 5 is skipped by id!=?.
        try
        {
            PreparedStatement ps = con.prepareStatement(
                                                         "SELECT up, type FROM " + tableName + " WHERE id=?" );
            // The same statement is reused: first for the target row, then for each ancestor in
            // the loop below.
            ps.setInt( 1, up );

            // сохраняю все родительские типы-категории до корневого (включительно),
            // чтобы не перенести категорию в её же потомка
            HashSet<Integer> ups = new HashSet<Integer>();

            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                if( rs.getInt( 2 ) != BalanceBaseType.TYPE_BRANCH )
                {
                    rs.close();
                    ps.close();
                    return;
                }
                int currentUp = rs.getInt( 1 );
                // Ends only when a parent id has no row of its own.
                while( true )
                {
                    ups.add( currentUp );
                    ps.setInt( 1, currentUp );
                    rs = ps.executeQuery();
                    if( rs.next() )
                        currentUp = rs.getInt( 1 );
                    else
                        break;
                }
                rs.close();
            }
            else
            {
                up = 0;
            }

            rs.close();
            ps.close();
            // Binding up as both the new parent and the excluded id keeps the target from becoming
            // its own parent.
            ps = con.prepareStatement( "UPDATE " + tableName + " SET up=? WHERE id!=? AND id=?" );
            ps.setInt( 1, up );
            ps.setInt( 2, up );

            for( Integer id : idList )
            {
                if( !ups.contains( id ) )
                {
                    ps.setInt( 3, id );
                    ps.executeUpdate();
                }
            }
            ps.close();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Возвращает иерархическое дерево типов начислений.
     * 
     * @param editable
     *            показываются типы начислений, которые можно редактировать
     * @param isPayback
     *            возврат средств
     * @param showEmptyRoot
     *            показать пустую категорию
     * @return дерево типа начисления
     * @throws BGException 
     */
    public PaymentTypeItem getTree( int editable, boolean isPayback, boolean showEmptyRoot ) throws BGException
    {
        // The root is built here and is not a stored row; its children are the types whose parent
        // id equals the root's id. A null type in list keeps both branches and leaf types.
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        rootItem.setType( 1 ); // категория
        rootItem.setEditable( true );
        addChild( rootItem.getId(), rootItem, list( editable, null, isPayback ), showEmptyRoot );
        return rootItem;
    }

    @Override
    public int delete( int id ) throws BGException
    {
        // A single row in contract_charge with this type is enough to block deletion; the message
        // says deletion is forbidden because the type is in use.
        String query = "SELECT * FROM contract_charge WHERE pt= " + id + " LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query );
                        ResultSet rs = ps.executeQuery(); )
        {
            if( rs.next() )
                throw new BGMessageException( "Удаление запрещенно! Данный тип используется." );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }

        return super.delete( id );
    }

    @Override
    public void update( ChargeType item ) throws BGException
    {
        // The parent id must be set and non-negative, and the type must be 0 or 1.
        if( item == null || item.getParentId() == null || item.getParentId() < 0 || item.getType() < 0 || item.getType() > 1 )
            throw new BGIllegalArgumentException();

        try
        {
            // A positive id updates the existing row; otherwise a new row is inserted and its
            // generated key is written back to the item.
            if( item.getId() > 0 )
            {
                updateImpl( item );
            }
            else
            {
                PreparedStatement ps = con.prepareStatement(
                                                             "INSERT INTO " + tableName
                                                                                        + " (title, up, type, flag, payback) VALUES(?,?,?,?,?)",
                                                             PreparedStatement.RETURN_GENERATED_KEYS );

                ps.setString( 1, item.getTitle() );
                ps.setInt( 2, item.getParentId() );
                ps.setInt( 3, item.getType() );
                // Editable is stored inverted, as in updateImpl and getFromRS.
                ps.setBoolean( 4, !item.getEditable() );
                ps.setBoolean( 5, item.isPayback() );
                ps.executeUpdate();
                item.setId( ServerUtils.lastInsertId( ps ) );
                ps.close();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected void updateImpl( ChargeType item ) throws BGException, SQLException
    {
        PreparedStatement ps = con.prepareStatement(
                                                     "UPDATE " + tableName
                                                                                + " SET title=?, type=?, flag=?, up=?, payback=? WHERE id=?" );

        ps.setString( 1, item.getTitle() );
        ps.setInt( 2, item.getType() );
        ps.setBoolean( 3, !item.getEditable() );
        ps.setInt( 4, item.getParentId() );
        ps.setBoolean( 5, item.isPayback() );
        ps.setInt( 6, item.getId() );

        ps.executeUpdate();
        ps.close();
    }

    @Override
    protected ChargeType getFromRS( ResultSet rs ) throws SQLException, BGException
    {
        ChargeType charge = new ChargeType();
        charge.setId( rs.getInt( "id" ) );
        charge.setTitle( rs.getString( "title" ) );
        charge.setType( rs.getInt( "type" ) );
        // Reads the flag back inverted, so a stored false means editable.
        charge.setEditable( !rs.getBoolean( "flag" ) );
        charge.setParentId( rs.getInt( "up" ) );
        charge.setPayback( rs.getBoolean( "payback" ) );
        return charge;
    }

    /**
     * Depth-first build: for each node the whole flat list is scanned for children of up, and each
     * child is recursed into, so the cost grows with the square of the list size. With
     * showEmptyRoot false, the emptiness check on a branch runs only after its own children have
     * been built and pruned.
     */
    protected void addChild( int up, PaymentTypeItem rootItem, List<ChargeType> list, boolean showEmptyRoot )
    {
        PaymentTypeItem ptItem;
        for( ChargeType listItem : list )
        {
            if( up == listItem.getParentId() )
            {
                ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );
                addChild( ptItem.getId(), ptItem, list, showEmptyRoot );

                if( !showEmptyRoot )
                    if( ptItem.isEmpty() && ptItem.getType() == BalanceBaseType.TYPE_BRANCH )
                        rootItem.removeChild( ptItem );
            }
        }
    }
}
