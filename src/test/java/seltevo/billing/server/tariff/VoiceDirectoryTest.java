/*
 * Each test drives the running server through its admin actions or over SOAP and then checks the
 * answers and the rows of the phone_*_3 tables directly, using the helpers of TariffTestBase.
 * zoneMap and costMap both call phoneCodes first, which rebuilds the same code directory and zone
 * map 91, so either can run alone or after the other. rangeMap needs no codes and works only
 * through SOAP. Rows the server creates are found again by title with MAX(id), so leftovers of the
 * same title from earlier runs don't hide the new row.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The voice zone directory (module=tariff.voice), the cost maps of the phone module (module=base.phone) and
 * its range maps over SOAP (kernel.base.phone/3/RangeMapService), on the tables phone_*_3.
 */
public class VoiceDirectoryTest
	extends TariffTestBase
{
	/** A zone map imported from a small file, codes shown with their zones, levels and zones set for codes. */
	@Test
	public void zoneMap()
		throws Exception
	{
		// phoneCodes deletes and reinserts the four codes, three destinations and map 91 before
		// importing, so the zone map always starts with 7495 in tv-Local and 7, 7812 in
		// tv-Intercity.
		phoneCodes();
		// The zone ids come from phone_tariff_zone_3; if a title is missing, value gives null and
		// Integer.parseInt throws.
		int local = zone( "tv-Local" ), intercity = zone( "tv-Intercity" );
		assertEquals( String.valueOf( intercity ), value( "SELECT zone_id FROM phone_zone_map_item_3 WHERE map_id=91 AND code='7812'" ) );

		String tree = admin( V + "action=GeographicCodeTree&map_id=91" );
		// 7495123 is nested under 7495 with its destination title but no zone attribute, since
		// only 7495 was named in the import.
		assertTrue( tree, tree.contains( "<n c=\"7495\" i=\"" + local + "\" t=\"Moscow\" z=\"tv-Local\"><n c=\"7495123\" t=\"Moscow\"/>" ) );
		// tree=1 gives the code tree nested by prefix, with destination ids (d) instead of zones.
		assertTrue( admin( V + "action=GeographicCode&tree=1" ).contains( "<n c=\"7\" d=\"1\" t=\"Russia\"><n c=\"7495\"" ) );
		assertTrue( admin( V + "action=GeographicCode" ).contains( "code=\"7812\" dest_id=\"3\"" ) );

		// codes is a comma list with a URL-encoded space after the comma ("7495123, 7812"); both
		// codes are moved to Local with end level 3.
		String set = admin( V + "action=ZoneMapItemUpdate&map_id=91&codes=7495123,%207812&zone_id=" + local + "&level_end=3" );
		assertTrue( set, set.contains( "title=\"tv-Local\"" ) );
		// Expected text is the Local zone id, a space and the level, e.g. "12 3" when Local has id
		// 12.
		assertEquals( local + " 3", value( "SELECT CONCAT(zone_id, ' ', end_level) FROM phone_zone_map_item_3 WHERE map_id=91 AND code='7812'" ) );

		// an import without data is refused and changes nothing
		assertTrue( admin( V + "action=ZoneMapItemImport&map_id=91" ).contains( "status=\"error\"" ) );
		// Four items: 7495, 7 and 7812 from the import plus 7495123 added by the update, so the
		// refused import neither cleared nor added rows.
		assertEquals( "4", value( "SELECT COUNT(*) FROM phone_zone_map_item_3 WHERE map_id=91" ) );
	}

	/** A cost map with items, its tree, import with update, export, item and map deletion. */
	@Test
	public void costMap()
		throws Exception
	{
		phoneCodes();
		// M ends with "&" so each call only appends its operation and arguments.
		String M = "module=base.phone&mid=3&action=CostMap&";
		// id=0 creates a new map; its id is then read back by title.
		admin( M + "operation=update&id=0&title=tv-retail" );
		int id = Integer.parseInt( value( "SELECT MAX(id) FROM phone_cost_map_3 WHERE title='tv-retail'" ) );
		assertTrue( admin( M ).contains( "title=\"tv-retail\"" ) );
		admin( M + "operation=updateItem&costMapId=" + id + "&code=7&cost=3" );
		admin( M + "operation=updateItem&costMapId=" + id + "&code=7495&cost=1.5" );
		String tree = admin( M + "operation=tree&id=" + id );
		// The tree shows costs with five decimals and the destination id and title of each code.
		assertTrue( tree, tree.contains( "<n code=\"7\" cost=\"3.00000\" d=\"1\" dt=\"Russia\"" ) && tree.contains( "<n code=\"7495\" cost=\"1.50000\"" ) );

		// One tab-separated line of code, title and cost, the cost written with a decimal comma
		// (2,10).
		admin( M + "operation=importMap&costMapId=" + id + "&update=1&data=" + java.net.URLEncoder.encode( "7812\tSPb\t2,10\n", "UTF-8" ) );
		String export = admin( M + "operation=exportMap&costMapId=" + id );
		// The export uses two decimals and a dot, and an empty title for 7495, which was added by
		// updateItem without one.
		assertTrue( export, export.contains( "7495\t\t1.50" ) && export.contains( "7812\tSPb\t2.10" ) );

		admin( M + "operation=deleteItem&costMapId=" + id + "&code=7495" );
		// With 7495 deleted, 7 and 7812 remain.
		assertEquals( "2", value( "SELECT COUNT(*) FROM phone_cost_map_item_3 WHERE map_id=" + id ) );
		assertTrue( admin( M + "operation=get&id=0" ).contains( "Ошибка параметра запроса" ) );
		admin( M + "operation=delete&id=" + id );
		assertEquals( "0", value( "SELECT COUNT(*) FROM phone_cost_map_3 WHERE id=" + id ) );
		// Deleting the map leaves the code directory of base.phone untouched: 7495123 is still
		// listed with destination 2.
		assertTrue( admin( "module=base.phone&mid=3&action=GeographicCode" ).contains( "<n c=\"7495123\" d=\"2\"" ) );
	}

	/** A range map with an item (its new id answered), an import line, the list and the export. */
	@Test
	public void rangeMap()
		throws Exception
	{
		// NS is the namespace of the method element, P the service path under executer/.
		String NS = "http://service.common.phone.base.kernel.bgbilling.seltevo.ru/", P = "kernel.base.phone/3/RangeMapService";
		// id="0" in arg0 creates a new map.
		soap( P, "rangeMapUpdate", NS, "<arg0 id=\"0\" title=\"tv-ranges\"/>" );
		String id = value( "SELECT MAX(id) FROM phone_range_map_3 WHERE title='tv-ranges'" );
		assertTrue( soap( P, "rangeMapList", NS, "" ).contains( "title=\"tv-ranges\"" ) );
		// arg0 is the map id, arg1 a new item (id 0) with a start date and an 11-digit range.
		String item = soap( P, "rangeMapItemUpdate", NS, "<arg0>" + id + "</arg0><arg1 id=\"0\" title=\"block\"><dateFrom>2026-01-01T00:00:00</dateFrom>"
														 + "<rangeFrom>74951230000</rangeFrom><rangeTo>74951239999</rangeTo></arg1>" );
		// The returned value must be the id of the item just stored, the largest of its map.
		assertTrue( item, item.contains( "<return>" + value( "SELECT MAX(id) FROM phone_range_map_item_3 WHERE mapId=" + id ) + "</return>" ) );
		// One import line of tab-separated fields: the range as from-to, a title, a date in
		// dd.MM.yyyy, an empty field and "spb".
		soap( P, "rangeMapImport", NS, "<arg0>" + id + "</arg0><arg1>true</arg1><arg2></arg2><arg3>78120000000-78129999999\tSPb\t01.01.2026\t\tspb\n</arg3>" );
		String items = soap( P, "rangeMapItemList", NS, "<arg0>" + id + "</arg0>" );
		assertTrue( items, items.contains( "<rangeFrom>74951230000</rangeFrom><rangeTo>74951239999</rangeTo>" )
						   && items.contains( "<rangeFrom>78120000000</rangeFrom><rangeTo>78129999999</rangeTo>" ) );
		String export = soap( P, "rangeMapExport", NS, "<arg0>" + id + "</arg0><arg1></arg1>" );
		// The file comes back Base64-encoded in arg2; the (?s) regex keeps only the text between
		// the arg2 tags, decoded as cp1251.
		String csv = new String( java.util.Base64.getDecoder().decode( export.replaceAll( "(?s).*<arg2>(.*)</arg2>.*", "$1" ) ), "cp1251" );
		assertTrue( csv, csv.contains( "78120000000-78129999999\t" ) );
		assertTrue( csv, csv.contains( "\tspb\n" ) );
		// Deleting map 0 ends in a SOAP Fault instead of a normal answer.
		assertTrue( soap( P, "rangeMapDelete", NS, "<arg0>0</arg0>" ).contains( "Fault" ) );
	}
}
