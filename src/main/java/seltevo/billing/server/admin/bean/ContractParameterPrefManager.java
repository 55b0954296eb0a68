/*
 * Reads and writes rows of contract_parameters_pref, the table of contract parameter settings,
 * through the JDBC connection passed to the constructor. Each row holds an id, a type (pt), a sort
 * position, a title, a script and a flags byte whose bits 0x1, 0x2 and 0x4 mean history, write and
 * read. setContractParameterPrefData and getParameterList unpack that byte, and
 * updateContractParameterPref packs it. Every list-returning method orders by sort, and moveParam
 * changes the order by swapping sort values with the nearest neighbour. A successful save also
 * resets ContractParameterManager's parameters history map.
 */
package seltevo.billing.server.admin.bean;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

public class ContractParameterPrefManager {
	
	/**
	 * Every method uses this connection and none of them closes it, so the caller owns its
	 * lifetime.
	 */
	protected Connection con = null;
	protected DefaultServerSetup setup = null;	
	
	public ContractParameterPrefManager(Connection connection){
		con = connection;		
	}
	
	public ContractParameterPrefManager(Connection connection, DefaultServerSetup setup){
		this.con = connection;
        this.setup = setup;
	}
	
	/**
	 * возвращает список параметров и их настроек (при type > 0 - только параметры этого типа)
	 */
	public List<ContractParameterPref> getContractParameterPrefList(int type){
		List<ContractParameterPref> list = new ArrayList<ContractParameterPref>();
		try{
			ResultSet rs = null;
			StringBuilder query = new StringBuilder("SELECT * FROM ").append("contract_parameters_pref");
			// A type of zero or below adds no filter, so all types are listed. For example, type 3
			// builds "SELECT * FROM contract_parameters_pref WHERE pt=3 ORDER BY sort".
			if(type > 0){
				query.append(" WHERE pt=").append(type);
			}
			query.append(" ORDER BY sort");	
			
			Statement st = con.createStatement();
			rs = st.executeQuery(query.toString());
			
			while(rs.next()){
				ContractParameterPref pref = new ContractParameterPref();
				setContractParameterPrefData(rs, pref);
				list.add(pref);
			}
			
			rs.close();
			st.close();
		}catch(Exception ex){
			// Errors are only printed, so the caller gets the rows collected before the failure,
			// possibly none, and cannot tell that apart from an empty table.
			ex.printStackTrace();
		}
		return list;
	}
	
