/*
 * Stand-in for the Twitter API, which can't be reached here: a small server on the JDK alone that
 * answers the OAuth 1.0a sign-in and the REST calls the app makes through twitter4j. It keeps the
 * accounts of a data file and who follows whom in memory, and changes them on follow and unfollow.
 * The oauth_token of each request's Authorization header names the signed-in account; signatures
 * are not checked. twitter4j is pointed at it with the system properties that properties() gives.
 *
 * Run alone: java stubs/twitter/standin/TwitterStandIn.java [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All request handling goes through the synchronized handle, and follows is synchronized too, so
 * once the server runs the maps below are only read or changed under this object's lock.
 */
public class TwitterStandIn {

    /**
     * Picks key="value" pairs out of an OAuth Authorization header: oauth_token="abc" gives group
     * 1 oauth_token and group 2 abc, which handle then percent-decodes.
     */
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    /**
     * follows is a LinkedHashSet, so ids keep the data file's order, which friends/ids.json
     * returns, and adding an id already followed changes nothing.
     */
    static class Account {
        long id;
        String screenName, name, password;
        boolean verified;
        Set<Long> follows = new LinkedHashSet<>();
    }

    /** A request token on its way through the sign-in. */
    static class Pending {
        /**
         * callback is set at request_token; userId and verifier are set only after a correct
         * password, and access_token refuses a token whose verifier is still null.
         */
        String callback, verifier;
        long userId;
    }

    /**
     * Keyed by id in file order, which byScreenName and followersOf scan in; a repeated id in the
     * data file replaces the earlier account.
     */
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    /**
     * A request token lives here from request_token until access_token exchanges it.
     */
    private final Map<String, Pending> requestTokens = new HashMap<>();
    /**
     * Access tokens are never removed, so a signed-in token stays valid until the process ends.
     */
    private final Map<String, Long> accessTokens = new HashMap<>();
    /**
     * Set only by start, so properties and stop throw NullPointerException if called before it.
     */
    private HttpServer server;

    /** Reads the accounts: id | screen name | name | verified | password | ids it follows. */
    public TwitterStandIn(Reader data) throws IOException {
        // Each line splits on | with limit -1 so an empty last field survives: "12 | alice | Alice
        // | true | pw | 13 14" gives id 12 following 13 and 14, and an empty last field follows no
        // one. Fewer than six fields throws ArrayIndexOutOfBoundsException, a non-numeric id
        // NumberFormatException, and anything but "true" in any case reads as not verified.
        BufferedReader reader = new BufferedReader(data);
        for (String line; (line = reader.readLine()) != null; ) {
            // Only a # in the very first column marks a comment line.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] field = line.split("\\|", -1);
            Account account = new Account();
            account.id = Long.parseLong(field[0].trim());
            account.screenName = field[1].trim();
            account.name = field[2].trim();
            account.verified = Boolean.parseBoolean(field[3].trim());
            account.password = field[4].trim();
            for (String id : field[5].trim().split("\\s+")) {
                if (!id.isEmpty()) account.follows.add(Long.parseLong(id));
            }
            accounts.put(account.id, account);
        }
    }

    public int start(int port) throws IOException {
        // Binds the loopback address only; port 0 lets the system choose, and backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        // Returns the port actually bound, which differs from the argument when it is 0.
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }

    /** The twitter4j settings that point it at this server. */
    public Properties properties() {
        // Uses the bound port rather than the one asked for, so this also works after start(0).
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Properties properties = new Properties();
        properties.setProperty("twitter4j.restBaseURL", base + "1.1/");
        properties.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        properties.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        properties.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        properties.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        return properties;
    }

    public synchronized boolean follows(String screenName, String otherScreenName) {
        // Names match ignoring case; an unknown name makes byScreenName return null and this throw
        // NullPointerException.
        return byScreenName(screenName).follows.contains(byScreenName(otherScreenName).id);
    }

    /**
     * Linear scan in file order; the first case-insensitive match wins, and null means no account
     * has that name.
     */
    private Account byScreenName(String screenName) {
        for (Account account : accounts.values()) {
            if (account.screenName.equalsIgnoreCase(screenName)) return account;
        }
        return null;
    }

