/*
 * Exercises the module=admin directory actions, where mode chooses the table: the lookups show 1
 * as contract_payment_types and 17 as contract_comment_patterns. Items are created with id=new and
 * their ids are read back by unique title. uid sets the parent, so a folder and an item inside it
 * form a tree that ListDirectory must nest. PairsFromTable reaches a table by its name and takes
 * the add, rename and delete commands, while contract groups are written at explicit ids.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Generic directories (payment/charge types, comment patterns, key/value tables), contract groups: module=admin. */
public class DirectoryTest
	extends AdminTestBase
{
	@Test
	public void a5_directories()
		throws Exception
	{
		String folder = unique( "Bank" ), cash = unique( "Cash" );
		// a folder (type 1) at the root and a payment type inside it
		ok( "module=admin&action=UpdateDirectoryItem&mode=1&id=new&title=" + folder + "&type=1&uid=0" );
		String folderId = one( "SELECT id FROM contract_payment_types WHERE title=?", folder );
		ok( "module=admin&action=UpdateDirectoryItem&mode=1&id=new&title=" + cash + "&type=0&uid=" + folderId );
		assertEquals( folderId, one( "SELECT up FROM contract_payment_types WHERE title=?", cash ) );
		// A new item without a title is refused.
		assertTrue( admin( "module=admin&action=UpdateDirectoryItem&mode=1&id=new&uid=0" ).contains( "status=\"error\"" ) );
		// An unknown mode is reported with its number in the error text.
		assertTrue( admin( "module=admin&action=UpdateDirectoryItem&mode=99&id=new&title=x" ).contains( "Table not found, mode=99" ) );

		String tree = ok( "module=admin&action=ListDirectory&mode=1" );
		int f = tree.indexOf( "title=\"" + folder + "\"" ), c = tree.indexOf( "title=\"" + cash + "\"" );
		// The folder must come first, and the cash item must appear before the folder's closing
		// item tag, which means it is nested inside the folder.
		assertTrue( tree, f > 0 && c > f && tree.indexOf( "</item>", f ) > c );
		assertTrue( ok( "module=admin&action=DirectoryList&dir=contract_payment_types" ).contains( "title=\"" + cash + "\"" ) );

		String charge = unique( "Monthly" );
		ok( "module=admin&action=UpdateDirectoryItem&mode=0&id=new&title=" + charge + "&type=0&uid=0" );
		assertTrue( ok( "module=admin&action=ListDirectory&mode=0" ).contains( "title=\"" + charge + "\"" ) );

		// a comment pattern; changing it queues the comment rewrite (CommentUpdater) for the scheduler
		String pattern = unique( "Pattern" );
		// The pattern is URL-encoded because of its space and braces.
		ok( "module=admin&action=UpdateDirectoryItem&mode=17&id=new&title=" + pattern + "&pattern=" + enc( "Client ${title}" ) );
		String patternId = one( "SELECT id FROM contract_comment_patterns WHERE title=?", pattern );
		// The run count is taken just before the edit, so the check below sees the one row the
		// edit adds.
		int queued = Integer.parseInt( one( "SELECT count(*) FROM scheduled_task_run" ) );
		ok( "module=admin&action=UpdateDirectoryItem&mode=17&id=" + patternId + "&title=" + pattern + "&pattern=" + enc( "Dear ${title}" ) );
		assertEquals( "Dear ${title}", one( "SELECT pat FROM contract_comment_patterns WHERE id=?", patternId ) );
		assertEquals( queued + 1, Integer.parseInt( one( "SELECT count(*) FROM scheduled_task_run" ) ) );

		// Only the folder's own row is checked after the delete.
		ok( "module=admin&action=DeleteDirectoryItem&mode=1&id=" + folderId );
		assertNull( one( "SELECT id FROM contract_payment_types WHERE id=?", folderId ) );

		// key/value table by name
		String value = unique( "Pair" );
		// command=add inserts a row with the given title, and the answer carries the new id.
		String added = ok( "module=admin&action=PairsFromTable&table=contract_parameter_group_name&command=add&title=" + value );
		String id = one( "SELECT id FROM contract_parameter_group_name WHERE title=?", value );
		assertTrue( added, added.contains( "id=\"" + id + "\"" ) );
		ok( "module=admin&action=PairsFromTable&table=contract_parameter_group_name&command=rename&id=" + id + "&title=" + value + "R" );
		// The listing reports each pair's title in its value attribute.
		assertTrue( ok( "module=admin&action=PairsFromTable&table=contract_parameter_group_name" ).contains( "value=\"" + value + "R\"" ) );
		ok( "module=admin&action=PairsFromTable&table=contract_parameter_group_name&command=delete&id=" + id );
		assertNull( one( "SELECT id FROM contract_parameter_group_name WHERE id=?", id ) );
		// a name that is not an identifier is not read
		assertFalse( ok( "module=admin&action=PairsFromTable&table=" + enc( "user;drop" ) ).contains( "<list" ) );
	}

	@Test
	public void a6_contractGroups()
		throws Exception
	{
		String vip = unique( "VIP" );
		// Groups are written at fixed ids 61 and 62; the first leaves editable out, the second
		// sends editable=0.
		ok( "module=admin&action=UpdateContractGroup&id=61&title=" + vip + "&enable=1" );
		ok( "module=admin&action=UpdateContractGroup&id=62&title=" + vip + "B&enable=1&editable=0" );
		String list = ok( "module=admin&action=GetContractGroupList" );
		// In the list f0 is the id, f1 enabled, f2 the title and f3 editable, so leaving editable
		// out gives true and sending 0 gives false.
		assertTrue( list, list.contains( "f0=\"61\" f1=\"true\" f2=\"" + vip + "\" f3=\"true\"" ) );
		assertTrue( list, list.contains( "f0=\"62\" f1=\"true\" f2=\"" + vip + "B\" f3=\"false\"" ) );
		assertEquals( vip, one( "SELECT title FROM contract_group WHERE id=61" ) );
	}
}
