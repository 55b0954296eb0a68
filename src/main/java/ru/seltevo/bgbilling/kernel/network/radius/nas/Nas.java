/*
 * Holds one configured access server: its identity, secret, configuration, script and RADIUS
 * attribute sets, plus the shared map of its live connections. The constructor stores the given
 * values first and then derives the rest from the global setup and this NAS's own configuration:
 * attribute sets, realm attributes, card activation services, MPPE flag, packet fanout, digest
 * settings and response send mode. Attribute and realm maps are built from the setup and then
 * overlaid with the NAS configuration, so a NAS-level entry replaces a global one with the same
 * key. The four connection-processing methods throw UnsupportedOperationException in this class.
 * destroy stops the fanout.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.card.bean.Card;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusListenerWorker;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.sql.ConnectionSet;

public class Nas<C extends NasConnection<?>, S extends Preferences, P extends RadiusProcessor<C, ?, ?>>
				implements Idable
{
	private static final Logger logger = Logger.getLogger( Nas.class );

	protected final S setup;
	protected final P processor;

	private final int id;

	private final InetAddress nasIPAddress;

	private final String nasIdentifier;

	private final int vendorCode;

	private final ParameterMap conf;

	private final byte[] secret;

	private final NasScript script;

	/**
	 * Attribute sets keyed by integer id; NasConnection.addRadiusAttributes looks sets up here by
	 * id.
	 */
	private final Map<Integer, RadiusAttributeSet> attributeSetMap;

	/**
	 * Формат: имя_пула -> значения атрибутов например
	 * realm.srl_camera.Framed-Pool=SRL_CAMERA
	 */
	private final Map<String, RadiusAttributeSet> realmAttributeMap;

	/**
	 * The same map instance the constructor receives, not a copy, so connections added by the
	 * caller are visible through connections() and connectionCount().
	 */
	protected final ConcurrentMap<Object, C> connections;

	/**
	 * Card activation service ids; an entry of 0 lets any card be activated here.
	 */
	protected final Set<Integer> activateServices = new HashSet<Integer>();

	/**
	 * NasConnection checks this for null before calling kill or modify on it.
	 */
	protected final NasConnectionInspector inspector;

	private final RadiusFanout fanout;

	/**
	 * Добавлять атрибуты типов и политики шифрования MPPE
	 */
	private final boolean mppeAddTypesAndPolicy;

	private final String digestRealm;
	private final String digestQop;

    /**
	 * Режимы отправки ответов
	 */
	public static final int RESPONSE_SEND_MODE_SYNC = 0;
    public static final int RESPONSE_SEND_MODE_ASYNC_UPDATE = 1;
    public static final int RESPONSE_SEND_MODE_ASYNC_ALL = 2;

    /**
	 * Режим отправки ответов, одно из значений RESPONSE_SEND_MODE_*
	 */
	private final int responseSendMode;

    public Nas( S setup, P processor, int id, Nas<C, S, P> oldNas, InetAddress nasIPAddress, String nasIdentifier, int vendorCode, ParameterMap conf, byte[] secret, ConcurrentMap<Object, C> connections, String script,
                                NasConnectionInspector inspector )
	{
		this.setup = setup;
		this.processor = processor;

		this.id = id;
		this.nasIPAddress = nasIPAddress;
		this.nasIdentifier = nasIdentifier;
		this.vendorCode = vendorCode;
		this.conf = conf;
		this.secret = secret;
		this.connections = connections;
		this.inspector = inspector;

		{
			// The title comes from toString, which already has the identifier and IP because those
			// fields are assigned above.
			final Script scr = new Script();
			scr.setTitle( this.toString() );
			scr.setScript( script );
			this.script = new NasScript( scr, this );
		}

		this.attributeSetMap = RadiusAttributeSet.newRadiusAttributeSetMap( setup, "attrset.", "attributes" );
		// putAll after the setup map gives this NAS's attrset. entries priority over global
		// entries with the same id.
		this.attributeSetMap.putAll( RadiusAttributeSet.newRadiusAttributeSetMap( conf, "attrset.", "attributes" ) );
		this.realmAttributeMap = RadiusAttributeSet.newRadiusAttributeRealmMap( setup, "realm.", "" );
		// Realm attributes are overlaid in the same order, NAS configuration last.
		this.realmAttributeMap.putAll( RadiusAttributeSet.newRadiusAttributeRealmMap( conf, "realm.", "" ) );

		// Получение идентификаторов услуг активации карт
		final String services = conf.get( "card.activate.serviceIds", conf.get( "card.activate.service", null ) );
		if( services != null )
		{
			final StringTokenizer st = new StringTokenizer( services, ";" );
			while( st.hasMoreTokens() )
			{
				String service = st.nextToken();
				// Each ';'-separated token is parsed with default 0. For "3;5;x" the set becomes
				// {3, 5, 0}, and the 0 from "x" makes canActivateCard accept any card.
				this.activateServices.add( new Integer( Utils.parseInt( service, 0 ) ) );
			}
		}
		// Enabled by default; any value other than 1 turns it off.
		this.mppeAddTypesAndPolicy = conf.getInt( "add.mppe.enc.types.and.policy", 1 ) == 1;
		logger.debug( "activate services: " + this.activateServices );

		// рассылка копий пакетов для данного nas
		this.fanout = new RadiusFanout( this, conf );

		this.digestQop = conf.get( "radius.digest5090.qop", "auth" );
		this.digestRealm = conf.get( "radius.digest5090.realm", "realm.example" );

		// Defaults to 0, the synchronous mode.
		this.responseSendMode = conf.getInt( "radius.response.sendMode", RESPONSE_SEND_MODE_SYNC );
	}

	@Override
	public int getId()
	{
		return id;
	}

	public InetAddress getNasIPAddress()
	{
		return nasIPAddress;
	}

	public String getNasIdentifier()
	{
		return nasIdentifier;
	}

	public int getVendorCode()
	{
		return vendorCode;
	}

	public ParameterMap getConf()
	{
		return conf;
	}

	public byte[] getSecret()
	{
		return secret;
	}

	public NasScript getScript()
	{
		return script;
	}

	public Map<Integer, RadiusAttributeSet> getAttributeSetMap()
	{
		return attributeSetMap;
	}

	public Map<String, RadiusAttributeSet> getRealmAttributeMap()
	{
		return realmAttributeMap;
	}

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		result.append( "Nas id: " );
		result.append( nasIdentifier );
		result.append( "; ip: " );
		result.append( nasIPAddress != null ? nasIPAddress.getHostAddress() : "null" );

		return result.toString();
	}

	/**
	 * Можно ли данную карту использовать для активации на данной точке доступа
	 */
	public boolean canActivateCard(Card card)
	{
		// With services {5}, a card whose activation service is 5 passes and one with 7 fails. A
		// card with service 0 passes only if the set contains 0, which also admits every other
		// card.
		if ((card.getServiceActivateId() != 0 && activateServices.contains(new Integer(card.getServiceActivateId()))) || activateServices.contains(new Integer(0)))
		{
			return true;
		}

		return false;
	}

	public boolean isMppeAddTypesAndPolicy()
	{
		return mppeAddTypesAndPolicy;
	}

	public Iterable<C> connections()
	{
		// A live view of the map's values, not a snapshot.
		return connections.values();
	}

	public int connectionCount()
	{
		return connections.size();
	}

	public String getDigestRealm()
	{
		return digestRealm;
	}

	public String getDigestQop() {
		return digestQop;
	}

	public int getResponseSendMode() {
		return responseSendMode;
	}

    // =================================================================================================================
	// Processing NAS connection
	// =================================================================================================================

    public C setConnection( final C nasCon,
                            final RadiusPacket request,
                            final Connection con,
                            final Connection conSlave )
	{
        // Not supported in this class; calling it throws.
        throw new UnsupportedOperationException();
	}

    public C startConnection( final RadiusListenerWorker<?> req,
                              final RadiusPacket request,
                              final RadiusPacket response,
                              final ConnectionSet connectionSet,
                              final Date time )
	{
        throw new UnsupportedOperationException();
	}

    public C stopConnection( final RadiusListenerWorker<?> req,
                             final RadiusPacket request,
                             final RadiusPacket response,
                             final ConnectionSet connectionSet )
	{
        throw new UnsupportedOperationException();
	}

    public C updateConnection(final RadiusListenerWorker<?> req,
                              final RadiusPacket request,
                              final RadiusPacket response,
                              final ConnectionSet connectionSet )
	{
        throw new UnsupportedOperationException();
	}

	public void fanoutPacket( RadiusPacket packet )
	{
		fanout.fanout( packet );
	}

	public void destroy()
	{
		// Stops the packet fanout.
		fanout.shutdown();
	}
}
