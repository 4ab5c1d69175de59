// Stand-in for the real chat server, which can't be had here. This file holds the in-memory state
// (members, sessions, messages, contents, recorded mails and reports) and the small built-in
// reference data (configuration, countries, departments, abuse reasons, tag catalogue).
package chatserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.*;

/**
 * Keeps an in-memory model of members, sessions, contents and messages, plus fixed reference
 * tables, and hands out ids from private counters. newMember indexes each member by volatile id
 * and persistent id. A registered member also gets the next profile id, a persistent id of
 * VIP_PART plus that number, and an entry by profile id. A visitor gets profile id 0 and a
 * persistent id of "V" plus its volatile id, for example "V1000" for the first one. newMessage
 * numbers a message by counting the earlier messages between the same two members in either
 * direction. The public synchronized accessors return copies of the stored lists, while the
 * package-private helpers take no lock of their own.
 */
public final class State {

    public static final String CONFIGURATION_ID = "tchatche-123MM-android";
    public static final String VIP_PART = "TchatchePass";
    /** Profile states as the client reads them (UserUtils.isActivated / isNonActivated). */
    public static final int STATE_ACTIVATED = 8, STATE_NOT_ACTIVATED = 0x108;

    // ------------------------------------------------------------------ model

    /** A registered profile (profileId > 0) or a visitor (profileId 0). */
    public static final class Member {
        public final int profileId;
        public final long volatileId;
        public final String persistentId, guid;
        public String nickname, password, email;          // password is stored lowercased
        public int sex;
        public LocalDate birthDate;
        public String country, department;
        public boolean optIn;
        public int serviceType = 3, datingSex = 3, datingType = 3, weight, height;
        public String comment;
        public int state = STATE_NOT_ACTIVATED, activationReminderCount;
        public boolean deleted, censored, suspended;
        public Content picture;
        public boolean pictureCensored;
        public final Set<Integer> tags = new TreeSet<>();
        public final Map<String, Long> buddies = new LinkedHashMap<>();   // persistentId -> tick
        public final Set<String> blacklist = new LinkedHashSet<>();
        public long followersSeenTick;
        public final Map<String, Long> dialogHiddenUpTo = new HashMap<>(); // other pid -> message id
        public Double latitude, longitude;
        public String mobileId, npdsChannelId;
        public LocalDateTime registrationDate = LocalDateTime.now(), connectionDate;
        public final Map<String, Integer> rtdnStates = new LinkedHashMap<>();   // sku -> state
        public final Map<String, String> purchaseTokens = new LinkedHashMap<>(); // sku -> token

        Member(int profileId, long volatileId, String persistentId) {
            this.profileId = profileId;
            this.volatileId = volatileId;
            this.persistentId = persistentId;
            this.guid = UUID.randomUUID().toString();
        }

        public boolean registered() { return profileId > 0; }

        public int age() { return birthDate == null ? 0 : Period.between(birthDate, LocalDate.now()).getYears(); }
    }

    public static final class Session {
        public final String id;
        public final Member member;
        public boolean live;
        final Set<String> searchSeen = new HashSet<>();

        Session(String id, Member member) { this.id = id; this.member = member; }
    }

    public static final class Content {
        public final int databaseId;
        public final String id, base, owner, mimeType;
        public final int type;              // 0 picture, 1 video, 2 sound
        public final byte[] bytes;
        public int albumStatus;             // 0 none (picture or dialog), 1 private, 2 public

        Content(int databaseId, String id, String base, String owner, int type, byte[] bytes, String mimeType, int albumStatus) {
            this.databaseId = databaseId;
            this.id = id;
            this.base = base;
            this.owner = owner;
            this.type = type;
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.albumStatus = albumStatus;
        }
    }

    public static final class Message {
        public final long id;
        public final String from, to, text;
        public final LocalDateTime date = LocalDateTime.now();
        public final int indexInDialog;
        public final boolean auto;
        public final short priority;
        public final Content content;
        public final long originalMessageId;
        public boolean read;

        Message(long id, String from, String to, String text, int index, boolean auto, short priority,
                Content content, long originalMessageId) {
            this.id = id; this.from = from; this.to = to; this.text = text; this.indexInDialog = index;
            this.auto = auto; this.priority = priority; this.content = content;
            this.originalMessageId = originalMessageId;
        }
    }

