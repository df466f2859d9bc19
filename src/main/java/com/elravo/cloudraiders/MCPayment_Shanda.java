/*
 * A public class in the app package with no fields or methods.
 */
package com.elravo.cloudraiders;

public class MCPayment_Shanda 
{
}
