/*
 * Shows long toasts through one static slot shared by both overloads, cancelling the previous
 * toast first so a new message replaces it instead of queueing behind it.
 */
package zalravik.voicechanger;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
	
	private static Toast lastToast = null;

	public static void showToast(Context context, int msgId) {
		if (lastToast != null) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
		lastToast.show();
	}

	public static void showToast(Context context, String text) {
		if (lastToast != null) {
			lastToast.cancel();
		}
		lastToast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		lastToast.show();
	}

}
