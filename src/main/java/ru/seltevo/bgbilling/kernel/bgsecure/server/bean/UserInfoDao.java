/*
 * Read side of a UserInfo directory over the `user` table, queried through a JDBC connection
 * supplied by the caller. Ids 0 and -1 are fixed entries built in code and never read from the
 * table. Both get(int) and list() return them, so callers see them alongside real users. Rows are
 * mapped to UserInfo by getFromRSImpl.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;

public class UserInfoDao
		implements Directory<UserInfo>
{
	/**
	 * The caller opens the connection and keeps it; this class never closes it.
	 */
	private final Connection con;

	public UserInfoDao(Connection con)
	{
		this.con = con;
	}

	@Override
	public UserInfo get(int id)
			throws BGException
	{
		// Id 0 and id -1 are answered from constants before any query runs, so they resolve even
		// with no table row.
		if (id == 0)
		{
			return new UserInfo(0, "Сервер");
		}
		if (id == -1)
		{
			return new UserInfo(-1, "Пользователь");
		}

		String query = "SELECT id,name FROM user WHERE id = " + id;
		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();)
		{
			// Returns on the first row. If no row matches, the loop ends and the method returns
			// null.
			while (rs.next())
			{
				return getFromRSImpl(rs);
			}
		}
		catch (SQLException e)
		{
			// An SQL error is printed and swallowed, so get returns null and list returns what it
			// has read so far.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public UserInfo get(String title)
			throws BGException
	{
		return null;
	}

	@Override
	public List<UserInfo> list()
			throws BGException
	{
		final List<UserInfo> list = new ArrayList<UserInfo>();
		// The two fixed entries always come first in the list, ahead of every table row.
		list.add(new UserInfo(0, "Сервер"));
		list.add(new UserInfo(-1, "Пользователь"));
		final String query = "SELECT id,name FROM user";
		try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery();)
		{
			while (rs.next())
			{
				list.add(getFromRSImpl(rs));
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void update(UserInfo k)
			throws BGException
	{
	}

	@Override
	public int delete(int id)
			throws BGException
	{
		return 0;
	}

	/**
	 * Reads only the id and name columns, so any query passed here must select both of them.
	 */
	UserInfo getFromRSImpl(ResultSet rs)
			throws SQLException
	{
		final UserInfo result = new UserInfo();
		result.setId(rs.getInt("id"));
		result.setName(rs.getString("name"));
		return result;
	}
}
