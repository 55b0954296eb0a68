/*
 * Uses ProductServiceTest helpers to make a product spec with one activation mode and a linked
 * service spec, then orders it for a new contract. The first test checks the offering list, that
 * activation creates the linked service, that deactivation ends the product at midnight on a
 * month's first day, and that reactivation clears the end. The second test shows that a mode
 * belonging to another spec is refused and that no product is saved.
 */
package ru.seltevo.oss.systems.order.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;
import ru.seltevo.oss.systems.inventory.product.ProductServiceTest;

/**
 * Ordering a product for a contract, with its linked services; deactivation to the end of
 * the month and reactivation.
 */
public class ProductOrderServiceTest
	extends OssTestBase
{
	static final String NS = "http://service.common.product.order.systems.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "systems.order.product/ProductOrderService", NS, body );
	}

	/**
	 * Sends an activation for a new product (id 0) with the given spec and mode, and returns the
	 * raw answer.
	 */
	static String activate( int contract, int spec, int mode )
		throws Exception
	{
		return call( "<ns:productActivate><product id=\"0\" contractId=\"" + contract + "\" accountId=\"0\" productSpecId=\"" + spec
			+ "\" activationModeId=\"" + mode + "\" devState=\"0\" userId=\"0\"/><customer>false</customer><sync>false</sync></ns:productActivate>" );
	}

	@Test
	public void activateDeactivateReactivate()
		throws Exception
	{
		int spec = ProductServiceTest.spec( "o3-tv", 0, ProductServiceTest.mode( "o3 till month end", 3, 0, 5, 1 ), "" );
		// Each spec here gets exactly one activation mode, so this query returns a single id.
		int mode = Integer.parseInt( query( "SELECT id FROM inv_product_spec_activation_mode WHERE productSpecId=" + spec ) );
		// Links service spec 91 to the product spec, so activation must create a service of spec
		// 91.
		ProductServiceTest.call( "<ns:serviceLinkUpdate><productSpecId>" + spec + "</productSpecId><linkList productSpecId=\"" + spec
			+ "\" serviceSpecId=\"91\"/></ns:serviceLinkUpdate>" );
		int contract = newContract( "o3-contract" );

		String offers = call( "<ns:productOfferingList><moduleId>0</moduleId><contractId>" + contract + "</contractId><accountId>0</accountId><productSpecId>"
			+ spec + "</productSpecId><availableOnly>true</availableOnly><customer>false</customer></ns:productOfferingList>" );
		// The offering for the new contract must be enabled and carry the spec's title.
		assertTrue( offers, offers.contains( "enable=\"true\"" ) && offers.contains( "title=\"o3-tv\"" ) );

		int product = returnInt( activate( contract, spec, mode ) );
		assertTrue( product > 0 );
		// The service created on activation carries spec 91 and the new product's id.
		assertEquals( "91", query( "SELECT serviceSpecId FROM inv_service WHERE productId=" + product ) );

		call( "<ns:productDeactivate><contractId>" + contract + "</contractId><productId>" + product
			+ "</productId><customer>false</customer><sync>false</sync></ns:productDeactivate>" );
		// Deactivation sets timeTo to midnight on the first day of a month, which is why the value
		// ends with "-01 00:00:00".
		assertTrue( query( "SELECT timeTo FROM inv_product WHERE id=" + product ).endsWith( "-01 00:00:00" ) );

		call( "<ns:productReactivate><contractId>" + contract + "</contractId><productId>" + product + "</productId><sync>false</sync></ns:productReactivate>" );
		// Reactivation clears timeTo back to null.
		assertNull( query( "SELECT timeTo FROM inv_product WHERE id=" + product ) );
	}

	@Test
	public void modeOfAnotherSpecIsRefused()
		throws Exception
	{
		int a = ProductServiceTest.spec( "o3-a", 0, ProductServiceTest.mode( "o3 a", 5, 1, 0, 0 ), "" );
		int b = ProductServiceTest.spec( "o3-b", 0, ProductServiceTest.mode( "o3 b", 5, 1, 0, 0 ), "" );
		// Reads the only mode of spec b, so that it can be offered for spec a.
		int modeOfB = Integer.parseInt( query( "SELECT id FROM inv_product_spec_activation_mode WHERE productSpecId=" + b ) );
		int contract = newContract( "o3-contract-2" );
		String answer = activate( contract, a, modeOfB );
		// The refusal must quote "ID " followed by b's mode id, and the count shows no product was
		// stored.
		assertTrue( answer, fault( answer, "ID " + modeOfB ) );
		assertEquals( "0", query( "SELECT COUNT(*) FROM inv_product WHERE contractId=" + contract ) );
	}
}
