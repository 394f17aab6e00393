/*
 * Checks Article's broadcast status and countdown without Android. broadcast() sets the type,
 * start and end and a zero time offset, so the results depend only on the local clock.
 */
package org.fenvotra.jewishtv.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.Test;

public class ArticleTest {

    static Article broadcast(String type, DateTime start, DateTime end) {
        Article a = new Article();
        a.setBroadcastType(type);
        a.setBroadcastStartDate(start);
        a.setBroadcastEndDate(end);
        a.setBroadcastCurrentTimeOffset(Duration.ZERO);
        return a;
    }

    @Test
    public void broadcastStatusFollowsTheTypeAndTheTimes() {
        DateTime now = new DateTime();
        // Both an article with no type and the "archive" type give NOT_A_BROADCAST.
        assertEquals(Article.BroadcastStatus.NOT_A_BROADCAST, new Article().broadcastStatus());
        assertEquals(Article.BroadcastStatus.NOT_A_BROADCAST, broadcast("archive", now, now).broadcastStatus());
        // A broadcast with no start date gives ERROR.
        assertEquals(Article.BroadcastStatus.ERROR, broadcast("live", null, now).broadcastStatus());
        // The upper-case "LIVE" is still treated as a broadcast type; its end an hour ago makes it
        // EXPIRED.
        assertEquals(Article.BroadcastStatus.EXPIRED, broadcast("LIVE", now.minusHours(2), now.minusHours(1)).broadcastStatus());
        assertEquals(Article.BroadcastStatus.PLAY, broadcast("timed", now.minusHours(1), now.plusHours(1)).broadcastStatus());
        assertEquals(Article.BroadcastStatus.NOT_STARTED, broadcast("timed", now.plusHours(1), now.plusHours(2)).broadcastStatus());
    }

    @Test
    public void countdownFoldsWeeksIntoDaysAndEndsAtTheStart() {
        DateTime now = new DateTime();
        Article.BroadcastStartDateResult later = broadcast("timed", now.plusDays(9).plusHours(3).plusSeconds(30), null).generateBroadcastCountdown(false);
        // Nine days, 3 hours and 30 seconds ahead gives "9:03:0…". Days are not split into weeks,
        // and only a prefix is compared because time passes before the call.
        assertTrue(later.getCountdown(), later.getCountdown().startsWith("9:03:0"));
        Article.BroadcastStartDateResult started = broadcast("timed", now.minusSeconds(1), null).generateBroadcastCountdown(true);
        // A start one second in the past gives "-" and marks that the start time has been reached.
        assertEquals("-", started.getCountdown());
        assertTrue(started.getTimeToStart());
    }
}
