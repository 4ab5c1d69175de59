/*
 * Holds one chat user's profile as a mutable bean and moves it between Android components by
 * flattening every field into a Parcel. writeToParcel and the Parcel constructor walk the fields
 * in the same fixed order. They encode absent numbers and dates as sentinel values, which the
 * reader turns back into null. Identity, ordering and hashing all rest on persistentId alone, so
 * two objects with equal ids count as the same user whatever their other fields hold. Album
 * helpers collect, move and remove Content entries across the user's albums by album type and
 * status. Tag helpers look up tag groups by category type id to report emptiness or labels.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.m123.chat.android.library.bean.tag.CategoryTypeTag;
import com.m123.chat.android.library.bean.tag.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The model for users.
 */
public class User implements Parcelable, Comparable<User>, Cloneable {

    /*
        PARCELABLE
     */

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads the fields back in the exact order
            // writeToParcel wrote them.
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of the requested length whose slots are all null, for the framework
            // to fill.
            return new User[size];
        }
    };

    /*
        FIELDS
     */

    /** The external ID, to be used for sending and receiving messages. */
    private String persistentId = null;

    /**
     * Display name only; equality, ordering and hashing never look at it, since they use
     * persistentId alone.
     */
    private String nickname = null;

    /** The internal ID, to make user differentiation easier. */
    private Long volatileId = null;

    /**
     * The gender of the user.
     */
    private Integer sex = null;

    /** The age of the user. */
    private Integer age = null;

    /** The department of the user. */
    private String department = null;

    /** The country of the user. */
    private String countryLabel = null;

    /** {@code true} if the user is connected, {@code false} otherwise. */
    private Boolean connected = false;

    /**
     * Source of the profile picture: getExternalProfilePictureUrl returns its external URL, or
     * null when this field is null.
     */
    private Content content = null;

    /** The dating information of the user. */
    private DatingInformations datingInformations = null;

    /** The last connection date of the user. */
    private Date connectionDate = null;

    /** Used only for contacts deletion. */
    private boolean selectedForDeletionByLongClick = false;

    /** The department of the user. */
    private String departmentLabel = null;

    /** The country. */
    private String country = null;

    /** The apropos of the profile. */
    private String comment = null;

    /** The emission media of the user. */
    private Integer media = null;

    /** The GPS longitude of the user. */
    private String longitude = null;

    /** The GPS latitude of the user. */
    private String latitude = null;

    /** The distance between the logged in user and this user. */
    private String distanceFromCurrentUser = null;

    /** The profile ID of the user. */
    private Integer profileId = null;

    /** Indicates whether the user is subscribed to the content in message service. */
    private Boolean withContentsInMessage = false;

    /** Indicates whether the user is subscribed to the feed in albums service. */
    private Boolean withImagesInAlbums = false;

    /** Indicates whether the private album is shown. */
    private Boolean showPrivateAlbum = false;

    /** The albums of the user. */
    private List<Album> albums = new ArrayList<>();

    /** The service type. */
    private Integer serviceType = null;

    /** The weight of the user. */
    private Integer weight = null;

    /** The height of the user. */
    private Integer height = null;

    /** The birth date of the user. */
    private Date birthDate = null;

    /**
     * Tag groups keyed by category type id; getTagsByCategoryTypeId takes the first group whose id
     * matches, so later groups with the same id are ignored. It starts as an empty list so the
     * Parcel constructor can fill it in place.
     */
    private ArrayList<CategoryTypeTag> cttags = new ArrayList<>();

    /** The ranking note of the user. */
    private Double rankingNote = null;

    /**
     * The mail.
     */
    private String mail = null;

    /**
     * the premium subscription id 
     */
    private int packPremiumSubscription = -1;

    private String tchatchePassPseudo = null;

    /**
     * The opt-in flag of the user.
     */
    private Boolean optIn = true;


    /*
        METHODS
     */

    /**
     * Default constructor.
     */
    public User() {

    }

    /**
     * Parcelable constructor.

     * @param in Parcel to retrieve the user from.
     */
    public User(Parcel in) {

        // Reads must follow exactly the order and types used in writeToParcel; shifting or
        // dropping one call misaligns every field read after it.
        this.persistentId = in.readString();
        this.nickname = in.readString();

        long volatileIdRead = in.readLong();
        // -1 is the sentinel writeToParcel uses for a null id, so a genuine id of -1 also comes
        // back as null.
        this.volatileId = volatileIdRead == -1 ? null : volatileIdRead;

        // readValue restores the boxed Integer including null, so sex and age need no sentinel
        // value.
        this.sex = (Integer) in.readValue(Integer.class.getClassLoader());
        this.age = (Integer) in.readValue(Integer.class.getClassLoader());
        this.department = in.readString();
        this.countryLabel = in.readString();
        // Booleans travel as strings; parseBoolean gives true only for "true" ignoring case, and
        // false for anything else, null included.
        this.connected = Boolean.parseBoolean(in.readString());
        this.content = in.readParcelable(Content.class.getClassLoader());

        this.datingInformations = in.readParcelable(DatingInformations.class.getClassLoader());

        long dateLong = in.readLong();
        // -1 marks a missing date, so a date exactly one millisecond before the epoch would also
        // be read back as null.
        this.connectionDate = dateLong == -1 ? null : new Date(dateLong);

        this.selectedForDeletionByLongClick = Boolean.parseBoolean(in.readString());
        this.departmentLabel = in.readString();
        this.country = in.readString();
        this.comment = in.readString();
        int media = in.readInt();
        // Same -1 sentinel as volatileId; profileId just below uses it as well.
        this.media = media == -1 ? null : media;
        this.longitude = in.readString();
        this.latitude = in.readString();
        this.distanceFromCurrentUser = in.readString();

        int profileId = in.readInt();
        this.profileId = profileId == -1 ? null : profileId;

        this.withContentsInMessage = Boolean.parseBoolean(in.readString());
        this.withImagesInAlbums = Boolean.parseBoolean(in.readString());
        this.showPrivateAlbum = Boolean.parseBoolean(in.readString());
        // Field initializers have already set albums to an empty list before this body runs, so
        // readTypedList fills that existing list using Album.CREATOR.
        in.readTypedList(this.albums, Album.CREATOR);
        int serviceType = in.readInt();
        // Null was written as 0 for serviceType, weight and height, and any value of zero or below
        // reads back as null; for example a stored weight of 0 becomes null.
        this.serviceType = serviceType <= 0 ? null : serviceType;
        int weight = in.readInt();
        this.weight = weight <= 0 ? null : weight;
        int height = in.readInt();
        this.height = height <= 0 ? null : height;
        long readTimeStamp = in.readLong();
        this.birthDate = readTimeStamp == -1 ? null : new Date(readTimeStamp);
        in.readTypedList(this.cttags, CategoryTypeTag.CREATOR);
        // A null rankingNote was written as 0, so after a round trip it comes back as 0.0 rather
        // than null.
        this.rankingNote = in.readDouble();
        // Written raw with no sentinel, so the default of -1 survives the round trip unchanged.
        this.packPremiumSubscription = in.readInt();
        this.tchatchePassPseudo = in.readString();
        this.mail = in.readString();
        this.optIn = Boolean.parseBoolean(in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.persistentId);
        dest.writeString(this.nickname);
        // writeLong and writeInt cannot carry null, so absent values use sentinels: -1 here, for
        // media, profileId and both dates, and 0 for serviceType, weight and height.
        dest.writeLong(this.volatileId != null ? this.volatileId : -1);
        // writeValue tags the value with its type, which lets a null sex or age survive the round
        // trip.
        dest.writeValue(this.sex);
        dest.writeValue(this.age);
        dest.writeString(this.department);
        dest.writeString(this.countryLabel);
        dest.writeString(Boolean.toString(this.connected));
        dest.writeParcelable(this.content, flags);

        dest.writeParcelable(this.datingInformations, flags);

        // Dates travel as epoch milliseconds from getTime and are rebuilt with new Date on read.
        dest.writeLong(this.connectionDate != null ? this.connectionDate.getTime() : -1);
        dest.writeString(Boolean.toString(this.selectedForDeletionByLongClick));
        dest.writeString(this.departmentLabel);
        dest.writeString(this.country);
        dest.writeString(this.comment);
        dest.writeInt(this.media != null ? this.media : -1);
        dest.writeString(this.longitude);
        dest.writeString(this.latitude);
        dest.writeString(this.distanceFromCurrentUser);
        dest.writeInt(this.profileId != null ? this.profileId : -1);
        dest.writeString(Boolean.toString(this.withContentsInMessage));
        dest.writeString(Boolean.toString(this.withImagesInAlbums));
        dest.writeString(Boolean.toString(this.showPrivateAlbum));
        // Writes a count and then each Album through its own writeToParcel; readTypedList in the
        // constructor mirrors this.
        dest.writeTypedList(this.albums);
        dest.writeInt(this.serviceType != null ? this.serviceType : 0);
        dest.writeInt(this.weight != null ? this.weight : 0);
        dest.writeInt(this.height != null ? this.height : 0);
        dest.writeLong(this.birthDate != null ? this.birthDate.getTime() : -1);
        dest.writeTypedList(this.cttags);
        dest.writeDouble(this.rankingNote != null ? this.rankingNote : 0);
        dest.writeInt(this.packPremiumSubscription);
        dest.writeString(this.tchatchePassPseudo);
        dest.writeString(this.mail);
        dest.writeString(Boolean.toString(this.optIn));
    }

    @Override
    public int compareTo(User another) {
        // Orders users by persistentId in String natural order, matching equals, which also
        // compares only persistentId.
        return this.persistentId.compareTo(another.getPersistentId());
    }

    @Override
    public boolean equals(Object o) {

        boolean return_ = false;

        // Any other type, and null, yields false; for two users only persistentId is compared.
        if ((o instanceof User)) {

            User user = ((User) o);
            if (user.persistentId.equals(this.persistentId)) {
                return_ = true;
            }
        }

        return return_;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id and the String hash otherwise, so it agrees with
        // equals on persistentId.
        return Objects.hashCode(this.persistentId);
    }

    @Override
    public Object clone() {

        Object o = null;

        try {
            // Object.clone makes a shallow copy: the copy shares the albums list, cttags, content,
            // dates and every other referenced object with this user.
            o = super.clone();
        } catch (CloneNotSupportedException cnse) {
            // User implements Cloneable, so this branch is not expected to run; if it did, the
            // method would return null.
            cnse.printStackTrace(System.err);
        }

        return o;
    }

    /*
        ACCESSORS
     */

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }
    public String getPersistentId() {
        return persistentId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    public String getNickname() {
        return this.nickname;
    }

    public void setVolatileId(Long volatileId) {
        this.volatileId = volatileId;
    }
    public Long getVolatileId() {
        return volatileId;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }
    public Integer getSex() {
        return sex;
    }

    public void setAge(Integer age) {
        this.age = age;
    }
    public Integer getAge() {
        return age;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
    public String getDepartment() {
        return department;
    }

    public void setCountryLabel(String countryLabel) {
        this.countryLabel = countryLabel;
    }
    public String getCountryLabel() {
        return countryLabel;
    }

    public void setConnected(Boolean connected) {
        this.connected = connected;
    }
    public Boolean getConnected() {
        return connected;
    }

    public void setContent(Content content) {
        this.content = content;
    }
    public Content getContent() {
        return content;
    }

    public DatingInformations getDatingInformations() {
        return datingInformations;
    }

    public void setDatingInformations(DatingInformations datingInformations) {
        this.datingInformations = datingInformations;
    }

    /**
     * Returns whether at least one of the physical, lifestyle and personality tag lists is empty.
     *
     * @return {@code true} if at least one of these tag lists is empty.
     */
    public boolean isAtLeastOnCategoryTtypeTagsEmpty() {
        // Category ids 1, 2 and 3 are checked by the physical, lifestyle and personality helpers,
        // and evaluation stops at the first empty one.
        return isPhysicalTagsEmpty()
                || isLifestyleTagsEmpty()
                || isPersonalityTagsEmpty();
    }

    public void setConnectionDate(Date connectionDate) {
        this.connectionDate = connectionDate;
    }
    public Date getConnectionDate() {
        return connectionDate;
    }

    public void setSelectedForDeletionByLongClick(boolean selectedForDeletionByLongClick) {
        this.selectedForDeletionByLongClick = selectedForDeletionByLongClick;
    }
    public boolean isSelectedForDeletionByLongClick() {
        return selectedForDeletionByLongClick;
    }

    public void setDepartmentLabel(String departmentLabel) {
        this.departmentLabel = departmentLabel;
    }

    public void setCountry(String country) {
        this.country = country;
    }
    public String getCountry() {
        return country;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
    public String getComment() {
        return comment;
    }

    public void setMedia(Integer media) {
        this.media = media;
    }
    public Integer getMedia() {
        return media;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
    public String getLatitude() {
        return latitude;
    }

    public void setDistanceFromCurrentUser(String distanceFromCurrentUser) {
        this.distanceFromCurrentUser = distanceFromCurrentUser;
    }
    public String getDistanceFromCurrentUser() {
        return distanceFromCurrentUser;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }
    public Integer getProfileId() {
        return profileId;
    }

    public void setWithContentsInMessage(Boolean withContentsInMessage) {
        this.withContentsInMessage = withContentsInMessage;
    }

    public void setWithImagesInAlbums(Boolean withImagesInAlbums) {
        this.withImagesInAlbums = withImagesInAlbums;
    }
    public Boolean getWithImagesInAlbums() {
        return withImagesInAlbums;
    }

    public void setShowPrivateAlbum(Boolean showPrivateAlbum) {
        this.showPrivateAlbum = showPrivateAlbum;
    }
    public Boolean getShowPrivateAlbum() {
        return showPrivateAlbum;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }
    public List<Album> getAlbums() {
        return albums;
    }

    public ArrayList<Content> getContentsAlbums() {
        // Passing -1 for both arguments disables both filters, returning every content of every
        // album.
        return this.getContentsAlbums(-1,-1);
    }

    public ArrayList<Content> getContentsAlbums(int status, int contentType) {
        // A new list is built on each call, so callers get an empty list, never null, when albums
        // is null or empty or nothing matches.
        ArrayList<Content> contents = new ArrayList<>();
        if(this.albums != null && !this.albums.isEmpty()) {
            for(Album album : this.albums) {
                // -1 acts as a wildcard. For example, status 1 with contentType -1 collects all
                // contents of albums whose status is 1, whatever their content types.
                if(status == -1 || album.getStatus() == status) {
                    if (album.getContents() != null && !album.getContents().isEmpty()) {
                        for (Content content : album.getContents()) {
                            if(contentType == -1 || content.getType() == contentType) {
                                contents.add(content);
                            }
                        }
                    }
                }
            }
        }
        return contents;
    }
    public void moveContentAlbum(Content content, int status){
        // The status of the album the content comes from: 2 when moving to 1, 1 otherwise
        int editedStatus = (status == 1 ? 2 : 1);

        // Locks the current albums list object so other code synchronizing on the same list cannot
        // interleave with this remove-then-add sequence; a list installed later through setAlbums
        // is a different lock.
        synchronized(this.albums) {

            // Remove the target content from the original album (i.e. in case of moving)
            if(!this.albums.isEmpty()) {
                // Both loops sit inside the emptiness check, so an empty albums list leaves
                // everything unchanged and the content is not added anywhere.
                for (Album album : this.albums) {
                    if(album.getContents() != null && !album.getContents().isEmpty()) {
                        // Only albums matching both the content's type and the source status lose
                        // the content. Moving to status 1 removes it from type-matching albums of
                        // status 2, and moving to any other status removes it from those of status
                        // 1.
                        if (album.getType() == content.getType().intValue() && album.getStatus() == editedStatus) {
                            for (Content contentAlbum : album.getContents()) {
                                if (contentAlbum.getDatabaseId() == content.getDatabaseId()) {
                                    album.removeContent(contentAlbum);
                                }
                            }
                        }
                    }
                }

                // Add the target content to the target album
                for (Album album : this.albums) {
                    // The content is added to every album with its type and the target status, so
                    // two such albums would each receive it; with no such album it is only
                    // removed.
                    if (album.getType() == content.getType().intValue() && album.getStatus() == status) {
                        album.addContent(content);
                    }
                }
            }
        }
    }
    public void removeContentAlbum(Content content){
        if(this.albums != null && !this.albums.isEmpty()) {
            for(Album album : this.albums) {
                if(album.getContents() != null && !album.getContents().isEmpty()) {
                    // Unlike moveContentAlbum, album status is not checked here, so the content is
                    // removed from albums of its type whatever their status.
                    if(album.getType() == content.getType().intValue()) {
                        for (Content contentAlbum : album.getContents()) {
                            if (contentAlbum.getDatabaseId() == content.getDatabaseId()) {
                                album.getContents().remove(contentAlbum);
                                // Stops scanning this album after the first match, so at most one
                                // entry per album is removed and iteration does not continue over
                                // the list just changed.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public String getExternalProfilePictureUrl() {

        String return_ = null;

        if (this.content != null) {
            return_ = this.content.getExternalUrl();
        }

        return return_;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }
    public Integer getServiceType() {
        return serviceType;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }
    public Integer getWeight() {
        return weight;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
    public Integer getHeight() {
        return height;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }
    public Date getBirthDate() {
        return birthDate;
    }

    public ArrayList<CategoryTypeTag> getCttags() {
        return cttags;
    }

    public void setCttags(ArrayList<CategoryTypeTag> cttags) {
        this.cttags = cttags;
    }

    public boolean isPhysicalTagsEmpty() {
        ArrayList<Tag> tagsOfType = getTagsByCategoryTypeId(1);
        return tagsOfType == null || tagsOfType.isEmpty();
    }

    public boolean isLifestyleTagsEmpty() {
        ArrayList<Tag> tagsOfType = getTagsByCategoryTypeId(2);
        return tagsOfType == null || tagsOfType.isEmpty();
    }

    public boolean isPersonalityTagsEmpty() {
        ArrayList<Tag> tagsOfType = getTagsByCategoryTypeId(3);
        return tagsOfType == null || tagsOfType.isEmpty();
    }

    /**
     *
     * @param categoryTypeId the id of the category type
     * @return all tags for the category associated to categoryTypeId
     */
    public ArrayList<Tag> getTagsByCategoryTypeId(int categoryTypeId) {
        // Returns a fresh list in every case: empty when there are no groups, no matching group,
        // or a matching group with null tags. Changing the result never changes this user's tags.
        if (this.cttags == null || this.cttags.isEmpty()) {
            return new ArrayList<>();
        }
        // Null groups are skipped, and only the first group carrying the requested id counts.
        CategoryTypeTag tagWithType = this.cttags
                .stream()
                .filter(tag -> tag != null && tag.getId() == categoryTypeId)
                .findFirst()
                .orElse(null);

        ArrayList<Tag> tagList = new ArrayList<>();
        if (tagWithType != null && tagWithType.getTags() != null) {
            tagList.addAll(tagWithType.getTags());
        }

        return tagList;
    }

    public ArrayList<String> getPhysicalTagsLabels() {
        return getCategoryTypeTagsLabels(1);

    }

    public ArrayList<String> getLifestyleTagsLabels() {
        return getCategoryTypeTagsLabels(2);

    }

    public ArrayList<String> getPersonalityTagsLabels() {
        return getCategoryTypeTagsLabels(3);
    }

    public ArrayList<String> getCategoryTypeTagsLabels(int categoryTypeid) {
        ArrayList<String> tagsLabels = getTagsLabels(categoryTypeid);
        // getTagsLabels returns null when the category has no tags; this turns that into an empty
        // list so callers can iterate directly.
        return tagsLabels == null ? new ArrayList<>() : tagsLabels;
    }

    /**
     *
     * @param categoryTypeId the id of the category type
     * @return all tags with label for the category associated to categoryTypeId
     */
    public ArrayList<String> getTagsLabels(int categoryTypeId) {
        ArrayList<String> tagsLabel = null;
        ArrayList<Tag> tagList = getTagsByCategoryTypeId(categoryTypeId);
        if (tagList != null && !tagList.isEmpty()) {
            // Null tags and tags whose label is null are dropped, so the result can be empty even
            // when tagList was not.
            tagsLabel = tagList.stream()
                    .filter(tag -> Objects.nonNull(tag))
                    .map(Tag::getLabel)
                    .filter(label -> Objects.nonNull(label))
                    .collect(Collectors.toCollection(() -> new ArrayList<>()));
        }
        return tagsLabel;
    }

    public boolean isGpsCoordinate() {
        // Both strings must be present and at least one must parse to a non-zero number: "0" and
        // "0" give false, while "0" and "2.5" give true. When latitude is non-zero, longitude is
        // not parsed. A non-numeric string makes Double.parseDouble throw NumberFormatException.
        return this.latitude != null
                && this.longitude != null
                && (Double.parseDouble(this.latitude) != 0 || Double.parseDouble(this.longitude) != 0);
    }

    public boolean isVip() {
        // A case-sensitive prefix test on persistentId; no other field is consulted.
        return this.persistentId.startsWith("TchatchePass");
    }

    public String getMail() {
        return mail;
    }
    
    public void setPackPremiumSubscription(int packPremiumSubscription) {
        this.packPremiumSubscription = packPremiumSubscription;
    }

    public void setTchatchePassPseudo(String tchatchePassPseudo) {
        this.tchatchePassPseudo = tchatchePassPseudo;
    }

    public String getTchatchePassPseudo() {
        return tchatchePassPseudo;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setOptIn(Boolean optIn) {
        this.optIn = optIn;
    }

    public Boolean getOptIn() {
        return optIn;
    }
    /*
        TO STRING
     */

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Null fields print as "null", and content, datingInformations, albums and cttags are
        // rendered through their own toString.
        sb
                .append("User[")
                .append("persistentId=")
                .append(this.persistentId)
                .append(", nickname =")
                .append(nickname)
                .append("volatileId =")
                .append(this.volatileId)
                .append(", sex =")
                .append(this.sex)
                .append(", age =")
                .append(this.age)
                .append(", department =")
                .append(this.department)
                .append(", countryLabel =")
                .append(this.countryLabel)
                .append(", connected =")
                .append(this.connected)
                .append(", content =")
                .append(this.content != null ? this.content.toString() : "null")
                .append(", datingInformations =")
                .append(this.datingInformations != null ? this.datingInformations.toString() : "null")
                .append(", connectionDate =")
                .append(this.connectionDate)
                .append(", selectedForDeletionByLongClick =")
                .append(this.selectedForDeletionByLongClick)
                .append("departmentLabel =")
                .append(this.departmentLabel)
                .append(", country =")
                .append(this.country)
                .append(", comment =")
                .append(this.comment)
                .append(", media =")
                .append(this.media)
                .append(", longitude =")
                .append(this.longitude)
                .append(", latitude =")
                .append(this.latitude)
                .append(", distanceFromCurrentUser =")
                .append(this.distanceFromCurrentUser)
                .append(", profileId =")
                .append(this.profileId)
                .append(", withContentsInMessage =")
                .append(this.withContentsInMessage)
                .append(", withImagesInAlbums =")
                .append(this.withImagesInAlbums)
                .append(", showPrivateAlbum =")
                .append(this.showPrivateAlbum)
                .append(", albums =")
                .append(this.albums != null ? this.albums.toString() : "null")
                .append(" , weight =")
                .append(this.weight)
                .append(", height =")
                .append(this.height)
                .append(", birthDate =")
                .append(this.birthDate)
                .append(", cttags =")
                .append(this.cttags != null ? this.cttags.toString() : "null")
                .append(", rankingNote =")
                .append(this.rankingNote)
                .append(", mail =")
                .append(this.mail)
                .append(", optIn =")
                .append(this.optIn)
                .append("]");

        return sb.toString();
    }

}
