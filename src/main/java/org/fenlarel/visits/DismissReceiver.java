/*
 * Cancels the notification whose id comes in the broadcast's "id" extra, as the card's close
 * action sends it; an intent without that extra cancels id 0.
 */
package org.fenlarel.visits;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** زر "إغلاق" في الإشعار: يلغي الإشعار صاحب id. */
public class DismissReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent i) {
    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(i.getIntExtra("id", 0));
  }
}
