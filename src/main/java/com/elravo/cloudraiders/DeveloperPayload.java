/*
 * Holds a purchase's product fields and JSON strings and converts them to and from a payload
 * string. ParsePayload splits the string on ";JsonStart", reads type, code, amount and cents from
 * an "OFFER_REQUEST_" header, and separately pulls out optional c= and a= fields. GetPayloadString
 * writes back only the header and the game JSON.
 */
package com.elravo.cloudraiders;

public class DeveloperPayload 
{
	
	/**
	 * Set only by MakePayload or by a complete new-style header parse. A null, old-style or
	 * malformed string leaves it false.
	 */
	public boolean isValid 		= false;

	public String mRealCurrencyName = "";
	public boolean mAmmountDriven = false;
	public int	mGotAmmount = 0;
	public int mType 		= 0;	//Product type
	public int mCode 		= 0;   	//Product code
	public int mAmount 		= 0; 	//Product amount
	public int mCents 		= 0; 	//Cents amount
	public String mJsonGame = ""; 	//JSon object for the game

	public String mJsonMarket = "";
	
	public static DeveloperPayload MakePayload( String payloadString, int type, int code, int amount, int cents, String jsonGame )
	{
		DeveloperPayload pl = new DeveloperPayload();

		pl.isValid 	= true;
		pl.mType 	= type;
		pl.mCode 	= code;
		pl.mAmount 	= amount;
		pl.mCents 	= cents;
		pl.mJsonGame= jsonGame;

		return pl;
	}
	
	public static DeveloperPayload ParsePayload(String payloadString)
	{
		DeveloperPayload pl = new DeveloperPayload();
		if (payloadString == null)
		{
			return pl;
		}

		// Example: "OFFER_REQUEST_1_5_100_99;JsonStart{g};JsonStart{m}" gives header
		// "OFFER_REQUEST_1_5_100_99", game "{g}" and market "{m}". A fourth piece is appended to
		// the market JSON, and any later pieces are dropped.
		String[] splitted = payloadString.split(";JsonStart");
		String header;

		if( splitted.length > 1 )
		{
			header = splitted[0];
			pl.mJsonGame = splitted[1];

			if( splitted.length > 2 )
			{
				pl.mJsonMarket = splitted[2];

				if( splitted.length > 3 )
				{
					pl.mJsonMarket += splitted[3];
				}
			}
		}
		else
		{
			header = payloadString;
		}

		// New-style format
		if( payloadString.contains("OFFER_REQUEST_") )
		{
			try
			{
				// Tokens 0 and 1 are "OFFER" and "REQUEST", so the example yields type 1, code 5,
				// amount 100 and cents 99. Too few tokens or non-numeric ones throw, which leaves
				// isValid false while earlier fields may already be set.
				String[] tokens = header.split("_");

				pl.mType 	= Integer.parseInt(tokens[2]);
				pl.mCode 	= Integer.parseInt(tokens[3]);
				pl.mAmount 	= Integer.parseInt(tokens[4]);
				pl.mCents	= Integer.parseInt(tokens[5]);

				pl.isValid = true;

			}
			catch( Exception e )
			{
				IntLog.d("MC_dev", "Failed to parse payload on new style payment: " + e.toString());
			}
		}
		// Old-Style format
		else
		{
			IntLog.e("MC_dev", "Failed to parse payload on old style payment" );
		} 

		try
		{
			// Currency and ammount
			if( payloadString.contains("c=") )
			{
				pl.mAmmountDriven = true;
				pl.mGotAmmount = Integer.parseInt( payloadString.substring( payloadString.indexOf("c=") + 2, payloadString.indexOf("=c") ) );
			}

			if( payloadString.contains("a=") )
			{
				pl.mRealCurrencyName = payloadString.substring( payloadString.indexOf("a=") + 2, payloadString.indexOf("=a") );
				IntLog.d("MC_dev", "Has currency: " + pl.mRealCurrencyName + "  DevPL: " + payloadString );
			}
			else
			{
				IntLog.d("MC_dev", "No currency data" );
			}
		}
		catch( Exception e )
		{
			IntLog.d("MC_dev", "Failed to parse payload on a/c data: " + e.toString());
		}

		return pl;
	}
	
	public String GetPayloadString()
	{
		String mPayloadString = "OFFER_REQUEST_" + mType + "_" + mCode + "_" + mAmount + "_" + mCents + ";JsonStart" + mJsonGame;
		
		return mPayloadString;
	}
	
}
