/*
 * Receives broadcasts and ignores them, since onReceive is empty.
 */
package offline.holyquran.abdulrahmansudais;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
	}

}
