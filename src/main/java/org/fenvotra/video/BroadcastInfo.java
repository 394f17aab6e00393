/*
 * Holds one broadcast's ids, start and end times, title, type, video addresses and clock offset,
 * built from a server JSON reply by parseServerResponse. The parser needs a StartDate key, turns
 * the StartDate, EndDate and CurrentTime strings into Timestamps through Tools.mil1970ToTimestamp,
 * and stores how far the server's current time is from the device clock. Every setter except
 * setCurrentTimeOffset is package-private, so outside this package the fields are set only through
 * the constructors.
 */
package org.fenvotra.video;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import org.fenvotra.JewishTV.COApplication;
import org.fenvotra.tools.Tools;

public class BroadcastInfo {
    //------------------------------------------------
    // member variables 
    //------------------------------------------------
    private int id;
    private int relatedArticleID;
    private Date startDate;
    private Date endDate;
    private String title;
    private String type;
    private String urlVideoSD;
    private String urlVideoHD;
    /**
     * Server clock minus device clock in milliseconds, fixed at parse time; adding it to the
     * device time at that moment gives the server's time then.
     */
    private long currentTimeOffset;
    
    
    //------------------------------------------------
    // Constructor 
    //------------------------------------------------
    public BroadcastInfo() {
        // Ids and the offset default to -1, both dates to the moment of construction, and the
        // strings to "" so that setType gets non-null input.
        this(-1, -1, new Date(), new Date(), "", "", "", "", -1);
    }

    public BroadcastInfo(int id, int relatedArticleID,
                         Date startDate, Date endDate, String title,
                         String type, String urlVideoSD, String urlVideoHD, long currentTimeOffset) 
    {
        setId(id);
        setRelatedArticleID(relatedArticleID);
        setStartDate(startDate);
        setEndDate(endDate);
        setTitle(title);
        setType(type);
        setUrlVideoSD(urlVideoSD);
        setUrlVideoHD(urlVideoHD);
        setCurrentTimeOffset(currentTimeOffset);
    }
    
    //------------------------------------------------
    // getters and setters
    //------------------------------------------------
    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public int getRelatedArticleID() {
        return relatedArticleID;
    }

    void setRelatedArticleID(int relatedArticleID) {
        this.relatedArticleID = relatedArticleID;
    }

    public Date getStartDate() {
        return startDate;
    }

    void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    void setType(String type) {
        // Lowercases with the device's default locale; a null type throws NullPointerException
        // here, which is why the default constructor and parseServerResponse pass "" rather than
        // null.
        this.type = type.toLowerCase(Locale.getDefault());
    }

    public String getUrlVideoSD() {
        return urlVideoSD;
    }

    void setUrlVideoSD(String urlVideoSD) {
        this.urlVideoSD = urlVideoSD;
    }

    public String getUrlVideoHD() {
        return urlVideoHD;
    }

    void setUrlVideoHD(String urlVideoHD) {
        this.urlVideoHD = urlVideoHD;
    }
        
    /**
     * Returns null when the text is not a JSON object or when StartDate is missing or JSON null;
     * otherwise the missing optional keys fall back to -1 or "".
     */
    public static BroadcastInfo parseServerResponse(String data) { 
        JsonParser parser = new JsonParser();
        JsonObject jsonObject; 
        BroadcastInfo info;
        
        //try to get a JsonObject from the passed in string 
        try { 
            jsonObject = parser.parse(data).getAsJsonObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any parse failure ends here, including valid JSON whose top level is an array or a
            // primitive, because getAsJsonObject throws for those.
            return null;
        }
        
        //make sure that jsonObject is valid, otherwise return null
        if (jsonObject.has("StartDate") && !jsonObject.get("StartDate").isJsonNull()) {
            //extract information about the broadcast
            int id = -1;
            // A missing or null ArticleId or RelatedArticleId leaves the value at -1.
            if (jsonObject.has("ArticleId") && !jsonObject.get("ArticleId").isJsonNull())
                id = jsonObject.get("ArticleId").getAsInt();
            int relatedArticleId = -1;
            if (jsonObject.has("RelatedArticleId") && !jsonObject.get("RelatedArticleId").isJsonNull())
                relatedArticleId = jsonObject.get("RelatedArticleId").getAsInt();

            //set start and end date
            String startDate = jsonObject.get("StartDate").getAsString();
            // Only the characters between the first six and the last two are passed on; for a
            // 21-character value that is indices 6 through 18. A value shorter than eight
            // characters makes substring throw.
            Timestamp startDateTimestamp = Tools.mil1970ToTimestamp(startDate.substring(6, startDate.length() - 2)); //we remove the first 6 and last 2 characters, since they're not needed
            // Only StartDate is checked above; EndDate and CurrentTime are expected to be present
            // whenever StartDate is.
            String endDate = jsonObject.get("EndDate").getAsString();
            Timestamp endDateTimestamp = Tools.mil1970ToTimestamp(endDate.substring(6, endDate.length() - 2)); //we remove the first 6 and last 2 characters, since they're not needed
            String currentTime = jsonObject.get("CurrentTime").getAsString();
            Timestamp currentTimeTimestamp = Tools.mil1970ToTimestamp(currentTime.substring(6, currentTime.length() - 2)); //we remove the first 6 and last 2 characters, since they're not needed;

            // With the debug flag on, a stored debugOption of start_time or end_time replaces the
            // server time with a point 5000 ms before the start or the end; any other value keeps
            // the server's time.
            if (COApplication.DEBUG_LIVE_TIME) {
                String debugOption = COApplication.sharedPreferences.getString("debugOption", "");
                if (debugOption.equals("start_time")) {
                    currentTimeTimestamp = new Timestamp(startDateTimestamp.getTime()-5000);
                }
                if (debugOption.equals("end_time")) {
                    currentTimeTimestamp = new Timestamp(endDateTimestamp.getTime()-5000);
                }
            }
            
            // Computed after the debug override so the offset follows it. Example: server time
            // 12:00:05.000 and device time 12:00:00.000 give 5000; the result is negative when the
            // device clock is ahead.
            long currentTimeOffset = currentTimeTimestamp.getTime() - new Date().getTime();
            
            //set title and type
            String title = "";
            if (jsonObject.has("Title") && !jsonObject.get("Title").isJsonNull())
                title = jsonObject.get("Title").getAsString();
            String type = "";
            if (jsonObject.has("Type") && !jsonObject.get("Type").isJsonNull())
                type = jsonObject.get("Type").getAsString();

            //set video urls
            String urlVideoSD = "";
            if (jsonObject.has("VideoUrlSD") && !jsonObject.get("VideoUrlSD").isJsonNull())
                urlVideoSD = jsonObject.get("VideoUrlSD").getAsString();
            String urlVideoHD = "";
            if (jsonObject.has("VideoUrlHD") && !jsonObject.get("VideoUrlHD").isJsonNull())
                urlVideoHD = jsonObject.get("VideoUrlHD").getAsString();


            // The Timestamps go into Date parameters, which works because Timestamp extends Date.
            info = new BroadcastInfo(id, relatedArticleId, startDateTimestamp,
                            endDateTimestamp, title, type, urlVideoSD, urlVideoHD, currentTimeOffset);

        }
        else
            info = null;
        
        // Null here only when StartDate was missing or null.
        return info;
    }
//------------------------------------------------

    /**
     * @return How many milliseconds later the current time at the server is compared to the current time locally
     */
    public long getCurrentTimeOffset() {
        return currentTimeOffset;
    }

    public void setCurrentTimeOffset(long currentTimeOffset) {
        this.currentTimeOffset = currentTimeOffset;
    }
}
