package com.draronex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 기본 문자 앱이 되려면 있어야 하는 빈 수신기예요(SMS_DELIVER). */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