    public record HotlineMail(String path, String senderPersistentId, Map<String, String> fields) {}
    public record AbuseReport(String reporter, String reported, int reasonId) {}
    public record SentMail(String to, String kind, String body) {}

    // ------------------------------------------------------------------ reference data

    record Department(String id, String label, double lat, double lon) {}
    record Country(String iso3, String labelFr, String labelEn, List<Department> departments) {}
    record Tag(int id, String label) {}
    record CategoryTag(int id, int type, String label, int max, String prompt, List<Tag> tags) {}

    static final List<Country> COUNTRIES = List.of(
            new Country("FRA", "France", "France", List.of(
                    new Department("75", "Paris", 48.8566, 2.3522),
                    new Department("13", "Bouches-du-Rhône", 43.2965, 5.3698),
                    new Department("33", "Gironde", 44.8378, -0.5792),
                    new Department("59", "Nord", 50.6292, 3.0573),
                    new Department("69", "Rhône", 45.7640, 4.8357))),
            new Country("BEL", "Belgique", "Belgium", List.of(
                    new Department("BRU", "Bruxelles", 50.8503, 4.3517),
                    new Department("VAN", "Anvers", 51.2194, 4.4025))),
            new Country("CHE", "Suisse", "Switzerland", List.of(
                    new Department("GE", "Genève", 46.2044, 6.1432),
                    new Department("VD", "Vaud", 46.5197, 6.6323))),
            new Country("CAN", "Canada", "Canada", List.of(
                    new Department("QC", "Québec", 46.8139, -71.2080),
                    new Department("ON", "Ontario", 43.6532, -79.3832))));

    record Reason(int id, String labelFr, String labelEn) {}
    static final List<Reason> REASONS = List.of(new Reason(1, "Spam", "Spam"), new Reason(2, "Insultes", "Insults"),
            new Reason(3, "Contenu choquant", "Offensive content"), new Reason(4, "Utilisateur mineur", "Underage user"));

    static final Map<Integer, String> CATEGORY_TYPES = Map.of(1, "A propos de moi", 2, "Style de vie", 3, "Personnalité");

    /** Ids avoid the client's synthetic ones (97/98/99/101/102..., 1011, 1021, 97xx-99xx). */
    static final List<CategoryTag> CATEGORY_TAGS = List.of(
            new CategoryTag(11, 1, "Yeux", 1, "Couleur de vos yeux ?",
                    List.of(new Tag(1101, "Bleus"), new Tag(1102, "Verts"), new Tag(1103, "Marron"))),
            new CategoryTag(12, 1, "Cheveux", 1, "Couleur de vos cheveux ?",
                    List.of(new Tag(1201, "Bruns"), new Tag(1202, "Blonds"), new Tag(1203, "Roux"))),
            new CategoryTag(21, 2, "Loisirs", 3, "Vos loisirs ?",
                    List.of(new Tag(2101, "Sport"), new Tag(2102, "Cinéma"), new Tag(2103, "Musique"), new Tag(2104, "Voyages"))),
            new CategoryTag(22, 2, "Tabac", 1, "Fumez-vous ?",
                    List.of(new Tag(2201, "Non-fumeur"), new Tag(2202, "Fumeur"))),
            new CategoryTag(31, 3, "Caractère", 2, "Votre caractère ?",
                    List.of(new Tag(3101, "Drôle"), new Tag(3102, "Calme"), new Tag(3103, "Curieux"))));

    // Configuration of CONFIGURATION_ID (public so a test can flip it).
    public boolean allowOffline = true, allowBanner, allowIT, allowNative, allowRewarded, adTrackingNotifOnly;
    public int connectionTimeOut = 140;
    public String lastVersionName = "1.0";
    public boolean lastVersionOptional = true;
    public final List<String> blacklistedEmailDomains = new ArrayList<>(List.of("yopmail.com", "mailinator.com"));
    public String redirectName = "Chat", redirectUrl = "https://example.com/chat";
    public final Set<String> bannedMobileIds = new HashSet<>(), blockedIps = new HashSet<>();
    public int albumMaxContents = 10;
    /** Interstitial or rewarded ad schedule, space-separated as SaxConfigurationHandler reads it; null sends none. */
    public String itOrRFormat, itAndRTimerInSec, itAndRTimerInNbActions;

    // ------------------------------------------------------------------ state

