package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Dialog implements Parcelable, Comparable<Dialog>, Cloneable
{
    private                     User       otherUser                          = null;
    private                     List< Message > messages                      = new ArrayList<>();
    private                     int        dateResIdOfLastMessageReceived     = 0;
    public static final Creator< Dialog >  CREATOR = new Creator<Dialog>()
    {
        public Dialog createFromParcel(final Parcel parcel)
        {
            return new Dialog(parcel);
        }

        public Dialog[] newArray(final int size)
        {
            return new Dialog[size];
        }
    };

    public Dialog()
    {

    }

    private Dialog(final Parcel parcel)
    {
        otherUser = parcel.readParcelable(User.class.getClassLoader());
        parcel.readTypedList(messages, Message.CREATOR);
        dateResIdOfLastMessageReceived = parcel.readInt();
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(final CloneNotSupportedException exception)
        {
            exception.printStackTrace(System.err);

            return null;
        }
    }

    public boolean equals(final Object object)
    {
        return (object instanceof Dialog) && ((Dialog)object).getOtherUser().equals(otherUser);
    }

    public int getDateResIdOfLastMessageReceived()
    {
        return dateResIdOfLastMessageReceived;
    }

    public int getDrawableIdLastMsgType()
    {
        int      id = R.drawable.ic_new_msgs;

        if(messages != null && messages.isEmpty() == false)
        {
            final Message lastMessageReceived = getLastMessageReceived();

            if(lastMessageReceived != null)
            {
                if(lastMessageReceived.getContents() != null && lastMessageReceived.getContents().isEmpty() == false)
                {
                    // Voice message
                    if(lastMessageReceived.getContents().get(0).getType() == 2)
                    {
                        return R.drawable.message_voice;
                    }
                }

                if(lastMessageReceived.getPriority() > 0)
                {
                    id = R.drawable.ic_priority_msg;
                }
            }
        }

        return id;
    }



    /* Return null if no message is received */
    public Message getLastMessageReceived()
    {
        if(messages != null && messages.isEmpty() == false)
        {
            for(int i=messages.size()-1; i >= 0; i--)
            {
                final Message message = messages.get(i);

                if(message.getType() != 10)
                {
                    if(message.getSenderPersistentIdentification().equals(otherUser.getPersistentId()))
                    {
                        return message;
                    }
                }
            }
        }

        return null;
    }

    public List< Message > getMessages()
    {
        return messages;
    }

    public int getNumberOfUnreadMessage(final User currentLoggedInUser)
    {
        int   count = 0;

        if(messages != null && messages.isEmpty() == false)
        {
            for(final Message message : messages)
            {
                if(message != null && message.getType() != 10 && !TextUtils.isEmpty(message.getSenderPersistentIdentification()))
                {
                    // Test if current logged in user is not null
                    if(currentLoggedInUser != null && !message.getIsRead())
                    {
                        if(message.getSenderPersistentIdentification().equals(currentLoggedInUser.getPersistentId()) == false)
                        {
                            count++;
                        }
                    }
                }
            }
        }

        return count;
    }

    public User getOtherUser()
    {
        return otherUser;
    }

    public boolean isAtLeastOneMessageSent(final User currentLoggedInUser)
    {
        if(messages != null && messages.isEmpty() == false)
        {
            for(final Message message : messages)
            {
                if(currentLoggedInUser != null && !TextUtils.isEmpty(currentLoggedInUser.getPersistentId()))
                {
                    if(message != null && message.getType() != 10)
                    {
                        if(!TextUtils.isEmpty(message.getSenderPersistentIdentification()) && message.getSenderPersistentIdentification().equals(currentLoggedInUser.getPersistentId()))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    public boolean isLastMessageIsPriority()
    {
        if(messages != null && messages.isEmpty() == false)
        {
            final Message message = getLastMessageReceived();

            if(message != null)
            {
                return(message.getPriority() > 0);
            }
        }

        return false;
    }

    public void orderbyMessageDate()
    {
        if(messages != null && messages.isEmpty() == false)
        {
            try
            {
                Collections.sort(messages, new Comparator< Message >()
                {
                    @Override
                    public int compare(final Message m1, final Message m2)
                    {
                        try
                        {
                            if(m1 == null || m2 == null || m1.getDate() == null || m2.getDate() == null)
                            {
                                return 0;
                            }

                            return m1.getDate().compareTo(m2.getDate());
                        }
                        catch(final IllegalArgumentException iae)
                        {
                            return 0;
                        }
                    }
                });
            }
            catch(final Exception exception)
            {

            }
        }
    }

    public void setDateResIdOfLastMessageReceived(final int dateResIdOfLastMessageReceived)
    {
        this.dateResIdOfLastMessageReceived = dateResIdOfLastMessageReceived;
    }

    public void setMessages(final List< Message > messages)
    {
        this.messages = messages;
    }

    public void setMessagesReadStatus()
    {
        if(messages != null && messages.isEmpty() == false)
        {
            boolean   otherUserMessageFound = false;

            for(int i=messages.size()-1; i >= 0; i--)
            {
                final Message message = messages.get(i);

                if(message != null && message.getType() != 10)
                {
                    if(otherUser != null && !TextUtils.isEmpty(message.getSenderPersistentIdentification()) && message.getSenderPersistentIdentification().equals(otherUser.getPersistentId()))
                    {
                        // Message sent by the other user
                        otherUserMessageFound = true;
                    }
                    else
                    {
                        // Message not sent by the other user
                        if(otherUserMessageFound)
                        {
                            // The other user answered after this message, so it has been read
                            message.setPropertyMessageStateRead(true);

                            message.setIsRead(true);
                        }
                    }
                }
            }
        }
    }

    public void setOtherUser(final User user)
    {
        otherUser = user;
    }


    public void updateDateResIdOfLastMessageReceived()
    {
        final Message            lastMessageReceived = getLastMessageReceived();
        int                      res                 = -1;

        if(lastMessageReceived != null)
        {
            final Date     referenceDate = lastMessageReceived.getDate();
            final Calendar calendar      = Calendar.getInstance();

            calendar.setTime(referenceDate);

            if(DateUtils.isToday(calendar))
            {
                if(DateUtils.isSameHour(calendar) || DateUtils.isLessThanFiveMinutesAgo(calendar))
                {
                    if(DateUtils.isLessThanFiveMinutesAgo(calendar))
                    {
                        res = R.string.lastReceivedMessageNow;
                    }
                    else
                    {
                        res = R.string.lastReceivedMessageSeveralMinutesAgo;
                    }
                }
                else
                {
                    if(DateUtils.isOneHourAgo(calendar))
                    {
                        res = R.string.lastReceivedMessage2HoursAgo;
                    }
                    else
                    {
                        res = R.string.lastReceivedMessageToday;
                    }
                }
            }
            else
            {
                if(DateUtils.isYesterday(calendar))
                {
                    res = R.string.lastReceivedMessageYesterday;
                }
                else
                {
                    if(DateUtils.isBeforeYesterday(calendar))
                    {
                        res = R.string.lastReceivedMessageBeforeYesterday;
                    }
                    else
                    {
                        if(DateUtils.isSameWeek(Calendar.getInstance(), calendar))
                        {
                            res = R.string.lastReceivedMessageThisWeek;
                        }
                        else
                        {
                            if(DateUtils.isSameMonth(Calendar.getInstance(), calendar))
                            {
                                res = R.string.lastReceivedMessageThisMonth;
                            }
                        }
                    }
                }
            }
        }

        if(res > 0)
        {
            setDateResIdOfLastMessageReceived(res);
        }
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(final Parcel parcel, final int flags)
    {
        parcel.writeParcelable(otherUser, flags);
        parcel.writeTypedList(messages);
        parcel.writeInt(dateResIdOfLastMessageReceived);
    }

    public int compareTo(final Dialog dialog)
    {
        return dialog.getOtherUser().compareTo(otherUser);
    }
}
