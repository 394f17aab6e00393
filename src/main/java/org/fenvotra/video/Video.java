/*
 * Holds one video entry's metadata, stream addresses, ad fields and optional nested child videos,
 * filled from server JSON by parseServerResponse. The parser accepts either an object carrying a
 * Videos array or a bare array, reads each element's strings through Tools.getJsonString, recurses
 * into ChildVideos by turning that array back into text, and keeps only entries that pass a test
 * on URLs, duration and broadcast type. Several getters turn null strings into "", and that test
 * relies on them. getVideoJson serialises the whole object with the application's shared Gson
 * instance and caches the result, using "" as the not-yet-computed marker.
 */
package org.fenvotra.video;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;
import java.util.Locale;

import org.fenvotra.JewishTV.COApplication;
import org.fenvotra.tools.Tools;

/**
 * Class for retrieving and handling videos
 */
public class Video {
    //------------------------------------------------
    // member variables 
    //------------------------------------------------
    private int commentCount;
    private int id;
    private String title;
    private String subtitle;
    private String author;
    private String synopsis;
    private String thumbnailSmall;
    private String thumbnailLarge;
    private String urlVideoSD;
    private String urlVideoHD;
    private String duration;
    private String broadcastType;
    private String moreInProgramTitle;
    private String publisher;
    private String adText;
    private String adTextLinkUrl;
    private String adImageUrl;
    private String adLinkUrl;
    private String adBannerImageUrl;
    private String adBannerLinkUrl;
    /**
     * Cached JSON form of this object; "" means not computed yet, and null would make getVideoJson
     * throw.
     */
    private String videoJson;
    /**
     * Null when the entry had no ChildVideos array.
     */
    private LinkedList<Video> childVideos;
    /**
     * numChildren and numViews stay -1 when the server sent no value.
     */
    private int numChildren;
    private int numViews;
    /**
     * The parser always starts this at false; only setBookmarked changes it.
     */
    private boolean isBookmarked;
    
    
    //----------------------------
    // getters & setters
    //----------------------------
    public int getId() {
        return this.id;
    }
    
    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        // Null becomes "", so callers can compare or display the title without a null check.
        return this.title == null ? "" : this.title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }
    
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getSynopsis() {
        return this.synopsis;
    }

    public String getThumbnailSmall() {
        return this.thumbnailSmall;
    }

    public String getThumbnailLarge() {
        return this.thumbnailLarge;
    }

    public String getUrlVideoSD() {
        return this.urlVideoSD == null ? "" : this.urlVideoSD;
    }
    
    public void setUrlVideoSD(String urlVideoSD) {
        this.urlVideoSD = urlVideoSD;
    }

    public String getUrlVideoHD() {
        return this.urlVideoHD == null ? "" : this.urlVideoHD;
    }
    
    public void setUrlVideoHD(String urlVideoHD) {
        this.urlVideoHD = urlVideoHD;
    }

    public String getDuration() {
        return this.duration == null ? "" : this.duration;
    }

    public String getBroadcastType() {
        // The stored value keeps the server's case and is lowercased on each read with the default
        // locale, so after setBroadcastType("LIVE") this returns "live".
        return this.broadcastType == null ? "" : this.broadcastType.toLowerCase(Locale.getDefault());
    }
    
    public void setBroadcastType(String broadcastType) {
        this.broadcastType = broadcastType;
    }

    public int getNumChildren() {
        return this.numChildren;
    } 

    public int getNumViews() {
        return this.numViews;
    }

    public boolean isBookmarked() {
        return this.isBookmarked;
    }

    public void setBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public String getMoreInProgramTitle() {
        return this.moreInProgramTitle;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public String getAdText() {
        return this.adText;
    }

    public String getAdTextLinkUrl() {
        return this.adTextLinkUrl;
    }

    public String getAdImageUrl() {
        return this.adImageUrl;
    }

    public String getAdLinkUrl() {
        return this.adLinkUrl;
    }

    public String getAdBannerImageUrl() {
        return this.adBannerImageUrl;
    }

    public String getAdBannerLinkUrl() {
        return this.adBannerLinkUrl;
    }
    
    public int getCommentCount() {
    	return commentCount;
    }
    
    public void setCommentCount(int commentCount) {
    	this.commentCount = commentCount;
    }
    
    /**
     * Returns this video as a JSON string. It is computed with Gson on first use
     * and kept in the videoJson member variable afterwards.
     */
    public String getVideoJson() {
    	// The check runs before the assignment, so the cached JSON holds videoJson as "" along
    	// with every other field Gson reads, child videos included. Later setter calls do not
    	// reach the cache unless setVideoJson("") clears it first.
    	if (this.videoJson.equals("")) {
    		this.videoJson = COApplication.getGson().toJson(this); 
    	}
    	return this.videoJson; 
    } 

    public void setVideoJson(String videoJson) {
        this.videoJson = videoJson;
    }
    
    public LinkedList<Video> getChildVideos() {
        return this.childVideos;
    }

    //------------------------------------------------
    // methods
    //------------------------------------------------
    public Video() {
        // All strings default to "", so getVideoJson can run on a default object; childVideos is
        // null and the counts are -1.
        this(-1, "", "", "", "", "", "", "", "", "", "",
                 "", "", "", "", "", "", "", "", "", null, -1, -1, false);
    }
    
    public Video(int id, String title, String subtitle, String author, 
                 String synopsis, String thumbnailSmall, String thumbnailLarge, 
                 String urlVideoSD, String urlVideoHD, String duration, String broadcastType, 
                 String moreInProgramTitle, String publisher, String adText, String adTextLinkUrl, 
                 String adImageUrl, String adLinkUrl, String adBannerImageUrl, 
                 String adBannerLinkUrl, String videoJson, LinkedList<Video> childVideos, int numChildren, int numViews, boolean isBookmarked) 
    {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.author = author;
        this.synopsis = synopsis;
        this.thumbnailSmall = thumbnailSmall;
        this.thumbnailLarge = thumbnailLarge;
        this.urlVideoSD = urlVideoSD;
        this.urlVideoHD = urlVideoHD;
        this.duration = duration;
        this.broadcastType = broadcastType;
        this.moreInProgramTitle = moreInProgramTitle;
        this.publisher = publisher;
        this.adText = adText;
        this.adTextLinkUrl = adTextLinkUrl;
        this.adImageUrl = adImageUrl;
        this.adLinkUrl = adLinkUrl;
        this.adBannerImageUrl = adBannerImageUrl;
        this.adBannerLinkUrl = adBannerLinkUrl;
        this.videoJson = videoJson;
        this.childVideos = childVideos;
        this.numChildren = numChildren;
        this.numViews = numViews;
        this.isBookmarked = isBookmarked;
    }
    
    /**
     * @return A String representing the video
     */
    public String toString() {
        // commentCount and childVideos are left out of this text.
        return "Id: " + this.id + "\n" +
                "title: " + this.title + "\n" +
                "subtitle: " + this.subtitle + "\n" +
                "author: " + this.author + "\n" +
                "synopsis: " + this.synopsis + "\n" +
                "thumbnailSmall: " + this.thumbnailSmall + "\n" +
                "thumbnailLarge: " + this.thumbnailLarge + "\n" +
                "urlVideoSD: " + this.urlVideoSD + "\n" +
                "urlVideoHD: " + this.urlVideoHD + "\n" +
                "duration: " + this.duration + "\n" +
                "broadcastType: " + this.broadcastType + "\n" +
                "moreInProgramTitle: " + this.moreInProgramTitle + "\n" + 
                "publisher: " + this.publisher + "\n" + 
                "adText: " + this.adText + "\n" + 
                "adTextLinkUrl: " + this.adTextLinkUrl + "\n" + 
                "adImageUrl: " + this.adImageUrl + "\n" + 
                "adLinkUrl: " + this.adLinkUrl + "\n" + 
                "adBannerImageUrl: " + this.adBannerImageUrl + "\n" + 
                "adBannerLinkUrl: " + this.adBannerLinkUrl + "\n" + 
                "videoJson: " + this.videoJson + "\n" + 
                "numChildren: " + this.numChildren + "\n" +
                "numViews: " + this.numViews + "\n" +
                "isBookmarked: " + this.isBookmarked + "\n";
    }

    /**
     * This method parses the videos from serverResponse and saves them in an LinkedList&lt;Video&gt;
     * 
     * @param data  The String returned from the server
     * 
     * @return a LinkedList&lt;Video&gt; that containing the videos, or null if serverResponse is not in a proper format
     */
    public static LinkedList<Video> parseServerResponse(String data) { 
        LinkedList<Video> videos = new LinkedList<Video>();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = null; 
        JsonArray arr = null;
        
        try {
            // A top-level array makes getAsJsonObject throw IllegalStateException, which sends
            // control to the array attempt below.
            jsonObject = parser.parse(data).getAsJsonObject();
        }
        catch (Exception e) {
            try {
                // Parses the same text again, this time as a bare array; the recursive ChildVideos
                // call below always lands here.
                arr = parser.parse(data).getAsJsonArray();
            } catch (Exception ex) {
                // When neither form works, both stack traces are printed and null is returned.
                e.printStackTrace();
                ex.printStackTrace();
                return null;
            }
        }
        
        //make sure that jsonObject is valid. if it is, that means that we have a videos key within the json string, meaning that we should change our arr from null to the videos array within jsonObject
        if (arr == null && jsonObject != null && jsonObject.has("Videos") && !jsonObject.get("Videos").isJsonNull())
        	arr = jsonObject.get("Videos").getAsJsonArray();
        
        // Null when the text was an object without a Videos key or with a JSON-null Videos value.
        if (arr == null)
            videos = null;
        else {
            // Reads indices 0 through 500 at most, so no more than 501 elements per list; each
            // nested child list has its own cap.
            for (int i = 0; i < arr.size() && i <= 500; i++) {
                // Each element must be a JSON object. After its fields are read, the entry is kept
                // only if it has a non-empty SD or HD URL, an empty duration, or a non-empty
                // broadcast type; an entry with duration "12:00", no URLs and no broadcast type is
                // dropped, while one with no duration is kept. The getters turn null into "", so
                // the test holds whether a missing key yields null or "".
                JsonObject tempJsonObject = arr.get(i).getAsJsonObject();

                int id = -1;
                if (tempJsonObject.has("Id") && !tempJsonObject.get("Id").isJsonNull())
                    id = tempJsonObject.get("Id").getAsInt();
                String title = Tools.getJsonString(tempJsonObject, "Title");
                String subtitle = Tools.getJsonString(tempJsonObject, "Subtitle");
                String author = Tools.getJsonString(tempJsonObject, "Author");
                String synopsis = Tools.getJsonString(tempJsonObject, "Synopsis");
                String thumbnailSmall = Tools.getJsonString(tempJsonObject, "ThumbnailSmall");
                String thumbnailLarge = Tools.getJsonString(tempJsonObject, "ThumbnailLarge");
                String urlVideoSD = Tools.getJsonString(tempJsonObject, "VideoUrlSD");
                String urlVideoHD = Tools.getJsonString(tempJsonObject, "VideoUrlHD");
                String duration = Tools.getJsonString(tempJsonObject, "Duration");
                String broadcastType = Tools.getJsonString(tempJsonObject, "BroadcastType");
                String moreInProgramTitle = Tools.getJsonString(tempJsonObject, "MoreInProgramTitle");
                String publisher = Tools.getJsonString(tempJsonObject, "Publisher");
                String adText = Tools.getJsonString(tempJsonObject, "AdText");
                String adTextLinkUrl = Tools.getJsonString(tempJsonObject, "AdTextLinkUrl");
                String adImageUrl = Tools.getJsonString(tempJsonObject, "AdImageUrl");
                String adLinkUrl = Tools.getJsonString(tempJsonObject, "AdLinkUrl");
                String adBannerImageUrl = Tools.getJsonString(tempJsonObject, "AdBannerImageUrl");
                String adBannerLinkUrl = Tools.getJsonString(tempJsonObject, "AdBannerLinkUrl");
                LinkedList<Video> childVideos = null;
                if (tempJsonObject.has("ChildVideos") && !tempJsonObject.get("ChildVideos").isJsonNull() && tempJsonObject.get("ChildVideos").isJsonArray()) {
                    // The child array is turned back into text and parsed through the bare-array
                    // branch, so children pass the same filter and may hold children of their own,
                    // as deep as the JSON goes.
                    childVideos = Video.parseServerResponse(tempJsonObject.get("ChildVideos").toString());
                }
                
                int numChildren = -1;
                if (tempJsonObject.has("NumberOfChildren") && !tempJsonObject.get("NumberOfChildren").isJsonNull())
                    numChildren = tempJsonObject.get("NumberOfChildren").getAsInt();
                int numViews = -1; 
                if (tempJsonObject.has("NumberOfViews") && !tempJsonObject.get("NumberOfViews").isJsonNull())
                    numViews = tempJsonObject.get("NumberOfViews").getAsInt();

                //create a new Video object for the current video
                Video tempVideo = new Video(id, title, subtitle, author, synopsis, thumbnailSmall, 
                                                          thumbnailLarge, urlVideoSD, urlVideoHD, duration,
                                                          broadcastType, moreInProgramTitle, publisher,
                                                          adText, adTextLinkUrl, adImageUrl, adLinkUrl, adBannerImageUrl,
                                                          adBannerLinkUrl, "", childVideos, numChildren, numViews, false); 

                //decide from the video data whether the entry is kept
                if (!tempVideo.getUrlVideoSD().equals("") || !tempVideo.getUrlVideoHD().equals("") || tempVideo.getDuration().equals("") || !tempVideo.getBroadcastType().equals(""))
                    //add the new video
                    videos.add(tempVideo);
            }
        }

        //videos will be null if no proper answer was sent from the server
        return videos;	
    }
    //------------------------------------------------

    /**
     * @return false if the video's duration is "null" or null
     */
    public boolean isVideo() {
        // A missing duration or the literal text "null" gives false; an empty duration still
        // counts as a video.
        return this.duration != null && !this.duration.equals("null");
    }
}
