/*
 * Shared base for directory-editing actions. getTable maps a numeric mode to the table holding
 * that directory, or null for an unknown mode. The other two helpers read a configured list of
 * parameter keys under "address.<name>" from setup and render them as XML. getComboBoxValue emits
 * every key with its title, while getTableValueI emits only the keys that have a stored value for
 * the given record.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.KernelConst;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * Класс для редактирования справочной информации
 */
public abstract class ActionDirectoryBase extends ActionBase
{
	/**
	 * Получить имя таблицы по константе
	 *
	 * @param mode Константа таблицы
	 */
	protected String getTable( int mode )
	{
		String table = null;

		switch( mode )
		{
			case 0:
				table = "contract_charge_types";
				break;

			case 1:
			case 9:
				table = "contract_payment_types";
				break;

			case KernelConst.DIRECTORY_ADDRESS_CITY_MODE:
				table = "address_city";
				break;

			case KernelConst.DIRECTORY_ADDRESS_AREA_MODE:
				table = "address_area";
				break;

			case KernelConst.DIRECTORY_ADDRESS_STREET_MODE:
				table = "address_street";
				break;

			case KernelConst.DIRECTORY_ADDRESS_QUARTER_MODE:
				table = "address_quarter";
				break;

			case 11:
				table = "contract_parameter_type_4_directory";
				break;

			case 15:
				table = "script";
				break;

			case KernelConst.DIRECTORY_CONTRACT_COMMENT_PATTERN_MODE:
				table = "contract_comment_patterns";
				break;

			case KernelConst.DIRECTORY_ADDRESS_COUNTRY_MODE:
				table = "address_country";
				break;

			// Unknown modes yield null, so callers must check the result before building SQL.
			default:
				table = null;
		}

		return table;
	}

	/**
	 * Получить значение бд для списка
	 *
	 * @param paramString
	 * @param tableId
	 * @param recordId
	 * @param data
	 */
	protected void getComboBoxValue( String paramString, String tableId, int recordId, Element data )
	{
		// Setup keys are namespaced under "address.". For example, paramString "house" reads the
		// key list from address.house and each title from address.house.<key>.title.
		paramString = "address." + paramString;

		List<String> paramList = Utils.toList(setup.get( paramString, null ));

		Element params = createElement( data, "params" );

		for( String str : paramList )
		{
			// Each configured key becomes one item, and its title is null when no title is
			// configured.
			Element item = createElement( params, "item" );
			String titleParam = setup.get( paramString+"."+str+".title", null );

			item.setAttribute( "id", str );
			item.setAttribute( "title", titleParam );
		}
	}

	/**
	 * Получить значение бд для поля ввода
	 *
	 * @param paramString
	 * @param tableId
	 * @param recordId
	 * @param rootNode
	 */
	protected void getTableValueI( String paramString, String tableId, int recordId, Element rootNode )
	{
		paramString = "address." + paramString;

		List<String> paramList = Utils.toList( setup.get( paramString, null ));

		AddressManager addressManager = new AddressManager( con, setup );
		Map<String, String> paramMap = addressManager.getAddressParams( tableId, recordId );

		Element tableEl = createElement( rootNode, "table" );
		Element dataEl = createElement( tableEl, "data" );

		for( String str : paramList )
		{
			// Keys that are configured but have no stored value for this record are skipped, so
			// the table shows only filled parameters. The type attribute is read from
			// address.<name>.<key>.type.
			if( paramMap.get( str ) != null )
			{
				Element row = createElement( dataEl, "row" );

				row.setAttribute( "id", str );
				row.setAttribute( "param_title", setup.get( paramString+"."+str+".title", null ));
				row.setAttribute( "param_value", paramMap.get( str ));
				row.setAttribute( "type", setup.get( paramString+"."+str+".type", null ));
			}
		}
	}
}
