/*
 * Article is a serializable model of one catalogue item, with extra fields for broadcasts. The
 * computed getters prefer the broadcast title, author and video URLs only when isBroadcast is
 * true, and otherwise fall back to the plain fields. broadcastStatus and
 * generateBroadcastCountdown compare the device clock, read through DateTime() at each call, with
 * broadcastStartDate and broadcastEndDate, so their results change over time without any field
 * changing.
 */
package org.fenvotra.jewishtv.models

import java.io.Serializable

import org.joda.time.DateTime
import org.joda.time.Duration
import org.joda.time.Period
import org.joda.time.PeriodType

class Article : Serializable {
    var id: Int = 0
    var title: String? = null
    var subtitle: String? = null
    var author: String? = null
    var synopsis: String? = null
    var thumbnailSmallURL: String? = null
    var thumbnailLargeURL: String? = null
    var duration: String? = null
    var videoURLSD: String? = null
    var videoURLHD: String? = null
    /**
     * Kept as text and parsed only in isContainer.
     */
    var numberOfChildren: String? = null
    var moreInProgramTitle: String? = null
    var publisher: String? = null
    var adText: String? = null
    var adTextLinkURL: String? = null
    var adImageURL: String? = null
    var adLinkURL: String? = null
    var adBannerImageURL: String? = null
    var adBannerLinkURL: String? = null

    //more info regarding broadcasts
    var childVideos: List<Article>? = null
    var broadcastType: String? = null //live, timed, or archive
    var broadcastVideoURLSD: String? = null
    var broadcastVideoURLHD: String? = null
    var broadcastTitle: String? = null
    var broadcastAuthor: String? = null
    /**
     * The start and end dates decide broadcastStatus; the start date also drives the countdown and
     * its formatted form.
     */
    var broadcastStartDate: DateTime? = null
    var broadcastEndDate: DateTime? = null
    var broadcastCurrentTime: DateTime? = null
    var broadcastCurrentTimeOffset: Duration? = null

    /**
     * Matches only "live" or "timed", ignoring case; null, "archive" or any other value gives
     * false, which turns off every broadcast preference below.
     */
    val isBroadcast: Boolean
        get() = if (broadcastType == null) false else broadcastType!!.equals("live", ignoreCase= true) || broadcastType!!.equals("timed", ignoreCase = true)

    /**
     * The subtitle is added only when it is non-empty: title "Torah" and subtitle "Part 2" give
     * "Torah: Part 2", while an empty subtitle leaves "Torah".
     */
    fun getTitleAndSubtitle(): String? {
        var result = bestTitle
        if (subtitle != null) {
            if (subtitle!!.length>0) {
                result += ": " + subtitle
            }
        }
        return result
    }

    /**
     * toInt throws NumberFormatException on text that is not a number; "3" gives true, and "0" or
     * null give false.
     */
    fun isContainer(): Boolean {
        if (numberOfChildren != null) {
                if (numberOfChildren!!.toInt()>0)
                    return true
            }
        return false
    }

    /**
     * Falls back to title when the item is not a broadcast, or when broadcastTitle is null.
     */
    val bestTitle: String?
        get() = if (!isBroadcast) title else //broadcast
            if (broadcastTitle == null) title else broadcastTitle

    val bestAuthor: String?
        get() = if (!isBroadcast) author else //broadcast
            if (broadcastAuthor==null) author else broadcastAuthor

    /**
     * Author "A" with publisher "P" gives "A (P)"; an empty author gives "P"; a null or empty
     * publisher returns the author as it is, possibly null.
     */
    val authorPublisher: String?
        get() {
            val author = bestAuthor
            if ((this.publisher ?: "").isEmpty())
                return author

            return if (!author.isNullOrEmpty())
                author + " (" + this.publisher + ")"  // author (publisher)
            else
                this.publisher
        }

    /**
     * Uses the large thumbnail before the small one, then rewrites every "http:" in it to
     * "https:".
     */
    fun bestScreenshotURL(): String? {
        val screenshotURL = if (thumbnailLargeURL==null) thumbnailSmallURL else thumbnailLargeURL
        return screenshotURL?.replace("http:", "https:")
    }

    /**
     * HD comes before SD, and the pair is taken from the broadcast fields only while isBroadcast
     * holds.
     */
    fun bestVideoURL(): String? {
        var videoURL: String?
        if (!isBroadcast) {
            videoURL = videoURLHD
            if (videoURL == null) videoURL = videoURLSD
        } else {
            videoURL = broadcastVideoURLHD
            if (videoURL == null) videoURL = broadcastVideoURLSD
        }
        return videoURL

    }

    fun hasSiblings(): Boolean {
        return moreInProgramTitle!=null
                && moreInProgramTitle!!.length >= 1
    }

    fun hasAuthor(): Boolean {
        return bestAuthor!=null
                && bestAuthor!!.length>0
    }

    fun hasDuration(): Boolean {
        return duration!=null && duration!!.length>0
    }

