package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.widget.Toast;

public class Market65914 {
	
	public void runIntent(Context context)
	{			
		String marketSubLink = context.getApplicationContext().getResources().getString(R.string.Market65914_sublink);
		boolean kindleFire = MarketUtils.isKindleFire();		
        if ( kindleFire )
        {    	
        	// Get the unique identifier for the market link.
        	String marketId = MarketUtils.getMarketId(marketSubLink);
        	// An empty id shows a short toast and opens nothing.
        	if (marketId.length() > 0)
		    {
        		String kindleLink = "amzn://apps/" + marketId;
        		String kindleAppUrl = "http://www.amazon.com/gp/mas/dl/" + marketId;
        		MarketUtils.openMarketLink(context, kindleLink, kindleAppUrl);
		    }
        	else
        	{
        		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();			        	
        	}
        }
        else if ( MarketUtils.useAlternateStore() )
        {
        	// Resolve the full store link; it serves as both the local and the online link.
        	String marketId = MarketUtils.getAlternateStoreLink(context, marketSubLink);
        	// A null or empty link leaves this branch silent, with no toast, unlike the Kindle
        	// branch.
        	if ((marketId != null) && (!marketId.equals("")))
        	{
        		MarketUtils.openMarketLink(context, marketId, marketId);
        	}
        }
        else
        {
        	String marketLinkLocal = "market://" + marketSubLink;
        	String marketLinkOnline = "";
        	// Sublinks starting with details? or developer? go under the http apps path, dev? goes
        	// under the https apps path, and anything else goes directly under the store path.
        	if ((marketSubLink.startsWith("details?")) || (marketSubLink.startsWith("developer?")))
        		marketLinkOnline = "http://play.google.com/store/apps/" + marketSubLink;
        	else if (marketSubLink.startsWith("dev?"))
        		marketLinkOnline = "https://play.google.com/store/apps/" + marketSubLink;
        	else
        		marketLinkOnline = "http://play.google.com/store/" + marketSubLink;
        	MarketUtils.openMarketLink(context, marketLinkLocal, marketLinkOnline);
        }			
	}
}
