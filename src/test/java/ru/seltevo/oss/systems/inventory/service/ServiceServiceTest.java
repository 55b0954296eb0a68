/*
 * Builds a two-level service spec tree and a service on a new contract, then lists and deletes the
 * contract's services by product. Product id 55 ties the service to the list and delete requests,
 * and the inv_service table is queried to confirm each step.
 */
package ru.seltevo.oss.systems.inventory.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * Service spec tree and the services of a contract.
 */
public class ServiceServiceTest
	extends OssTestBase
{
	static final String NS = "http://service.common.service.inventory.systems.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "systems.inventory.service/ServiceService", NS, body );
	}

	/**
	 * Creates a spec (id 0) under parentId, with 0 giving a root spec, and returns the new id.
	 */
	static int spec( String title, int parentId )
		throws Exception
	{
		return returnInt( call( "<ns:serviceSpecUpdate><serviceSpec id=\"0\" title=\"" + title + "\" entitySpecId=\"0\" entityId=\"0\" moduleId=\"0\" parentId=\""
			+ parentId + "\"/></ns:serviceSpecUpdate>" ) );
	}

	@Test
	public void specTreeAndContractServices()
		throws Exception
	{
		int parent = spec( "o4 access", 0 );
		int child = spec( "o4 vlan", parent );
		String tree = call( "<ns:serviceSpecTree><moduleId>-1</moduleId></ns:serviceSpecTree>" );
		// The parent must come before its child in the tree answer, and the child must carry the
		// parent's id as parentId.
		assertTrue( tree, tree.indexOf( "title=\"o4 access\"" ) < tree.indexOf( "title=\"o4 vlan\"" ) && tree.contains( "parentId=\"" + parent + "\"" ) );

		int contract = newContract( "o4-contract" );
		int service = returnInt( call( "<ns:serviceUpdate><service id=\"0\" contractId=\"" + contract + "\" accountId=\"0\" productId=\"55\" serviceSpecId=\"" + child
			+ "\" timeFrom=\"2026-01-01T00:00:00\" deviceState=\"0\"/></ns:serviceUpdate>" ) );
		// The contract's one inv_service row has the id that serviceUpdate returned.
		assertEquals( query( "SELECT id FROM inv_service WHERE contractId=" + contract ), String.valueOf( service ) );
		assertTrue( call( "<ns:serviceList><contractId>" + contract + "</contractId><productId>55</productId></ns:serviceList>" )
			.contains( "serviceSpecId=\"" + child + "\"" ) );

		call( "<ns:serviceDeleteByProduct><contractId>" + contract + "</contractId><productId>55</productId></ns:serviceDeleteByProduct>" );
		// Deleting by product 55 leaves the contract with no services at all.
		assertEquals( "0", query( "SELECT COUNT(*) FROM inv_service WHERE contractId=" + contract ) );
	}
}
