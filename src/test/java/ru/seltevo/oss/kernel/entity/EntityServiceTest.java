/*
 * Exercises the entity SOAP service: one attribute spec is made per type code, the attribute specs
 * are bound to a new entity spec, and the result is read back through the service and through the
 * link table. A second test adds items to a list-type attribute and deletes one. Every request
 * goes through call, which passes its body, the entity service path and NS to soap, so the ns:
 * prefix in each body pairs with NS.
 */
package ru.seltevo.oss.kernel.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * Entity specs with attributes of each kind, list attribute values.
 */
public class EntityServiceTest
	extends OssTestBase
{
	/**
	 * Namespace that the ns: prefix of each request body in this class is bound to.
	 */
	static final String NS = "http://service.common.entity.kernel.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "kernel.entity/EntityService", NS, body );
	}

	/**
	 * Creates an attribute spec with id 0 and history off, and returns the id that returnInt reads
	 * from the answer. The title is pasted into the XML as it is, so it must hold no quote or
	 * angle bracket.
	 */
	static int attr( String title, int type )
		throws Exception
	{
		return returnInt( call( "<ns:entitySpecAttrUpdate><arg0 id=\"0\" title=\"" + title + "\"><history>false</history><type>" + type
			+ "</type></arg0></ns:entitySpecAttrUpdate>" ) );
	}

	@Test
	public void specWithAttributesOfEachKind()
		throws Exception
	{
		StringBuilder links = new StringBuilder();
		// Six type codes make one attribute each, so the link-table count checked below is 6.
		// Adding a code here means changing that expected count.
		int[] types = { 1, 2, 4, 5, 7, 8 };
		for( int type : types )
		{
			int id = attr( "o1 attr " + type, type );
			assertTrue( id > 0 );
			// Collects one attributeList element per new id; the spec request then wraps them in
			// an outer attributeList.
			links.append( "<attributeList id=\"" ).append( id ).append( "\"/>" );
		}
		int spec = returnInt( call( "<ns:entitySpecUpdate><arg0 id=\"0\" title=\"o1 spec\"><attributeList>" + links
			+ "</attributeList><entitySpecTypeId>1</entitySpecTypeId><hidden>false</hidden></arg0></ns:entitySpecUpdate>" ) );
		assertTrue( spec > 0 );

		String got = call( "<ns:entitySpecGet><arg0>" + spec + "</arg0></ns:entitySpecGet>" );
		// The get answer must hold both the spec's title and the last attribute's title; the
		// answer itself is the failure message.
		assertTrue( got, got.contains( "title=\"o1 spec\"" ) && got.contains( "title=\"o1 attr 8\"" ) );
		assertEquals( "6", query( "SELECT COUNT(*) FROM entity_spec_attr_link WHERE entitySpecId=" + spec ) );
		// Listing by type code 7 must include the attribute made for that code in the loop.
		assertTrue( call( "<ns:entitySpecAttrListByType><arg0>7</arg0></ns:entitySpecAttrListByType>" ).contains( "o1 attr 7" ) );
	}

	@Test
	public void listItemsAreAddedAndOneIsDeleted()
		throws Exception
	{
		int list = attr( "o1 colour", 4 );
		int red = returnInt( call( "<ns:entitySpecAttrListItemUpdate><arg0>" + list + "</arg0><arg1 id=\"0\" title=\"red\"/></ns:entitySpecAttrListItemUpdate>" ) );
		int green = returnInt( call( "<ns:entitySpecAttrListItemUpdate><arg0>" + list + "</arg0><arg1 id=\"0\" title=\"green\"/></ns:entitySpecAttrListItemUpdate>" ) );
		// green > red checks that the second item got a later id than the first.
		assertTrue( red > 0 && green > red );

		String deleted = call( "<ns:entitySpecAttrListItemDelete><arg0>" + list + "</arg0><arg1>" + green + "</arg1></ns:entitySpecAttrListItemDelete>" );
		// The delete is judged only by the absence of a Fault in the answer.
		assertTrue( deleted, !deleted.contains( "Fault" ) );
		String items = call( "<ns:entitySpecAttrListItemList><arg0>" + list + "</arg0></ns:entitySpecAttrListItemList>" );
		assertTrue( items, items.contains( "title=\"red\"" ) && !items.contains( "title=\"green\"" ) );
	}
}
