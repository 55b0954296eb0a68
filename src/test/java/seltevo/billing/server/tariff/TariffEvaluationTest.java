package seltevo.billing.server.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffContext;
import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest;
import ru.seltevo.bgbilling.kernel.base.phone.tariff.server.AbstractPhoneTariffRequest.AbstractPhoneServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffTreeCache;
import seltevo.billing.server.tariff.voice.calc.ItemZoneTrafficCache;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFindRequest;
import seltevo.billing.server.tariff.voice.calc.ZoneDestFinder;

/**
 * Trees built through the tree editor and evaluated by the old engine (TariffModuleTree) and the new one
 * (kernel.tariff.tree with the phone nodes); the zone/destination search they use.
 */
public class TariffEvaluationTest
	extends TariffTestBase
{
	/** The cost of two services of a dial-up tree. */
	@Test
	public void oldEngine()
		throws Exception
	{
		// plan(4) answers { plan id, tree id, module tree id }, so every node of this test goes
		// into p[2], the dialup module tree.
		int[] p = plan( 4 );
		int root = node( p[2], 0, "folder", null );
		node( p[2], node( p[2], root, "service", "1" ), "service_cost", "cost&2.5%col&60%type&0" );
		node( p[2], node( p[2], root, "service", "2" ), "service_cost", "cost&1.2%col&1%type&0" );

		try( Connection con = db() )
		{
			TariffModuleTree tree = new TariffModuleTree( "dialup", p[1], 4 );
			tree.load( new TariffTreeBuilder( con ) );
			// The expected costs follow from the node data: 600 / 60 * 2.5 = 25 for service 1, and
			// 600 / 1 * 1.2 = 720 for service 2.
			assertEquals( 25.0, cost( tree, 1, 600 ), 1e-6 );
			assertEquals( 720.0, cost( tree, 2, 600 ), 1e-6 );
			// a service the tree does not know gets no cost
			TariffRequest req = new TariffRequest();
			req.setRequestParam( "action", "calculate" );
			req.setRequestParam( "sid", 3 );
			tree.processRequest( req );
			assertNull( req.getResponseParam( "cost" ) );
		}
	}

	/**
	 * Amount times the answered cost, divided by the answered divisor. The tree must answer both
	 * values for the sid, or the unboxing throws.
	 */
	static double cost( TariffModuleTree tree, int sid, long amount )
	{
		TariffRequest req = new TariffRequest();
		req.setRequestParam( "action", "calculate" );
		req.setRequestParam( "sid", sid );
		tree.processRequest( req );
		return amount * (Float)req.getResponseParam( "cost" ) / (Long)req.getResponseParam( "divisor" );
	}

	/** A tariff entry that ends before the period or begins after it has no part of the period. */
	@Test
	public void partOutsidePeriod()
	{
		// The period is May 1 to May 31. The April entry ends before it and the June entry starts
		// after it, so both get a part of 0.
		Calendar from = new java.util.GregorianCalendar( 2026, Calendar.MAY, 1 ), to = new java.util.GregorianCalendar( 2026, Calendar.MAY, 31 );
		java.util.Date april = new java.util.GregorianCalendar( 2026, Calendar.APRIL, 20 ).getTime();
		java.util.Date june = new java.util.GregorianCalendar( 2026, Calendar.JUNE, 10 ).getTime();
		assertEquals( 0f, new TariffTreeSet.TariffSetEntry( null, april, null, 0, 0 ).getPartOnPeriod( from, to, null ), 0 );
		assertEquals( 0f, new TariffTreeSet.TariffSetEntry( june, null, null, 0, 0 ).getPartOnPeriod( from, to, null ), 0 );
		// The entry ends on April 15, which is 15 of the 30 days from April 1 to April 30, so its
		// part is 0.5.
		assertEquals( 0.5f, new TariffTreeSet.TariffSetEntry( null, new java.util.GregorianCalendar( 2026, Calendar.APRIL, 15 ).getTime(), null, 0, 0 )
			.getPartOnPeriod( new java.util.GregorianCalendar( 2026, Calendar.APRIL, 1 ), new java.util.GregorianCalendar( 2026, Calendar.APRIL, 30 ), null ), 1e-6 );
	}

	/** An upper limit that the counted amount reached holds until a reset of that contract, and no longer. */
	@Test
	public void upLimitReset()
		throws Exception
	{
		int[] p = plan( 4 );
		// A limit of col 100 on service 1, with the cost node under the limit.
		int limit = node( p[2], node( p[2], node( p[2], 0, "folder", null ), "service", "1" ), "service_up_limit", "type&0%col&100" );
		node( p[2], limit, "service_cost", "cost&2%col&1%type&0" );

		try( Connection con = db() )
		{
			TariffModuleTree tree = new TariffModuleTree( "dialup", p[1], 4 );
			tree.load( new TariffTreeBuilder( con ) );
			// Nothing is counted for contract 7 yet, so the cost node below the limit answers.
			assertEquals( 2.0f, limitRequest( tree, "calculate" ).getResponseParam( "cost" ) );
			// init counts the request's amount of 100, which reaches the limit's col of 100.
			limitRequest( tree, "init" );
			assertNull( limitRequest( tree, "calculate" ).getResponseParam( "cost" ) );
			// The reset clears the count for contract 7, so the same request is priced again.
			limitRequest( tree, "reset" );
			assertEquals( 2.0f, limitRequest( tree, "calculate" ).getResponseParam( "cost" ) );
		}
	}

	/**
	 * Every call carries sid 1, cid 7 and amount 100, so init, reset and calculate all act on the
	 * same contract and the same amount.
	 */
	static TariffRequest limitRequest( TariffModuleTree tree, String action )
	{
		TariffRequest req = new TariffRequest();
		req.setRequestParam( "action", action );
		req.setRequestParam( "sid", 1 );
		req.setRequestParam( "cid", 7 );
		req.setRequestParam( "amount", 100L );
		tree.processRequest( req );
		return req;
	}

	/** A "*" prefix passes a number that no other prefix of the node matches to the node's children. */
	@Test
	public void catchAllPrefix()
	{
		PrefixTariffTreeNode prefix = new PrefixTariffTreeNode();
		prefix.init( "7495,*", 0, 1 );
		// This child accepts whatever reaches it, so wasAccepted shows that the prefix node passed
		// the number down.
		prefix.getChilds().add( new DefaultTariffTreeNode()
		{
			@Override
			public void processRequest( TariffRequest req )
			{
				req.setAccepted();
			}
		} );
		// The first number matches 7495; the second matches no listed prefix and passes only
		// through "*".
		for( String phone : new String[] { "74951234567", "73432000000" } )
		{
			TariffRequest req = new TariffRequest();
			req.setRequestParam( "action", "calculate" );
			req.setRequestParam( "phone", phone );
			prefix.processRequest( req );
			assertTrue( phone, req.wasAccepted() );
		}
	}

	/** A phone tree: the zone of the called number picks the price factor. */
	@Test
	public void newEngine()
		throws Exception
	{
		phoneCodes();
		// TariffTreeCache and ItemZoneTrafficCache run in this JVM, so the Setup must exist before
		// them.
		setup();
		int[] p = plan( 3 );
		int map = node( p[2], node( p[2], node( p[2], 0, "folder", null ), "service", "1" ), "zone_map", "map_id&91" );
		node( p[2], node( p[2], map, "n_zone", "zone&" + zone( "tv-Local" ) ), "mult_cost", "value&0.5" );
		node( p[2], node( p[2], map, "n_zone", "zone&" + zone( "tv-Intercity" ) ), "mult_cost", "value&3" );

		try( Connection con = db() )
		{
			ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTree tree = TariffTreeCache.getInstance().getModuleTree( con, p[1], 3, "phone" ).get();
			Calendar hour = Calendar.getInstance();
			AbstractPhoneTariffContext ctx = new AbstractPhoneTariffContext( con, 3, hour, new ItemZoneTrafficCache() );
			// The strings keep the scale of the product: 1.00 × 0.5 gives 0.500 and 1.00 × 3 gives
			// 3.00.
			assertEquals( "0.500", phoneCost( tree, ctx, hour, "74951234567" ) );
			// 7812 belongs to the Intercity zone.
			assertEquals( "3.00", phoneCost( tree, ctx, hour, "78121234567" ) );
		}
	}

	/**
	 * One service cost of 1.00 for service 1; the tree changes sc.cost in place, and its plain
	 * string is returned.
	 */
	static String phoneCost( ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTree tree, AbstractPhoneTariffContext ctx, Calendar hour, String phone )
	{
		AbstractPhoneTariffRequest<AbstractPhoneServiceCost> req = new AbstractPhoneTariffRequest<>( 3, 1, 0 );
		req.setPhoneTo( phone );
		AbstractPhoneServiceCost sc = new AbstractPhoneServiceCost( 1, hour, hour, hour, hour, 60 );
		sc.cost = new BigDecimal( "1.00" );
		req.addServiceCost( sc );
		tree.execute( req, ctx );
		return sc.cost.toPlainString();
	}

	/** The longest code gives the destination and the zone; a code's level range limits which code gives it. */
	@Test
	public void zoneAndDestination()
		throws Exception
	{
		phoneCodes();
		setup();
		try( Connection con = db() )
		{
			// 7495123 is the longest code matching the number, and its destination is 2.
			ZoneDestFindRequest req = find( con, "74951234567" );
			assertEquals( 2, req.destId );
			assertEquals( zone( "tv-Local" ), req.zoneId );
			req = find( con, "73432000000" );   // only "7" matches
			assertEquals( 1, req.destId );
			assertEquals( zone( "tv-Intercity" ), req.zoneId );
			// No code matches, so destId keeps its initial 0.
			assertEquals( 0, find( con, "1234" ).destId );

			// code 7 limited to levels 1..2: 7495123 (level 3) no longer gives the destination, 7495 (level 2) does
			sql( "UPDATE phone_geographic_code_3 SET start_level=1, end_level=2, dest_id=1 WHERE code='7'",
				 "UPDATE phone_geographic_code_3 SET dest_id=9 WHERE code='7495123'" );
			// The codes were changed by SQL outside the server. Marking zone_map_3 as modified
			// lets the finder see the new levels.
			ru.seltevo.bgbilling.server.util.ServerUtils.changeLastModificationTime( con, "zone_map_3" );
			// A result of 9 would mean that 7495123 still gave the destination.
			assertEquals( 2, find( con, "74951234567" ).destId );
		}
	}

	static ZoneDestFindRequest find( Connection con, String number )
	{
		ZoneDestFindRequest req = new ZoneDestFindRequest();
		// Map 91 is the zone map that phoneCodes creates.
		req.mapId = 91;
		req.number = number;
		ZoneDestFinder.getZoneFinder( con, 3 ).find( req );
		return req;
	}
}
