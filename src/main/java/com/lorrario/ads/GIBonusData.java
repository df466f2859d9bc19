/*
 * Holds one unconfirmed bonus's id, type and amount for the native side.
 */
package com.lorrario.ads;

public class GIBonusData
{
    long id;
    String type;
    int amount;
}
