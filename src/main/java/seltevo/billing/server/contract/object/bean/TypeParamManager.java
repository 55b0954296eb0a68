/*
 * Keeps the ordered list of parameters attached to each object type in object_type_param. Rows are
 * keyed by type_id and param_id, and a pos column gives their order. Adding appends after the
 * highest pos of the type. moveUp and moveDown reload the entry's pos, find the nearest entry of
 * the same type above or below it, and swap the two pos values. Every method prints and swallows
 * exceptions, so a failure yields an empty list or no change at all.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TypeParamManager
{
	/**
	 * Supplied by the caller and never closed here.
	 */
	private Connection con;
	
	private static final String TABLE_NAME = "object_type_param";
	
	public TypeParamManager(Connection con)
	{
		this.con = con;
	}
	
	public List<TypeParam> getTypeParamList(int typeId)
	{
		List<TypeParam> result = new ArrayList<TypeParam>();
		try
		{
			// Ascending pos is the order that moveUp and moveDown rearrange.
			String query = "SELECT * FROM "+TABLE_NAME+" WHERE type_id=? ORDER BY pos";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, typeId);
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				result.add(getTypeParamFromRs(rs));
			}
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void addTypeParam(TypeParam typeParam)
	{
		try
		{
			// MAX over no rows still returns one row holding NULL, which getInt reads as 0, so a
			// type's first entry gets pos 1. If the maximum is 3, the new entry gets 4.
			String query = "SELECT MAX(pos) FROM "+TABLE_NAME+" WHERE type_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, typeParam.getTypeId());
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				typeParam.setPos(rs.getInt(1)+1);
			rs.close();
			ps.close();
			
			// Uses the pos just stored into typeParam, so the caller also sees the assigned
			// position. If the MAX query throws, the insert is skipped.
			query = "INSERT INTO "+TABLE_NAME+" (type_id, param_id, pos) VALUES (?, ?, ?)";
			ps = con.prepareStatement(query);
			ps.setInt(1, typeParam.getTypeId());
			ps.setInt(2, typeParam.getParamId());
			ps.setInt(3, typeParam.getPos());
			ps.executeUpdate();
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void deleteTypeParam(TypeParam typeParam)
	{
		try
		{
			// Remaining positions are not renumbered and may leave a gap. Moving still works
			// because the neighbour search uses < and >, not pos plus or minus 1.
			String query = "DELETE FROM "+TABLE_NAME+" WHERE type_id=? AND param_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, typeParam.getTypeId());
			ps.setInt(2, typeParam.getParamId());
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The pos is reloaded first because the passed object may carry a stale or unset value. For
	 * positions 1, 2 and 4, moving the entry at 4 up swaps it with 2. The topmost entry has no
	 * neighbour and is left unchanged.
	 */
	public void moveUp(TypeParam typeParam)
	{
		setTypeParamPos(typeParam);
		TypeParam neighbor = getNearestTypeParam(typeParam, true);
		if(neighbor != null)
		{
			exchangePosition(typeParam, neighbor);
		}
	}
	
	/**
	 * Mirror of moveUp using the next larger pos; the last entry is left unchanged.
	 */
	public void moveDown(TypeParam typeParam)
	{
		setTypeParamPos(typeParam);
		TypeParam neighbor = getNearestTypeParam(typeParam, false);
		if(neighbor != null)
		{
			exchangePosition(typeParam, neighbor);
		}
	}
	
	/**
	 * Обменивает позиции двух параметров
	 * @param typeParam1
	 * @param typeParam2
	 */
	private void exchangePosition(TypeParam typeParam1, TypeParam typeParam2)
	{
		// Both pos values come from the in-memory objects read earlier, so the second update is
		// not affected by the first. One statement is reused with its parameters rebound.
		try
		{
			String query = "UPDATE "+TABLE_NAME+" SET pos=? WHERE type_id=? AND param_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, typeParam2.getPos());
			ps.setInt(2, typeParam1.getTypeId());
			ps.setInt(3, typeParam1.getParamId());
			ps.executeUpdate();
			
			ps.setInt(1, typeParam1.getPos());
			ps.setInt(2, typeParam2.getTypeId());
			ps.setInt(3, typeParam2.getParamId());
			ps.executeUpdate();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * If no row matches, the object's pos is left as it was.
	 */
	private void setTypeParamPos(TypeParam typeParam)
	{
		try
		{
			String query = "SELECT pos FROM "+TABLE_NAME+" WHERE type_id=? AND param_id=?";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, typeParam.getTypeId());
			ps.setInt(2, typeParam.getParamId());
			ResultSet rs = ps.executeQuery();
			if(rs.next())
				typeParam.setPos(rs.getInt(1));
			rs.close();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Возвращает параметр, находящийся выше или ниже переданного
	 * @param typeParam
	 * @param top
	 * @return
	 */
	private TypeParam getNearestTypeParam(TypeParam typeParam, boolean top)
	{
		TypeParam result = null;
		String query = null;
		PreparedStatement ps = null;
		try
		{
			// Upward takes the largest pos below the current one, downward the smallest above it.
			// LIMIT 1 keeps only the adjacent entry.
			if(top) {
				query = "SELECT * FROM "+TABLE_NAME+" WHERE type_id=? AND pos<? ORDER BY pos DESC LIMIT 1";
			}
			else
				query = "SELECT * FROM "+TABLE_NAME+" WHERE type_id=? AND pos>? ORDER BY pos LIMIT 1";
			ps = con.prepareStatement(query);
			ps.setInt(1, typeParam.getTypeId());
			ps.setInt(2, typeParam.getPos());
			ResultSet rs = ps.executeQuery();
			if(rs.next())
			{
				result = getTypeParamFromRs(rs);
			}
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	private TypeParam getTypeParamFromRs(ResultSet rs) throws SQLException
	{
		TypeParam result = new TypeParam();
		result.setTypeId(rs.getInt("type_id"));
		result.setParamId(rs.getInt("param_id"));
		result.setPos(rs.getInt("pos"));
		
		return result;
	}
}
