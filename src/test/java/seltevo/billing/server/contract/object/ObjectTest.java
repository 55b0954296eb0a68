/*
 * Runs the contract object actions end to end. Each test makes fresh contracts, parameters and
 * types through the base helpers, calls the actions by name, and checks both the XML answers and
 * the database rows. The steps in objects depend on each other in a fixed order: position swap,
 * then clone, then move of the clone, then its delete.
 */
package seltevo.billing.server.contract.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The objects of a contract (module contract.object).
 */
public class ObjectTest
	extends ObjectTestBase
{
	/** New objects, the page of a contract with its filters, order, clone with values, move with memos, delete. */
	@Test
	public void objects()
		throws Exception
	{
		int cid = contract( unique( "oc-" ) );
		int cidTo = contract( unique( "oc-to-" ) );
		int serial = param( unique( "serial-" ), 1, false );
		// The router type carries the text parameter, so the clone later has a value to copy; the
		// phone type has none.
		int router = type( unique( "router-" ), "", serial );
		int phone = type( unique( "phone-" ), "" );

		int r = object( cid, router, "r-one", "01.02.2026", null );
		int p = object( cid, phone, "handset", "01.01.2026", "31.12.2026" );
		// A new object's position equals its own id, and the swap checked further down relies on
		// this.
		assertEquals( String.valueOf( r ), one( "SELECT pos FROM object WHERE id=?", r ) );
		// The end date goes in as day.month.year and comes back from the database as
		// year-month-day.
		assertEquals( "2026-12-31", one( "SELECT date2 FROM object WHERE id=?", p ) );

		// filterTypeId narrows the page to the single phone object, and loadObjectTypes adds the
		// types block to the answer.
		String table = ok( "ObjectTable", "cid=" + cid + "&filterTypeId=" + phone + "&loadObjectTypes=1" );
		assertTrue( table, table.contains( "recordCount=\"1\"" ) && table.contains( "title=\"handset\"" )
			&& table.contains( "period=\"01.01.2026 - 31.12.2026\"" ) && table.contains( "<types>" ) );
		// The title filter is URL-encoded because it contains a caret. Only r-one must match it,
		// not handset.
		table = ok( "ObjectTable", "cid=" + cid + "&filterTitle=" + enc( "^r-" ) );
		assertTrue( table, table.contains( "recordCount=\"1\"" ) && table.contains( "title=\"r-one\"" ) );

		// the second object moves up: the two swap their positions
		ok( "ObjectOrder", "id=" + p + "&up=1" );
		// After the move up, p holds r's old position, which is r's id, and r holds p's.
		assertEquals( String.valueOf( r ), one( "SELECT pos FROM object WHERE id=?", p ) );
		assertEquals( String.valueOf( p ), one( "SELECT pos FROM object WHERE id=?", r ) );

		// a clone without its period takes the parameter values along
		ok( "TextParamValueUpdate", "object=" + r + "&param=" + serial + "&value=SN-1" );
		ok( "ObjectClone", "id=" + r + "&clonePeriod=0" );
		// The clone is the newest object on the contract, so the highest id on that contract is
		// taken as its id.
		int clone = id( "SELECT MAX(id) FROM object WHERE cid=?", cid );
		assertTrue( clone > p );
		// clonePeriod=0 leaves the clone without a start date, although r has one.
		assertEquals( null, one( "SELECT date1 FROM object WHERE id=?", clone ) );
		assertEquals( "SN-1", one( "SELECT value FROM object_param_value_text WHERE object_id=? AND param_id=?", clone, serial ) );

		ok( "MoveObject", "cid=" + cid + "&oid=" + clone + "&cid_to=" + cidTo );
		assertEquals( String.valueOf( cidTo ), one( "SELECT cid FROM object WHERE id=?", clone ) );
		// The move writes exactly one memo on each of the two contracts, both with the same fixed
		// subject.
		assertEquals( "1", one( "SELECT COUNT(*) FROM contract_comment WHERE cid=? AND subject='Перенесен объект'", cid ) );
		assertEquals( "1", one( "SELECT COUNT(*) FROM contract_comment WHERE cid=? AND subject='Перенесен объект'", cidTo ) );

		String list = ok( "ContractObjectList", "cid=" + cidTo );
		assertTrue( list, list.contains( "id=\"" + clone + "\"" ) );

		ok( "ObjectDelete", "id=" + clone + "&cid=" + cidTo );
		// Deleting the object also removes its text parameter values, as the next line checks.
		assertEquals( "0", one( "SELECT COUNT(*) FROM object WHERE id=?", clone ) );
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param_value_text WHERE object_id=?", clone ) );
	}

	/** The title comes from the type's name macros; an object keeps its type; the active list leaves out closed objects. */
	@Test
	public void titlesTypesAndActive()
		throws Exception
	{
		int cid = contract( unique( "oc-" ) );
		int serial = param( unique( "serial-" ), 1, false );
		// The name macros combine the type's title with the text value of the serial parameter.
		int router = type( unique( "router-" ), "${type} #${text:" + serial + "}", serial );
		String typeTitle = one( "SELECT title FROM object_type WHERE id=?", router );
		int r = object( cid, router, "ignored", null, null );
		// The given title is replaced by the macro result. With no serial value yet, the text
		// macro expands to nothing, giving the type title plus " #".
		assertEquals( typeTitle + " #", one( "SELECT title FROM object WHERE id=?", r ) );
		// a parameter change writes the title again
		ok( "TextParamValueUpdate", "object=" + r + "&param=" + serial + "&value=SN-7" );
		// With SN-7 stored, the title becomes the type title followed by " #SN-7".
		assertEquals( typeTitle + " #SN-7", one( "SELECT title FROM object WHERE id=?", r ) );

		int other = type( unique( "other-" ), "" );
		// This uses call rather than ok because the update is expected to fail: an existing
		// object's type cannot be changed.
		String answer = call( "ObjectUpdate", "id=" + r + "&type=" + other + "&title=x" );
		assertTrue( answer, answer.contains( "status=\"error\"" ) && answer.contains( "Передан неверный тип объекта!" ) );
		assertEquals( String.valueOf( router ), one( "SELECT type_id FROM object WHERE id=?", r ) );

		// Its end date is already past, so the object is not active.
		int closed = object( cid, other, "closed", "01.01.2020", "01.01.2021" );
		// showAll=0 asks only for active objects.
		String active = ok( "ContractObjectList", "cid=" + cid + "&showAll=0" );
		assertTrue( active, active.contains( "id=\"" + r + "\"" ) );
		assertFalse( active, active.contains( "id=\"" + closed + "\"" ) );
		// the current object is always in the list
		active = ok( "ContractObjectList", "cid=" + cid + "&showAll=0&currentObjectId=" + closed );
		// With currentObjectId set, the closed object stays in the list even though showAll=0.
		assertTrue( active, active.contains( "id=\"" + closed + "\"" ) );
	}
}
