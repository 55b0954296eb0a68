/*
 * JDBC access to the message_for_users table and to the group tables. getFromRS turns a row into a
 * Message, and lists come from the inherited getListFromRS. updateImpl updates or inserts
 * depending on the id. Each public method catches SQLException and prints it instead of throwing,
 * so a failed read returns an empty or partial result and a failed delete is silent.
 */
package ru.seltevo.bgbilling.kernel.admin.messages4users.server.dao;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.messages4users.common.bean.Message;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.AbstractDao;
import ru.seltevo.common.model.IdTitle;

public class MessageForUsersDao extends AbstractDao<Message>
{
    public MessageForUsersDao(Connection con)
    {
        super(con, 0, "message_for_users");
    }

    @Override
    protected Message getFromRS(ResultSet rs) throws SQLException, BGException
    {
        Message message = new Message();
        message.setId( rs.getInt("id"));
        message.setDateFrom( rs.getTimestamp("date_from"));
        message.setDateTo( rs.getTimestamp("date_to"));
        message.setText( rs.getString("text"));
        // gr holds group ids that updateImpl joins with commas; toIntegerSet parses that column
        // and users back into sets.
        message.setGroups( Utils.toIntegerSet(rs.getString("gr")) );
        message.setUsers( Utils.toIntegerSet(rs.getString("users")) );
        message.setMessageTitle(rs.getString("title"));
        // The display title joins id, validity window and message title. Id 7 titled Outage gives
        // "7 [<from> - <to> ] Outage", with both dates in dd.MM.yyyy HH:mm.
        message.setTitle(message.getId()+" ["+ TimeUtils.format(message.getDateFrom(),"dd.MM.yyyy HH:mm")+" - "+TimeUtils.format(message.getDateTo(),"dd.MM.yyyy HH:mm")+" ] "+message.getMessageTitle());
        return message;
    }

    @Override
    protected void updateImpl(Message b) throws BGException, SQLException
    {
        StringBuilder query = new StringBuilder();
        PreparedStatement ps = null;
        // A positive id updates the existing row; otherwise a new row is inserted. Parameters 1 to
        // 6 are shared by both statements, so their column orders must match; only UPDATE has
        // parameter 7, the id.
        if ( b.getId() > 0 )
        {
            query.append("UPDATE ").append(tableName).append(" SET date_to=?, date_from=?, text=?, gr=?, title=?, users=? WHERE id=?");
            ps = con.prepareStatement( query.toString());
            ps.setInt(7, b.getId() );
        }
        else
        {
            query.append("INSERT ").append(tableName).append("(date_to, date_from, text, gr, title, users) VALUES(?, ?, ?, ?, ?, ?)");
            ps = con.prepareStatement(query.toString());
        }
        ps.setTimestamp(1, TimeUtils.convertDateToTimestamp( b.getDateTo() ) );
        ps.setTimestamp(2, TimeUtils.convertDateToTimestamp( b.getDateFrom() ) );
        ps.setString( 3, b.getText());
        // Groups are joined with commas, the form getFromRS parses; users use the default
        // separator of Utils.toString.
        ps.setString( 4, Utils.toString( b.getGroups(), ",") );
        ps.setString( 5, b.getMessageTitle());
        ps.setString( 6, Utils.toString( b.getUsers()) );
        ps.executeUpdate();
        // For a new row with a negative id, the generated key is read from the statement and
        // stored on the bean.
        if ( b.getId() < 0 )
            b.setId( ServerUtils.lastInsertId( ps ) );
        ps.close();
    }

    public List<Message> getMessageList() throws BGException
    {
        List<Message> messageList = new ArrayList<Message>();

        try
        {
            String query = "SELECT * FROM message_for_users";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            // messageList is replaced only after getListFromRS returns, so an SQLException leaves
            // the empty list.
            messageList = getListFromRS(rs);
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return messageList;
    }

    public List<Message> getMessageList(int lastMessagId, String userId) throws BGException
    {
        List<Message> messageList = new ArrayList<Message>();

        try
        {
            // Selects messages newer than lastMessagId whose users column matches the pattern and
            // whose date window contains the database's current time. With 10 and "%42%", message
            // 11 qualifies if it is active now and lists 42.
            String query = "SELECT * FROM message_for_users WHERE id>? AND users LIKE ? AND now() BETWEEN date_from AND date_to";
            PreparedStatement ps = con.prepareStatement( query );

            ps.setInt(1, lastMessagId );
            ps.setString(2, userId );
            ResultSet rs = ps.executeQuery();
            messageList = getListFromRS(rs);
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return messageList;
    }

    public List<IdTitle> getGroupList()
    {
        List<IdTitle> groupList = new ArrayList<IdTitle>();

        try
        {
            String query = "SELECT * FROM bgs_group ORDER BY title";
            PreparedStatement ps = con.prepareStatement( query);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                IdTitle idTitle = new IdTitle();
                idTitle.setId(rs.getInt("id"));
                idTitle.setTitle(rs.getString("title"));
                groupList.add(idTitle);
            }
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return groupList;
    }

    public void deleteMessage(int messageId)
    {
        try
        {
            // Deleting an id that does not exist changes no rows and raises no error.
            String query = "DELETE FROM "+tableName+" WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, messageId);
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    public Set<Integer> getUsersInGroup(Set<Integer> groups)
    {
        Set<Integer> userIds = new HashSet<Integer>();

        try
        {
            // The group ids are written into the IN list of the SQL text. GROUP BY uid and the
            // HashSet both keep each user once: groups {1,2}, both holding user 5, give {5}.
            String query = "SELECT * FROM bgs_user_group WHERE gid IN("+Utils.toString(groups)+") group by uid";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                userIds.add(rs.getInt("uid"));
            rs.close();
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return userIds;
    }

}
