/*
 * A name and float value that sendAnalyticsEvent adds to an event as a metric.
 */
package com.lorrario.ads;

public class GIMetric
{
    public String metricName;
    public float metricValue;

    public GIMetric(String name, float value)
    {
    	metricName = name;
    	metricValue = value;
    }
}