    final Map<Integer, Member> byProfileId = new LinkedHashMap<>();
    final Map<Long, Member> byVolatileId = new LinkedHashMap<>();
    final Map<String, Member> byPersistentId = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Integer, Content> contents = new LinkedHashMap<>();
    final List<HotlineMail> hotlineMails = new ArrayList<>();
    final List<AbuseReport> abuseReports = new ArrayList<>();
    final List<SentMail> sentMails = new ArrayList<>();
    final List<String> adTrackingLines = new ArrayList<>();
    private int nextProfileId = 1, nextDatabaseId = 1;
    private long nextVolatileId = 1000, nextMessageId = 1, tick;

    long tick() { return ++tick; }

    Member newMember(boolean registered) {
        long vid = nextVolatileId++;
        int pid = registered ? nextProfileId++ : 0;
        Member m = new Member(pid, vid, registered ? VIP_PART + pid : "V" + vid);
        if (registered) byProfileId.put(pid, m);
        byVolatileId.put(vid, m);
        byPersistentId.put(m.persistentId, m);
        return m;
    }

    Session newSession(Member m) {
        Session s = new Session(UUID.randomUUID().toString().replace("-", ""), m);
        sessions.put(s.id, s);
        return s;
    }

    Content newContent(Member owner, int type, byte[] bytes, String mime, int albumStatus) {
        int db = nextDatabaseId++;
        Content c = new Content(db, "c" + db, owner.persistentId, owner.persistentId, type, bytes, mime, albumStatus);
        contents.put(c.databaseId, c);
        return c;
    }

    Message newMessage(Member from, Member to, String text, boolean auto, short priority, Content content, long original) {
        int index = (int) messages.stream().filter(x -> pair(x, from, to)).count();
        Message m = new Message(nextMessageId++, from.persistentId, to.persistentId, text, index, auto, priority, content, original);
        messages.add(m);
        return m;
    }

    static boolean pair(Message x, Member a, Member b) {
        return (x.from.equals(a.persistentId) && x.to.equals(b.persistentId))
                || (x.from.equals(b.persistentId) && x.to.equals(a.persistentId));
    }

    boolean connected(Member m) {
        return !m.deleted && sessions.values().stream().anyMatch(s -> s.member == m && s.live);
    }

    Member findRegistered(String pseudo) {
        if (pseudo == null) return null;
        return byProfileId.values().stream().filter(m -> pseudo.equalsIgnoreCase(m.nickname)).findFirst().orElse(null);
    }

    Member findByEmail(String email) {
        if (email == null) return null;
        return byProfileId.values().stream().filter(m -> !m.deleted && email.equalsIgnoreCase(m.email)).findFirst().orElse(null);
    }

    static Country country(String iso3) {
        return COUNTRIES.stream().filter(c -> c.iso3().equalsIgnoreCase(String.valueOf(iso3))).findFirst().orElse(null);
    }

    static String departmentLabel(String iso3, String id) {
        Country c = country(iso3);
        if (c == null || id == null) return id;
        return c.departments().stream().filter(d -> d.id().equalsIgnoreCase(id)).map(Department::label).findFirst().orElse(id);
    }

    // ------------------------------------------------------------------ accessors for tests

    /** A registered profile by pseudo (case-insensitive), deleted ones included; null if none. */
    public synchronized Member user(String pseudo) { return findRegistered(pseudo); }

    public synchronized List<Message> messages() { return new ArrayList<>(messages); }

    /** Every stored content: profile pictures, album pictures, dialog sounds. */
    public synchronized List<Content> contents() { return new ArrayList<>(contents.values()); }

    public synchronized List<HotlineMail> hotlineMails() { return new ArrayList<>(hotlineMails); }

    public synchronized List<AbuseReport> abuseReports() { return new ArrayList<>(abuseReports); }

    /** Mails sent by sendnickname and profile/resetpwd. */
    public synchronized List<SentMail> sentMails() { return new ArrayList<>(sentMails); }

    /** A message from one registered profile to another, as if the first had sent it. */
    public synchronized Message message(String fromPseudo, String toPseudo, String text) {
        return newMessage(findRegistered(fromPseudo), findRegistered(toPseudo), text, false, (short) 0, null, 0);
    }

    /** What the e-mail confirmation link would do: the profile state becomes 8 (activated). */
    public synchronized void activate(String pseudo) {
        Member m = findRegistered(pseudo);
        if (m != null) { m.state = STATE_ACTIVATED; m.activationReminderCount = 0; }
    }
}