	/**
	 * возвращает данные для конкретного  доп. параметра
	 * @param id id параметра
	 * @return настройки параметра
	 */
	public ContractParameterPref getContractParameterPref(int id){
		ContractParameterPref result = null;
		try{						
			ResultSet rs = null;
			PreparedStatement ps = null;
			StringBuilder query = new StringBuilder();
			query.append("SELECT * FROM ");
			query.append("contract_parameters_pref");
			query.append(" WHERE id=?");
			
			ps = con.prepareStatement(query.toString());
			ps.setInt(1, id);
			rs = ps.executeQuery();
			
			// result stays null when no row matches the id or the query fails; if several rows
			// matched, the last one read would be kept.
			while(rs.next()){
				result = new ContractParameterPref();
				setContractParameterPrefData(rs, result);
			}
			
			rs.close();
			ps.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Сохраняет новые или обновленные данные о доп. параметре
	 * @param pref
	 */
	public void updateContractParameterPref(ContractParameterPref pref){
		try{								
			ResultSet rs = null;
			String query = null;
			PreparedStatement ps = null;
			// Packs the three booleans into one byte. For example, history and read set with write
			// unset gives 0x1 | 0x4 = 5.
			int flags = pref.isHistory() ? 0x1 : 0;
			flags |= pref.isWrite() ? 0x2 : 0;
			flags |= pref.isRead() ? 0x4 : 0;	
			
			//если новый - вычисляем порядковый номер и добавляем, иначе просто обновляем данные
			if(pref.getId() <= 0){
				// The new parameter goes after all others: the maximum sort is 7, so it gets 8,
				// and an empty table gives 1. This replaces any sort value the caller set.
				query = "SELECT if( isnull( max(sort) ), 1, max(sort) + 1 ) FROM contract_parameters_pref";
				ps = con.prepareStatement(query);
				rs = ps.executeQuery();
				if(rs.next())
					pref.setSort(rs.getInt(1));
				ps.close();
				query = "INSERT INTO contract_parameters_pref SET title=?, sort=?, script=?, pt=?, flags=?";
				// The second argument 1 is the value of Statement.RETURN_GENERATED_KEYS, so the
				// generated id can be read after the insert.
				ps = con.prepareStatement(query, 1);
				// The type is written only on insert, and an update leaves pt unchanged. The
				// indexes differ between the two statements: the insert binds flags at 5, and the
				// update binds flags at 4 and the id at 5.
				ps.setInt(4, pref.getType());
				ps.setByte(5, (byte) flags);
			}
			else{			
				// The update writes pref's sort as given, so the caller must carry the current
				// sort or the parameter's position changes.
				query = "UPDATE contract_parameters_pref SET title=?, sort=?, script=?, flags=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setByte(4, (byte) flags);
				ps.setInt(5, pref.getId());
			}
	
			// Parameters 1 to 3 are the same in both statements, so they are bound after the
			// branch.
			ps.setString(1, pref.getTitle());
			ps.setInt(2, pref.getSort());
			ps.setString(3, pref.getScript());
			ps.executeUpdate();			
			
			// The id is still zero or below only on the insert path, and the generated key then
			// becomes the new id.
			if(pref.getId() <= 0)
				pref.setId(ServerUtils.lastInsertId(ps));			
			
			ps.close();
			
			// This runs only after the statement succeeds. On any exception it is skipped, and the
			// exception is printed and rethrown unchecked.
			ContractParameterManager.resetParametersHistoryMap();
		}
		catch(Exception ex){
	    	ex.printStackTrace();
	    	throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * удаляет доп. параметр из списка
	 * @param id id параметра
	 */	
	public void deleteContractParameterPref(int id) throws BGException{
		try{	
			// An unknown id deletes nothing and raises no error. Other rows keep their sort
			// values, so gaps can appear, and moveParam copes with them because it looks for the
			// nearest larger or smaller sort.
			String query = "DELETE FROM contract_parameters_pref WHERE id=?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();	
		}
		catch(SQLException e){
			throw new BGException(e);
		}
	}
	
	/**
	 * Возвращает список доп. параметров с заданным ID.
	 * <p>Список может быть ограничен указанным множеством значений <code>ids</code>.</p>
	 * @param ids множество ID допараметров
	 * @return список доп. параметров
	 */
	public List<ContractParameterPref> getParameterList(Set<Integer> ids) throws BGException{
		List<ContractParameterPref> list = new ArrayList<ContractParameterPref>();
		
		try{
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT id, pt, title, flags FROM contract_parameters_pref ORDER BY sort");
			
			while(rs.next()){
				ContractParameterPref parameter = new ContractParameterPref();
				parameter.setId(rs.getInt(1));
				
				// A null set returns every parameter, and an empty set returns none. Filtering
				// happens here in Java after each row is read, and sort and script are not filled
				// in.
				if(ids != null && !ids.contains(parameter.getId()))
					continue;
				
				parameter.setType(rs.getInt(2));
				parameter.setTitle(rs.getString(3));
				
				// Uses the same bit layout that updateContractParameterPref writes. For example, 6
				// gives write and read true and history false.
				byte f = rs.getByte(4);
				parameter.setHistory((f&0x1) > 0 ? true : false);
				parameter.setWrite((f&0x2) > 0 ? true : false);
				parameter.setRead((f&0x4) > 0 ? true : false);
				
				list.add(parameter);
			}
		
			rs.close();
			st.close();
		}catch(SQLException ex){
			throw new BGException(ex);
		}
		
		return list;
	}
	
	/**
	 * Меняет порядковый номер параметра
	 * @param id id параметра
	 * @param where куда меняется порядок - вверх или вниз
	 */	
	public void moveParam(int id, int where) throws BGException{
		try{
			int currentId = id;
			int currentPos = 0;
			// If the id is unknown, currentPos stays 0.
			String query = "SELECT sort FROM contract_parameters_pref WHERE id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				currentPos = rs.getInt(1);
			ps.close();
			
			int anotherId = 0;
			int anotherPos = 0;
						
			// A where of 1 picks the nearest larger sort, which moves the parameter later in lists
			// ordered by sort. Any other value picks the nearest smaller sort.
			if(where == 1){
				query = "SELECT id, sort FROM contract_parameters_pref WHERE sort>? AND id!=? ORDER BY sort LIMIT 1";
			}
			else{
				query = "SELECT id, sort FROM contract_parameters_pref WHERE sort<? AND id!=? ORDER BY sort DESC LIMIT 1";
			}
			
			ps = con.prepareStatement(query);
			ps.setInt(1, currentPos);
			ps.setInt(2, id);
			rs = ps.executeQuery();
			
			if(rs.next()){
				anotherId = rs.getInt(1);
				anotherPos = rs.getInt(2);
			}
			
			rs.close();
			ps.close();
				
			// At either end of the order no neighbour is found, both values stay 0, and nothing
			// changes. A neighbour whose sort is 0 is not swapped either.
			if( anotherId != 0 && anotherPos != 0 ){
				query = "UPDATE contract_parameters_pref SET sort=? WHERE id=?";
				ps = con.prepareStatement(query);
				// Swaps the two positions. For example, the current row at sort 4 and neighbour id
				// 9 at sort 6 become 6 and 4; the statement is reused with new bindings for the
				// second row.
				ps.setInt(1, anotherPos);
				ps.setInt(2, currentId);
				ps.executeUpdate();
				
				ps.setInt(1, currentPos);
				ps.setInt(2, anotherId);
				ps.executeUpdate();
				
				ps.close();
			}			
		}catch(SQLException e){
			throw new BGException(e);
		}
	}
	
	/**
	 * Возвращает список доп. параметров определенного типа
	 * @param type Тип доп. параметров
	 * @return список доп. параметров
	 * @throws BGException
	 */
	public List<IdTitle> getParamList(int type) throws BGException {
		List<IdTitle> paramList = new ArrayList<IdTitle>();
		
		try{
			ResultSet rs = null;
			// An unknown type gives an empty list, and zero or negative types are not treated
			// specially here.
			String query = "SELECT id, title FROM contract_parameters_pref WHERE pt=? ORDER BY sort";
	
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, type);
			rs = ps.executeQuery();
			
			while(rs.next()){
				paramList.add(new IdTitle(rs.getInt("id"), rs.getString("title")));
			}
			
			rs.close();
			ps.close();
		}catch (SQLException e) {
			throw new BGException(e);
		}
		
		return paramList;
	}
	
	/**
	 * Возвращает все доп. параметры сгруппированные по типам
	 * @return мап со списком доп. параметров для каждого типа
	 * @throws BGException
	 */
	public Map<Integer, List<IdTitle>> getParamMapByType() throws BGException{
		// LinkedHashMap keeps the types in the order of their first parameter by sort, and each
		// type's list is also in sort order.
		Map<Integer, List<IdTitle>> paramMap = new LinkedHashMap<Integer, List<IdTitle>>();
		
		try{
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("SELECT id, pt, title FROM contract_parameters_pref ORDER BY sort");
			
			while( rs.next() ){
				int pt = rs.getInt(2);

				List<IdTitle> parameters = paramMap.get(pt);
				if(parameters == null){
					parameters = new ArrayList<IdTitle>();
					paramMap.put(pt, parameters);
				}
				
				parameters.add( new IdTitle( rs.getInt(1), rs.getString(3) ) );
			}
			
			rs.close();
			st.close();		
		}catch (SQLException e) {
			throw new BGException(e);
		}
		
		return paramMap;
	}

	public Map<Integer, Integer> getParamTypeMap() throws BGException {
		 // Maps every parameter id to its type. Because it is a HashMap, the iteration order is
		 // not by sort.
		 Map<Integer, Integer> result = new HashMap<Integer, Integer>();

	    try {
	      StringBuffer query = new StringBuffer();
	      query.append("SELECT id, pt FROM ").append("contract_parameters_pref");
	    
	      Statement st = con.createStatement();
	      ResultSet rs = st.executeQuery(query.toString());
	      while(rs.next()) {
	    	  result.put( rs.getInt( 1 ), rs.getInt( 2 ) );
	      }
	      rs.close();
	      st.close();
	    } catch(SQLException ex) {
	      throw new BGException(ex);
	    }
	    
	    return result;
	 }
	/**
	 * Устанавливает данные свойств DOPараметра
	 */
	private void setContractParameterPrefData(ResultSet rs, ContractParameterPref pref) throws SQLException{
		// Columns are read by name, so a SELECT * query works; the result set must include id, pt,
		// sort, title, script and flags.
		pref.setId(rs.getInt("id"));
		pref.setType(rs.getInt("pt"));
		pref.setSort(rs.getInt("sort"));
		pref.setTitle(rs.getString("title"));
		pref.setScript(rs.getString("script"));
				
		//распаковываем битовые настройки
		byte flags = rs.getByte("flags");		
		// The masks only test bits 0x1 to 0x4, so a negative byte value does not change the
		// outcome.
		pref.setHistory((flags&(byte)0x1) > 0);
		pref.setWrite((flags&(byte)0x2) > 0);
		pref.setRead((flags&(byte)0x4) > 0);
	}
	
}
