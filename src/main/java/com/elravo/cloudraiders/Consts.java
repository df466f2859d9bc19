package com.elravo.cloudraiders;

public class Consts
{
	// The ordinal is stored as the purchase state, so the order stays as it is
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	// The store the game is built for
	public enum NamespaceType
	{
		NAMESPACE_GOOGLE,
		NAMESPACE_TMARKET,
		NAMESPACE_SHANDA
	}

	public static NamespaceType namespaceType = NamespaceType.NAMESPACE_GOOGLE;
}
