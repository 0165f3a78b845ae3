package service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The app's background service. The VPN tunnel it drives is not rebuilt here: it keeps only whether it runs,
 * started by a plain start and stopped by the DISCONNECT_VPN action.
 */
class BackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        connected = intent?.action != "DISCONNECT_VPN"
        if (!connected) stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        var connected = false
    }
}
