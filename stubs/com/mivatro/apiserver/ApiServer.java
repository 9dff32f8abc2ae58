package com.mivatro.apiserver;

import com.mivatro.mobile.auth.RSAUtils;
import com.mivatro.mobile.model.Checkin;
import com.mivatro.mobile.model.Hotspot;
import com.mivatro.mobile.model.Share;
import com.mivatro.mobile.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the app's REST API server (the real one cannot be had here): answers the four PUTs
 * of RestApiService under /api, keeping users, hotspots, shares and checkins in memory. The caller
 * is the account named in the sign-in stand-in's token ("token-" + generation + "-" + account, any
 * generation); a missing, malformed or revoked token gets 401, a User-Agent whose version code is
 * below the minimum gets 412. user_id 0 means the caller both ways: the caller's own hotspots,
 * follows and checkins are answered with user_id 0, everyone else's with their real ids. A user's
 * first and last name come from the account's profile (putProfile), as the real server has them
 * from the Google profile behind the token.
 */
public class ApiServer implements HttpHandler {

    private static final Pattern TOKEN = Pattern.compile("token-\\d+-(.+)");
    private static final Pattern VERSION = Pattern.compile("MivaTro/.*\\.(\\d+) \\(Android .*\\)");

    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Set<String> revokedTokens = new HashSet<String>();
    private final Map<String, String[]> profiles = new HashMap<String, String[]>();
    private Integer minimumVersionCode;

    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<Long, Hotspot> hotspots = new LinkedHashMap<Long, Hotspot>();
    /** Stored with the follower's real user id. */
    private final List<Share> shares = new ArrayList<Share>();
    /** Stored with the checking-in user's real user id. */
    private final List<Checkin> checkins = new ArrayList<Checkin>();
    private long lastId = 0;
    private long lastTime = 0;

    private static class StatusException extends Exception {
        final int status;

        StatusException(int status) {
            this.status = status;
        }
    }

