package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class ContractParameterGroupManager {	
	public static final String TABLE_CONTRACT_PARAMETER_GROUP = "contract_parameter_group";	
	protected Connection con = null;
	protected DefaultServerSetup setup = null;	
	public ContractParameterGroupManager(Connection connection){
		con = connection;
	}
	public ContractParameterGroupManager(Connection connection, DefaultServerSetup setup){
		this.con = connection;
        this.setup = setup;
	}
	
	/**
	 * All rows of the group are removed. Any exception is printed and then rethrown unchecked
	 * to the caller.
	 */
	public void deleteAllParameterInGroup(int groupId){
		try{	
			PreparedStatement ps = null;
			StringBuilder query = new StringBuilder("DELETE FROM ");
			query.append(TABLE_CONTRACT_PARAMETER_GROUP);
			query.append(" WHERE gid=?");
			
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, groupId);
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception ex){
        	ex.printStackTrace();
        	throw new RuntimeException(ex);
        }
	}
	
	/**
	 * The group id is bound once and reused for every row, because only the pid parameter changes
	 * in the loop. An empty list inserts nothing. A pid listed twice is inserted twice. Errors are
	 * printed and then rethrown unchecked; rows inserted before the error remain.
	 */
	public void addParameterInGroup(int groupId, List<Integer> pids){
		try{
			PreparedStatement ps = null;
			StringBuilder query = new StringBuilder("INSERT INTO ");
			query.append(TABLE_CONTRACT_PARAMETER_GROUP);
			query.append(" SET gid=?, pid=?");
			
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, groupId);
			
			for(Integer pid : pids){
				ps.setInt(2, pid);
				ps.executeUpdate();
			}
			
			ps.close();
		}
		catch(Exception ex){
	    	ex.printStackTrace();
	    	throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * The result is a set, so duplicate pid rows for the group collapse into one entry. A group
	 * with no rows gives an empty set, not null.
	 */
	public Set<Integer> getParameterSetInGroup(int groupId) throws BGException{
		Set<Integer> parameterSet = new HashSet<Integer>();

	    try {
	    	StringBuilder query = new StringBuilder("SELECT pid FROM ").append(TABLE_CONTRACT_PARAMETER_GROUP)
	    			.append(" WHERE gid=").append(groupId);
	    	
	    	Statement st = con.createStatement();
	    	ResultSet rs = st.executeQuery(query.toString());
	    	
	    	while(rs.next()){
		        parameterSet.add( new Integer(rs.getInt(1)) );
			}

	    	rs.close();
			st.close();
		}catch (SQLException ex) {
			throw new BGException(ex);
		}

		return parameterSet;
	}
}
