package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.widget.Toast;

public class Market56659 {

   public void runIntent(Context context) {

      String subLink = context.getApplicationContext().getResources().getString(R.string.Market56659_sublink);

      if (MarketUtils.isAmazonBuild()) {
         // Amazon
         String resolvedAppId = MarketUtils.toAmazonAppId(subLink);
         // An empty Amazon app id opens nothing and only shows a short toast.
         if (resolvedAppId.length() > 0) {
            MarketUtils.openMarketLink(context, "amzn://apps/" + resolvedAppId, "http://www.amazon.com/gp/mas/dl/" + resolvedAppId);
         } else {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
         }
      } else if (MarketUtils.isOtherMarketBuild()) {
         String resolvedAppId = MarketUtils.getMarketUrl(context, subLink);
         if (resolvedAppId != null && !resolvedAppId.equals("")) {
            MarketUtils.openMarketLink(context, resolvedAppId, resolvedAppId);
         }
      } else {
         // Google Play and unknown market
         MarketUtils.openMarketLink(context, "market://" + subLink, subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + subLink : subLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink);
      }
   }
}
