/*
 * Holds one reply in a topic: its text body, author name and picture, votes, flag state and an
 * item type, plus a list of ContentItem pieces for display. generateContent fills that list from
 * body, urls and image. It finds each url in body, sorts the positions and emits paragraph items
 * (type 0) and url items (type 1) in turn, ending with a paragraph that carries image. On any
 * failure it falls back to a single paragraph item. generateCreatedDate turns the created string
 * into a Date, and equals compares items by id only.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.ContentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

public class TopicReplyItemRS
{
    public static final int CONTENT_TYPE = 1;

    /**
     * Codes meant for itemType. setItemType accepts any Integer, so nothing here checks that a
     * value is one of these four.
     */
    public static final Integer COMMENT_TYPE = 0;
    public static final Integer SENDING_TYPE = 1;
    public static final Integer NOT_FRIEND_TYPE = 2;
    public static final Integer LEAVE_GROUP_CHAT_TYPE = 3;

    private String body;

    private String name;

    private String image;

    private Integer id;

    private String created;

    private int uid;

    private boolean userVerified;

    private String picture;

    private int voteCount;
    private int voteStatus;

    private int flagStatus;

    /**
     * generateContent fills this list only while it is empty; a list that already has items is
     * left as it is.
     */
    private ArrayList<ContentItem> contents = new ArrayList<ContentItem>();

    /**
     * Substrings expected to occur in body. generateContent splits body at the first occurrence of
     * each one.
     */
    private ArrayList<String> urls = new ArrayList<String>();

    private Integer itemType;

    public TopicReplyItemRS()
    {
        super();
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Reads created with the pattern "dd-MM-yyyy HH:mm:ss Z". The zone offset is required, or the
     * first parse fails. The value is then formatted and re-read in the default zone. Any
     * exception is swallowed, so a null or non-matching created gives null.
     */
    public Date generateCreatedDate()
    {
        Date date=null;

        try
        {
            SimpleDateFormat DATE_FORMAT  = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");
            DATE_FORMAT.setTimeZone(TimeZone.getDefault());
            Date d = DATE_FORMAT.parse(created);
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            // sdf also uses the default zone, so formatting d there and parsing it back without
            // the offset lands on the same instant as d. For example, 10:00:00 +0000 in a +0200
            // default zone formats to 12:00:00 and is read back as 12:00 local time.
            date = sdf.parse(DATE_FORMAT.format(d));
        }catch(Exception ex){


        }

        return date;
    }

    public boolean isUserVerified() {
        return userVerified;
    }

    public void setUserVerified(boolean userVerified) {
        this.userVerified = userVerified;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Two items are equal when their ids are equal or both ids are null. This lets list lookups
     * such as contains and remove match replies by id.
     */
    @Override
    public boolean equals(Object obj) {
        Integer otherId = ((TopicReplyItemRS)obj).id;
        return (this.id == null ? otherId == null : this.id.equals(otherId));
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public int getVoteStatus() {
        return voteStatus;
    }

    public void setVoteStatus(int voteStatus) {
        this.voteStatus = voteStatus;
    }

    public int getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(int flagStatus) {
        this.flagStatus = flagStatus;
    }

    public ArrayList<ContentItem> getContents() {
        return contents;
    }



    public void setContents(ArrayList<ContentItem> contents) {
        this.contents = contents;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }

    /**
     * body must be set before this call, since every branch reads it. Calling it again after
     * contents has been filled adds nothing.
     */
    public void generateContent()
    {
        if(contents.size()==0)
        {
            ArrayList<Integer> urlIndexes = new ArrayList<Integer>();
            if(urls.size()>0)
            {
                HashMap<Integer,String> indexToUrl = new HashMap<Integer,String>();

                for(String url:urls)
                {
                    // indexOf gives the first occurrence, or -1 when the url is absent. Entries
                    // are keyed by position, so two urls at the same position keep only the later
                    // url.
                    int tempIndex = body.indexOf(url);
                    indexToUrl.put(tempIndex,url);
                }

                if(indexToUrl.size()>0)
                {
                    try
                    {
                        // The positions are copied into an array and sorted, so body is walked
                        // from left to right.
                        Integer[] indexArray = new Integer[indexToUrl.size()];
                        Set<Integer> keys= indexToUrl.keySet();
                        int counter=0;
                        for(Integer key:keys)
                        {
                            indexArray[counter]=key;
                            counter++;
                        }

                        Arrays.sort(indexArray);
                        // start marks the end of the last url emitted, which is where the next
                        // plain-text run begins.
                        int start=0;
                        for(int c=0;c<indexArray.length;c++)
                        {
                            int tempNo = indexArray[c];
                            // Text between the previous url and this one. For body "ab XY cd" with
                            // url "XY", the position is 3, giving paragraph "ab ", then a url item
                            // "XY", then the tail " cd". A url missing from body (position -1), or
                            // one that begins inside the previous url, makes substring throw,
                            // which sends the whole body to the fallback below.
                            String tempText = body.substring(start,tempNo);

                            // Gaps that hold only whitespace are dropped instead of becoming empty
                            // paragraphs.
                            if(tempText.trim().length()>0)
                            {
                                ContentItem item = new ContentItem();
                                item.setContentType(0);
                                item.setParagraph(tempText);
                                contents.add(item);
                            }

                            // Reads back the url's own text from body; a url that is blank after
                            // trimming produces no item.
                            tempText = body.substring(tempNo, tempNo+indexToUrl.get(tempNo).length());

                            if(tempText.trim().length()>0){
                                // url state
                                ContentItem item = new ContentItem();
                                item.setContentType(1);
                                item.setUrl(indexToUrl.get(tempNo));
                                contents.add(item);
                            }

                            // Moves past the url so the next gap starts right after it.
                            start = tempNo+indexToUrl.get(tempNo).length();
                            // After the last url, the tail of body becomes one final paragraph. It
                            // is emitted even when only whitespace remains, as long as image is
                            // set, so the image is not lost.
                            if(c==indexArray.length-1){

                                //show remaining text
                                String remainingText = body.substring(start);
                                if(remainingText.trim().length() > 0  || image!=null)
                                {
                                    ContentItem item = new ContentItem();
                                    item.setContentType(0);
                                    // A tail that starts with "<img" gets no paragraph text, so
                                    // the item carries only the image field.
                                    if(!remainingText.startsWith("<img"))
                                        item.setParagraph(remainingText);
                                    item.setImage(image);
                                    contents.add(item);
                                }
                            }
                        }
                    }catch(Exception ex)
                    {
                        // Clearing discards the items the loop already added, so a failure never
                        // leaves a partial split, only the single fallback item.
                        contents.clear();
                        ContentItem item = new ContentItem();
                        item.setContentType(0);
                        if(!body.startsWith("<img"))
                            item.setParagraph(body);
                        item.setImage(image);
                        contents.add(item);
                    }
                }
                else
                {
                    ContentItem item = new ContentItem();
                    item.setContentType(0);
                    if(!body.startsWith("<img"))
                        item.setParagraph(body);
                    item.setImage(image);
                    contents.add(item);
                }
            }
            else
            {
                // With no urls, the whole body becomes one paragraph item that also carries image.
                ContentItem item = new ContentItem();
                item.setContentType(0);
                if(!body.startsWith("<img"))
                    item.setParagraph(body);
                item.setImage(image);
                contents.add(item);
            }
        }
    }

    public Integer getItemType() {
        return itemType;
    }

    public void setItemType(Integer itemType) {
        this.itemType = itemType;
    }

}
