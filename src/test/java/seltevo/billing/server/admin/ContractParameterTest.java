/*
 * Creates contract parameters through module=admin and checks each stored effect in
 * contract_parameters_pref, the list value tables and the group tables with one(). a3 follows a
 * text parameter (pt=1) and a list parameter (pt=7) through flags, ordering, list values, a
 * contract's custom value and deletion. a4 builds a group of two parameters and then edits and
 * deletes it through the generic directory actions with mode=4. New ids are looked up by the
 * unique titles made with unique(), because the create calls send id=0 or gid=-1 and their answers
 * are not parsed.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Contract parameter definitions and list values, contract parameter groups: module=admin. */
public class ContractParameterTest
	extends AdminTestBase
{
	@Test
	public void a3_parameters()
		throws Exception
	{
		String text = unique( "Phone" ), list = unique( "Tariff" );
		// id=0 creates a new parameter; history and write are sent but read is not, which the
		// flags check below depends on.
		ok( "module=admin&action=UpdateContractParameter&id=0&pt=1&title=" + text + "&history=1&write=1" );
		ok( "module=admin&action=UpdateContractParameter&id=0&pt=7&title=" + list + "&read=1" );
		// A parameter without a title is refused.
		assertTrue( admin( "module=admin&action=UpdateContractParameter&id=0&pt=1" ).contains( "status=\"error\"" ) );
		// a title too long to store is refused, not reported saved
		assertTrue( admin( "module=admin&action=UpdateContractParameter&id=0&pt=1&title=" + "T".repeat( 300 ) ).contains( "status=\"error\"" ) );
		// For the text parameter, history 1 plus write 2 gives the flags value 3 checked below.
		String textId = one( "SELECT id FROM contract_parameters_pref WHERE title=?", text );
		String listId = one( "SELECT id FROM contract_parameters_pref WHERE title=?", list );
		// flags: bit 1 history, 2 write, 4 read
		assertEquals( "3", one( "SELECT flags FROM contract_parameters_pref WHERE id=?", textId ) );
		assertTrue( ok( "module=admin&action=ContractParameters" ).contains( "title=\"" + list + "\"" ) );
		assertTrue( ok( "module=admin&action=ContractParameter&id=" + textId ).contains( "history=\"true\"" ) );

		// the list parameter was added after the text one; moving it up swaps their order
		ok( "module=admin&action=Move&id=" + listId + "&direction=0" );
		// Only the two sort values are compared with each other, so parameters left by earlier
		// runs do not affect the check.
		assertTrue( Integer.parseInt( one( "SELECT sort FROM contract_parameters_pref WHERE id=?", listId ) )
			< Integer.parseInt( one( "SELECT sort FROM contract_parameters_pref WHERE id=?", textId ) ) );

		// id=new adds a value to the list parameter given by pid.
		ok( "module=admin&action=UpdateListValue&id=new&pid=" + listId + "&title=Gold" );
		ok( "module=admin&action=UpdateListValue&id=new&pid=" + listId + "&title=Silver" );
		String values = ok( "module=admin&action=ListValues&pid=" + listId );
		assertTrue( values, values.contains( "title=\"Gold\"" ) && values.contains( "title=\"Silver\"" ) );
		assertTrue( ok( "module=admin&action=ListParamsInfo" ).contains( "title=\"" + list + "\"" ) );
		// Values of a pt=7 parameter live in contract_parameter_type_7_values; Silver's id is
		// found there by pid and title.
		String silver = one( "SELECT id FROM contract_parameter_type_7_values WHERE pid=? AND title='Silver'", listId );
		ok( "module=admin&action=DeleteListValue&id=" + silver );
		// After DeleteListValue no row with that id is left.
		assertNull( one( "SELECT id FROM contract_parameter_type_7_values WHERE id=?", silver ) );

		// a contract's own (custom) value of the list, then turned into a list value
		update( "INSERT INTO contract_parameter_type_7 (cid, pid, val, custom_value) VALUES (911, ?, 0, 'Bronze')", listId );
		// GetCustomListValue reports the free-text value stored for contract 911 under this
		// parameter.
		assertTrue( ok( "module=admin&action=GetCustomListValue&pid=" + listId ).contains( "custom_value=\"Bronze\"" ) );
		// flag=1 with customValue makes the new list value take over the matching custom text, so
		// the contract's val becomes the new value's id, as the next assertion checks.
		ok( "module=admin&action=UpdateListValue&id=new&pid=" + listId + "&title=Bronze&flag=1&customValue=Bronze" );
		assertEquals( one( "SELECT id FROM contract_parameter_type_7_values WHERE pid=? AND title='Bronze'", listId ),
			one( "SELECT val FROM contract_parameter_type_7 WHERE cid=911 AND pid=?", listId ) );

		// Deleting the parameter removes its definition row.
		ok( "module=admin&action=DeleteContractParameter&id=" + textId );
		assertNull( one( "SELECT id FROM contract_parameters_pref WHERE id=?", textId ) );
	}

	@Test
	public void a4_groups()
		throws Exception
	{
		String a = unique( "PA" ), b = unique( "PB" ), group = unique( "Group" );
		// Two plain text parameters to put into a group.
		ok( "module=admin&action=UpdateContractParameter&id=0&pt=1&title=" + a );
		ok( "module=admin&action=UpdateContractParameter&id=0&pt=1&title=" + b );
		String pa = one( "SELECT id FROM contract_parameters_pref WHERE title=?", a );
		String pb = one( "SELECT id FROM contract_parameters_pref WHERE title=?", b );

		// gid=-1 creates a group; buf_pid and buf_en are parallel lists, so pa is sent enabled and
		// pb disabled.
		ok( "module=admin&action=UpdateContractParamGroup&gid=-1&name=" + group + "&buf_pid=" + pa + "," + pb + "&buf_en=1,0" );
		// A new group without a name is refused.
		assertTrue( admin( "module=admin&action=UpdateContractParamGroup&gid=-1&buf_pid=" + pa + "&buf_en=1" ).contains( "status=\"error\"" ) );
		String gid = one( "SELECT id FROM contract_parameter_group_name WHERE title=?", group );
		// Only pa is stored as a member, so an entry with buf_en 0 is left out of the group.
		assertEquals( pa, one( "SELECT group_concat(pid) FROM contract_parameter_group WHERE gid=?", gid ) );
		// a pid listed twice can't be stored twice: the save is refused and the group stays as it was
		assertTrue( admin( "module=admin&action=UpdateContractParamGroup&gid=" + gid + "&name=" + group + "&buf_pid=" + pb + "," + pb + "," + pa + "&buf_en=1,1,1" )
			.contains( "status=\"error\"" ) );
		assertEquals( pa, one( "SELECT group_concat(pid) FROM contract_parameter_group WHERE gid=?", gid ) );

		String shown = ok( "module=admin&action=ListDirectory&mode=4&id=" + gid );
		// With mode=4 the group is shown as a directory item: its name in f1, and each member with
		// its id in f0 followed by its enabled state.
		assertTrue( shown, shown.contains( "f1=\"" + group + "\"" ) && shown.contains( "f0=\"" + pa + "\" f1=\"true\"" ) );

		ok( "module=admin&action=UpdateDirectoryItem&mode=4&id=" + gid + "&title=" + group + "X" );
		assertEquals( group + "X", one( "SELECT title FROM contract_parameter_group_name WHERE id=?", gid ) );

		// Deleting the directory item also removes the group's member rows, as the last check
		// shows.
		ok( "module=admin&action=DeleteDirectoryItem&mode=4&id=" + gid );
		assertNull( one( "SELECT title FROM contract_parameter_group_name WHERE id=?", gid ) );
		assertNull( one( "SELECT pid FROM contract_parameter_group WHERE gid=?", gid ) );
	}
}
