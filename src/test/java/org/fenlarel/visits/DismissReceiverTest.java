/*
 * Checks that the close action on one card dismisses only that card. Two messages are posted, the
 * first card's action broadcast is fired, and the test confirms the second card stays active.
 */
package org.fenlarel.visits;

import static org.fenlarel.visits.FcmServiceTest.msg;
import static org.fenlarel.visits.FcmServiceTest.nm;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DismissReceiverTest {
  @Test public void closeActionCancelsOnlyItsNotification() throws Exception {
    FcmService s = Robolectric.setupService(FcmService.class);
    s.onMessageReceived(msg("title", "الأولى"));
    int first = nm(s).getActiveNotifications()[0].getId();
    // Without the pause both messages could land in the same millisecond and share an id, so the
    // second would replace the first.
    Thread.sleep(2); // ids come from the clock: the second message gets its own
    s.onMessageReceived(msg("title", "الثانية"));
    assertEquals(2, nm(s).getActiveNotifications().length);

    // The close action is expected to be the first action on the card.
    Notification n = shadowOf(nm(s)).getNotification(first);
    assertEquals("إغلاق", n.actions[0].title);
    // Sending the PendingIntent only queues the broadcast, and idling the main looper delivers it
    // to DismissReceiver.
    n.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("0", FcmService.act(nm(s), first));
    assertEquals(1, nm(s).getActiveNotifications().length);
  }
}
