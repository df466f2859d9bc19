package com.elravo.cloudraiders;

/**
 * Store-related settings shared by the whole game.
 */
public class Consts
{
	// The ordinal is stored as the purchase state, so the order stays as it is
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	// The other stores the game can be built for
	public enum NamespaceType
	{
		NAMESPACE_TMARKET,
		NAMESPACE_SHANDA
	}

	public static NamespaceType namespaceType; // none: the Google Play build
}
