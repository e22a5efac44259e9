/*
 * Keeps one lazily created wrapper around LocalBroadcastManager, bound to the application context,
 * for local intents with the brivevia.net.sctlib.COMPLETED action that ResultFragment builds when
 * the result is dismissed.
 */
package brivevia.net.sctlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

final class SCTBroadcastManager {

    private static SCTBroadcastManager mInstance;
    private static final Object mLock = new Object();
    private final Context mAppContext;

    private SCTBroadcastManager(Context context) {
        mAppContext = context;
    }

    static SCTBroadcastManager getInstance(Context context) {
        if (mInstance == null) {
            // The application context is stored, so the instance does not hold an activity; the
            // contexts passed to later calls are not used.
            mInstance = new SCTBroadcastManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(intent);
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(receiver, new IntentFilter("brivevia.net.sctlib.COMPLETED"));
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(receiver);
    }

}
