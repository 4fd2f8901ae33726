/*
 * Background job that polls the server's notification list using the web view's session cookie. It
 * posts at most one summary notification through Notif, and only when the push flag fcm_ok is
 * false. The set of seen ids and the init flag persist in the same preferences that the push
 * service uses. On the first successful poll, every item is recorded as seen without notifying.
 * Later polls count only unseen, unread items of type new or visit.
 */
package org.fenlarel.visits;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** يسحب إشعارات الخادم بكوكي الجلسة المسجّلة.
 *  سياسة الإظهار: يُظهر فقط الأنواع new/visit غير المقروءة؛
 *  غيرها يُسجَّل كمرئي دون إشعار. */
public class NotifyJob extends JobService {
  @Override public boolean onStartJob(final JobParameters p) {
    // Network work runs off the main thread. The try makes sure jobFinished is reached even when
    // poll throws.
    new Thread(new Runnable() { public void run() {
      try { poll(); } catch (Exception e) {}
      jobFinished(p, false);
    }}).start();
    // Returning true tells the scheduler the job is still running until jobFinished is called.
    return true;
  }
  void poll() throws Exception {
    CookieManager cm = CookieManager.getInstance();
    String c = cm.getCookie("https://system.clinic.example");
    // Without a cookie that contains the session name, nothing is fetched and no state changes.
    if (c == null || !c.contains("hv_sid")) return; // غير مسجّل بعد
    HttpURLConnection conn = (HttpURLConnection) new URL("https://system.clinic.example/api/notifications").openConnection();
    conn.setConnectTimeout(10000); conn.setReadTimeout(15000);
    conn.setRequestProperty("Cookie", c);
    // A non-200 response returns before the seen set or init flag is touched.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); return; }
    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
    StringBuilder sb = new StringBuilder(); String ln;
    try { while ((ln = br.readLine()) != null) sb.append(ln); }
    finally { br.close(); conn.disconnect(); }
    JSONArray items = new JSONObject(sb.toString()).getJSONArray("items");
    SharedPreferences sp = getSharedPreferences("shifa", MODE_PRIVATE);
    boolean init = sp.getBoolean("init", false); // أول تشغيل: نُسجّل فقط بدون إشعار (تجنّب إغراق الإشعارات التاريخية)
    // The stored set is copied because a set returned by getStringSet must not be modified in
    // place.
    HashSet<String> seen = new HashSet<String>(sp.getStringSet("seen", new HashSet<String>()));
    int notify = 0; String last = "";
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.getJSONObject(i);
      String id = o.getString("id");
      if (seen.contains(id)) continue;
      seen.add(id);
      String ty = o.optString("type");
      // المهم = الأنواع new و visit فقط؛ غيرها يُسجَّل بدون إشعار
      if (init && o.optBoolean("unread") && (ty.equals("new") || ty.equals("visit"))) { notify++; last = o.optString("title"); }
    }
    sp.edit().putStringSet("seen", seen).putBoolean("init", true).apply();
    // لا تنشر إلا لو FCM غير شغّال (fcm_ok=false)
    if (notify != 0 && !sp.getBoolean("fcm_ok", false)) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // For three matching items the title becomes "3 إشعارات جديدة". For exactly one, it is that
      // item's title.
      String t = notify > 1 ? notify + " إشعارات جديدة" : last;
      // The fixed id 1001 makes each new summary replace the previous one instead of stacking.
      nm.notify(1001, Notif.buildPic(this, t, "افتح التطبيق للتفاصيل", "new", 1001, false));
    }
  }
  /**
   * Returning true asks the scheduler to retry the job if it is stopped early.
   */
  @Override public boolean onStopJob(JobParameters p) { return true; }
}
