/*
 * Manages one chat session on top of the request classes: it loads the server configuration, signs
 * the user in, attaches the session to the live chat, and then builds every request from the
 * configuration id and the session id kept here. A sign-in returns a session id, the signed-in
 * user and the followed and blocked ids, and these are stored in fields. Connecting to the live
 * chat then gives the user a volatile id. Conversations are kept in a table keyed by the other
 * user's persistent id: updateDialogs merges server results into it, and the list and counter
 * methods read from it. Billing subscription state and an optional list of partner profiles are
 * held beside the session and read by the message and subscription checks.
 */
package com.m123.chat.android.library.business;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.reflect.TypeToken;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.PartnerUser;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.selector.SelectorDialog;
import com.m123.chat.android.library.http.CaptchaValidation;
import com.m123.chat.android.library.http.GetConfiguration;
import com.m123.chat.android.library.http.GetDepartments;
import com.m123.chat.android.library.http.GetReasonsReportAbuse;
import com.m123.chat.android.library.http.IsAllowedToConnect;
import com.m123.chat.android.library.http.IsIPAddressOrMobileIdBlocked;
import com.m123.chat.android.library.http.Localization;
import com.m123.chat.android.library.http.SendMailHotline;
import com.m123.chat.android.library.http.SetAdsTracking;
import com.m123.chat.android.library.http.contact.AddContact;
import com.m123.chat.android.library.http.contact.DeleteContact;
import com.m123.chat.android.library.http.contact.GetContacts;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.live.ConnectToLive;
import com.m123.chat.android.library.http.live.GetUserToLive;
import com.m123.chat.android.library.http.live.UpdateGPSCoordinatesToLive;
import com.m123.chat.android.library.http.live.VisitorConnectToLive;
import com.m123.chat.android.library.http.live.message.DeleteDialog;
import com.m123.chat.android.library.http.live.message.GetMessages;
import com.m123.chat.android.library.http.live.message.GetNewMessagesCounter;
import com.m123.chat.android.library.http.live.message.MarkMessageAsRead;
import com.m123.chat.android.library.http.live.message.SendMessage;
import com.m123.chat.android.library.http.npds.NpdsDeleteOrRegisterUser;
import com.m123.chat.android.library.http.npds.UserGuidMatchPseudo;
import com.m123.chat.android.library.http.profile.ActivationProfileReminderCount;
import com.m123.chat.android.library.http.profile.CheckDnsForEmail;
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.http.profile.DeletePictureProfile;
import com.m123.chat.android.library.http.profile.DeleteProfile;
import com.m123.chat.android.library.http.profile.DeleteProfileComment;
import com.m123.chat.android.library.http.profile.GetLastRegisteredProfiles;
import com.m123.chat.android.library.http.profile.GetPicureProfileCensored;
import com.m123.chat.android.library.http.profile.GetProfile;
import com.m123.chat.android.library.http.profile.GetProfileId;
import com.m123.chat.android.library.http.profile.GetProfileIdentifiers;
import com.m123.chat.android.library.http.profile.GetProfileState;
import com.m123.chat.android.library.http.profile.GetProfiles;
import com.m123.chat.android.library.http.profile.GetProfilesCount;
import com.m123.chat.android.library.http.profile.GetWomanFollowers;
import com.m123.chat.android.library.http.profile.IsContentUploadAuthorized;
import com.m123.chat.android.library.http.profile.IsEmailDomainValid;
import com.m123.chat.android.library.http.profile.LoginProfile;
import com.m123.chat.android.library.http.profile.LogoutProfile;
import com.m123.chat.android.library.http.profile.ReportAbuse;
import com.m123.chat.android.library.http.profile.SendIdentifiantByMail;
import com.m123.chat.android.library.http.profile.UpdateProfile;
import com.m123.chat.android.library.http.profile.UpdateProfilePersonalInformations;
import com.m123.chat.android.library.http.profile.UploadContent;
import com.m123.chat.android.library.http.profile.album.DeclareContentToPictureProfile;
import com.m123.chat.android.library.http.profile.album.DeleteContentAlbum;
import com.m123.chat.android.library.http.profile.album.MoveContentAlbum;
import com.m123.chat.android.library.http.profile.tag.GetProfileAllCategoriesAndTagsWithSelectedValue;
import com.m123.chat.android.library.http.profile.tag.UpdateProfileTags;
import com.m123.chat.android.library.http.rtdn.GetLastRTDNProductsState;
import com.m123.chat.android.library.http.rtdn.SetRTDNPurchaseToken;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.GPSUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Ignored;
import com.m123.chat.android.library.view.PictureLoader;

