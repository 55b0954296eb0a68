/*
 * Exercises the product SOAP service through the base class's soap helper. Public static helpers
 * build the XML of product specs and activation modes and send it through call. EntityCall creates
 * the entity attributes and entity specs that a product spec then points at. Each test creates its
 * own specs, contracts and rows, then checks the answers by substring and the stored data by SQL
 * through query. The event test registers scripts that write into the contract and then polls
 * until they have run.
 */
package ru.seltevo.oss.systems.inventory.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * Product catalogue with entity attributes, activation modes and service links.
 */
public class ProductServiceTest
	extends OssTestBase
{
	public static final String NS = "http://service.common.product.inventory.systems.oss.seltevo.ru/";

	public static String call( String body )
		throws Exception
	{
		// Sends body to the product service under the NS namespace and returns the raw answer
		// text.
		return soap( "systems.inventory.product/ProductService", NS, body );
	}

	/** A product spec (module 0, parent given) with one activation mode. */
	public static int spec( String title, int parentId, String mode, String attributes )
		throws Exception
	{
		// Passes entitySpecId 0; mode and attributes are raw XML and may be empty, which gives a
		// spec without activation modes or attributes.
		return spec( title, parentId, 0, mode, attributes );
	}

	static int spec( String title, int parentId, int entitySpecId, String mode, String attributes )
		throws Exception
	{
		// The title also serves as the identifier, so specs can be fetched back by it; the module
		// is always 0, and both customer flags for activation and deactivation are true.
		return returnInt( call( "<ns:productSpecUpdate><productSpec " + XSI + " id=\"0\" title=\"" + title + "\" identifier=\"" + title
			+ "\" entitySpecId=\"" + entitySpecId + "\" entityId=\"0\" activationByCustomer=\"true\" contractGroups=\"0\" deactivationByCustomer=\"true\""
			+ " hideForContractGroups=\"0\" hideForContractGroupsMode=\"0\" hideForCustomer=\"false\" moduleId=\"0\" parentId=\"" + parentId
			+ "\" periodic=\"true\"><entityAttributes>" + attributes + "</entityAttributes><activationModeList>" + mode
			+ "</activationModeList></productSpec></ns:productSpecUpdate>" ) );
	}

	public static String mode( String title, int periodMode, int periodAmount, int deactivationMode, int reactivationMode )
	{
		// Returns only the XML element; productSpecId 0 leaves it to the enclosing spec.
		return "<productSpecActivationMode id=\"0\" title=\"" + title + "\" periodMode=\"" + periodMode + "\" periodAmount=\"" + periodAmount
			+ "\" deactivationMode=\"" + deactivationMode + "\" reactivationMode=\"" + reactivationMode + "\" productSpecId=\"0\"/>";
	}

	@Test
	public void specWithAttributeModeAndServiceLink()
		throws Exception
	{
		int attr = returnInt( EntityCall.attr( "o2 serial" ) );
		// The entity spec holds the text attribute, so the spec's value for that attribute can be
		// stored.
		int entitySpec = returnInt( EntityCall.spec( "o2 product attributes", attr ) );
		int spec = spec( "o2-inet-" + RUN, 0, entitySpec, mode( "o2 month", 5, 1, 0, 0 ),
			"<entry><key>" + attr + "</key><value xsi:type=\"ns:entityAttrText\" entitySpecAttrId=\"" + attr + "\" value=\"SN-O2\"/></entry>" );
		assertTrue( spec > 0 );

		String got = call( "<ns:productSpecGetByIdentifier><identifier>o2-inet-" + RUN + "</identifier></ns:productSpecGetByIdentifier>" );
		assertTrue( got, got.contains( "value=\"SN-O2\"" ) && got.contains( "title=\"o2 month\"" ) );
		// The value is read back through the entity that the spec points at, joined on entityId.
		assertEquals( "SN-O2", query( "SELECT value FROM entity_attr_text t JOIN inv_product_spec s ON s.entityId=t.entityId WHERE s.id=" + spec ) );

		call( "<ns:serviceLinkUpdate><productSpecId>" + spec + "</productSpecId><linkList productSpecId=\"" + spec
			+ "\" serviceSpecId=\"77\"/></ns:serviceLinkUpdate>" );
		assertTrue( call( "<ns:serviceLinkList><productSpecId>" + spec + "</productSpecId></ns:serviceLinkList>" ).contains( "serviceSpecId=\"77\"" ) );
	}

	/** A list attribute filter finds the spec whose entity holds the chosen list item. */
	@Test
	public void specListFilteredByListItem()
		throws Exception
	{
		String entity = "kernel.entity/EntityService", ns = "http://service.common.entity.kernel.oss.seltevo.ru/";
		// Type 4 makes a list attribute; blue and red then become its items.
		int attr = returnInt( soap( entity, ns, "<ns:entitySpecAttrUpdate><arg0 id=\"0\" title=\"o2 colour\"><history>false</history><type>4</type></arg0></ns:entitySpecAttrUpdate>" ) );
		String item = "<ns:entitySpecAttrListItemUpdate><arg0>" + attr + "</arg0><arg1 id=\"0\" title=\"%s\"/></ns:entitySpecAttrListItemUpdate>";
		soap( entity, ns, String.format( item, "blue" ) );
		int red = returnInt( soap( entity, ns, String.format( item, "red" ) ) ); // an item id other than the attribute's
		int entitySpec = returnInt( EntityCall.spec( "o2 coloured", attr ) );
		spec( "o2-red-" + RUN, 0, entitySpec, "", "<entry><key>" + attr + "</key><value xsi:type=\"ns:entityAttrList\" entitySpecAttrId=\"" + attr + "\" value=\"" + red + "\"/></entry>" );

		// Filters on the red item's id, so the spec must be found by the value its entity holds.
		String got = call( "<ns:productSpecList><moduleId>-1</moduleId><entityFilter " + XSI + " xsi:type=\"ns:filterEntityAttrList\" entitySpecAttrIds=\"" + attr + "\" value=\"" + red + "\"/></ns:productSpecList>" );
		assertTrue( got, got.contains( "title=\"o2-red-" + RUN + "\"" ) );
	}

	@Test
	public void specCannotMoveUnderItsOwnChild()
		throws Exception
	{
		int parent = spec( "o2-parent", 0, "", "" );
		int child = spec( "o2-child", parent, "", "" );
		// Asks to put the parent under its own child; the service must refuse with a fault.
		String answer = call( "<ns:productSpecMove><parentId>" + child + "</parentId><ids>" + parent + "</ids></ns:productSpecMove>" );
		assertTrue( answer, answer.contains( "Fault" ) );
		// The parent keeps parentId 0, so the refused move changed nothing.
		assertEquals( "0", query( "SELECT parentId FROM inv_product_spec WHERE id=" + parent ) );
	}

	/** productList's intersect range lists a product whose period only overlaps it. */
	@Test
	public void productListedByOverlap()
		throws Exception
	{
		int contract = newContract( "o2-overlap" );
		// The product's period starts inside the queried range and ends after it, so it only
		// overlaps the range.
		execute( "INSERT INTO inv_product (contractId, productSpecId, timeFrom, timeTo) VALUES (" + contract + ", 0, '2026-01-15', '2026-02-15')" );
		String got = call( "<ns:productList><moduleId>-1</moduleId><contractId>" + contract + "</contractId><kernel>true</kernel>"
			+ "<intersectTimeFrom>2026-01-10T00:00:00</intersectTimeFrom><intersectTimeTo>2026-01-20T00:00:00</intersectTimeTo>"
			+ "<nonActive>true</nonActive></ns:productList>" );
		assertTrue( got, got.contains( "contractId=\"" + contract + "\"" ) );
	}

	/** The ProductModifiedEvent and ProductPeriodModifiedEvent of productDelete name the operator (admin, 1) and the module: event scripts write it into the contract. */
	@Test
	public void productDeleteEventNamesTheOperator()
		throws Exception
	{
		String event = "ru.seltevo.oss.systems.inventory.product.common.event.ProductModifiedEvent";
		execute( "INSERT INTO script_event_type (mid, event_id, title, event_mode) VALUES ('0', '" + event + "', 'o2', 1)" );
		// execute returns the generated id here, used to link the script to the contract and to
		// its functions.
		int script = execute( "INSERT INTO script (title) VALUES ('o2 delete')" );
		int contract = newContract( "o2-delete" );
		execute( "INSERT INTO contract_script (cid, date1, script_id) VALUES (" + contract + ", '2020-01-01', " + script + ")" );
		// The first function writes the event's user id into the contract's comment.
		String code = "void onEvent( event, setup, con, conSlave ) { con.createStatement().executeUpdate( "
			+ "\"UPDATE contract SET comment='\" + event.getUserId() + \"' WHERE id=\" + event.getContractId() ); }";
		// The event_types value is the module id, an underscore, then the event class name.
		admin( "module=script&action=UpdateFunction&id=new&script_id=" + script + "&title=o2&event_types=0_" + event + "&code=" + URLEncoder.encode( code, "UTF-8" ) );
		// the period event, to a script of module 1, names the operator too
		String period = "ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent";
		execute( "INSERT INTO script_event_type (mid, event_id, title, event_mode) VALUES ('1', '" + period + "', 'o2p', 1)" );
		// The copy writes "p" plus the user id into the title instead of the comment.
		admin( "module=script&action=UpdateFunction&id=new&script_id=" + script + "&title=o2p&event_types=1_" + period + "&code="
			+ URLEncoder.encode( code.replace( "comment='", "title='p" ), "UTF-8" ) );
		execute( "INSERT INTO inv_product (contractId, productSpecId) VALUES (" + contract + ", 0)" );
		// Only this second product is deleted; its period row makes the period event fire too.
		int product = execute( "INSERT INTO inv_product (contractId, productSpecId) VALUES (" + contract + ", 0)" );
		execute( "INSERT INTO inv_product_period (contractId, productSpecId, productId) VALUES (" + contract + ", 0, " + product + ")" );
		// Waits two seconds for the server to relink scripts after the new functions.
		Thread.sleep( 2000 ); // the relink after ScriptFunctionModifiedEvent
		// The delete goes through module 1's path, so both events are expected to name operator 1.
		soap( "systems.inventory.product/1/ProductService", NS,
			"<ns:productDelete><contractId>" + contract + "</contractId><productId>" + product + "</productId></ns:productDelete>" );
		// Expects "1" in the comment and "p1" in the title, joined as "1p1"; polls up to 50 × 200
		// ms = 10 seconds.
		for( int i = 0; i < 50 && !"1p1".equals( query( "SELECT CONCAT(comment, title) FROM contract WHERE id=" + contract ) ); i++ )
			Thread.sleep( 200 );
		assertEquals( "1p1", query( "SELECT CONCAT(comment, title) FROM contract WHERE id=" + contract ) );
	}

	/** Entity attribute descriptors through the entity service. */
	static class EntityCall
	{
		static String attr( String title )
			throws Exception
		{
			// Type 1 makes the text attribute that the first test fills with a serial value.
			return soap( "kernel.entity/EntityService", "http://service.common.entity.kernel.oss.seltevo.ru/",
				"<ns:entitySpecAttrUpdate><arg0 id=\"0\" title=\"" + title + "\"><history>false</history><type>1</type></arg0></ns:entitySpecAttrUpdate>" );
		}

		/** An entity spec holding one attribute: only the spec's attributes are stored for an entity. */
		static String spec( String title, int attr )
			throws Exception
		{
			// Entity spec type 1, not hidden, with the one attribute given.
			return soap( "kernel.entity/EntityService", "http://service.common.entity.kernel.oss.seltevo.ru/",
				"<ns:entitySpecUpdate><arg0 id=\"0\" title=\"" + title + "\"><attributeList><attributeList id=\"" + attr
				+ "\"/></attributeList><entitySpecTypeId>1</entitySpecTypeId><hidden>false</hidden></arg0></ns:entitySpecUpdate>" );
		}
	}
}
