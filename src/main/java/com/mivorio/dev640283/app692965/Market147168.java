package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.widget.Toast;

public class Market147168 {
	public void runIntent(Context pActivity){
		String sub_link = pActivity.getApplicationContext().getResources().getString(R.string.Market147168_sublink);

		if(MarketUtils.isAmazon()){

			String linkId = MarketUtils.resolveId(sub_link);

			// An empty resolved id shows a toast and opens nothing.
			if(linkId.length() > 0){
				MarketUtils.openUri(pActivity,"amzn://apps/" + linkId, "http://www.amazon.com/gp/mas/dl/"+linkId);
			}else{
				Toast.makeText(pActivity,R.string.unable_to_open_market_link,Toast.LENGTH_SHORT).show();
			}

		}else if(MarketUtils.isOtherStore()){
			// Some other Android market

			String link = MarketUtils.findStoreLink(pActivity, sub_link);
			if(link != null && !link.equals("") ){
				MarketUtils.openUri(pActivity,link,link);
			}
		}else{
			// Google Play Market
			String mapsWebLink = "http://play.google.com/store/";

			if(sub_link.startsWith("details?") || sub_link.startsWith("developer?")){
				mapsWebLink += "apps/"+sub_link;
			}else if(sub_link.startsWith("dev?")){
				mapsWebLink = "https://play.google.com/store/apps/"+sub_link;
			}else{
				mapsWebLink += sub_link;
			}

			MarketUtils.openUri(pActivity,"market://"+sub_link,mapsWebLink);
		}

	}

}