import io.reactivex.Single;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class Manager {

    /**
     * Last department list fetched by getDepartmentsByCountryCode; stays null until that call has
     * been made.
     */
    private ArrayList<Department> departments;
    /**
     * Current page of search results: getProfiles replaces it page by page, and the connection
     * date of its last entry is the paging cursor for the next page.
     */
    private ArrayList<User> profilesByCriteria;
    /**
     * Written by a background thread in loadPartnerUsers, so it stays null until that download
     * finishes, and remains null if it fails or the configuration does not request it.
     */
    private List<PartnerUser> partnerUsers;
    /**
     * Null until getConfigurationApplication succeeds; the dialog counters and filters check
     * isOfflineAllowed on it to decide whether disconnected users still count.
     */
    private Configuration configuration;
    /**
     * Signed-in user, set by a profile login or a visitor connection; many request methods read
     * its profile id, persistent id or nickname without a null check, so they expect a prior
     * sign-in.
     */
    private User user;
    /**
     * Session token passed to almost every request; each login also writes it to the preferences
     * so a later visitor sign-in can log the old session out.
     */
    private String sessionIdentifier = null;
    /**
     * Last known device position, refreshed only by refreshLocation; while null, latitude and
     * longitude are sent as null.
     */
    private UserLocation userLocation;
    /**
     * Sum of unread messages over the dialogs kept by the last getDialogsFilteredWithNewMessages
     * call; reset to zero at the start of each such call.
     */
    private int nbNewMessagesFiltered = 0;
    /**
     * Contents returned by the last upload or picture declaration, newest first for declarations;
     * the upload methods reset it before each upload.
     */
    private List<Content> contentsUploaded = null;
    /**
     * Set by updateDialogs to show whether the conversation on screen has unread messages, since
     * those are left out of the returned total.
     */
    private boolean newMsgInCurrentDialog = false;
    private int nbNewFollowers = 0;
    /**
     * Persistent ids of followed users, filled from the login reply and from getContacts, and
     * checked by isBuddy.
     */
    private final ArrayList<String> buddies = new ArrayList<>();
    /**
     * Persistent ids of blocked users, kept in step with the server by login, getContacts,
     * addContact, removeContact and sendReportAbuse.
     */
    private final ArrayList<String> blockedUsers = new ArrayList<>();
    /**
     * Conversation currently shown; sendMessage(Handler, String, Content) sends to its other user,
     * and updateDialogs leaves its unread count out of the total.
     */
    private Dialog currentDialog = null;
    /**
     * Billing details keyed by SKU; only SKUs present here can be reported as subscribed or have
     * their state changed.
     */
    private LinkedHashMap<String, BillingSkuDetails> billingSkusDetails;
    private boolean userFromSns = false;
    /**
     * Identifier passed as the first or second argument of every request this class builds; it
     * also selects the partner list download and the men-only check.
     */
    private final String configurationId;
    /**
     * Conversations keyed by the other user's persistent id. The table is synchronized per call,
     * and removals also lock on it.
     */
    private final Hashtable<String, Dialog> dialogs = new Hashtable<>();

    /**
     * Loads the billing SKU details synchronously and starts the partner list download in the
     * background, so the partner list may still be null just after construction.
     */
    public Manager(String pConfigurationId) {
        configurationId = pConfigurationId;
        setBillingSkusDetails();
        loadPartnerUsers();
    }

    /**
     * Fills in display fields of a profile from the signed-in user's view and returns the same
     * object. With no signed-in user, or with a null argument, it returns the argument unchanged.
     */
    private User buildUser(User pUser) {
        if (user != null && pUser != null) {
            // A distance is only set when both users carry GPS coordinates; otherwise any earlier
            // distance on pUser stays as it was.
            if (user.isGpsCoordinate() && pUser.isGpsCoordinate()) {
                float distance = GPSUtils.getDistanceInMeters(user.getLatitude(), user.getLongitude(), pUser.getLatitude(), pUser.getLongitude());
                // Distances under one kilometre are shown as "0". Otherwise the value is truncated
                // to whole kilometres and then incremented, so 2500 m becomes 2 + 1 = "3" and
                // exactly 1000 m becomes "2".
                if (distance < 1000) {
                    pUser.setDistanceFromCurrentUser(Integer.toString(0));
                } else {
                    int kilometers = (int) (distance / 1000);
                    kilometers += 1;
                    pUser.setDistanceFromCurrentUser(Integer.toString(kilometers));
                }
            }
            // The country label is resolved only when missing, by matching the ISO alpha-3 code
            // case-insensitively against the loaded countries and taking the first match; an
            // unknown code leaves the label empty.
            if (pUser.getCountryLabel() == null || pUser.getCountryLabel().isEmpty()) {
                List<Country> countries = ChatApplication.getInstance().getCountryManager().getCountries();
                if (countries != null && !countries.isEmpty()) {
                    if (pUser.getCountry() != null && !pUser.getCountry().isEmpty()) {
                        for (Country country : countries) {
                            if (country.getIsoApha3Code().equalsIgnoreCase(pUser.getCountry())) {
                                pUser.setCountryLabel(country.getLabel());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return pUser;
    }

    /**
     * Reconnects to the live chat with the coordinates already stored on the user rather than the
     * current location; with no user, null coordinates are passed.
     */
    private int connectToLive() {
        if (user != null) {
            return connectToLive(user.getLatitude(), user.getLongitude());
        } else {
            return connectToLive(null, null);
        }
    }

    /**
     * Attaches the session to the live chat using the current location. Any non-zero
     * live-connection code is reported as result 1, so callers cannot see the specific server
     * code.
     */
    private CallResult connectUser() {
        if (connectToLive(getLatitude(), getLongitude()) == 0) {
            return CallResult.success();
        }
        return CallResult.withResult(1);
    }

    /**
     * Copies into destination only the presence, tag, album and content fields of a freshly
     * fetched profile, leaving its identity, distance and settings untouched.
     */
    private void copyUserFields(User source, User destination) {
        // Mise a jour des champs
        destination.setConnected(source.getConnected());
        // Le commentaire n'est copié que si l'utilisateur est déconnecté
        if (Boolean.FALSE.equals(destination.getConnected())) {
            destination.setComment(source.getComment());
        }
        destination.setCttags(source.getCttags());
        destination.setWithImagesInAlbums(source.getWithImagesInAlbums());
        destination.setContent(source.getContent());
        destination.setAlbums(source.getAlbums());
    }

    /**
     * Orders dialogs by recency bucket: priority first, then now, several minutes, two hours,
     * today, yesterday, before yesterday, this week, this month, and finally all other values.
     * Each bucket is filled by inserting at the front, so within a bucket the input order is
     * reversed. For input [A(now), B(today), C(now)] the result is [C, A, B].
     */
    private ArrayList<Dialog> getDialogsOrderedByDateResIdOfLastMessageReceived(ArrayList<Dialog> pDialogs) {
        // Lists of zero or one element are returned as the same instance without sorting.
        if (pDialogs.size() <= 1) {
            return pDialogs;
        }
        ArrayList<Dialog> nowDialogs = null;
        ArrayList<Dialog> severalMinutesDialogs = null;
        ArrayList<Dialog> twoHoursDialogs = null;
        ArrayList<Dialog> todayDialogs = null;
        ArrayList<Dialog> yesterdayDialogs = null;
        ArrayList<Dialog> beforeYesterdayDialogs = null;
        ArrayList<Dialog> thisWeekDialogs = null;
        ArrayList<Dialog> thisMonthDialogs = null;
        ArrayList<Dialog> oldDialogs = null;
        ArrayList<Dialog> priorityDialogs = null;
        for (Dialog dialog : pDialogs) {
            // The priority flag wins over the date bucket, so a priority dialog from last month
            // still comes first.
            if (dialog.isLastMessageIsPriority()) {
                if (priorityDialogs == null) {
                    priorityDialogs = new ArrayList<>();
                }
                priorityDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageNow) {
                if (nowDialogs == null) {
                    nowDialogs = new ArrayList<>();
                }
                nowDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageSeveralMinutesAgo) {
                if (severalMinutesDialogs == null) {
                    severalMinutesDialogs = new ArrayList<>();
                }
                severalMinutesDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessage2HoursAgo) {
                if (twoHoursDialogs == null) {
                    twoHoursDialogs = new ArrayList<>();
                }
                twoHoursDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageToday) {
                if (todayDialogs == null) {
                    todayDialogs = new ArrayList<>();
                }
                todayDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageYesterday) {
                if (yesterdayDialogs == null) {
                    yesterdayDialogs = new ArrayList<>();
                }
                yesterdayDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageBeforeYesterday) {
                if (beforeYesterdayDialogs == null) {
                    beforeYesterdayDialogs = new ArrayList<>();
                }
                beforeYesterdayDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageThisWeek) {
                if (thisWeekDialogs == null) {
                    thisWeekDialogs = new ArrayList<>();
                }
                thisWeekDialogs.add(0, dialog);
            } else if (dialog.getDateResIdOfLastMessageReceived() == R.string.lastReceivedMessageThisMonth) {
                if (thisMonthDialogs == null) {
                    thisMonthDialogs = new ArrayList<>();
                }
                thisMonthDialogs.add(0, dialog);
            } else {
                if (oldDialogs == null) {
                    oldDialogs = new ArrayList<>();
                }
                oldDialogs.add(0, dialog);
            }
        }
        // Buckets are prepended from oldest to newest, so the last one inserted, the priority
        // bucket, ends up at the head.
        ArrayList<Dialog> dialogsOrdered = new ArrayList<>();
        if (oldDialogs != null) {
            dialogsOrdered.addAll(0, oldDialogs);
        }
        if (thisMonthDialogs != null) {
            dialogsOrdered.addAll(0, thisMonthDialogs);
        }
        if (thisWeekDialogs != null) {
            dialogsOrdered.addAll(0, thisWeekDialogs);
        }
        if (beforeYesterdayDialogs != null) {
            dialogsOrdered.addAll(0, beforeYesterdayDialogs);
        }
        if (yesterdayDialogs != null) {
            dialogsOrdered.addAll(0, yesterdayDialogs);
        }
        if (todayDialogs != null) {
            dialogsOrdered.addAll(0, todayDialogs);
        }
        if (twoHoursDialogs != null) {
            dialogsOrdered.addAll(0, twoHoursDialogs);
        }
        if (severalMinutesDialogs != null) {
            dialogsOrdered.addAll(0, severalMinutesDialogs);
        }
        if (nowDialogs != null) {
            dialogsOrdered.addAll(0, nowDialogs);
        }
        if (priorityDialogs != null) {
            dialogsOrdered.addAll(0, priorityDialogs);
        }
        return dialogsOrdered;
    }

    /**
     * Gathers dialogs with unread messages whose other user is connected, or any such dialog when
     * the configuration allows offline messages. Priority dialogs are put at the front and the
     * others appended, in whatever order the table's key set yields. Returns null rather than an
     * empty list when nothing matches.
     */
    private ArrayList<Dialog> getDialogsWithNewMessages() {
        ArrayList<Dialog> dialogsWithNewMessages = null;
        if (dialogs != null && !dialogs.isEmpty()) {
            for (String userId : dialogs.keySet()) {
                Dialog dialog = getDialog(userId);
                if (dialog.getNumberOfUnreadMessage(user) > 0) {
                    if ((configuration != null && configuration.isOfflineAllowed()) || dialog.getOtherUser().getConnected()) {
                        if (dialogsWithNewMessages == null) {
                            dialogsWithNewMessages = new ArrayList<>();
                        }
                        if (dialog.isLastMessageIsPriority()) {
                            dialogsWithNewMessages.add(0, dialog);
                        } else {
                            dialogsWithNewMessages.add(dialog);
                        }
                    }
                }
            }
        }
        return dialogsWithNewMessages;
    }

    /**
     * Downloads a JSON array of partner profiles on a new thread, for one configuration only. The
     * read goes through the Firebase Performance URL wrapper and is parsed with Gson into a list.
     * Any error is only logged, so partnerUsers then stays null and getRandomPartnerUser returns
     * null.
     */
    private void loadPartnerUsers() {
        // Only for this configuration
        if (configurationId.equalsIgnoreCase("tchatche-123MM-android")) {
            new Thread(() -> {
                try {
                    URL url = new URL("https://www.partners.example/prelprofiles.json");
                    try (InputStreamReader reader = new InputStreamReader(FirebasePerfUrlConnection.openStream(url), StandardCharsets.UTF_8)) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken subclass keeps the generic element type, which a
                        // plain class literal would lose, so Gson builds PartnerUser objects and
                        // not maps.
                        Type type = new TypeToken<List<PartnerUser>>() {
                        }.getType();
                        this.partnerUsers = gson.fromJson(reader, type);
                    }
                } catch (Exception e) {
                    Log.e("Partners", "Error while loading partner users" + e.toString());
                }
            }).start();
        }
    }

    /**
     * Lazily loads the subscription SKU details once; the public setter with a map argument can
     * replace them later.
     */
    private void setBillingSkusDetails() {
        if (billingSkusDetails == null) {
            billingSkusDetails = BillingUtils.getSubscriptionBillingSkusDetails();
        }
    }

    /**
     * Same country-label lookup as buildUser, but it needs no signed-in user and computes no
     * distance. It is used for contact and profile lists; a null user gives null.
     */
    private User updateCountryLabelUser(User user) {
        if (user == null) {
            return null;
        }
        if (TextUtils.isEmpty(user.getCountryLabel())) {
            List<Country> countries = ChatApplication.getInstance().getCountryManager().getCountries();
            if (countries != null && !countries.isEmpty()) {
                String countryCode = user.getCountry();
                if (!TextUtils.isEmpty(countryCode)) {
                    for (Country country : countries) {
                        if (country.getIsoApha3Code().equalsIgnoreCase(countryCode)) {
                            user.setCountryLabel(country.getLabel());
                            break;
                        }
                    }
                }
            }
        }
        return user;
    }

    /**
     * Records a follow (0) or block (1) with the server and in the local id lists. A block first
     * drops the user from the followed list, and a follow first lifts any block through
     * removeContact, which also tells the server when the other user is VIP. The profile id is
     * sent only for VIP users and the visitor id only when set; otherwise 0 is sent for each.
     */
    public void addContact(int contactType, User otherUser) {
        // 0 : suivi, 1 : bloqué
        switch (contactType) {
            case 1:
                if (isBuddy(otherUser)) {
                    synchronized (buddies) {
                        buddies.remove(otherUser.getPersistentId());
                    }
                }
                break;
            case 0:
                if (isBlocked(otherUser.getPersistentId())) {
                    removeContact(1, otherUser);
                }
                break;
        }
        int vipProfileId = 0;
        long visitorId = 0L;
        if (isVIPUser(otherUser)) {
            vipProfileId = otherUser.getProfileId();
        }
        if (otherUser.getVolatileId() != null) {
            visitorId = otherUser.getVolatileId();
        }
        ChatRequest request = new AddContact(configurationId, sessionIdentifier, contactType, vipProfileId, visitorId);
        request.synchronousSend();
        // The local lists change only when the server accepts. A block also deletes the
        // conversation locally and on the server, without notifying any handler.
        if (request.isCodeOk()) {
            switch (contactType) {
                case 1:
                    blockedUsers.add(otherUser.getPersistentId());
                    deleteDialog(otherUser, null);
                    break;
                case 0:
                    buddies.add(otherUser.getPersistentId());
                    break;
            }
        }
    }

    /**
     * Stores or replaces the conversation for a persistent id; updateDialogs relies on it both for
     * new dialogs and for putting back merged ones.
     */
    public void addDialog(String userId, Dialog dialog) {
        dialogs.put(userId, dialog);
    }

    /**
     * A null or empty token is rejected without a request. A failed request also yields false, and
     * otherwise the server's success flag is returned.
     */
    public boolean captchaValidation(String token) {
        if (!TextUtils.isEmpty(token)) {
            CaptchaValidation request = new CaptchaValidation(configurationId, token);
            request.postSynchronousSend();
            if (request.isCodeOk()) {
                return request.isSuccess();
            }
        }
        return false;
    }

    /**
     * Runs two checks in turn: the domain check is only sent when the DNS check passes, so an
     * address with no valid DNS costs one request and yields false.
     */
    public boolean checkDnsAndDomainEmailValid(String email) {
        CheckDnsForEmail requestDns = new CheckDnsForEmail(configurationId, email);
        requestDns.synchronousSend();
        if (requestDns.isDnsValid()) {
            IsEmailDomainValid requestDomain = new IsEmailDomainValid(configurationId, email);
            requestDomain.synchronousSend();
            return requestDomain.isDomainValid();
        }
        return false;
    }

    /**
     * Sends the registration synchronously and returns the request itself, so the caller reads the
     * error code and any created data from it; no session state is changed here.
     */
    public CreateProfile createProfile(String nickname, String password, String email, int sex, Date birthDate, String country, String department, boolean acceptOptin, int datingSex, int serviceType, int datingType, boolean fromSns) {
        CreateProfile request = new CreateProfile(configurationId, nickname, password, email, sex, birthDate, country, department, acceptOptin, datingSex, serviceType, datingType, fromSns);
        request.synchronousSend();
        return request;
    }

    /**
     * Declares an uploaded content item as the profile picture. Whatever content the reply carries
     * is put at the head of contentsUploaded, whatever the error code, and the list is created
     * first if needed.
     */
    public int declareContentToPictureProfile(Content imageProfile) {
        DeclareContentToPictureProfile request = new DeclareContentToPictureProfile(configurationId, sessionIdentifier, imageProfile);
        request.synchronousSend();
        if (contentsUploaded == null) {
            contentsUploaded = new ArrayList<>();
        }
        contentsUploaded.add(0, request.getContent());
        return request.getErrorCode();
    }

    /**
     * Deletes the signed-in profile on the server; the local user and session are left in place,
     * so callers handle sign-out.
     */
    public int deleteAccount() {
        ChatRequest request = new DeleteProfile(configurationId, sessionIdentifier);
        request.synchronousSend();
        return request.getErrorCode();
    }

    /**
     * Deletes a conversation only if one is stored for this user. It is removed from the table
     * first, the server deletion is sent without waiting, and the handler, if given, receives
     * NOTIFICATION_DIALOG_DELETED with the removed Dialog as payload.
     */
    public void deleteDialog(User user, Handler handler) {
        String userId = user.getPersistentId();
        if (userId != null && !userId.isEmpty()) {
            Dialog dialog = dialogs.get(userId);
            if (dialog != null) {
                synchronized (dialogs) {
                    dialogs.remove(userId);
                }
                ArrayList<String> userIds = new ArrayList<>();
                userIds.add(userId);
                DeleteDialog request = new DeleteDialog(configurationId, sessionIdentifier, userIds);
                request.asynchronousSend();
                if (handler != null) {
                    Message msg = new Message();
                    msg.what = Constants.NOTIFICATION_DIALOG_DELETED;
                    msg.obj = dialog;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * On success the local comment becomes an empty string, so screens showing the user see the
     * deletion without a reload.
     */
    public int deleteProfileComment() {
        ChatRequest request = new DeleteProfileComment(configurationId, sessionIdentifier);
        request.synchronousSend();
        int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            user.setComment("");
        }
        return errorCode;
    }

    /**
     * Only the server is asked to delete the picture; the local user's picture fields are not
     * touched here.
     */
    public int deleteProfilePicture() {
        ChatRequest request = new DeletePictureProfile(configurationId, sessionIdentifier);
        request.synchronousSend();
        return request.getErrorCode();
    }

    /**
     * Logs out on the server, then empties the conversation table and both contact id lists; the
     * user, session id and configuration fields keep their values.
     */
    public void destroy() {
        logout();
        dialogs.clear();
        buddies.clear();
        blockedUsers.clear();
    }

    /**
     * A null count in the reply is reported as 0, so callers cannot tell "no reminders" from a
     * reply without a count.
     */
    public int getActivationProfileReminderCount() {
        ActivationProfileReminderCount request = new ActivationProfileReminderCount(configurationId, sessionIdentifier);
        request.synchronousSend();
        return request.getCount() != null ? request.getCount() : 0;
    }

    public LinkedHashMap<String, BillingSkuDetails> getBillingSkusDetails() {
        return billingSkusDetails;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Fetches the configuration only once: when it is already held, 0 is returned with no request.
     * Otherwise the field is overwritten with the reply, which may be null on failure, and the
     * request's error code is returned.
     */
    public int getConfigurationApplication() {
        if (getConfiguration() == null) {
            GetConfiguration request = new GetConfiguration(configurationId);
            request.synchronousSend();
            configuration = request.getConfiguration();
            return request.getErrorCode();
        } else {
            return 0;
        }
    }

    /**
     * Runs the fetch when subscribed. Result 2 is returned whenever no configuration is held
     * afterwards, even if the error code was 0; otherwise the error code is returned, so 0 means a
     * configuration is available.
     */
    public Single<CallResult> getConfigurationApplicationSingle() {
        return Single.fromCallable(() -> {
            int errorCode = getConfigurationApplication();
            Configuration configuration = getConfiguration();
            if (configuration == null) {
                return CallResult.withResult(2);
            }
            return CallResult.withResult(errorCode);
        });
    }

    public String getConfigurationId() {
        return configurationId;
    }

    /**
     * Fetches followed (0) or blocked (1) users, fills in missing country labels and replaces the
     * matching local id list. A failed request or an empty reply returns null and leaves the local
     * list as it was.
     */
    public ArrayList<User> getContacts(int contactType) {
        ArrayList<User> contacts;
        GetContacts request = new GetContacts(configurationId, sessionIdentifier, contactType);
        request.synchronousSend();
        if (request.isCodeOk()) {
            contacts = request.getUsers();
            if (contacts != null && !contacts.isEmpty()) {
                for (int i = 0; i < contacts.size(); i++) {
                    User user = contacts.get(i);
                    if (user != null) {
                        user = updateCountryLabelUser(user);
                    }
                    contacts.set(i, user);
                }
            } else {
                contacts = null;
            }
        } else {
            contacts = null;
        }
        if (contacts != null) {
            if (contactType == 1) {
                if (!blockedUsers.isEmpty()) {
                    blockedUsers.clear();
                }
                for (User user : contacts) {
                    blockedUsers.add(user.getPersistentId());
                }
            } else if (contactType == 0) {
                if (!buddies.isEmpty()) {
                    buddies.clear();
                }
                for (User user : contacts) {
                    buddies.add(user.getPersistentId());
                }
            }
        }
        return contacts;
    }

    public List<Content> getContentsUploaded() {
        return contentsUploaded;
    }

    /**
     * Asks the server to geolocate the current position, or the caller's network when userLocation
     * is null. Returns a two-element array of country code then subdivision id, or null on any
     * error.
     */
    public String[] getCountryAndSubdivision() {
        Localization request = new Localization(configurationId, userLocation);
        request.synchronousSend();
        if (request.getErrorCode() == 0) {
            return new String[]{request.getCountryCode(), request.getSubdivisionId()};
        }
        return null;
    }

    public Dialog getCurrentDialog() {
        return currentDialog;
    }

    public ArrayList<Department> getDepartments() {
        return departments;
    }

    /**
     * Both returns the reply and caches it, so getDepartments later returns the list for the last
     * country asked.
     */
    public ArrayList<Department> getDepartmentsByCountryCode(String pCountryCode) {
        GetDepartments request = new GetDepartments(configurationId, pCountryCode);
        request.synchronousSend();
        departments = request.getDepartments();
        return departments;
    }

    /**
     * Never returns null: when no conversation is stored for the user, a new empty Dialog for that
     * user is built but not added to the table. A null user gives a Dialog whose other user is
     * null.
     */
    public Dialog getDialog(User user) {
        Dialog dialog = null;
        if (user != null) {
            dialog = getDialog(user.getPersistentId());
        }
        if (dialog == null) {
            dialog = new Dialog();
            dialog.setOtherUser(user);
        }
        return dialog;
    }

    public Hashtable<String, Dialog> getDialogs() {
        return dialogs;
    }

    /**
     * Counts conversations in which at least one message has been sent and whose other user is
     * connected, or any such conversation when offline messaging is allowed.
     */
    public int getDialogsCounter() {
        int countDialogs = 0;
        if (dialogs != null && !dialogs.isEmpty()) {
            for (String userId : dialogs.keySet()) {
                Dialog dialog = getDialog(userId);
                if (dialog != null && dialog.getOtherUser() != null && dialog.isAtLeastOneMessageSent(user)) {
                    if ((configuration != null && configuration.isOfflineAllowed()) || dialog.getOtherUser().getConnected()) {
                        countDialogs++;
                    }
                }
            }
        }
        return countDialogs;
    }

    /**
     * Keeps the dialogs with new messages that SelectorDialog accepts, adds their unread counts
     * into nbNewMessagesFiltered, and returns them ordered by recency bucket. Returns null when
     * none pass, in which case the counter stays 0. Read getNbNewMessagesFiltered only after this
     * call.
     */
    public ArrayList<Dialog> getDialogsFilteredWithNewMessages() {
        ArrayList<Dialog> dialogsWithNewMessages = getDialogsWithNewMessages();
        ArrayList<Dialog> dialogsFiltered = null;
        nbNewMessagesFiltered = 0;
        if (dialogsWithNewMessages != null && !dialogsWithNewMessages.isEmpty()) {
            SelectorDialog selector = new SelectorDialog();
            for (Dialog dialog : dialogsWithNewMessages) {
                if (selector.accept(dialog)) {
                    if (dialogsFiltered == null) {
                        dialogsFiltered = new ArrayList<>();
                    }
                    dialogsFiltered.add(dialog);
                }
            }
            if (dialogsFiltered != null && !dialogsFiltered.isEmpty()) {
                for (Dialog dialog : dialogsFiltered) {
                    nbNewMessagesFiltered += dialog.getNumberOfUnreadMessage(user);
                }
                dialogsFiltered = getDialogsOrderedByDateResIdOfLastMessageReceived(dialogsFiltered);
                return dialogsFiltered;
            }
        }
        return null;
    }

    /**
     * Lists conversations with at least one sent message, unread ones before read ones. In each
     * group connected users are inserted at the front and offline users appended, the latter only
     * when offline messaging is allowed. Returns null for an empty table, but an empty list when
     * nothing qualifies.
     */
    public ArrayList<Dialog> getDialogsInProgressOrderedByNewMessages() {
        ArrayList<Dialog> dialogs = null;
        ArrayList<Dialog> dialogsWithUnreadMessages = null;
        ArrayList<Dialog> dialogsWithoutUnreadMessages = null;
        if (!this.dialogs.isEmpty()) {
            dialogs = new ArrayList<>();
            dialogsWithUnreadMessages = new ArrayList<>();
            dialogsWithoutUnreadMessages = new ArrayList<>();
            for (String userId : this.dialogs.keySet()) {
                Dialog dialog = getDialog(userId);
                if (dialog.isAtLeastOneMessageSent(user)) {
                    if (dialog.getNumberOfUnreadMessage(user) > 0) {
                        if (dialog.getOtherUser().getConnected()) {
                            dialogsWithUnreadMessages.add(0, dialog);
                        } else if (configuration != null && configuration.isOfflineAllowed()) {
                            dialogsWithUnreadMessages.add(dialog);
                        }
                    } else {
                        if (dialog.getOtherUser().getConnected()) {
                            dialogsWithoutUnreadMessages.add(0, dialog);
                        } else if (configuration != null && configuration.isOfflineAllowed()) {
                            dialogsWithoutUnreadMessages.add(dialog);
                        }
                    }
                }
            }
        }
        if (dialogs != null) {
            dialogs.addAll(0, dialogsWithUnreadMessages);
            dialogs.addAll(dialogsWithoutUnreadMessages);
        }
        return dialogs;
    }

    /**
     * Asks for the last real-time notification state of each subscription SKU. Only a VIP user
     * with a positive profile id is checked, and null is returned for anyone else, for no SKUs, or
     * on failure.
     */
    public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
        List<String> skus = BillingUtils.getSubscriptionSkus();
        if (skus != null && !skus.isEmpty()) {
            if (isVIPUser()) {
                String[] skuArray = new String[skus.size()];
                skuArray = skus.toArray(skuArray);
                GetLastRTDNProductsState request = new GetLastRTDNProductsState(
                        configurationId,
                        user.getProfileId(),
                        skuArray
                );
                request.synchronousSend();
                if (request.isCodeOk()) {
                    return request.getLastRTDNProductsState();
                }
            }
        }
        return null;
    }

    /**
     * Connected profiles are inserted at the front and the others appended. Connected ones
     * therefore come out in reverse server order, so [A on, B off, C on] becomes [C, A, B]. Null
     * is returned on failure or for an empty reply.
     */
    public ArrayList<User> getLastRegisteredProfiles(int gender) {
        GetLastRegisteredProfiles request = new GetLastRegisteredProfiles(configurationId, sessionIdentifier, gender);
        request.synchronousSend();
        if (request.isCodeOk()) {
            ArrayList<User> profiles = request.getUsers();
            if (profiles != null && !profiles.isEmpty()) {
                ArrayList<User> profilesOrdered = new ArrayList<>();
                for (User user : profiles) {
                    if (user.getConnected() != null && user.getConnected()) {
                        profilesOrdered.add(0, updateCountryLabelUser(user));
                    } else {
                        profilesOrdered.add(updateCountryLabelUser(user));
                    }
                }
                return profilesOrdered;
            }
        }
        return null;
    }

    /**
     * Coordinates are sent to the server as decimal strings built with Double.toString, or null
     * when no location has been read.
     */
    public String getLatitude() {
        return userLocation != null ? Double.toString(userLocation.getLatitude()) : null;
    }

    public String getLongitude() {
        return userLocation != null ? Double.toString(userLocation.getLongitude()) : null;
    }

    /**
     * Only a VIP user is queried; everyone else gets 0 without a request.
     */
    public int getMyProfileState() {
        if (isVIPUser()) {
            GetProfileState request = new GetProfileState(configurationId, sessionIdentifier, user.getProfileId());
            request.synchronousSend();
            return request.getState();
        }
        return 0;
    }

    public int getNbNewFollowers() {
        return nbNewFollowers;
    }

    public int getNbNewMessagesFiltered() {
        return nbNewMessagesFiltered;
    }

    /**
     * Needs the configuration to be loaded, since offline permission is read from it; the flag
     * sent is true when offline messages are not allowed. Without network the Ignored result is
     * returned and nothing is sent.
     */
    public ChatResult<ArrayList<Dialog>> getNewMessages() {
        if (ConnectivityUtils.isConnectedAndAvailable(null)) {
            GetMessages request = new GetMessages(configurationId, sessionIdentifier, !configuration.isOfflineAllowed());
            request.synchronousSend();
            return request.getResult();
        }
        return Ignored.instance;
    }

    /**
     * Without a session id the Ignored result is returned instead of sending a request that cannot
     * be authenticated.
     */
    public ChatResult<Integer> getNewMessagesCounter() {
        if (!TextUtils.isEmpty(sessionIdentifier)) {
            GetNewMessagesCounter request = new GetNewMessagesCounter(configurationId, sessionIdentifier);
            request.synchronousSend();
            return request.getResult();
        }
        return Ignored.instance;
    }

    /**
     * Requires a signed-in user and a positive profile id; otherwise null is returned without a
     * request.
     */
    public ArrayList<CategoryTag> getProfileAllCategoriesAndTagsWithSelectedValue(int profileId) {
        if (user != null && profileId > 0) {
            GetProfileAllCategoriesAndTagsWithSelectedValue request = new GetProfileAllCategoriesAndTagsWithSelectedValue(configurationId, sessionIdentifier, profileId);
            request.synchronousSend();
            return request.getCtags();
        }
        return null;
    }

    /**
     * Looks up the pseudo and password tied to an email and returns them only when the request
     * succeeds.
     */
    public UserIdentifiers getProfileIdentifiers(String email) {
        GetProfileIdentifiers request = new GetProfileIdentifiers(configurationId, email);
        request.synchronousSend();
        if (request.isCodeOk()) {
            return new UserIdentifiers(request.getPseudo(), request.getPassword());
        }
        return null;
    }

    /**
     * Ids of zero or less return null without a request. A fetched profile goes through buildUser,
     * so it gains a distance and a country label relative to the signed-in user.
     */
    public User getProfileInformations(int vipId) {
        if (vipId <= 0) {
            return null;
        }
        GetProfile request = new GetProfile(configurationId, sessionIdentifier, vipId, false, false, false);
        request.synchronousSend();
        User profile = request.getUser();
        if (profile != null) {
            profile = buildUser(profile);
        }
        return profile;
    }

    /**
     * Profiles whose persistent id yields a positive profile id are refreshed from the server
     * first, then given distance and country label. Other users, such as visitors, only get the
     * local distance and label. An empty persistent id returns null.
     */
    public User getProfileInformationsWithDistance(User pUser) {
        if (TextUtils.isEmpty(pUser.getPersistentId())) {
            return null;
        }
        int vipId = UserUtils.getProfileId(pUser.getPersistentId());
        if (vipId > 0) {
            pUser = getProfileInformations(pUser);
            pUser = buildUser(pUser);
        } else {
            pUser = buildUser(pUser);
        }
        return pUser;
    }

    /**
     * Loads a page of search results. Page 0 uses sort "F" and clears the held list. Later pages
     * use sort "N" with the last held profile's connection date, formatted for HTTP, as cursor.
     * Returns -100 when the held list already exceeds the criteria maximum; otherwise returns the
     * request's error code.
     */
    public int getProfiles(int page, CriteriaUser criteria) {
        String sort;
        if (page == 0) {
            sort = "F";
        } else {
            sort = "N";
        }
        String lastLoginDateToString = null;
        if (sort.equalsIgnoreCase("N")) {
            Date lastLoginDate = null;
            if (profilesByCriteria != null && !profilesByCriteria.isEmpty()) {
                lastLoginDate = profilesByCriteria.get(profilesByCriteria.size() - 1).getConnectionDate();
            }
            if (lastLoginDate != null) {
                lastLoginDateToString = Constants.HTTP_TIME_FORMATER.format(lastLoginDate);
            }
        }
        GetProfiles request = new GetProfiles(configurationId, sessionIdentifier, user.getPersistentId(), page, sort, lastLoginDateToString, criteria);
        request.synchronousSend();
        int errorCode = request.getErrorCode();
        if (page == 0) {
            if (profilesByCriteria != null && !profilesByCriteria.isEmpty()) {
                profilesByCriteria.clear();
            }
        }
        if (errorCode == 0) {
            ArrayList<User> innerProfilesByCriteria = request.getUsers();
            // This size check runs against the list held before the new page, and when it trips
            // the new page is discarded.
            if (profilesByCriteria != null && profilesByCriteria.size() > criteria.getMax()) {
                return -100;
            } else {
                if (innerProfilesByCriteria != null && !innerProfilesByCriteria.isEmpty()) {
                    for (int i = 0; i < innerProfilesByCriteria.size(); i++) {
                        User user = innerProfilesByCriteria.get(i);
                        if (user != null) {
                            user = updateCountryLabelUser(user);
                        }
                        innerProfilesByCriteria.set(i, user);
                    }
                    // The held list is replaced by the new page rather than extended, so after a
                    // call it holds only the latest page, and an empty page sets it to null.
                    profilesByCriteria = innerProfilesByCriteria;
                } else {
                    profilesByCriteria = null;
                }
            }
        }
        return request.getErrorCode();
    }

    public ArrayList<User> getProfilesByCriteria() {
        return profilesByCriteria;
    }

    /**
     * Returns -1 for any request error, which keeps error codes apart from a valid count of zero.
     */
    public int getProfilesCount(CriteriaUser pCriteria) {
        GetProfilesCount request = new GetProfilesCount(configurationId, sessionIdentifier, user.getPersistentId(), pCriteria);
        request.synchronousSend();
        if (request.getErrorCode() != 0) {
            return -1;
        }
        return request.getCount();
    }

    /**
     * Picks one partner profile uniformly at random, or null while the background download has not
     * filled the list.
     */
    public PartnerUser getRandomPartnerUser() {
        Random random = new Random();
        if (partnerUsers != null && !partnerUsers.isEmpty()) {
            return partnerUsers.get(random.nextInt(partnerUsers.size()));
        } else {
            return null;
        }
    }

    public List<ReasonReportAbuse> getReasonsRA() {
        GetReasonsReportAbuse request = new GetReasonsReportAbuse(configurationId, MobileUtils.getLanguage());
        request.synchronousSend();
        if (request.getErrorCode() == 0) {
            return request.getReasons();
        }
        return null;
    }

    /**
     * Returns the server's name and redirect URL, in that order, only when the check succeeds and
     * connection is refused; null means allowed, and also covers a failed request.
     */
    public String[] getUrlRedirectIfNotAllowed() {
        IsAllowedToConnect request = new IsAllowedToConnect(configurationId, MobileUtils.getMobileIdentifier(), userLocation);
        request.postSynchronousSend();
        if (request.isCodeOk()) {
            if (!request.isAllowed()) {
                return new String[]{request.getName(), request.getUrl()};
            }
        }
        return null;
    }

    public User getUser() {
        return user;
    }

    public User getUserToLive(String persistentId) {
        GetUserToLive request = new GetUserToLive(configurationId, sessionIdentifier, persistentId);
        request.synchronousSend();
        return request.getUser();
    }

    public ArrayList<User> getWomanFollowers() {
        GetWomanFollowers request = new GetWomanFollowers(configurationId, sessionIdentifier);
        request.synchronousSend();
        if (request.isCodeOk()) {
            ArrayList<User> womanFollowers = request.getUsers();
            if (womanFollowers != null && !womanFollowers.isEmpty()) {
                ArrayList<User> womanFollowersOrdered = new ArrayList<>();
                for (User user : womanFollowers) {
                    if (user.getConnected() != null && user.getConnected()) {
                        womanFollowersOrdered.add(0, updateCountryLabelUser(user));
                    } else {
                        womanFollowersOrdered.add(updateCountryLabelUser(user));
                    }
                }
                return womanFollowersOrdered;
            }
        }
        return null;
    }

    /**
     * Checks the GUID against the pseudo saved at the last login; with no saved pseudo, or on a
     * failed request, it returns false.
     */
    public boolean guidMatchPseudo(String pGuid) {
        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        String pseudo = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        if (!TextUtils.isEmpty(pseudo)) {
            UserGuidMatchPseudo request = new UserGuidMatchPseudo(configurationId, pGuid, pseudo);
            request.synchronousSend();
            if (request.isCodeOk()) {
                return request.isMatch();
            }
        }
        return false;
    }

    /**
     * The advantage offer counts as available when the application defines a non-empty
     * subscription id string resource for it.
     */
    public boolean isAdvantageAvailableOnApp() {
        return !TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
    }

    /**
     * All three single-advantage SKUs must be present in the billing map and marked subscribed;
     * the extra SKU checked in isAtLeastOneAdvantageSubscribed is not part of this test.
     */
    public boolean isAllSimpleAdvantagesSubscribed() {
        return isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID)) &&
                isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID)) &&
                isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
    }

    /**
     * True only for one fixed configuration id, compared case-insensitively.
     */
    public boolean isAppOnlyForMan() {
        return configurationId.equalsIgnoreCase("cybermen-123MM-android");
    }

    public boolean isAtLeastOneAdvantageSubscribed() {
        return isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) ||
                isAtLeastOneSimpleAdvantageSubscribed();
    }

    public boolean isAtLeastOneSimpleAdvantageSubscribed() {
        return isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID)) ||
                isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID)) ||
                isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
    }

    public boolean isBlocked(String pGuid) {
        return blockedUsers.contains(pGuid);
    }

    public boolean isBuddy(String pGuid) {
        return buddies.contains(pGuid);
    }

    public IsContentUploadAuthorized isContentUploadAuthorized() {
        IsContentUploadAuthorized request = new IsContentUploadAuthorized(configurationId, sessionIdentifier);
        request.synchronousSend();
        return request;
    }

    public boolean isIPAddressOrMobileIdBlocked() {
        return isIPAddressOrMobileIdBlocked(null);
    }

    public boolean isNewMsgInCurrentDialog() {
        return newMsgInCurrentDialog;
    }

    public boolean isProfilePictureCensored() {
        GetPicureProfileCensored request = new GetPicureProfileCensored(configurationId, sessionIdentifier);
        request.synchronousSend();
        return request.getCensored();
    }

    /**
     * A SKU missing from the billing map, or a map not yet loaded, counts as not subscribed.
     */
    public boolean isSubscribed(String sku) {
        if (billingSkusDetails != null && billingSkusDetails.containsKey(sku)) {
            return Objects.requireNonNull(billingSkusDetails.get(sku)).isSubscribed();
        }
        return false;
    }

    /**
     * Identifies a moderation account by a fixed nickname prefix; the comparison is
     * case-sensitive.
     */
    public boolean isSurvUser(User pUser) {
        return pUser != null && !TextUtils.isEmpty(pUser.getNickname()) && pUser.getNickname().startsWith("Equipe Surveillance");
    }

    public boolean isUserFromSns() {
        return userFromSns;
    }

    /**
     * All four conditions must hold: media code 105, a non-empty pass pseudo, and no profile id,
     * so any user with a profile id is never treated as a bot.
     */
    public boolean isVIPBot(User pUser) {
        if (pUser != null && pUser.getMedia() != null
                && pUser.getMedia() == 105
                && !TextUtils.isEmpty(pUser.getTchatchePassPseudo())
                && pUser.getProfileId() == null) {
            return true;
        }
        return false;
    }

    /**
     * A null or non-positive profile id means a visitor or an unregistered user.
     */
    public boolean isVIPUser(User pUser) {
        return pUser != null && pUser.getProfileId() != null && pUser.getProfileId() > 0;
    }

    /**
     * Resolves the numeric profile id from the GUID, plus the nickname when one is given, then
     * logs in with that id. When the lookup fails, its error code is returned and no login is
     * tried.
     */
    public int login(String pGuid, UserIdentifiers userIdentifiers) {
        String nickname = null;
        if (userIdentifiers != null && !TextUtils.isEmpty(userIdentifiers.getNickname())) {
            nickname = userIdentifiers.getNickname();
        }
        GetProfileId getProfileId = new GetProfileId(configurationId, pGuid, nickname);
        getProfileId.synchronousSend();
        if (getProfileId.isCodeOk()) {
            return login(getProfileId.getUserId().intValue());
        }
        return getProfileId.getErrorCode();
    }

    /**
     * Notifies the server only when a session exists; the session id and user fields are not
     * cleared here.
     */
    public void logout() {
        if (!TextUtils.isEmpty(sessionIdentifier)) {
            ChatRequest request = new LogoutProfile(configurationId, sessionIdentifier);
            request.synchronousSend();
        }
    }

    /**
     * Non-positive ids are ignored, and valid ones are sent without waiting for the reply.
     */
    public void markMessageAsRead(long messageId) {
        if (messageId <= 0) {
            return;
        }

        new MarkMessageAsRead(configurationId, sessionIdentifier, messageId).asynchronousSend();
    }

    /**
     * Updates the local album first, then sends the move. The server's content type is the local
     * type plus one, so local type 0 is sent as 1.
     */
    public void moveContentAlbum(Content content, int albumStatus) {
        user.moveContentAlbum(content, albumStatus);
        int contentType = content.getType() + 1;
        MoveContentAlbum request = new MoveContentAlbum(configurationId, sessionIdentifier, user.getProfileId(), content.getDatabaseId(), albumStatus, contentType);
        request.synchronousSend();
    }

    /**
     * Logs in again with the saved pseudo and password, using result 1 when either is missing,
     * then reattaches to the live chat. Any result other than 0 or 2096 destroys the session,
     * shuts down the picture loader and finishes the activity.
     */
    public int reconnectUser(Activity pActivity, PictureLoader pPicturesLoader) {
        int resultReconnect;
        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        String pseudo = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        String password = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");
        if (!TextUtils.isEmpty(pseudo) && !TextUtils.isEmpty(password)) {
            resultReconnect = login(pseudo, password);
        } else {
            resultReconnect = 1;
        }
        if (resultReconnect == 0) {
            resultReconnect = connectToLive();
        }
        if (resultReconnect != 0 && resultReconnect != 2096) {
            destroy();
            if (pPicturesLoader != null) {
                pPicturesLoader.shutdown();
            }
            pActivity.finish();
        }
        return resultReconnect;
    }

    /**
     * Replaces the stored position with what the location manager now reports; later requests read
     * this value.
     */
    public void refreshLocation(LocationManager pLocationManager) {
        userLocation = UserLocation.getLocation(pLocationManager);
    }

    public void removeContact(int contactType, User otherUser) {
        removeContact(contactType, otherUser, null, 0);
    }

    /**
     * The server deletion is sent without waiting, and the content is removed from the local
     * albums at once.
     */
    public void removeContentAlbum(Content content) {
        DeleteContentAlbum request = new DeleteContentAlbum(configurationId, sessionIdentifier, content.getDatabaseId());
        request.asynchronousSend();
        user.removeContentAlbum(content);
    }

    /**
     * Only VIP users register push tokens. A non-empty token is saved in the preferences and sent;
     * an empty or null one clears the preference and sends null.
     */
    public void sendFCMRegistrationTokenToServer(String pFCMRegistrationToken) {
        if (isVIPUser()) {
            AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
            if (!TextUtils.isEmpty(pFCMRegistrationToken)) {
                appPreferences.setStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID", pFCMRegistrationToken);
            } else {
                appPreferences.clearPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID");
            }
            NpdsDeleteOrRegisterUser request = new NpdsDeleteOrRegisterUser(configurationId, sessionIdentifier, TextUtils.isEmpty(pFCMRegistrationToken) ? null : pFCMRegistrationToken);
            request.synchronousSend();
        }
    }

    public int sendIdentifiant(int mode, String email) {
        ChatRequest request = new SendIdentifiantByMail(mode, configurationId, email);
        request.synchronousSend();
        return request.getErrorCode();
    }

    /**
     * Sends a support mail with device details, adding the signed-in user's persistent id when
     * known; visitors and signed-out callers send none.
     */
    public int sendMailHotline(String senderMail,
                                String destMail,
                                String subject,
                                String message,
                                String appName,
                                String appVersion,
                                String deviceId,
                                String deviceResolution,
                                String deviceDensity,
                                String osVersion,
                                String deviceModel,
                                String connectionType) {
        String userGuid = null;
        if (user != null && !TextUtils.isEmpty(user.getPersistentId())) {
            userGuid = user.getPersistentId();
        }
        SendMailHotline request = new SendMailHotline(configurationId, sessionIdentifier, userGuid, senderMail, destMail, subject, message, appName, appVersion, deviceId, deviceResolution, deviceDensity, osVersion, deviceModel, connectionType);
        request.synchronousSend();
        return request.getErrorCode();
    }

    /**
     * Sends to the other user of the open conversation, passing the id of its last message, or 0
     * when it has none. The reply goes to the handler asynchronously.
     */
    public void sendMessage(Handler handler, String messageText, Content content) {
        if (currentDialog != null && currentDialog.getOtherUser() != null) {
            User otherUser = currentDialog.getOtherUser();
            if (otherUser != null) {
                long lastMessageId = 0;
                List<com.m123.chat.android.library.bean.Message> messages = currentDialog.getMessages();
                if (messages != null && !messages.isEmpty()) {
                    com.m123.chat.android.library.bean.Message lastMessage = messages.get(messages.size() - 1);
                    if (lastMessage != null && lastMessage.getId() != null) {
                        lastMessageId = lastMessage.getId();
                    }
                }
                // Priorite du message : 0 standard, 1 si abonne PP ou TM
                int priority = 0;

                // Both subscriptions are looked up in the billing map, so a SKU that was never
                // loaded is treated as not subscribed.
                boolean isSubscribedPP = isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
                boolean isSubscribedTM = isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));

                if (isSubscribedPP || isSubscribedTM) {
                    priority = 1;
                }
                SendMessage request = new SendMessage(configurationId, handler, sessionIdentifier, otherUser.getVolatileId(), otherUser.getPersistentId(), messageText, lastMessageId, content, otherUser.getNickname(), (short) priority);
                request.asynchronousSend();
            }
        }
    }

    /**
     * Sends a plain text message to a user by volatile id with no content and priority 0. The
     * sender's nickname and persistent id come from the signed-in user. The last-message id is
     * taken from the stored conversation only when it is positive.
     */
    public void sendMessage(Handler handler, String message, User pUser) {
        if (pUser != null) {
            Dialog dialog = getDialog(pUser.getPersistentId());
            long lastMessageId = 0;
            if (dialog != null) {
                List<com.m123.chat.android.library.bean.Message> messages = dialog.getMessages();
                if (messages != null && !messages.isEmpty()) {
                    com.m123.chat.android.library.bean.Message lastMessage = messages.get(messages.size() - 1);
                    if (lastMessage != null && lastMessage.getId() != null && lastMessage.getId() > 0) {
                        lastMessageId = lastMessage.getId();
                    }
                }
            }
            SendMessage request = new SendMessage(
                    configurationId,
                    handler,
                    sessionIdentifier,
                    pUser.getVolatileId().longValue(),
                    null,
                    message,
                    lastMessageId,
                    null,
                    user.getNickname(),
                    (short) 0,
                    user.getPersistentId());
            request.asynchronousSend();
        }
    }

    /**
     * Sends the abuse report without waiting, then blocks the user locally. The conversation is
     * dropped only from the local table, with no server deletion and no handler notification.
     */
    public void sendReportAbuse(User pUser, ReasonReportAbuse pReasonRA) {
        String userId = pUser.getPersistentId();
        ReportAbuse request = new ReportAbuse(configurationId, sessionIdentifier, user.getPersistentId(), userId, pReasonRA.getId());
        request.asynchronousSend();
        // Une fois le report-abuse envoyé on supprime l'utilisateur bannis en local et on supprime son chat.
        if (isVIPUser()) {
            // Followed lists exist only between VIP users, so the local follow entry is removed
            // only when both sides are VIP.
            if (isVIPUser(pUser)) {
                if (isBuddy(userId)) {
                    buddies.remove(userId);
                }
            }
        }
        if (!isBlocked(userId)) {
            blockedUsers.add(userId);
        }
        Dialog dialog = getDialog(userId);
        if (dialog != null) {
            dialogs.remove(userId);
        }
    }

    /**
     * Sends the advertising tracking token as a POST; the reply is not checked.
     */
    public void setAdTracking(String token) {
        SetAdsTracking request = new SetAdsTracking(configurationId, token);
        request.postSynchronousSend();
    }

    public void setContentsUploaded(List<Content> contentsUploaded) {
        this.contentsUploaded = contentsUploaded;
    }

    public void setCurrentDialog(Dialog currentDialog) {
        this.currentDialog = currentDialog;
    }

    public void setNbNewFollowers(int pNbNewFollowers) {
        nbNewFollowers = pNbNewFollowers;
    }

    /**
     * Only a VIP user's purchase token is recorded, tied to its profile id and product id.
     */
    public void setRTDNPurchaseToken(String purchaseToken, String productId) {
        if (isVIPUser()) {
            SetRTDNPurchaseToken request = new SetRTDNPurchaseToken(configurationId, sessionIdentifier, user.getProfileId(), purchaseToken, productId);
            request.synchronousSend();
        }
    }

    /**
     * Lets callers inject a session id, for example one restored from elsewhere; no request is
     * made.
     */
    public void setSessionIdentifier(String pSessionIdentifier) {
        sessionIdentifier = pSessionIdentifier;
    }

    public void setUserFromSns(boolean pUserFromSns) {
        userFromSns = pUserFromSns;
    }

    /**
     * Connexion asynchrone avec GUID ou identifiants
     *
     * @param userIdentifiers - identifiants
     * @param guid            - user GUID
     * @return CallResult
     */
    public Single<CallResult> signInUser(UserIdentifiers userIdentifiers, String guid) {
        // Deferred: nothing runs until subscription. A non-empty GUID selects the GUID login,
        // otherwise nickname and password are used; a successful login then attaches to the live
        // chat. Any exception is turned into an empty result rather than an error signal.
        return Single.fromCallable(() -> {
            try {
                int resultError;
                if (!TextUtils.isEmpty(guid)) {
                    resultError = login(guid, userIdentifiers);
                } else {
                    resultError = login(userIdentifiers.getNickname(), userIdentifiers.getPassword());
                }
                if (resultError == 0) {
                    return connectUser();
                }
                return CallResult.withResult(resultError);
            } catch (Exception e) {
                return CallResult.empty();
            }
        });
    }

    /**
     * Always loads the configuration first and passes a failed result through unchanged. With a
     * GUID, the saved pseudo is sent along for the GUID login. Otherwise the steps are: auto-login
     * disabled gives 4002, a saved visitor flag leads to a visitor connection, saved credentials
     * lead to a normal sign-in, and anything else gives an empty result.
     */
    public Single<CallResult> signInUser(AppPreferences appPreferences, boolean autoLogin, String guid) {
        if (!TextUtils.isEmpty(guid)) {
            return getConfigurationApplicationSingle().flatMap(callResult -> {
                if (callResult.isSuccess()) {
                    String pseudo = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                    UserIdentifiers userIdentifiers = new UserIdentifiers(pseudo, null);

                    return signInUser(userIdentifiers, guid);
                }
                return Single.just(callResult);
            });
        }
        return getConfigurationApplicationSingle().flatMap(callResult -> {
            if (callResult.isSuccess()) {
                // Connexion automatique desactive
                if (autoLogin) {
                    if (!appPreferences.getBooleanPrefs("PREFERENCES_AUTO_LOGIN")) {
                        return Single.just(CallResult.withResult(4002));
                    }
                }
                // VISITEUR
                if (appPreferences.getBooleanPrefs("PREFS_FREE_ACCESS_LASTLOGIN")) {
                    return visitorConnectToLive(appPreferences);
                }
                // Connexion normale
                String pseudo = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                String password = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");

                if (!TextUtils.isEmpty(pseudo) && !TextUtils.isEmpty(password)) {
                    UserIdentifiers userIdentifiers = new UserIdentifiers(pseudo, password);
                    return signInUser(userIdentifiers, null);
                } else {
                    // Pas de pseudo
                    return Single.just(CallResult.empty());
                }
            }
            return Single.just(callResult);
        });
    }

    /**
     * Merges server dialogs into the table, then recomputes every stored dialog's recency bucket
     * and the unread total. The open conversation's unread count is left out of the total and
     * reported through newMsgInCurrentDialog instead. For A with 2 unread and open B with 3, it
     * returns 2 and sets the flag to true.
     */
    public int updateDialogs(List<Dialog> dialogsToUpdate) {
        if (dialogsToUpdate != null && !dialogsToUpdate.isEmpty()) {
            for (Dialog dialogToUpdate : dialogsToUpdate) {
                // buildUser fills in distance and country label before the merge; dialogs without
                // another user are skipped.
                User userToUpdate = buildUser(dialogToUpdate.getOtherUser());
                if (userToUpdate != null) {
                    Dialog dialog = getDialog(userToUpdate.getPersistentId());
                    if (dialog == null) {
                        dialogToUpdate.setOtherUser(userToUpdate);
                        dialogToUpdate.setMessagesReadStatus();
                        addDialog(userToUpdate.getPersistentId(), dialogToUpdate);
                    } else {
                        List<com.m123.chat.android.library.bean.Message> messages = dialogToUpdate.getMessages();
                        // Messages are matched with equals: unknown ones are appended, and known
                        // ones only take the incoming read state.
                        for (com.m123.chat.android.library.bean.Message message : messages) {
                            if (!dialog.getMessages().contains(message)) {
                                dialog.getMessages().add(message);
                            } else {
                                int index = dialog.getMessages().indexOf(message);
                                if (index >= 0) {
                                    dialog.getMessages().get(index).setPropertyMessageStateRead(message.getPropertyMessageStateRead());
                                    dialog.getMessages().get(index).setIsRead(message.getIsRead());
                                }
                            }
                        }
                        // Read status is recomputed after the merge so unread counts reflect the
                        // appended messages.
                        dialog.setMessagesReadStatus();
                        addDialog(userToUpdate.getPersistentId(), dialog);
                    }
                }
            }
        }
        int newMessages = 0;
        if (dialogs != null && !dialogs.isEmpty()) {
            for (String userId : dialogs.keySet()) {
                Dialog dialog = getDialog(userId);
                if (dialog != null) {
                    dialog.updateDateResIdOfLastMessageReceived();
                    User otherUser = dialog.getOtherUser();
                    if (otherUser != null) {
                        // Disconnected users count only when offline messaging is allowed;
                        // otherwise their conversations add nothing and leave the current-dialog
                        // flag unchanged.
                        if ((configuration != null && configuration.isOfflineAllowed()) || otherUser.getConnected()) {
                            if (currentDialog == null || currentDialog.getOtherUser() == null || !currentDialog.getOtherUser().getPersistentId().equals(otherUser.getPersistentId())) {
                                newMessages += dialog.getNumberOfUnreadMessage(user);
                            }
                            if (currentDialog != null && currentDialog.getOtherUser() != null && currentDialog.getOtherUser().getPersistentId().equals(otherUser.getPersistentId())) {
                                newMsgInCurrentDialog = dialog.getNumberOfUnreadMessage(user) > 0;
                            }
                        }
                    }
                }
            }
        }
        return Math.max(newMessages, 0);
    }

    /**
     * Sex -1 and the null fields tell UpdateProfile to change only the comment; the local comment
     * changes only after the server accepts.
     */
    public int updateProfileComment(String comment) {
        // Commentaire entré par l'utilisateur !!!
        ChatRequest request = new UpdateProfile(configurationId, sessionIdentifier, -1, null, null, null, null, comment, null);
        request.synchronousSend();
        int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            user.setComment(comment);
        }
        return errorCode;
    }

    /**
     * Sends only the given values: sex -1 and null arguments are left unchanged. On success the
     * local user is updated to match, and the age is recomputed from a new birth date. The country
     * and department labels are stored only locally and are not sent.
     */
    public int updateProfileInformations(int sex, Date birthdate, String countryCode, String departmentCode, String password, String country, String department, Boolean optIn) {
        ChatRequest request = new UpdateProfile(configurationId, sessionIdentifier, sex, birthdate, countryCode, departmentCode, password, null, optIn);
        request.synchronousSend();
        int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            if (sex > -1) {
                user.setSex(sex);
            }
            if (birthdate != null) {
                user.setBirthDate(birthdate);
                user.setAge(UserUtils.calculateAge(birthdate));
            }
            if (countryCode != null) {
                user.setCountry(countryCode);
            }
            if (country != null) {
                user.setCountryLabel(country);
            }
            if (departmentCode != null) {
                user.setDepartment(departmentCode);
            }
            if (department != null) {
                user.setDepartmentLabel(department);
            }
            if (optIn != null) {
                user.setOptIn(optIn);
            }
        }
        return errorCode;
    }

    /**
     * On success the local dating information is replaced with a new object holding only partner
     * sex and type, so any other fields it held are dropped.
     */
    public int updateProfilePersonalInformations(int typeService, int typePartner, int sexPartner, int weight, int height) {
        ChatRequest request = new UpdateProfilePersonalInformations(configurationId, sessionIdentifier, isVIPUser(), typeService, typePartner, sexPartner, weight, height);
        request.synchronousSend();
        int errorCode = request.getErrorCode();
        if (errorCode == 0) {
            user.setServiceType(typeService);
            DatingInformations datingInformations = new DatingInformations();
            datingInformations.setSex(sexPartner);
            datingInformations.setType(typePartner);
            user.setDatingInformations(datingInformations);
            user.setHeight(height);
            user.setWeight(weight);
        }
        return errorCode;
    }

    public void updateProfileTags(Integer[] activatedTags, Integer[] nonActivatedTags) {
        UpdateProfileTags request = new UpdateProfileTags(configurationId, sessionIdentifier, activatedTags, nonActivatedTags);
        request.synchronousSend();
    }

    /**
     * Only SKUs already in the billing map are updated, so unknown SKUs are ignored silently.
     */
    public void updateSubscribed(String sku, boolean isSubscribed) {
        if (billingSkusDetails != null && billingSkusDetails.containsKey(sku)) {
            Objects.requireNonNull(billingSkusDetails.get(sku)).setSubscribed(isSubscribed);
        }
    }

    /**
     * Coordinates are sent as "latitude;longitude", so 48.5 and 2.25 give "48.5;2.25". The local
     * user's coordinates are not changed.
     */
    public void updateUserGPSCoordinate(double latitude, double longitude) {
        String gpsCoordinates = latitude + ";" + longitude;
        UpdateGPSCoordinatesToLive request = new UpdateGPSCoordinatesToLive(configurationId, sessionIdentifier, gpsCoordinates);
        request.synchronousSend();
    }

    /**
     * contentsUploaded is cleared before uploading, so a previous upload's list is never left in
     * place; afterwards it holds whatever the request returned.
     */
    public int uploadAlbumImage(Bitmap albumImage, int albumStatus, int contentType) {
        contentsUploaded = null;
        UploadContent request = new UploadContent(configurationId, sessionIdentifier, user.getProfileId(), albumStatus, contentType);
        request.uploadContent(albumImage);
        contentsUploaded = request.getContents();
        return request.getErrorCode();
    }

    public int uploadProfilePicture(Bitmap profileImage) {
        contentsUploaded = null;
        UploadContent request = new UploadContent(configurationId, sessionIdentifier);
        request.uploadContent(profileImage);
        contentsUploaded = request.getContents();
        return request.getErrorCode();
    }

    /**
     * The sound upload uses a separate constructor and send method from the image uploads, but
     * follows the same reset-then-store order for contentsUploaded.
     */
    public int uploadSound(String fileName, File file) {
        contentsUploaded = null;
        UploadContent request = new UploadContent(configurationId, sessionIdentifier, 2);
        request.uploadSoundContent(fileName, file);
        contentsUploaded = request.getContents();
        return request.getErrorCode();
    }

    /**
     * Connects a visitor without an account, sending the current coordinates when known and the
     * device identifier. The user and session id are replaced by the reply whatever its error
     * code, and the session id is saved in the preferences.
     */
    public int visitorConnectToLive(String login, int sex, Date birthdate, String countryCode, String departmentCode) {
        String longitude = null;
        String latitude = null;
        if (userLocation != null && userLocation.getLongitude() != null) {
            longitude = Double.toString(userLocation.getLongitude());
        }
        if (userLocation != null && userLocation.getLatitude() != null) {
            latitude = Double.toString(userLocation.getLatitude());
        }
        VisitorConnectToLive connect = new VisitorConnectToLive(configurationId, login, sex, birthdate, countryCode, departmentCode, latitude, longitude, MobileUtils.getMobileIdentifier());
        connect.synchronousSend();
        user = connect.getUser();
        sessionIdentifier = connect.getSessionIdentifier();
        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        appPreferences.setStringPrefs("PREFERENCES_SESSION_ID", sessionIdentifier);
        return connect.getErrorCode();
    }

    /**
     * Following applies only between VIP users, so a visitor on either side is never a buddy even
     * if its id is in the list.
     */
    public boolean isBuddy(User pUser) {
        return isVIPUser() && isVIPUser(pUser) && buddies.contains(pUser.getPersistentId());
    }

    /**
     * A failed request counts as not blocked; a null mobile id is passed on to the request
     * unchanged.
     */
    public boolean isIPAddressOrMobileIdBlocked(String mobileId) {
        IsIPAddressOrMobileIdBlocked request = new IsIPAddressOrMobileIdBlocked(configurationId, mobileId);
        request.synchronousSend();
        if (request.isCodeOk()) {
            return request.isBlocked();
        }
        return false;
    }

    public boolean isVIPUser() {
        return isVIPUser(user);
    }

    /**
     * Removes the user from the local follow (0) or block (1) list when it has a persistent id.
     * The handler, if any, receives messageCode with the user as payload even when the user is
     * null. The server is told only for VIP users, with a profile id derived from the persistent
     * id, without waiting.
     */
    public void removeContact(int contactType, User otherUser, Handler handler, int messageCode) {
        if (otherUser != null && !TextUtils.isEmpty(otherUser.getPersistentId())) {
            // 0 : suivi, 1 : bloqué
            switch (contactType) {
                case 1:
                    if (!blockedUsers.isEmpty()) {
                        synchronized (blockedUsers) {
                            blockedUsers.remove(otherUser.getPersistentId());
                        }
                    }
                    break;
                case 0:
                    if (!buddies.isEmpty()) {
                        synchronized (buddies) {
                            buddies.remove(otherUser.getPersistentId());
                        }
                    }
                    break;
            }
        }
        if (handler != null) {
            Message msg = new Message();
            msg.what = messageCode;
            msg.obj = otherUser;
            handler.sendMessage(msg);
        }
        if (otherUser != null && otherUser.isVip()) {
            DeleteContact request = new DeleteContact(configurationId, sessionIdentifier, contactType, UserUtils.getProfileId(otherUser.getPersistentId()));
            request.asynchronousSend();
        }
    }

    public void setBillingSkusDetails(LinkedHashMap<String, BillingSkuDetails> billingSkusDetails) {
        this.billingSkusDetails = billingSkusDetails;
    }

    /**
     * Given coordinates are copied onto the user before the request, and the volatile id from the
     * reply is stored afterwards. The user must be set by a prior sign-in because it is written
     * without a check.
     */
    public int connectToLive(String latitude, String longitude) {
        if (latitude != null && user != null) {
            user.setLatitude(latitude);
        }
        if (longitude != null && user != null) {
            user.setLongitude(longitude);
        }

        ConnectToLive connect = new ConnectToLive(configurationId, sessionIdentifier, latitude, longitude, MobileUtils.getMobileIdentifier());
        connect.synchronousSend();
        user.setVolatileId(connect.getVolatileId());
        return connect.getErrorCode();
    }

    /**
     * Refreshes a VIP user's presence, tags, albums and content from the server into the given
     * object. When the signed-in user equals the fetched profile, the same fields are copied into
     * it too. Non-VIP or null users are returned unchanged without a request.
     */
    public User getProfileInformations(User currentUser) {
        if (currentUser != null && isVIPUser(currentUser)) {
            GetProfile request = new GetProfile(configurationId, sessionIdentifier, currentUser.getProfileId(), true, true, false);
            request.synchronousSend();
            User profile = request.getUser();
            if (profile != null) {
                copyUserFields(profile, currentUser);
                if (user != null && user.equals(profile)) {
                    copyUserFields(profile, user);
                }
            }
        }
        return currentUser;
    }

    public Dialog getDialog(String userId) {
        return dialogs.get(userId);
    }

    /**
     * On success the pseudo and password are saved and auto-login is turned on, which is what
     * reconnectUser and the preference-based sign-in read later.
     */
    public int login(String pPseudo, String pPassword) {
        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        LoginProfile loginProfile = new LoginProfile(configurationId, pPseudo, pPassword);
        int resultError = login(loginProfile);
        if (resultError == 0) {
            // Sauvegarde des identifiants
            appPreferences.setStringPrefs("PREFERENCES_LOGIN", pPseudo);
            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", pPassword);
            appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
        }
        return resultError;
    }

    /**
     * Reuses the previous session id from the preferences only to log that session out, then
     * connects a visitor with the saved visitor details. Any non-zero code is reported as result
     * 1.
     */
    private Single<CallResult> visitorConnectToLive(AppPreferences appPreferences) {
        sessionIdentifier = appPreferences.getStringPrefs("PREFERENCES_SESSION_ID");
        if (!TextUtils.isEmpty(sessionIdentifier)) {
            logout();
        }
        String pseudo = appPreferences.getStringPrefs("PREFS_FREE_ACCESS_LOGIN");
        int sex = appPreferences.getIntPrefs("PREFS_FREE_ACCESS_GENDER");
        String birthdateString = appPreferences.getStringPrefs("PREFS_FREE_ACCESS_BIRTHDATE");
        Date birthdate = null;
        try {
            // Strict parsing rejects impossible values such as month 13. A parse failure leaves
            // the birth date null and the connection is tried anyway.
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            formatter.setLenient(false);
            birthdate = formatter.parse(birthdateString);
        } catch (ParseException e) {

        }
        String countryCode = appPreferences.getStringPrefs("PREFS_FREE_ACCESS_COUNTRY");
        String departmentCode = appPreferences.getStringPrefs("PREFS_FREE_ACCESS_DPT");
        int resultError = visitorConnectToLive(pseudo, sex, birthdate, countryCode, departmentCode);
        if (resultError == 0) {
            return Single.just(CallResult.success());
        }
        return Single.just(CallResult.withResult(1));
    }

    private int login(int pUserId) {
        return login(new LoginProfile(configurationId, pUserId));
    }

    /**
     * Sends the login and copies its reply into the session: user, followed and blocked ids,
     * follower count and session id. This happens whatever the error code, so a failed login also
     * overwrites them. buildUser here measures against the previously signed-in user, if any.
     */
    private int login(LoginProfile pLoginProfile) {
        pLoginProfile.synchronousSend();
        this.user = buildUser(pLoginProfile.getUser());
        ArrayList<User> buddies = pLoginProfile.getBuddyList();
        // Both id lists are cleared before refilling, so entries from an earlier session never
        // survive a new login.
        this.buddies.clear();
        if (buddies != null && !buddies.isEmpty()) {
            for (User user : buddies) {
                this.buddies.add(user.getPersistentId());
            }
        }
        ArrayList<User> blocked = pLoginProfile.getBlackList();
        blockedUsers.clear();
        if (blocked != null && !blocked.isEmpty()) {
            for (User user : blocked) {
                this.blockedUsers.add(user.getPersistentId());
            }
        }
        nbNewFollowers = pLoginProfile.getNbNewFollowers();
        this.sessionIdentifier = pLoginProfile.getSessionIdentifier();
        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        appPreferences.setStringPrefs("PREFERENCES_SESSION_ID", sessionIdentifier);
        return pLoginProfile.getErrorCode();
    }
}
