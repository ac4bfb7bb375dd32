package com.draronex.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** 시작되면 곧바로 멈추는 빈 서비스예요. */
class HeadlessSmsSendService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)   // 절대 오래 돌지 않아요
        // Not sticky, so the system does not restart it after it stops itself.
        return START_NOT_STICKY
    }
}
