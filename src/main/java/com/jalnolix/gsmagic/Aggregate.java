/*
 * Holds one named value for JSON storage as a string, double or long. writeJSON emits a single
 * value key chosen by priority, and readJSON reads back the first such key present in the same
 * order. fromJSON returns null when no value key exists or parsing throws.
 */
package com.jalnolix.gsmagic;

import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

class Aggregate
{
	String name;
	private String stringValue;
	private double doubleValue;
	private long longValue;
	Aggregate(String name)
	{
		this.name = name;
	}

	Aggregate setStringValue(String value)
	{
		stringValue = value;
		return this;
	}

	Aggregate setDoubleValue(double value)
	{
		doubleValue = value;
		return this;
	}

	Aggregate setLongValue(long value)
	{
		longValue = value;
		return this;
	}

	JSONObject toJSON()
	{
		JSONObject object = new JSONObject();
		writeJSON(object);
		return object;
	}

	boolean writeJSON(JSONObject json)
	{
		try
		{
			json.put("name", name);
			// A string wins over numbers; a double of 0 falls through, so setDoubleValue(0.0) is
			// saved as value_long carrying longValue instead.
			if (stringValue != null) json.put("value_string", stringValue);
			else
			if (doubleValue != 0)    json.put("value_double", doubleValue);
			else                     json.put("value_long", longValue);
		}
		catch (Exception exception)
		{
			GSLogger.d("GSMagicAggregate: ToJSON: exception: " + exception.getMessage());
			return false;
		}

		return true;
	}

	boolean readJSON(JSONObject json)
	{
		boolean read = true;
		try
		{
			if (json.has("name")) name = json.getString("name");
			if (json.has("value_string"))
			{
				setStringValue(json.getString("value_string"));
			}
			else
			if (json.has("value_double"))
			{
				setDoubleValue(json.getDouble("value_double"));
			}
			else
				if (json.has("value_long"))
				{
					setLongValue(json.getLong("value_long"));
				}
				else
				{
					// The object is rejected without a value key, even if a name was read.
					read = false;
				}
		}
		catch (Exception exception)
		{
			read = false;
			GSLogger.d("GSMagicAggregate: FromJSON: exception: " + exception.getMessage());
		}

		return read;
	}

	// Getters
	long getLongValue(){return longValue;}

	/**
	 * Leaves name null until readJSON sets it; only fromJSON uses it.
	 */
	private Aggregate()
	{
	}

	static Aggregate fromJSON(JSONObject json)
	{
		Aggregate aggregate = new Aggregate();
		boolean read = aggregate.readJSON(json);
		if (read)
		{
			return aggregate;
		}
		return null;
	}
}
