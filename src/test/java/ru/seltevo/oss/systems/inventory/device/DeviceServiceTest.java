/*
 * Drives the module 1 device service. A group and a device type are created, then a rack with a
 * switch under it, and the test checks the tree order, the merged config preview and two refused
 * changes. A second test shows that an unknown type id yields -1 and saves no row. Device rows are
 * read back from inv_device_1.
 */
package ru.seltevo.oss.systems.inventory.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * Device types, the device tree and groups of module 1 through the concrete device service.
 */
public class DeviceServiceTest
	extends OssTestBase
{
	static final String NS = "http://server.device.inventory.systems.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "systems.inventory.device/1/DeviceService", NS, body );
	}

	/**
	 * Sends a new device (id 0), typed through XSI and xsi:type, and returns the id from the
	 * answer. config is placed into the config element as given. unknownTypeIsRefused shows the
	 * result is -1 when the type is refused.
	 */
	static int device( String title, int typeId, int parentId, String config )
		throws Exception
	{
		return returnInt( call( "<ns:deviceUpdate><device " + XSI + " xsi:type=\"ns:inventoryDevice\" id=\"0\" title=\"" + title
			+ "\" entitySpecId=\"0\" entityId=\"0\" deviceTypeId=\"" + typeId + "\" parentId=\"" + parentId + "\" orderManagerDisabled=\"false\"><config>"
			+ config + "</config></device></ns:deviceUpdate>" ) );
	}

	@Test
	public void deviceTreeWithTypeAndConfig()
		throws Exception
	{
		int group = returnInt( call( "<ns:deviceGroupUpdate><arg0 id=\"0\" parentId=\"0\" title=\"o7 group\"><cityId>0</cityId></arg0></ns:deviceGroupUpdate>" ) );
		int type = returnInt( call( "<ns:deviceTypeUpdate><type " + XSI + " xsi:type=\"ns:inventoryDeviceType\" id=\"0\" title=\"o7 switch\" deviceEntitySpecId=\"0\""
			+ " entitySpecId=\"0\" entityId=\"0\" activeConfigId=\"0\"><config>snmp=2</config><managmentType>1</managmentType>"
			+ "<serviceActivationType>0</serviceActivationType><source>false</source></type></ns:deviceTypeUpdate>" ) );
		assertTrue( group > 0 && type > 0 );

		// Type 0 and parent 0 make the rack a root device with no type; the switch then goes under
		// it.
		int rack = device( "o7 rack", 0, 0, "" );
		int sw = device( "o7 sw", type, rack, "name=sw" );
		assertTrue( rack > 0 && sw > rack );

		String root = call( "<ns:deviceRoot><loadDeviceGroupLink>false</loadDeviceGroupLink></ns:deviceRoot>" );
		// The rack must be listed before the switch, and some device must carry the rack's id as
		// parentId.
		assertTrue( root, root.indexOf( "title=\"o7 rack\"" ) < root.indexOf( "title=\"o7 sw\"" ) && root.contains( "parentId=\"" + rack + "\"" ) );
		// The preview gives the type's config line (snmp=2) first, then the device's own line,
		// joined by a newline.
		assertTrue( call( "<ns:deviceConfigPreview><id>" + sw + "</id></ns:deviceConfigPreview>" ).contains( "<return>snmp=2\nname=sw</return>" ) );

		// Moving the switch to the rack is refused with a fault containing "дочернее", and
		// deleting the type is refused with "зависимые" while the switch uses it. The parentId
		// read afterwards shows the switch stayed under the rack.
		assertTrue( fault( call( "<ns:deviceMove><arg0>" + sw + "</arg0><arg1>" + rack + "</arg1></ns:deviceMove>" ), "дочернее" ) );
		assertTrue( fault( call( "<ns:deviceTypeDelete><arg0>" + type + "</arg0></ns:deviceTypeDelete>" ), "зависимые" ) );
		assertEquals( String.valueOf( rack ), query( "SELECT parentId FROM inv_device_1 WHERE id=" + sw ) );
	}

	@Test
	public void unknownTypeIsRefused()
		throws Exception
	{
		// 999999 is used as a type id expected not to exist. The service answers -1 rather than a
		// fault, and the count proves nothing was stored.
		assertEquals( -1, device( "o7 bad", 999999, 0, "" ) );
		assertEquals( "0", query( "SELECT COUNT(*) FROM inv_device_1 WHERE title='o7 bad'" ) );
	}
}
