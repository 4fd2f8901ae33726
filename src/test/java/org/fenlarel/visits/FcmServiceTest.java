/*
 * Drives FcmService with push messages built in the form Google Play services delivers them. It
 * inspects the resulting notification, its tap intent and the "nlog" line FcmService appends to
 * the "shifa" preferences. The static helpers are reused by the other test classes. Simulated
 * main-looper time, advanced by later, runs the service's delayed follow-up checks, which the log
 * records as a1 and a3.
 */
package org.fenlarel.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FcmServiceTest {
  /** A message as Google Play services hands it on: data keys plus its id and sent time. */
  static RemoteMessage msg(String... kv) {
    // Data keys are plain string extras next to the google.* keys, which is the form the
    // RemoteMessage constructor reads.
    Bundle b = new Bundle();
    // The id "m<millis>" is what the log line ends with, matched as m\d+.
    b.putString("google.message_id", "m" + System.currentTimeMillis());
    // The sent time is set a minute back, so the logged delay falls in 60000–69999 ms, matching
    // 6\d{4}ms.
    b.putString("google.sent_time", String.valueOf(System.currentTimeMillis() - 60000));
    // Arguments are read as key/value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
    return new RemoteMessage(b);
  }

  static NotificationManager nm(Context c) { return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); }

  static String nlog(Context c) { return c.getSharedPreferences("shifa", Context.MODE_PRIVATE).getString("nlog", ""); }

  /**
   * The card's RemoteViews are inflated and the bitmap is pulled from nc_img. NATIVE graphics mode
   * gives real pixels, so sameAs compares content rather than blank stubs.
   */
  static Bitmap card(Context c, Notification n) {
    ImageView v = (ImageView) n.contentView.apply(c, new FrameLayout(c)).findViewById(R.id.nc_img);
    return ((BitmapDrawable) v.getDrawable()).getBitmap();
  }

  /**
   * This advances the main looper's fake clock, running every delayed task due within ms without
   * real waiting.
   */
  static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  @Test public void pushMessageBecomesCardNotification() throws Exception {
    FcmService s = Robolectric.setupService(FcmService.class);
    s.onMessageReceived(msg("title", "زيارة جديدة", "text", "المريض بانتظارك", "route", "visits/7"));
    StatusBarNotification[] active = nm(s).getActiveNotifications();
    assertEquals(1, active.length);
    int id = active[0].getId();
    Notification n = active[0].getNotification();
    assertTrue(card(s, n).sameAs(Notif.cardBmp(s, "زيارة جديدة", "المريض بانتظارك")));
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("visits/7", open.getStringExtra("route"));
    String line = nlog(s);
    // Fields are: log time, delay since sending, notification id, pipe-separated events, message
    // id. Right after posting only a0 is present.
    assertTrue(line, line.matches("\\d+,6\\d{4}ms," + id + ",mode=pic\\|en=1\\|imp=4\\|posted\\|a0=1,m\\d+\n"));
    later(3500);
    line = nlog(s);
    // The later checks append a1 and a3 to the same line instead of writing a new one.
    assertTrue(line, line.contains("," + id + ",") && line.contains("|a1=1") && line.contains("|a3=1"));
    assertEquals(1, line.split("\n").length);

    // The pause gives the second message a different clock-based id.
    Thread.sleep(5);
    s.onMessageReceived(msg("title", "زيارة أخرى", "text", "نص", "route", "visits/8"));
    assertEquals(2, nm(s).getActiveNotifications().length);
    // The first card's tap intent still carries its own route, so a later message with a different
    // id does not overwrite it.
    assertEquals("visits/7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route"));
  }

  @Test public void goneNotificationIsPostedAgainOnceAndDefaultsFillMissingText() {
    FcmService s = Robolectric.setupService(FcmService.class);
    s.onMessageReceived(msg("title", "زيارة", "text", "نص"));
    int id = nm(s).getActiveNotifications()[0].getId();
    // At 1.5 s the card is still up. Cancelling it now makes the follow-up check find it gone, and
    // the log shows it reposted as fallback_std.
    later(1500);
    nm(s).cancel(id);
    later(2000);
    // act returns "1" for this id here.
    assertEquals("1", FcmService.act(nm(s), id));
    String line = nlog(s);
    // The repost happens once: a3 follows without a second fallback_std.
    assertTrue(line, line.contains("|a1=1|fallback_std|a3=1"));

    // With no title or text keys, the card falls back to the default title and text.
    s.onMessageReceived(msg());
    StatusBarNotification[] active = nm(s).getActiveNotifications();
    assertEquals(2, active.length);
    // Active notifications come back in no fixed order, so the one whose id differs from the
    // earlier card is picked.
    Notification n = active[0].getId() == id ? active[1].getNotification() : active[0].getNotification();
    assertTrue(card(s, n).sameAs(Notif.cardBmp(s, "شفا للزيارات", "عندك تحديث جديد")));
  }
}
