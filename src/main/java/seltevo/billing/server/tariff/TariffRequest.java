/*
 * Carries one tariff query through the node tree. Callers put input parameters by name, nodes read
 * them and write response parameters, and the accepted flag, relevance, error text and history log
 * collect the outcome.
 */
package seltevo.billing.server.tariff;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class TariffRequest
{
	// минимальная релевантность
	private int _relevance = -1;

	// признак приема запроса
	private boolean _accepted = false;

	private int mtreeId;

	private final HashMap<String, Object> _requestParams = new HashMap<String, Object>();

	private final HashMap<String, Object> _responseParams = new HashMap<String, Object>();

	private final StringBuilder _history = new StringBuilder();

	private final StringBuilder _errors = new StringBuilder();

	public void setAccepted()
	{
		_accepted = true;
	}

	public void setNoAccepted()
	{
		_accepted = false;
	}

	/**
	 * Clears only the response map; request parameters, the accepted flag, relevance, errors and
	 * history are kept.
	 */
	public void clearResponse()
	{
		_responseParams.clear();
	}

	public boolean wasAccepted()
	{
		return _accepted;
	}

	public int getRelevance()
	{
		return _relevance;
	}

	public void setRelevance(int relevance)
	{
		// Relevance only rises from -1: setRelevance(5) then setRelevance(3) leaves 5.
		if(relevance > _relevance)
		{
			_relevance = relevance;
		}
	}

	public void setRequestParam(String name, Object value)
	{
		_requestParams.put(name, value);
	}

	public Object getRequestParam(String name)
	{
		return _requestParams.get(name);
	}

	public void dropRequestParam(String name)
	{
		_requestParams.remove(name);
	}

	public void setResponseParam(String name, Object value)
	{
		_responseParams.put(name, value);
	}

	public void dropResponseParam(String name)
	{
		_responseParams.remove(name);
	}

	public Object getResponseParam(String name)
	{
		return _responseParams.get(name);
	}

	public void addError(String message)
	{
		// Messages are joined with " ;", so "a" then "b" gives "a ;b".
		if(_errors.length() != 0)
			_errors.append(" ;");
		_errors.append(message);
	}

	public String getErors()
	{
		return _errors.toString();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("accepted => ");
		sb.append(String.valueOf(_accepted));
		sb.append(" ");

		sb.append("relevance => ");
		sb.append(String.valueOf(_relevance));
		sb.append(" ");

		sb.append("REQ: ");
		addHash(sb, _requestParams);

		sb.append("RESP: ");
		addHash(sb, _responseParams);

		sb.append("HIST: ");
		sb.append(_history);

		return sb.toString();
	}

	public void addHistoryMsg(String msg)
	{
		_history.append(msg);
	}

	public void clearHistory()
	{
		_history.delete(0, _history.length());
	}

	private void addHash(StringBuilder sb, Map<String, Object> hash)
	{
		for(String key : hash.keySet())
		{
			sb.append(key);
			sb.append(" => ");

			Object value = hash.get(key);

			// Calendar values print as dd.MM.yyyy HH:mm:ss, nulls print as NULL, and other values
			// use toString; each pair ends with a space.
			if(value instanceof Calendar)
			{
				sb.append(TimeUtils.format(((Calendar)value).getTime(), "dd.MM.yyyy HH:mm:ss"));
			}
			else
			{
				if(value != null)
				{
					sb.append(value.toString());
				}
				else
				{
					sb.append("NULL");
				}
			}

			sb.append(" ");
		}
	}

	public int getMtreeId()
	{
		return mtreeId;
	}

	public void setMtreeId(int mtreeId)
	{
		this.mtreeId = mtreeId;
	}
}
