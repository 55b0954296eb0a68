/*
 * Reads and writes contract objects in the object table over the JDBC connection given at
 * construction, turning every row into a ContractObject through getObjectFromRs. Objects are
 * listed per contract, optionally filtered by type, title or an active date window, and can also
 * be listed together with the objects of a parent contract found through contract.scid. Display
 * order comes from the pos column: updateObject sets pos on insert and orderObject swaps pos with
 * a neighbour. The static addObjectParams overloads write an object's typed parameter values as
 * XML rows, and generateTitle builds a title from the type's ${...} name macro. Read methods
 * mostly print errors and return null or what they have so far, while write methods rethrow
 * wrapped errors.
 */
package seltevo.billing.server.contract.object.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 *
 * Работа с объектами договоров.
 */
public class ObjectManager {
    /**
     * Only findObjectList uses this constant; every other query in the class names the table
     * directly.
     */
    private static final String TABLE_NAME = "object";

    /**
     * The connection is shared by every query here and is never closed by this class, so the
     * caller owns its lifetime.
     */
    private Connection con;

    public ObjectManager(Connection con) {
        super();
        this.con = con;
    }

    /**
     * Возвращает объект договора по его идентификатору.
     *
     * @param id
     * @return
     */
    public ContractObject getObject(int id) {
        ContractObject result = null;

        // Any failure is printed and null is returned, so a caller cannot tell a database error
        // from a missing id.
        try {
            String query = "SELECT * FROM object WHERE id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();

            // Only the first row is mapped; a second row with the same id would be ignored.
            if (rs.next()) {
                result = getObjectFromRs(rs);
            }
            rs.close();
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает отфильтрованный список обьектов договора
     * @param searchResult - постраничный поиск
     * @param contractId - ID договора
     * @param objectTypeId - тип обьекта
     * @param objectTitle - имя обьекта
     */
    public void findObjectList( SearchResult<ContractObject> searchResult, int contractId,
            int objectTypeId, String objectTitle ) throws BGException
    {
        // Rows are appended to the list already held by searchResult, which is not cleared first,
        // and the page supplies both the limit and the total count.
        List<ContractObject> list = searchResult.getList();
        Page page = searchResult.getPage();

        try {
            // The ints contractId and objectTypeId are concatenated into the SQL, and
            // SQL_CALC_FOUND_ROWS lets the later foundRows call report the total before the limit.
            StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS * FROM " )
                    .append( TABLE_NAME ).append( " WHERE cid=" ).append( contractId );

            if( objectTypeId > 0 )
                query.append( " AND type_id=" ).append( objectTypeId );

            // The title filter is a database regular expression, not a substring match: "^Port"
            // matches titles that start with Port.
            if( Utils.notBlankString( objectTitle ) )
                query.append(" AND title REGEXP ?");
            // The paging clause from page is appended after the ordering so the slice is taken in
            // pos order.
            query.append( " ORDER BY pos" ).append(page.sqlLimit());

            PreparedStatement ps = con.prepareStatement( query.toString() );

            // This test must match the one that added the placeholder; it is the only placeholder,
            // so it is always index 1.
            if (Utils.notBlankString(objectTitle))
                ps.setString(1, objectTitle);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                list.add(getObjectFromRs(rs));
            }

            rs.close();
            ps.close();

            // The found-rows count is read on the same connection right after the select, because
            // it refers to that connection's last SQL_CALC_FOUND_ROWS query.
            page.setRecordCount( ServerUtils.foundRows( con ) );
        }
        catch( SQLException ex ) {
            throw new BGException( ex );
        }
    }

    /**
     * Возвращает список всех объектов договора.
     *
     * @param cid
     * @return
     */
    public List<ContractObject> getObjectList(int cid) {
        List<ContractObject> result = new ArrayList<ContractObject>();
        try {
            // Unlike getActiveObjectList, this returns objects whatever their dates are.
            String query = "SELECT * FROM object WHERE cid=? ORDER BY pos";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                result.add(getObjectFromRs(rs));
            }
            rs.close();
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает список всех активных объектов договора.
     *
     * @param cid
     * @return
     */
    public List<ContractObject> getActiveObjectList(int cid) {
        List<ContractObject> result = new ArrayList<ContractObject>();
        try {
            // An object is active when date1 is null or not later than now, and date2 is null or
            // later than now; an object whose date2 equals now is already inactive.
            String query = "SELECT * FROM object WHERE cid=? AND ( date1<=NOW() OR date1 IS NULL ) AND ( isNULL(date2) OR date2 > NOW() ) ORDER BY pos";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                result.add(getObjectFromRs(rs));
            }
            rs.close();
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Получение списка объектов договора и его родительского договора.
     *
     * @param cid
     * @param all
     * @return
     */
    public List<ContractObject> getSuperObjectList(int cid, boolean all) {
        List<ContractObject> result = new ArrayList<ContractObject>();
        String query = null;
        // The join adds objects whose cid is the contract's scid, and scid values 0 and -1 are
        // excluded, so a contract with those values gets only its own objects; when all is false,
        // the same active date window as getActiveObjectList is applied.
        if (all)
            query = "SELECT o.* FROM object o, contract c WHERE (o.cid=c.id OR (o.cid=c.scid AND c.scid!=0 AND c.scid!=-1) ) AND c.id=? ORDER BY o.pos";
        else
            query = "SELECT o.* FROM object o, contract c WHERE (o.cid=c.id OR (o.cid=c.scid AND c.scid!=0 AND c.scid!=-1)) AND c.id=? AND (o.date1<=NOW() OR o.date1 IS NULL) AND (isNULL(o.date2) OR o.date2 > NOW()) ORDER BY o.pos";
        try {
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
                result.add( getObjectFromRs( rs ) );

            rs.close();
            ps.close();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Удаление объекта договора.
     *
     * @param id
     */
    public void deleteObject(int id) {
        try {
            //Удаляем объект
            String query = "DELETE FROM object WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e ) {
            throw new RuntimeException( e );
        }
    }
    /**
     * Изменяет позицию объекта в списке объектов договора.
     *
     * @param id
     * @param up
     *            Если true - вверх, если false - вниз.
     */
    public void orderObject(int id, boolean up) {
        try {
            // If the id does not exist, o is null, the resulting NullPointerException is caught
            // below, and nothing is changed.
            ContractObject o = getObject(id);
            String query;
            // Moving up picks the nearest smaller pos in the same contract, and moving down picks
            // the nearest larger one; the object itself is excluded by id.
            if (up)
                query = "SELECT id, pos FROM object WHERE cid=? AND pos<? AND id!=? ORDER BY pos DESC LIMIT 1";
            else
                query = "SELECT id, pos FROM object WHERE cid=? AND pos>? AND id!=? ORDER BY pos ASC LIMIT 1";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, o.getContractId());
            ps.setInt(2, o.getPos());
            ps.setInt(3, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                int contrObjectId = rs.getInt(1);
                int contrObjectPos = rs.getInt(2);

                // Positions are swapped: an object at pos 5 moving up past a neighbour at pos 3
                // gives the neighbour 5 and the object 3. With no neighbour the object is already
                // first or last and nothing is written.
                ps.close();
                ps = con.prepareStatement("UPDATE object SET pos=? WHERE id=?");
                ps.setInt(1, o.getPos());
                ps.setInt(2, contrObjectId);
                ps.executeUpdate();
                // The same prepared update is reused with new parameters for the second half of
                // the swap.
                ps.setInt(1, contrObjectPos);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
            rs.close();
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Добавление или изменение объекта договора.
     *
     * @param o
     */
    public void updateObject(ContractObject o) {
        try {
            String query = null;
            PreparedStatement ps = null;

            // An id of zero or less means a new row; only an insert sets cid and type_id, so an
            // update never changes them, and moveObject changes the contract instead.
            if (o.getId() <= 0) {
                query = "INSERT INTO object (title, date1, date2, cid, type_id) VALUES (?,?,?,?,?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                ps.setInt(4, o.getContractId());
                ps.setInt(5, o.getTypeId());
            }
            else {
                query = "UPDATE object SET title=?, date1=?, date2=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(4, o.getId());
            }

            // Parameters 1 to 3 are shared by both statements; parameters 4 and 5 were bound above
            // according to the branch.
            ps.setString(1, o.getTitle());
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(o.getDate1()));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(o.getDate2()));

            ps.executeUpdate();

            // A new row gets its generated key as id and then pos equal to that id, for example id
            // 42 gets pos 42, and the caller's object is updated in place.
            if (o.getId() <= 0) {
                o.setId(ServerUtils.lastInsertId(ps));
                ps.close();
                ps = con.prepareStatement("UPDATE object SET pos=? WHERE id=?");
                ps.setInt(1, o.getId());
                ps.setInt(2, o.getId());
                ps.executeUpdate();
            }

            ps.close();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Перемещение объекта в другой договор.
     *
     * @param objectId
     * @param cid
     */
    public void moveObject(int objectId, int cid) {
        try {
            String query = "UPDATE object SET cid=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, objectId);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every caller selects all columns of object, so id, cid, title, type_id, date1, date2 and pos
     * are always present here.
     */
    private ContractObject getObjectFromRs(ResultSet rs) throws SQLException {
        ContractObject result = new ContractObject();

        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setTitle(rs.getString("title"));
        result.setTypeId(rs.getInt("type_id"));
        result.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
        result.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
        result.setPos(rs.getInt("pos"));

        return result;
    }

    // Для совместимости
    @Deprecated
    public static void addObjectParams(Connection con, int objectId, Element table, ObjectType objectType) {
        ObjectManager.addObjectParams(con, objectId, table, objectType, 0);
    }

    /**
     * Appends one row element to table for each parameter linked to the object's type, in the
     * order of the type parameter list, and skips links whose parameter is not in paramMap. If the
     * user may read the parameter and it has a value, the value is written as text according to
     * its type; if the user may not read it, the value is replaced by a fixed hidden marker; a
     * readable parameter without a value, or with an unhandled type, gets a row with no value
     * attribute.
     */
    public static void addObjectParams(Connection con, int objectId, Element table, ObjectType objectType, int userId) {
        // All list values, all parameters and all of this object's values are loaded once up
        // front, so the loop below does no per-row queries except the permission check.
        Map<Integer, ListValue> listValuesMap = new ListValueManager(con).getValuesMap();
        Map<Integer, ObjectParam> paramMap = new ParamManager(con).getParamMap();
        List<TypeParam> typeParamList = new TypeParamManager(con).getTypeParamList(objectType.getId());
        Map<Integer, ParamValue> valuesMap = new ParamValueManager(con).getObjectParamMap(objectId);

        for (TypeParam typeParam : typeParamList) {
            ObjectParam objectParam = paramMap.get(typeParam.getParamId());

            if (objectParam == null) continue;

            Element row = XMLUtils.createElement(table, "row");

            row.setAttribute("param_id", String.valueOf(objectParam.getId()));
            row.setAttribute("type_id", String.valueOf(objectParam.getTypeId()));
            row.setAttribute("title", objectParam.getTitle());
            // The history attribute holds one of two fixed strings chosen by isHistory.
            row.setAttribute("history", objectParam.isHistory() ? "loopa" : "loopa_fade");

            ParamValue paramValue = valuesMap.get(objectParam.getId());

            // Read permission is checked per parameter for the given user before any value is
            // shown.
            boolean readable = PermissionChecker.checkReadObjectParameter(objectParam.getId(), userId);

            if (readable) {
                if (paramValue != null) {
                    switch (objectParam.getTypeId()) {
                        // текст
                        case ObjectParam.TYPE_TEXT:
                            row.setAttribute("value", ((TextParamValue) paramValue).getValue());
                            break;
    
                        // список
                        case ObjectParam.TYPE_LIST:
                            // A list value id with no entry in the loaded map is written as "???".
                            ListValue lv = listValuesMap.get(((ListParamValue) paramValue).getValue());
    
                            if (lv != null) {
                                row.setAttribute("value", lv.getTitle());
                            } else {
                                row.setAttribute("value", "???");
                            }
    
                            break;
    
                        // дата
                        case ObjectParam.TYPE_DATE:
                            row.setAttribute("value", TimeUtils.formatDate(((DateParamValue) paramValue).getValue()));
                            break;
    
                        // адрес
                        case ObjectParam.TYPE_ADDRESS:
                            row.setAttribute("value", ((AddressParamValue) paramValue).getAddress());
                            break;
    
                        // флаг
                        case ObjectParam.TYPE_FLAG:
                            row.setAttribute("value", String.valueOf(((FlagParamValue) paramValue).getValue()));
                            break;
                    }
                }
            } else {
                row.setAttribute("value", "<СКРЫТО>");
            }
        }
    }

    /**
     * Добавление параметров объекта в структуру.
     *
     * @param objectId
     * @param table
     * @param objectType
     */
    public static void addObjectParams(Connection con, int objectId, XMLStreamWriter table, ObjectType objectType)
            throws XMLStreamException
    {
        Map<Integer, ListValue> listValuesMap = new ListValueManager(con).getValuesMap();
        // получаем параметры объекта
        Map<Integer, ObjectParam> paramMap = new ParamManager(con).getParamMap();
        List<TypeParam> typeParamList = new TypeParamManager(con).getTypeParamList(objectType.getId());
        Map<Integer, ParamValue> valuesMap = new ParamValueManager(con).getObjectParamMap(objectId);

        for (TypeParam typeParam : typeParamList) {
            ObjectParam objectParam = paramMap.get(typeParam.getParamId());
            if (objectParam == null) continue;

            ParamValue paramValue = valuesMap.get(objectParam.getId());
            if (paramValue != null) {
                table.writeStartElement("row");
                table.writeAttribute("param_id", String.valueOf(objectParam.getId()));
                table.writeAttribute("type_id", String.valueOf(objectParam.getTypeId()));
                table.writeAttribute("title", objectParam.getTitle());

                switch (objectParam.getTypeId()) {
                    // текст
                    case ObjectParam.TYPE_TEXT:
                        table.writeAttribute("value", ((TextParamValue) paramValue).getValue());
                        break;

                    // список
                    case ObjectParam.TYPE_LIST:
                        ListValue lv = listValuesMap.get(((ListParamValue) paramValue).getValue());
                        if (lv != null)
                            table.writeAttribute("value", lv.getTitle());
                        else
                            table.writeAttribute("value", "???");
                        break;

                    // дата
                    case ObjectParam.TYPE_DATE:
                        table.writeAttribute("value", TimeUtils.formatDate(((DateParamValue) paramValue).getValue()));
                        break;

                    // адрес
                    case ObjectParam.TYPE_ADDRESS:
                        table.writeAttribute("value", ((AddressParamValue) paramValue).getAddress());
                        break;

                    // флаг
                    case ObjectParam.TYPE_FLAG:
                        table.writeAttribute("value", String.valueOf(((FlagParamValue) paramValue).getValue()));
                        break;
                }
                // Every row started above is closed here, so the writer stays balanced even when
                // the type matches no case and the row has no value.
                table.writeEndElement();
            }
        }
    }

    /**
     * The object's current title must be non-null, because equals is called on it, and the row is
     * saved only when the generated title differs; an object with id zero or less is inserted by
     * updateObject.
     */
    public void saveTitleByMacros(ContractObject object) throws BGMessageException {
        String newtTitle = generateTitle(object);
        if (!object.getTitle().equals(newtTitle)) {
            object.setTitle(newtTitle);
            updateObject(object);
        }
    }

    /**
     * Throws when the object's type is missing; when the type has a blank name macro, the current
     * title is returned unchanged.
     */
    public String generateTitle(ContractObject object) throws BGMessageException {
        // дефолтное имя
    	String title = object.getTitle();

        ObjectType objectType = new ObjectTypeManager(con).getType(object.getTypeId());
        if (objectType == null) {
            throw new BGMessageException("Не найден тип объекта!");
        }

        String nameMakros = objectType.getNameMakros();
        if (Utils.isBlankString(nameMakros)) return title;

        // A macro is ${name} where name is letters, digits, underscores and colons, for example
        // ${type}-${id} with type title Port and object id 7 gives Port-7.
        Pattern p = Pattern.compile("\\$\\{([\\w:]+)\\}");
        Matcher m = p.matcher(nameMakros);
        StringBuffer sb = new StringBuffer();
        // end marks where the previous match stopped, so the literal text between macros is copied
        // before each replacement.
        int start, end = 0;
        while (m.find()) {
            start = m.start();
            sb.append(nameMakros.substring(end, start));

            sb.append(processMacros(m.group(1), objectType, object));

            end = m.end();
        }

        // Copies the literal text after the last macro, or the whole string when no macro matched.
        sb.append(nameMakros.substring(end, nameMakros.length()));

        title = sb.toString();

        return title;
    }

    /**
     * Returns the replacement for one macro name; unknown names and parameters without a value
     * both give an empty string, and the typed forms carry a parameter id after the colon, for
     * example text:15.
     */
    private String processMacros(String macros, ObjectType objectType, ContractObject object) {
        String result = "";
        ParamValueManager paramValueManager = new ParamValueManager(con);

        if (macros.equals("type")) {
            result = objectType.getTitle();
        } else if (macros.equals("id")) {
            result = String.valueOf(object.getId());
        } else if (macros.startsWith("address:")) {
            AddressParamValue value = paramValueManager.getAddressParamValue(object.getId(), getParamId(macros));
            if (value != null)
                result = value.getAddress();
        } else if (macros.startsWith("date:")) {
            DateParamValue value = paramValueManager.getDateParamValue(object.getId(), getParamId(macros));
            if (value != null)
                result = TimeUtils.formatDate(value.getValue());
        } else if (macros.startsWith("text:")) {
            TextParamValue value = paramValueManager.getTextParamValue(object.getId(), getParamId(macros));
            if (value != null)
                result = value.getValue();
        } else if (macros.startsWith("list:")) {
            ListParamValue value = paramValueManager.getListParamValue(object.getId(), getParamId(macros));
            if (value != null) {
                int id = value.getValue();
                
                // The stored list value is an id, so its title is looked up separately; an unknown
                // id leaves the result empty.
                ListValue listValue = new ListValueManager(con).getValue(id);
                if (listValue != null)
                    result = listValue.getTitle();
            }
        }

        return result;
    }

    /**
     * Extracts the number after the first colon: "text:15" gives 15, while "text:" or a string
     * with no colon gives 0 without parsing.
     */
    private int getParamId(String str) {
        int result = 0;

        int pos = str.indexOf(':');
        // The colon must have text before it and at least one character after it.
        if (pos > 0 && pos < str.length() - 1) {
            result = Utils.parseInt(str.substring(pos + 1), 0);
        }

        return result;
    }
}
