/*
 * Counts RADIUS rejects per key, built from configured packet attributes, and bans a key once it
 * gathers rejectCount rejects within its counter's window. addReject feeds the counters, and
 * needBan is checked per packet. The run loop purges expired bans and idle counters every
 * REVISE_PERIOD ms. One instance is held statically and replaced by initAntispam. Both maps are
 * concurrent because callers and the purge thread use them at once.
 */
package seltevo.billing.server.radius;

import seltevo.billing.server.util.RequestCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeInfo;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;
import ru.seltevo.common.Utils;

/**
 * Сервис защиты от атак по авторизации или аккаунтингу, если пришло несколько Reject пакетов от данного хоста.
 */
public class Antispam extends StopableThread
{
	private static final Logger log = Logger.getLogger(Antispam.class);
	
	/**
	 * Null until the first initAntispam call, and replaced on each later one.
	 */
	private static Antispam antispam = null;

	public static void initAntispam(ParameterMap setup)
	{
		if(antispam != null)
		{
			// The old instance is shut down before replacement, and its bans and counters are not
			// carried over.
			antispam.shutdown();
		}
		antispam = new Antispam(setup);
	}

	public static Antispam getAntispam()
	{
		return antispam;
	}

	/**
	 * Purge interval in ms, one minute.
	 */
	private static final int REVISE_PERIOD = 60000;	

	/** включен ли антиспам. */
	private boolean antispamEnable = false;
	/** атрибуты для создания ключа. */
	private List<RadiusAttributeInfo<?>> keyAttributes = new ArrayList<RadiusAttributeInfo<?>>();
	/** количество реджектов для вхождения в бан. */
	private int rejectCount = 10;
	/** время проверки rejectCount реджектов. */
	private long rejectPerTime = 120000L;
	/** время пребывания в бане. */
	private long banTime = 600000L;

	/** счётчики реджектов. */
	private Map<String, RequestCounter> rejectCounters = new ConcurrentHashMap<String, RequestCounter>();
	/** время помещения в бан. По нему и проверяется. */
	private Map<String, Long> banStartTimes = new ConcurrentHashMap<String, Long>();

	private Antispam(ParameterMap setup)
	{
		String prefix = "antispam.";

		List<String> keyAttributes = Utils.toList(setup.get(prefix + "key.attributes", null));

		// With no key attributes, or any unknown one, the constructor returns early.
		// antispamEnable then stays false, the thread never starts, and addReject and needBan do
		// nothing.
		if(keyAttributes.size() == 0) return;

		for(String attrName : keyAttributes)
		{
			RadiusAttributeInfo<?> attr = RadiusDictionary.findAttributeInfo(attrName);
			if(attr == null)
			{
				log.error("Antispam init attr " + attrName + " notfound!");
				return;
			}
			this.keyAttributes.add(attr);
		}

		rejectCount = setup.getInt(prefix + "reject.count", rejectCount);

		// Settings are in seconds, so defaults are divided by 1000 first: reject.per.time 30 gives
		// 30000 ms.
		rejectPerTime = setup.getLong(prefix + "reject.per.time", rejectPerTime / 1000) * 1000;

		banTime = setup.getLong(prefix + "ban.time", banTime / 1000) * 1000;

		antispamEnable = true;
		start();
		log.info("Antispam started. Reject count " + rejectCount + " per " + rejectPerTime / 1000 + " sec. ban on " + banTime / 1000
				+ " sec.");
	}

	/**
	 * Учёт запроса реджекта при возврате.
	 * 
	 * @param request
	 */
	public void addReject(ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket request)
	{
		if(!antispamEnable) return;

		String key = getKey(request);

		RequestCounter counter = rejectCounters.get(key);

		if(counter == null)
		{
			// The counter window is passed in seconds.
			counter = new RequestCounter((int) (rejectPerTime / 1000));
			rejectCounters.put(key, counter);
		}

		counter.addRequestCount();

		// Reaching the threshold records the ban start and drops the counter, so counting restarts
		// from zero later.
		if(counter.getCount() >= rejectCount)
		{
			log.info("Add to ban: " + key);
			banStartTimes.put(key, System.currentTimeMillis());
			rejectCounters.remove(key);
		}
	}

	public boolean needBan(ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket request)
	{
		if(!antispamEnable) return false;
		
		long now = System.currentTimeMillis();

		String key = getKey(request);

		Long banStart = banStartTimes.get(key);

		// Expiry is checked here too, so a ban that has run out but is not yet purged no longer
		// blocks. With banTime 600000, a ban 600001 ms old gives false.
		return banStart != null && now - banStart < banTime;
	}

	/**
	 * Appends each key attribute's value and a space, using "null" for a missing one. Packets that
	 * lack every attribute therefore share one key.
	 */
	private String getKey(ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket packet)
	{
		StringBuilder key = new StringBuilder(20);

		for(RadiusAttributeInfo<?> attr : keyAttributes)
		{
			ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute<?> attrValue = packet.getAttribute(attr.vendor, attr.type);
			if(attrValue != null)
				key.append(attrValue.toString());
			else
				key.append("null");
			key.append(" ");
		}

		return key.toString();
	}

	@Override
	public void run()
	{
		while(working)
		{
			try
			{
				long now = System.currentTimeMillis();

				Set<String> keysForRemove = new HashSet<String>();
				// если время пребывания в бане истекло, забаненого удаляем из бана
				for(Map.Entry<String, Long> me : banStartTimes.entrySet())
				{
					long banStart = me.getValue();
					if(now - banStart > banTime)
					{
						keysForRemove.add(me.getKey());
					}
				}
				// Keys are gathered first and removed after the loop rather than during iteration.
				banStartTimes.keySet().removeAll(keysForRemove);

				keysForRemove.clear();
				// если в текущих счётчиках не набежало реджектов, удаляем счётчик этого хоста
				for(Map.Entry<String, RequestCounter> me : rejectCounters.entrySet())
				{
					// Counters reporting 0 are dropped, and addReject creates them again when
					// needed.
					if(me.getValue().getCount() == 0) keysForRemove.add(me.getKey());
				}
				rejectCounters.keySet().removeAll(keysForRemove);

				if(log.isDebugEnabled())
				{
					log.debug("Antispam ban size: " + banStartTimes.size() + "; reject stat size: " + rejectCounters.size());
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// An interrupted sleep is ignored; the loop ends only when working turns false.
				sleep(REVISE_PERIOD);
			}
			catch(Exception e)
			{}
		}
	}

	public int getBanCount()
	{
		return banStartTimes.size();
	}

	public Collection<String> getBanList()
	{
		// A live view of the ban keys, which may still include expired bans for up to one purge
		// interval.
		return banStartTimes.keySet();
	}
}
