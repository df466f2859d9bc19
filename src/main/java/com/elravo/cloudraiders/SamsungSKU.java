/*
 * Holds a SKU string together with its display string; both fields are public.
 */
package com.elravo.cloudraiders;

public class SamsungSKU {
    public String mSKU;
    public String mDisplay;
    
    public SamsungSKU(String sku, String display){
        mSKU = sku;
        mDisplay = display;
    }
}