    private ApiServer(int port) throws IOException {
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this);
        server.start();
    }

    /** Starts on a free loopback port. */
    public static ApiServer start() throws IOException {
        return start(0);
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Requests carrying exactly this token are answered 401 from now on. */
    public synchronized void revokeToken(String token) {
        revokedTokens.add(token);
    }

    /** The account's first and last name, given to its user when the user is created. */
    public synchronized void putProfile(String account, String firstName, String lastName) {
        profiles.put(account, new String[] {firstName, lastName});
    }

    /** Clients whose User-Agent version code is below this are answered 412. */
    public synchronized void setMinimumVersionCode(int versionCode) {
        minimumVersionCode = versionCode;
    }

    /** The account's user as stored, or null before its first request. */
    public synchronized User findUser(String account) {
        for (User user : users.values()) {
            if (account.equals(user.getUid())) {
                return user;
            }
        }
        return null;
    }

    /** The hotspots that the user owns, as stored. */
    public synchronized List<Hotspot> ownHotspots(long userId) {
        List<Hotspot> own = new ArrayList<Hotspot>();
        for (Hotspot h : hotspots.values()) {
            if (h.getUserId() == userId) {
                own.add(h);
            }
        }
        return own;
    }

    /** Runs by itself on the port given (default: a free one) and prints its endpoint. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getEndpoint());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] reply = mapper.writeValueAsBytes(serve(exchange));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (StatusException e) {
            exchange.sendResponseHeaders(e.status, -1);
        } catch (JsonProcessingException e) {
            exchange.sendResponseHeaders(400, -1);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized Collection<?> serve(HttpExchange exchange) throws IOException, StatusException {
        String path = exchange.getRequestURI().getPath();
        if (!Arrays.asList("/api/users", "/api/hotspots", "/api/shares", "/api/checkins").contains(path)) {
            throw new StatusException(404);
        }
        if (!"PUT".equals(exchange.getRequestMethod())) {
            throw new StatusException(405);
        }
        Matcher version = VERSION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        if (minimumVersionCode != null && !(version.matches() && Integer.parseInt(version.group(1)) >= minimumVersionCode)) {
            throw new StatusException(412);
        }
        String token = exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization");
        Matcher account = TOKEN.matcher(String.valueOf(token));
        if (!account.matches() || revokedTokens.contains(token)) {
            throw new StatusException(401);
        }
        User me = user(account.group(1));
        JsonNode body = mapper.readTree(exchange.getRequestBody());
        if (body == null) {
            throw new StatusException(400);
        }
        switch (path) {
            case "/api/users":
                return syncUsers(me, body);
            case "/api/hotspots":
                return syncHotspots(me.getUserId(), body);
            case "/api/shares":
                return syncShares(me.getUserId(), body);
            default:
                return syncCheckins(me.getUserId(), body);
        }
    }

    /** The caller first, then the users linked to it by shares, then the ones read. */
    private Collection<User> syncUsers(User me, JsonNode body) throws IOException {
        if (body.path("self").isObject()) {
            User self = mapper.treeToValue(body.get("self"), User.class);
            me.setPhotoUrl(self.getPhotoUrl());
            me.setPublicKey(self.getPublicKey());
            me.setLastUpdated(now());
        }
        Map<Long, User> reply = new LinkedHashMap<Long, User>();
        reply.put(me.getUserId(), me);
        for (Share share : shares) {
            Long owner = hotspots.get(share.getHotspotId()).getUserId();
            if (share.getUserId().equals(me.getUserId())) {
                reply.put(owner, users.get(owner));
            } else if (owner.equals(me.getUserId())) {
                reply.put(share.getUserId(), users.get(share.getUserId()));
            }
        }
        for (User read : list(body, "read", User.class)) {
            if (users.containsKey(read.getUserId())) {
                reply.put(read.getUserId(), users.get(read.getUserId()));
            }
        }
        return reply.values();
    }

    /** Own hotspots (user_id 0), the ones the caller has a share on, then the ones read. */
    private Collection<ObjectNode> syncHotspots(long me, JsonNode body) throws IOException {
        for (Hotspot create : list(body, "create", Hotspot.class)) {
            // One own hotspot per name, as the app keeps them.
            Hotspot stored = null;
            for (Hotspot h : hotspots.values()) {
                if (h.getUserId() == me && create.getName() != null && create.getName().equals(h.getName())) {
                    stored = h;
                }
            }
            if (stored == null) {
                stored = new Hotspot();
                stored.setHotspotId(++lastId);
                stored.setUserId(me);
                hotspots.put(stored.getHotspotId(), stored);
            }
            write(create, stored);
        }
        for (Hotspot update : list(body, "update", Hotspot.class)) {
            Hotspot stored = hotspots.get(update.getHotspotId());
            if (stored != null && stored.getUserId() == me) {
                write(update, stored);
            }
        }
        for (Hotspot delete : list(body, "delete", Hotspot.class)) {
            Hotspot stored = hotspots.get(delete.getHotspotId());
            if (stored != null && stored.getUserId() == me) {
                hotspots.remove(stored.getHotspotId());
                shares.removeIf(s -> s.getHotspotId().equals(stored.getHotspotId()));
            }
        }
        Map<Long, ObjectNode> reply = new LinkedHashMap<Long, ObjectNode>();
        for (Hotspot h : hotspots.values()) {
            if (h.getUserId() == me) {
                reply.put(h.getHotspotId(), node(h, 0L, h.getSharedKey()));
            }
        }
        for (Share share : shares) {
            if (share.getUserId() == me) {
                Hotspot h = hotspots.get(share.getHotspotId());
                String key = Share.ShareState.shared.name().equals(share.getShareState()) ? share.getSharedKey() : null;
                reply.put(h.getHotspotId(), node(h, h.getUserId(), key));
            }
        }
        for (Hotspot read : list(body, "read", Hotspot.class)) {
            for (Hotspot h : hotspots.values()) {
                if (h.getUserId() != me && !reply.containsKey(h.getHotspotId()) && matches(read, h)) {
                    reply.put(h.getHotspotId(), node(h, h.getUserId(), null));
                }
            }
        }
        return reply.values();
    }

    /**
     * A share with user_id 0 is the caller's follow (follow_state as sent, absent meaning none; a key
     * report in shared_key, or with share_state shared the owner's signature of an NFC beam, which
     * shares the hotspot with no key yet for the owner's app to encrypt); one with another user_id on
     * the caller's hotspot is the owner's answer (share_state, shared_key encrypted for that follower).
     */
    private List<ObjectNode> syncShares(long me, JsonNode body) throws IOException {
        List<Share> changes = list(body, "create", Share.class);
        changes.addAll(list(body, "update", Share.class));
        for (Share change : changes) {
            Hotspot h = hotspots.get(change.getHotspotId());
            if (h == null || change.getUserId() == null) {
                continue;
            }
            long follower = change.getUserId() == 0 ? me : change.getUserId();
            if ((h.getUserId() == me) == (follower == me) || !users.containsKey(follower)) {
                continue;
            }
            Share share = share(h.getHotspotId(), follower);
            if (follower == me) {
                share.setFollowState(change.getFollowState());
                boolean claimsShared = Share.ShareState.shared.name().equals(change.getShareState());
                if (claimsShared && signedByOwner(h, change.getSharedKey())) {
                    share.setShareState(Share.ShareState.shared.name());
                    share.setSharedKey(null);
                } else if (change.getSharedKey() != null && (!claimsShared || Share.ShareState.shared.name().equals(share.getShareState()))) {
                    // A key report, or the key sent back on a share that is shared; a beam whose
                    // signature fails changes nothing.
                    share.setSharedKey(change.getSharedKey());
                }
            } else {
                share.setShareState(change.getShareState());
                share.setSharedKey(change.getSharedKey());
            }
            share.setLastUpdated(now());
        }
        List<ObjectNode> reply = new ArrayList<ObjectNode>();
        for (Share share : shares) {
            if (share.getUserId() == me) {
                reply.add(node(share, 0L));
            } else if (hotspots.get(share.getHotspotId()).getUserId() == me) {
                reply.add(node(share, share.getUserId()));
            }
        }
        return reply;
    }

    /** The caller's own checkins, and others' on the caller's hotspots above "last". */
    private List<ObjectNode> syncCheckins(long me, JsonNode body) throws IOException {
        for (Checkin create : list(body, "create", Checkin.class)) {
            create.setCheckinId(++lastId);
            create.setUserId(me);
            create.setLastUpdated(now());
            checkins.add(create);
        }
        long last = body.path("last").asLong();
        List<ObjectNode> reply = new ArrayList<ObjectNode>();
        for (Checkin checkin : checkins) {
            Hotspot h = hotspots.get(checkin.getHotspotId());
            if (checkin.getUserId() == me) {
                reply.add(node(checkin, 0L));
            } else if (h != null && h.getUserId() == me && checkin.getCheckinId() > last) {
                reply.add(node(checkin, checkin.getUserId()));
            }
        }
        return reply;
    }

    /** Whether the signature is the hotspot owner's of an NFC beam ("nfcbump"). */
    private boolean signedByOwner(Hotspot h, String signature) {
        try {
            String publicKey = users.get(h.getUserId()).getPublicKey();
            return publicKey != null && RSAUtils.verifyUtf8(RSAUtils.publicKeyFromString(publicKey), "nfcbump", signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** The account's user, created on first contact. */
    private User user(String account) {
        User user = findUser(account);
        if (user != null) {
            return user;
        }
        user = new User();
        user.setUserId(++lastId);
        user.setUid(account);
        user.setContact(account);
        user.setProvider("google");
        String[] profile = profiles.get(account);
        if (profile != null) {
            user.setFirstName(profile[0]);
            user.setLastName(profile[1]);
        }
        user.setLastUpdated(now());
        users.put(user.getUserId(), user);
        return user;
    }

    private Share share(long hotspotId, long userId) {
        for (Share share : shares) {
            if (share.getHotspotId() == hotspotId && share.getUserId() == userId) {
                return share;
            }
        }
        Share share = new Share();
        share.setShareId(++lastId);
        share.setHotspotId(hotspotId);
        share.setUserId(userId);
        shares.add(share);
        return share;
    }

    private void write(Hotspot from, Hotspot stored) {
        stored.setName(from.getName());
        stored.setBssid(from.getBssid());
        stored.setHidden(from.isHidden());
        stored.setSharedKey(from.getSharedKey());
        stored.setLastUpdated(now());
    }

    /** A read entry finds a hotspot by id, by owner and name, or by a common BSSID fingerprint. */
    private static boolean matches(Hotspot read, Hotspot h) {
        return h.getHotspotId().equals(read.getHotspotId())
                || (read.getName() != null && read.getName().equals(h.getName()) && h.getUserId().equals(read.getUserId()))
                || !Collections.disjoint(bssids(read.getBssid()), bssids(h.getBssid()));
    }

    private static Set<String> bssids(String joined) {
        Set<String> set = new HashSet<String>(Arrays.asList(joined == null ? new String[0] : joined.split(",")));
        set.remove("");
        return set;
    }

    private ObjectNode node(Hotspot h, long userId, String key) {
        ObjectNode node = node((Object) h, userId);
        node.remove("shared_key");
        if (key != null) {
            node.put("shared_key", key);
        }
        return node;
    }

    private ObjectNode node(Object record, long userId) {
        ObjectNode node = mapper.valueToTree(record);
        node.put("user_id", userId);
        return node;
    }

    private <T> List<T> list(JsonNode body, String name, Class<T> type) throws IOException {
        List<T> list = new ArrayList<T>();
        for (JsonNode item : body.path(name)) {
            list.add(mapper.treeToValue(item, type));
        }
        return list;
    }

    /** Strictly increasing, so every change gets a new last_updated. */
    private long now() {
        return lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
    }
}
