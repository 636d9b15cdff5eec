/*
 * Stand-in for the broker's back-end, which cannot be had here. A small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1, that answers every path the Tick app calls (all under
 * /pero/) in the formats the app's parsers read. Its state lives in memory, seeded from seed.txt
 * beside this file, and every answer is computed from that state and the request.
 *
 * Alone:  javac -d /tmp/broker stubs/broker/*.java && java -cp /tmp/broker:stubs broker.StandInBroker [port]
 * Tests:  StandInBroker b = StandInBroker.start(0); System.setProperty("tick.settings.url", b.settingsUrl()); ... b.close();
 */
package broker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInBroker implements Closeable {

    private static final String PREFIX = "/pero/";
    /** Settings answer fields 3 to 11 in the app's order; each is sent as its name plus Yes or No. */
    private static final String[] FLAGS = {"isAllowShortSell", "isAllowLBBuy", "isAllowLBSell", "isAllowPMEX",
            "isAllowFOK", "isAllowMIT", "isAllowMBOMBP", "isAllowCapitalAnalytics", "isSecondaryPasswordOT"};
    /** Login outcomes that open a session (3, 4 and 9 to 12 lead through the change screens). */
    private static final Set<Integer> SESSION_OUTCOMES = Set.of(0, 3, 4, 9, 10, 11, 12);
    /** The polling paths, which tell a session replaced by a newer login with "logout". */
    private static final Set<String> POLLERS = Set.of("pingPong", "feed", "ExStatsFeed", "singlefeed");

    private static final class User {
        String id, password, pin, secondary, ot, code, email, mobile, message, passcode = "";
        int identifier;
        long passcodeUntil, maxOrder;
        final Set<String> flags = new HashSet<>();
        final List<Account> accounts = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        // The last session that ended without a LogOut: a re-login carries its subscriptions over
        Session ended;
    }

    private static final class Account {
        String code, name;
        User user;
        double cash;
        final List<Holding> collateral = new ArrayList<>();
    }

    private static final class Holding {
        Scrip scrip;
        long quantity;
        double haircut;
    }

    private static final class Scrip {
        String market, symbol, name, sector, contract, lastTime;
        double prev, open, high, low, last, turnover;
        long volume, lastVolume;
        final List<Book> bids = new ArrayList<>(), asks = new ArrayList<>();
    }

    /** One order in a scrip's book: a seeded market order (order == null) or a user's resting order. */
    private static final class Book {
        long no, volume, size;
        double price;
        String broker;
        Order order;
    }

    private static final class Order {
        long no, volume, remaining;
        double price;
        User user;
        Account account;
        Scrip scrip;
        String side, market, type, exchange, status = "open";
        Book book;
    }

    private static final class Trade {
        long no, volume;
        double price;
        Order order;
        String time;
    }

    private static final class Index {
        String name;
        double prev, baseVolume, baseValue, high, low;
        List<String> members;
    }

    private static final class Session {
        String id, mbo, mbp;
        User user;
        boolean superseded;
        List<String> watch = new ArrayList<>();
        int read;
    }

    private final Map<String, String> config = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Scrip> scrips = new LinkedHashMap<>();
    private final List<Index> indices = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final List<Trade> trades = new ArrayList<>();
    private final Random random = new Random();
    // When the scrip list was last changed: a login that loaded it later gets "" (nothing new)
    private final String scripsChanged = String.format(Locale.US, "%tF %<tT.%<tL", new Date());
    private long houseNo = 900000, tradeNo, moves;
    private HttpServer server;
    /** The query of each request that carried its parameters in the URL. */
    public final List<String> urlQueries = java.util.Collections.synchronizedList(new ArrayList<>());
    private ExecutorService pool;
    /** Raw text the feed polls append to their answer, as a garbled piece from a back-end; "" for none. */
    public volatile String feedTail = "";

    /** Starts a stand-in on 127.0.0.1 (port 0 takes a free one), seeded from /broker/seed.txt. */
    public static StandInBroker start(int port) throws IOException {
        StandInBroker broker = new StandInBroker();
        try (InputStream in = StandInBroker.class.getResourceAsStream("seed.txt")) {
            broker.load(new BufferedReader(new InputStreamReader(in, UTF_8)));
        }
        broker.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        broker.pool = Executors.newCachedThreadPool();
        broker.server.setExecutor(broker.pool);
        broker.server.createContext(PREFIX, broker::handle);
        broker.server.start();
        return broker;
    }

    public static void main(String[] args) throws IOException {
        StandInBroker broker = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in broker, settings URL: " + broker.settingsUrl());
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(broker::move, 5, 5, TimeUnit.SECONDS);
    }

    /** The value for the app's tick.settings.url. */
    public String settingsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- Hooks for what a real back-end does on its own ----

    /** Sets a seed "config" value, e.g. config("isSecondaryPasswordOT", "Yes") or config("marketStatus", "Closed"). */
    public synchronized void config(String key, String value) {
        config.put(key, value);
    }

    /** Other market participants trade: each scrip trades once against its seeded book, buying and selling in turn. */
    public synchronized void move() {
        int i = 0;
        for (Scrip c : scrips.values()) {
            List<Book> side = (moves + i++) % 2 == 0 ? c.asks : c.bids;
            for (Book b : side) {
                if (b.order != null) continue;
                long v = Math.min(b.volume, Math.max(1, b.size / 4));
                quote(c, b.price, v);
                b.volume -= v;
                if (b.volume == 0) {
                    side.remove(b);
                    rest(c, side == c.bids, ++houseNo, b.price, b.size, b.broker, null);
                }
                break;
            }
        }
        moves++;
    }

    /** Executes all the user's open orders at their own price, as when a counterparty arrives. */
    public synchronized int execute(String user) {
        int n = 0;
        for (Order o : orders.values()) {
            if (o.user.id.equals(user) && o.status.equals("open")) {
                (o.side.equals("BUY") ? o.scrip.bids : o.scrip.asks).remove(o.book);
                quote(o.scrip, o.price, o.remaining);
                fill(o, o.price, o.remaining);
                n++;
            }
        }
        return n;
    }

    /** Ends the user's sessions without a LogOut (they expire): the next call with their token gets ENDUP. */
    public synchronized void dropSession(String user) {
        User u = users.get(user);
        u.ended = live(u);
        sessions.values().removeIf(s -> s.user == u);
    }

    /** Queues a message for the user's pingPong. */
    public synchronized void message(String user, String type, String text) {
        tell(users.get(user), type, text);
    }

    /** The pass code last sent to the user (by SMS on a real back-end). */
    public synchronized String passCode(String user) {
        return users.get(user).passcode;
    }

    /** The user's one-time secondary password (sent by SMS on a real back-end). */
    public synchronized String otPassword(String user) {
        return users.get(user).ot;
    }

    /** The market-watch subscription of the user's live session, or null without one. */
    public synchronized List<String> watchList(String user) {
        Session s = live(users.get(user));
        return s == null ? null : new ArrayList<>(s.watch);
    }

    public synchronized boolean loggedIn(String user) {
        return live(users.get(user)) != null;
    }

    // ---- Seed ----

    private void load(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            switch (f[0]) {
                case "config":
                    config.put(f[1], f[2]);
                    break;
                case "user": {
                    User u = new User();
                    u.id = f[1];
                    u.password = f[2];
                    u.pin = f[3];
                    u.secondary = f[4];
                    u.ot = f[5];
                    u.code = f[6];
                    u.email = f[7];
                    u.mobile = f[8];
                    u.identifier = Integer.parseInt(f[9]);
                    u.flags.addAll(Arrays.asList(f[10].split(",")));
                    u.message = f[11];
                    users.put(u.id, u);
                    break;
                }
                case "account": {
                    Account a = new Account();
                    a.code = f[1];
                    a.user = users.get(f[2]);
                    a.name = f[3];
                    a.cash = Double.parseDouble(f[4]);
                    a.user.accounts.add(a);
                    accounts.put(a.code, a);
                    break;
                }
                case "collateral": {
                    Holding h = new Holding();
                    h.scrip = scrips.get(f[2] + ":" + f[3]);
                    if (h.scrip == null) throw new IOException("Collateral before its scrip: " + line);
                    h.quantity = Long.parseLong(f[4]);
                    h.haircut = Double.parseDouble(f[5]);
                    accounts.get(f[1]).collateral.add(h);
                    break;
                }
                case "scrip":
                    scrip(f[1], f[2], f[3], f[4], null, f, 5);
                    break;
                case "contract":
                    scrip("FUT", f[1], f[2], f[3], String.join(";", Arrays.copyOfRange(f, 1, 7)), f, 7);
                    break;
                case "index": {
                    Index x = new Index();
                    x.name = f[1];
                    x.prev = x.high = x.low = Double.parseDouble(f[2]);
                    x.baseVolume = Double.parseDouble(f[3]);
                    x.baseValue = Double.parseDouble(f[4]);
                    x.members = f[5].equals("*") ? null : Arrays.asList(f[5].split(","));
                    indices.add(x);
                    break;
                }
                default:
                    throw new IOException("Unknown seed line: " + line);
            }
        }
    }

    private void scrip(String market, String symbol, String name, String sector, String contract, String[] f, int i) {
        Scrip c = new Scrip();
        c.market = market;
        c.symbol = symbol;
        c.name = name;
        c.sector = sector;
        c.contract = contract;
        c.prev = Double.parseDouble(f[i]);
        c.open = Double.parseDouble(f[i + 1]);
        c.high = Double.parseDouble(f[i + 2]);
        c.low = Double.parseDouble(f[i + 3]);
        c.last = Double.parseDouble(f[i + 4]);
        c.volume = Long.parseLong(f[i + 5]);
        c.turnover = c.volume * c.last;
        c.lastTime = now();
        for (int side = 0; side < 2; side++) {
            for (String o : f[i + 6 + side].split(" ")) {
                String[] p = o.split("/");
                rest(c, side == 0, ++houseNo, Double.parseDouble(p[0]), Long.parseLong(p[1]), p[2], null);
            }
        }
        scrips.put(symbol + ":" + market, c);
    }

    /** Puts an order into the book behind the orders of the same or a better price. */
    private static Book rest(Scrip c, boolean buy, long no, double price, long volume, String broker, Order order) {
        Book b = new Book();
        b.no = no;
        b.price = price;
        b.volume = b.size = volume;
        b.broker = broker;
        b.order = order;
        List<Book> side = buy ? c.bids : c.asks;
        int i = 0;
        while (i < side.size() && (buy ? side.get(i).price >= price : side.get(i).price <= price)) i++;
        side.add(i, b);
        return b;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The app posts its parameters as a form body; a query in the URL is read too, and kept for the tests
            String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) urlQueries.add(raw);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = host == null ? settingsUrl() : "http://" + host + PREFIX;
            String body;
            try {
                synchronized (this) {
                    Map<String, String> params = query(raw);
                    params.putAll(query(form));
                    body = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), params, base);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                body = "Error in request";
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = decode(pair.substring(0, eq)), value = decode(pair.substring(eq + 1));
            q.put(key, value);
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private String answer(String path, Map<String, String> q, String base) {
        // A test's fixed answer for a path, set by config("answer:" + path, body) and cleared with null
        if (config.get("answer:" + path) != null) return config.get("answer:" + path);
        switch (path) {
            case "CheckSettingsServlet":
                return settings(base);
            case "AndroidLoginServlet":
            case "ReloginServlet":
                return login(q);
            case "ScripServlet":
                return "false".equals(q.get("IsReLoad")) && q.getOrDefault("ScripLoadDateTime", "").compareTo(scripsChanged) > 0
                        ? "" : scripList();
            case "PMEXContract":
                return contracts();
            case "Util":
                return "MarketNames".equals(q.get("type")) ? marketNames() : "Unknown type";
            case "CapitalAnalyticsServlet":
                return analytics(users.get(q.getOrDefault("userID", "")), base);
            default:
        }
        Session s = sessions.get(q.getOrDefault("SESSION_ID", ""));
        if (s == null) return "ENDUP";
        if (s.superseded) return POLLERS.contains(path) ? "logout" : "ENDUP";
        User u = s.user;
        switch (path) {
            case "GetAccount":
                return accountList(u, "SetPreferredAccount".equals(q.get("FromActivity")));
            case "ValidateSecondaryPasswordOTServlet":
                return u.ot.equals(q.get("SecondaryPassword")) ? "Valid" : "Invalid";
            case "SetNewSecondaryPasswordOTServlet":
                u.ot = "ot" + digits(6);
                send(u, "one-time secondary password", u.ot);
                return "true";
            case "pingPong": {
                String r = String.join("<>", u.messages.subList(Math.min(s.read, u.messages.size()), u.messages.size()));
                s.read = u.messages.size();
                return r.isEmpty() ? "OK" : r;
            }
            case "feed":
                return "Subscribe".equals(q.get("Type")) ? subscribe(s, q.getOrDefault("Action", "")) : receive(s);
            case "singlefeed":
                return singleFeed(find(q.getOrDefault("symbollist", "").split("\\|")[0]));
            case "ExStatsFeed":
                return indexFeed();
            case "TopMoversServlet":
                return topMovers(q);
            case "order":
                return order(u, q);
            case "cancelorderinfo":
                return orderInfo(order(u, q.get("orderNo")));
            case "cancelOrder":
                return cancel(order(u, q.get("origorderno")));
            case "LogsServletAndroid":
                return page(logRows(u, accounts.get(q.getOrDefault("acc", "")), q.getOrDefault("logname", "")), q);
            case "exposure":
                return exposure(u, accounts.get(q.getOrDefault("account", "")));
            case "SecondaryPassword":
                return secondaryPassword(u, q);
            case "CreatePin":
                return createPin(u, q);
            case "ChangePassword":
                return changePassword(u, q);
            case "ChangePin":
                return changePin(u, q);
            case "LogOut":
                sessions.remove(s.id);
                return "success";
            default:
                return "Unknown path";
        }
    }

    // ---- Settings, login, accounts, scrips ----

    private String settings(String base) {
        StringBuilder sb = new StringBuilder("1|").append(base).append('|').append(config.get("update"));
        for (String flag : FLAGS) sb.append('|').append(flag).append(yes(flag) ? "Yes" : "No");
        return sb.toString();
    }

    private boolean yes(String key) {
        return "Yes".equalsIgnoreCase(config.get(key));
    }

    private String login(Map<String, String> q) {
        String name = q.getOrDefault("userid", "").trim();
        User u = users.get(name);
        Session s = null;
        int id;
        if (yes("serverOffline")) id = 7;
        else if (u == null || !u.password.equals(q.get("password"))) id = 6;
        else if (u.flags.contains("single") && live(u) != null) id = 8;
        else id = u.identifier;
        if (SESSION_OUTCOMES.contains(id) && u != null) {
            for (Session old : sessions.values()) if (old.user == u) old.superseded = true;
            s = new Session();
            s.id = "S" + UUID.randomUUID().toString().replace("-", "");
            s.user = u;
            sessions.put(s.id, s);
            if ("true".equals(q.get("isReLogin")) && u.ended != null) {
                s.watch = u.ended.watch;
                s.mbo = u.ended.mbo;
                s.mbp = u.ended.mbp;
            }
        }
        User k = id == 6 || id == 7 ? null : u;
        return obj("userID", k == null ? name : k.id, "userCode", k == null ? "" : k.code,
                "identifier", String.valueOf(id), "maxOrder", String.valueOf(k == null ? 0 : k.maxOrder),
                "FeedSessionID", s == null ? "" : s.id, "checkPriceLimit", "Y",
                "account", k == null || k.accounts.isEmpty() ? "" : k.accounts.get(0).code,
                "versionDetails", config.get("version"), "positionTitles", config.get("positionTitles"),
                "customErrorMessage", "", "serverVersion", config.get("version"),
                "customMessage", k != null && id == 99 ? k.message : "");
    }

    private Session live(User u) {
        Session live = null;
        for (Session s : sessions.values()) if (s.user == u && !s.superseded) live = s;
        return live;
    }

    private static String accountList(User u, boolean objects) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Account a : u.accounts) {
            j.add(objects ? obj("account", a.code, "name", a.name) : "[" + str(a.code) + "," + str(a.name) + "]");
        }
        return j.toString();
    }

    private String scripList() {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Scrip c : scrips.values()) {
            if (c.contract == null) j.add(obj("market", c.market, "symbol", c.symbol, "symbolName", c.name, "sectorName", c.sector));
        }
        return j.toString();
    }

    private String contracts() {
        StringBuilder sb = new StringBuilder();
        for (Scrip c : scrips.values()) if (c.contract != null) sb.append(c.contract).append('|');
        return sb.length() == 0 ? "No contracts" : sb.toString();
    }

    private String marketNames() {
        Set<String> markets = new LinkedHashSet<>();
        for (Scrip c : scrips.values()) if (c.contract == null) markets.add(c.market);
        // The app lists the odd-lot board for every regular scrip.
        if (markets.contains("REG")) markets.add("ODL");
        return String.join(";", markets);
    }

    private String analytics(User u, String base) {
        if (u == null) return "error|Unknown user";
        return u.flags.contains("analytics") ? "success|" + base + "analytics?userID=" + u.id
                : "error|No analytics available for this user";
    }

    // ---- Market data ----

    /** The scrip of "SYMBOL:MARKET"; the odd-lot and leverage boards trade the regular scrip. */
    private Scrip find(String key) {
        int colon = key.indexOf(':');
        if (colon < 0) return null;
        String symbol = key.substring(0, colon), market = key.substring(colon + 1);
        Scrip c = scrips.get(symbol + ":" + market);
        return c != null || !(market.equals("ODL") || market.equals("LB")) ? c : scrips.get(symbol + ":REG");
    }

    private String subscribe(Session s, String action) {
        int bar = action.indexOf('|');
        List<String> list = new ArrayList<>();
        for (String e : action.substring(bar + 1).replace("[", "").replace("]", "").split("[,;]")) {
            if (!e.isBlank()) list.add(e.trim());
        }
        String kind = bar < 0 ? action : action.substring(0, bar);
        if (kind.equals("MKT-FEED")) s.watch = list;
        else if (kind.equals("MBO-FEED")) s.mbo = list.isEmpty() ? null : list.get(0);
        else if (kind.equals("MBP-FEED")) s.mbp = list.isEmpty() ? null : list.get(0);
        return config.get("marketStatus");
    }

    /** The shared poll of Home, MBO and MBP: MKT rows first, then the status, then the books subscribed. */
    private String receive(Session s) {
        String status = config.get("marketStatus");
        StringJoiner rows = new StringJoiner("||");
        for (String key : s.watch) {
            Scrip c = find(key);
            if (c == null) continue;
            String[] k = key.split(":", 2);
            double bid = best(c.bids), ask = best(c.asks), change = c.last - c.prev;
            String bidVolume = String.valueOf(level(c.bids)), askVolume = String.valueOf(level(c.asks));
            rows.add(String.join(";", k[0], k[1], bidVolume, f2(bid), f2(ask), askVolume, "", k[1], f2(change), k[0],
                    f2(c.last), status, f2(change), f2(c.volume == 0 ? c.last : c.turnover / c.volume), f2(ask - bid),
                    bidVolume, askVolume, String.valueOf(c.volume), f2(bid), f2(ask)));
        }
        StringBuilder r = new StringBuilder(rows.length() == 0 ? status : "MKT-FEED*" + rows + "%" + status);
        Scrip c;
        if (s.mbo != null && (c = find(s.mbo)) != null) {
            r.append("%MBO-FEED*").append(s.mbo.replace(':', ';')).append(';').append(now()).append(';')
                    .append(orderDepth(c.bids)).append(';').append(orderDepth(c.asks)).append('|');
        }
        if (s.mbp != null && (c = find(s.mbp)) != null) {
            r.append("%MBP-FEED*").append(s.mbp.replace(':', ';')).append(';').append(now()).append(';')
                    .append(priceDepth(c.bids)).append(';').append(priceDepth(c.asks)).append('|');
        }
        return r.append(feedTail).toString();
    }

    /** MBO: up to ten orders a side as price,volume,broker,order number. */
    private static String orderDepth(List<Book> side) {
        StringJoiner j = new StringJoiner("$");
        for (Book b : side.subList(0, Math.min(10, side.size()))) j.add(f2(b.price) + "," + b.volume + "," + b.broker + "," + b.no);
        return j.toString();
    }

    /** MBP: up to ten price levels a side as order count,volume,price. */
    private static String priceDepth(List<Book> side) {
        StringJoiner j = new StringJoiner("$");
        for (int i = 0, levels = 0; i < side.size() && levels < 10; levels++) {
            double price = side.get(i).price;
            long volume = 0;
            int count = 0;
            for (; i < side.size() && side.get(i).price == price; i++, count++) volume += side.get(i).volume;
            j.add(count + "," + volume + "," + f2(price));
        }
        return j.toString();
    }

    private static double best(List<Book> side) {
        return side.isEmpty() ? 0 : side.get(0).price;
    }

    /** The volume at the best price of a side. */
    private static long level(List<Book> side) {
        long volume = 0;
        for (Book b : side) {
            if (b.price != side.get(0).price) break;
            volume += b.volume;
        }
        return volume;
    }

    private double cap(Scrip c, int sign) {
        return Math.round(c.prev * (1 + sign * Double.parseDouble(config.get("capPercent")) / 100) * 100) / 100.0;
    }

    private String singleFeed(Scrip c) {
        if (c == null) return obj("feedString", "", "capObject", "{}");
        String feed = String.join(";", c.symbol, String.valueOf(c.volume), f2(c.last), String.valueOf(c.lastVolume),
                f2(c.high), f2(c.low), c.lastTime, f2(c.last - c.prev), f2(best(c.bids)), f2(best(c.asks)), f2(c.open),
                f2(c.prev), String.valueOf(level(c.bids)), String.valueOf(level(c.asks)),
                "MKTSTATUS" + config.get("marketStatus"));
        return obj("feedString", feed, "capObject", obj("lowerLocked", f2(cap(c, -1)), "upperCapped", f2(cap(c, 1))));
    }

    /** The four indices; each moves with its members' prices from its previous close. */
    private String indexFeed() {
        StringJoiner j = new StringJoiner("$");
        for (Index x : indices) {
            double sumLast = 0, sumPrev = 0, volume = x.baseVolume, value = x.baseValue;
            int up = 0, down = 0, same = 0;
            for (Scrip c : scrips.values()) {
                if (c.contract != null || !c.market.equals("REG") || x.members != null && !x.members.contains(c.symbol)) continue;
                sumLast += c.last;
                sumPrev += c.prev;
                volume += c.volume;
                value += c.turnover;
                if (c.last > c.prev) up++;
                else if (c.last < c.prev) down++;
                else same++;
            }
            double v = sumPrev == 0 ? x.prev : x.prev * sumLast / sumPrev;
            x.high = Math.max(x.high, v);
            x.low = Math.min(x.low, v);
            j.add("IDX^" + String.join(";", x.name, f2(v), f2(v - x.prev), f2((v - x.prev) * 100 / x.prev), f2(x.high),
                    f2(x.low), f2(x.prev), String.valueOf(up), String.valueOf(down), String.valueOf(same),
                    String.format(Locale.US, "%.0f", volume), String.format(Locale.US, "%.0f", value)));
        }
        return j.toString();
    }

    private String topMovers(Map<String, String> q) {
        if (!"VolumeLeaders".equals(q.get("type"))) return "Unknown type";
        StringBuilder sb = new StringBuilder();
        scrips.values().stream().filter(c -> c.market.equals("REG") && c.contract == null)
                .sorted((a, b) -> Long.compare(b.volume, a.volume)).limit(Math.max(0, lng(q.getOrDefault("count", "10"))))
                .forEach(c -> sb.append(String.join(";", c.symbol, f2(c.last), f2(c.last - c.prev), String.valueOf(c.volume))).append('|'));
        return sb.length() == 0 ? "No volume leaders" : sb.toString();
    }

    // ---- Orders ----

    private String order(User u, Map<String, String> q) {
        Account a = accounts.get(q.getOrDefault("account", ""));
        if (a == null || a.user != u) return "Invalid account";
        if (!u.pin.equals(q.get("pin"))) return "Invalid PIN";
        String status = config.get("marketStatus");
        if (status.equals("Closed") || status.equals("RDY")) return "Market is closed";
        String market = q.getOrDefault("market", ""), side = q.getOrDefault("buysell", ""), type = q.getOrDefault("order", "");
        Scrip c = find(q.getOrDefault("scrip", "") + ":" + market);
        if (c == null) return "Invalid scrip";
        long volume = lng(q.get("volume"));
        if (volume <= 0) return "Invalid volume";
        if (!Set.of("BUY", "SEL", "SHS").contains(side)) return "Invalid side";
        if (!Set.of("Limit", "StopLoss", "mktorder", "FOK", "MIT").contains(type)) return "Invalid order type";
        boolean atMarket = type.equals("mktorder");
        double price = atMarket ? 0 : dbl(q.get("price"));
        if (!atMarket && price <= 0) return "Invalid price";
        if (!atMarket && (price < cap(c, -1) || price > cap(c, 1))) return "Price out of range";

        Order o = new Order();
        long no = lng(q.get("orderno"));
        o.no = no > 0 && !orders.containsKey(no) ? no : orders.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        o.volume = o.remaining = volume;
        o.price = price;
        o.user = u;
        o.account = a;
        o.scrip = c;
        o.side = side;
        o.market = market;
        o.type = type;
        o.exchange = q.getOrDefault("exchange", "KSE");
        orders.put(o.no, o);
        u.maxOrder = Math.max(u.maxOrder, o.no);
        tell(u, "Order", "Order " + o.no + " " + side + " " + volume + " " + c.symbol
                + (atMarket ? " at market" : " @ " + f2(price)) + " accepted");

        boolean buy = side.equals("BUY");
        List<Book> opposite = buy ? c.asks : c.bids;
        long available = 0;
        for (Book b : opposite) if (atMarket || (buy ? b.price <= price : b.price >= price)) available += b.volume;
        if (!type.equals("FOK") || available >= volume) {
            while (o.remaining > 0 && !opposite.isEmpty()) {
                Book b = opposite.get(0);
                if (!atMarket && (buy ? b.price > price : b.price < price)) break;
                long v = Math.min(o.remaining, b.volume);
                quote(c, b.price, v);
                fill(o, b.price, v);
                if (b.order != null) fill(b.order, b.price, v);
                b.volume -= v;
                if (b.volume == 0) opposite.remove(0);
            }
        }
        if (o.remaining > 0) {
            if (atMarket || type.equals("FOK")) {
                o.status = "cancelled";
                tell(u, "Cancel", "Order " + o.no + " cancelled: " + o.remaining + " not filled");
            } else {
                o.book = rest(c, buy, o.no, price, o.remaining, config.get("brokerCode"), o);
            }
        }
        return "Order has been sent to Trade Server.";
    }

    /** Records a trade of v at price for the order, with its pingPong message. */
    private void fill(Order o, double price, long v) {
        Trade t = new Trade();
        t.no = ++tradeNo;
        t.order = o;
        t.price = price;
        t.volume = v;
        t.time = now();
        trades.add(t);
        o.remaining -= v;
        if (o.remaining == 0) o.status = "executed";
        String text = "Order " + o.no + " executed " + v + " " + o.scrip.symbol + " @ " + f2(price);
        if ("PMEX".equals(o.exchange)) o.user.messages.add("PMEX_ORDER_EXE|" + o.no + "|PMEX " + text + "|" + o.scrip.symbol + "|Trade$" + t.no);
        else tell(o.user, "Trade", text);
    }

    /** A trade moves the scrip's quote. */
    private static void quote(Scrip c, double price, long v) {
        c.last = price;
        c.lastVolume = v;
        c.volume += v;
        c.turnover += price * v;
        c.high = Math.max(c.high, price);
        c.low = Math.min(c.low, price);
        c.lastTime = now();
    }

    private Order order(User u, String no) {
        Order o = orders.get(lng(no));
        return o != null && o.user == u ? o : null;
    }

    private static String orderInfo(Order o) {
        if (o == null || !o.status.equals("open")) return "Order not found";
        return String.join("|", o.side, o.market, o.type, o.scrip.symbol, String.valueOf(o.remaining), f2(o.price),
                o.account.code, String.valueOf(o.no));
    }

    private String cancel(Order o) {
        if (o == null) return "Order not found";
        if (!o.status.equals("open")) return "Order already " + o.status;
        (o.side.equals("BUY") ? o.scrip.bids : o.scrip.asks).remove(o.book);
        o.status = "cancelled";
        tell(o.user, "Cancel", "Order " + o.no + " cancelled");
        return "Order " + o.no + " cancelled successfully.";
    }

    private void tell(User u, String type, String text) {
        u.messages.add(now() + "``" + type + "``" + text);
    }

    // ---- Logs and exposure ----

    private List<String> logRows(User u, Account a, String name) {
        List<String> rows = new ArrayList<>();
        if (a == null || a.user != u) return rows;
        Map<String, double[]> totals = new LinkedHashMap<>();
        switch (name) {
            case "trade":
                for (Trade t : trades) {
                    Order o = t.order;
                    if (o.account == a) rows.add(String.join(";", o.scrip.symbol, a.code, o.market, t.time, side(o), f2(t.price),
                            f2(t.price * t.volume), String.valueOf(t.volume), String.valueOf(o.no), String.valueOf(t.no)));
                }
                break;
            case "outstanding":
                for (Order o : orders.values()) {
                    if (o.account == a && o.status.equals("open")) rows.add(String.join(";", o.scrip.symbol, String.valueOf(o.no),
                            o.market, o.type, side(o), f2(o.price), String.valueOf(o.remaining), a.code));
                }
                break;
            case "consolidateTrade":
                for (Trade t : trades) if (t.order.account == a) add(totals, t.order, t.volume, t.price);
                break;
            case "consolidateOutstanding":
                for (Order o : orders.values()) if (o.account == a && o.status.equals("open")) add(totals, o, o.remaining, o.price);
                break;
            case "OpenPosition":
                for (Map.Entry<Scrip, double[]> e : positions(a).entrySet()) {
                    Scrip c = e.getKey();
                    double[] p = e.getValue();
                    double buyAvg = avg(p[1], p[0]), sellAvg = avg(p[3], p[2]), net = p[0] - p[2], cost = p[1] - p[3];
                    double breakEven = avg(cost, net), mtm = net * c.last - cost;
                    rows.add(String.join(";", c.symbol, String.valueOf((long) p[0]), f2(p[1]), f2(buyAvg), String.valueOf((long) p[2]),
                            f2(p[3]), f2(sellAvg), String.valueOf((long) net), f2(c.last), f2(net > 0 ? buyAvg : net < 0 ? sellAvg : 0),
                            f2(breakEven), f2(mtm), f2(avg(mtm, Math.abs(net)))));
                }
                break;
            case "Collateral":
                for (Holding h : a.collateral) {
                    Scrip c = h.scrip;
                    double value = h.quantity * c.last;
                    rows.add(String.join(";", c.symbol, String.valueOf(h.quantity), f2(value), f2(value * (1 - h.haircut / 100)),
                            f2(c.last), f2(h.haircut), f2(c.prev), f2(c.open), f2(c.high), f2(c.low), f2(best(c.bids)), f2(best(c.asks))));
                }
                break;
            default:
        }
        for (Map.Entry<String, double[]> e : totals.entrySet()) {
            double[] t = e.getValue();
            rows.add(a.code + ";" + e.getKey() + ";" + f2(avg(t[1], t[0])) + ";" + (long) t[0] + ";" + f2(t[1]));
        }
        return rows;
    }

    private static void add(Map<String, double[]> totals, Order o, long volume, double price) {
        double[] t = totals.computeIfAbsent(o.scrip.symbol + ";" + side(o), k -> new double[2]);
        t[0] += volume;
        t[1] += volume * price;
    }

    /** Per scrip of the account's trades: bought volume, bought amount, sold volume, sold amount. */
    private Map<Scrip, double[]> positions(Account a) {
        Map<Scrip, double[]> positions = new LinkedHashMap<>();
        for (Trade t : trades) {
            if (t.order.account != a) continue;
            double[] p = positions.computeIfAbsent(t.order.scrip, k -> new double[4]);
            int i = t.order.side.equals("BUY") ? 0 : 2;
            p[i] += t.volume;
            p[i + 1] += t.volume * t.price;
        }
        return positions;
    }

    private String exposure(User u, Account a) {
        if (a == null || a.user != u) return "[]";
        double collateral = 0, exposure = 0, realized = 0, unrealized = 0;
        for (Holding h : a.collateral) collateral += h.quantity * h.scrip.last * (1 - h.haircut / 100);
        for (Map.Entry<Scrip, double[]> e : positions(a).entrySet()) {
            double[] p = e.getValue();
            double last = e.getKey().last, buyAvg = avg(p[1], p[0]), sellAvg = avg(p[3], p[2]), net = p[0] - p[2];
            exposure += Math.abs(net) * last;
            realized += Math.min(p[0], p[2]) * (sellAvg - buyAvg);
            unrealized += net * (last - (net > 0 ? buyAvg : sellAvg));
        }
        for (Order o : orders.values()) if (o.account == a && o.status.equals("open")) exposure += o.remaining * o.price;
        return "[[" + arr("Account", "Account Title") + "," + arr(a.code, a.name) + "],["
                + arr("Cash Balance", "Collateral Value", "Exposure", "Margin Available") + ","
                + arr(money(a.cash), money(collateral), money(exposure), money(a.cash + collateral - exposure)) + "],["
                + arr("Realized Profit / Loss", "Unrealized Profit / Loss") + "," + arr(money(realized), money(unrealized)) + "]]";
    }

    private static String side(Order o) {
        return o.side.equals("BUY") ? "Buy" : "Sell";
    }

    private static String page(List<String> rows, Map<String, String> q) {
        int size = (int) Math.max(1, lng(q.getOrDefault("recordSize", "15")));
        int from = (int) Math.max(0, (lng(q.getOrDefault("pageNo", "1")) - 1) * size);
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < Math.min(rows.size(), from + size); i++) sb.append(rows.get(i)).append('|');
        return sb.append('^').append(rows.size()).toString();
    }

    // ---- Passwords, PIN and pass codes ----

    private String secondaryPassword(User u, Map<String, String> q) {
        String type = q.getOrDefault("type", ""), password = q.getOrDefault("password", "");
        switch (type) {
            case "MatchSecondaryPassword":
                return String.valueOf(u.secondary.equals(password));
            case "GenerateSecondaryPasscode":
            case "SecondaryMust":
                if (!u.password.equals(password)) return "Password is wrong";
                if (!u.email.equalsIgnoreCase(q.getOrDefault("email", "").trim())) return "Email is wrong";
                if (!u.mobile.equals(q.getOrDefault("mobileNo", "").trim())) return "Mobile is wrong";
                if (u.flags.contains("demo")) return "Demo User";
                if (u.accounts.isEmpty()) return "Account Not Allocated";
                if (type.equals("GenerateSecondaryPasscode") && System.currentTimeMillis() < u.passcodeUntil) return "Last Request Not Expire";
                u.passcode = digits(6);
                u.passcodeUntil = System.currentTimeMillis() + 1000 * lng(config.get("passcodeSeconds"));
                send(u, "pass code", u.passcode);
                return "ALL Correct";
            case "SetSecondaryPassword": {
                String refused = usePasscode(u, q.get("passcode"));
                if (refused != null) return refused;
                u.secondary = password;
                return "Secondary Password Changed";
            }
            default:
                return "Error: unknown type";
        }
    }

    /** Checks and uses up the user's pass code; null when it matched. */
    private static String usePasscode(User u, String code) {
        if (u.passcode.isEmpty() || System.currentTimeMillis() > u.passcodeUntil) return "Pass Code Expired";
        if (!u.passcode.equals(code)) return "Pass Code Not Matched";
        u.passcode = "";
        u.passcodeUntil = 0;
        return null;
    }

    private String createPin(User u, Map<String, String> q) {
        String pin = q.getOrDefault("newpin", "");
        if (!pin.equals(q.get("confirmpin"))) return "Error: new PIN and confirm PIN differ";
        if (!pin.matches("\\d{4}")) return "Error: PIN must be four digits";
        String refused = usePasscode(u, q.get("passcode"));
        if (refused != null) return refused;
        setPin(u, pin);
        return "PIN Changed";
    }

    private static String changePassword(User u, Map<String, String> q) {
        if (!u.id.equals(q.get("userName"))) return "User not exist";
        if (!u.password.equals(q.get("currentpass"))) return "Invalid old password";
        u.password = q.getOrDefault("changepass", "");
        // The password is done; a PIN still to change stays due (10 and 12 go on to ChangePIN).
        if (u.identifier == 3 || u.identifier == 4 || u.identifier == 11) u.identifier = 0;
        if (u.identifier == 10 || u.identifier == 12) u.identifier = 9;
        return "Password changed successfully";
    }

    private static String changePin(User u, Map<String, String> q) {
        if (!u.password.equals(q.get("password"))) return "Invalid/Wrong Password";
        if (!u.pin.equals(q.get("oldpin"))) return "Invalid old PIN";
        String pin = q.getOrDefault("newpin", "");
        if (pin.equals(u.pin)) return "New PIN should be different form old PIN";
        if (!pin.equals(q.get("confirmpin"))) return "New PIN and confirm PIN should be same";
        setPin(u, pin);
        return "Pin changed successfully !";
    }

    private static void setPin(User u, String pin) {
        u.pin = pin;
        if (u.identifier == 9) u.identifier = 0;
        if (u.identifier == 10 || u.identifier == 12) u.identifier = 4;
    }

    /** Stands for the SMS a real back-end sends. */
    private static void send(User u, String what, String code) {
        System.out.println("Stand-in broker: " + what + " for " + u.id + ": " + code);
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < n) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---- Formats ----

    private static String now() {
        return String.format(Locale.US, "%tT", new Date());
    }

    private static double avg(double amount, double volume) {
        return volume == 0 ? 0 : amount / volume;
    }

    private static String f2(double x) {
        return String.format(Locale.US, "%.2f", Math.round(x * 100) / 100.0 + 0.0);
    }

    private static String money(double x) {
        return String.format(Locale.US, "%,.2f", Math.round(x * 100) / 100.0 + 0.0);
    }

    private static long lng(String s) {
        try {
            return Long.parseLong(s.replace(",", "").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.replace(",", "").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String str(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String obj(String... keysAndValues) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keysAndValues.length; i += 2) j.add(str(keysAndValues[i]) + ":" + str(keysAndValues[i + 1]));
        return j.toString();
    }

    private static String arr(String... values) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (String v : values) j.add(str(v));
        return j.toString();
    }
}