    /**
     * Builds one parameter map from the query and the body, pulls OAuth values from the
     * Authorization header, then routes on the path prefix. A RuntimeException becomes a 500 error
     * with code 131, while an IOException propagates; the exchange is always closed.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            // Body parameters go in last, so they override query parameters of the same name.
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Map<String, String> oauth = new HashMap<>();
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null) {
                Matcher matcher = OAUTH_PARAM.matcher(header);
                while (matcher.find()) oauth.put(matcher.group(1), decode(matcher.group(2)));
            }
            params.forEach(oauth::putIfAbsent); // twitter4j sends oauth_callback and oauth_verifier in the body
            if (path.startsWith("/oauth/")) {
                handleOAuth(exchange, path.substring("/oauth/".length()), params, oauth);
            } else if (path.startsWith("/1.1/")) {
                // The token comes from the header, or from the form when the header lacked it;
                // with no token at all, get(null) finds nothing and the call gets 401.
                Long me = accessTokens.get(oauth.get("oauth_token"));
                if (me == null) {
                    sendError(exchange, 401, 89, "Invalid or expired token.");
                } else {
                    handleApi(exchange, path.substring("/1.1/".length()), params, accounts.get(me));
                }
            } else {
                sendError(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, 500, 131, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void handleOAuth(HttpExchange exchange, String call, Map<String, String> params,
                             Map<String, String> oauth) throws IOException {
        // Any consumer gets a token; the callback stays null if none was sent, and the secret is
        // random and never checked.
        if (call.equals("request_token")) {
            Pending pending = new Pending();
            pending.callback = oauth.get("oauth_callback");
            String token = "request-" + UUID.randomUUID();
            requestTokens.put(token, pending);
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
                    + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if ((call.equals("authenticate") || call.equals("authorize"))
                && exchange.getRequestMethod().equals("GET")) {
            // A GET shows a sign-in form that posts back to /oauth/authenticate, carrying the
            // request token as a hidden field.
            send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/oauth/authenticate\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + params.get("oauth_token") + "\">"
                    + "<input name=\"screen_name\"><input type=\"password\" name=\"password\">"
                    + "<button>Sign in</button></form></body></html>");
        } else if (call.equals("authenticate") || call.equals("authorize")) {
            // The request token is checked before the screen name and password, so an unknown
            // token wins over a wrong password.
            Pending pending = requestTokens.get(params.get("oauth_token"));
            Account account = byScreenName(String.valueOf(params.get("screen_name")));
            if (pending == null) {
                send(exchange, 401, "text/plain", "Unknown request token");
            } else if (account == null || !account.password.equals(params.get("password"))) {
                send(exchange, 401, "text/plain", "Wrong screen name or password");
            } else {
                // Posting again for the same token replaces the verifier, so any earlier
                // redirect's verifier stops working.
                pending.userId = account.id;
                pending.verifier = UUID.randomUUID().toString();
                exchange.getResponseHeaders().set("Location", pending.callback + "?oauth_token="
                        + params.get("oauth_token") + "&oauth_verifier=" + pending.verifier);
                // The empty body makes send pass -1, so the redirect carries no body.
                send(exchange, 302, "text/plain", "");
            }
        } else if (call.equals("access_token")) {
            // The token must have passed the password step and the verifier must match the one
            // from the redirect.
            Pending pending = requestTokens.get(oauth.get("oauth_token"));
            if (pending == null || pending.verifier == null || !pending.verifier.equals(oauth.get("oauth_verifier"))) {
                send(exchange, 401, "text/plain", "Invalid request token or verifier");
                return;
            }
            // Removing the token means each request token can be exchanged for an access token
            // only once.
            requestTokens.remove(oauth.get("oauth_token"));
            Account account = accounts.get(pending.userId);
            // Tokens look like "12-" plus a UUID for account 12, but the account is always found
            // through accessTokens, not by parsing the token.
            String token = account.id + "-" + UUID.randomUUID();
            accessTokens.put(token, account.id);
            send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&user_id=" + account.id + "&screen_name=" + account.screenName);
        } else {
            sendError(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void handleApi(HttpExchange exchange, String call, Map<String, String> params, Account me)
            throws IOException {
        // Picture links use the Host header the client sent, so they point back at this server
        // under whatever name the client used.
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (call.equals("users/lookup.json")) {
            List<String> found = new ArrayList<>();
            // Takes a comma list: "12,x,99" looks up 12 and 99, skips x, and drops ids with no
            // account; a missing user_id becomes "null" and matches nothing.
            for (String id : String.valueOf(params.get("user_id")).split(",")) {
                Account account = id.matches("\\d+") ? accounts.get(Long.parseLong(id)) : null;
                if (account != null) found.add(userJson(account, host));
            }
            if (found.isEmpty()) {
                sendError(exchange, 404, 17, "No user matches for specified terms.");
            } else {
                send(exchange, 200, "application/json", "[" + String.join(",", found) + "]");
            }
            return;
        }
        // user_id wins over screen_name, and with neither the signed-in account is the target; a
        // non-numeric user_id throws NumberFormatException and ends as a 500.
        boolean named = params.containsKey("user_id") || params.containsKey("screen_name");
        Account target = params.containsKey("user_id") ? accounts.get(Long.parseLong(params.get("user_id")))
                : params.containsKey("screen_name") ? byScreenName(params.get("screen_name")) : me;
        if (target == null) {
            sendError(exchange, 404, 50, "User not found.");
            return;
        }
        switch (call) {
            case "account/verify_credentials.json":
            case "users/show.json":
                send(exchange, 200, "application/json", userJson(target, host));
                break;
            case "friends/ids.json":
                send(exchange, 200, "application/json", idsJson(target.follows));
                break;
            case "followers/ids.json":
                send(exchange, 200, "application/json", idsJson(followersOf(target)));
                break;
            case "friendships/create.json":
            case "friendships/destroy.json":
                // Both follow and unfollow need a named target other than the caller; unfollowing
                // someone not followed still answers 200.
                if (!named || target == me) {
                    sendError(exchange, 403, 158, "You can't follow yourself.");
                    return;
                }
                if (call.equals("friendships/create.json")) me.follows.add(target.id);
                else me.follows.remove(target.id);
                send(exchange, 200, "application/json", userJson(target, host));
                break;
            default:
                sendError(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    /**
     * Scans every account, so followers come back in file order and each call costs one pass over
     * all accounts.
     */
    private Set<Long> followersOf(Account account) {
        Set<Long> followers = new LinkedHashSet<>();
        for (Account other : accounts.values()) {
            if (other.follows.contains(account.id)) followers.add(other.id);
        }
        return followers;
    }

