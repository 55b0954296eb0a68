/*
 * Drives the resource inventory SOAP service of module 1 from start to finish. In each test, call
 * sends a body through the shared soap helper with this service's path and namespace. The ids it
 * returns are put into the XML of the next request and into the SQL read back with query, so the
 * steps of a test must run in their written order. Each test makes its own uniquely titled
 * category, so the tests do not depend on one another's rows.
 */
package ru.seltevo.oss.systems.inventory.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * VLAN and IP inventory of module 1: categories, resources, free slots and subscriptions.
 */
public class ResourceServiceTest
	extends OssTestBase
{
	/**
	 * Namespace passed to soap with every body; the bodies refer to it through the ns prefix on
	 * their operation elements.
	 */
	static final String NS = "http://common.resource.inventory.systems.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "systems.inventory.resource/1/ResourceService", NS, body );
	}

	@Test
	public void vlanRangeSubscribedOnceWhenPersonal()
		throws Exception
	{
		// Category and resource are sent with id 0, and the returned ids are then asserted
		// positive, so both are new rows.
		int category = returnInt( call( "<ns:vlanCategoryUpdate><category id=\"0\" parentId=\"0\" title=\"o5 access\"/></ns:vlanCategoryUpdate>" ) );
		int resource = returnInt( call( "<ns:vlanResourceUpdate><vlan id=\"0\" title=\"o5 block\" categoryId=\"" + category
			+ "\" vlanFrom=\"300\" vlanTo=\"301\"/></ns:vlanResourceUpdate>" ) );
		assertTrue( category > 0 && resource > 0 );

		String free = "<ns:freeVlan><vlanResourceCategoryIds>" + category + "</vlanResourceCategoryIds><dateFrom>2026-12-01T00:00:00</dateFrom></ns:freeVlan>";
		// Nothing in the 300-301 range is taken yet, so the lowest value, 300, is offered.
		assertEquals( 300, returnInt( call( free ) ) );
		String subscribe = "<ns:vlanResourceSubscribe><vlan>300</vlan><subscriberId>%d</subscriberId><subscriberTitle>s</subscriberTitle>"
			+ "<dateFrom>2026-12-01T00:00:00</dateFrom><vlanResourceCategoryIds>" + category
			+ "</vlanResourceCategoryIds><isVlanPersonal>true</isVlanPersonal></ns:vlanResourceSubscribe>";
		// A personal subscription to 300 for subscriber 1 takes it out of the pool, so the same
		// free query now answers 301.
		assertTrue( call( String.format( subscribe, 1 ) ).contains( "<return>true</return>" ) );
		assertEquals( 301, returnInt( call( free ) ) );
		// The same vlan for subscriber 2 must fault, and the subscription table must still hold
		// exactly one row for this resource.
		assertTrue( fault( call( String.format( subscribe, 2 ) ), "vlan" ) );
		assertEquals( "1", query( "SELECT COUNT(*) FROM inv_vlan_resource_subscription_1 WHERE vlanResId=" + resource ) );

		// A range whose start, 9, is above its end, 5, is rejected with a fault instead of being
		// stored.
		String bad = call( "<ns:vlanResourceUpdate><vlan id=\"0\" title=\"o5 bad\" categoryId=\"" + category + "\" vlanFrom=\"9\" vlanTo=\"5\"/></ns:vlanResourceUpdate>" );
		assertTrue( bad, bad.contains( "Fault" ) );
	}

	/** freeVlan takes the first resource with a free vlan: A (320-321, free) listed before B (330, taken). */
	@Test
	public void freeVlanFromTheFirstResourceWithOne()
		throws Exception
	{
		int category = returnInt( call( "<ns:vlanCategoryUpdate><category id=\"0\" parentId=\"0\" title=\"o5 first\"/></ns:vlanCategoryUpdate>" ) );
		call( "<ns:vlanResourceUpdate><vlan id=\"0\" title=\"o5 a\" categoryId=\"" + category + "\" vlanFrom=\"320\" vlanTo=\"321\"/></ns:vlanResourceUpdate>" );
		call( "<ns:vlanResourceUpdate><vlan id=\"0\" title=\"o5 b\" categoryId=\"" + category + "\" vlanFrom=\"330\" vlanTo=\"330\"/></ns:vlanResourceUpdate>" );
		// This subscription takes the only vlan of B, so only A still has a free one.
		assertTrue( call( "<ns:vlanResourceSubscribe><vlan>330</vlan><subscriberId>3</subscriberId><subscriberTitle>s</subscriberTitle>"
			+ "<dateFrom>2026-12-01T00:00:00</dateFrom><vlanResourceCategoryIds>" + category
			+ "</vlanResourceCategoryIds><isVlanPersonal>true</isVlanPersonal></ns:vlanResourceSubscribe>" ).contains( "<return>true</return>" ) );
		assertEquals( 320, returnInt( call( "<ns:freeVlan><vlanResourceCategoryIds>" + category
			+ "</vlanResourceCategoryIds><dateFrom>2026-12-01T00:00:00</dateFrom></ns:freeVlan>" ) ) );
	}

	@Test
	public void ipRangeSubscribedOverlapRefused()
		throws Exception
	{
		int category = returnInt( call( "<ns:ipCategoryUpdate><category id=\"0\" parentId=\"0\" title=\"o5 ip\"/></ns:ipCategoryUpdate>" ) );
		// 192.168.50.0 - 192.168.50.255
		int resource = returnInt( call( "<ns:ipResourceUpdate><resource id=\"0\" categoryId=\"" + category
			+ "\" addressFrom=\"wKgyAA==\" addressTo=\"wKgy/w==\"/><skipSubscriptionCheck>false</skipSubscriptionCheck></ns:ipResourceUpdate>" ) );
		// Asks for at most one free net with a /30 mask inside the category from the given date.
		String nets = "<ns:freeIpResourceNetList><ipResourceCategoryIds>" + category + "</ipResourceCategoryIds><dateFrom>2026-12-01T00:00:00</dateFrom>"
			+ "<mask>30</mask><max>1</max></ns:freeIpResourceNetList>";
		// Before any subscription, the first free net starts at the start of the resource range.
		assertTrue( call( nets ).contains( "subnet=\"wKgyAA==\"" ) );

		String subscribe = "<ns:ipResourceSubscribe><subscriberId>%d</subscriberId><subscriberTitle>s</subscriberTitle><ipResourceCategoryIds>" + category
			+ "</ipResourceCategoryIds><ipResourceId>" + resource + "</ipResourceId><addressFrom>%s</addressFrom><addressTo>%s</addressTo>"
			+ "<dateFrom>2026-12-01T00:00:00</dateFrom></ns:ipResourceSubscribe>";
		// A successful subscription answers with the resource it was placed in.
		assertTrue( call( String.format( subscribe, 1, "wKgyAA==", "wKgyAw==" ) ).contains( "ipResId=\"" + resource + "\"" ) );
		// Once the first range is subscribed, the first free /30 net reported is a different
		// subnet.
		assertTrue( call( nets ).contains( "subnet=\"wKgyBA==\"" ) );
		// Subscriber 2 asks for an address inside subscriber 1's range, and the overlap must
		// fault.
		assertTrue( fault( call( String.format( subscribe, 2, "wKgyAg==", "wKgyAg==" ) ), "ip" ) );
		// subscriber 1 takes a second address; unsubscribing the first by its id keeps the second
		assertTrue( call( String.format( subscribe, 1, "wKgyCA==", "wKgyCA==" ) ).contains( "ipResId=\"" + resource + "\"" ) );
		// MIN(id) picks the lower subscription id, which the test takes to be the first
		// subscription made above.
		call( "<ns:ipResourceUnsubscribe><subscriberId>1</subscriberId><ipResourceSubscriptionId>"
			+ query( "SELECT MIN(id) FROM inv_ip_resource_subscription_1 WHERE ipResourceId=" + resource )
			+ "</ipResourceSubscriptionId><addressFrom>wKgyAA==</addressFrom><addressTo>wKgyAw==</addressTo></ns:ipResourceUnsubscribe>" );
		// The start address of the single remaining row is read as hex, so the assertion shows
		// which subscription survived.
		assertEquals( "C0A83208", query( "SELECT HEX(addressFrom) FROM inv_ip_resource_subscription_1 WHERE ipResourceId=" + resource ) );

		// With skipSubscriptionCheck false, deleting a resource that still has a subscription
		// faults and the subscription row stays.
		String delete = call( "<ns:ipResourceDelete><arg0>" + resource + "</arg0><skipSubscriptionCheck>false</skipSubscriptionCheck></ns:ipResourceDelete>" );
		assertTrue( delete, delete.contains( "Fault" ) );
		assertEquals( "1", query( "SELECT COUNT(*) FROM inv_ip_resource_subscription_1 WHERE ipResourceId=" + resource ) );
	}
}
