/*
 * Checks operators, operator groups and their rights on a running server, through admin actions,
 * SOAP calls and SQL on the tables behind them. Before the tests, bgsecure.check=1 and
 * bgsecure.log=1 are added to the kernel configuration; the rights checks in s4 and the audit log
 * in r5 rely on them. newGroup, actionId and newOperator build a group that holds chosen actions
 * and an operator in it whose password is its login plus "1". Tests then send requests as that
 * operator with as and soapAs. Titles and logins come from unique, so tests don't depend on each
 * other's rows.
 */
package seltevo.billing.server.admin.bgsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Operators, groups and rights through the running server.
 */
public class RightsTest
	extends RightsTestBase
{
	/**
	 * Namespace of the UserService operations; each SOAP body below declares it as prefix ns.
	 */
	private static final String USER_NS = "http://service.common.bgsecure.kernel.bgbilling.seltevo.ru/";

	@BeforeClass
	public static void checkOn()
		throws Exception
	{
		// kernelConfig adds only the lines not already present, so a second run changes and
		// reloads nothing.
		kernelConfig( "bgsecure.check=1", "bgsecure.log=1" );
	}

	/** Id of a kernel action in actions/kernel.xml, read through GetModuleActions. */
	private static String actionId( String module, String action )
		throws Exception
	{
		// Finds the tag whose mask is "module=<module>;action=<action>" and takes the id attribute
		// before it in that same tag ([^>]* stops at the tag's end). The module name is quoted
		// because it contains a dot. On failure the message shows at most the first 1000
		// characters of the answer.
		String file = admin( "module=admin.bgsecure&action=GetModuleActions&name=kernel" );
		Matcher m = Pattern.compile( "id=\"(\\d+)\"[^>]*mask=\"module=" + Pattern.quote( module ) + ";action=" + action + "\"" ).matcher( file );
		assertTrue( file.length() > 1000 ? file.substring( 0, 1000 ) : file, m.find() );
		return m.group( 1 );
	}

	private static String newGroup( String title )
		throws Exception
	{
		// UpdateGroup with id=0 creates a group; the first id attribute of the answer is taken as
		// the new group's id.
		Matcher m = Pattern.compile( "id=\"(\\d+)\"" ).matcher( ok( "module=admin.bgsecure&action=UpdateGroup&id=0&title=" + enc( title ) ) );
		assertTrue( m.find() );
		return m.group( 1 );
	}

	/** A new operator in the group (UserService.updateUser): its login; the password is login + "1". */
	private static String newOperator( String gid )
		throws Exception
	{
		String login = unique( "op" );
		// updateUser with id 0 creates the operator, with the group id in arg1 and status 0; the
		// answer must hold updateUserResponse.
		String answer = soap( "kernel.bgsecure/UserService", "<ns:updateUser xmlns:ns='" + USER_NS + "'><arg0 id='0' status='0' email='' password='" + login
			+ "1'><login>" + login + "</login><name>" + login + "</name><description>test</description></arg0><arg1>" + gid + "</arg1></ns:updateUser>" );
		assertTrue( answer, answer.contains( "updateUserResponse" ) );
		return login;
	}

	@Test
	public void s4_permissionCheck()
		throws Exception
	{
		String readers = newGroup( unique( "Readers" ) );
		String nobody = newGroup( unique( "Nobody" ) );
		// Readers get the single action GroupList (actions "0_"+id); Nobody gets no action at all.
		ok( "module=admin.bgsecure&action=UpdateGroupActions&id=" + readers + "&groups=0&actions=0_" + actionId( "admin.bgsecure", "GroupList" ) );
		String reader = newOperator( readers );
		String other = newOperator( nobody );
		// Waits a second before logging in as the new operators.
		Thread.sleep( 1000 );

		// The reader gets the group list without an error status; the operator of Nobody gets
		// access_error="1" and the refusal text.
		String served = as( reader, reader + "1", "module=admin.bgsecure&action=GroupList" );
		assertTrue( served, served.contains( "<list>" ) && !served.contains( "status=\"error\"" ) );
		String refused = as( other, other + "1", "module=admin.bgsecure&action=GroupList" );
		assertTrue( refused, refused.contains( "access_error=\"1\"" ) && refused.contains( "запрещено" ) );
		// the right covers only the listed action, and SOAP calls are checked as well
		assertTrue( as( reader, reader + "1", "module=admin.bgsecure&action=DeleteGroup&id=" + nobody ).contains( "запрещено" ) );
		// The group still exists, so DeleteGroup was refused and did nothing.
		assertNotNull( one( "SELECT id FROM bgs_group WHERE id=?", nobody ) );
		// listUsers over SOAP is refused too, and the refusal names the service and method.
		String soapRefused = soapAs( reader, reader + "1", "kernel.bgsecure/UserService", USER_NS, "<ns:listUsers/>" );
		assertTrue( soapRefused, soapRefused.contains( "UserServiceImplService - listUsers" ) && soapRefused.contains( "запрещено" ) );
	}

	@Test
	public void r1_legacyOperators()
		throws Exception
	{
		String login = unique( "clerk" );
		// The legacy UserUpdate with id=new creates the operator; the same login in upper case is
		// refused as existing, so logins are compared without case.
		ok( "module=admin&action=UserUpdate&id=new&login=" + login + "&name=Clerk&descr=legacy&user_pswd=c1" );
		String id = one( "SELECT id FROM user WHERE login=?", login );
		assertNotNull( id );
		assertTrue( admin( "module=admin&action=UserUpdate&id=new&login=" + login.toUpperCase() + "&name=x&descr=x" ).contains( "уже существует" ) );

		// Two actions give two user_user_access rows; groups=7 gives one membership row.
		ok( "module=admin&action=UpdateUserActionsAndGroups&uid=" + id + "&actions=3,4&groups=7" );
		assertEquals( "2", one( "SELECT COUNT(*) FROM user_user_access WHERE user_id=?", id ) );
		assertEquals( "7", one( "SELECT gr_code FROM user_group_member WHERE user_id=?", id ) );

		update( "INSERT INTO user_group (gr_name) VALUES ('Seniors'), ('Juniors')" );
		// Both groups are inserted in one statement; the test takes the largest code as Juniors
		// and the one just below as Seniors.
		int juniors = Integer.parseInt( one( "SELECT MAX(gr_code) FROM user_group" ) );
		int seniors = juniors - 1;
		// Makes Juniors a child of Seniors; its child list must then not offer Seniors.
		ok( "module=admin&action=UpdateChildGroups&gid=" + seniors + "&childs=" + juniors );
		// a group can't be put under its own child
		assertFalse( ok( "module=admin&action=GetChildGroups&gid=" + juniors ).contains( "id=\"" + seniors + "\"" ) );
		// nor under any of its parents and their parents when it has two
		update( "INSERT INTO user_group (gr_name) VALUES ('Heads'), ('Leads')" );
		int leads = Integer.parseInt( one( "SELECT MAX(gr_code) FROM user_group" ) );
		int heads = leads - 1;
		// Leads becomes parent of Juniors and Heads parent of Leads, so Heads is a grandparent of
		// Juniors and must not be offered either.
		ok( "module=admin&action=UpdateChildGroups&gid=" + leads + "&childs=" + juniors );
		ok( "module=admin&action=UpdateChildGroups&gid=" + heads + "&childs=" + leads );
		String offered = ok( "module=admin&action=GetChildGroups&gid=" + juniors );
		assertFalse( offered, offered.contains( "id=\"" + leads + "\"" ) || offered.contains( "id=\"" + heads + "\"" ) );
		// Deleting a group also removes its user_group_entry rows.
		ok( "module=admin&action=DeleteGroup&id=" + juniors );
		assertNull( one( "SELECT gr_code FROM user_group_entry WHERE gr_code=?", juniors ) );
	}

	@Test
	public void r1_deleteOperator()
		throws Exception
	{
		// The operator is made over SOAP in a new group and deleted with the legacy action; both
		// its user row and its bgs_user_group membership must go.
		String id = one( "SELECT id FROM user WHERE login=?", newOperator( newGroup( unique( "Gone" ) ) ) );
		ok( "module=admin&action=UserDelete&id=" + id );
		assertNull( one( "SELECT id FROM user WHERE id=?", id ) );
		assertNull( one( "SELECT uid FROM bgs_user_group WHERE uid=?", id ) );
	}

	@Test
	public void r1_ownCard()
		throws Exception
	{
		String gid = newGroup( unique( "Self" ) );
		// The group holds only the legacy UserUpdate action; its operator changes the name on its
		// own card, and the row must show "Self".
		ok( "module=admin.bgsecure&action=UpdateGroupActions&id=" + gid + "&groups=0&actions=0_" + actionId( "admin", "UserUpdate" ) );
		String login = newOperator( gid );
		String id = one( "SELECT id FROM user WHERE login=?", login );
		Thread.sleep( 1000 );
		as( login, login + "1", "module=admin&action=UserUpdate&id=" + id + "&login=" + login + "&name=Self&descr=own" );
		assertEquals( "Self", one( "SELECT name FROM user WHERE id=?", id ) );
	}

	@Test
	public void r2_groups()
		throws Exception
	{
		String gid = newGroup( unique( "Group" ) );
		// groups=6 is read back as contractGroups="1,2": 6 is 2+4, bits 1 and 2. The actions and
		// pids come back as they were sent.
		ok( "module=admin.bgsecure&action=UpdateGroupActions&id=" + gid + "&groups=6&contractGroupsMode=0&actions=0_1,0_2&pids=5C" );
		String group = ok( "module=admin.bgsecure&action=GetGroup&id=" + gid );
		assertTrue( group, group.contains( "actions=\"0_1,0_2\"" ) && group.contains( "contractGroups=\"1,2\"" ) && group.contains( "pids=\"5C\"" ) );
		// An unknown group id and an UpdateGroupActions call without its other parameters both
		// answer with an error status.
		assertTrue( admin( "module=admin.bgsecure&action=GetGroup&id=999999" ).contains( "status=\"error\"" ) );
		assertTrue( admin( "module=admin.bgsecure&action=UpdateGroupActions&id=" + gid ).contains( "status=\"error\"" ) );

		ok( "module=admin.bgsecure&action=DeleteGroup&id=" + gid );
		assertNull( one( "SELECT id FROM bgs_group WHERE id=?", gid ) );
		// Deleting the group leaves no bgs_group_action rows for it.
		assertEquals( "0", one( "SELECT COUNT(*) FROM bgs_group_action WHERE gid=?", gid ) );
	}

	@Test
	public void r3_menuRestrictions()
		throws Exception
	{
		String gid = newGroup( unique( "Menus" ) );
		// The first call adds "contracts" hidden; the second, with new=0 and old_value=contracts,
		// replaces it with "contracts.find" shown, so only that entry remains.
		ok( "module=admin.bgsecure&action=UpdateGroupMenuRestriction&id=" + gid + "&menu_id=contracts&hide=1" );
		ok( "module=admin.bgsecure&action=UpdateGroupMenuRestriction&id=" + gid + "&menu_id=contracts.find&hide=0&new=0&old_value=contracts" );
		String list = ok( "module=admin.bgsecure&action=GroupMenuRestriction&id=" + gid );
		assertTrue( list, list.contains( "menu_id=\"contracts.find\"" ) && list.contains( "hide=\"0\"" ) && !list.contains( "menu_id=\"contracts\"" ) );
		ok( "module=admin.bgsecure&action=DeleteGroupMenuRestriction&id=" + gid + "&value=contracts.find" );
		assertEquals( "0", one( "SELECT COUNT(*) FROM bgs_group_menu WHERE gid=?", gid ) );
		// A user menu restriction delete given only id=1 answers with an error status.
		assertTrue( admin( "module=admin.bgsecure&action=DeleteUserMenuRestriction&id=1" ).contains( "status=\"error\"" ) );
	}

	@Test
	public void r4_operatorsOverSoap()
		throws Exception
	{
		String gid = newGroup( unique( "Soap" ) );
		String login = newOperator( gid );
		String id = one( "SELECT id FROM user WHERE login=?", login );
		// getUser returns the login and the group ids in userGroups; getUsersMap is keyed by user
		// id; deleteUser removes the user and its memberships.
		String user = soap( "kernel.bgsecure/UserService", "<ns:getUser xmlns:ns='" + USER_NS + "'><arg0>" + id + "</arg0></ns:getUser>" );
		assertTrue( user, user.contains( "<login>" + login + "</login>" ) && user.contains( "userGroups=\"" + gid + "\"" ) );
		String map = soap( "kernel.bgsecure/UserService", "<ns:getUsersMap xmlns:ns='" + USER_NS + "'/>" );
		assertTrue( map, map.contains( "<key>" + id + "</key>" ) );
		soap( "kernel.bgsecure/UserService", "<ns:deleteUser xmlns:ns='" + USER_NS + "'><arg0>" + id + "</arg0></ns:deleteUser>" );
		assertNull( one( "SELECT id FROM user WHERE id=?", id ) );
		assertNull( one( "SELECT uid FROM bgs_user_group WHERE uid=?", id ) );
	}

	@Test
	public void r5_auditLog()
		throws Exception
	{
		String gid = newGroup( unique( "Audit" ) );
		ok( "module=admin.bgsecure&action=UpdateGroupActions&id=" + gid + "&groups=0&actions=0_" + actionId( "admin.bgsecure", "GroupList" ) );
		String login = newOperator( gid );
		Thread.sleep( 1000 );
		// The extra marker parameter must show up in the audit log row of this request, with its
		// arrow HTML-escaped as "=&gt;".
		as( login, login + "1", "module=admin.bgsecure&action=GroupList&marker=" + login );
		String id = one( "SELECT id FROM user WHERE login=?", login );
		// Today's date as dd.MM.yyyy is used as both bounds of the log query.
		String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
		String log = ok( "module=admin.bgsecure&action=QueryLogTable&userId=" + id + "&date1=" + today + "&date2=" + today );
		assertTrue( log, log.contains( "admin.bgsecure - GroupList" ) && log.contains( "marker =&gt; " + login ) );
	}

	@Test
	public void r7_webCabinetLogs()
		throws Exception
	{
		int cid = contract( unique( "W-" ) );
		update( "INSERT INTO contract_logon_ok (cid, dt, ip, session_id, user) VALUES (?, now(), '10.1.1.1', 'S1', 'u')", cid );
		String logons = ok( "module=admin&action=WebLogonLog&logType=ok&contracts=" + cid );
		assertTrue( logons, logons.contains( "ip=\"10.1.1.1\"" ) && logons.contains( "recordCount=\"1\"" ) );
		String today = new java.text.SimpleDateFormat( "dd.MM.yyyy" ).format( new java.util.Date() );
		assertTrue( ok( "module=admin&action=WebQueryLogTable&date1=" + today + "&date2=" + today + "&contracts=" + cid ).contains( "<table" ) );
	}

	@Test
	public void r8_messages()
		throws Exception
	{
		// updateMessage with id 0 creates the message, found later by its title; updateUserConfig
		// 7 must write last_message_id=7 into the config of user 1.
		String ns = "http://common.messages4users.admin.kernel.bgbilling.seltevo.ru/";
		String title = unique( "Notice" );
		soap( "kernel.admin.messages4users/MessagesForUsersService", "<ns:updateMessage xmlns:ns='" + ns + "'><arg0 id='0'><dateFrom>2026-01-01T00:00:00</dateFrom>"
			+ "<dateTo>2030-01-01T00:00:00</dateTo><text>maintenance</text><groups>1</groups><users>1</users><messageTitle>" + title + "</messageTitle></arg0></ns:updateMessage>" );
		assertEquals( "maintenance", one( "SELECT text FROM message_for_users WHERE title=?", title ) );
		String list = soap( "kernel.admin.messages4users/MessagesForUsersService", "<ns:getMessageList xmlns:ns='" + ns + "'/>" );
		assertTrue( list, list.contains( "<messageTitle>" + title + "</messageTitle>" ) );
		soap( "kernel.admin.messages4users/MessagesForUsersService", "<ns:updateUserConfig xmlns:ns='" + ns + "'><arg0>7</arg0></ns:updateUserConfig>" );
		assertTrue( one( "SELECT config FROM user WHERE id=1" ).contains( "last_message_id=7" ) );
	}

	@Test
	public void r9_webMenus()
		throws Exception
	{
		String ns = "http://service.common.webmenu.admin.kernel.bgbilling.seltevo.ru/";
		String title = unique( "Menu" );
		// webMenuInfoUpdate with id 0 creates the menu; its id is taken from the answer and bound
		// to a new contract, and deleting the menu afterwards is refused.
		String made = soap( "kernel.admin.webmenu/WebMenuService", "<ns:webMenuInfoUpdate xmlns:ns='" + ns + "'><webMenuItem id='0' title='" + title + "'/></ns:webMenuInfoUpdate>" );
		Matcher m = Pattern.compile( "id=\"(\\d+)\"" ).matcher( made );
		assertTrue( made, m.find() );
		int cid = contract( unique( "M-" ) );
		soap( "kernel.admin.webmenu/WebMenuService", "<ns:setWebMenuIdForContract xmlns:ns='" + ns + "'><webMenuItemId>" + m.group( 1 ) + "</webMenuItemId><contractId>" + cid + "</contractId></ns:setWebMenuIdForContract>" );
		assertEquals( m.group( 1 ), one( "SELECT web_menu_id FROM contract_web_menu WHERE contract_id=?", cid ) );
		String refused = soap( "kernel.admin.webmenu/WebMenuService", "<ns:webMenuDataDelete xmlns:ns='" + ns + "'><webMenuItemId>" + m.group( 1 ) + "</webMenuItemId></ns:webMenuDataDelete>" );
		assertTrue( refused, refused.contains( "Удаление запрещено" ) );
	}

	@Test
	public void r10_plugins()
		throws Exception
	{
		// The fixed id 9050 is removed first so the insert also works on a rerun.
		update( "DELETE FROM installed_modules WHERE id=9050" );
		update( "INSERT INTO installed_modules (id, enabled, type, name, title, version) VALUES (9050, 0, 'plugin', 'demo', 'Demo plugin', '1.0')" );
		assertTrue( ok( "module=admin.plugincfg&action=GetPlugins" ).contains( "f0=\"9050\"" ) );
		// The config text holds a line break, sent URL-encoded; its first line is read back, and
		// its client.* key appears in the client config under the plugin name "demo".
		ok( "module=admin.plugincfg&action=UpdatePlugin&id=9050&enabled=0&config=" + enc( "client.color=red\nkey=1" ) );
		assertTrue( ok( "module=admin.plugincfg&action=GetPluginInfoConfig&id=9050" ).contains( "text=\"client.color=red\"" ) );
		assertTrue( ok( "module=admin.plugincfg&action=GetClientConfig" ).contains( "<item id=\"demo\" key=\"client.color\" value=\"red\"/>" ) );
		// no plugin files for it: enabling fails and leaves it disabled
		assertTrue( admin( "module=admin.plugincfg&action=UpdatePlugin&id=9050&enabled=1&config=x" ).contains( "Error enable plugin." ) );
		// The failed enable leaves enabled at 0.
		assertEquals( "0", one( "SELECT enabled FROM installed_modules WHERE id=9050" ) );
	}

	@Test
	public void r11_licenceView()
		throws Exception
	{
		// no licence file: the view lists no module, and every answer carries the licence notice
		String view = admin( "module=admin.licview&action=LicView" );
		assertTrue( view, view.contains( "status=\"message\"" ) && view.contains( "<table/>" ) );
	}
}
