package org.fenlarel.visits;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) {
    // Resetting fcm_ok to false on every new token makes NotifyJob post its own notifications
    // again.
    getSharedPreferences("shifa", MODE_PRIVATE).edit().putBoolean("fcm_ok", false).putString("fcm_tok", token).apply();
  }

  @Override public void onMessageReceived(RemoteMessage m) {
    final Map<String, String> d = m.getData();
    String givenTitle = d.get("title"), givenText = d.get("text"), route = d.get("route");
    final String title = givenTitle == null ? "شفا للزيارات" : givenTitle, text = givenText == null ? "عندك تحديث جديد" : givenText;
    final int ID_BASE = 2000;
    // Ids fall in 2000..101999, above NotifyJob's fixed 1001. For example, a time ending in 123456
    // gives 2000 + 23456 = 25456. Two messages exactly 100000 ms apart get the same id, so the
    // second replaces the first.
    final int id = ID_BASE + (int) (System.currentTimeMillis() % 100000);
    final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    final long t0 = System.currentTimeMillis(), sentAt = m.getSentTime();
    final String mid = m.getMessageId();
    // لو الإشعار مُرسَل لحساب آخر غير الحساب الحالي: لا تعرضه
    try {
      String to = d.get("uid");
      SharedPreferences sp = getSharedPreferences("shifa", MODE_PRIVATE);
      int cur = sp.getInt("cur_uid", 0);
      // A message is skipped only when it names a non-empty uid and a user is stored (cur_uid > 0)
      // that differs from it. A missing uid or no stored user shows the message. The skip is
      // logged under id 0.
      if (to != null && to.length() > 0 && cur > 0 && !to.equals(String.valueOf(cur))) {
        log(System.currentTimeMillis(), m.getSentTime(), m.getMessageId(), 0, "skipped_other_account|to=" + to + "|cur=" + cur);
        return;
      }
    } catch (Throwable ig) {}
    boolean bc = "bc".equals(d.get("kind"));
    // تشخيص خفيف: هل الإشعارات مفعّلة وما أهمية القناة
    String mode = d.get("mode") != null ? d.get("mode") : "pic";
    StringBuilder diag = new StringBuilder("mode=" + mode);
    try {
      diag.append("|en=").append(nm.areNotificationsEnabled() ? 1 : 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // يُنشَأ دائماً قبل قراءة أهمية القناة
        Notif.channel(this);
        NotificationChannel c = nm.getNotificationChannel(Notif.CHANNEL);
        diag.append("|imp=").append(c != null ? c.getImportance() : -1);
      }
    } catch (Throwable ig) { diag.append("|diagerr"); }
    try {
      nm.notify(id, Notif.buildPic(this, title, text, route, id, bc));
      diag.append("|posted");
    } catch (Throwable t) {
      // عند الفشل: إعادة المحاولة مرّة واحدة
      diag.append("|notify_fail:").append(t.getClass().getSimpleName());
      try { nm.notify(id, Notif.buildPic(this, title, text, route, id, bc)); diag.append("|fallback_std"); } catch (Throwable t2) {}
    }
    // a0 is whether the notification is active right after posting. The value is "?" if the lookup
    // fails.
    log(t0, sentAt, mid, id, diag.toString() + "|a0=" + act(nm, id));

    // فحص بقاء الإشعار في شريط الحالة عند 1.5ث و 3.5ث
    // Both checks run on the main looper, so the 1.5 s one always runs first. diag is shared, so
    // the 3.5 s line carries the a1 result too.
    for (int delay : new int[]{1500, 3500}) {
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
        // لو اختفى الإشعار بعد 3.5ث يُعاد نشره مرّة واحدة
        String a = act(nm, id);
        // The repost happens only when the lookup said "0". A failed lookup ("?") is left alone.
        if (delay == 3500 && "0".equals(a)) {
          try { nm.notify(id, Notif.buildPic(FcmService.this, title, text, route, id, bc)); diag.append("|fallback_std"); a = act(nm, id); } catch (Throwable ig) {}
        }
        // log() drops any earlier line with this id, so each check replaces the previous entry for
        // this notification.
        log(t0, sentAt, mid, id, diag.toString() + "|a" + (delay / 1000) + "=" + a);
        diag.append("|a" + (delay / 1000) + "=" + act(nm, id));
      }}, delay);
    }
  }

  String ver() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable t) { return "?"; } }

  /**
   * The result is "1" if present, "0" if absent, and "?" if the lookup throws.
   */
  static String act(NotificationManager nm, int id) {
    try { for (StatusBarNotification x : nm.getActiveNotifications()) if (x.getId() == id) return "1"; return "0"; }
    catch (Throwable t) { return "?"; }
  }

  void log(long t0, long sentAt, String mid, int id, String ev) {
    // A class-wide lock, as a delayed check may log from an earlier instance of the service.
    synchronized (FcmService.class) { try {
      SharedPreferences sp = getSharedPreferences("shifa", MODE_PRIVATE);
      String log = sp.getString("nlog", "");
      // Each line has the form t0,latency,id,event,messageId. For example, t0=10000 and
      // sentAt=9200 give "800ms". A sentAt of 0 or less gives "-1ms".
      String line = t0 + "," + (sentAt > 0 ? (t0 - sentAt) : -1) + "ms," + id + "," + ev + "," + (mid != null ? mid : "") + "\n";
      // السطر الجديد يحلّ محلّ أي سطر سابق لنفس الإشعار؛ ويُبقى 20 سطراً
      StringBuilder kept = new StringBuilder();
      // The limit of 5 keeps commas inside the event or message id from shifting f[2]. All
      // skipped-account lines share id 0, so each one replaces the last.
      for (String ln : log.split("\n")) { String[] f = ln.split(",", 5); if (f.length>2 && f[2].equals(String.valueOf(id))) continue; if (ln.length()>0) kept.append(ln).append("\n"); }
      log = line + kept.toString();
      String[] ls = log.split("\n"); StringBuilder capped = new StringBuilder();
      // The newest line goes first and only the first 20 are kept.
      for (int i = 0; i < ls.length && i < 20; i++) capped.append(ls[i]).append('\n');
      sp.edit().putString("nlog", capped.toString()).apply();
    } catch (Throwable ig) {} }
  }
}
