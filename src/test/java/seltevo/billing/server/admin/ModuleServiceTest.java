/*
 * Administers modules over SOAP through ws(), which wraps an operation in the service namespace
 * and posts it with soap(), and over the executer module=service actions with ok(). addModule runs
 * once before the tests. It registers a module as installed straight in the database, forces the
 * module cache to reload, and adds one instance whose id (mid) and name every test shares. a14
 * renames and deletes instances, a15 manages configurations through both paths, a16 manages
 * services and a17 reads the about and plugins pages.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Module instances, module configurations, service catalogue, about: SOAP
 * kernel.module/ModuleService, ModuleConfigService, ServiceService and executer module=service.
 */
public class ModuleServiceTest
	extends AdminTestBase
{
	/**
	 * Namespace attribute put on every operation element.
	 */
	private static final String NS = " xmlns:ns='http://service.common.module.kernel.bgbilling.seltevo.ru/'";
	private static String name;
	private static int mid;

	/**
	 * Builds the element ns:operation with the namespace and the given argument XML, and posts it
	 * to kernel.module/ followed by the service name.
	 */
	private static String ws( String service, String operation, String args )
		throws Exception
	{
		return soap( "kernel.module/" + service, "<ns:" + operation + NS + ">" + args + "</ns:" + operation + ">" );
	}

	/**
	 * Takes the first numeric return element out of a SOAP answer and fails if there is none; e.g.
	 * <return>17</return> gives "17".
	 */
	private static String ret( String answer )
	{
		Matcher m = Pattern.compile( "<return>(\\d+)</return>" ).matcher( answer );
		assertTrue( answer, m.find() );
		return m.group( 1 );
	}

	/** An installed module (the installer would put it there) gets an instance. */
	@BeforeClass
	public static void addModule()
		throws Exception
	{
		startServer();
		name = unique( "mod" );
		// Before the installed_modules row exists, moduleAdd answers with a not-found message for
		// the name.
		assertTrue( ws( "ModuleService", "moduleAdd", "<module>" + name + "</module><title>X</title>" ).contains( "Модуль " + name + " не найден!" ) );
		update( "INSERT INTO installed_modules (type, name, title, version, pack_client, pack_server) VALUES ('module', ?, 'Test module', '1.0', 'test.client', 'test.server')", name );
		// the installer restarts the server; here the module cache is reloaded by the
		// ModulesChangedEvent that moduleUpdate publishes (no module has id 2147483647)
		ws( "ModuleService", "moduleUpdate", "<module id='2147483647' title='none'/>" );
		assertTrue( ws( "ModuleService", "installedModuleList", "" ).contains( "<name>" + name + "</name>" ) );
		// moduleAdd returns the new instance id, which is kept in mid for all tests.
		mid = Integer.parseInt( ret( ws( "ModuleService", "moduleAdd", "<module>" + name + "</module><title>" + name + "-1</title>" ) ) );
	}

	@Test
	public void a14_modules()
		throws Exception
	{
		assertTrue( ws( "ModuleService", "moduleList", "" ).contains( "title=\"" + name + "-1\"" ) );
		// moduleUpdate takes the id and title as attributes, and the new title shows in the module
		// table.
		ws( "ModuleService", "moduleUpdate", "<module id='" + mid + "' title='" + name + "-2'/>" );
		assertEquals( name + "-2", one( "SELECT title FROM module WHERE id=?", mid ) );
		assertTrue( ok( "module=service&action=GetModules" ).contains( "f1=\"" + name + "-2\"" ) );
		// id 0 is refused with a SOAP fault.
		assertTrue( ws( "ModuleService", "moduleUpdate", "<module id='0' title='x'/>" ).contains( "Fault" ) );

		// A second instance is made only to be deleted, so mid stays in place.
		int other = Integer.parseInt( ret( ws( "ModuleService", "moduleAdd", "<module>" + name + "</module><title>" + name + "-del</title>" ) ) );
		ws( "ModuleService", "moduleDelete", "<id>" + other + "</id>" );
		assertNull( one( "SELECT id FROM module WHERE id=?", other ) );
		// Deleting an unknown id answers with a not-found message that names the id.
		assertTrue( ws( "ModuleService", "moduleDelete", "<id>2147483647</id>" ).contains( "Не найден модуль с кодом: 2147483647" ) );
	}

	@Test
	public void a15_configs()
		throws Exception
	{
		// executer module=service
		ok( "module=service&action=UpdateModuleConfig&mid=" + mid + "&title=first&config=" + enc( "a=1\nb=2" ) );
		// The answer is cut down to the digits of its id attribute; the greedy prefix makes the
		// regex take the last id="..." in the text.
		String second = ok( "module=service&action=UpdateModuleConfig&mid=" + mid + "&title=second&config=" + enc( "a=3" ) ).replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" );
		ok( "module=service&action=SetModuleConfig&mid=" + mid + "&config_id=" + second );
		assertTrue( ok( "module=service&action=ModuleInfo&mid=" + mid ).contains( "<config config_id=\"" + second + "\"/>" ) );
		// The stored config comes back row by row, so a=3 is a single row.
		assertTrue( ok( "module=service&action=GetModuleConfig&mid=" + mid + "&config_id=" + second ).contains( "<config title=\"second\"><row>a=3</row></config>" ) );
		ok( "module=service&action=DeleteModuleConfig&mid=" + mid + "&config_id=" + second );
		// Only the first config is left for mid once the second is deleted.
		assertEquals( "1", one( "SELECT count(*) FROM module_config WHERE mid=?", mid ) );

		// SOAP kernel.module/ModuleConfigService
		ws( "ModuleConfigService", "update", "<config id='0' title='third' moduleId='" + mid + "'><config>c=5</config></config>" );
		String third = one( "SELECT id FROM module_config WHERE mid=? AND title='third'", mid );
		assertTrue( ws( "ModuleConfigService", "list", "<moduleId>" + mid + "</moduleId>" ).contains( "title=\"first\"" ) );
		ws( "ModuleConfigService", "setActive", "<moduleId>" + mid + "</moduleId><id>" + third + "</id>" );
		// setActive stores active=1 on the chosen config.
		assertEquals( third, one( "SELECT id FROM module_config WHERE mid=? AND active=1", mid ) );
		assertEquals( third, ret( ws( "ModuleConfigService", "getActive", "<moduleId>" + mid + "</moduleId>" ) ) );
		assertTrue( ws( "ModuleConfigService", "get", "<moduleId>" + mid + "</moduleId><id>" + third + "</id>" ).contains( "<config>c=5</config>" ) );
		// An unknown config id is answered with a not-found message.
		assertTrue( ws( "ModuleConfigService", "setActive", "<moduleId>" + mid + "</moduleId><id>2147483647</id>" ).contains( "не найден" ) );
		ws( "ModuleConfigService", "delete", "<id>" + third + "</id>" );
		assertNull( one( "SELECT id FROM module_config WHERE id=?", third ) );
	}

	@Test
	public void a16_services()
		throws Exception
	{
		ok( "module=service&action=UpdateService&id=new&mid=" + mid + "&title=Internet&isusing=1" );
		ok( "module=service&action=UpdateService&id=new&mid=" + mid + "&title=Phone" );
		// A service without mid is refused.
		assertTrue( admin( "module=service&action=UpdateService&id=new&title=X" ).contains( "status=\"error\"" ) );
		// the module cache is reloaded at once
		assertTrue( ok( "module=service&action=GetServiceList&mid=" + mid ).contains( "title=\"Internet\"" ) );
		String list = ok( "module=service&action=GetServices&mid=" + mid );
		// isusing=1 shows as f2 1, and Phone, sent without it, shows 0.
		assertTrue( list, list.contains( "f1=\"Internet\" f2=\"1\"" ) && list.contains( "f1=\"Phone\" f2=\"0\"" ) );
		String internet = one( "SELECT id FROM service WHERE mid=? AND title='Internet'", mid );
		assertTrue( ok( "module=service&action=Service&id=" + internet ).contains( "name=\"Internet\"" ) );

		// serviceUpdate with id 0 creates the service and returns its id.
		String sms = ret( ws( "ServiceService", "serviceUpdate", "<service id='0' title='SMS' moduleId='" + mid + "' using='true'/>" ) );
		assertTrue( ws( "ServiceService", "serviceList", "<moduleId>" + mid + "</moduleId>" ).contains( "title=\"SMS\"" ) );
		assertTrue( ws( "ServiceService", "serviceGet", "<serivceId>" + sms + "</serivceId>" ).contains( "using=\"true\"" ) );
		// a module with services is not deleted
		assertTrue( ws( "ModuleService", "moduleDelete", "<id>" + mid + "</id>" ).contains( "содержащий услуги" ) );
		ws( "ServiceService", "serviceDelete", "<id>" + sms + "</id>" );
		assertNull( one( "SELECT id FROM service WHERE id=?", sms ) );
	}

	@Test
	public void a17_about()
		throws Exception
	{
		String about = ok( "module=service&action=About" );
		// The about page lists the module added by addModule and the Java runtime.
		assertTrue( about, about.contains( "name=\"" + name + "\"" ) && about.contains( "java: " ) );
		// the build's version resources of the inventory module and the server
		assertTrue( about, about.matches( "(?s).*name=\"inventory\" version=\"[^\"]+\" versionstring=\"\\S+ build \\S+ \\(.*<server [^>]*versionstring=\"\\S+ build .*" ) );
		assertTrue( ok( "module=service&action=Plugins" ).contains( "<plugins" ) );
	}
}
