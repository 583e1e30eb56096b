/*
 * Mutable holder for one notification's display text, timestamp, read state and free-form JSON
 * payload, filled through setters. Nothing is validated on the way in. Only the icon getter
 * substitutes a value, falling back to a default drawable when no icon was set.
 */
package com.velbevex.mydrive.notification;

import com.velbevex.mydrive.R;
import com.google.gson.JsonObject;

import java.util.Date;

public class Notification {

    private long mId;

    private String mType;

    private int mIconResource;

    private String mTitle;

    private String mBody;

    private Date mDate;

    /**
     * Starts unread; only setRead changes it.
     */
    private boolean mIsRead = false;

    private JsonObject mCustomData;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getType() {
        return mType;
    }

    public JsonObject getCustomData() {
        return mCustomData;
    }

    public void setCustomData(JsonObject mCustomData) {
        this.mCustomData = mCustomData;
    }

    public void setType(String mType) {
        this.mType = mType;
    }

    public int getIconResource() {
        // Android resource ids are never 0, so 0 (the field's default) marks an unset icon and is
        // mapped to info_popup.
        if(mIconResource == 0){
            return R.drawable.info_popup;
        }
        return mIconResource;
    }

    public void setIconResource(int mIconResource) {
        this.mIconResource = mIconResource;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String mBody) {
        this.mBody = mBody;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setRead(boolean read) {
        this.mIsRead = read;
    }
}
