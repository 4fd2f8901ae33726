/*
 * Opens the clinic's web system in a full-screen WebView, appending the "route" extra a
 * notification tap supplies to the base URL. On every creation it also schedules the periodic
 * NotifyJob poll and, on Android 13 and later, asks for the notification permission. The Bridge
 * gives the page JavaScript access to the shared "shifa" preferences. Through them the page reads
 * the stored push token and reports the signed-in user once the server has the token. FcmService
 * and NotifyJob read those same keys.
 */
package org.fenlarel.visits;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** نظام العيادة داخل WebView؛ route من الإشعار يُفتح مباشرة. */
public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs to
    // an external browser.
    web.setWebViewClient(new WebViewClient());
    // The page reaches this object as window.Android, and only the methods marked
    // @JavascriptInterface are callable from it.
    web.addJavascriptInterface(new Bridge(), "Android");
    setContentView(web);
    String route = getIntent().getStringExtra("route");
    web.loadUrl("https://system.clinic.example/" + (route != null ? route : ""));
    // سحب دوري للإشعارات كل 15 دقيقة عند توفّر أي شبكة
    ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(1, new ComponentName(this, NotifyJob.class))
      .setPeriodic(15 * 60 * 1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // skip the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
  }

  /** جسر صفحة العيادة: تأخذ رمز FCM وتُبلغ بالمستخدم بعد تسجيله لدى الخادم. */
  public class Bridge {
    /**
     * This file is shared with FcmService and NotifyJob, which is why the bridge and the services
     * see each other's keys.
     */
    SharedPreferences sp() { return getSharedPreferences("shifa", MODE_PRIVATE); }
    /**
     * This returns the empty string until FcmService.onNewToken has stored a token.
     */
    @JavascriptInterface public String token() { return sp().getString("fcm_tok", ""); }
    /**
     * apply() writes asynchronously, while in-memory readers see the values at once. cur_uid is
     * the account that incoming messages with a "uid" are compared against.
     */
    @JavascriptInterface public void registered(int uid) { sp().edit().putBoolean("fcm_ok", true).putInt("cur_uid", uid).apply(); }
  }
}
