/*
 * Web-service endpoint for managing billing users. Each method builds short-lived manager objects
 * over the connection from getConnection() and delegates the database work to them. The lookup
 * methods fill each User with its groups and permitted actions, and getUser also adds a contract
 * title. updateUser writes the user, their groups and their actions, then commits. After that it
 * reloads the UserMap cache and publishes a ModulesChangedEvent. The userInfo methods go through
 * the context's UserInfo directory rather than a manager.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserGroupManager;
import seltevo.billing.server.admin.bgsecure.bean.UserPermitionsManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService")
public class UserServiceImpl
		extends AbstractService
		implements UserService
{
	@Override
	public DataMap<Integer, User> getUsersMap()
	{
		final UserManager manager = new UserManager(getConnection());

		// Copies the manager's map into a DataMap, the type that the service interface returns.
		DataMap<Integer, User> result = new DataMap<Integer, User>();
		result.putAll(manager.getUsersMap());

		return result;
	}

	@Override
	public String getCurrentUserEmail()
			throws BGException
	{
		String email = null;

		UserManager manager = new UserManager(getConnection());
		// Looks up the user by the inherited userId field. When no user is found, null is returned
		// instead of an email.
		User user = manager.get(userId);

		if (user != null)
			email = user.getEmail();

		return email;
	}

	/**
	 * Поиск пользователей БД
	 */
	@Override
	public SearchResult<User> findUsers(String name, int status, Page page)
			throws BGException
	{
		// Search criteria travel as string attributes on the result object, so status is converted
		// to text. findSearchResult fills the result's list in place.
		SearchResult<User> searchResult = new SearchResult<User>();
		searchResult.setPage(page);
		searchResult.setAttribute("name", name);
		searchResult.setAttribute("status", String.valueOf(status));
		new UserManager(getConnection()).findSearchResult(searchResult);
		// Each found user costs two more lookups, one for groups and one for actions, so the work
		// grows with page size.
		for (User user : searchResult.getList())
		{
			user.setUserGroups(new UserGroupManager(getConnection()).getUserGroups(user.getId()));
			user.setActionList(new UserPermitionsManager(getConnection()).getUserActions(user.getId()));
		}
		return searchResult;
	}

	@Override
	public void deleteUser(int userId)
			throws BGException
	{
		// The user record is deleted before the user's group links.
		new UserManager(getConnection()).delete(userId);
		new GroupManager(getConnection()).deleteUserGroup(userId);
	}

	@Override
	public User getUser(int userId)
			throws BGException
	{
		User user = new UserManager(getConnection()).get(userId);
		user.setUserGroups(new UserGroupManager(getConnection()).getUserGroups(userId));
		user.setActionList(new UserPermitionsManager(getConnection()).getUserActions(userId));
		// The contract title is set only when a contract exists for the user's contract id;
		// otherwise it stays as loaded.
		Contract c = new ContractManager(getConnection()).getContractById(user.getContractCid());
		if (c != null)
		{
			user.setContractTitle(c.getTitle());
		}
		return user;
	}

	@Override
	public void updateUser(User user, List<Integer> groups)
			throws BGException
	{
		// Rejects a negative id and a null login, name or description before anything is written.
		if (user.getId() < 0 || user.getLogin() == null || user.getName() == null || user.getDescription() == null)
		{
			throw new BGIllegalArgumentException();
		}

		// Сохраняем изменения
		try
		{
			UserManager userManager = new UserManager(getConnection());

			// Id 0 marks a new user, so login uniqueness is checked only when creating. A false
			// result from checkLogin aborts with the message.
			if (user.getId() == 0 && !userManager.checkLogin(user.getLogin()))
				throw new BGMessageException("Пользователь \"" + user.getLogin() + "\" - уже существует!");

			userManager.update(user);

			new UserGroupManager(getConnection()).updateUserGroups(user.getId(), groups);

			new UserPermitionsManager(getConnection()).updateUserActions(user.getId(), user.getActionList());

			// One commit follows all three writes, so the user, groups and actions are persisted
			// together. An SQLException is wrapped in BGException.
			getConnection().commit();
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}

		// Reloads the cached user map after the commit so it reads the saved data.
		UserMap.initUserMap(getConnection());

		// The event is queued until the surrounding commit and carries the id of the user who made
		// the change.
		context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
	}

	@Override
	public List<User> listUsers()
			throws BGException
	{
		return new UserManager(getConnection()).list();
	}

	@Override
	public UserInfo userInfoGet(int userId)
	{
		try
		{
			// Lookups go through the context's UserInfo directory with key 0. A BGException is
			// printed and null is returned.
			return context.getDirectory(UserInfo.class, 0).get(userId);
		}
		catch (BGException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public List<UserInfo> userInfoList()
	{
		try
		{
			// Same error handling as userInfoGet: a failure yields null rather than an empty list.
			return context.getDirectory(UserInfo.class, 0).list();
		}
		catch (BGException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
