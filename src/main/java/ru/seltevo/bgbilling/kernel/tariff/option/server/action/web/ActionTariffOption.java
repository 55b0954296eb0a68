/*
 * Web action for a contract's tariff options: it lists active and available options, activates,
 * deactivates and reactivates them, and shows the history. execute builds the listing and
 * publishes each value twice, as a Result attribute and as a result parameter. activate,
 * deactivate and reactivate rebuild the listing with execute(0) in a finally block, so the page
 * reflects current state even when the operation throws. When the bonus plugin is installed,
 * activate first decides from the plugin setup and the contract's bonus balance whether to
 * redirect to the bonus action, refuse, or activate directly.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.action.web;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.plugins.bonus.common.service.BonusService;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Result;

public class ActionTariffOption
	extends AbstractAction
{
	@Resource
	private TariffOptionService tariffOptionService;

	public Result<ContractTariffOption> execute()
		throws BGException
	{
		// A missing option_id arrives as -1, which execute treats like 0 and replaces with the
		// first available option.
		return execute( req.getInt( "option_id", -1 ) );
	}

	protected Result<ContractTariffOption> execute( int optionId )
		throws BGException
	{
		int modeId = req.getInt( "mode_id", -1 );

		Result<ContractTariffOption> result = new Result<ContractTariffOption>();
		result.setAttribute( "option_id", optionId );
		result.setAttribute( "mode_id", modeId );

		setResultParam( "option_id", optionId );
		setResultParam( "mode_id", modeId );

		Date today = new Date();

		// активированные тарифные опции
		ContractTariffOptionDao ctom = new ContractTariffOptionDao( con );
		// Options already active today for contract cid; they become the result list and are
		// passed on to the availability check.
		List<ContractTariffOption> currentContractOptionList = ctom.list( cid, today );

		// доступные опции
		List<TariffOption> availableOptions = availableOptions( result, today, currentContractOptionList );

		// With no available options both ids are reset to 0, so no modes are published. Otherwise
		// a non-positive id picks the first entry; for example, a request without option_id where
		// the first available option has id 7 is shown with option 7 selected.
		if( availableOptions.size() == 0 )
		{
			optionId = 0;
			modeId = 0;
		}
		else if( optionId <= 0 )
		{
			optionId = availableOptions.get( 0 ).getId();
		}

		// The loop does not break, so if ids repeat, the modes of the last match win; an id that
		// matches no available option publishes no available_modes.
		if( optionId > 0 )
			for( TariffOption to : availableOptions )
				if( to.getId() == optionId )
				{
					result.setAttribute( "available_modes", to.getActivateModeList() );
					setResultParam( "available_modes", to.getActivateModeList() );
				}
		result.setList( currentContractOptionList );

		return result;
	}

	public void activate()
		throws BGException
	{
		int optionId = req.getInt( "option_id", -1 );
		int modeId = req.getInt( "mode_id", -1 );

		// Activation needs both ids to be positive; otherwise the else branch only refreshes the
		// form parameters.
		if( optionId > 0 && modeId > 0 )
		{
			// если подключен плагин Бонус
			if( BGPluginManagerServer.getManager_2().getPlugin( "ru.seltevo.bgbilling.plugins.bonus" ) != null )
			{
				// запрашиваем сервис бонусов
				BonusService bonusService = context.newService( BonusService.class, 0 );
				// Если опцию можно активировать только бонусами
				if( isPayOnlyBonus( modeId, optionId ) )
				{
					// Если перенаправление недоступно.
					if( req.get( "redirect" ) != null )
					{
						throw new BGMessageException( "Оплатить данную тарифную опцию можно было только бонусами." );
					}

					TariffOptionActivateMode mode = tariffOptionService.tariffOptionActivateModeGet( optionId, modeId );
					// рассчитывается максимальная сумма бонусов
					BigDecimal sum = bonusService.bonusSummaMaxAdvanced( cid, 0, mode.getChargeSumma(), false, mode.getChargeSumma() );
					// если можно активировать полной суммой в бонусах и можно оплатить бонусами
					if( isPayBonus( modeId, optionId ) && sum.compareTo( mode.getChargeSumma() ) == 0 )
					{
						redirectToBonus( modeId, optionId );
						return;
					}
					else
					{
						String sBonus;
						// Zero is written as a literal "0"; for non-zero amounts, trailing zeros
						// are stripped, so a 40.50 balance against a 100.00 charge reads "У вас -
						// 40.5, необходимо - 100".
						if( sum.compareTo( BigDecimal.ZERO ) != 0 )
						{
							// убираю последние нули, если сумма не равна 0
							sBonus = sum.stripTrailingZeros().toPlainString();
						}
						else
						{
							sBonus = "0";
						}

						throw new BGMessageException( "Данную тарифную опцию можно активировать только бонусами, но у вас их недостаточно. У вас - " + sBonus + ", необходимо - " + mode.getChargeSumma().stripTrailingZeros().toPlainString() + "." );
					}
				}
				// если опцию можно активировать бонусами и перенаправление доступно.
				if( isPayBonus( modeId, optionId ) && req.get( "redirect" ) == null )
				{
					redirectToBonus( modeId, optionId );
					return;
				}
			}

			try
			{
				// If activation throws, the finally block still refreshes the listing, and the
				// exception then propagates.
				tariffOptionService.contractTariffOptionActivate( cid, optionId, modeId, true );
			}
			finally
			{
				setResult( execute( 0 ) );
			}
		}
		else
		{
			Date today = new Date();

			// активированные тарифные опции
			ContractTariffOptionDao ctom = new ContractTariffOptionDao( con );
			List<ContractTariffOption> currentContractOptionList = ctom.list( cid, today );

			// доступные опции
			List<TariffOption> availableOptions = availableOptions( null, today, currentContractOptionList );

			// Runs only when an option is chosen without a valid mode; it publishes that option's
			// modes so one can be picked.
			if( optionId > 0 )
			{
				if( availableOptions.size() == 0 )
				{
					optionId = 0;
					modeId = 0;
				}
				else if( optionId <= 0 )
				{
					optionId = availableOptions.get( 0 ).getId();
				}

				if(  optionId > 0 )
					for( TariffOption to : availableOptions )
						if( to.getId() == optionId )
						{
							setResultParam( "available_modes", to.getActivateModeList() );

						}
			}

			setResultParam( "option_id", optionId );
			setResultParam( "mode_id", modeId );
		}
	}

	private List<TariffOption> availableOptions( Result<?> result, Date today, List<ContractTariffOption> currentContractOptionList )
		throws BGException
	{
		final String HOOK = "tariffOption.dontCheckOnActivateAlreadyActivated";
		final String OLD_HOOK = "allow.parallel.option.activate";
		// The new setup key wins, and the old key is its default. When true, only the local
		// reference is replaced, so the service sees no active options while callers keep the real
		// list.
		if( setup.getBoolean( HOOK, setup.getBoolean( OLD_HOOK, false ) ) )
			currentContractOptionList = new ArrayList<ContractTariffOption>();

		// доступные опции
		List<TariffOption> options = tariffOptionService.tariffOptionListAvailable( cid, today, currentContractOptionList, false , true );
		List<TariffOption> availableOptions = new ArrayList<TariffOption>();
		// Only enabled options count as available; the full list is still published as "options".
		for( TariffOption to : options )
			if( to.isEnable() )
				availableOptions.add( to );

		if( result != null )
		{
			result.setAttribute( "options", options );
			result.setAttribute( "available_options", availableOptions );
		}

		setResultParam( "options", options );
		setResultParam( "available_options", availableOptions );

		return availableOptions;
	}

	public void deactivate()
		throws BGException
	{
		int id = req.getInt( "id", -1 );
		try
		{
			tariffOptionService.contractTariffOptionDeactivate( cid, id );
		}
		finally
		{
			setResult( execute( 0 ) );
		}
	}

	public void reactivate()
		throws BGException
	{
		int id = req.getInt( "id", -1 );
		try
		{
			tariffOptionService.contractTariffOptionReactivate( cid, id );
		}
		finally
		{
			setResult( execute( 0 ) );
		}
	}

	public List<ContractTariffOption> history()
		throws BGException
	{
		// Without a date parameter, the history is taken as of now.
		Date date = req.getDateTime( "date", new Date() );
		return tariffOptionService.contractTariffOptionHistory( cid, date, true );
	}

	/**
	 * Проверяет можно ли оплатить опцию с данным modeId бонусами. Актуально для Бонусного Плагина
	 * @param modeId modeId
	 * @param optionId optionId
	 * @return true - можно оплатить бонусами, иначе - false
	 * @throws BGException
	 */
	private boolean isPayBonus( int modeId, int optionId )
		throws BGException
	{
		// Returns true only when the plugin is included for the contract, the bonus balance is
		// positive, the mode is among the option's modes for today, its charge is positive, and
		// the bonus percent for its charge type is positive.
		BonusService bonusService = context.newService( BonusService.class, 0 );
		//Плагин Бонусы подключен и есть бонусы.
		if( bonusService.pluginInclude( cid ) && bonusService.balance( cid, new Date() ).compareTo( BigDecimal.ZERO ) == 1  )
		{
			List<TariffOptionActivateMode> listMode = tariffOptionService.tariffOptionActivateModeList( optionId, new Date() );
			TariffOptionActivateMode mode = null;
			for( TariffOptionActivateMode element : listMode )
			{
				if( element.getId() == modeId )
				{
					mode = element;
					break;
				}
			}
			// сумма оплаты и процент оплаты бонусом не ноль
			if( mode != null && mode.getChargeSumma().compareTo( BigDecimal.ZERO ) == 1 && bonusService.percentOfBonus( mode.getChargeTypeId() ) > 0 )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Проверяет можно ли оплатить опцию только бонусами (для Бонусного Плагина)
	 * @param modeId modeId
	 * @param optionId optionId
	 * @return true - можно, иначе - false
	 * @throws BGException
	 */
	private boolean isPayOnlyBonus( int modeId, int optionId )
		throws BGException
	{
		// список кодов тарифных опций(через запятую), остальные можно оплатить бонусами по возможности, но можно и другим способом.
		// Указывается в бонусном плагине.
		Preferences setup = BGPluginManagerServer.getManager_2().getPlugin( "ru.seltevo.bgbilling.plugins.bonus" ).getSetup();
		// The setting holds option ids; an entry that fails to parse falls back to -1, which never
		// matches, because activate only gets here with a positive optionId.
		List<String> list = Utils.toList( setup.get( "tariffOptionsPaymentOnlyWithBonuses" ) );

		for( String str : list )
		{
			int id = Utils.parseInt( str, -1 );
			if( id == optionId )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Перенаправляет на Action Bonus и команду tariffOption
	 * @param modeId
	 * @param optionId
	 */
	private void redirectToBonus( int modeId, int optionId )
	{
		try
		{
			String url = context.getRequest().getRequestURI();
			// Redirects to the same URI with the bonus action's query; on IOException the trace is
			// only printed, and activate returns without activating.
			context.getResponse().sendRedirect( url + "?action=Bonus&module=ru.seltevo.bgbilling.plugins.bonus&mid=0&command=tariffOption&optionId=" + optionId + "&modeId=" + modeId );
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}
}
