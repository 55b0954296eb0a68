/*
 * Admits a request only when its session already holds a "clientid" attribute, and otherwise tries
 * to log the client in from request parameters. getLoginAndPassword reads the credentials as a
 * login and password, the client address, or a one-time password that checkPasswordOnce turns into
 * a login. The login is looked up through the auth modules chosen by the midAuth parameter and the
 * mode map that loadConfig rebuilds when the setup is reloaded. A lock cache, shared through the
 * servlet context, is checked before and after the lookup. On success the session is replaced and
 * filled with the contract and its related contracts; on failure error() clears the session and
 * answers with JSON or forwards to a login or error page.
 */
package ru.seltevo.common.server.filters;

import seltevo.billing.server.ModuleUser;
import seltevo.billing.server.Server;
import seltevo.billing.server.contract.ModuleAuth;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.PasswordManager;
import seltevo.billing.server.contract.logon.ContractLogonLast;
import seltevo.billing.server.contract.logon.ContractLogonLockCache;
import seltevo.billing.server.contract.logon.LogonManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractWebLoginEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.ServletUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class BGAuthFilter implements Filter
{
	private static Logger log = Logger.getLogger(BGAuthFilter.class);
	/**
	 * Source of config values, pooled DB connections and the setup init time that loadConfig
	 * compares against.
	 */
	private Setup _setup;
	/**
	 * Read once in init; a submitted password whose digest equals it logs into whatever contract
	 * the login resolves to, with type "a".
	 */
	private String adminPasswordDigest;
	/**
	 * Forwarded to when no credentials were given; error() swaps it for the auth error page when a
	 * "user" parameter is present.
	 */
	private String authPage = "pubexecuter?module=admin&action=Login";
	/**
	 * Also published to pages as the servlet context attribute "logonLockCache" in init.
	 */
	private ContractLogonLockCache logonLockCache;
	private ServletContext servletContext;
	/**
	 * Module id to auth mode; a missing or zero mode means login through that module is not tried.
	 * loadConfig replaces the whole map rather than editing it.
	 */
	private Map<Integer, Integer> authModes = new HashMap<Integer, Integer>();
	/**
	 * When true, a login that no module can resolve is also written to the error log, with
	 * contract id -1.
	 */
	private boolean saveAllError = false;
	/**
	 * Setup init time in ms at the last parse; starting at 0 makes the first request parse the
	 * modes.
	 */
	private long setupInitDate = 0;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		_setup = Server.getSetupData();
		logonLockCache = new ContractLogonLockCache();
		servletContext = filterConfig.getServletContext();
		servletContext.setAttribute("logonLockCache",logonLockCache);

		// If reading fails, the digest stays null and saveAllError stays false.
		try {
			adminPasswordDigest = _setup.get("web.admin.password","");
			saveAllError = (_setup.getInt("web.error.all", 0) != 0);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void loadConfig() {
		// Reparses only when the setup was reloaded after the last parse, so most requests pay
		// just one time comparison.
		if(setupInitDate < _setup.getInitDate().getTime()) {
			Map<Integer, Integer> newAuthModes = new HashMap<Integer, Integer>();

			String modes = _setup.get("web.auth.modes", null);
			if(modes != null) {
				// Expected form is "mid:mode;mid:mode", e.g. "0:1;5:2" gives {0=1, 5=2}. Entries
				// without exactly one colon are skipped, an unparsable number becomes 0, and a
				// repeated id keeps its last mode.
				String[] parts = modes.split(";");
				for(int i = 0; i < parts.length; i++) {
					String[] mid_mode = parts[i].split(":");
					if(mid_mode.length == 2) {
						newAuthModes.put(
								/* mid */ Utils.parseInt(mid_mode[0].trim(), 0 ), 
								/* mode */ Utils.parseInt(mid_mode[1].trim(), 0)
								);
					}
				}
			}
			// Built aside and swapped in with one assignment, so the map that lookups read is
			// never edited in place.
			authModes = newAuthModes;

			if(log.isDebugEnabled()) {
				log.debug("Web auth modes:");
				for(Map.Entry<Integer, Integer> me : authModes.entrySet()) {
					log.debug(me.getKey()+" => "+me.getValue());
				}
			}

			setupInitDate = _setup.getInitDate().getTime();
		}
	}

	/**
	 * Проверяем наличие атрибута сессии {@code clientid}, который устанавливается после авторизации пользователя, и если его нет, то проводим авторизацию.
	 * <ul>
	 * 		<li>если параметр присутствует {@code passwordOnce} то пользователя нужно авторизовать по одноразовому паролю.</li> 
	 * </ul>
	 */
	@Override
	public void  doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException, ServletException {

		// Refreshes the auth modes before any lookup in this request.
		loadConfig();

		HttpServletRequest request = (HttpServletRequest)servletRequest;
		// getSession() creates a session when none exists, so the attribute read below always has
		// one.
		HttpSession session = request.getSession();

		Integer clid = (Integer) session.getAttribute("clientid");
		if(log.isDebugEnabled()) {
			log.debug("clid="+clid);
		}
		if(clid == null) {
			final HttpServletResponse response = (HttpServletResponse)servletResponse;

			// Null when the request has none of user with pswd, userIp or passwordOnce; error()
			// then saves the URL as "reference" and shows the login page.
			User user = getLoginAndPassword(request);
			if(user != null) {

				// For a one-time password this sets user.name to the contract title found for the
				// code; if none is found the name stays null and the request ends in error() with
				// no error code.
				checkPasswordOnce(user);
				if(log.isDebugEnabled()) {
					log.debug("user = [name="+user.name+"]");
				}
				if(user.name!=null) {
					// The first lock check is by login name alone, before any module lookup.
					Date lockTime = logonLockCache.checkLogonLock(user.name);
					if(lockTime == null) {

						ModuleUser moduleUser = findModuleUserUserByLogin(user.name, request);
						if(moduleUser != null) {
							int contractId = moduleUser.getContractId();
							if(log.isDebugEnabled()) {
								log.debug("moduleUser = ["+moduleUser.toString()+"]");
							}
							// The lock record is updated before the password is checked and then
							// rechecked, so a lock arising from this update also stops the current
							// attempt.
							logonLockCache.updateLogonLock(contractId, user.name);
							lockTime = logonLockCache.checkLogonLock(user.name);
							if(lockTime == null) {

								String remoteAddr = ServletUtils.getIpFromHeader(request, _setup);

								// Digest of the submitted password taken over its cp1251 bytes;
								// compared against both the admin digest and the stored contract
								// password.
								String userPasswordDigest = Utils.getDigest(user.password, "cp1251");

								// First match wins: one-time password (its code was already
								// consumed to find the name), then admin password, then the
								// contract password stored either plain or as a digest. The chosen
								// letter goes into the logon log.
								String passwordType = null;
								if(user.passwordOnce != null) {
									// по одноразовому паролю
									passwordType = "p";
								}
								else if(userPasswordDigest.equals(adminPasswordDigest)) {
									// по админскому паролю
									passwordType = "a";
								}
								else if(moduleUser.getPassword().equals(user.password) || moduleUser.getPassword().equals(userPasswordDigest)) {
									// по паролю договора
									passwordType = "c";
								}

								if(passwordType != null) {
									// Status -1 marks success here; the failure path records 1.
									updateContractLogonLast(contractId, -1, remoteAddr);
									// The old session is dropped and a new one created, so the
									// logged-in attributes live under a new session id; only
									// "reference", the URL error() saved before login, is carried
									// over.
									Object reference = session.getAttribute("reference");
									session.invalidate();
									session = request.getSession(true);
									if(reference != null) {
										session.setAttribute("reference", reference);
									}
									// Called after the new session exists, so the logged id is the
									// new one.
									saveContractLogonOk(contractId,remoteAddr,request.getSession().getId(),passwordType);

									session.setAttribute("clientid",new Integer(contractId));
									session.setAttribute("userName", moduleUser.getContractTitle());

									// инициализация доступных договоров для авторизованного клиента (общий, текущий, подсписок)
									Connection con = _setup.getDBSlaveConnectionFromPool();

									ContractManager cm = new ContractManager(con);
									Contract contract = cm.getContractById(contractId);

									session.setAttribute("contract_current",contract);
									if(contract.isIndepend()) {
										session.setAttribute("contract_general",contract);
									} else if(contract.isSuper()) {
										session.setAttribute("contract_general",contract);
										session.setAttribute("contract_sublist",cm.getSubContracts(contract.getId()));
									} else {
										session.setAttribute("contract_general",cm.getContractById(contract.getSuperId()));
										session.setAttribute("contract_sublist",cm.getSubContracts(contract.getSuperId()));
									}

									ServerUtils.closeConnection(con);

									// With a saved reference the client is redirected there and
									// the chain is not continued, so the login event below fires
									// only on the non-redirect path.
									if ( session.getAttribute( "reference" ) != null ) {
										response.sendRedirect( String.valueOf( session.getAttribute( "reference" ) ) );
										session.removeAttribute( "reference" );
									} else {
										// A fresh ServerContext is installed for the event and the
										// caller's ThreadContext restored in finally; commit
										// happens only if the event succeeds, and a failed event
										// is logged while the login still proceeds.
										ServerContext ctx = new ServerContext(_setup, ConnectionSet.newInstance(_setup, false), 0, 0);
										ThreadContext ownerContext = ThreadContext.get();
										ThreadContext.set(ctx);

										try {
											EventProcessor.getInstance().request(new ContractWebLoginEvent(request, contractId));
											ctx.commit();
										} catch (BGException e) {
											log.error(e.getMessage(), e);
										}
										finally {
											ctx.destroy();
											ThreadContext.set(ownerContext);
										}

										filterChain.doFilter(servletRequest,servletResponse);
									}
								} else {
									// Failed password: record status 1 and an error log entry,
									// then update and recheck the lock so lockTime shows whether
									// this attempt caused a lock.
									updateContractLogonLast(contractId, 1, remoteAddr);
									saveContractLogonError(contractId,remoteAddr, request);
									logonLockCache.updateLogonLock(contractId, user.name);
									lockTime = logonLockCache.checkLogonLock(user.name);

									request.setAttribute("error", "passwordInvalid");
									request.setAttribute("lockTime", lockTime);
									request.setAttribute("user", user);
									request.setAttribute("userName", user.name);
									error(request, response);
								}
							} else {
								request.setAttribute("error", "accountLock");
								request.setAttribute("lockTime", lockTime);
								request.setAttribute("userName", user.name);
								request.setAttribute("user", user);
								error(request, response);
							}
						} else {

							// No module resolved the login, so there is no contract id to record
							// against.
							if(saveAllError) {
								saveContractLogonError(-1, ServletUtils.getIpFromHeader(request, _setup), request);
							}

							request.setAttribute("error", "loginNotFound");
							request.setAttribute("user", user);
							request.setAttribute("userName", user.name);
							error(request,response);
						}
					} else {
						request.setAttribute("error", "accountLock");
						request.setAttribute("lockTime", lockTime);
						request.setAttribute("user", user);
						request.setAttribute("userName", user.name);
						error(request, response);
					}
				} else {
					// Reached only when a one-time password resolved to no contract.
					error(request, response);
				}
			} else {
				error(request, response);
			}
		} else {
			filterChain.doFilter(servletRequest,servletResponse);
		}
	}

	@Override
	public void destroy() {
	}

	private ModuleUser findModuleUserUserByLogin(String login, HttpServletRequest request) {

		ModuleUser moduleUser = null;

		// Module ids come from the midAuth parameter; with none, only module 0 is tried. If it
		// yields [0, 5] and the modes are {5=2}, module 0 is skipped and module 5 is searched with
		// mode 2.
		List<Integer> midAuthList = Utils.toIntegerList(request.getParameter("midAuth"));
		if(midAuthList.size() == 0) {
			midAuthList.add(0);
		}

		for(int midAuth : midAuthList) {

			Integer authMode = authModes.get(midAuth);
			if(authMode != null && authMode != 0) {
				// A failure for one module is printed and the next id is tried; the first non-null
				// user found ends the loop.
				try {
					moduleUser = findModuleUserUserByLogin(login, midAuth, authMode);
				} catch(Exception e) {
					e.printStackTrace();
				}

				if(moduleUser != null) {
					break;
				}
			}
		}

		return moduleUser;
	}

	private ModuleUser findModuleUserUserByLogin(String login, int moduleId, int authMode) {

		ModuleUser moduleUser = null;

		Connection conSlave = _setup.getDBSlaveConnectionFromPool();
		try {
			// Module 0 uses the class named in "web.auth.class" (default ModuleAuth), instantiated
			// by reflection on every call; positive ids use the auth registered in ModuleCache for
			// that module's name; negative ids return null.
			if(moduleId == 0) {
				String className = _setup.get("web.auth.class",ModuleAuth.class.getName());
				seltevo.billing.server.ModuleAuth ma = Class.forName(className).asSubclass(seltevo.billing.server.ModuleAuth.class).newInstance();
				moduleUser = ma.findModuleUserByLogin(login, moduleId, authMode, conSlave);
			} else if(moduleId > 0) {

				BGModule module = ModuleCache.getInstance().getModule(moduleId);
				if(module == null) {
					throw new BGException("Not found module with id="+moduleId);
				}

				seltevo.billing.server.ModuleAuth ma = ModuleCache.getInstance().getAuthModule(module.getName());
				if(ma == null) {
					throw new BGException("Not found module auth for module "+moduleId);
				}

				moduleUser = ma.findModuleUserByLogin(login, moduleId, authMode, conSlave);
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(),ex);
		} finally {
			ServerUtils.closeConnection(conSlave);
		}
		return moduleUser;
	}

	/**
	 * Получаем данные авторизации из запроса.
	 * Если переданы переменные {@code user} и {@code pswd}, то это логин и пароль.<br>
	 * Если передан {@code userIp}, то это Ip адрес для авторизации.<br>
	 * Иначе, пробуем достать переменную {@code passwordOnce} для авторизации по одноразовому паролю.
	 * @param request
	 * @return {@link User}
	 */
	private User getLoginAndPassword(HttpServletRequest request) {

		User user = null;
		String userName = request.getParameter("user");
		String userIp = request.getParameter("userIp");
		String userPassword = request.getParameter("pswd");
		String userPasswordOnce = request.getParameter("passwordOnce");
		// Precedence: user with pswd, then userIp, then passwordOnce; a lone user or pswd without
		// its pair matches none of the first branch.
		if(userName!=null && userPassword!=null) {
			user = new User();
			user.name = userName;
			user.password = userPassword;
		}
		else if(userIp!=null) {
			user = new User();
			// The client address serves as both login and password, so a contract whose login and
			// password equal that address logs in with no typed credentials.
			user.name = ServletUtils.getIpFromHeader(request, _setup);
			user.password = user.name;
		}
		else if(userPasswordOnce!=null) {
			user = new User();
			user.passwordOnce = userPasswordOnce;
		}
		return user;
	}

	/**
	 * <p>В зависимости от формата указанного в переменной {@code ct} или {@code contentType} определяем отображение ошибки.</p>
	 * <p>если формат в запросе отсутствует, то значение по умолчанию берётся из конфигурации сервера или системного свойства.</p>
	 * <pre>
	 * 		web.mode = html
	 * 		- или -
	 *  	web.mode = json
	 * </pre>
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void error(HttpServletRequest request, HttpServletResponse response) throws IOException {

		String page = authPage;
		// Clears the session first; a later getSession() in the html path creates a fresh one to
		// hold "reference".
		request.getSession().invalidate();

		Setup setup = Server.getSetupData();

		String ct = request.getParameter("ct");
		if(ct==null) {
			ct = request.getParameter("contentType");
		}

		// Format precedence: ct parameter, contentType parameter, setup "web.mode", system
		// property "web.mode", then "html".
		if(ct==null) {
			ct = setup.get("web.mode", System.getProperty("web.mode", "html"));
		}

		if("json".equals(ct)) {

			Map<String,Object> dataMap = new HashMap<String,Object>();
			dataMap.put("status","error");
			dataMap.put("errorCode",request.getAttribute("error"));
			dataMap.put("lockTime",request.getAttribute("lockTime"));
			dataMap.put("user",request.getAttribute("user"));
			dataMap.put("userName",request.getAttribute("userName"));

			JSONObject jsonObject = new JSONObject(dataMap);

			String type = request.getHeader("Content-Type");
			String contentType = "application/json";
			// A request posted as multipart/form-data gets the JSON body labelled text/plain; all
			// others get application/json.
			if(type != null && type.startsWith("multipart/form-data")) {
				contentType = "text/plain";
			}
			response.setContentType(contentType+"; charset=UTF-8");

			PrintWriter out = response.getWriter();
			out.print(jsonObject.toString());
			out.flush();
			out.close();
		} else {
			// A login form submission goes to the auth error page and passes the format on under
			// both parameter names.
			if(request.getParameter("user")!=null) {
				page = "/pubexecuter?module=admin&action=authError";
				if(ct != null) {
					page += "&ct="+ct+"&contentType="+ct; 
				}
			} else {
				// Other failures keep the full request URL and query in the new session as
				// "reference", which doFilter redirects to after a later successful login; a
				// request with no query string saves nothing.
				if(request.getQueryString() != null){
					StringBuilder sb = new StringBuilder();
					sb.append(request.getRequestURL().toString());
					sb.append("?");
					sb.append(request.getQueryString());
					request.getSession().setAttribute("reference",sb.toString());
				}

				request.setAttribute("error", "parameterLoginAndPasswordNotFound");
			}

			RequestDispatcher dispatcher = request.getRequestDispatcher(page);
			try {
				dispatcher.forward(request, response);
			} catch(ServletException ex) {
				ex.printStackTrace();
				response.sendRedirect(page);
			}
		}
	}

	/**
	 * Uses its own pooled connection and only logs errors, so a failed write never stops the
	 * login.
	 */
	private void saveContractLogonOk(int contractId, String remoteAddr, String sessionId,String passwordType) {

		Connection con = _setup.getDBConnectionFromPool();
		try {
			LogonManager logonManager = new LogonManager(con);
			logonManager.saveLogonOk(contractId, remoteAddr, sessionId, passwordType);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Same pattern as saveContractLogonOk; contract id -1 marks an unknown login.
	 */
	private void saveContractLogonError(int contractId, String remoteAddr, HttpServletRequest request){

		Connection con = _setup.getDBConnectionFromPool();
		try {
			LogonManager logonManager = new LogonManager(con);
			logonManager.saveLogonError(contractId, remoteAddr, request);
		} catch(Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	private void updateContractLogonLast(int contractId, int status, String remoteAddr)
	{
		// Contract ids of 0 or below are skipped.
		if(contractId>0) {
			Connection con = _setup.getDBConnectionFromPool();
			try {
				LogonManager logonManager = new LogonManager(con);
				ContractLogonLast contractLogonLast = logonManager.getContractLogonLast(contractId);
				// журналы входов чистятся не чаще раза в сутки
				if(contractLogonLast !=null &&
						contractLogonLast.getDateTime().getTime() < (System.currentTimeMillis()-86400000L)) {

					int logonLogRecord = _setup.getInt("logon.log.record",100);
					int logonLogPeriod = _setup.getInt("logon.log.period",100);
					logonManager.clearLogonOkLog(contractId,logonLogRecord,logonLogPeriod);
					logonManager.clearLogonErrorLog(contractId,logonLogRecord,logonLogPeriod);
				}
				logonManager.updateContractLogonLast(contractId, status, remoteAddr);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				ServerUtils.closeConnection(con);
			}
		}
	}

	/**
	 * Runs only for a one-time password with no name yet; the code is looked up and then deleted,
	 * so each code can log in at most once.
	 */
	private void checkPasswordOnce(User user) {
		if(user!=null && user.name==null && user.passwordOnce!=null) {
			Connection con = _setup.getDBConnectionFromPool();
			try {
				PasswordManager passwordManager = new PasswordManager(con);
				user.name = passwordManager.findContractTitle(user.passwordOnce);
				passwordManager.deleteContractTitle(user.passwordOnce);
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			} finally {
				ServerUtils.closeConnection(con);
			}
		}
	}

	/**
	 * Credentials taken from the request; name stays null for a one-time password until
	 * checkPasswordOnce resolves it.
	 */
	class User {
		public String name = null;
		public String password = null;
		public String passwordOnce = null;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("name=");
			builder.append(this.name);
			builder.append("; password=");
			builder.append(this.password);
			builder.append("; passwordOnce=");
			builder.append(this.passwordOnce);
			return builder.toString();
		}
	}
}
