/*
 * Authenticates RADIUS access requests. It looks up a login by user name, or, when a card module
 * is configured, falls back to a card that may create a contract from its pattern. Each later
 * check runs only if every earlier one passed: login enabled, password, contract status, then
 * balance and authorization in a configurable order. A non-zero error code goes into Reply-Message
 * and a monthly error table, and the session keeps the outcome. After an accept or reject with
 * both login and contract known, an authentication event is raised.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.call.bean.Login;
import seltevo.billing.server.card.bean.Card;
import seltevo.billing.server.card.bean.CardManager;
import seltevo.billing.server.card.bean.CardSeriesManager;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.tariff.TariffTreesCache;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.LocalEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class AbstractRadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
	extends RadiusProcessor<C, N, P>
{
	private static final Logger logger = Logger.getLogger( AbstractRadiusProcessor.class );

	/**
	 * Read once from "check.service". Any value of 0 or below makes checkService() accept without
	 * querying.
	 */
	private final boolean checkService;

	/**
	 * Set when the processor is built and reported as uptime by addCommonStatusData.
	 */
	private Date startTime = new Date();

	public AbstractRadiusProcessor( RadiusSetup setup, String propertiesPrifix, int moduleId, NasList<C, N> nasList )
		throws BGException
	{
		super(setup, propertiesPrifix, moduleId, nasList );
		checkService = setup.getInt( "check.service", 0 ) > 0;
	}

	/**
	 * Only logs problems. It never throws and never changes the authentication result.
	 */
	protected void checkLoginAndContract( Login login, Contract contract )
	{
		if( login == null )
		{
			logger.error( "Login is null!!!" );
		}
		else if( contract == null )
		{
			logger.error( "Contract is null!!!" );
		}
		else
		{
			if( login.getId() <= 0 )
			{
				logger.error( "Login id <= 0!" );
			}

			if( contract.getId() <= 0 )
			{
				logger.error( "Contract id <= 0" );
			}

			if( contract.getTitle() == null )
			{
				logger.error( "Contract title is NULL!" );
			}

		}
	}

	/**
	 * Returns the code unchanged, so a caller can return it directly. A missing User-Name is
	 * logged as "<null>" and a missing NAS-Port as -1.
	 */
	protected int executeError( N nas, RadiusPacket request, RadiusPacket response, int cid, int lid, int errorCode, int log_record_id )
	{
		// 18 - Reply-Message, 1 - User-Name, 5 - NAS-Port
		response.setStringAttribute( -1, RadiusDictionary.Reply_Message, String.valueOf( errorCode ) );
		writeErrorToBase( String.valueOf(moduleId), cid, lid, request.getStringAttribute( -1, RadiusDictionary.User_Name, "<null>" ),
			nas.getId(), String.valueOf( request.getIntAttribute( -1, RadiusDictionary.NAS_Port, -1 ) ), errorCode, log_record_id );
		return errorCode;
	}

	/**
	 * One table per module and month. The CREATE statement goes to the setup's check-and-create
	 * helper, which runs it only as that helper decides.
	 */
	private void checkErrorTable( Connection con, String table_name )
		throws SQLException
	{
		String query = "CREATE TABLE " + table_name + "( " + "dt datetime, " + "cid int, " + "lid int,  " + "login char(50), "
			+ "nas_id int, " + "nas_port char(30), " + "error_code int not null, " + "log_rec_id int not null, " + "KEY dt (dt) )";

		setup.checkAndCreatePeriodicTableName( con, table_name, query );
	}

	protected void writeErrorToBase( String mid, int cid, int lid, String login, int nas_id, String port,
		int error_code, int log_record_id )
	{
		String query = null;
		Connection con = null;
		PreparedStatement ps = null;

		try
		{
			// Every exception is printed and swallowed, so a failed log write never changes the
			// RADIUS response. The pooled connection is returned in finally.
			con = setup.getDBConnectionFromPool();

			DateFormat dateFormat = new SimpleDateFormat( "yyyyMM" );
			// Module id "5" gives a name of log_error_5_ followed by the six year-and-month digits
			// of the current date.
			String table_name = "log_error_" + mid + "_" + dateFormat.format( new GregorianCalendar().getTime() );

			checkErrorTable( con, table_name );
			query = "INSERT INTO " + table_name + " (dt, cid, lid, login, nas_id, nas_port, error_code, log_rec_id) VALUES "
				+ " ( NOW(), ?, ?, ?, ?, ?, ?, ? )";

			ps = con.prepareStatement( query );
			ps.setInt( 1, cid );
			ps.setInt( 2, lid );
			ps.setString( 3, login );
			ps.setInt( 4, nas_id );
			ps.setString( 5, port );
			ps.setInt( 6, error_code );
			ps.setInt( 7, log_record_id );
			ps.executeUpdate();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Finds the login from the request's user name. Null means no such login.
	 */
	protected abstract Login getLogin( N nas, RadiusPacket request, RadiusPacket response, Connection con, String userName );

	/**
	 * Used after a card has been bound to a contract, to get the login belonging to that contract.
	 */
	protected abstract Login getLogin( Connection con, int cid, Card card );

	@Override
	protected void accessRequestImpl( RadiusListenerWorker<N> req, N nas, RadiusPacket request, RadiusPacket response, Date date,
									  RadiusSession<N, P> session, int log_record_id, ConnectionSet connectionSet)
	{
		super.accessRequestImpl( req, nas, request, response, date, session, log_record_id, connectionSet );

		// The response code is set by the base implementation. Only accept and reject results
		// raise an event.
		byte result = response.getCode();
		// 2 - Access-Accept, 3 - Access-Reject
		if( result == 2 || result == 3 )
		{
			// Filled in by authenticationImpl, which stores the final login and contract in the
			// session.
			if( session.login != null && session.contract != null )
			{
				try
				{
					EventProcessor.getInstance().request( newRadiusAuthenticationEvent( request, response , session, log_record_id) );
				}
				catch( BGException e )
				{
					logger.error( e.getMessage(), e );
				}
			}
		}
	}

	protected abstract LocalEvent newRadiusAuthenticationEvent( RadiusPacket request, RadiusPacket response, RadiusSession<N, P> session, int log_record_id);

	@Override
	protected int authentication( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> session, RadiusPacket request, RadiusPacket response,
		ConnectionSet connectionSet, int log_record_id )
	{
		// Normal requests use real-time tariffing.
		return authenticationImpl( req, nas, session, request, response, connectionSet, log_record_id, true );
	}

	protected int authenticationImpl( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> session, RadiusPacket request, RadiusPacket response,
		ConnectionSet connectionSet, int log_record_id , boolean realtimeTariff )
	{
		Connection con = connectionSet.getConnection();
		Login login = null;
		Contract contract = null;
		boolean authOk = false;
		int errorCode = 0;
		String userName = session.userName;

		// The default -1 turns off the card fallback entirely, so an unknown login simply gets
		// error 14.
		int cardModuleId = setup.getInt( "card.module.id", -1 );
		ContractManager contrM = new ContractManager( con );
		logger.debug( "Finding login.." );

		// Login lookup and card activation are serialized on this processor, so two concurrent
		// requests cannot both find the same card unused and create two contracts.
		synchronized( this )
		{
			// поиск логина, при неудаче - поиск карты
			login = getLogin( nas, request, response, con, userName );

			if( login != null )
			{
				contract = contrM.getContractById( login.getCid() );
				authOk = true;
				logger.debug( "Login found: " + login.getId() );
			}
			else
			{
				if( login == null && cardModuleId > 0 )
				{
					logger.debug( "Find in cards" );
					CardManager cm = new CardManager( setup, cardModuleId );
					Card card = null;

					long topNocardLogin = setup.getLong( "top.nocard.login", 100000L );

					long longUserName = Utils.parseLong( userName );

					// Cards are searched only for numeric user names above the threshold. A name
					// parsed as 5000 stays under the default 100000 and gets error 14 with no card
					// lookup.
					if( longUserName > 0 && longUserName > topNocardLogin )
					{
						// если логин меньше чем порог номеров логинов, для которых производится поиск карт, то работаем без карт
						card = cm.findCard( userName );
					}

					if( card == null )
					{
						logger.debug( "Card not found" );
						// ошибка нет такого логина
						errorCode = 14;
					}
					else
					{
						logger.debug( "Card found, checking.." );
						// The first failing check sets the code. Only a card that passes all of
						// them reaches the PIN check, which treats the card PIN as the password.
						if( !card.checkPeriod( new Date() ) )
						{
							logger.debug( "Card expired" );
							// ошибка - карта неактивна
							errorCode = 8;
						}
						else if( card.getStatus() == 0 )
						{
							logger.debug( "Card lock" );
							//карта заблокирована
							errorCode = 9;
						}
						else if( card.getStatus() == 3 )
						{
							logger.debug( "Card activated for balance" );
							//карта активирована для пополнения баланса
							errorCode = 10;
						}
						else if( !nas.canActivateCard( card ) )
						{
							logger.debug( "Cant't activate card at this NAS" );
							// нельзя активировать карту на этом NAS
							errorCode = 17;
						}
						else
						{
							boolean pinResultOK = session.checkPassword( nas, request, response, card.getCardPinCode(), nas.getSecret(), request.authenticator );
							if( !pinResultOK )
							{
								logger.debug( "Card error [ bad pin-code ]" );
								// ошибка пинкода
								errorCode = 1;
							}
							else
							{
								authOk = true;
							}
						}

						if( card != null && authOk )
						{
							// Status 1 creates a contract, and status 2 with type 1 reuses the
							// contract already bound. Any other status is rejected with code 8
							// even if the PIN was right.
							if( card.getStatus() == 1 )
							{
								// Passed to createFromPattern as the named values "card" and
								// "card_series".
								Map<String, Object> titleParams = new HashMap<String, Object>(4);
								// СТАТУС КАРТЫ "НЕ ИСПОЛЬЗОВАНА" (1)
								// необходимо создать из заданного пакета договор и привязать к нему логин
								CardSeriesManager csm = new CardSeriesManager( con, cardModuleId );
								String cs = csm.getSeriesTitle( card.getSeriesId() );
								titleParams.put( "card", card.getCardCode() );
								titleParams.put( "card_series", cs );

								try
								{
									// If creation throws, the contract stays null, the binding
									// step below is skipped, and the result is code 8.
									contract = contrM.createFromPattern( card.getPatternId(), null, new GregorianCalendar(),
										card.getCardPinCode(), titleParams, true, 0, 0 );
								}
								catch( Exception e )
								{
									logger.error( e.getMessage(), e );
									errorCode = 8;
									authOk = false;
								}

								if( contract != null )
								{
									card.setContractId( contract.getId() );
									try
									{
										// The card is bound and marked activated with status 2
										// before the login is loaded. Any BGException here leaves
										// the request rejected with code 8.
										cm.addCardToContract( con, new GregorianCalendar(), card, contract.getId() );
										cm.activated( card, 2 );
										EventProcessor.getInstance().request( new ContractCreatedEvent( contract ) );
										login = getLogin( con, contract.getId(), card );
										authOk = true;
									}
									catch( BGException e )
									{
										logger.error( e.getMessage(), e );
										errorCode = 8;
										authOk = false;
									}
								}
							}
							else if( card.getStatus() == 2 && card.getType() == 1 )
							{
								// СТАТУС КАРТЫ "АКТИВИРОВАННА У АБОНЕНТА" ( 2 )
								// вышли на основные действия - авторизация, проверка статуса и т.п. используя привязанные к карте
								// договор и логин
								contract = contrM.getContractById( card.getContractId() );
								// The login is resolved through the contract recorded on the card,
								// not through the user name.
								login = getLogin( con, contract.getId(), card );
								authOk = true;
							}
							else
							{
								// ошибка - карта неактивна
								errorCode = 8;
								authOk = false;
							}
						}
					}
				}
				else
				{
					// такого логина нет
					authOk = false;
					errorCode = 14;
				}
			}
		}

		if( authOk )
		{
			checkLoginAndContract( login, contract );
		}

		// A login whose status is false is rejected with 26 before its password is checked.
		if( authOk )
		{
			logger.debug( "Checking access allow..." );
			// проверим разрешен ли доступ к сервису
			if( !login.getStatus() )
			{ // не разрешен - ошибка логина !!!
				logger.debug( "Login access deny..." );
				errorCode = 26;
				authOk = false;
			}
		}

		// The login is put into the session before the password check, so it is there whether or
		// not the password matches.
		if( authOk )
		{
			// запомним логин в сессии
			session.login = login;

			// проверим пароль для логина
			logger.debug( "Checking password..." );
			if( !session.checkPassword( nas, request, response, login.getPswd(), nas.getSecret(), request.authenticator ) )
			{
				logger.debug( "Login password error" );
				// ошибка пароля
				errorCode = 2;
				authOk = false;
			}
		}

		// The contract's status must count as active for this module in StatusCache, otherwise the
		// request gets code 33.
		if( authOk )
		{
			logger.debug( "Checking contract status" );
			//определение состояния договора
			if( !StatusCache.getInstance().isModuleActiveStatus( moduleId, contract.getStatus() ) )
			{
				logger.debug( "Contract not open..." );
				//договор недоступен
				errorCode = 33;
				authOk = false;
			}
		}

		if( authOk )
		{
			// By default the balance is checked before authorization, and "check.balance.last"
			// reverses the order. Both must return 0, and the first non-zero code stops the chain.
			boolean checkBalanceLast = setup.getBoolean( "check.balance.last", false );
			if( !checkBalanceLast )
			{
				errorCode = checkBalance( con, contract, errorCode );
				authOk = errorCode == 0;
				if( authOk )
				{
					errorCode = authorization( req, nas, session, request, response, connectionSet, log_record_id, contrM, contract, login, userName );
					authOk = errorCode == 0;
				}
			}
			else
			{
				errorCode = authorization( req, nas, session, request, response, connectionSet, log_record_id, contrM, contract, login, userName );
				authOk = errorCode == 0;
				if( authOk )
				{
					errorCode = checkBalance( con, contract, errorCode );
					authOk = errorCode == 0;
				}
			}
		}

		// Unknown ids are logged as 0. For example, a card that is not found logs cid 0, lid 0 and
		// code 14.
		if( errorCode != 0 )
		{
			int cid = contract != null ? contract.getId() : 0;
			int lid = login != null ? login.getId() : 0;
			executeError( nas, request, response, cid, lid, errorCode, log_record_id );
		}

		// сохраним в сессии все данные по аутентификации
		if( session != null )
		{
			// The session always ends with the final contract, login and code, which
			// accessRequestImpl then reads.
			session.contract = contract;
			session.login = login;
			session.errorCode = errorCode;
		}

		return errorCode;
	}

	/**
	 * Compares the balance as of now with the contract's limit: a balance of -10 against a limit
	 * of 0 returns 4, while a balance equal to the limit passes. Otherwise the incoming code is
	 * returned unchanged.
	 */
	private int checkBalance( Connection con, Contract contract, int errorCode )
	{
		// проверим баланс договора
		logger.debug( "Checking balance..." );
		BalanceUtils bu = new BalanceUtils( con );
		BigDecimal summa = bu.getBalance( new Date(), contract );
		BigDecimal limit = contract.getBalanceLimit();
		bu.close();

		if( summa.compareTo( limit ) < 0 )
		{ //недостаточно средств
			errorCode = 4;
		}
		return errorCode;
	}

	/**
	 * Changes the caller's set by removing each service the contract currently has. The result is
	 * true only if the set ends up empty, and an empty set passes at once.
	 */
	protected boolean checkService( Connection con, int cid, Set<Integer> sidSet )
	{
		boolean result = false;
		if( !checkService )
		{
			result = true;
		}
		else
		{
			logger.debug( "Checking services..." );

			try
			{
				ContractServiceManager csManager = new ContractServiceManager( con );
				List<ContractService> csList = csManager.getContractServiceList( cid, new GregorianCalendar() );
				for( ContractService cs : csList )
				{
					// If the service query throws, nothing is removed, so any non-empty set fails.
					sidSet.remove( cs.getServiceId() );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}

			result = sidSet.size() == 0;
			if( !result )
			{
				if( logger.isDebugEnabled() )
				{
					logger.debug( "Not all services allowed..." );
					for( Integer sid : sidSet )
					{
						logger.debug( sid );
					}
				}
			}
		}
		return result;
	}

	/**
	 * Appends uptime, memory, tariff tree cache and pool status, each after a newline.
	 */
	protected void addCommonStatusData( StringBuilder report )
	{
		report.append( "\n" );
		report.append( ServerUtils.uptimeStatus( startTime ) );
		report.append( "\n" );
		report.append( Utils.memoryStatus() );
		report.append( "\n" );
		report.append( "Trees in cache: " );
		report.append( TariffTreesCache.getCache().getCacheStatus() );
		report.append( "\n" );
		report.append( setup.getPoolStatus() );
	}
}
