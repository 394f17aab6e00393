package org.fenvotra.jewishtv.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedList;

import org.joda.time.DateTime;

import org.fenvotra.tools.Tools;

/**
 * Class for retrieving and handling comments for videos
 */
public class Comment {
    //------------------------------------------------
    // member variables 
    //------------------------------------------------
    public int id;
    private String date;
    public String subject;
    public String body;
    public String author;
    public String location;
    private String affiliate;
    /**
     * The author of the comment this one replies to, and that comment's id; 0 for a top-level
     * comment.
     */
    public String inResponseTo;
    public int parentId;
    /**
     * This is a boxed Boolean. The parser and the default constructor always supply true or false.
     */
    public Boolean isAdminComment;
    
    //----------------------------
    // getters
    //----------------------------
    public int getId() {
        return this.id;
    }

    public String getDate() {
        return this.date;
    }

    public String getTitle() {
        return this.subject;
    }

    public String getMainText() {
        return this.body;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getLocation() {
        return this.location;
    }

    public String getAffiliate() {
        return this.affiliate;
    }
    
    public Boolean getIsAdmin() {
        return this.isAdminComment;
    }
    
    //------------------------------------------------
    // methods
    //------------------------------------------------
    public Comment() {
           // Defaults are an id of -1, empty strings and a non-admin comment.
           this(-1, "", "", "", "", "", "", false);
    }

    public Comment(int id, String date, String title, String mainText,                    
                    String author, String location, String affiliate, Boolean isAdmin) {
        this.id = id;
        this.date = date;
        this.subject = title;
        this.body = mainText;
        this.author = author;
        this.location = location;
        this.affiliate = affiliate;
        this.isAdminComment = isAdmin;
    }
    
     /**
     * @return A String representing the comment
     */
    public String toString() {       
        return "Id: "                + this.id                   + "\n" +
                "date: "             + this.date                 + "\n" +
                "title: "            + this.subject              + "\n" +
                "mainText: "         + this.body                 + "\n" +
                "author: "           + this.author               + "\n" +
                "location: "         + this.location             + "\n" +
                "affiliate: "        + this.affiliate            + "\n" +
                "isAdmin: "          + this.isAdminComment;
    }

    public boolean isReply() {
        return parentId > 0;
    }

    /**
     * The posting date as "MMM d, yyyy", or the server's text as it came when it is no ISO date.
     */
    public String generateStringDate() {
        try {
            return new DateTime(date).toString("MMM d, yyyy");
        } catch (IllegalArgumentException e) {
            return date;
        }
    }

    /**
     * This method parses the comments from serverResponse and saves them in an LinkedList&lt;Comment&gt;
     * 
     * @param response  The String returned from the server
     * 
     * @return a LinkedList&lt;Comment&gt; that containing the comments, or null if serverResponse is not in a proper format
     */
    public static LinkedList<Comment> parseServerResponse(String response) { 
        // Returns null when the response is not a JSON object or has no non-null "Comments". An
        // empty array yields an empty list, and comments keep the server's order.
        LinkedList<Comment> comments = new LinkedList<Comment>();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject;

        //try to get a JsonObject from the passed in string 
        try { 
            jsonObject = parser.parse(response).getAsJsonObject();
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        //make sure that jsonObject has a non-null Comments key, otherwise return null
        if (jsonObject.has("Comments") && !jsonObject.get("Comments").isJsonNull()) {
            // "Comments" must be an array and each element an object. Otherwise getAsJsonArray or
            // getAsJsonObject throws, and this method does not catch it.
            JsonArray arr = jsonObject.get("Comments").getAsJsonArray();

            for (int i = 0; i < arr.size(); i++) {
                JsonObject commentJson = arr.get(i).getAsJsonObject();

                // An id of -1 marks a comment whose Id is missing or JSON null.
                int id = -1;
                if (commentJson.has("Id") && !commentJson.get("Id").isJsonNull())
                    id = commentJson.get("Id").getAsInt();

                String date = Tools.getJsonString(commentJson, "DatePosted");

                String title = Tools.getJsonString(commentJson, "Subject");

                String mainText = Tools.getJsonString(commentJson, "Body");

                String author = Tools.getJsonString(commentJson, "Author");

                String location = Tools.getJsonString(commentJson, "Location");

                String affiliate = Tools.getJsonString(commentJson, "AffiliateSite");

                // A missing or JSON null flag counts as false. The short-circuit keeps
                // getAsBoolean from being called on a JsonNull.
                Boolean isAdmin = commentJson.has("isAdminComment") && !commentJson.get("isAdminComment").isJsonNull() && commentJson.get("isAdminComment").getAsBoolean();

                //create a new Comment object for the current comment
                Comment comment = new Comment(id, date, title, mainText, author,
                                                    location, affiliate, isAdmin);

                if (commentJson.has("ParentId") && !commentJson.get("ParentId").isJsonNull())
                    comment.parentId = commentJson.get("ParentId").getAsInt();
                comment.inResponseTo = Tools.getJsonString(commentJson, "InResponseTo");

                //add the new comment to the end of the comments LinkedList
                comments.add(comment);
            }
        }
        else
            comments = null;

        //comments will be null if no proper answer was sent from the server
        return comments;	
    }


}