    /**
     * The null checks come before any use of the clock, so the non-null assertions below cannot
     * fail. The end date is tested before the start date: a time past both gives EXPIRED, not
     * PLAY.
     */
    fun broadcastStatus(): BroadcastStatus {
        if (!isBroadcast)
            return BroadcastStatus.NOT_A_BROADCAST
        else if (broadcastType!!.equals("archive", ignoreCase= true))
            return BroadcastStatus.PLAY
        else if (broadcastCurrentTimeOffset==null
                || broadcastStartDate==null
                || broadcastEndDate==null
                )
            return BroadcastStatus.ERROR

        // This is the device's current time; broadcastCurrentTime is not consulted.
        val currentTime = DateTime()
        if (currentTime.isAfter(broadcastEndDate!!))
            return BroadcastStatus.EXPIRED
        else if (currentTime.isAfter(broadcastStartDate!!))
            return BroadcastStatus.PLAY
        else
            return BroadcastStatus.NOT_STARTED


    }

    /**
     * Throws when broadcastStartDate is null; the month name and zone abbreviation follow the
     * JVM's default locale.
     */
    fun generateBroadcastStartDate(): String {
        return broadcastStartDate!!.toString("MMM d, yyyy 'at' h:mm a zzz")
    }

    /**
     * Inner, so each result is tied to the Article that created it.
     */
    inner class BroadcastStartDateResult {
        var countdown: String? = null
        var timeToStart: Boolean = false
    }

    fun generateBroadcastCountdown(longFormat: Boolean): BroadcastStartDateResult {
        val currentTime = DateTime()
        // Once the start has passed, the countdown is "-" and timeToStart is true, and no period
        // is computed.
        if (currentTime.isAfter(broadcastStartDate)) {
            val result = BroadcastStartDateResult()
            result.countdown = "-"
            result.timeToStart = true
            return result
        }

        // A day-time period counts weeks, months and years as days too: a wait of 1 week and 2
        // days shows as 9 days, one of 40 days as 40 days.
        val p = Period(currentTime, broadcastStartDate, PeriodType.dayTime())
        val days = p.days
        val hours = p.hours
        val minutes = p.minutes
        val seconds = p.seconds

        var message: String
        // For 2 days, 3 hours, 4 minutes and 5 seconds, the long form is "2 Days : 3 hours : 4
        // minutes : 5 seconds" and the short form is "2:03:04:05". Under a day, the long form
        // drops the day part and the short form is "03:04:05".
        if (longFormat) {
            var beginMessage = ""
            if (days > 1) {
                beginMessage = days.toString() + " Days : "
            } else if (days == 1) {
                beginMessage = days.toString() + " Day : "
            }
            message = beginMessage + hours + " hours : " + minutes + " minutes : " + seconds + " seconds"
        } else {
            if (days >= 1) {
                message = String.format("%d:%02d:%02d:%02d", days, hours, minutes, seconds)

            } else
                message = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        }
        val result = BroadcastStartDateResult()

        result.countdown = message
        result.timeToStart = false

        return result
    }

    /**
     * These are the results of broadcastStatus. PLAY covers both a running timed or live broadcast
     * and the archive branch.
     */
    enum class BroadcastStatus {
        NOT_STARTED,
        EXPIRED,
        PLAY,
        NOT_A_BROADCAST,
        ERROR
    }

    /**
     * Writes to standard output; the broadcast block appears only for live or timed items.
     */
    fun printDebug() {
        println("ID: $id")
        println("Title: " + this.title)
        println("Subtitle: " + this.subtitle)
        println("Author: " + this.author)
        println("Synopsis: " + this.synopsis)
        println("Thumb Small: " + this.thumbnailSmallURL)
        println("Thumb Large: " + this.thumbnailLargeURL)
        println("Duration: " + this.duration)
        println("Video URL (SD): " + this.videoURLSD)
        println("Video URL (HD): " + this.videoURLHD)
        println("Number of Children: " + this.numberOfChildren)
        println("Broadcast Type: " + this.broadcastType)
        println("More in Program Title: " + this.moreInProgramTitle)
        if (isBroadcast) {
            println("***Broadcast Info***")
            println("Broadcast Type: " + this.broadcastType)
            println("Broadcast Title: " + this.broadcastTitle)
            println("Broadcast Author: " + this.broadcastAuthor)
            println("Broadcast Video URL (SD): " + this.broadcastVideoURLSD)
            println("Broadcast Video URL (HD): " + this.broadcastVideoURLHD)
            println("Broadcast Start Date: " + this.broadcastStartDate)
            println("Broadcast End Date: " + this.broadcastEndDate)
            println("Broadcast Current Time: " + this.broadcastCurrentTime)
            println("Broadcast Time Offset: " + this.broadcastCurrentTimeOffset)
        }
        println("-------------------------------------------------")
    }

    companion object {
        var BROADCAST_REDUCE_START_DATE_BY = 5
    }
}
