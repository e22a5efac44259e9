/*
 * Foreground service that owns one SCTExecutor for the payment requests. A client binds, gets the
 * instance through SCTBinder, registers its OnTaskCompletedListener, and then calls setAPIHelper,
 * which hands the request to the executor and starts it. The service shows an ongoing
 * notification, built from the merchant icon, from the moment it is created. onDestroy stops the
 * executor, so results stop arriving once the client stops the service.
 */
package brivevia.net.sctlib;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

public class SCTService extends Service{
    private static final String TAG = "SCTService";

    /**
     * One executor is created per service instance and shared by every request sent through
     * setAPIHelper.
     */
    SCTExecutor executor= new SCTExecutor();
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: ");

        Intent notificationIntent = new Intent(this, SCTService.class);
        final Bitmap largeIcon = new MerchantCredentials(this).getIcon();
        // Tapping the notification targets this same service, not an activity.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("SCT")
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.sctnpay)
                .setContentText("SCT payment process is carrying on.")
                .setContentIntent(pendingIntent).build();
        // Runs the service in the foreground under a fixed notification id so the system is less
        // likely to kill it while a request is running.
        startForeground(1337, notification);
    }
    public class SCTBinder extends Binder {
        SCTService getSCTService() {
            return SCTService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new SCTBinder();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Once killed, the service is not recreated by the system, so an interrupted request is
        // not restarted.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);

    }
    /**
     * The listener must already be set, because execution starts right after the helper is stored.
     */
    public void setAPIHelper(APIHelper apiHelper){
        Log.i(TAG, "setAPIHelper: ");
        executor.setAPIHelper(apiHelper);
        executor.execute();

    }
    public void setOnTaskCompletedListener(OnTaskCompletedListener l){
        executor.setOnTaskCompletedListener(l);

    }

    @Override
    public void onDestroy() {
        executor.stop();
        super.onDestroy();

    }
}
