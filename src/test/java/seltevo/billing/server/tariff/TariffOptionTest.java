/*
 * Creates tariff options for one fixed contract, 9201, which is bound to a plan made once for the
 * class, then activates them over SOAP. It checks the contract_tariff_option, contract_charge and
 * history results. option() builds an option with a single activate mode and reads both ids back
 * from the database; activate() sends that pair for contract 9201. Deactivation is checked by
 * publishing an event and polling the database until deactivated_time is set.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.tariff.option.server.event.TariffOptionDeactivateEvent;

/**
 * Tariff options over SOAP (kernel.tariff.option/TariffOptionService) on contract 9201 with plan tp, and
 * their deactivation by the server's "tariff-option-worker" on TariffOptionDeactivateEvent.
 */
public class TariffOptionTest
	extends TariffTestBase
{
	static final String NS = "http://service.common.option.tariff.kernel.bgbilling.seltevo.ru/";
	static final String P = "kernel.tariff.option/TariffOptionService";
	static int tp;

	@BeforeClass
	public static void contract()
		throws Exception
	{
		// tp is shared by both tests and is set once, before either of them runs.
		tp = plan( 4 )[0];
		// Old rows of contract 9201 are removed first, so a rerun starts with no options, charges
		// or money. INSERT IGNORE keeps charge type 1 if it already exists; the activate modes
		// refer to that type.
		sql( "DELETE FROM contract WHERE id=9201", "DELETE FROM contract_tariff WHERE cid=9201", "DELETE FROM contract_tariff_option WHERE cid=9201",
			 "DELETE FROM contract_charge WHERE cid=9201", "DELETE FROM contract_payment WHERE cid=9201", "DELETE FROM contract_balance WHERE cid=9201",
			 "INSERT IGNORE INTO contract_charge_types (id, title) VALUES (1, 'Options')",
			 "INSERT INTO contract (id, title, date1) VALUES (9201, 'to-9201', '2020-01-01')",
			 "INSERT INTO contract_tariff (cid, tpid, date1) VALUES (9201, " + tp + ", '2020-01-01')" );
	}

	/** A new option with one activate mode; its id and the mode's id. */
	static int[] option( String title, String sum, int periodCol )
		throws Exception
	{
		// tariffIdSet ties the option to plan tp, which is the plan of contract 9201, so the
		// option applies to that contract; chargeTypeId 1 is the type ensured in contract().
		soap( P, "tariffOptionUpdate", NS, "<option id=\"0\" title=\"" + title + "\" contractGroups=\"0\" enable=\"true\" hideForContractGroups=\"0\""
										   + " hideForContractGroupsMode=\"0\" hideForWeb=\"false\" tariffIdSet=\"" + tp + "\"><activateModeList>"
										   + "<activateMode id=\"0\" title=\"m\" chargeProportional=\"false\" chargeSumma=\"" + sum + "\" chargeTypeId=\"1\""
										   + " deactivationMode=\"0\" optionId=\"0\" periodCol=\"" + periodCol + "\" periodMode=\"3\" reactivationMode=\"0\"/>"
										   + "</activateModeList></option>" );
		// Titles repeat across reruns, so MAX(id) takes the option just made.
		int id = Integer.parseInt( value( "SELECT MAX(id) FROM tariff_option WHERE title='" + title + "'" ) );
		// Only one activate mode is created per option, so this query yields a single id.
		int mode = Integer.parseInt( value( "SELECT id FROM tariff_option_activate_mode WHERE option_id=" + id ) );
		return new int[] { id, mode };
	}

	static String activate( int[] option )
		throws Exception
	{
		return soap( P, "contractTariffOptionActivate", NS, "<contractId>9201</contractId><optionId>" + option[0] + "</optionId><modeId>" + option[1]
															+ "</modeId><web>false</web>" );
	}

	/** The option is listed for the contract; without money it is refused, with money it is charged. */
	@Test
	public void activateAndCharge()
		throws Exception
	{
		int[] turbo = option( "to-turbo", "150.00", 1 );
		// The sum comes back with five decimals: 150.00 is read as 150.00000.
		assertTrue( soap( P, "tariffOptionGet", NS, "<id>" + turbo[0] + "</id>" ).contains( "chargeSumma=\"150.00000\"" ) );
		String available = soap( P, "tariffOptionListAvailable", NS, "<contractId>9201</contractId><onlyAvailable>false</onlyAvailable><web>false</web>" );
		assertTrue( available, available.contains( "title=\"to-turbo\"" ) );

		String refused = activate( turbo );
		assertTrue( refused, refused.contains( "Недостаточно средств" ) );
		// A refused activation leaves no row for the option.
		assertEquals( "0", value( "SELECT COUNT(*) FROM contract_tariff_option WHERE cid=9201 AND option_id=" + turbo[0] ) );

		// 500 is put into both the payment and the balance of the current month, which covers the
		// 150 the mode charges.
		sql( "INSERT INTO contract_payment (dt, cid, pt, uid, summa, comment) VALUES (CURDATE(), 9201, 0, 1, 500, 'to')",
			 "INSERT INTO contract_balance (yy, mm, cid, summa2) VALUES (YEAR(NOW()), MONTH(NOW()), 9201, 500)" );
		activate( turbo );
		assertEquals( "150.00", value( "SELECT c.summa FROM contract_charge c JOIN contract_tariff_option o ON o.charge_id=c.id"
									   + " WHERE o.cid=9201 AND o.option_id=" + turbo[0] ) );
		// A date far ahead makes the history include the option just activated.
		String list = soap( P, "contractTariffOptionHistory", NS, "<contractId>9201</contractId><date>2099-01-01T00:00:00</date><web>false</web>" );
		assertTrue( list, list.contains( "optionTitle=\"to-turbo\"" ) );
	}

	/** An open option is closed by the worker when the deactivate event arrives. */
	@Test
	public void workerDeactivates()
		throws Exception
	{
		// A sum of 0 keeps this activation independent of any money left by the other test, whose
		// run order is not fixed.
		int[] tv = option( "to-tv", "0", 0 );
		activate( tv );
		String id = value( "SELECT id FROM contract_tariff_option WHERE cid=9201 AND option_id=" + tv[0] );
		assertNull( value( "SELECT deactivated_time FROM contract_tariff_option WHERE id=" + id ) );

		publish( new TariffOptionDeactivateEvent( 9201, 1, Integer.parseInt( id ) ) );
		String closed = null;
		// Polls up to 40 times, 500 ms apart, which gives the worker about 20 seconds to set
		// deactivated_time; the loop ends at the first non-null value.
		for( int i = 0; i < 40 && closed == null; i++ )
		{
			Thread.sleep( 500 );
			closed = value( "SELECT deactivated_time FROM contract_tariff_option WHERE id=" + id );
		}
		assertNotNull( closed );
	}
}
