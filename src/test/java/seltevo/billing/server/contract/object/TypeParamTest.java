/*
 * Tests object types, their parameter lists and the parameter directory with its list values.
 * Types and parameters are made and changed through the actions and checked both in the XML
 * answers and in the rows of object_type, object_type_module, object_type_param, object_param and
 * object_list_value. The test params also writes one column directly to show that the two history
 * columns stay in step.
 */
package seltevo.billing.server.contract.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

/**
 * Object types, their parameters and the parameter directory with list values (module contract.object).
 */
public class TypeParamTest
	extends ObjectTestBase
{
	/** A type with modules and macros; its parameters in order, moved, removed; the free ones; deleting the type. */
	@Test
	public void types()
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// INSERT IGNORE makes module 3 exist without failing if it is already there, so mids=3
			// on the type refers to a real module.
			st.executeUpdate( "INSERT IGNORE INTO module (id, name, title) VALUES (3, 'phone', 'Phone')" );
		}
		int a = param( unique( "a-" ), 1, false );
		int b = param( unique( "b-" ), 3, false );
		int c = param( unique( "c-" ), 5, false );
		String title = unique( "type-" );
		ok( "TypeUpdate", "id=0&title=" + title + "&macros=" + enc( "${type}" ) + "&comment=cpe&hidden=1&mids=3" );
		int type = id( "SELECT id FROM object_type WHERE title=?", title );
		// GROUP_CONCAT joins all linked module ids; exactly "3" means only that module is linked.
		assertEquals( "3", one( "SELECT GROUP_CONCAT(mid) FROM object_type_module WHERE type_id=?", type ) );
		String get = ok( "TypeGet", "id=" + type );
		assertTrue( get, get.contains( "macros=\"${type}\"" ) && get.contains( "mids=\"3\"" ) && get.contains( "hidden=\"1\"" ) );
		// The hidden type is left out when onlyVisible=1 but still appears in the full type table.
		assertFalse( ok( "TypeList", "onlyVisible=1" ).contains( "title=\"" + title + "\"" ) );
		assertTrue( ok( "TypeTable", "" ).contains( "title=\"" + title + "\"" ) );

		ok( "TypeParamAdd", "type=" + type + "&param=" + a );
		ok( "TypeParamAdd", "type=" + type + "&param=" + b );
		// Moving b up puts it ahead of a, which was added first.
		ok( "TypeParamMove", "type=" + type + "&param=" + b + "&up=1" );
		String table = ok( "TypeParamTable", "type=" + type );
		// Besides the order, parameter b of kind 3 must be shown with its display type name.
		assertTrue( table, table.indexOf( "param_id=\"" + b + "\"" ) < table.indexOf( "param_id=\"" + a + "\"" ) && table.contains( "type=\"Дата\"" ) );
		String free = ok( "FreeTypeParamList", "type=" + type );
		// The free list offers parameters not on the type: c is there and a is not.
		assertTrue( free, free.contains( "id=\"" + c + "\"" ) && !free.contains( "id=\"" + a + "\"" ) );
		ok( "TypeParamDelete", "type=" + type + "&param=" + a );
		// After a is removed, only b stays linked to the type.
		assertEquals( "1", one( "SELECT COUNT(*) FROM object_type_param WHERE type_id=?", type ) );

		ok( "TypeDelete", "id=" + type );
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_type WHERE id=?", type ) );
		// Deleting the type also removes its module links.
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_type_module WHERE type_id=?", type ) );
	}

	/** Parameters and list values; history is kept the same in flags (old beans) and history (kernel DAO). */
	@Test
	public void params()
		throws Exception
	{
		int p = param( unique( "colour-" ), 2, true );
		// history=true sets both the flags column and the history column to 1.
		assertEquals( "1 1", one( "SELECT CONCAT(flags, ' ', history) FROM object_param WHERE id=?", p ) );
		String get = ok( "ParamGet", "id=" + p );
		assertTrue( get, get.contains( "history=\"true\"" ) && get.contains( "type=\"2\"" ) );
		assertTrue( ok( "ListParamList", "" ).contains( "id=\"" + p + "\"" ) );
		assertTrue( ok( "ParamTable", "" ).contains( "id=\"" + p + "\"" ) );

		// the kernel side writes only history: the old side reads it back through flags
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			st.executeUpdate( "UPDATE object_param SET history=0 WHERE id=" + p );
		}
		// Only history was written, yet flags reads back 0 as well, so the row keeps the two in
		// step.
		assertEquals( "0 0", one( "SELECT CONCAT(flags, ' ', history) FROM object_param WHERE id=?", p ) );
		assertTrue( ok( "ParamGet", "id=" + p ).contains( "history=\"false\"" ) );

		ok( "ListValueUpdate", "id=0&param_id=" + p + "&title=Gren" );
		int v = id( "SELECT MAX(id) FROM object_list_value WHERE param_id=?", p );
		// Updating with the same id renames the value in place instead of adding a new one.
		ok( "ListValueUpdate", "id=" + v + "&param_id=" + p + "&title=Green" );
		ok( "ListValueUpdate", "id=0&param_id=" + p + "&title=Blue" );
		String values = ok( "ListValueList", "param_id=" + p );
		// Blue must be listed before Green, and the old title followed by a quote must not appear.
		assertTrue( values, values.indexOf( "Blue" ) < values.indexOf( "Green" ) && !values.contains( "Gren\"" ) );
		ok( "ListValueDelete", "id=" + v );
		// Deleting the renamed value leaves only Blue.
		assertEquals( "1", one( "SELECT COUNT(*) FROM object_list_value WHERE param_id=?", p ) );

		ok( "ParamDelete", "id=" + p );
		assertEquals( "0", one( "SELECT COUNT(*) FROM object_param WHERE id=?", p ) );
		// a parameter without title is refused
		assertTrue( call( "ParamUpdate", "id=0&type=1" ).contains( "status=\"error\"" ) );
	}
}
