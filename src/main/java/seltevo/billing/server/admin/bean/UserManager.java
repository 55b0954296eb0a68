/*
 * Reads and writes rows of the user table over one JDBC connection supplied by the caller, turning
 * each full row into a User through loadUserFromRS so every lookup fills the same fields. Each
 * method prepares its own statement and closes it before returning. None of them commits, closes
 * the connection or rethrows: on an SQL failure the stack trace is printed and the method returns
 * its starting value, which is null, an empty or partly filled collection, or false.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.ListItem;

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
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@Deprecated
public class UserManager {
    /**
     * Shared by every method and owned by the caller, which has to commit and close it because
     * nothing here does either.
     */
    private Connection con;
    public UserManager( Connection con ) {
        this.con = con;
    }
    
    public User getUserByLogin( String login ) {
        User result = null;
        
        try {
            // LIMIT 1 keeps only one row if several users share a login; with no ORDER BY, which
            // row that is is not specified.
            String query = "SELECT * FROM user WHERE login=? LIMIT 1";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, login );
            ResultSet rs = ps.executeQuery();
            // With no matching row, result stays null, which is also what callers get when the
            // query throws.
            if( rs.next() ) {
                loadUserFromRS( result = new User(), rs );
            }
            rs.close();
            ps.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public User getUserById( int id ) {
        User result = null;
        try {
            String query = "SELECT * FROM user WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            if( rs.next() ) {
                result = new User();
                loadUserFromRS( result, rs );
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * @deprecated use {@link #getUserById(int)}
     */
    @Deprecated
    public User getUserByID( int id ) {
    	return getUserById( id );
    }
    
    /**
     * Keys every stored user by id and then adds two entries that have no row in the table, with
     * ids 0 and -1. Because they are put after the loop, they replace any stored rows that happen
     * to use those ids. If the query throws, neither entry is added and the map holds only the
     * rows read before the failure.
     */
    public Map<Integer, User> getUsersMap() {
        Map<Integer, User> result = new HashMap<Integer, User>();
        
        try {
            User user = null;
            String query = "SELECT * FROM user";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                loadUserFromRS( user = new User(), rs );
                result.put( new Integer( user.getId() ), user );
            }
            rs.close();
            ps.close();
            
            //добавить пользователя для системы
            user = new User();
            user.setName( "Сервер" );
            user.setTitle( "Сервер" );
            // Only name, title and id are set on this system entry; login, email and the other
            // fields stay unset.
            user.setId( 0 );
            result.put( new Integer( user.getId() ), user );
            
            user = new User();
            user.setName( "Пользователь" );
            user.setTitle( "Пользователь" );
            // Second placeholder entry, again with only name, title and id set.
            user.setId( -1 );
            result.put( new Integer( user.getId() ), user );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Fills the caller's SearchResult in place: matching users are appended to its list, one page
     * at a time when paging is asked for, and the page then processes the found-rows count. A null
     * searchResult is ignored.
     */
    public void findSearchResult( SearchResult<User> searchResult ) {
        if( searchResult == null ) return;
        
        Page page = searchResult.getPage();
        List<User> list = searchResult.getList();
        Object nameAttr = searchResult.getAttribute( "name" );
        String filterName = nameAttr != null ? nameAttr.toString() : null;
        // A missing name filter becomes the empty string, which gives the pattern '%%' and matches
        // every non-null name.
        if( filterName == null )
            filterName = "";
        Object statusAttr = searchResult.getAttribute( "status" );
        String filterStatus = statusAttr != null ? statusAttr.toString() : null;
        
        try {
            // номер параметра в PreparedStatement
            int index = 1;
            ResultSet resultSet = null;
            PreparedStatement ps = null;
            StringBuilder query = new StringBuilder();
            // SQL_CALC_FOUND_ROWS is a MySQL modifier that keeps the count of matches ignoring
            // LIMIT for a later FOUND_ROWS() call on the same connection, and processFoundRows
            // receives this connection after the rows are read.
            query.append( "SELECT SQL_CALC_FOUND_ROWS * FROM user WHERE name LIKE ?" );
            
            // A status of "-1" means no status filter. The same test is repeated at the bind step
            // so that the placeholder numbers match the SQL text.
            if( filterStatus != null && !filterStatus.equals( "-1" ) )
            	query.append( " AND status=?" );
            
            query.append( " ORDER BY name" );
            // Paging applies only when there is a page with a positive size; otherwise all matches
            // are returned.
            if( page != null && page.getPageSize() > 0 ) {
                query.append( " LIMIT ?, ?" );
            }
            
            ps = con.prepareStatement( query.toString() );
            // index is the next placeholder number. With a status filter and paging, name is 1,
            // status 2, offset 3 and size 4; without a status filter, offset and size become 2 and
            // 3.
            ps.setString( index++, new StringBuilder("%").append(filterName).append("%").toString() );
            if( filterStatus != null && !filterStatus.equals( "-1" ) )
                ps.setInt( index++, Integer.valueOf(filterStatus) );
            if( page != null && page.getPageSize() > 0 ) {
                // MySQL LIMIT takes the offset first and the row count second.
                ps.setInt( index++, page.getPageFirstRecordNumber() );
                ps.setInt( index++, page.getPageSize() );
            }
            resultSet = ps.executeQuery();
            while( resultSet.next() ) {
                User user = new User();
                loadUserFromRS( user, resultSet );
                list.add( user );
            }
            resultSet.close();
            ps.close();
            if( page != null )
                page.processFoundRows( con );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Every user sorted by name; empty if the query fails.
     */
    public List<User> getUserList() {
        List<User> result = new ArrayList<User>();
        
        try {
            String query = "SELECT * FROM user ORDER BY name";
            
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                User user = new User();
                loadUserFromRS( user, rs );
                result.add( user );
            }
            rs.close();
            ps.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Returns id and name pairs. A null userIds lists every user. Otherwise the IN list always
     * starts with 0 so that an empty list still gives valid SQL: ids [3, 7] produce "WHERE id IN (
     * 0, 3, 7 )", and [] produces "IN ( 0 )".
     */
    public List<ListItem> getUserList(List<Integer> userIds) {
    	List<ListItem> result = new ArrayList<ListItem>();
    	try {
    		StringBuilder query = new StringBuilder();
    		query.append("SELECT id, name FROM user ");
    		if( userIds != null ) {
    			query.append("WHERE id IN ( 0");    			
    			for(Integer id : userIds) {
    				query.append(", ");
    				query.append(id);
    			}
    			query.append(" ) ");
    		}
    		query.append("ORDER BY name");

    		Statement st = con.createStatement();
    		ResultSet rs = st.executeQuery( query.toString() );
    		while( rs.next() ) {
                ListItem li = new ListItem( rs.getString( "name" ) );
                // ListItem is built from the name alone, so the id is carried as its "id"
                // attribute.
                li.setAttribute( "id", rs.getInt( "id" ) );
                result.add(li);
    		}
    		rs.close();
    		st.close();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * An id with no row deletes nothing, and failures are only printed.
     */
    public void deleteUser( int id ) {
        try {
            String query = "DELETE FROM user WHERE id=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, id );
            ps.executeUpdate();
            ps.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * A positive id updates that row; zero or a negative id inserts a new row whose dt is set by
     * the database's now(). In both cases the id is written back into user, so after an insert the
     * caller reads the generated key from the object.
     */
    public void updateUser( int id, User user ) {
        try {
            String query = null;
            PreparedStatement ps = null;
            if( id > 0 ) {
                query = "UPDATE user SET login=?, name=?, email=?, descr=?, pswd=?, laf=?, status=?, cgr=?, cgr_mode=?, pids=?, contract_pid=?, contract_cid=?, config=? WHERE id=?";
                ps = con.prepareStatement( query );
                // In the UPDATE the id is placeholder 14, after the 13 column values bound below.
                ps.setInt( 14, id );
            } else {
                query = "INSERT INTO user ( login, name, email, descr, pswd, laf, dt, status, cgr, cgr_mode, pids, contract_pid, contract_cid, config ) VALUES ( ?, ?, ?, ?, ?, ?, now(), ?, ?, ?, ?, ?, ?, ? )";
                // Asks the driver to keep the generated key, which ServerUtils.lastInsertId reads
                // from ps after executeUpdate.
                ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS );
            }
                
            // Placeholders 1 to 13 follow the same column order in both statements; dt is the
            // literal now() in the INSERT, so it does not shift the numbering.
            ps.setString( 1, user.getLogin() );
            ps.setString( 2, user.getName() );
            ps.setString( 3, user.getEmail() );
            ps.setString( 4, user.getDescription() );
            ps.setString( 5, user.getPassword() );
            ps.setString( 6, user.getLaf() );
            ps.setInt( 7, user.getStatus() );
            ps.setLong( 8, user.getContractGroups() );
            ps.setInt( 9, user.getContractGroupsMode() );
            // The pids list is stored as a single string, which loadUserFromRS parses back with
            // Utils.toIntegerList.
            ps.setString( 10, Utils.toString( user.getPermittedContractPids() ) );
            ps.setInt( 11, user.getContractPid() );
            ps.setInt( 12, user.getContractCid() );
            ps.setString( 13, user.getConfig() );
            ps.executeUpdate();
            // If executeUpdate throws, this step is skipped and the id on user is left as it was.
            if (id > 0)
            	user.setId( id );
            else
            	user.setId( ServerUtils.lastInsertId( ps ) );
            ps.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true when the login is free, meaning no row has it. Returns false when the login is
     * taken and also when the query fails.
     */
    public boolean checkLogin( String login ) {
        boolean result = false;
        
        try {
            String query = "SELECT COUNT(*) FROM user WHERE login=?";
            PreparedStatement ps = con.prepareStatement( query );
            ps.setString( 1, login );
            ResultSet rs = ps.executeQuery();
            if( rs.next() ) {
                result = rs.getInt( 1 ) > 0 ? false : true;
            }
            rs.close();
            ps.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * @param user - обновляемый объект
     * @param rs
     * @throws SQLException
     */
    private void loadUserFromRS( User user, ResultSet rs ) throws SQLException {
    	// Reads columns by name, so the query must select all of them. getUserList(List) selects
    	// only id and name and builds ListItems instead of calling this method.
    	user.setId( rs.getInt("id") );
    	user.setLogin( rs.getString("login") );
    	user.setName( rs.getString("name") );
    	user.setEmail( rs.getString("email") );
    	user.setDescription( rs.getString("descr") );
    	user.setPassword( rs.getString("pswd") );
    	user.setStatus( rs.getInt("status") );
    	user.setContractGroups( rs.getLong("cgr") );
    	user.setContractGroupsMode( rs.getInt("cgr_mode") );
    	user.setPermittedContractPids( Utils.toIntegerList( rs.getString("pids") ) );
    	user.setDate( TimeUtils.convertTimestampToCalendar(rs.getTimestamp("dt")) );
    	user.setContractPid( rs.getInt("contract_pid") );
    	user.setContractCid(rs.getInt("contract_cid"));
    	// The title is built from other fields rather than read from a column: login "admin" with
    	// name "Admin" gives "admin [ Admin ]". String.valueOf turns a null login into "null".
    	user.setTitle( new StringBuilder( String.valueOf( user.getLogin() ) ).append( " [ " ).append( user.getName() ).append( " ]" ).toString() );
    	user.setConfig( rs.getString( "config" ) );
    }
    
}
