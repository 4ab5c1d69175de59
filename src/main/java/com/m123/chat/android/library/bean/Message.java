/*
 * Message is a chat message bean that Android can pass between components as a Parcelable and that
 * sorts by date. writeToParcel and the private Parcel constructor must handle the fields in the
 * same order: id, text, date, isRead, sender, recipient, contents, priority, type, the two
 * property flags, then indexInDialog. Equality and hashing rest on the id, while ordering rests on
 * the date, so two messages can compare as 0 without being equal.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message implements Parcelable, Comparable< Message >
{
    private                     Long           id                                = null;
    private                     String         text                              = null;
    private                     Date           date                              = null;
    private                     Boolean        isRead                            = null;
    private                     String         senderPersistentIdentification     = null;
    private                     String         recipientPersistentIdentification   = null;
    private                     Integer        indexInDialog                     = null;
    /**
     * Starts as an empty list so the Parcel constructor can fill it in place with readTypedList.
     */
    private                     List< Content > contents                          = new ArrayList<>();
    private                     short          priority                          = 0;
    private                     int            type                              = 0;
    private                     Boolean        propertyMessageStateRead           = null;
    private                     Boolean        propertyMessageSendAuto            = null;
    public static final Creator< Message >     CREATOR = new Creator<Message>()
    {
        public Message createFromParcel(final Parcel parcel)
        {
            return new Message(parcel);
        }

        public Message[] newArray(final int size)
        {
            return new Message[size];
        }
    };

    public Message()
    {
    }

    private Message(final Parcel parcel)
    {
        // writeToParcel writes 0 for a null id, so an id that was null comes back as 0L.
        id                                = parcel.readLong();
        text                              = parcel.readString();
        // Long.MIN_VALUE is the marker writeToParcel uses for a missing date, so it turns back
        // into null here.
        final long time                   = parcel.readLong();
        date                              = (time != Long.MIN_VALUE) ? new Date(time) : null;
        // Boolean.parseBoolean returns false for a null string, so a null isRead comes back as
        // false.
        isRead                            = Boolean.parseBoolean(parcel.readString());
        senderPersistentIdentification     = parcel.readString();
        recipientPersistentIdentification   = parcel.readString();
        parcel.readTypedList(contents, Content.CREATOR);
        // priority and type travel as decimal strings and are parsed back; e.g. priority 3 is
        // written as "3" and read as (short) 3.
        priority                          = Short.parseShort(parcel.readString());
        type                              = Integer.parseInt(parcel.readString());
        propertyMessageStateRead           = Boolean.parseBoolean(parcel.readString());
        propertyMessageSendAuto            = Boolean.parseBoolean(parcel.readString());
        // readValue gives back null when writeValue was given null, so indexInDialog keeps a null
        // through the parcel.
        indexInDialog                     = (Integer)parcel.readValue(Integer.class.getClassLoader());
    }

    /**
     * Two distinct messages are equal only when they share a type and the other has a positive id
     * equal to this one; e.g. two of type 1 with id 42 are equal, while two with id 0 or null are
     * never equal unless they are the same object.
     */
    public boolean equals(final Object object)
    {
        if(object == this)
        {
            return true;
        }

        if((object instanceof Message))
        {
            final Message comparedMessage = (Message)object;

            if(comparedMessage.getType() == type)
            {
                if((comparedMessage.getId() != null) && (comparedMessage.getId() > 0L))
                {
                    return (comparedMessage.getId().equals(id));
                }
            }
        }

        return false;
    }

    public int hashCode()
    {
        // Equal messages always share a non-null id, so hashing on the id alone agrees with
        // equals; every message with a null id hashes to 0.
        return (id != null) ? id.hashCode() : 0;
    }

    public List< Content > getContents()
    {
        return contents;
    }

    public Date getDate()
    {
        return date;
    }

    public Long getId()
    {
        return id;
    }

    public Integer getIndexInDialog()
    {
        return indexInDialog;
    }

    public Boolean getIsRead()
    {
        return isRead;
    }

    public short getPriority()
    {
        return priority;
    }

    public Boolean getPropertyMessageSendAuto()
    {
        return propertyMessageSendAuto;
    }

    public Boolean getPropertyMessageStateRead()
    {
        return propertyMessageStateRead;
    }

    public String getSenderPersistentIdentification()
    {
        return senderPersistentIdentification;
    }

    public String getText()
    {
        return text;
    }

    public int getType()
    {
        return type;
    }

    public void setContents(final List< Content > contents)
    {
        this.contents = contents;
    }

    public void setDate(final Date date)
    {
        this.date = date;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public void setIndexInDialog(final Integer indexInDialog)
    {
        this.indexInDialog = indexInDialog;
    }

    public void setIsRead(final Boolean isRead)
    {
        this.isRead = isRead;
    }

    public void setPriority(final short priority)
    {
        this.priority = priority;
    }

    public void setPropertyMessageSendAuto(final Boolean propertyMessageSendAuto)
    {
        this.propertyMessageSendAuto = propertyMessageSendAuto;
    }

    public void setPropertyMessageStateRead(final Boolean propertyMessageStateRead)
    {
        this.propertyMessageStateRead = propertyMessageStateRead;
    }

    public void setRecipientPersistentIdentification(final String recipientPersistentIdentification)
    {
        this.recipientPersistentIdentification = recipientPersistentIdentification;
    }

    public void setSenderPersistentIdentification(final String senderPersistentIdentification)
    {
        this.senderPersistentIdentification = senderPersistentIdentification;
    }

    public void setText(final String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return "id=" + id + ", text=" + text + ", isRead=" + isRead + ", senderPersistentIdentification=" + senderPersistentIdentification + ", recipientPersistentIdentification=" + recipientPersistentIdentification + ", priority=" + priority + ", type=" + type + ", propertyMessageStateRead=" + propertyMessageStateRead + ", propertyMessageSendAuto=" + propertyMessageSendAuto;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags)
    {
        if(id != null)
        {
            parcel.writeLong(id);
        }
        else
        {
            // The 0 written for a null id is a value that equals treats as no id.
            parcel.writeLong(0);
        }

        parcel.writeString(text);

        if(date != null)
        {
            parcel.writeLong(date.getTime());
        }
        else
        {
            parcel.writeLong(Long.MIN_VALUE);
        }

        parcel.writeString((isRead != null) ? Boolean.toString(isRead) : null);
        parcel.writeString(senderPersistentIdentification);
        parcel.writeString(recipientPersistentIdentification);
        // The typed list sits between the identifications and priority, and the reader expects it
        // in exactly that place.
        parcel.writeTypedList(contents);
        parcel.writeString(Short.toString(priority));
        parcel.writeString(Integer.toString(type));

        if(propertyMessageStateRead != null)
        {
            parcel.writeString(Boolean.toString(propertyMessageStateRead));
        }
        else
        {
            // A null flag is written as "false", so both property flags come back non-null.
            parcel.writeString(Boolean.toString(false));
        }

        if(propertyMessageSendAuto != null)
        {
            parcel.writeString(Boolean.toString(propertyMessageSendAuto));
        }
        else
        {
            parcel.writeString(Boolean.toString(false));
        }

        parcel.writeValue(indexInDialog);
    }

    /* Messages without a date sort first */
    public int compareTo(final Message message)
    {
        // -1 remains only when this message has no date and the other has one.
        int result = -1;

        if((message.getDate() != null) && (date != null))
        {
            // Both dated: a message at 10:00 compared with one at 11:00 gives a negative result,
            // so the earlier one sorts first.
            result = date.compareTo(message.getDate());
        }
        else if(date != null)
        {
            // Only this message has a date, so it sorts after the undated one.
            result = 1;
        }
        else if(message.getDate() == null)
        {
            // Neither has a date, so they tie even if their ids differ.
            result = 0;
        }

        return result;
    }
}