    /**
     * Counts are worked out on each call, so they reflect follows and unfollows at once; protected
     * is always false and created_at fixed.
     */
    private String userJson(Account account, String host) {
        String picture = host + "/profile_images/" + account.id + ".png";
        return "{\"id\":" + account.id + ",\"id_str\":\"" + account.id + "\",\"name\":" + quote(account.name)
                + ",\"screen_name\":" + quote(account.screenName) + ",\"verified\":" + account.verified
                + ",\"protected\":false,\"followers_count\":" + followersOf(account).size()
                + ",\"friends_count\":" + account.follows.size() + ",\"profile_image_url\":" + quote(picture)
                + ",\"profile_image_url_https\":" + quote(picture)
                + ",\"created_at\":\"Sat Aug 01 00:00:00 +0000 2026\"}";
    }

    /**
     * Sends every id in one page, with cursors 0 meaning there is no further page: ids 3 and 5
     * give "ids":[3,5].
     */
    private static String idsJson(Set<Long> ids) {
        StringBuilder list = new StringBuilder();
        for (long id : ids) list.append(list.length() == 0 ? "" : ",").append(id);
        return "{\"ids\":[" + list + "],\"next_cursor\":0,\"next_cursor_str\":\"0\","
                + "\"previous_cursor\":0,\"previous_cursor_str\":\"0\"}";
    }

    private static String quote(String text) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Splits on & and then on the first =, so "a=1&b&=2" gives only a=1; a pair with no key or no
     * = is dropped, and a repeated key keeps its last value.
     */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        return params;
    }

    /**
     * Form decoding, so + turns into a space as well as %xx being decoded.
     */
    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * Wraps the message in the errors array that Twitter error responses use, with its numeric
     * code.
     */
    private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        send(exchange, status, "application/json",
                "{\"errors\":[{\"code\":" + code + ",\"message\":" + quote(message) + "}]}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
        // A length of -1 tells HttpExchange there is no body, so the stream is opened only when
        // there are bytes to write.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Defaults to port 8080 and to the accounts file under stubs/twitter, both relative to the
        // working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/twitter/accounts.txt";
        TwitterStandIn standIn = new TwitterStandIn(Files.newBufferedReader(Paths.get(file)));
        standIn.start(port);
        System.out.println("Twitter stand-in on port " + port + "; point twitter4j at it with:");
        // properties() gives the port actually bound, even where the line above echoes the port
        // argument.
        standIn.properties().forEach((key, value) -> System.out.println("  -D" + key + "=" + value));
    }
}
