/*
 * Stand-in for the app's remote server, which can't be had: a small working replacement in plain
 * JDK Java. It runs inside the tests' (or the start's) JVM on a free loopback port; start() returns
 * the port and address() gives the "host:port" that the Java system property ssms.server carries
 * to the native engine (src/main/jni/ssms/net.c is its client). Besides serving the app, its
 * public methods let a test or the start act as other users and as the phone network.
 *
 * PROTOCOL (ours): lines over TCP, ASCII, ending in "\n"; fields separated by exactly one space.
 *   Argument encoding: every byte of the UTF-8 text (or of binary data) other than A-Z a-z 0-9
 *   - . _ ~ is written %XX; an empty string is an empty field; "-" alone means null (a literal
 *   "-" is sent as %2D). Numbers are plain decimal.
 *   Request:  <id> <verb> <args...>        id: any token of the client's, echoed in the reply
 *   Reply:    <id> ok <values...>   |   <id> err <reason> <values...>
 *             A reply comes before any event that its request causes.
 *   Event:    * <n> <event> <args...>      pushed by the server. n > 0: kept for the device until
 *             acknowledged with "ack <n>" (acks every event up to n) and sent again after each
 *             hello until then, so an event may repeat; n = 0: not kept, needs no ack.
 *   The first request on a connection must be "version": before it, after a refused version, or
 *   once the server requires a newer one, every request gets
 *   "err protocol_incompatible <message> <url>".
 *   Any verb but version/verify/confirm/register/login/hello needs a session (hello), else
 *   "err unauthorized". A malformed request gets "err bad_request".
 *
 * Requests and replies:
 *   version <n>                       ok | err protocol_incompatible <message> <url>
 *   verify <number>                   ok: a 6-digit code is "sent" by SMS from 0049555010 |
 *                                     err invalid_number
 *   confirm <number> <code>           ok | err wrong_code
 *   register <number> <password> <name> <email>
 *                                     ok <device> <token> | err not_verified. A number that has an
 *                                     account already gets a new one, the old one's successor.
 *   login <number> <password>         ok <device> <token> (a new device) | err wrong_password
 *   hello <device> <token>            ok <number> <name> <email> <balance> <latestPurchase|->
 *                                     <supportNumber> <supportName> | err unauthorized.
 *                                     Starts the session (the account is online), then replays
 *                                     the unacknowledged events, then the news if any.
 *   logout                            ok: the server forgets this device
 *   passwd <current> <new>            ok | err wrong_password
 *   delete <password>                 ok: the account is gone | err wrong_password
 *   profile <name> <email>            ok
 *   token <pushToken>                 ok
 *   lookup <number>...                ok, then 4 values per number: <number> <publicKey|->
 *                                     <lastChange|-> <online 0|1>; the caller now watches those
 *                                     numbers (user and presence events)
 *   successor <publicKey>             ok <number> <publicKey> <lastChange> of the account that
 *                                     replaced the one with that key | ok - when there is none
 *   recommend <number>                ok: an invitation SMS is "sent" to the number
 *   send <ref> <number> <text> [img <jpeg> | loc <latitude> <longitude>]
 *                                     ok <mid> <time> (status sent) | err not_a_user. ref: the
 *                                     sender's own id for the message, named in its status events
 *   gsend <ref> <gid> <text> [img <jpeg> | loc <latitude> <longitude>]
 *                                     ok <mid> <time> | err not_a_member
 *   feedback <ref> <happy 1|0> <text> ok <mid> <time>: a message to the support account
 *   read <mid>                        ok: the message's sender gets status read
 *   ack <n>                           ok
 *   sms <number> <text>               ok <mid> <parts> | err gateway_sms_balance_insufficient.
 *                                     Gateway SMS: one balance unit per part; a text of only
 *                                     ASCII 32-126 and newlines takes 160 characters in one part,
 *                                     153 per part when longer; any other text 70 / 67.
 *   gcreate <name> <number>...        ok <gid> <member numbers...> (numbers of no user are left out)
 *   gname <gid> <name>                ok | err not_a_member
 *   gadd <gid> <number>               ok | err not_a_member | err not_a_user
 *   gremove <gid> <number>            ok | err not_a_member
 *   gleave <gid>                      ok | err not_a_member
 *   purchase                          ok <payload>: a new transaction
 *   consume <sku> <payload> <purchaseJson> <signature>
 *                                     ok <balance>: credits 10 (gateway_sms_balance_10) or 100
 *                                     (gateway_sms_balance_100) once per transaction; again ok
 *                                     without credit | err unknown_transaction | err invalid_purchase
 *                                     (unknown sku, or the JSON names not the sku and payload)
 *   voucher <code>                    ok <credit> | err voucher-not-found - |
 *                                     err voucher-expired <campaign|-> | err voucher-already-redeemed <campaign|->
 * Events. Times are epoch seconds. An event that a request causes goes to every device concerned
 * but the one that made the request (it has the reply); a sender gets no copy of its message.
 *   * n msg <mid> <from> <gid|-> <time> <text> [img <jpeg> | loc <latitude> <longitude>]
 *                                     acknowledging it makes the message delivered
 *   * n status <ref> <mid> <delivered|read|failed> <recipientNumber>
 *                                     to the sender's devices; one per recipient (group member);
 *                                     failed: the recipient's account went before delivery
 *   * n group <gid> <name> <create|rename|add|remove|leave|state> <actor> <subject|-> <members...>
 *                                     the group after the change; members include the receiver
 *                                     while it is one ("state": the groups a new device joins;
 *                                     a new device gets the undelivered messages too)
 *   * n user <number> <publicKey|-> <lastChange|->   a watched number (re)registered or gone
 *   * n resync                        the server asks the device to resync
 *   * 0 presence <number> <0|1>       a watched account went online / offline
 *   * 0 balance <balance> <latestPurchase|->   after every change of the balance
 *   * 0 news <version> <text>
 *   * 0 unauthorized                  the server forgot this device; the session is over
 *   * 0 incompatible <message> <url>  the server now requires a newer protocol version
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public class SsmsServer {
    public static final String VERIFICATION_SENDER = "0049555010";
    public static final String SUPPORT_NUMBER = "4930555010", SUPPORT_NAME = "Support";
    public static final int PROTOCOL_VERSION = 1;

    /** An SMS the stand-in "sent" (verification code, gateway SMS, invitation). */
    public static final class Sms {
        public final String from, to, text;
        Sms(String from, String to, String text) { this.from = from; this.to = to; this.text = text; }
        public String toString() { return from + " -> " + to + ": " + text; }
    }

    /** A relayed message; status holds per recipient number: sent, delivered, read or failed. */
    public static final class Msg {
        public final int id;
        public final String from, to, text; // to: null for a group message
        public final Integer group;
        public final long time;
        public final byte[] image;
        public final Double latitude, longitude;
        public final Boolean happy; // feedback only
        public final Map<String, String> status = new ConcurrentHashMap<>();
        final Account sender;
        String ref, event;
        Msg(int id, Account sender, String to, Integer group, String text, byte[] image, Double lat, Double lon, Boolean happy) {
            this.id = id; this.sender = sender; this.from = sender.number; this.to = to; this.group = group;
            this.text = text; this.image = image; latitude = lat; longitude = lon; this.happy = happy;
            time = System.currentTimeMillis() / 1000;
        }
    }

    public static final class Group {
        public final int id;
        public volatile String name;
        final Set<Account> members = new CopyOnWriteArraySet<>();
        Group(int id, String name) { this.id = id; this.name = name; }
        public List<String> members() {
            List<String> l = new ArrayList<>();
            for (Account a : members) l.add(a.number);
            return l;
        }
    }

    static final class Account {
        final String number, key;
        String password, name, email;
        final int change;
        int balance;
        Long latestPurchase;
        boolean online, retired; // online: driven from Java, without a device
        Account successor;
        final List<Device> devices = new ArrayList<>();
        final List<Msg> inbox = new ArrayList<>();
        Account(String number, String password, String name, String email, String key, int change) {
            this.number = number; this.password = password; this.name = name; this.email = email; this.key = key; this.change = change;
        }
    }

    static final class Device {
        final int id;
        final String token;
        final Account account;
        String pushToken;
        int next = 1;
        final TreeMap<Integer, Object[]> queue = new TreeMap<>(); // n -> {line, Msg or null}
        Conn conn;
        Device(int id, String token, Account account) { this.id = id; this.token = token; this.account = account; }
    }

    private static final class Voucher {
        final int credit; final String campaign; final long expiresMillis; boolean redeemed;
        Voucher(int credit, String campaign, long expiresMillis) { this.credit = credit; this.campaign = campaign; this.expiresMillis = expiresMillis; }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>(), byKey = new HashMap<>();
    private final Map<Integer, Device> devices = new HashMap<>();
    private final Map<Integer, Msg> messages = new HashMap<>();
    private final Map<Integer, Group> groups = new HashMap<>();
    private final Map<String, Set<Account>> watchers = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Map<String, Account> transactions = new HashMap<>();
    private final Set<String> consumed = new HashSet<>();
    private final Map<String, Voucher> vouchers = new HashMap<>();
    private final List<Sms> sms = new ArrayList<>();
    private final Set<Conn> conns = new HashSet<>();
    private int ids, changes, minVersion = PROTOCOL_VERSION, newsVersion;
    private String newsText, incompatibleMessage = "", incompatibleUrl = "";
    private ServerSocket socket;

    public SsmsServer() {
        newAccount(SUPPORT_NUMBER, hex(), SUPPORT_NAME, null).online = true;
    }

    // ---- running ------------------------------------------------------------------------------

    /** Binds a free port on the loopback interface, serves in daemon threads, returns the port. */
    public synchronized int start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) new Conn(socket.accept()).start();
            } catch (IOException e) { /* closed */ }
        }, "server-accept");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    /** "host:port", the value for the system property ssms.server. */
    public String address() {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        socket.close();
        for (Conn c : new ArrayList<>(conns)) c.close();
    }

    private final class Conn extends Thread {
        final Socket s;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
        int version = -1;
        final List<String> held = new ArrayList<>(); // events while its request is handled
        boolean holding;
        Device device;

        Conn(Socket s) { this.s = s; setDaemon(true); }

        void send(String line) {
            if (holding) held.add(line);
            else out.add(line);
        }

        void close() {
            try { s.close(); } catch (IOException e) { /* gone */ }
        }

        public void run() {
            synchronized (SsmsServer.this) { conns.add(this); }
            Thread writer = new Thread(() -> {
                try {
                    OutputStream os = s.getOutputStream();
                    while (true) {
                        String l = out.take();
                        os.write((l + "\n").getBytes(StandardCharsets.ISO_8859_1));
                        if (out.isEmpty()) os.flush();
                    }
                } catch (IOException | InterruptedException e) { close(); }
            });
            writer.setDaemon(true);
            writer.start();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String line; (line = in.readLine()) != null; ) {
                    String[] a = line.split(" ", -1);
                    synchronized (SsmsServer.this) {
                        String reply;
                        holding = true;
                        try {
                            reply = a.length < 2 ? "err bad_request" : handle(this, a);
                        } catch (RuntimeException e) {
                            reply = "err bad_request";
                        }
                        out.add(a[0] + " " + reply);
                        holding = false;
                        out.addAll(held);
                        held.clear();
                    }
                }
            } catch (IOException e) { /* closed */ }
            synchronized (SsmsServer.this) {
                conns.remove(this);
                endSession(this);
            }
            writer.interrupt();
            close();
        }
    }

    // ---- the protocol -------------------------------------------------------------------------

    private String handle(Conn c, String[] a) {
        String v = a[1];
        if (v.equals("version")) c.version = Integer.parseInt(a[2]);
        if (c.version < minVersion) return "err protocol_incompatible " + enc(incompatibleMessage) + " " + enc(incompatibleUrl);
        switch (v) {
        case "version": return "ok";
        case "verify": {
            String number = arg(a, 2);
            if (!number.matches("\\d{6,15}")) return "err invalid_number";
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(number, code);
            sms.add(new Sms(VERIFICATION_SENDER, number, "Dein Bestätigungscode lautet " + code));
            return "ok";
        }
        case "confirm": {
            String number = arg(a, 2);
            if (!arg(a, 3).equals(codes.get(number))) return "err wrong_code";
            codes.remove(number);
            verified.add(number);
            return "ok";
        }
        case "register": {
            String number = arg(a, 2);
            if (!verified.remove(number)) return "err not_verified";
            return "ok " + newDevice(newAccount(number, arg(a, 3), arg(a, 4), arg(a, 5)));
        }
        case "login": {
            Account acc = accounts.get(arg(a, 2));
            if (acc == null || !acc.password.equals(arg(a, 3))) return "err wrong_password";
            return "ok " + newDevice(acc);
        }
        case "hello": {
            Device d = devices.get(Integer.parseInt(a[2]));
            if (d == null || !d.token.equals(arg(a, 3))) return "err unauthorized";
            if (c.device != d) endSession(c);
            Account acc = d.account;
            boolean was = present(acc);
            if (d.conn != null && d.conn != c) d.conn.device = null;
            c.device = d;
            d.conn = c;
            presence(acc, was);
            for (Object[] e : d.queue.values()) c.send((String) e[0]);
            if (newsVersion > 0) c.send("* 0 news " + newsVersion + " " + enc(newsText));
            return "ok " + acc.number + " " + enc(acc.name) + " " + enc(acc.email) + " " + acc.balance + " "
                    + (acc.latestPurchase == null ? "-" : acc.latestPurchase) + " " + SUPPORT_NUMBER + " " + enc(SUPPORT_NAME);
        }
        }
        Device d = c.device;
        if (d == null) return "err unauthorized";
        Account me = d.account;
        switch (v) {
        case "logout": {
            boolean was = present(me);
            removeDevice(d);
            presence(me, was);
            return "ok";
        }
        case "passwd":
            if (!me.password.equals(arg(a, 2))) return "err wrong_password";
            me.password = arg(a, 3);
            return "ok";
        case "delete":
            if (!me.password.equals(arg(a, 2))) return "err wrong_password";
            retire(me, null, d);
            return "ok";
        case "profile":
            me.name = arg(a, 2);
            me.email = arg(a, 3);
            return "ok";
        case "token":
            d.pushToken = arg(a, 2);
            return "ok";
        case "lookup": {
            StringBuilder r = new StringBuilder("ok");
            for (int i = 2; i < a.length; i++) {
                String n = arg(a, i);
                watchers.computeIfAbsent(n, k -> new HashSet<>()).add(me);
                Account u = accounts.get(n);
                r.append(' ').append(enc(n)).append(u == null ? " - - 0" : " " + u.key + " " + u.change + (present(u) ? " 1" : " 0"));
            }
            return r.toString();
        }
        case "successor": {
            Account old = byKey.get(arg(a, 2)), s = old;
            while (s != null && s.successor != null) s = s.successor;
            return s == null || s == old || s.retired ? "ok -" : "ok " + s.number + " " + s.key + " " + s.change;
        }
        case "recommend":
            sms.add(new Sms(me.number, arg(a, 2), (me.name == null ? "+" + me.number : me.name)
                    + " lädt dich ein, kostenlos über die App zu schreiben."));
            return "ok";
        case "send": case "gsend": case "feedback": {
            Account to = null;
            Group g = null;
            Boolean happy = null;
            if (v.equals("send")) {
                if ((to = accounts.get(arg(a, 3))) == null) return "err not_a_user";
            } else if (v.equals("gsend")) {
                if ((g = groups.get(Integer.parseInt(a[3]))) == null || !g.members.contains(me)) return "err not_a_member";
            } else {
                to = accounts.get(SUPPORT_NUMBER);
                happy = a[3].equals("1");
            }
            boolean img = a.length > 6 && a[5].equals("img"), loc = a.length > 7 && a[5].equals("loc");
            Msg m = send(me, arg(a, 2), to, g, arg(a, 4), img ? decBytes(a[6]) : null,
                    loc ? Double.valueOf(a[6]) : null, loc ? Double.valueOf(a[7]) : null, happy);
            return "ok " + m.id + " " + m.time;
        }
        case "read": {
            Msg m = messages.get(Integer.parseInt(a[2]));
            if (m != null) read(m, me);
            return "ok";
        }
        case "ack":
            Map<Integer, Object[]> acked = d.queue.headMap(Integer.parseInt(a[2]), true);
            for (Object[] e : new ArrayList<>(acked.values()))
                if (e[1] != null) delivered((Msg) e[1], me);
            acked.clear();
            return "ok";
        case "sms": {
            String text = arg(a, 3);
            int parts = parts(text);
            if (me.balance < parts) return "err gateway_sms_balance_insufficient";
            sms.add(new Sms(me.number, arg(a, 2), text));
            credit(me, -parts, false);
            return "ok " + (++ids) + " " + parts;
        }
        case "gcreate": {
            List<String> members = new ArrayList<>();
            for (int i = 3; i < a.length; i++) members.add(arg(a, i));
            Group g = createGroup(me, d, arg(a, 2), members);
            StringBuilder r = new StringBuilder("ok " + g.id);
            for (Account m : g.members) if (m != me) r.append(' ').append(m.number);
            return r.toString();
        }
        case "gname": case "gadd": case "gremove": case "gleave": {
            Group g = groups.get(Integer.parseInt(a[2]));
            String err = changeGroup(me, d, g, v.substring(1), v.equals("gleave") ? null : arg(a, 3));
            return err == null ? "ok" : "err " + err;
        }
        case "purchase": {
            String payload = hex();
            transactions.put(payload, me);
            return "ok " + payload;
        }
        case "consume": {
            String sku = arg(a, 2), payload = arg(a, 3), json = arg(a, 4);
            if (transactions.get(payload) != me) return "err unknown_transaction";
            int credit = sku.equals("gateway_sms_balance_10") ? 10 : sku.equals("gateway_sms_balance_100") ? 100 : 0;
            if (credit == 0 || json == null || !json.contains(payload) || !json.contains(sku)) return "err invalid_purchase";
            if (consumed.add(payload)) credit(me, credit, true);
            return "ok " + me.balance;
        }
        case "voucher": {
            Voucher vo = vouchers.get(arg(a, 2));
            if (vo == null) return "err voucher-not-found -";
            if (vo.redeemed) return "err voucher-already-redeemed " + enc(vo.campaign);
            if (vo.expiresMillis != 0 && vo.expiresMillis < System.currentTimeMillis()) return "err voucher-expired " + enc(vo.campaign);
            vo.redeemed = true;
            credit(me, vo.credit, false);
            return "ok " + vo.credit;
        }
        }
        return "err bad_request";
    }

    // ---- the work behind it -------------------------------------------------------------------

    private Account newAccount(String number, String password, String name, String email) {
        Account acc = new Account(number, password, name, email, hex(), ++changes), old = accounts.put(number, acc);
        byKey.put(acc.key, acc);
        if (old != null) retire(old, acc, null);
        else userChanged(number);
        return acc;
    }

    private String newDevice(Account acc) {
        Device d = new Device(++ids, hex(), acc);
        acc.devices.add(d);
        devices.put(d.id, d);
        for (Group g : groups.values())
            if (g.members.contains(acc)) enqueue(d, groupEvent(g, "state", acc, null), null);
        for (Msg m : acc.inbox)
            if ("sent".equals(m.status.get(acc.number))) enqueue(d, m.event, m);
        return d.id + " " + d.token;
    }

    private void removeDevice(Device d) {
        d.account.devices.remove(d);
        devices.remove(d.id);
        if (d.conn != null) d.conn.device = null;
        d.conn = null;
    }

    private void endSession(Conn c) {
        Device d = c.device;
        if (d == null) return;
        boolean was = present(d.account);
        c.device = null;
        if (d.conn == c) d.conn = null;
        presence(d.account, was);
    }

    /** The account is gone: replaced by successor (or null), its devices forgotten. */
    private void retire(Account acc, Account successor, Device except) {
        boolean was = present(acc);
        acc.retired = true;
        acc.successor = successor;
        accounts.remove(acc.number, acc);
        for (Device d : new ArrayList<>(acc.devices)) {
            if (d != except) tell(d, "unauthorized");
            removeDevice(d);
        }
        acc.online = false;
        presence(acc, was);
        for (Group g : groups.values())
            if (g.members.remove(acc)) pushGroup(g, "leave", acc, acc, null);
        for (Msg m : acc.inbox)
            if ("sent".equals(m.status.get(acc.number))) setStatus(m, acc, "failed");
        userChanged(acc.number);
    }

    private void userChanged(String number) {
        Account u = accounts.get(number);
        for (Account w : watchers.getOrDefault(number, Set.of()))
            push(w, null, "user " + number + (u == null ? " - -" : " " + u.key + " " + u.change), null);
    }

    private boolean present(Account a) {
        if (a.online) return true;
        for (Device d : a.devices) if (d.conn != null) return true;
        return false;
    }

    private void presence(Account a, boolean was) {
        boolean now = present(a);
        if (now == was) return;
        for (Account w : watchers.getOrDefault(a.number, Set.of()))
            for (Device d : w.devices) tell(d, "presence " + a.number + (now ? " 1" : " 0"));
        if (now && a.online)
            for (Msg m : a.inbox) delivered(m, a);
    }

    private void tell(Device d, String event) {
        if (d.conn != null) d.conn.send("* 0 " + event);
    }

    private void enqueue(Device d, String event, Msg m) {
        int n = d.next++;
        d.queue.put(n, new Object[] {"* " + n + " " + event, m});
        if (d.conn != null) d.conn.send("* " + n + " " + event);
    }

    /** A kept event to every device of the account but the acting one. */
    private void push(Account a, Device except, String event, Msg m) {
        for (Device d : a.devices) if (d != except) enqueue(d, event, m);
    }

    private Msg send(Account from, String ref, Account to, Group g, String text, byte[] image, Double lat, Double lon, Boolean happy) {
        Msg m = new Msg(++ids, from, to == null ? null : to.number, g == null ? null : g.id, text, image, lat, lon, happy);
        m.ref = ref;
        messages.put(m.id, m);
        String ev = m.event = "msg " + m.id + " " + from.number + " " + (g == null ? "-" : g.id) + " " + m.time + " " + enc(text)
                + (image != null ? " img " + enc(image) : lat != null ? " loc " + lat + " " + lon : "");
        for (Account r : g == null ? List.of(to) : new ArrayList<>(g.members)) {
            if (r == from) continue;
            m.status.put(r.number, "sent");
            r.inbox.add(m);
            push(r, null, ev, m);
            if (r.online) delivered(m, r);
        }
        return m;
    }

    private void setStatus(Msg m, Account to, String status) {
        m.status.put(to.number, status);
        push(m.sender, null, "status " + enc(m.ref) + " " + m.id + " " + status + " " + to.number, null);
    }

    private void delivered(Msg m, Account to) {
        if ("sent".equals(m.status.get(to.number))) setStatus(m, to, "delivered");
    }

    private void read(Msg m, Account to) {
        String s = m.status.get(to.number);
        if ("sent".equals(s) || "delivered".equals(s)) setStatus(m, to, "read");
    }

    private void credit(Account a, int delta, boolean purchase) {
        a.balance += delta;
        if (purchase) a.latestPurchase = System.currentTimeMillis() / 1000;
        for (Device d : a.devices) tell(d, "balance " + a.balance + " " + (a.latestPurchase == null ? "-" : a.latestPurchase));
    }

    static int parts(String text) {
        boolean plain = text.chars().allMatch(ch -> ch == '\n' || ch >= 32 && ch < 127);
        int one = plain ? 160 : 70, each = plain ? 153 : 67;
        return text.length() <= one ? 1 : (text.length() + each - 1) / each;
    }

    private Group createGroup(Account creator, Device except, String name, List<String> numbers) {
        Group g = new Group(++ids, name);
        g.members.add(creator);
        for (String n : numbers) if (accounts.containsKey(n)) g.members.add(accounts.get(n));
        groups.put(g.id, g);
        pushGroup(g, "create", creator, null, except);
        return g;
    }

    /** what: name, add, remove or leave; arg: the new name or the member's number. */
    private String changeGroup(Account actor, Device except, Group g, String what, String arg) {
        if (g == null || !g.members.contains(actor)) return "not_a_member";
        Account subject = what.equals("name") ? null : what.equals("leave") ? actor : accounts.get(arg);
        if (what.equals("name")) g.name = arg;
        else if (subject == null) return "not_a_user";
        else if (what.equals("add") ? !g.members.add(subject) : !g.members.remove(subject)) return what.equals("add") ? null : "not_a_member";
        List<Account> told = new ArrayList<>(g.members);
        if (subject != null && !g.members.contains(subject)) told.add(subject);
        String ev = groupEvent(g, what.equals("name") ? "rename" : what, actor, subject);
        for (Account m : told) push(m, except, ev, null);
        return null;
    }

    private void pushGroup(Group g, String action, Account actor, Account subject, Device except) {
        for (Account m : g.members) push(m, except, groupEvent(g, action, actor, subject), null);
    }

    private String groupEvent(Group g, String action, Account actor, Account subject) {
        StringBuilder ev = new StringBuilder("group " + g.id + " " + enc(g.name) + " " + action + " " + actor.number + " "
                + (subject == null ? "-" : subject.number));
        for (Account m : g.members) ev.append(' ').append(m.number);
        return ev.toString();
    }

    private String hex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    private Account live(String number) {
        Account a = accounts.get(number);
        if (a == null) throw new IllegalArgumentException("no account " + number);
        return a;
    }

    // ---- argument encoding --------------------------------------------------------------------

    static String enc(String s) {
        return s == null ? "-" : enc(s.getBytes(StandardCharsets.UTF_8));
    }

    static String enc(byte[] b) {
        if (b.length == 1 && b[0] == '-') return "%2D";
        StringBuilder sb = new StringBuilder(b.length * 3);
        for (byte x : b) {
            int c = x & 255;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '.' || c == '_' || c == '~')
                sb.append((char) c);
            else
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
        }
        return sb.toString();
    }

    static byte[] decBytes(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else b.write(c);
        }
        return b.toByteArray();
    }

    private static String arg(String[] a, int i) {
        return a[i].equals("-") ? null : new String(decBytes(a[i]), StandardCharsets.UTF_8);
    }

    // ---- driving it from Java: other users and the phone network ------------------------------

    /** Every SMS "sent" so far, oldest first. */
    public synchronized List<Sms> sentSms() { return new ArrayList<>(sms); }

    /** Creates an account as if registered elsewhere; it has no device until someone logs in. */
    public synchronized void createAccount(String number, String password, String name, String email) {
        newAccount(number, password, name, email);
    }

    /** The account registers again (newNumber may equal its number): a new account at newNumber
     *  replaces it as its successor, and its own number is no longer its. */
    public synchronized void reregister(String number, String newNumber) {
        Account old = live(number), acc = newAccount(newNumber, old.password, old.name, old.email);
        if (!old.retired) retire(old, acc, null);
    }

    /** The account is deleted, as its user does on a device: it has no successor. */
    public synchronized void deleteAccount(String number) { retire(live(number), null, null); }

    /** Another user (driven from Java) goes online or offline; online, messages to it are delivered. */
    public synchronized void setOnline(String number, boolean online) {
        Account a = live(number);
        boolean was = present(a);
        a.online = online;
        presence(a, was);
    }

    public synchronized int send(String from, String to, String text) {
        return send(live(from), null, live(to), null, text, null, null, null, null).id;
    }

    public synchronized int sendImage(String from, String to, String text, byte[] jpeg) {
        return send(live(from), null, live(to), null, text, jpeg, null, null, null).id;
    }

    public synchronized int sendLocation(String from, String to, String text, double latitude, double longitude) {
        return send(live(from), null, live(to), null, text, null, latitude, longitude, null).id;
    }

    public synchronized int sendToGroup(String from, int group, String text) {
        return send(live(from), null, null, groups.get(group), text, null, null, null, null).id;
    }

    /** The reader reads every message that `from` sent it (1:1 and in groups). */
    public synchronized void read(String reader, String from) {
        Account r = live(reader);
        for (Msg m : r.inbox) if (m.from.equals(from)) read(m, r);
    }

    /** Messages sent to the account at that number, oldest first. */
    public synchronized List<Msg> inbox(String number) { return new ArrayList<>(live(number).inbox); }

    public synchronized Msg message(int id) { return messages.get(id); }

    /** The server forgets every device of the account; their sessions get "unauthorized". */
    public synchronized void forgetDevices(String number) {
        Account a = live(number);
        boolean was = present(a);
        for (Device d : new ArrayList<>(a.devices)) {
            tell(d, "unauthorized");
            removeDevice(d);
        }
        presence(a, was);
    }

    /** From now on clients older than version get protocol_incompatible with that message and URL. */
    public synchronized void requireProtocolVersion(int version, String message, String url) {
        minVersion = version;
        incompatibleMessage = message;
        incompatibleUrl = url;
        for (Conn c : conns)
            if (c.version >= 0 && c.version < version) {
                c.send("* 0 incompatible " + enc(message) + " " + enc(url));
                endSession(c);
            }
    }

    public synchronized void giveBalance(String number, int units) { credit(live(number), units, false); }

    public synchronized int balance(String number) { return live(number).balance; }

    /** expiresMillis: epoch milliseconds, 0 for never; campaign may be null. */
    public synchronized void addVoucher(String code, int credit, String campaign, long expiresMillis) {
        vouchers.put(code, new Voucher(credit, campaign, expiresMillis));
    }

    public synchronized void publishNews(int version, String text) {
        newsVersion = version;
        newsText = text;
        for (Device d : devices.values()) tell(d, "news " + version + " " + enc(text));
    }

    public synchronized void demandResync(String number) {
        for (Device d : live(number).devices) enqueue(d, "resync", null);
    }

    /** The latest push token of the account's devices, or null. */
    public synchronized String pushToken(String number) {
        String t = null;
        for (Device d : live(number).devices) if (d.pushToken != null) t = d.pushToken;
        return t;
    }

    public synchronized List<Group> groups(String number) {
        List<Group> l = new ArrayList<>();
        for (Group g : groups.values()) if (g.members.contains(live(number))) l.add(g);
        return l;
    }

    public synchronized int createGroup(String creator, String name, String... members) {
        return createGroup(live(creator), null, name, List.of(members)).id;
    }

    public synchronized void renameGroup(String actor, int group, String name) { changeGroup(live(actor), null, groups.get(group), "name", name); }

    public synchronized void addMember(String actor, int group, String number) { changeGroup(live(actor), null, groups.get(group), "add", number); }

    public synchronized void removeMember(String actor, int group, String number) { changeGroup(live(actor), null, groups.get(group), "remove", number); }

    public synchronized void leaveGroup(String number, int group) { changeGroup(live(number), null, groups.get(group), "leave", null); }
}
