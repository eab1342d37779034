/*
 * Holds the fields of one notification, remote or local, and carries them between components as a
 * Parcelable. writeToParcel writes sixteen strings, then when as a long and local as an int. The
 * nested Creator reads them back in exactly that order through the setters. Any field that is
 * added or moved must change both methods at the same position, or every later value is read into
 * the wrong field.
 */
package com.galrotix.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable
{

  private String contentTitle;
  private String contentText;
  private String icon;
  private String ticker;
  private String payload;
  private String largeIconUri;
  private String imageUri;
  private String backgroundUri;
  private String soundUri;
  private String rturi;
  private String rt;
  private String actionTitle;
  private String actionIcon;
  private String actionPayload;
  private String actionUrl;
  private String openUrl;
  /**
   * Written and read as a long; the class itself never interprets its unit.
   */
  private long when;
  // Local notification indicator
  private boolean local;

  /**
   * Needed by createFromParcel, which builds an empty instance and then fills it through the
   * setters.
   */
  public NotificationData()
  {
  }

  public String getContentTitle()
  {
    return contentTitle;
  }

  public void setContentTitle(String contentTitle)
  {
    this.contentTitle = contentTitle;
  }

  public String getContentText()
  {
    return contentText;
  }

  public void setContentText(String contentText)
  {
    this.contentText = contentText;
  }

  public String getIcon()
  {
    return icon;
  }

  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  public String getTicker()
  {
    return ticker;
  }

  public void setTicker(String ticker)
  {
    this.ticker = ticker;
  }

  public long getWhen()
  {
    return when;
  }

  public void setWhen(long when)
  {
    this.when = when;
  }

  public String getPayload()
  {
    return payload;
  }

  public void setPayload(String payload)
  {
    this.payload = payload;
  }

  public String getLargeIconUri()
  {
    return largeIconUri;
  }

  public void setLargeIconUri(String largeIconUri)
  {
    this.largeIconUri = largeIconUri;
  }

  public String getImageUri()
  {
    return imageUri;
  }

  public void setImageUri(String imageUri)
  {
    this.imageUri = imageUri;
  }

  public String getBackgroundUri()
  {
    return backgroundUri;
  }

  public void setBackgroundUri(String backgroundUri)
  {
    this.backgroundUri = backgroundUri;
  }

  public String getSoundUri()
  {
    return soundUri;
  }

  public void setSoundUri(String soundUri)
  {
    this.soundUri = soundUri;
  }

  public String getRturi()
  {
    return rturi;
  }

  public void setRturi(String rturi)
  {
    this.rturi = rturi;
  }

  public String getRt()
  {
    return rt;
  }

  public void setRt(String rt)
  {
    this.rt = rt;
  }

  public boolean isLocal()
  {
    return local;
  }

  public void setLocal(boolean local)
  {
    this.local = local;
  }

  public String getActionTitle()
  {
    return actionTitle;
  }

  public void setActionTitle(String actionTitle)
  {
    this.actionTitle = actionTitle;
  }

  public String getActionIcon()
  {
    return actionIcon;
  }

  public void setActionIcon(String actionIcon)
  {
    this.actionIcon = actionIcon;
  }

  public String getActionUrl()
  {
    return actionUrl;
  }

  public void setActionUrl(String actionUrl)
  {
    this.actionUrl = actionUrl;
  }

  public String getOpenUrl()
  {
    return openUrl;
  }

  public void setOpenUrl(String openUrl)
  {
    this.openUrl = openUrl;
  }

  public String getActionPayload()
  {
    return actionPayload;
  }

  public void setActionPayload(String actionPayload)
  {
    this.actionPayload = actionPayload;
  }

  @Override
  public int describeContents()
  {
    // Zero because no field is a file descriptor.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Null strings are allowed here: writeString records null and readString returns it.
    dest.writeString(getContentTitle());
    dest.writeString(getContentText());
    dest.writeString(getIcon());
    dest.writeString(getTicker());
    dest.writeString(getPayload());
    dest.writeString(getLargeIconUri());
    dest.writeString(getImageUri());
    dest.writeString(getBackgroundUri());
    dest.writeString(getSoundUri());
    dest.writeString(getRturi());
    dest.writeString(getRt());
    dest.writeString(getActionTitle());
    dest.writeString(getActionIcon());
    dest.writeString(getActionPayload());
    dest.writeString(getActionUrl());
    dest.writeString(getOpenUrl());
    // when must follow the last string, openUrl, to line up with readLong in the Creator.
    dest.writeLong(getWhen());
    // The boolean is written as 1 or 0.
    dest.writeInt(isLocal() ? 1 : 0);
  }

  /**
   * Android finds the creator through this public static field named CREATOR; its declared type is
   * the nested Creator below, not the interface.
   */
  public static final Creator CREATOR = new Creator();

  /**
   * Private, so callers reach it only through CREATOR.
   */
  private static class Creator implements Parcelable.Creator<NotificationData>
  {
    @Override
    public NotificationData createFromParcel(Parcel in)
    {
      NotificationData notificationData = new NotificationData();
      // Reads start with the first string written, contentTitle, and follow writeToParcel line for
      // line.
      notificationData.setContentTitle(in.readString());
      notificationData.setContentText(in.readString());
      notificationData.setIcon(in.readString());
      notificationData.setTicker(in.readString());
      notificationData.setPayload(in.readString());
      notificationData.setLargeIconUri(in.readString());
      notificationData.setImageUri(in.readString());
      notificationData.setBackgroundUri(in.readString());
      notificationData.setSoundUri(in.readString());
      notificationData.setRturi(in.readString());
      notificationData.setRt(in.readString());
      notificationData.setActionTitle(in.readString());
      notificationData.setActionIcon(in.readString());
      notificationData.setActionPayload(in.readString());
      notificationData.setActionUrl(in.readString());
      notificationData.setOpenUrl(in.readString());
      notificationData.setWhen(in.readLong());
      // Any value other than 1 reads back as false.
      notificationData.setLocal(in.readInt() == 1);
      return notificationData;
    }

    @Override
    public NotificationData[] newArray(int size)
    {
      // Used when a parcel holds an array of NotificationData; every slot starts null.
      return new NotificationData[size];
    }
  }
}
