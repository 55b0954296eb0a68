/*
 * Drives the tariff label SOAP service end to end and checks the results in the tariff_label and
 * tariff_label_link tables. label() creates one label per call and returns its id. The tests then
 * attach those ids to plans through setTariffLabelTreeItemList, or use them as the filter of a
 * plan search.
 */
package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The label tree of tariff plans and the plan search over SOAP (kernel.tariff).
 */
public class TariffLabelTest
	extends TariffTestBase
{
	static final String NS = "http://service.common.tariff.kernel.bgbilling.seltevo.ru/";
	static final String P = "kernel.tariff/TariffLabelService";

	static int label( String title, int parent )
		throws Exception
	{
		String answer = soap( P, "updateTariffLabelTreeItem", NS, "<arg0 id=\"0\" title=\"" + title + "\" parentId=\"" + parent + "\"/>" );
		// (?s) lets .* span line breaks, so the whole answer is cut down to the digits inside
		// <return>; an answer without them reaches parseInt unchanged and makes it throw.
		return Integer.parseInt( answer.replaceAll( "(?s).*<return>(\\d+)</return>.*", "$1" ) );
	}

	@Test
	public void labels()
		throws Exception
	{
		int[] p = plan( 4 );
		int home = label( "tl-home", 0 );
		int promo = label( "tl-promo", home );
		// Each label to attach goes in its own arg1 element; the two here give the two link rows
		// counted below.
		soap( P, "setTariffLabelTreeItemList", NS, "<arg0>" + p[0] + "</arg0><arg1 id=\"" + home + "\"/><arg1 id=\"" + promo + "\"/>" );
		assertEquals( "2", value( "SELECT COUNT(*) FROM tariff_label_link WHERE tariff_id=" + p[0] ) );

		String tree = soap( P, "getTariffLabelTreeItemList", NS, "<arg0>" + p[0] + "</arg0>" );
		// promo must come back with home as its parent and marked selected for this plan.
		assertTrue( tree, tree.contains( "parentId=\"" + home + "\" selected=\"true\"" ) && tree.contains( "title=\"tl-promo\"" ) );

		// removing a label removes its links
		soap( P, "removeTariffLabelTreeItem", NS, "<arg0>" + promo + "</arg0>" );
		// The count falls from 2 to 1: only promo's link goes, and home's stays.
		assertEquals( "1", value( "SELECT COUNT(*) FROM tariff_label_link WHERE tariff_id=" + p[0] ) );
		assertEquals( "0", value( "SELECT COUNT(*) FROM tariff_label WHERE id=" + promo ) );
	}

	/** searchTariffPlans (labels, modules, showUsed 2 = any, page): of two plans, the label finds the one that has it. */
	@Test
	public void search()
		throws Exception
	{
		int[] a = plan( 4 ), b = plan( 4 );
		int label = label( "tl-search", 0 );
		soap( P, "setTariffLabelTreeItemList", NS, "<arg0>" + a[0] + "</arg0><arg1 id=\"" + label + "\"/>" );
		String answer = soap( "kernel.tariff/TariffService", "searchTariffPlans", NS,
							  "<arg0>" + label + "</arg0><arg1>4</arg1><arg2>2</arg2><arg3 pageIndex=\"1\" pageSize=\"10\"/>" );
		assertTrue( answer, answer.contains( "id=\"" + a[0] + "\"" ) && !answer.contains( "id=\"" + b[0] + "\"" ) && answer.contains( "recordCount=\"1\"" ) );
	}
}
