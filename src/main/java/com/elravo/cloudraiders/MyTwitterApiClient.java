/*
 * Extends the Twitter SDK API client for one session, so that the custom Retrofit service
 * interfaces (status, favorites, search, media and friendships) are built through its getService
 * method.
 */
package com.elravo.cloudraiders;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

class MyTwitterApiClient extends TwitterApiClient
{
	public MyTwitterApiClient(TwitterSession session)
	{
		super(session);
	}

	public MyStatusService getMyStatusService()
	{
		return getService(MyStatusService.class);
	}
	public MyFavoritesService getMyFavoritesService()
	{
		return getService(MyFavoritesService.class);
	}
	public MySearchService getMySearchService()
	{
		return getService(MySearchService.class);
	}
	public MyMediaService getMyMediaService(){
		return getService(MyMediaService.class);
	}
	public MyFriendshipsService getMyFriendshipsService()
	{
		return getService(MyFriendshipsService.class);
	}
}
