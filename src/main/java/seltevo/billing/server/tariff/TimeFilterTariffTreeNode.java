/*
 * Passes requests to child nodes only when the request time falls in one of its configured
 * windows, and only once per parent per request. init builds a TimeLimits from each data entry
 * whose key parses as a non-negative integer, and reads an optional time_range. processRequest
 * always forwards reset. For other actions with a time, it marks the response with t_f_a_ plus the
 * parent id after its children run, so later sibling filters under that parent skip the request.
 */
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.Utils;

public class TimeFilterTariffTreeNode extends DefaultTariffTreeNode
{
	private List<TimeLimits> _timeLimits = new ArrayList<TimeLimits>();
	private int timeRange = 0;

	@Override
	public void init(String data, int deep, int nodeID)
	{
		super.init(data, deep, nodeID);

		Map<String, String> values = getDataInHash();
		for(String key : values.keySet())
		{
			// Only numeric keys such as "0" or "1" hold time limits; keys like time_range are
			// skipped here.
			if(Utils.parseInt(key, -1) >= 0)
			{
				String limitStr = values.get(key);
				_timeLimits.add(new TimeLimits(limitStr));
			}
		}

		// Missing or unparsable gives -1, which is never written to the response.
		timeRange = Utils.parseInt(values.get("time_range"), -1);
	}

	private boolean checkTime(Calendar time)
	{
		boolean result = false;

		int size = _timeLimits.size();

		// если нечего не указано то значит вроде как не ограниченно
		if(size == 0)
		{
			result = true;
		}
		else
		{
			for(int i = 0; i < size; i++)
			{
				TimeLimits tl = _timeLimits.get(i);

				result = tl.checkDate(time);
				if(result)
					break;
			}
		}

		return result;
	}

	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String)request.getRequestParam("action");

		Calendar time = (Calendar)request.getRequestParam("time");

		// The marker is keyed by parent id, so filters under different parents do not block each
		// other.
		String paramName = "t_f_a_" + _parent.getId();
		String timeFilterAccepted = (String)request.getResponseParam(paramName);

		if(action != null && action.equals(TariffConstants.ACTION_RESET))
		{
			processForChilds(request);
		}
		else
		{
			// Without a time parameter, or once a sibling filter has passed, non-reset requests
			// stop here.
			if(time != null && timeFilterAccepted == null)
			{
				// если проверка времени проходит то проверяем а нечего ли нет в нижних узлах
				if(checkTime(time))
				{
					// Set before the children run, so they see this node's time range.
					if(timeRange > 0)
						request.setResponseParam("time_range", timeRange);
					// The marker is set only when some window matched; a non-matching filter
					// leaves the way open for its siblings.
					processForChilds(request);
					// помечаем что таймфильтр уже пройден
					request.setResponseParam(paramName, "true");
				}
			}
		}
	}

}
