/*
 * Records named load milestones as seconds since reset and writes them out as a JSON-style array
 * sorted by time. Only the first mark of each name is kept. The constructor leaves startTime at 0,
 * so marks taken before reset are measured from the nanoTime origin.
 */
package com.elravo.cloudraiders;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class LoadTiming 
{
    private HashMap<String, Double> eventTimes;
    private long startTime;

    public LoadTiming()
    {
    	eventTimes = new HashMap<String, Double>();
    	startTime = 0;
    }
    
    public void reset()
    {
        eventTimes = new HashMap<String, Double>();
        startTime = System.nanoTime();
    }

    public void mark(String eventName)
    {
        if (eventTimes!=null)
        {
	        if (!eventTimes.containsKey(eventName))
	        {
	            // Nanoseconds are turned into seconds, e.g. 2,500,000,000 ns elapsed gives 2.5.
	            double time = (System.nanoTime() - startTime)/1000000000.0;
	            eventTimes.put(eventName, time);
	        }
        }
    }

    public String getData()	
    {
        try
        {
            String res = "";

            // With no marks this returns an empty string, not "[]".
            if (eventTimes != null && !(eventTimes.isEmpty())) 
            {
                res = "[";

           
                ArrayList<Pair<String,Double>> data = new ArrayList<Pair<String,Double>> ();
            
            	for (Map.Entry<String, Double> entry : eventTimes.entrySet()) 
            	{
            		String key = entry.getKey();
            		double value = entry.getValue();
            		data.add(new Pair<String,Double> (key, value));
            	}
            	
            	// Sorts by time ascending. The sort is stable, so equal times keep the HashMap's
            	// iteration order.
            	Collections.sort(data, new Comparator<Pair<String,Double>>() 
            		{
            		    @Override
            		    public int compare(final Pair<String,Double> object1, final Pair<String,Double> object2) 
            		    {
            		        return Double.compare(object1.second, object2.second);
            		    }
            		} 
            	);
            	
            	for (Pair<String,Double> item : data) 
                {
            		// Each entry ends with a comma, e.g. {"name":"a", "time":0.5},
            		res += "{\"name\":\"" + item.first + "\", \"time\":" + item.second + "},";
                }
                   
                // The trailing {} follows the last comma, giving e.g. [{"name":"a",
                // "time":0.5},{}].
                res += "{}]";
            }

            return res;
        }
        catch (Exception e)
        {
        	IntLog.d("MC_dev", "LoadTiming::getData failed with " + e.toString());
        }
        return "";
    }
};
