/*
 * Layer between the web service and MessageForUsersDao. Each message and group call builds a new
 * DAO on the one connection given to the constructor. The last read message id lives in the user's
 * config text instead: it is read and written through Preferences, saved with UserManager, and the
 * UserMap is then reinitialised.
 */
package ru.seltevo.bgbilling.kernel.admin.messages4users.server;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.messages4users.common.bean.Message;
import ru.seltevo.bgbilling.kernel.admin.messages4users.server.dao.MessageForUsersDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.IdTitle;

public class MessageForUsersManager
{
	private Connection con = null;

	public MessageForUsersManager(Connection con)
	{
		this.con = con;
	}

	public List<Message> getMessageList() throws BGException
	{
		return new MessageForUsersDao(con).getMessageList();
	}

	public List<Message> getMessageList(int lastMessageId, String userId) throws BGException
	{
		return new MessageForUsersDao(con).getMessageList(lastMessageId, userId);
	}

	public List<IdTitle> getGroupList() throws BGException
	{
		return new MessageForUsersDao(con).getGroupList();
	}

	public void updateMessage(Message message) throws BGException
	{
		new MessageForUsersDao(con).update(message);
	}

	public int getLastMessageId(int userId) throws BGException
	{
		User user = UserMap.getUser(userId);
		String user_config = user.getConfig();
		// Both this method and updateUserConfig split the config on CRLF, so they read and write
		// the same format.
		Preferences userConfig = new Preferences(user_config, "\r\n");
		int lastMessageId = userConfig.getInt("last_message_id", -1);
		// A missing key gives the default -1, which is replaced by a stored 0. The first call for
		// a user therefore returns 0, and later calls read the stored value.
		if(lastMessageId==-1)
		{
			userConfig.set("last_message_id", "0");
			user_config = userConfig.toString();
			user.setConfig(user_config);

			UserManager um = new UserManager(con);
			um.update(user);
			lastMessageId = 0;
			// After saving, the user map is reinitialised from the same connection, the same step
			// updateUserConfig takes.
			UserMap.initUserMap(con);
		}
		return lastMessageId;
	}

	public void deleteMessage(int messageId)
	{
		new MessageForUsersDao(con).deleteMessage(messageId);
	}

	public void updateUserConfig(int lastMessageId, int userId) throws BGException
	{
		User user = UserMap.getUser(userId);
		String user_config = user.getConfig();
		Preferences userConfig = new Preferences(user_config, "\r\n");
		// Overwrites last_message_id with the given value without comparing it to the current one;
		// passing 12 stores "12".
		userConfig.set("last_message_id", String.valueOf(lastMessageId));
		user_config = userConfig.toString();
		user.setConfig(user_config);

		UserManager um = new UserManager(con);
		um.update(user);
		UserMap.initUserMap(con);
	}

	public Set<Integer> getUsersInGroup(Set<Integer> groups)
	{
		return new MessageForUsersDao(con).getUsersInGroup(groups);
	}
}
