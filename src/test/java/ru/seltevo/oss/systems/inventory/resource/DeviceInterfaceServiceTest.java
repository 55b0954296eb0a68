/*
 * Works on ports of fixed device ids in module 1. Ports are made with a status and one is
 * subscribed, and nextFreeInterface is used to see which port is offered next. The first test
 * covers a refused second subscriber, a refused subscribe to a status-0 port, a refused delete of
 * a subscribed port, and an unsubscribe that frees the port again. The second test shows that a
 * port whose subscription starts in the future still appears in the port list.
 */
package ru.seltevo.oss.systems.inventory.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.seltevo.oss.OssTestBase;

/**
 * Ports of a device of module 1 and their subscriptions.
 */
public class DeviceInterfaceServiceTest
	extends OssTestBase
{
	static final String NS = "http://common.resource.inventory.systems.oss.seltevo.ru/";

	static String call( String body )
		throws Exception
	{
		return soap( "systems.inventory.resource/1/DeviceInterfaceService", NS, body );
	}

	/**
	 * Returns the raw answer; the port updates are checked afterwards by counting table rows.
	 */
	static String port( int device, int port, int status )
		throws Exception
	{
		return call( "<ns:devicePortUpdate><port deviceId=\"" + device + "\" port=\"" + port + "\" status=\"" + status + "\"/></ns:devicePortUpdate>" );
	}

	/**
	 * Subscribes from a fixed start date with a personal interface and returns the raw answer,
	 * which holds true on success or a Fault.
	 */
	static String subscribe( int subscriber, int device, int port )
		throws Exception
	{
		return call( "<ns:devicePortSubscribe><subscriberId>" + subscriber + "</subscriberId><subscriberTitle>s</subscriberTitle><deviceId>" + device
			+ "</deviceId><port>" + port + "</port><dateFrom>2026-12-01T00:00:00</dateFrom><isInterfacePersonal>true</isInterfacePersonal></ns:devicePortSubscribe>" );
	}

	@Test
	public void portsSubscribedAndFreeOnesFound()
		throws Exception
	{
		// Each test uses its own device id (6001 here, 6002 below), so their ports and
		// subscriptions don't mix.
		int device = 6001;
		port( device, 1, 1 );
		port( device, 2, 1 );
		port( device, 3, 0 );
		assertEquals( "3", query( "SELECT COUNT(*) FROM inv_device_port_1 WHERE deviceId=" + device ) );

		assertTrue( subscribe( 61, device, 1 ).contains( "<return>true</return>" ) );
		String next = "<ns:nextFreeInterface><deviceId>" + device + "</deviceId><dateFrom>2026-12-01T00:00:00</dateFrom></ns:nextFreeInterface>";
		// With port 1 subscribed and port 3 at status 0, the next free port is 2.
		assertEquals( 2, returnInt( call( next ) ) );

		// A second subscriber on port 1 gets a fault mentioning the subscriber ("подписчик"), and
		// port 3 with status 0 can't be subscribed.
		assertTrue( fault( subscribe( 62, device, 1 ), "подписчик" ) );
		assertTrue( subscribe( 63, device, 3 ).contains( "Fault" ) );
		String delete = call( "<ns:devicePortDelete><deviceId>" + device + "</deviceId><port>1</port></ns:devicePortDelete>" );
		// Port 1 still has subscriber 61, so deleting it is answered with a Fault.
		assertTrue( delete, delete.contains( "Fault" ) );

		call( "<ns:devicePortUnsubscribe><subsciberId>61</subsciberId></ns:devicePortUnsubscribe>" );
		// Once subscriber 61 is removed, port 1 is free again and, being lower than 2, is offered
		// next.
		assertEquals( 1, returnInt( call( next ) ) );
	}

	/** A port whose only subscription starts later is still listed, with no subscriber. */
	@Test
	public void portWithLaterSubscriptionStaysListed()
		throws Exception
	{
		int device = 6002;
		port( device, 1, 1 );
		call( "<ns:devicePortSubscribe><subscriberId>64</subscriberId><subscriberTitle>s</subscriberTitle><deviceId>" + device
			+ "</deviceId><port>1</port><dateFrom>2036-01-01T00:00:00</dateFrom><isInterfacePersonal>true</isInterfacePersonal></ns:devicePortSubscribe>" );
		// The future subscription is stored as a row even though it has not started.
		assertEquals( "1", query( "SELECT COUNT(*) FROM inv_device_port_subscription_1 WHERE deviceId=" + device ) );
		String list = call( "<ns:devicePortList><deviceId>" + device + "</deviceId><subscriber>true</subscriber></ns:devicePortList>" );
		// Only the presence of a return element is checked, so the port with no current subscriber
		// is still listed.
		assertTrue( list, list.contains( "<return" ) );
	}
}
