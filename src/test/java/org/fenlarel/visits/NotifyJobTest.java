/*
 * Runs NotifyJob's poll against the ClinicServer stub, which serves a temporary items file to the
 * session hv_sid=s3cret. The WebView cookie store supplies the session, as it would after the
 * page's login. The tests pin down the poll's rules. The first successful poll only records every
 * item id in "seen" as a baseline. Later polls show a card for unseen items, numbered 1001, either
 * with one item's title or a count. Polls without a valid session change nothing, and with fcm_ok
 * set new ids are only recorded.
 */
package org.fenlarel.visits;

import static org.fenlarel.visits.FcmServiceTest.card;
import static org.fenlarel.visits.FcmServiceTest.nm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import clinic.ClinicServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifyJobTest {
  /**
   * Each test gets a fresh folder, deleted afterwards, so the items file never carries over
   * between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  Path items;
  HttpsServer server;
  NotifyJob job;
  SharedPreferences sp;

  @Before public void setUp() throws Exception {
    // The file starts empty. Tests that call serve() write content with items() before polling.
    items = tmp.newFile("items.json").toPath();
    job = Robolectric.setupService(NotifyJob.class);
    sp = job.getSharedPreferences("shifa", Context.MODE_PRIVATE);
  }

  /**
   * Stopping the server frees port 443 for the next test. It stays null in tests that never call
   * serve().
   */
  @After public void tearDown() { if (server != null) server.stop(0); }

  /**
   * Only a cookie of hv_sid=s3cret gets a 200 from this server; "expired" gets 401.
   */
  void serve() throws Exception { server = ClinicServer.start(items, "s3cret"); }

  /** The cookie that the clinic's login leaves in the WebView. */
  static void login(String sid) { CookieManager.getInstance().setCookie("https://system.clinic.example", "hv_sid=" + sid); }

  /**
   * The server reads the file on every request, so rewriting it between polls changes what the
   * next poll sees.
   */
  void items(String... rows) throws Exception { Files.writeString(items, "{\"items\":[" + String.join(",", rows) + "]}"); }

  /**
   * The id is written as a JSON string, matching the strings stored in "seen".
   */
  static String item(int id, String type, boolean unread, String title) {
    return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"unread\":" + unread + ",\"title\":\"" + title + "\"}";
  }

  /** One scheduled run, as JobScheduler starts it. */
  static void runJob() throws Exception {
    // Each run uses a new service instance, as the scheduler would, so only the shared preferences
    // carry state between runs.
    NotifyJob run = Robolectric.setupService(NotifyJob.class);
    // A true result means the work continues off the calling thread. The loop then waits up to 200
    // × 50 ms = 10 s for jobFinished.
    assertTrue(run.onStartJob(null));
    for (int i = 0; i < 200 && !shadowOf(run).getIsJobFinished(); i++) Thread.sleep(50);
    assertTrue(shadowOf(run).getIsJobFinished());
  }

  boolean postedCard(String title) {
    // The card is always checked on notification id 1001, with the fixed text "افتح التطبيق
    // للتفاصيل".
    return card(job, shadowOf(nm(job)).getNotification(1001)).sameAs(Notif.cardBmp(job, title, "افتح التطبيق للتفاصيل"));
  }

  @Test public void pollNotifiesNewItemsAfterTheFirstRun() throws Exception {
    serve();
    login("s3cret");
    items(item(1, "new", true, "قديم"));
    // On this first run item 1 only becomes the baseline: it is stored as seen and no card is
    // posted.
    runJob();
    assertTrue(sp.getBoolean("init", false));
    assertEquals(Set.of("1"), sp.getStringSet("seen", null));
    assertEquals(0, nm(job).getActiveNotifications().length);

    items(item(1, "new", true, "قديم"), item(2, "new", true, "حجز"), item(3, "visit", true, "زيارة"));
    runJob();
    // Items 2 and 3 are new and unread, so a single card shows the count "2 إشعارات جديدة" instead
    // of a title.
    assertTrue(postedCard("2 إشعارات جديدة"));
  }

  @Test public void pollRules() throws Exception {
    // no hv_sid: nothing is asked (the server is not up yet, so asking would throw)
    CookieManager.getInstance().setCookie("https://system.clinic.example", "lang=ar");
    // With no hv_sid cookie, poll returns before any request.
    job.poll();
    serve();
    items(item(1, "new", true, "قديم"));
    login("expired");
    // The 401 leaves both the init flag and the seen set unwritten, so the next good poll is still
    // the baseline run.
    job.poll();
    assertFalse(sp.contains("init"));
    assertFalse(sp.contains("seen"));

    login("s3cret");
    // This first successful poll sets the baseline with item 1 only.
    job.poll();
    items(item(1, "new", true, "قديم"), item(2, "visit", true, "زيارة المريض"), item(3, "cancel", true, "ملغاة"), item(4, "new", false, "مقروء"));
    job.poll();
    // Of the new items, the card shows the title of item 2 alone. The "cancel" item and the read
    // item 4 are not counted, yet all of them are recorded as seen.
    assertTrue(postedCard("زيارة المريض"));
    assertEquals(Set.of("1", "2", "3", "4"), sp.getStringSet("seen", null));

    nm(job).cancelAll();
    // commit() writes synchronously, so the next poll is sure to see fcm_ok set.
    sp.edit().putBoolean("fcm_ok", true).commit();
    items(item(5, "new", true, "حجز"));
    job.poll();
    assertEquals(0, nm(job).getActiveNotifications().length);
    // While fcm_ok is set, poll posts no card but still marks item 5 as seen, so it is never shown
    // later.
    assertTrue(sp.getStringSet("seen", null).contains("5"));
  }
}
