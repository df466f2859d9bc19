/*
 * Holds a SKU string together with its mDevPL string; both fields are public.
 */
package com.elravo.cloudraiders;

public class SamsungPL {
    public String mSKU;
    public String mDevPL;
    
    public SamsungPL(String sku, String devPL){
        mSKU = sku;
        mDevPL = devPL;
    }
}
