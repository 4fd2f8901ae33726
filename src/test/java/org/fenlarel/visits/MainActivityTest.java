/*
 * Starts MainActivity under Robolectric and checks two things. First, that the URL it loads
 * follows the route extra and that it schedules the periodic NotifyJob. Second, that the
 * JavaScript bridge and FcmService cooperate through the shared "shifa" preferences: a token
 * written by the service is visible to the page, and the account the page registers filters
 * incoming messages.
 */
package org.fenlarel.visits;

import static org.fenlarel.visits.FcmServiceTest.msg;
import static org.fenlarel.visits.FcmServiceTest.nlog;
import static org.fenlarel.visits.FcmServiceTest.nm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() runs the activity through create, start and resume. setContentView leaves the WebView
   * as the only child of the content frame.
   */
  static WebView web(Intent start) {
    MainActivity a = Robolectric.buildActivity(MainActivity.class, start).setup().get();
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void startShowsClinicAndSchedulesPoll() {
    WebView w = web(new Intent().putExtra("route", "visits/7"));
    assertEquals("https://system.clinic.example/visits/7", shadowOf(w).getLastLoadedUrl());
    assertTrue(w.getSettings().getJavaScriptEnabled());
    MainActivity a = (MainActivity) w.getContext();
    // The request exists only on API 33 and later, so this assertion depends on the SDK
    // Robolectric runs with.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // Job id 1 is the only job scheduled, so it is the first pending one.
    JobInfo job = ((JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
    assertEquals(NotifyJob.class.getName(), job.getService().getClassName());
    assertTrue(job.isPeriodic());
    assertEquals(15 * 60 * 1000, job.getIntervalMillis());
    // A second activity started without a route loads the bare base URL.
    assertEquals("https://system.clinic.example/", shadowOf(web(new Intent())).getLastLoadedUrl());
  }

  @Test public void pageRegistersTokenAndAccount() {
    // This gets the same Bridge instance the page would call as window.Android.
    MainActivity.Bridge page = (MainActivity.Bridge) shadowOf(web(new Intent())).getJavascriptInterface("Android");
    FcmService s = Robolectric.setupService(FcmService.class);
    s.onNewToken("tok-1");
    assertEquals("tok-1", page.token());
    page.registered(5);
    // These are the same preferences the bridge wrote, so fcm_ok reflects registered().
    SharedPreferences sp = s.getSharedPreferences("shifa", Context.MODE_PRIVATE);
    assertTrue(sp.getBoolean("fcm_ok", false));

    // The message's uid 6 differs from the registered 5, so nothing is shown. The log line uses id
    // 0 and records both values.
    s.onMessageReceived(msg("uid", "6"));
    assertEquals(0, nm(s).getActiveNotifications().length);
    assertTrue(nlog(s), nlog(s).contains(",0,skipped_other_account|to=6|cur=5,"));
    s.onMessageReceived(msg("uid", "5"));
    assertEquals(1, nm(s).getActiveNotifications().length);

    // A new token clears fcm_ok, so the page has to register again with the server.
    s.onNewToken("tok-2");
    assertFalse(sp.getBoolean("fcm_ok", true));
    assertEquals("tok-2", page.token());
  }
}
