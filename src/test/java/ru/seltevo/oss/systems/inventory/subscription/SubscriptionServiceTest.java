/*
 * Checks subscription types, which are stored in tariff_option, together with their modes and a
 * contract's subscriptions. A dependent type is refused until the contract holds its base type,
 * and a subscription closed with timeTo cannot be closed a second time. Other tests show that a
 * mode needs an existing type and that a type with modes is not deleted. The module 1 path uses
 * the same NS but keeps its rows in inv_subscription_1.
 */
package ru.seltevo.oss.systems.inventory.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * Subscription types (with a dependency), their modes, and a contract's subscriptions.
 */
public class SubscriptionServiceTest
	extends OssTestBase
{
	static final String NS = "http://service.common.subscription.inventory.systems.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "systems.inventory.subscription/SubscriptionService", NS, body );
	}

	static int type( String title, String depends )
		throws Exception
	{
		// The update's answer is not read; instead the id is taken as the highest tariff_option id
		// with this title. If the same title exists from before, MAX picks the newest row.
		call( "<ns:subscriptionTypeUpdate><arg0 id=\"0\" title=\"" + title + "\" depends=\"" + depends
			+ "\" contractGroups=\"0\" hideForCustomer=\"false\" hideActivationForCustomer=\"false\" enable=\"false\"/></ns:subscriptionTypeUpdate>" );
		return Integer.parseInt( query( "SELECT MAX(id) FROM tariff_option WHERE title='" + title + "'" ) );
	}

	/**
	 * Every mode made here has periodMode 5 and periodValue 1; the mode's id is returned.
	 */
	static int mode( int type )
		throws Exception
	{
		return returnInt( call( "<ns:subscriptionModeUpdate><arg0 id=\"0\" title=\"o9 month\" typeId=\"" + type
			+ "\" periodMode=\"5\" periodValue=\"1\" unsubscribeMode=\"0\"/></ns:subscriptionModeUpdate>" ) );
	}

	static String subscribe( int contract, int type, int mode )
		throws Exception
	{
		// Returns the raw answer, which holds subscriptionUpdateResponse on success or a Fault.
		return call( "<ns:subscriptionUpdate><arg0 id=\"0\" contractId=\"" + contract + "\" typeId=\"" + type + "\" subscribeMode=\"" + mode
			+ "\" servId=\"0\" userId=\"0\"/><arg1>true</arg1></ns:subscriptionUpdate>" );
	}

	@Test
	public void dependentTypeNeedsItsBaseAndClosesOnce()
		throws Exception
	{
		int base = type( "o9 base " + RUN, "" );
		int extra = type( "o9 extra " + RUN, String.valueOf( base ) );
		int baseMode = mode( base );
		int extraMode = mode( extra );
		int contract = newContract( "o9-contract" );

		// While the contract lacks the base subscription, the extra type is refused with a fault
		// containing "недоступна".
		assertTrue( fault( subscribe( contract, extra, extraMode ), "недоступна" ) );
		assertTrue( subscribe( contract, base, baseMode ).contains( "subscriptionUpdateResponse" ) );
		String available = call( "<ns:subscriptionTypeListAvailable><arg0>" + contract + "</arg0><arg3>false</arg3><arg4>false</arg4></ns:subscriptionTypeListAvailable>" );
		// After the base subscription, the available list offers the extra type and no longer
		// offers the base.
		assertTrue( available, available.contains( "title=\"o9 extra " + RUN + "\"" ) && !available.contains( "title=\"o9 base " + RUN + "\"" ) );
		assertTrue( subscribe( contract, extra, extraMode ).contains( "subscriptionUpdateResponse" ) );

		int id = Integer.parseInt( query( "SELECT id FROM inv_subscription WHERE contractId=" + contract + " AND typeId=" + extra ) );
		// A fresh subscription has a null timeTo.
		assertNull( query( "SELECT timeTo FROM inv_subscription WHERE id=" + id ) );
		// The close request repeats the subscription's id, contract, type and mode and adds
		// timeTo. It is sent twice: the first call succeeds, and the second is refused with
		// "отменена".
		String close = "<ns:subscriptionUpdate><arg0 id=\"" + id + "\" contractId=\"" + contract + "\" typeId=\"" + extra
			+ "\" subscribeMode=\"" + extraMode + "\" timeTo=\"2026-12-20T00:00:00\" servId=\"0\" userId=\"0\"/><arg1>true</arg1></ns:subscriptionUpdate>";
		assertTrue( call( close ).contains( "subscriptionUpdateResponse" ) );
		assertTrue( fault( call( close ), "отменена" ) );
		// The stored end time is the one set by the first close.
		assertEquals( "2026-12-20 00:00:00", query( "SELECT timeTo FROM inv_subscription WHERE id=" + id ) );
	}

	@Test
	public void modeNeedsAnExistingTypeAndTypeWithModesStays()
		throws Exception
	{
		// A mode for missing type 999999 is refused with a fault that names that id.
		assertTrue( fault( call( "<ns:subscriptionModeUpdate><arg0 id=\"0\" title=\"x\" typeId=\"999999\" periodMode=\"5\" periodValue=\"1\" unsubscribeMode=\"0\"/></ns:subscriptionModeUpdate>" ), "999999" ) );
		int type = type( "o9 kept", "" );
		mode( type );
		// A type with a mode is refused on delete with "режимы", and the count of 1 shows its row
		// remains.
		assertTrue( fault( call( "<ns:subscriptionTypeDelete><arg0>" + type + "</arg0></ns:subscriptionTypeDelete>" ), "режимы" ) );
		assertEquals( "1", query( "SELECT COUNT(*) FROM tariff_option WHERE id=" + type ) );
	}

	/** Module 1 keeps its modes and subscriptions in the *_1 tables; a subscription reads back the mode it was made with. */
	@Test
	public void moduleOneSubscriptionKeepsItsMode()
		throws Exception
	{
		String path = "systems.inventory.subscription/1/SubscriptionService";
		int type = type( "o9 module " + RUN, "" );
		// The mode is created through the module 1 path, and its id is compared with the one read
		// back below.
		int mode = returnInt( soap( path, NS, "<ns:subscriptionModeUpdate><arg0 id=\"0\" title=\"o9 m1\" typeId=\"" + type
			+ "\" periodMode=\"5\" periodValue=\"1\" unsubscribeMode=\"0\"/></ns:subscriptionModeUpdate>" ) );
		int contract = newContract( "o9-module" );
		soap( path, NS, "<ns:subscriptionUpdate><arg0 id=\"0\" contractId=\"" + contract + "\" typeId=\"" + type + "\" subscribeMode=\"" + mode
			+ "\" servId=\"0\" userId=\"0\"/><arg1>true</arg1></ns:subscriptionUpdate>" );
		// The subscription made on the module path is found in inv_subscription_1, not in
		// inv_subscription.
		String id = query( "SELECT id FROM inv_subscription_1 WHERE contractId=" + contract );
		String got = soap( path, NS, "<ns:subscriptionGet><arg0>" + id + "</arg0></ns:subscriptionGet>" );
		// Reading the subscription back must give the same positive mode id it was made with.
		assertTrue( got, mode > 0 && got.contains( "subscribeMode=\"" + mode + "\"" ) );
	}
}
