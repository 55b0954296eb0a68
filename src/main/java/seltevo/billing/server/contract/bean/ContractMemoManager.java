package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;


/**
 * Примечания договора (таблица contract_comment: id, cid, uid, subject, comment, dt, visibled).
 * The caller owns the connection; it is never closed here.
 */
public class ContractMemoManager
{
	private static final String TABLE = "contract_comment";

	private Connection con;

	public ContractMemoManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Примечание по коду или null, если его нет.
	 */
	public ContractMemo getMemo( int id )
		throws SQLException
	{
		ContractMemo result = null;
		// getFromRS reads columns by name, so SELECT * does not depend on the column order.
		PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE + " WHERE id=?" );
		ps.setInt( 1, id );
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			result = getFromRS( rs );
		}
		rs.close();
		ps.close();
		return result;
	}

	/**
	 * Примечания договора, новые первыми.
	 * @param onlyVisible true - только видимые абоненту
	 */
	public List<ContractMemo> getMemoList( int cid, boolean onlyVisible )
		throws SQLException
	{
		List<ContractMemo> result = new ArrayList<ContractMemo>();
		// Ties in dt fall back to the higher id first, so memos saved at the same moment keep a
		// fixed order.
		String query = "SELECT * FROM " + TABLE + " WHERE cid=?" + (onlyVisible ? " AND visibled=1" : "") + " ORDER BY dt DESC, id DESC";
		PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, cid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			result.add( getFromRS( rs ) );
		}
		rs.close();
		ps.close();
		return result;
	}

	/**
	 * Примечания, которые видит абонент в личном кабинете. An SQL error is passed on unchecked
	 * (the cabinet action declares no checked exception).
	 */
	public List<ContractMemo> getUserMemoList( int cid )
	{
		try
		{
			return getMemoList( cid, true );
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Сохраняет примечание: id <= 0 - новое (id записывается в бин), иначе изменение.
	 * Время без значения берётся текущее.
	 */
	public void updateMemo( ContractMemo memo )
		throws SQLException
	{
		// The time is filled before the statement is built, and the bean keeps the filled value.
		if( memo.getTime() == null )
		{
			memo.setTime( new Date() );
		}

		PreparedStatement ps;
		// Parameters 1 to 6 are the same in both statements; only UPDATE has the id as the 7th.
		if( memo.getId() <= 0 )
		{
			ps = con.prepareStatement( "INSERT INTO " + TABLE + " (cid, uid, subject, comment, dt, visibled) VALUES (?, ?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS );
		}
		else
		{
			ps = con.prepareStatement( "UPDATE " + TABLE + " SET cid=?, uid=?, subject=?, comment=?, dt=?, visibled=? WHERE id=?" );
			ps.setInt( 7, memo.getId() );
		}
		ps.setInt( 1, memo.getContractId() );
		ps.setInt( 2, memo.getUserId() );
		// A null subject or comment is written as "", so a memo read back shows "" instead of
		// null.
		ps.setString( 3, memo.getSubject() == null ? "" : memo.getSubject() );
		ps.setString( 4, memo.getComment() == null ? "" : memo.getComment() );
		ps.setTimestamp( 5, new Timestamp( memo.getTime().getTime() ) );
		ps.setInt( 6, memo.isVisibled() ? 1 : 0 );
		ps.executeUpdate();

		// Still the id from before the insert, since setId happens only below. If no key comes
		// back, the bean keeps its old id.
		if( memo.getId() <= 0 )
		{
			ResultSet rs = ps.getGeneratedKeys();
			if( rs.next() )
			{
				memo.setId( rs.getInt( 1 ) );
			}
			rs.close();
		}
		ps.close();
	}

	/**
	 * Удаляет примечание.
	 */
	public void deleteMemo( int id )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE + " WHERE id=?" );
		ps.setInt( 1, id );
		ps.executeUpdate();
		ps.close();
	}

	private ContractMemo getFromRS( ResultSet rs )
		throws SQLException
	{
		ContractMemo memo = new ContractMemo();
		memo.setId( rs.getInt( "id" ) );
		memo.setContractId( rs.getInt( "cid" ) );
		memo.setUserId( rs.getInt( "uid" ) );
		memo.setSubject( rs.getString( "subject" ) );
		memo.setComment( rs.getString( "comment" ) );
		memo.setTime( rs.getTimestamp( "dt" ) );
		memo.setVisibled( rs.getBoolean( "visibled" ) );
		return memo;
	}
}
