/*
 * Holds one contact's profile and relationship flags, and persists a subset of them in a local
 * user_contact table. insertUser and updateUser write the same ten columns, storing the blocked,
 * invite-sent and following flags as 1 or 0. getUser reads a row back by phone and turns those
 * integers into booleans again. Fields such as selected, follower, verified, schools, jid, email
 * and website live only in memory. Identity for equals and hashCode rests on uid alone.
 */
package com.gardemex.jambite.domain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardemex.jambite.DbHelper;

import java.util.ArrayList;

public class UserContactRS {

    String firstName;
    Long uid;
    String lastName;
    String photo;
    String bio;
    boolean selected;
    boolean isBlocked;
    boolean isFollowing;
    String phone;
    String realNumber;
    Long id;
    /**
     * Starts as an empty list, so getSchools returns a list rather than null until setSchools
     * replaces it.
     */
    ArrayList<String> schools = new ArrayList<String>();
    Integer jid;
    boolean follower;
    boolean verified;
    /**
     * Explicit display name; when it is null or empty, getName builds it from firstName and
     * lastName and stores the result here.
     */
    String name;
    String email;
    String website;
    boolean inviteSent;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    
    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }    

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }
    
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
    
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }    
        
    public ArrayList<String> getSchools() {
		return schools;
	}

    public void setSchools(ArrayList<String> schools) {
		this.schools = schools;
	}
    
    public String getRealNumber() {
        return realNumber;
    }

    public void setRealNumber(String realNumber) {
        this.realNumber = realNumber;
    }  
    
    public Integer getJid() {
        return jid;
    }

    public void setJid(Integer jid) {
        this.jid = jid;
    }
    
    public boolean getFollower() {
        return follower;
    }

    public void setFollower(boolean follower) {
        this.follower = follower;
    }
    
    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
    
    /**
     * Composes the name on first use and caches it. firstName "Ada" and lastName "Lee" give "Ada
     * Lee", and a last name alone gives " Lee" with a leading space. With neither name set the
     * result is "", which is rebuilt on the next call. Once a non-empty value is stored, later
     * changes to firstName or lastName no longer show.
     */
    public String getName() {
    	if (name == null || name.isEmpty()) {
	    	name = "";
	    	if (firstName != null && !firstName.isEmpty()) {
	    		name = name + firstName;
	    	}
	    	if (lastName != null && !lastName.isEmpty()) {
	    		name = name + " " + lastName;
	    	}
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }    
    
    public boolean isInviteSent() {
        return inviteSent;
    }

    public void setInviteSent(boolean inviteSent) {
        this.inviteSent = inviteSent;
    }
    
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }    
    
    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    } 
    
    /**
     * Inserts a new row and writes the id returned by insert back into user.id, which is -1 if the
     * insert fails; updateUser later addresses the row by that id.
     */
    public static void insertUser(UserContactRS user, DbHelper db_connect){
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("firstName", user.getFirstName());
		values.put("lastName", user.getLastName());
		values.put("bio", user.getBio());
		values.put("photo", user.getPhoto());
		values.put("phone", user.getPhone());
		values.put("realNumber", user.getRealNumber());
		values.put("isBlocked", user.isBlocked() ? 1 : 0);
		values.put("inviteSent", user.isInviteSent() ? 1 : 0);
		values.put("uid", user.getUid());
		values.put("isFollowing", user.isFollowing() ? 1: 0);
		
		long idx = db.insert("user_contact", null, values);
        user.setId(idx);
	}
    
    /**
     * Overwrites the ten stored columns of the row whose _id equals user.id. The user must carry a
     * non-null id, as set by insertUser or getUser, because Long.toString unboxes it.
     */
    public static void updateUser(UserContactRS user, DbHelper db_connect){
		
		SQLiteDatabase db = db_connect.getReadableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("firstName", user.getFirstName());
		values.put("lastName", user.getLastName());
		values.put("bio", user.getBio());
		values.put("photo", user.getPhoto());
		values.put("phone", user.getPhone());
		values.put("realNumber", user.getRealNumber());
		values.put("isBlocked", user.isBlocked() ? 1 : 0);
		values.put("inviteSent", user.isInviteSent() ? 1 : 0);
		values.put("uid", user.getUid());
		values.put("isFollowing", user.isFollowing() ? 1: 0);
											 
		String[] where = {Long.toString(user.getId())};
		db.update("user_contact", values, "_id" + " = ?", where);	
	}
    
    /**
     * Returns the first row whose phone equals the argument, or null when none matches. A null
     * phoneNumber is bound as the text "null".
     */
    public static UserContactRS getUser(String phoneNumber, DbHelper db_connect){
    	UserContactRS user;
    	Cursor cursor;
		SQLiteDatabase db = db_connect.getReadableDatabase();	
		String selection = "phone" + " = ?";
		String[] selectionArgs = {String.valueOf(phoneNumber)};
		cursor = db.query("user_contact", null, selection, selectionArgs, null, null, null);		
		
		if((cursor.getCount() > 0) && cursor.moveToPosition(0)){
			user = new UserContactRS();
			user.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			user.setUid(cursor.getLong(cursor.getColumnIndex("uid")));
			user.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
			user.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
			user.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			user.setRealNumber(cursor.getString(cursor.getColumnIndex("realNumber")));
			user.setBio(cursor.getString(cursor.getColumnIndex("bio")));
			user.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
			// For each of the three flags, only a stored 1 maps to true; 0 or any other value
			// gives false.
			Integer is =  cursor.getInt(cursor.getColumnIndex("inviteSent"));
			user.setInviteSent((is != null && is == 1) ? true: false);
			
			Integer id =  cursor.getInt(cursor.getColumnIndex("isFollowing"));
			user.setIsFollowing(id == 1 ? true: false);
            
			Integer ib =  cursor.getInt(cursor.getColumnIndex("isBlocked"));
			user.setIsBlocked(ib == 1 ? true: false);
			
			cursor.close();	
		}
		else{
			cursor.close();
			user = null;
		}		
		
		return user;
	}    
    
    /**
     * Two contacts are equal when their uid values are equal, whatever their other fields. The
     * receiver's uid must be non-null because it is dereferenced; a null uid on the other side
     * simply compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserContactRS that = (UserContactRS) o;

        return uid.equals(that.uid);

    }

    /**
     * Hashes uid only, consistent with equals, so sets and maps treat contacts with the same uid
     * as one entry; uid must be non-null.
     */
    @Override
    public int hashCode() {
        return uid.hashCode();
    }
    
}
