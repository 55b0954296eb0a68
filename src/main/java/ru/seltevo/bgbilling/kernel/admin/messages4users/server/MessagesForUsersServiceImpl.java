/*
 * Web service endpoint for MessagesForUsersService. Every method builds a new
 * MessageForUsersManager on the connection from the inherited getConnection and forwards to it.
 * The caller's identity comes from the inherited userId, which drives the last read marker and the
 * LIKE pattern from getUserId. getMessageListFromLastMessageId instead takes that pattern from its
 * argument.
 */
package ru.seltevo.bgbilling.kernel.admin.messages4users.server;

import java.util.List;
import java.util.Set;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.messages4users.common.MessagesForUsersService;
import ru.seltevo.bgbilling.kernel.admin.messages4users.common.bean.Message;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.messages4users.common.MessagesForUsersService")
public class MessagesForUsersServiceImpl extends AbstractService implements MessagesForUsersService
{
	@Override
	public List<Message> getMessageList() throws BGException
	{
		return new MessageForUsersManager(getConnection()).getMessageList();
	}

	@Override
	public List<Message> getMessageListFromLastMessageId(int lastMessageId, String userId) throws BGException
	{
		return new MessageForUsersManager(getConnection()).getMessageList(lastMessageId, userId);
	}

	@Override
	public void updateMessage(Message message) throws BGException
	{
		new MessageForUsersManager(getConnection()).updateMessage(message);
	}

	@Override
	public void deleteMessage(int messageId) throws BGException
	{
		new MessageForUsersManager(getConnection()).deleteMessage(messageId);
	}

	@Override
	public List<IdTitle> getGroupList() throws BGException
	{
		return new MessageForUsersManager(getConnection()).getGroupList();
	}

	@Override
	public int getLastMessageId() throws BGException
	{
		// The user comes from the session's userId, not from the request, so the marker read
		// belongs to the calling session; the first call stores 0.
		return new MessageForUsersManager(getConnection()).getLastMessageId(userId);
	}

	@Override
	public void updateUserConfig(int lastMessageId) throws BGException
	{
		new MessageForUsersManager(getConnection()).updateUserConfig(lastMessageId, userId);
	}

	@Override
	public Set<Integer> getUsersInGroup(Set<Integer> groups) throws BGException
	{
		return new MessageForUsersManager(getConnection()).getUsersInGroup(groups);
	}

	@Override
	public String getUserId() throws BGException
	{
		// Wraps the id in % signs to form the LIKE pattern the DAO matches against the users
		// column; userId 42 gives "%42%".
		return "%"+userId+"%";
	}
}
