// Stand-in for the real chat server, which can't be had here. It answers every request path of the
// client's http/ request classes with XML computed from the in-memory State, in the shape the
// client's SAX handlers (http/saxHandler/) read. JDK only (com.sun.net.httpserver).
package chatserver;

import chatserver.State.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class ChatServer {

    // Error codes (client Constants.HTTP_RESPONSE_CODE_*).
    static final int FAILURE = 1, UPLOAD_ALREADY_EXIST = 142, SESSION_INVALID = 1001, AGE_NOT_ALLOWED = 2001,
            BIRTHDATE_INVALID = 2002, LOGIN_ALREADY_EXIST = 2003, EMAIL_INVALID = 2004, EMAIL_ALREADY_EXIST = 2005,
            PASSWORD_INVALID = 2007, SEX_INVALID = 2008, LOGIN_INVALID = 2011, PASSWORD_MISMATCH = 2013,
            BIRTHDATE_INVALID_2 = 2014, AGE_NOT_ALLOWED_2 = 2015, EMAIL_UNKNOWN = 2016, COMMENT_INVALID = 2017,
            ACCOUNT_UNKNOWN = 2033, ACCOUNT_DELETING = 2035, PROFILE_DELETED = 2095, PROFILE_CENSORED = 2096,
            PROFILE_SUSPENDED = 2098, USER_NOT_CONNECTED = 3001, SENDER_INHIBED = 3908, UPLOAD_MAX_MEDIA = 4004;

    static final String PSEUDO = "^[a-zA-Z0-9]{3,15}$", PASSWORD = "^\\w{6,25}$",
            EMAIL = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";
    /** Dates need a '+' offset: the client cuts the text at the first '+' (or '-') and ignores it. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final State state = new State();

    private ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on localhost:port (0 picks a free port, see {@link #port()}). */
    public static ChatServer start(int port) {
        try {
            return new ChatServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public State state() { return state; }

    public static void main(String[] args) throws InterruptedException {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Chat server stand-in on http://localhost:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ transport

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code) { super(null, null, false, false); this.code = code; }
    }

    static final class Req {
        final String path, base, ip;
        final Map<String, List<String>> args = new LinkedHashMap<>();
        byte[] file;
        String fileName, fileType;

        Req(String path, String base, String ip) { this.path = path; this.base = base; this.ip = ip; }

        void add(String k, String v) { args.computeIfAbsent(k, x -> new ArrayList<>()).add(v); }
        String arg(String k) { List<String> v = args.get(k); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> all(String k) { return args.getOrDefault(k, List.of()); }
        boolean has(String k) { return arg(k) != null && !arg(k).isEmpty(); }
        boolean bool(String k) { return Boolean.parseBoolean(arg(k)); }
        long num(String k, long def) {
            try { return has(k) ? Long.parseLong(arg(k).trim()) : def; } catch (NumberFormatException e) { return def; }
        }
        int i(String k, int def) { return (int) num(k, def); }
        Double dbl(String k) {
            try { return has(k) ? Double.valueOf(arg(k).trim()) : null; } catch (NumberFormatException e) { return null; }
        }
    }

    /** Builds the reply; strings are URL-encoded (the client URL-decodes them), other values raw. */
    static final class X {
        final StringBuilder sb = new StringBuilder();
        X open(String t) { sb.append('<').append(t).append('>'); return this; }
        X close(String t) { sb.append("</").append(t).append('>'); return this; }
        X raw(String t, Object v) { if (v != null) { open(t); sb.append(v); close(t); } return this; }
        X str(String t, String v) { return v == null ? this : raw(t, URLEncoder.encode(v, StandardCharsets.UTF_8)); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Req r = parse(ex);
            if (r.path.equals("content")) { serveContent(ex, r); return; }
            X x = new X();
            int code = 0;
            boolean known = true;
            synchronized (state) {
                try {
                    known = route(r, x);
                } catch (Fail f) {
                    code = f.code;
                    x = new X();
                }
            }
            if (!known) { reply(ex, 404, "text/plain", ("unknown path " + r.path).getBytes()); return; }
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>" + code + "</errorCode>"
                    + x.sb + "</response>";
            reply(ex, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private Req parse(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Req r = new Req(path, base, ex.getRemoteAddress().getAddress().getHostAddress());
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "").toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r, new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
            if (m.find()) multipart(r, body, m.group(1));
        }
        return r;
    }

    private static void form(Req r, String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** Text parts become arguments; the part named "file" (or any part with a filename) is the upload. */
    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = header(headers, "name"), fileName = header(headers, "filename");
            if ("file".equals(name) || fileName != null) {
                r.file = data;
                r.fileName = fileName;
                Matcher ct = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
                r.fileType = ct.find() ? ct.group(1).trim() : null;
            } else if (name != null) {
                r.add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String header(String headers, String attr) {
        Matcher m = Pattern.compile("(?i)[; ]" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void serveContent(HttpExchange ex, Req r) throws IOException {
        Content c;
        synchronized (state) {
            c = state.contents.values().stream().filter(x -> x.id.equals(r.arg("id"))).findFirst().orElse(null);
        }
        if (c == null || c.bytes == null) reply(ex, 404, "text/plain", "no such content".getBytes());
        else reply(ex, 200, c.mimeType, c.bytes);
    }

    // ------------------------------------------------------------------ routing

    private boolean route(Req r, X x) {
        switch (r.path) {
            // reference data and checks
            case "configuration/get" -> configuration(r, x);
            case "localization" -> localization(r, x);
            case "country/list" -> State.COUNTRIES.forEach(c -> x.open("countries").str("iso3166_alpha3Code", c.iso3())
                    .str("label", french(r) ? c.labelFr() : c.labelEn()).close("countries"));
            case "country/departments" -> {
                Country c = State.country(r.arg("country"));
                if (c != null) c.departments().forEach(d -> x.open("departments").str("identifier", d.id())
                        .str("label", d.label()).close("departments"));
            }
            case "ra/reasons" -> State.REASONS.forEach(c -> x.open("reasons").raw("id", c.id())
                    .str("label", french(r) ? c.labelFr() : c.labelEn()).close("reasons"));
            case "isallowedtoconnect" -> {
                boolean allowed = !state.bannedMobileIds.contains(r.arg("mobileId")) && !state.blockedIps.contains(r.ip);
                x.raw("allowed", allowed);
                if (!allowed) x.str("name", state.redirectName).str("url", state.redirectUrl);
            }
            case "isipaddressblocked" -> x.raw("blocked", state.blockedIps.contains(r.ip));
            case "isBannedMobileId" -> x.raw("banned", state.bannedMobileIds.contains(r.arg("mobileId")));
            case "captcha/tokenverification" -> x.raw("success", r.has("token") && !r.arg("token").isBlank());
            case "checkdnsforemail" -> x.raw("valid", domain(r.arg("email")) != null
                    && domain(r.arg("email")).matches("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$"));
            case "isemaildomainvalid" -> x.raw("valid", domain(r.arg("email")) != null
                    && state.blacklistedEmailDomains.stream().noneMatch(d -> d.equalsIgnoreCase(domain(r.arg("email")))));
            case "adtracking" -> { if (r.has("trackingInformation")) state.adTrackingLines.add(r.arg("trackingInformation")); }
            // accounts
            case "profile/create" -> create(r, x, false);
            case "profile/create/facebook" -> create(r, x, true);
            case "login" -> login(r, x);
            case "logout" -> state.sessions.remove(session(r, false).id);
            case "profile/delete" -> {
                Member me = session(r, false).member;
                me.deleted = true;
                state.sessions.values().removeIf(s -> s.member == me);
            }
            case "profile/get/state" -> {
                session(r, false);
                Member m = state.byProfileId.get(r.i("profileId", 0));
                x.raw("state", m == null ? 0 : m.state);
            }
            case "activationremindercount" -> {
                Member me = session(r, false).member;
                if (me.registered() && me.state != State.STATE_ACTIVATED) me.activationReminderCount++;
                x.raw("count", me.state == State.STATE_ACTIVATED ? 0 : me.activationReminderCount);
            }
            case "sendnickname" -> {
                Member m = byEmail(r);
                state.sentMails.add(new SentMail(m.email, "nickname", m.nickname));
            }
            case "profile/resetpwd" -> {
                Member m = byEmail(r);
                state.sentMails.add(new SentMail(m.email, "password", m.password));
            }
            case "profile/id" -> {
                Member m = byGuid(r.arg("userGuid"));
                if (m == null || (r.has("pseudo") && !r.arg("pseudo").equalsIgnoreCase(m.nickname))) throw new Fail(ACCOUNT_UNKNOWN);
                x.raw("userId", m.profileId);
            }
            case "npds/guidmatchpseudo" -> {
                Member m = byGuid(r.arg("guid"));
                x.raw("match", m != null && m.nickname.equalsIgnoreCase(String.valueOf(r.arg("pseudo"))));
            }
            // live
            case "live/connect" -> {
                Session s = session(r, false);
                s.live = true;
                locate(s.member, r.dbl("latitude"), r.dbl("longitude"));
                if (r.has("mobileId")) s.member.mobileId = r.arg("mobileId");
                s.member.connectionDate = LocalDateTime.now();
                x.raw("volatileId", s.member.volatileId);
            }
            case "visitor/live/connect" -> visitorConnect(r, x);
            case "live/get" -> {
                Member me = session(r, true).member;
                Member m = state.byPersistentId.get(String.valueOf(r.arg("persistendIdentification")));
                if (m != null && !m.deleted) { x.open("user"); user(x, m, me, true, r); x.close("user"); }
            }
            case "live/update" -> {
                Member me = session(r, true).member;
                String[] gps = Objects.toString(r.arg("gpsCoordinates"), "").split(";");
                if (gps.length == 2) {
                    try {
                        double lat = Double.parseDouble(gps[0].trim()), lon = Double.parseDouble(gps[1].trim());
                        if (lat == 0 && lon == 0) me.latitude = me.longitude = null;
                        else locate(me, lat, lon);
                    } catch (NumberFormatException ignored) { }
                }
            }
            // profiles
            case "profile/get" -> profile(r, x);
            case "profiles" -> {
                Session s = session(r, true);
                users(x, search(s, r, true), s.member, r);
            }
            case "profiles/count" -> { Session s = session(r, true); x.raw("count", search(s, r, false).size()); }
            case "profiles/lastregistered" -> {
                Member me = session(r, true).member;
                int gender = r.i("gender", -1);
                users(x, state.byProfileId.values().stream()
                        .filter(m -> visible(m, me) && (gender < 0 || m.sex == gender))
                        .sorted(Comparator.comparingInt((Member m) -> m.profileId).reversed()).limit(20).toList(), me, r);
            }
            case "profiles/womanfollowers" -> {
                Member me = session(r, true).member;
                users(x, followers(me).stream().filter(m -> m.sex == 1).toList(), me, r);
            }
            // profile edits
            case "profile/update" -> update(r, session(r, true).member);
            case "visitor/live/update" -> update(r, session(r, true).member);
            case "profile/description/delete" -> session(r, true).member.comment = null;
            case "profile/tags/allTagsAndCategoriesWithValue" -> {
                Member me = session(r, false).member;
                int type = r.i("categoryTypeId", 0);
                for (State.CategoryTag ct : State.CATEGORY_TAGS) {
                    if (ct.type() != type) continue;
                    x.open("ctag").raw("ctagId", ct.id()).str("ctagL", ct.label()).raw("ctagMax", ct.max()).str("ctagP", ct.prompt());
                    ct.tags().forEach(t -> x.open("tag").raw("tagId", t.id()).str("tagL", t.label())
                            .raw("val", me.tags.contains(t.id()) ? 1 : 0).close("tag"));
                    x.close("ctag");
                }
            }
            case "profile/tags/update" -> {
                Member me = session(r, false).member;
                Set<Integer> known = State.CATEGORY_TAGS.stream().flatMap(c -> c.tags().stream()).map(State.Tag::id).collect(Collectors.toSet());
                r.all("activatedTags").stream().map(ChatServer::intOrNull).filter(known::contains).forEach(me.tags::add);
                r.all("nonActivatedTags").stream().map(ChatServer::intOrNull).filter(Objects::nonNull).forEach(me.tags::remove);
            }
            case "profile/content/set" -> {
                Member me = session(r, false).member;
                Content src = fragmentContent(r.arg("content"), me);
                if (src == null || src.bytes == null) throw new Fail(FAILURE);
                me.picture = state.newContent(me, 0, src.bytes, src.mimeType, 0);
                me.pictureCensored = false;
                content(x, "content", me.picture, r);
            }
            case "profile/content/delete" -> { Member me = session(r, false).member; me.picture = null; me.pictureCensored = false; }
            case "isprofilepicturecensored" -> { Member me = session(r, false).member; x.raw("censored", me.picture != null && me.pictureCensored); }
            // contents
            case "profile/isUploadAuthorized" -> {
                Member me = session(r, false).member;
                x.raw("authorized", me.registered() && !me.suspended).raw("sendWarningAlert", me.pictureCensored);
            }
            case "profile/content/upload", "content/album/upload", "dialog/content/upload" -> upload(r, x);
            case "content/album/move" -> {
                Member me = session(r, false).member;
                Content c = owned(me, r.i("contentsDatabaseId", 0));
                int status = r.i("albumStatusId", 0);
                if (status != 1 && status != 2) throw new Fail(FAILURE);
                c.albumStatus = status;
            }
            case "content/album/delete/contents" -> {
                Member me = session(r, false).member;
                state.contents.remove(owned(me, r.i("contentsDatabaseId", 0)).databaseId);
            }
            // messages
            case "dialog/messages/send" -> send(r, x, false);
            case "dialog/messages/send/auto" -> send(r, x, true);
            case "dialog/messages/get" -> dialogs(r, x, false);
            case "dialog/messages/get/usersonlines" -> dialogs(r, x, true);
            case "dialog/messages/get/new/count" -> {
                Member me = session(r, true).member;
                x.raw("counter", state.messages.stream().filter(m -> m.to.equals(me.persistentId) && !m.read && shown(me, m, m.from)).count());
            }
            case "dialog/messages/mark/read" -> {
                Member me = session(r, true).member;
                Set<String> ids = r.all("messagesIds").stream().flatMap(v -> Arrays.stream(v.split(",")))
                        .map(String::trim).collect(Collectors.toSet());
                state.messages.stream().filter(m -> ids.contains(String.valueOf(m.id)) && m.to.equals(me.persistentId)).forEach(m -> m.read = true);
            }
            case "dialog/delete" -> {
                Member me = session(r, true).member;
                long last = state.messages.isEmpty() ? 0 : state.messages.get(state.messages.size() - 1).id;
                r.all("otherUserPersistentId").forEach(pid -> me.dialogHiddenUpTo.put(pid, last));
            }
            // contacts
            case "buddy/add", "blacklist/add" -> {
                Member me = session(r, false).member;
                Member o = r.num("profileId", 0) > 0 ? state.byProfileId.get(r.i("profileId", 0))
                        : state.byVolatileId.get(r.num("volatileId", 0));
                if (o == null || o.deleted) throw new Fail(ACCOUNT_UNKNOWN);
                if (r.path.startsWith("buddy")) { me.blacklist.remove(o.persistentId); me.buddies.put(o.persistentId, state.tick()); }
                else { me.buddies.remove(o.persistentId); me.blacklist.add(o.persistentId); }
            }
            case "buddy/remove" -> session(r, false).member.buddies.remove(State.VIP_PART + r.i("profileId", 0));
            case "blacklist/remove" -> session(r, false).member.blacklist.remove(State.VIP_PART + r.i("profileId", 0));
            case "buddies/get" -> {
                Member me = session(r, false).member;
                users(x, me.buddies.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .map(e -> state.byPersistentId.get(e.getKey())).filter(m -> m != null && !m.deleted).toList(), me, r);
            }
            case "blacklist/get" -> {
                Member me = session(r, false).member;
                users(x, me.blacklist.stream().map(state.byPersistentId::get).filter(m -> m != null && !m.deleted).toList(), me, r);
            }
            case "followers/get" -> { Member me = session(r, false).member; users(x, followers(me), me, r); }
            // misc
            case "ra" -> {
                Member me = session(r, false).member;
                state.abuseReports.add(new AbuseReport(me.persistentId, r.arg("otherPersistentIdentification"), r.i("reasonId", 0)));
            }
            case "hotline/send", "hotline/sendanonymous" -> {
                // A session is optional here (anonymous hotline); a given one must be known.
                Member sender = r.has("sessionIdentifier") ? session(r, false).member : null;
                Map<String, String> fields = new LinkedHashMap<>();
                r.args.forEach((k, v) -> { if (!k.equals("sessionIdentifier")) fields.put(k, v.get(0)); });
                state.hotlineMails.add(new HotlineMail(r.path, sender != null ? sender.persistentId : r.arg("persistendIdentification"), fields));
            }
            case "npds/registeruser" -> session(r, false).member.npdsChannelId = r.arg("npdsChannelId");
            case "npds/deleteuser" -> session(r, false).member.npdsChannelId = null;
            case "rtdn/user/get" -> {
                Member m = state.byProfileId.get(r.i("userId", 0));
                if (m == null) throw new Fail(ACCOUNT_UNKNOWN);
                for (String sku : r.all("storeProductName")) {
                    Integer st = m.rtdnStates.get(sku);
                    if (st != null) x.open("results").str("storeProductName", sku).raw("type", st).close("results");
                }
            }
            case "rtdn/user/set" -> {
                Member me = session(r, false).member;
                String sku = r.arg("subscriptionProductId");
                if (sku == null || !r.has("purchaseToken")) throw new Fail(FAILURE);
                // A token can't be verified here: it is kept, and no purchase is recorded.
                me.purchaseTokens.put(sku, r.arg("purchaseToken"));
            }
            default -> { return false; }
        }
        return true;
    }

    // ------------------------------------------------------------------ handlers

    private void configuration(Req r, X x) {
        if (r.has("configurationId") && !State.CONFIGURATION_ID.equals(r.arg("configurationId"))) return; // no configuration
        x.open("configuration").raw("allowOffline", state.allowOffline).raw("allowConnectiontimeOut", state.connectionTimeOut)
                .raw("adTrackingNotifOnly", state.adTrackingNotifOnly).raw("allowBanner", state.allowBanner)
                .raw("allowIT", state.allowIT).raw("allowNative", state.allowNative).raw("allowRewarded", state.allowRewarded)
                .raw("ITorRFormat", state.itOrRFormat).raw("ITorRGuestFormat", state.itOrRFormat)
                .raw("ITandRTimerInSec", state.itAndRTimerInSec).raw("ITandRGuestTimerInSec", state.itAndRTimerInSec)
                .raw("ITandRTimerInNbActions", state.itAndRTimerInNbActions).raw("ITandRGuestTimerInNbActions", state.itAndRTimerInNbActions)
                .open("lastVersionConfiguration").raw("optionalUpdate", state.lastVersionOptional)
                .str("versionName", state.lastVersionName).close("lastVersionConfiguration")
                .open("dnsBlacklistConfiguration");
        state.blacklistedEmailDomains.forEach(d -> x.str("dnsNames", d));
        x.close("dnsBlacklistConfiguration").close("configuration");
    }

    /** The nearest known department to the coordinates; Paris without coordinates. */
    private void localization(Req r, X x) {
        Double lat = r.dbl("latitude"), lon = r.dbl("longitude");
        String country = "FRA", dep = "75";
        double best = Double.MAX_VALUE;
        if (lat != null && lon != null) {
            for (Country c : State.COUNTRIES)
                for (State.Department d : c.departments()) {
                    double dist = distance(lat, lon, d.lat(), d.lon());
                    if (dist < best) { best = dist; country = c.iso3(); dep = d.id(); }
                }
        }
        x.str("countryCode", country).str("subdivisionId", dep);
    }

    private void create(Req r, X x, boolean sns) {
        String login = r.arg("login"), email = r.arg("email"), password = r.arg("password");
        if (login == null || !login.matches(PSEUDO)) throw new Fail(LOGIN_INVALID);
        Member same = state.findRegistered(login);
        if (same != null) throw new Fail(same.deleted ? ACCOUNT_DELETING : LOGIN_ALREADY_EXIST);
        if (password == null || password.isEmpty()) {
            if (!sns) throw new Fail(PASSWORD_INVALID);
            password = randomPassword();
        } else if (!password.matches(PASSWORD)) throw new Fail(PASSWORD_INVALID);
        if (email == null || !email.matches(EMAIL)) throw new Fail(EMAIL_INVALID);
        if (state.findByEmail(email) != null) throw new Fail(EMAIL_ALREADY_EXIST);
        int sex = r.i("sex", -1);
        if (sex < 0 || sex > 2) throw new Fail(SEX_INVALID);
        LocalDate birth = birthdate(r.arg("birthdate"));
        if (birth == null) throw new Fail(BIRTHDATE_INVALID);
        if (age(birth) < 18) throw new Fail(AGE_NOT_ALLOWED);
        Member m = state.newMember(true);
        m.birthDate = birth;
        m.nickname = login;
        m.password = password.toLowerCase(Locale.ROOT);
        m.email = email;
        m.sex = sex;
        m.country = r.arg("country");
        m.department = r.has("department") ? r.arg("department") : null;
        m.optIn = r.bool("optin");
        m.datingSex = r.i("datingSex", 3);
        m.serviceType = r.i("serviceType", 3);
        m.datingType = r.i("datingType", 3);
        x.str("pseudo", m.nickname).str("password", password);
    }

    private void login(Req r, X x) {
        Member m;
        if (r.has("userId")) {
            m = state.byProfileId.get(r.i("userId", 0));
            if (m == null) throw new Fail(ACCOUNT_UNKNOWN);
        } else {
            String login = r.arg("login"), password = r.arg("password");
            if (login == null || !login.matches(PSEUDO)) throw new Fail(LOGIN_INVALID);
            m = state.findRegistered(login);
            if (m == null) throw new Fail(ACCOUNT_UNKNOWN);
            if (password == null || password.isEmpty()) throw new Fail(PASSWORD_INVALID);
            if (!password.toLowerCase(Locale.ROOT).equals(m.password)) throw new Fail(PASSWORD_MISMATCH);
        }
        if (m.deleted) throw new Fail(PROFILE_DELETED);
        if (m.censored) throw new Fail(PROFILE_CENSORED);
        if (m.suspended) throw new Fail(PROFILE_SUSPENDED);
        state.sessions.values().removeIf(old -> old.member == m); // one session per profile: a new login replaces it
        Session s = state.newSession(m);
        List<Member> followers = followers(m);
        long fresh = followers.stream().filter(f -> f.buddies.get(m.persistentId) > m.followersSeenTick).count();
        m.followersSeenTick = state.tick();
        // Order matters to SaxLoginProfileHandler: buddies and blacklist before <user>, which is never closed.
        x.str("sessionIdentifier", s.id).raw("newFollowersCounter", fresh);
        for (String pid : m.buddies.keySet()) block(x, "buddies", state.byPersistentId.get(pid), m, r);
        for (String pid : m.blacklist) block(x, "blacklist", state.byPersistentId.get(pid), m, r);
        x.open("user");
        user(x, m, m, true, r);
        cttags(x, m);
        x.close("user");
    }

    private void block(X x, String tag, Member m, Member viewer, Req r) {
        if (m == null || m.deleted) return;
        x.open(tag);
        user(x, m, viewer, true, r);
        x.close(tag);
    }

    private void visitorConnect(Req r, X x) {
        int sex = r.i("sex", -1);
        if (sex < 0 || sex > 2) throw new Fail(SEX_INVALID);
        LocalDate birth = birthdate(r.arg("birthdate"));
        if (birth == null) throw new Fail(BIRTHDATE_INVALID);
        if (age(birth) < 18) throw new Fail(AGE_NOT_ALLOWED);
        Member m = state.newMember(false);
        m.nickname = (r.has("login") ? r.arg("login").replaceAll("\\s+", "") : "Invite") + m.volatileId;
        m.sex = sex;
        m.birthDate = birth;
        m.country = r.has("country") ? r.arg("country") : "FRA";
        m.department = r.has("department") ? r.arg("department") : null;
        m.mobileId = r.arg("mobileId");
        m.state = State.STATE_ACTIVATED;
        locate(m, r.dbl("latitude"), r.dbl("longitude"));
        m.connectionDate = LocalDateTime.now();
        Session s = state.newSession(m);
        s.live = true;
        x.str("sessionIdentifier", s.id).open("user");
        user(x, m, m, false, r); // flat: SaxVisitorHandler feeds every tag to the user
        x.close("user");
    }

    private void profile(Req r, X x) {
        Member me = session(r, false).member;
        Member m = state.byProfileId.get(r.i("profileId", 0));
        if (m == null || m.deleted) throw new Fail(ACCOUNT_UNKNOWN);
        if (m != me && me.blacklist.contains(m.persistentId) && !r.bool("retrieveBlocked")) throw new Fail(ACCOUNT_UNKNOWN);
        boolean showPrivate = m == me || m.buddies.containsKey(me.persistentId); // the owner follows the viewer
        x.raw("showPrivateAlbums", showPrivate).open("user");
        user(x, m, me, true, r);
        if (r.bool("retrieveContentsAlbums")) {
            for (int status : showPrivate ? new int[]{2, 1} : new int[]{2}) {
                x.open("contentsAlbums");   // contents first: their <id>/<type> also reach the album setter
                album(m, status).forEach(c -> content(x, "contents", c, r));
                x.str("id", m.profileId + "-" + status).str("title", status == 2 ? "Public" : "Private")
                        .raw("status", status).raw("type", 0).raw("isDefault", status == 2).close("contentsAlbums");
            }
        }
        if (r.bool("retrieveInterests")) cttags(x, m);
        x.close("user");
    }

    private void update(Req r, Member me) {
        int sex = r.i("sex", -1);
        if (r.has("sex") && (sex < 0 || sex > 2)) throw new Fail(SEX_INVALID);
        LocalDate birth = null;
        if (r.has("birthdate")) {
            birth = birthdate(r.arg("birthdate"));
            if (birth == null) throw new Fail(BIRTHDATE_INVALID_2);
            if (age(birth) < 18) throw new Fail(AGE_NOT_ALLOWED_2);
        }
        String password = r.arg("password");
        if (password != null && !password.matches(PASSWORD)) throw new Fail(PASSWORD_INVALID);
        String comment = cdata(r.arg("comment"));
        if (comment != null && (comment.length() > 500 || comment.matches("(?is).*(https?://|www\\.|\\S+@\\S+\\.\\S+).*")))
            throw new Fail(COMMENT_INVALID);
        if (r.has("sex")) me.sex = sex;
        if (birth != null) me.birthDate = birth;
        if (r.has("country")) me.country = r.arg("country");
        if (r.arg("department") != null) me.department = r.has("department") ? r.arg("department") : null;
        if (password != null) me.password = password.toLowerCase(Locale.ROOT);
        if (comment != null) me.comment = comment;
        if (r.has("optIn")) me.optIn = r.bool("optIn");
        if (r.has("serviceType")) me.serviceType = r.i("serviceType", me.serviceType);
        if (r.has("datingType")) me.datingType = r.i("datingType", me.datingType);
        if (r.has("datingSex")) me.datingSex = r.i("datingSex", me.datingSex);
        if (r.num("weight", 0) > 0) me.weight = r.i("weight", 0);
        if (r.num("height", 0) > 0) me.height = r.i("height", 0);
    }

    private void upload(Req r, X x) {
        Member me = session(r, false).member;
        if (r.file == null) throw new Fail(FAILURE);
        String mime = r.fileType != null && !r.fileType.equals("application/octet-stream") ? r.fileType : guessMime(r.fileName);
        Content c;
        switch (r.path) {
            case "profile/content/upload" -> {
                if (me.picture != null && Arrays.equals(me.picture.bytes, r.file)) throw new Fail(UPLOAD_ALREADY_EXIST);
                c = me.picture = state.newContent(me, 0, r.file, mime, 0);
                me.pictureCensored = false;
            }
            case "content/album/upload" -> {
                int status = r.i("albumStatus_Id", 2), type = r.i("type", 0);
                if (status != 1 && status != 2) throw new Fail(FAILURE);
                List<Content> album = album(me, status);
                if (album(me, 1).stream().anyMatch(a -> Arrays.equals(a.bytes, r.file))
                        || album(me, 2).stream().anyMatch(a -> Arrays.equals(a.bytes, r.file))) throw new Fail(UPLOAD_ALREADY_EXIST);
                if (album.size() >= state.albumMaxContents) throw new Fail(UPLOAD_MAX_MEDIA);
                c = state.newContent(me, type, r.file, mime, status);
            }
            default -> c = state.newContent(me, 2, r.file, mime, 0); // dialog sound
        }
        content(x, "contents", c, r);
    }

    private void send(Req r, X x, boolean auto) {
        Member me = session(r, true).member;
        if (me.suspended) throw new Fail(PROFILE_SUSPENDED);
        Member to = r.has("recipientPersistentId") ? state.byPersistentId.get(r.arg("recipientPersistentId")) : null;
        if (to == null) to = state.byVolatileId.get(r.num("recipientVolatileId", 0));
        if (to == null || to.deleted || to == me) throw new Fail(ACCOUNT_UNKNOWN);
        if (to.blacklist.contains(me.persistentId)) throw new Fail(SENDER_INHIBED);
        Content c = r.has("contents") ? fragmentContent(r.arg("contents"), null) : null;
        Message m = state.newMessage(me, to, Objects.toString(cdata(r.arg("text")), ""), auto,
                (short) r.i("priority", 0), c, r.num("originalMessageId", 0));
        x.raw("messageId", m.id).open("recipient"); // messageId first: after <recipient> every tag goes to the user
        user(x, to, me, false, r);
        x.close("recipient");
    }

    private void dialogs(Req r, X x, boolean onlineOnly) {
        Member me = session(r, true).member;
        Map<String, List<Message>> byOther = new LinkedHashMap<>();
        for (Message m : state.messages) {
            String other = m.from.equals(me.persistentId) ? m.to : m.to.equals(me.persistentId) ? m.from : null;
            if (other != null && shown(me, m, other)) byOther.computeIfAbsent(other, k -> new ArrayList<>()).add(m);
        }
        List<Map.Entry<String, List<Message>>> list = new ArrayList<>(byOther.entrySet());
        list.sort(Comparator.comparingLong((Map.Entry<String, List<Message>> e) -> e.getValue().get(e.getValue().size() - 1).id).reversed());
        for (Map.Entry<String, List<Message>> e : list) {
            Member o = state.byPersistentId.get(e.getKey());
            if (o == null || o.deleted || (onlineOnly && !state.connected(o))) continue;
            x.open("dialogs");
            for (Message m : e.getValue()) {
                x.open("messages").raw("id", m.id).raw("date", dateTime(m.date)).raw("indexInDialog", m.indexInDialog)
                        .raw("isRead", m.read).str("senderPersistentIdentification", m.from)
                        .str("recipientPersistentIdentification", m.to).str("text", m.text).raw("priority", m.priority)
                        .raw("property_message_state_read", m.read).raw("property_send_auto", m.auto);
                if (m.content != null) content(x, "contents", m.content, r);
                x.close("messages");
            }
            x.open("otheruser");
            user(x, o, me, true, r);
            x.close("otheruser").close("dialogs");
        }
    }

    private boolean shown(Member me, Message m, String other) {
        return m.id > me.dialogHiddenUpTo.getOrDefault(other, 0L) && !me.blacklist.contains(other);
    }

    /** profiles (paged) and profiles/count: the criteria of GetProfiles / GetProfilesCount. */
    private List<Member> search(Session s, Req r, boolean paged) {
        Member me = s.member;
        String exclude = r.has("persistentId") ? r.arg("persistentId") : me.persistentId;
        int gender = r.i("gender", -1), ageMin = r.i("ageMin", 0), ageMax = r.i("ageMax", 0);
        long dMin = r.num("distanceMin", 0), dMax = r.num("distanceMax", 0);
        int service = r.i("serviceType", -1), dating = r.i("datingType", -1);
        String nick = cdata(r.arg("nickname")), keywords = cdata(r.arg("keywords")), country = r.arg("country");
        Set<String> subs = r.all("subdivisions").stream().flatMap(v -> Arrays.stream(v.split(",")))
                .filter(v -> !v.isBlank()).collect(Collectors.toSet());
        boolean onlyOnline = r.bool("onlyOnline"), onlyRegistered = r.bool("onlyRegisteredMember");
        List<Member> found = new ArrayList<>();
        for (Member m : state.byPersistentId.values()) {
            if (m == me || !visible(m, me) || m.persistentId.equals(exclude) || me.blacklist.contains(m.persistentId)) continue;
            boolean online = state.connected(m);
            if ((onlyOnline || !m.registered()) && !online) continue;
            if (onlyRegistered && !m.registered()) continue;
            if (gender >= 0 && m.sex != gender) continue;
            if ((ageMin > 0 && m.age() < ageMin) || (ageMax > 0 && m.age() > ageMax)) continue;
            if ((dMin > 0 || dMax > 0) && me.latitude != null) {
                if (m.latitude == null) continue;
                double d = distance(me.latitude, me.longitude, m.latitude, m.longitude);
                if ((dMin > 0 && d < dMin) || (dMax > 0 && d > dMax)) continue;
            }
            if (r.bool("hasProfilePicture") && (m.picture == null || m.pictureCensored)) continue;
            if (r.bool("hasPublicAlbum") && album(m, 2).isEmpty()) continue;
            if (!matches(service, m.serviceType) || !matches(dating, m.datingType)) continue;
            if (nick != null && !nick.isBlank() && !m.nickname.toLowerCase().contains(nick.toLowerCase().trim())) continue;
            if (keywords != null && !keywords.isBlank() && Arrays.stream(keywords.toLowerCase().trim().split("\\s+"))
                    .anyMatch(k -> m.comment == null || !m.comment.toLowerCase().contains(k))) continue;
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(m.country)) continue;
            if (!subs.isEmpty() && (m.department == null || !subs.contains(m.department))) continue;
            found.add(m);
        }
        found.sort(Comparator.comparing((Member m) -> m.connectionDate, Comparator.nullsLast(Comparator.reverseOrder()))
                .thenComparing(m -> m.volatileId, Comparator.reverseOrder()));
        if (!paged) return found;
        if ("N".equals(r.arg("direction"))) {
            // Next page: older than the last user shown; ties at the second are resolved by what was already sent.
            LocalDateTime last = parseDateTime(r.arg("lastLoginDate"));
            found.removeIf(m -> s.searchSeen.contains(m.persistentId)
                    || (last != null && m.connectionDate != null && m.connectionDate.withNano(0).isAfter(last)));
        } else {
            s.searchSeen.clear();
        }
        List<Member> page = found.subList(0, Math.min(found.size(), Math.max(0, r.i("max", 40))));
        page.forEach(m -> s.searchSeen.add(m.persistentId));
        return new ArrayList<>(page);
    }

    private static boolean matches(int wanted, int actual) {
        return wanted <= 0 || wanted == 3 || actual == 3 || wanted == actual;
    }

    private boolean visible(Member m, Member viewer) {
        return !m.deleted && !m.censored && !m.suspended && !m.blacklist.contains(viewer.persistentId);
    }

    private List<Member> followers(Member me) {
        return state.byPersistentId.values().stream().filter(m -> !m.deleted && m.buddies.containsKey(me.persistentId))
                .sorted(Comparator.comparingLong((Member m) -> m.buddies.get(me.persistentId)).reversed()).toList();
    }

    // ------------------------------------------------------------------ XML blocks

    private void users(X x, List<Member> members, Member viewer, Req r) {
        for (Member m : members) { x.open("users"); user(x, m, viewer, true, r); x.close("users"); }
    }

    /**
     * The USER fields of SaxHandler.setUserAttributes. With nested, datingInformations comes first (its
     * &lt;sex&gt; also reaches the user in several handlers, so the user's own &lt;sex&gt; must close last)
     * and the profile picture follows as &lt;contents&gt;.
     */
    private void user(X x, Member m, Member viewer, boolean nested, Req r) {
        boolean self = m == viewer;
        if (nested) x.open("datingInformations").raw("sex", m.datingSex).raw("type", m.datingType).close("datingInformations");
        x.raw("volatileId", m.volatileId).str("persistendIdentification", m.persistentId).str("nickname", m.nickname)
                .raw("sex", m.sex).raw("age", m.age()).str("country", m.country)
                .str("department", self ? m.department : State.departmentLabel(m.country, m.department))
                .raw("connected", state.connected(m));
        if (m.latitude != null && m.longitude != null) x.str("latitude", m.latitude.toString()).str("longitude", m.longitude.toString());
        if (m.registered()) x.raw("profileId", m.profileId);
        x.raw("withContentsInMessage", true)
                .raw("hasImagesAlbums", !album(m, 2).isEmpty() || (self && !album(m, 1).isEmpty()))
                .raw("serviceType", m.serviceType).raw("weight", m.weight).raw("height", m.height)
                .raw("connectionDate", m.connectionDate == null ? null : dateTime(m.connectionDate)).str("comment", m.comment);
        if (self) x.str("mail", m.email).raw("birthDate", m.birthDate == null ? null : m.birthDate + "+00:00").raw("optIn", m.optIn ? 1 : 0);
        if (nested && m.picture != null && (self || !m.pictureCensored)) content(x, "contents", m.picture, r);
    }

    private void content(X x, String tag, Content c, Req r) {
        x.open(tag).str("id", c.id).str("base", c.base).raw("type", c.type)
                .str("externalUrl", r.base + "content?id=" + URLEncoder.encode(c.id, StandardCharsets.UTF_8))
                .raw("databaseId", c.databaseId).close(tag);
    }

    private void cttags(X x, Member m) {
        for (int type = 1; type <= 3; type++) {
            final int t = type;
            List<State.Tag> selected = State.CATEGORY_TAGS.stream().filter(ct -> ct.type() == t)
                    .flatMap(ct -> ct.tags().stream()).filter(tag -> m.tags.contains(tag.id())).toList();
            if (selected.isEmpty()) continue;
            x.open("cttag").raw("cttagId", type).str("cttagL", State.CATEGORY_TYPES.get(type));
            selected.forEach(tag -> x.open("tag").raw("tagId", tag.id()).str("tagL", tag.label()).close("tag"));
            x.close("cttag");
        }
    }

    // ------------------------------------------------------------------ helpers

    private Session session(Req r, boolean live) {
        Session s = state.sessions.get(String.valueOf(r.arg("sessionIdentifier")));
        if (s == null || s.member.deleted) throw new Fail(SESSION_INVALID);
        if (live && !s.live) throw new Fail(USER_NOT_CONNECTED);
        return s;
    }

    private Member byEmail(Req r) {
        Member m = state.findByEmail(r.arg("email"));
        if (m == null) throw new Fail(EMAIL_UNKNOWN);
        return m;
    }

    private Member byGuid(String guid) {
        return state.byProfileId.values().stream().filter(m -> !m.deleted && m.guid.equals(guid)).findFirst().orElse(null);
    }

    private List<Content> album(Member m, int status) {
        return state.contents.values().stream()
                .filter(c -> m.persistentId.equals(c.owner) && c.albumStatus == status && c.type == 0).toList();
    }

    private Content owned(Member me, int databaseId) {
        Content c = state.contents.get(databaseId);
        if (c == null || !me.persistentId.equals(c.owner)) throw new Fail(FAILURE);
        return c;
    }

    /** Parses "&lt;base&gt;B&lt;/base&gt;&lt;id&gt;I&lt;/id&gt;&lt;type&gt;T&lt;/type&gt;[&lt;databaseId&gt;D&lt;/databaseId&gt;]". */
    private Content fragmentContent(String fragment, Member owner) {
        if (fragment == null) return null;
        String id = tag(fragment, "id"), base = tag(fragment, "base");
        Integer db = intOrNull(tag(fragment, "databaseId")), type = intOrNull(tag(fragment, "type"));
        Content c = db != null ? state.contents.get(db) : null;
        if (c == null) c = state.contents.values().stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (owner != null) return c != null && owner.persistentId.equals(c.owner) ? c : null;
        return c != null ? c : new Content(0, id, base, null, type == null ? 0 : type, null, null, 0);
    }

    private static String tag(String fragment, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(fragment);
        return m.find() ? m.group(1) : null;
    }

    private static Integer intOrNull(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static String cdata(String s) {
        if (s != null && s.startsWith("<![CDATA[") && s.endsWith("]]>")) return s.substring(9, s.length() - 3);
        return s;
    }

    private static LocalDate birthdate(String s) {
        try {
            LocalDate d = LocalDate.parse(s, DateTimeFormatter.BASIC_ISO_DATE);
            return d.isAfter(LocalDate.now()) || d.getYear() < 1900 ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int age(LocalDate birth) { return java.time.Period.between(birth, LocalDate.now()).getYears(); }

    private static LocalDateTime parseDateTime(String s) {
        try { return LocalDateTime.parse(s, DATE_TIME); } catch (RuntimeException e) { return null; }
    }

    /** Server wall-clock time with a fixed '+00:00' suffix, which the client requires and ignores. */
    private static String dateTime(LocalDateTime t) { return DATE_TIME.format(t) + "+00:00"; }

    private static String domain(String email) {
        int at = email == null ? -1 : email.lastIndexOf('@');
        return at < 1 || at == email.length() - 1 ? null : email.substring(at + 1);
    }

    private static boolean french(Req r) { return Objects.toString(r.arg("language"), "fr").toLowerCase().startsWith("fr"); }

    private static void locate(Member m, Double lat, Double lon) {
        if (lat != null && lon != null) { m.latitude = lat; m.longitude = lon; }
    }

    /** Great-circle distance in meters. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    private static String randomPassword() {
        String chars = "abcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    private static String guessMime(String name) {
        String n = Objects.toString(name, "").toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
