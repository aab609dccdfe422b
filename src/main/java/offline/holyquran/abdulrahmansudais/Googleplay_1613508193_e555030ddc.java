/*
 * Opens the store page for its own string-resource link through Amazon, a custom market or Google
 * Play, as IntentHelper decides, always giving openMarketUri an app URI plus a web fallback.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1613508193_e555030ddc {
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String storeLink = res.getString(R.string.Googleplay_1613508193_e555030ddc_sublink);
        if (IntentHelper.isAmazonMarket()) {
            String id = IntentHelper.toAmazonPath(storeLink);
            // Without an Amazon id, a toast reports that the link cannot be opened.
            if (id.length() > 0) {
                IntentHelper.openMarketUri(context, "amzn://apps/" + id,
                        "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isCustomMarket()) {
            final String uri = IntentHelper.getCustomMarketUri(context, storeLink);
            // Nothing opens when the custom market URI is null or empty.
            if (uri != null && !uri.equals("")) {
                IntentHelper.openMarketUri(context, uri, uri);
            }
        } else {
            String uri = "market://" + storeLink;
            String webUri = "http://play.google.com/store/";
            if (storeLink.startsWith("details?") || storeLink.startsWith("developer?")) {
                webUri += "apps/";
            } else if (storeLink.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/";
            }
            webUri += storeLink;
            IntentHelper.openMarketUri(context, uri, webUri);
        }
    }
}
