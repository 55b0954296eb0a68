/*
 * Reads and writes object types in object_type and their linked module ids in object_type_module
 * over the caller's connection, mapping each type row through getTypeFromRs. Only getType fills a
 * type's module list; getTypeMap and getTypeList return types without it. updateType saves the
 * type row and then replaces all of its module links by deleting them and inserting one row per
 * module id, and deleteType removes the row and its links. Read methods print errors and return an
 * empty or null result.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ObjectTypeManager {
    /**
     * The connection is shared by every query and is never closed here.
     */
    private Connection con;

    private static final String TABLE_NAME = "object_type";
    private static final String TABLE_NAME_MODULE = "object_type_module";

    public ObjectTypeManager(Connection con) {
        super();
        this.con = con;
    }

    /**
     * Получение всех типов по их идентификаторам.
     *
     * @return
     */
    public Map<Integer, ObjectType> getTypeMap() {
        // The map is keyed by type id and built from all rows, hidden ones included.
        Map<Integer, ObjectType> result = new HashMap<Integer, ObjectType>();
        try {
            String query = "SELECT * FROM object_type";

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ObjectType type = getTypeFromRs(rs);
                result.put(type.getId(), type);
            }
            rs.close();
            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public List<ObjectType> getTypeList(boolean onlyVisible) {
        List<ObjectType> result = new ArrayList<ObjectType>();
        try {
            String query = "SELECT * FROM object_type";
            // With onlyVisible set, types whose ishidden flag is non-zero are left out; the list
            // is not ordered by any column.
            if ( onlyVisible ) {
                query += " WHERE ishidden=0";
            }

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getTypeFromRs(rs));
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
     * Получение данных типа.
     *
     * @param id
     * @return
     */
    public ObjectType getType(int id) {
        ObjectType result = null;

        try {
            String query = "SELECT * FROM object_type WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = getTypeFromRs(rs);
            }
            rs.close();
            ps.close();

            // Module ids are loaded only for a found type, so an unknown id returns null with no
            // second query.
            if (result != null) {
                List<Integer> moduleList = new ArrayList<Integer>();

                query = "SELECT mid FROM object_type_module WHERE type_id=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, id);
                rs = ps.executeQuery();

                while (rs.next()) {
                    moduleList.add(rs.getInt(1));
                }

                rs.close();
                ps.close();

                result.setModuleList(moduleList);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Добавление или изменение типа объекта.
     *
     * @param type
     */
    public void updateType(ObjectType type) {
        try {
            String query = null;
            PreparedStatement ps = null;

            // An id of zero or less means a new type, whose generated key is written back into the
            // passed object.
            if (type.getId() <= 0) {
                query = "INSERT INTO object_type (title, name_macros, comment, ishidden) VALUES (?, ?, ?, ?)";
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            } else {
                query = "UPDATE object_type SET title=?, name_macros=?, comment=?, ishidden=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(5, type.getId());
            }

            ps.setString(1, type.getTitle());
            ps.setString(2, type.getNameMakros());
            ps.setString(3, type.getComment());
            ps.setBoolean(4, type.isHidden());

            ps.executeUpdate();

            if (type.getId() <= 0) {
                type.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();

            // The old links are removed before the new ones are inserted, and this runs after the
            // id is assigned, so a new type gets links under its new id; an empty list leaves the
            // type with no modules.
            deleteTypeModules(type.getId());

            query = "INSERT INTO object_type_module (type_id, mid) VALUES (?, ?)";
            ps = con.prepareStatement(query);
            // The type id is bound once, and only the module id changes for each inserted row.
            ps.setInt(1, type.getId());

            // Assumes getModuleList is not null. A null list would throw here after the type row
            // has already been saved, and the exception is passed on to the caller.
            for (Integer mid : type.getModuleList()) {
                ps.setInt(2, mid);
                ps.executeUpdate();
            }

            ps.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Удаление типа.
     *
     * @param id
     */
    public void deleteType(int id) {
        // The type row is deleted first, so if that fails the links are kept; any error is printed
        // and not rethrown.
        try {
            //Удаляем тип
            String query = "DELETE FROM object_type WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

            deleteTypeModules(id);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Удаление модулей типа.
     *
     * @param id
     * @throws SQLException
     */
    private void deleteTypeModules(int id) throws SQLException {
        //Удаляем модули типа
        String query = "DELETE FROM object_type_module WHERE type_id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Maps only the object_type columns; the module list stays unset unless getType fills it.
     */
    private ObjectType getTypeFromRs(ResultSet rs) throws SQLException {
        ObjectType result = new ObjectType();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setNameMakros(rs.getString("name_macros"));
        result.setComment(rs.getString("comment"));
        result.setHidden(rs.getBoolean("ishidden"));
        return result;
    }
}
