/*
 * Web service contract for messages shown to billing users. It covers listing, saving and deleting
 * messages, listing groups and expanding them to user ids, and keeping the caller's last read
 * message id.
 */
package ru.seltevo.bgbilling.kernel.admin.messages4users.common;

import java.util.List;
import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.messages4users.common.bean.Message;
import ru.seltevo.common.model.IdTitle;

@WebService
public interface MessagesForUsersService {
	@WebMethod
	List<Message> getMessageList() throws BGException;

	/**
	 * userId is a SQL LIKE pattern matched against the message's users column, in the form
	 * getUserId returns.
	 */
	@WebMethod
	List<Message> getMessageListFromLastMessageId(int lastMessageId, String userId) throws BGException;

	@WebMethod
	void updateMessage(Message message) throws BGException;

	@WebMethod
	void deleteMessage(int messageId) throws BGException;

	@WebMethod
	List<IdTitle> getGroupList() throws BGException;

	@WebMethod
	int getLastMessageId() throws BGException;

	@WebMethod
	void updateUserConfig(int lastMessageId) throws BGException;

	@WebMethod
	Set<Integer> getUsersInGroup(Set<Integer> groups) throws BGException;

	@WebMethod
	String getUserId() throws BGException;
}
