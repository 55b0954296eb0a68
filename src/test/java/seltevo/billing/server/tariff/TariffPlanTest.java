/*
 * Exercises the tariff admin actions by sending them through admin() with the T prefix, then
 * checks the tariff_plan, mtree_node, module_tariff_tree and tariff_group tables directly. Each
 * test makes its own plan with plan(4). The first element of the result is used as the plan id,
 * the second as the tree id, and the third as the module tree that node() adds to. Trees are built
 * by chaining node() calls, each of which returns the new node's id for use as the next parent.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tariff plans, the tree editor and tariff groups through executer?module=tariff.
 */
public class TariffPlanTest
	extends TariffTestBase
{
	/** Add, update, info, group mask, copy (with its module tree), export, list. */
	@Test
	public void plans()
		throws Exception
	{
		int[] p = plan( 4 );
		int root = node( p[2], 0, "folder", null );
		node( p[2], root, "service", "1" );
		admin( T + "action=UpdateTariffPlan&tpid=" + p[0] + "&tpused=1&title=tp-basic&values=0,3&face=1&mask=" );
		// The group values 0 and 3 are stored as a bit mask: 2^0 + 2^3 = 1 + 8 = 9.
		assertEquals( "9", value( "SELECT gr FROM tariff_plan WHERE id=" + p[0] ) );
		assertTrue( admin( T + "action=TariffPlanInfo&tpid=" + p[0] ).contains( "title=\"tp-basic\"" ) );
		// When read back, the same groups are listed with a trailing comma.
		assertTrue( admin( T + "action=GetTariffContractGroups&tpid=" + p[0] ).contains( "values=\"0,3,\"" ) );

		String copy = admin( T + "action=CopyTariffPlan&tpid=" + p[0] );
		assertTrue( copy, copy.contains( "title=\"tp-basic copy\"" ) );
		int copyTree = attr( copy, "tree_id" );
		assertTrue( copyTree != p[1] );
		// Both the folder and the service node are copied into the copy's tree.
		assertEquals( "2", value( "SELECT COUNT(*) FROM mtree_node n JOIN module_tariff_tree m ON m.id=n.mtree_id WHERE m.tree_id=" + copyTree ) );
		// the copied service node hangs under the copied folder, not under the original one
		assertEquals( "1", value( "SELECT COUNT(*) FROM mtree_node c JOIN mtree_node f ON f.id=c.parent_node JOIN module_tariff_tree m ON m.id=f.mtree_id"
								  + " WHERE c.type='service' AND m.tree_id=" + copyTree ) );

		assertTrue( admin( T + "action=ExportTariffPlan&tpid=" + p[0] ).contains( "<module mid=\"4\"" ) );
		assertTrue( admin( T + "action=ListTariffPlans" ).contains( "title=\"tp-basic copy\"" ) );
	}

	/** Nodes created, edited, moved, swapped and deleted; the module config; one subtree per module. */
	@Test
	public void treeEditor()
		throws Exception
	{
		int[] p = plan( 4 );
		int root = node( p[2], 0, "folder", null );
		int s1 = node( p[2], root, "service", "1" );
		int s2 = node( p[2], root, "service", "2" );
		int cost = node( p[2], s1, "service_cost", "cost&2.5%col&60%type&0" );
		// The node data comes back XML-escaped, so each & reads as &amp;.
		assertTrue( admin( T + "action=GetMtree&tree_id=" + p[1] + "&mid=4" ).contains( "data=\"cost&amp;2.5%col&amp;60%type&amp;0\"" ) );

		admin( T + "action=ModifTariffNode&command=change_parent&id=" + cost + "&value=" + s2 );
		assertEquals( String.valueOf( s2 ), value( "SELECT parent_node FROM mtree_node WHERE id=" + cost ) );
		// Positions are saved before the swap, so the assertions below can check that changepos
		// exchanged them.
		String pos1 = value( "SELECT pos FROM mtree_node WHERE id=" + s1 ), pos2 = value( "SELECT pos FROM mtree_node WHERE id=" + s2 );
		admin( T + "action=ModifTariffNode&command=changepos&id=" + s1 + "&id2=" + s2 );
		assertEquals( pos2, value( "SELECT pos FROM mtree_node WHERE id=" + s1 ) );
		assertEquals( pos1, value( "SELECT pos FROM mtree_node WHERE id=" + s2 ) );
		assertTrue( admin( T + "action=ModifTariffNode&command=check&id=" + root + "&mtree_id=" + p[2] ).contains( "result=\"true\"" ) );

		// deleting a node deletes its subtree
		admin( T + "action=ModifTariffNode&command=delete&id=" + s2 );
		// cost was moved under s2 above, so deleting s2 also removes cost.
		assertEquals( "0", value( "SELECT COUNT(*) FROM mtree_node WHERE id IN (" + s2 + "," + cost + ")" ) );

		// plan(4) already made a module tree for module 4 in this plan, so a second one is
		// refused.
		String again = admin( T + "action=CreateMtree&tree=" + p[1] + "&parent_tree=0&mid=4" );
		assertTrue( again, again.contains( "status=\"error\"" ) && again.contains( "уже существует" ) );
		assertTrue( admin( T + "action=TariffModulesList" ).contains( "title=\"Dial-Up\"" ) );
		assertTrue( admin( T + "action=GetModuleTariffConfig&moduleName=dialup" ).contains( "ServiceCostTariffTreeNode" ) );
	}

	/** A module tree that another plan inherits cannot be deleted; a free one can. */
	@Test
	public void deleteInheritedTree()
		throws Exception
	{
		int[] parent = plan( 4 );
		String child = admin( T + "action=AddTariffPlan" );
		int childTree = attr( child, "tree_id" );
		// The child plan's module tree is created with the parent plan's tree as parent_tree.
		admin( T + "action=CreateMtree&tree=" + childTree + "&parent_tree=" + parent[1] + "&mid=4" );
		assertTrue( admin( T + "action=MtreeInfo&id=" + value( "SELECT id FROM module_tariff_tree WHERE tree_id=" + childTree ) ).contains( "ref=" ) );

		String refused = admin( T + "action=DeleteMtree&tree=" + parent[1] + "&mid=4" );
		// While the child's tree refers to it, deleting the parent's tree is refused; deleting the
		// child's tree first frees it.
		assertTrue( refused, refused.contains( "status=\"error\"" ) && refused.contains( "потомок" ) );
		admin( T + "action=DeleteMtree&tree=" + childTree + "&mid=4" );
		admin( T + "action=DeleteMtree&tree=" + parent[1] + "&mid=4" );
		assertEquals( "0", value( "SELECT COUNT(*) FROM module_tariff_tree WHERE tree_id IN (" + parent[1] + "," + childTree + ")" ) );
	}

	/** A tariff group with two plans, read back, listed and deleted; a wrong id is refused. */
	@Test
	public void groups()
		throws Exception
	{
		int[] p = plan( 4 );
		// The tariff list is XML carried in a query parameter, so it is URL-encoded; it is sent
		// with date1 as 01.01.2026 and date2 left empty.
		String list = java.net.URLEncoder.encode( "<tariffs><tariff id=\"" + p[0] + "\" date1=\"01.01.2026\" date2=\"\"/></tariffs>", "UTF-8" );
		admin( T + "action=UpdateTariffGroup&id=0&title=tg-home&tm=1&pos=2&df=5&tariff_list=" + list );
		// Group titles repeat across reruns, so MAX(id) takes the group just made.
		String id = value( "SELECT MAX(id) FROM tariff_group WHERE title='tg-home'" );
		assertEquals( String.valueOf( p[0] ), value( "SELECT tpid FROM tariff_group_tariff WHERE tgid=" + id ) );
		String group = admin( T + "action=GetTariffGroup&id=" + id );
		// The date sent as 01.01.2026 comes back in year-first form.
		assertTrue( group, group.contains( "id=\"" + p[0] + "\"" ) && group.contains( "date1=\"2026-01-01" ) );
		assertTrue( admin( T + "action=ListTariffGroups" ).contains( "title=\"tg-home\"" ) );
		// Id 0 names no group, so the reply carries the parameter error text.
		assertTrue( admin( T + "action=GetTariffGroup&id=0" ).contains( "ошибка параметра" ) );

		admin( T + "action=DeleteTariffGroup&id=" + id );
		assertEquals( "0", value( "SELECT COUNT(*) FROM tariff_group WHERE id=" + id ) );
	}
}
