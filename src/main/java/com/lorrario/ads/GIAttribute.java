/*
 * A name and string value that sendAnalyticsEvent adds to an analytics event.
 */
package com.lorrario.ads;

public class GIAttribute
{
    public String attributeName;
    public String attributeValue;

    public GIAttribute(String name, String value)
    {
    	attributeName = name;
    	attributeValue = value;
    }
}
