/*
 * Wraps one row of a mixed home-screen list. An integer type code decides which payload is
 * meaningful: a school, an update, a comment, a forum topic or a native ad. Each payload
 * constructor sets the matching type itself, while the generic constructors take the type from the
 * caller. compareTo orders rows by type code alone, so sorting groups rows of one kind together
 * with lower codes first.
 */
package com.gardemex.jambite.domain;

import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.SchoolForumItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class HomeListObject implements Comparable {
	/**
	 * The type codes run from 0 to 10, and compareTo uses their numeric order as the sort order,
	 * so renumbering them changes the list layout.
	 */
	public static final Integer FAVORITE_HEADER_TYPE = 0;
	public static final Integer FAVORITE_LIST_ITEM_TYPE = 1;
	public static final Integer FAVORITE_PROGRESS_BAR = 2;
	public static final Integer FAVORITE_MESSAGE = 3;
	
	public static final Integer UPDATE_HEADER_TYPE = 4;
	public static final Integer UPDATE_LIST_ITEM_TYPE = 5;
	public static final Integer UPDATE_PROGRESS_BAR = 6;
	public static final Integer UPDATE_MESSAGE = 7;
	public static final Integer SCHOOL_LIST_BTN = 8;
	public static final Integer COMMENT_ITEM = 9;
	public static final Integer GOOGLE_ADS = 10;
	
	private School school;
	private UpdatesItemRS updateItem;
	private String updateHeader;
	private Integer type;
	TopicReplyItemRS commentItem;
	ForumTopicItemRS topicList;
	/**
	 * This flag is set separately from type, through setSchoolbtn.
	 */
	boolean schoolbtn;
	NativeContentAd contentAd;
	NativeAppInstallAd installAd;
	
	SchoolForumItemRS schoolForumList;

	public boolean isSchoolbtn() {
		return schoolbtn;
	}
	public void setSchoolbtn(boolean schoolbtn) {
		this.schoolbtn = schoolbtn;
	}
    NativeExpressAdView adView;

    public NativeExpressAdView getAdView() {
        return adView;
    }

    public void setAdView(NativeExpressAdView adView) {
        this.adView = adView;
    }
	public HomeListObject(Integer type){
		this.type = type;	
	}
	
	/**
	 * Used for rows whose only payload is a string, such as headers and messages.
	 */
	public HomeListObject(String header, Integer type){
		this.type = type;
		this.updateHeader = header;
	}
	
	//list item constructor
	public HomeListObject(School school){
		this.type = FAVORITE_LIST_ITEM_TYPE;	
		this.school = school;
	}
	
	public HomeListObject(UpdatesItemRS updateItem){
		this.type = UPDATE_LIST_ITEM_TYPE;	
		this.updateItem = updateItem;
	}
	
	public HomeListObject(TopicReplyItemRS commentItem){
		this.type = COMMENT_ITEM;
		this.commentItem = commentItem;
	}
	
	/**
	 * Shares COMMENT_ITEM with the reply constructor, so the type alone does not show which
	 * payload is present. Here topicList is filled and commentItem stays null; the reply
	 * constructor does the reverse.
	 */
	public HomeListObject(ForumTopicItemRS commentItem){
		this.type = COMMENT_ITEM;
		this.topicList = commentItem;
	}
	
	public boolean isAdSet(){
		return this.type == GOOGLE_ADS;
	}
	
	public void setContentAd(NativeContentAd content){
		contentAd = content;
	}
	
	public NativeContentAd getContentAd(){
		return contentAd;
	}
	
	public NativeAppInstallAd getInstallAd() {
		return installAd;
	}
	public void setInstallAd(NativeAppInstallAd installAd) {
		this.installAd = installAd;
	}
	public String getUpdateHeader() {
		return updateHeader;
	}
	public void setUpdateHeader(String updateHeader) {
		this.updateHeader = updateHeader;
	}
	public UpdatesItemRS getUpdateItem() {
		return updateItem;
	}
	public void setUpdateItem(UpdatesItemRS updateItem) {
		this.updateItem = updateItem;
	}
	public School getSchool() {
		return school;
	}
	public void setSchool(School school) {
		this.school = school;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	@Override
	public int compareTo(Object another) {
		// Throws ClassCastException if another is not a HomeListObject, and both types must be
		// non-null to unbox. Example: an update row (5) compared with a favourite item (1) gives
		// 4, so the update sorts after it.
		int anotherType = ((HomeListObject)another).getType();
		return type-anotherType;
	}
	public TopicReplyItemRS getCommentItem() {
		return commentItem;
	}
	public ForumTopicItemRS getTopicList() {
		return topicList;
	}
	
	
}
