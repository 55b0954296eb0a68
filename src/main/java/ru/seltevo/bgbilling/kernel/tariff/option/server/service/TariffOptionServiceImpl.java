/*
 * Serves tariff option web-service calls through several DAOs and contract managers, all built
 * once in init on the service's connection. Option definitions are read and written together with
 * their activation modes, and both update and delete touch the option and its modes. The central
 * path, tariffOptionListAvailable, takes the option catalogue at a date and drops options the
 * contract already holds. It then enables the rest that match one of the contract's tariffs and
 * group masks, lets event handlers rewrite the list, and attaches the activation modes valid at
 * that date. Web variants filter options and contract options by hide-for-web flags and contract
 * group bitmasks, while activation, deactivation and reactivation go to a fresh activate manager
 * together with the inherited userId.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.service;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;
import seltevo.billing.server.contract.bean.PersonalTariffManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.jws.WebService;

import org.apache.commons.collections.CollectionUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionActivateModeDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionListAvailableEvent;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService")
public class TariffOptionServiceImpl extends AbstractService
		implements TariffOptionService
{
	private TariffOptionDao tariffOptionDao;

	private TariffOptionActivateModeDao tariffOptionActivateModeDao;

	private ContractManager contractManager;

	private ContractTariffOptionDao contractTariffOptionDao;

	private ContractTariffManager contractTariffManager;

	private PersonalTariffManager personalTariffManager;

	/**
	 * Must run before any service method, since every field below is assigned only here; calls
	 * made earlier would hit null references. Each object receives whatever getConnection()
	 * returns at that moment.
	 */
	@PostConstruct
	void init()
		throws BGException
	{
		this.tariffOptionDao = new TariffOptionDao( getConnection() );
		this.tariffOptionActivateModeDao = new TariffOptionActivateModeDao( getConnection() );
		this.contractManager = new ContractManager( getConnection() );
		this.contractTariffOptionDao = new ContractTariffOptionDao( getConnection() );
		this.contractTariffManager = new ContractTariffManager( getConnection() );
		this.personalTariffManager = new PersonalTariffManager( getConnection() );
	}

	@Override
	public TariffOption tariffOptionGet( int id )
		throws BGException
	{
		// Loads the option, then overwrites its activate mode list with the modes for this id,
		// fetched with a null date rather than a specific one.
		TariffOption result = tariffOptionDao.get( id );
		List<TariffOptionActivateMode> activateModeList = tariffOptionActivateModeDao.getOptionActivateModeList( id, null );
		result.setActivateModeList( activateModeList );

		return result;
	}

	@Override
	public List<TariffOption> tariffOptionList()
		throws BGException
	{
		// Passes a null date to the DAO, whereas tariffOptionListAvailable lists the catalogue at
		// a given date.
		return tariffOptionDao.list( null );
	}

	/**
	 * Builds the options a contract could add. Every catalogue option the contract does not
	 * already hold is returned, and it is flagged enabled only if it passes the tariff and group
	 * checks; with onlyAvailable the unflagged ones are dropped. A caller may pass the contract's
	 * current options to spare a query, and null loads them for the date.
	 */
	@Override
	public List<TariffOption> tariffOptionListAvailable( int contractId, Date date,
			List<ContractTariffOption> currentContractOptionList, boolean onlyAvailable, boolean web )
		throws BGException
	{
		// Only positive contract ids are accepted; 0 or a negative id throws before any query
		// runs.
		if( contractId <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		if( date == null )
		{
			// A missing date means now, and this one value is used for every later lookup and for
			// the event.
			date = new Date();
		}
		if( currentContractOptionList == null )
		{
			currentContractOptionList = contractTariffOptionDao.list( contractId, date );
		}

		// This catalogue list is mutated below, by removal and by enable flags, and is then handed
		// to the event.
		List<TariffOption> fullOptionList = tariffOptionDao.list( date );

		// убираем все имеющиеся на договоре опции
		Set<TariffOption> currentOptionSet = new HashSet<TariffOption>();
		// Stubs carrying only the option id stand in for the contract's options, so removeAll
		// depends on TariffOption equality matching on id; repeated option ids collapse into one
		// set entry.
		for( ContractTariffOption cto : currentContractOptionList )
		{
			// эмулируем опцию для сравнения по id
			TariffOption option = new TariffOption();
			option.setId( cto.getOptionId() );
			currentOptionSet.add( option );
		}
		fullOptionList.removeAll( currentOptionSet );

		// получаем список id действующих на договоре тарифных планов
		Set<Integer> tariffIds = new HashSet<Integer>();
		// Plan ids come from the contract's tariffs at the date plus the ids from the personal
		// tariff tree lookup, and the set keeps each id once.
		for( ContractTariff contractTariff : contractTariffManager.getContractTariffList( contractId, date ) )
		{
			tariffIds.add( contractTariff.getTariffPlanId() );
		}

		tariffIds.addAll( personalTariffManager.getParentTreeTariffIds( contractId, date ) );
		// Loaded once; its groups bitmask is reused for every option check and it is passed to the
		// event.
		Contract contract = contractManager.getContractById( contractId );

		// останется доступный и не доступный список - это если не подходит по тарифу
		for( TariffOption option : fullOptionList )
		{
			// The flag is only ever set to true, so an option that does not fit keeps whatever
			// enable value the DAO gave it.
			boolean fit = false;

			// An option fits only when at least one of its tariff ids is among the contract's. For
			// example, option tariffs {3, 7} against contract tariffs {7} give an intersection of
			// size 1, so the group checks continue.
			if( CollectionUtils.intersection( option.getTariffIdSet(), tariffIds ).size() != 0 )
			{
				fit = true;

				// проверяем группы договора
				if( option.getContractGroups() != 0 )
				{
					// A non-zero contractGroups mask requires at least one shared bit. Contract
					// groups 5 (binary 101) against mask 2 (010) give 0, so the option does not
					// fit; a zero mask skips this test.
					if( ( contract.getGroups() & option.getContractGroups() ) == 0 )
					{
						fit = false;
					}
				}

				// проверяем то, что разрешено ли для веба
				if( fit && web )
				{
					// если не разрешено, отключаем сразу
					if( option.isHideForWeb() )
					{
						// hideForWeb disables the option, but the group checks below still run;
						// they can only leave fit false.
						fit = false;
					}

					// а если на мод на отключение, то проверяем
					// все ли категории строго есть у договора
					// или хотя бы 1 есть у договора
					if( option.getHideForContractGroupsMode() == 0 )
					{
						// In mode 0 any overlap hides the option: contract groups 5 against hide
						// mask 4 give 4, which is non-zero, so fit becomes false. A zero mask
						// hides nothing.
						if( option.getHideForContractGroups() != 0 )
						{
							if( ( contract.getGroups() & option.getHideForContractGroups() ) != 0 )
							{
								fit = false;
							}
						}
					}
					else
					{
						// тут скрываем, если у договора есть все категории
						if( option.getHideForContractGroups() != 0 && ( contract.getGroups() & option.getHideForContractGroups() ) == option
								.getHideForContractGroups() )
						{
							// Other modes: hide only if the contract has all listed groups; a mask
							// of 0 hides nothing.
							fit = false;
						}
					}
				}
			}

			if( fit )
			{
				option.setEnable( true );
			}
		}

		// генерим событие для обработки листа обработчиков
		TariffOptionListAvailableEvent availableListEvent = EventProcessor.getInstance().request(
				new TariffOptionListAvailableEvent( contractId, userId, date, contract, tariffIds, currentContractOptionList, onlyAvailable,
						fullOptionList ) );

		// Handlers may replace or extend the list, so everything after this works on the event's
		// list and not the local one. Options added by handlers carry their own enable flags.
		fullOptionList = availableListEvent.getTariffOptionList();

		// в обработчиках к многим доступным опциям могли дописать не доступные, поэтому получаем всё равно весь лист
		// и проверяем
		List<TariffOption> result;

		// Filtering comes after the event because handlers may add disabled options; without
		// onlyAvailable the caller gets enabled and disabled options together.
		if( onlyAvailable )
		{
			result = new ArrayList<TariffOption>();

			for( TariffOption option : fullOptionList )
			{
				if( option.isEnable() )
				{
					result.add( option );
				}
			}
		}
		else
		{
			result = fullOptionList;
		}

		// добавляем режимы к опциям
		for( TariffOption o : result )
		{
			// Each returned option gets the activation modes valid at the date, with one DAO call
			// per option.
			o.setActivateModeList( tariffOptionActivateModeDao.getOptionActivateModeList( o.getId(), date ) );
		}

		return result;
	}

	/**
	 * Returns the options a web user may see for the contract. A null list loads the catalogue at
	 * the given date, and the date is passed as is, with no default to now.
	 */
	@Override
	public List<TariffOption> tariffOptionWebList( int contractId, Date date, List<TariffOption> fullOptionList )
		throws BGException
	{
		if( fullOptionList == null )
		{
			fullOptionList = tariffOptionDao.list( date );
		}

		Contract contract = contractManager.getContractById( contractId );
		List<TariffOption> result = new ArrayList<TariffOption>();

		for( TariffOption option : fullOptionList )
		{
			// проверяем то, что разрешено ли для веба
			// если не разрешено, исключаем сразу
			if( option.isHideForWeb() )
			{
				// hideForWeb excludes the option before any group test.
				continue;
			}

			// а если на мод на отключение, то проверяем
			// все ли категории строго есть у договора
			if( option.getHideForContractGroupsMode() == 0 )
			{
				// In mode 0 a non-zero mask keeps the option only when the contract shares a bit.
				// Groups 5 and mask 2 give 0, so the option is skipped; a zero mask keeps it.
				if( option.getHideForContractGroups() != 0 )
				{
					if( ( contract.getGroups() & option.getHideForContractGroups() ) == 0 )
					{
						continue;
					}
				}
			}
			else
			{
				// тут все категории строго должны быть у договора
				if( ( contract.getGroups() & option.getHideForContractGroups() ) != option.getHideForContractGroups() )
				{
					// In other modes the contract must hold every bit of the mask. Groups 5 (101)
					// and mask 6 (110) give 4, not 6, so the option is skipped; a zero mask always
					// passes because 0 equals 0.
					continue;
				}
			}

			// все проверки для веба прошли, добавляем опцию в доступные
			result.add( option );
		}

		return result;
	}

	@Override
	public void tariffOptionUpdate( TariffOption option )
		throws BGException
	{
		// The option row is written first, then its mode list replaces the stored modes for that
		// id.
		tariffOptionDao.update( option );
		tariffOptionActivateModeDao.updateTariffOptionActivateModeList( option.getId(), option.getActivateModeList() );
	}

	@Override
	public void tariffOptionDelete( int id )
		throws BGException
	{
		// удаляем связанные режимы подключения
		List<TariffOptionActivateMode> modeList = Collections.emptyList();
		// After the option is deleted, an empty mode list is stored for the same id so that its
		// activate modes are cleared as well.
		tariffOptionDao.delete( id );
		tariffOptionActivateModeDao.updateTariffOptionActivateModeList( id, modeList );
	}

	@Override
	public List<TariffOptionActivateMode> tariffOptionActivateModeList( int optionId, Date date )
		throws BGException
	{
		// Only positive option ids reach the DAO.
		if( optionId <= 0 )
		{
			throw new BGIllegalArgumentException();
		}

		return tariffOptionActivateModeDao.getOptionActivateModeList( optionId, date );
	}

	@Override
	public TariffOptionActivateMode tariffOptionActivateModeGet( int optionId, int modeId )
		throws BGException
	{
		// Goes through tariffOptionGet, so the option and all of its modes are loaded even though
		// only one mode is needed.
		TariffOption tariffOption = tariffOptionGet( optionId );

		List<TariffOptionActivateMode> list = tariffOption.getActivateModeList();
		TariffOptionActivateMode mode = null;

		for( TariffOptionActivateMode activateMode : list )
		{
			if( activateMode.getId() == modeId )
			{
				mode = activateMode;
				break;
			}
		}

		// Null when no mode of the option has modeId; if ids repeat, the first match wins.
		return mode;
	}

	@Override
	public List<ContractTariffOption> contractTariffOptionList( int contractId, Date date )
		throws BGException
	{
		return contractTariffOptionDao.list( contractId, date );
	}

	@Override
	public List<ContractTariffOption> contractTariffOptionListWeb( int contractId, Date date,
			List<ContractTariffOption> list )
		throws BGException
	{
		// A list supplied by the caller is filtered as is; null loads the contract's options at
		// the date.
		if( list == null )
		{
			list = contractTariffOptionList( contractId, date );
		}

		// Visibility comes from tariffOptionWebList over the catalogue at the same date. Contract
		// options whose option id is not in that set are dropped, and the input order is kept.
		List<TariffOption> visibleOptions = tariffOptionWebList( contractId, date, null );
		Set<Integer> visibleOptionIds = new HashSet<Integer>();
		for( TariffOption option : visibleOptions )
		{
			visibleOptionIds.add( option.getId() );
		}

		List<ContractTariffOption> result = new ArrayList<ContractTariffOption>();
		for( ContractTariffOption option : list )
		{
			if( visibleOptionIds.contains( option.getOptionId() ) )
			{
				result.add( option );
			}
		}

		return result;
	}

	@Override
	public void contractTariffOptionActivate( int contractId, int optionId, int modeId, boolean web )
		throws BGException
	{
		// A new activate manager is built for each call on the current connection, and it receives
		// this service instance and the inherited userId.
		new ContractTariffOptionActivateManager( getConnection() ).activateOption( this, userId, contractId, optionId, modeId, web );
	}

	@Override
	public int contractTariffOptionActivateWhithSum( int contractId, int optionId, int modeId, BigDecimal chargeSum,
			boolean web )
		throws BGException
	{
		// Returns the int produced by activateOptionWhithSum; chargeSum is passed through
		// unchanged.
		return new ContractTariffOptionActivateManager( getConnection() )
				.activateOptionWhithSum( this, userId, contractId, optionId, modeId, chargeSum, web );
	}

	@Override
	public void contractTariffOptionDeactivate( int contractId, int contractOptionId )
		throws BGException
	{
		// Identifies the contract option record by contractOptionId, not by the option id used for
		// activation.
		new ContractTariffOptionActivateManager( getConnection() ).deactivateOption( userId, contractId, contractOptionId );
	}

	@Override
	public void contractTariffOptionReactivate( int contractId, int contractOptionId )
		throws BGException
	{
		new ContractTariffOptionActivateManager( getConnection() ).reactivateOption( userId, contractId, contractOptionId );

	}

	@Override
	public List<ContractTariffOption> contractTariffOptionHistory( int contractId, Date date, boolean web )
		throws BGException
	{
		// The two extra true flags select the history form of the DAO query, as distinct from the
		// plain dated list in contractTariffOptionList.
		List<ContractTariffOption> result = contractTariffOptionDao.list( contractId, date, true, true );

		// если отображаем для веба, убираем скрытые
		if( web )
		{
			// For the web, history rows are narrowed to options visible under tariffOptionWebList
			// at the same date.
			result = contractTariffOptionListWeb( contractId, date, result );
		}

		return result;
	}
}
