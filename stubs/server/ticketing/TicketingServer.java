// Stand-in for the cinema's ticketing server (firemonkey.php) and its payment page, written from the app's callers (ApiRequest, AppUtils, BookingParser, pages/*), for tests and the start command.
// Data: stubs/ticketing-data.json (system property ticketing.data). State (holds, orders, points, payments, e-mails) lives in memory.
// Payment page: a card number passing the Luhn check is paid; the data's "declineCard" (4000000000000002) is declined, as is a bad expiry (MMYY) or CVV.
package ticketing;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class TicketingServer {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss"), DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final java.nio.charset.Charset U8 = StandardCharsets.UTF_8;

    /** A seat of a plan: id (its index in plan and seatMap), section (a ticket seatCode), type, and its map char before sales. */
    record Seat(int id, String section, int col, int row, String label, int num, char type, char base) {}

    /** Seats held for one reserveSeats call. */
    static class Hold {
        String perf, site, section; int qty; List<Integer> seats = new ArrayList<>(); long expires;
    }

    final HttpServer http;
    final ExecutorService pool;
    final JsonObject data;
    final String circuit;
    final LocalDate startDay;
    final Map<String, JsonObject> sites = new LinkedHashMap<>(), films = new LinkedHashMap<>(), perfs = new LinkedHashMap<>(), cards = new HashMap<>();
    final Map<String, LocalDateTime> times = new HashMap<>();
    final Map<String, List<Seat>> plans = new HashMap<>();
    final Map<String, Hold> holds = new LinkedHashMap<>();
    final Map<String, Set<Integer>> soldSeats = new HashMap<>();
    final Map<String, Integer> soldCount = new HashMap<>(), points = new HashMap<>();
    final Map<String, Map<String, String>> payments = new HashMap<>(), orders = new HashMap<>();
    final List<Map<String, String>> emails = new ArrayList<>();
    int audit, seq;
    final Random rnd = new Random();

    TicketingServer(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of(System.getProperty("ticketing.data", "stubs/ticketing-data.json")))).getAsJsonObject();
        circuit = g(data, "circuitCode");
        audit = n(g(data, "firstAudit"), 100001);
        for (JsonElement e : data.getAsJsonArray("sites")) sites.put(g(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("films")) films.put(g(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("loyaltyCards")) {
            JsonObject c = e.getAsJsonObject();
            cards.put(g(c, "number"), c);
            points.put(g(c, "number"), n(g(c, "points"), 0));
        }
        for (Map.Entry<String, JsonElement> p : data.getAsJsonObject("plans").entrySet()) {
            List<Seat> seats = new ArrayList<>();
            JsonArray rows = p.getValue().getAsJsonObject().getAsJsonArray("rows");
            for (int r = 0; r < rows.size(); r++) {
                JsonObject row = rows.get(r).getAsJsonObject();
                String s = g(row, "seats");
                for (int c = 0, num = 0; c < s.length(); c++) {
                    char ch = s.charAt(c);
                    if (ch == ' ') continue;
                    boolean blocked = ch == '8' || ch == '9';
                    seats.add(new Seat(seats.size(), g(row, "section"), c + 1, r + 1, g(row, "label"), ++num, blocked ? '0' : ch, blocked ? ch : '0'));
                }
            }
            plans.put(p.getKey(), seats);
        }
        // Performance times: "day"+"time" (HHmm), or "minutesFromNow" today, squeezed into what is left of today.
        LocalDateTime now = LocalDateTime.now().withSecond(0).withNano(0);
        startDay = now.toLocalDate();
        long left = Math.max(0, Duration.between(now, startDay.atTime(23, 59)).toMinutes()), max = 1;
        for (JsonElement e : data.getAsJsonArray("performances")) max = Math.max(max, n(g(e.getAsJsonObject(), "minutesFromNow"), 0));
        for (JsonElement e : data.getAsJsonArray("performances")) {
            JsonObject pf = data.getAsJsonObject("perfDefaults").deepCopy();
            e.getAsJsonObject().entrySet().forEach(x -> pf.add(x.getKey(), x.getValue()));
            String t = g(pf, "time");
            times.put(g(pf, "code"), pf.has("minutesFromNow") ? now.plusMinutes(n(g(pf, "minutesFromNow"), 0) * Math.min(left, max) / max)
                    : startDay.plusDays(n(g(pf, "day"), 0)).atTime(n(t.substring(0, 2), 0), n(t.substring(2), 0)));
            perfs.put(g(pf, "code"), pf);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "ticketing"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::route);
    }

    public static TicketingServer start(int port) {
        try {
            TicketingServer s = new TicketingServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("ticketing stand-in could not start: " + e, e);
        }
    }

    public String apiUrl() { return base() + "/firemonkey.php"; }
    public String paymentUrl() { return base() + "/payment.php?"; }
    String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The e-mails the app asked for with sendBookingEmail: every param it sent (email, name, aud, alt, seats, tit, info, ...). */
    public synchronized List<Map<String, String>> sentEmails() { return new ArrayList<>(emails); }

    public static void main(String[] args) {
        TicketingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("API:     " + s.apiUrl());
        System.out.println("Payment: " + s.paymentUrl());
    }

    // ---- HTTP ----

    void route(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.equals("/firemonkey.php")) api(x);
            else if (path.equals("/payment.php")) payment(x);
            else if (path.equals("/mobilesuccess.php")) send(x, 200, "text/html", page("Payment complete", "<p>Thank you, your payment was taken.</p>"));
            else if (path.equals("/mobilefail.php")) send(x, 200, "text/html", page("Payment failed", "<p>" + esc(form(x.getRequestURI().getRawQuery()).getOrDefault("e", "")) + "</p>"));
            else send(x, 404, "text/plain", "not found");
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", "error");
        } finally {
            x.close();
        }
    }

    void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(U8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    void api(HttpExchange x) throws IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Headers h = x.getRequestHeaders();
        Map<String, String> q;
        try {
            q = decrypt(body, h.getFirst("ID") + h.getFirst("TIMESTAMP") + h.getFirst("CIRCUITCODE"));
        } catch (Exception e) {
            send(x, 400, "application/json", answer(err("Request could not be read")));
            return;
        }
        Object a;
        synchronized (this) {
            purge();
            a = n(h.getFirst("VERSION"), 0) < n(g(data, "minVersion"), 0) ? m("@attributes", m("result", "5"))
                    : !circuit.equals(h.getFirst("CIRCUITCODE")) ? err("Unknown circuit") : call(q);
        }
        send(x, 200, "application/json", answer(a));
    }

    /** Undoes the app's packing: {S}{A}{P}{Q}{E}{N} escapes, base64, AES-256-CBC keyed by SHA-256(ID+TIMESTAMP+CIRCUITCODE); drops the 16-char random token. */
    static Map<String, String> decrypt(String body, String keySource) throws Exception {
        String s = body.startsWith("args=") ? body.substring(5) : body;
        s = s.replace("{S}", "/").replace("{A}", "&").replace("{P}", "+").replace("{Q}", "?").replace("{E}", "=").replace("{N}", "\n");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(keySource.getBytes(U8))) hex.append(String.format("%02x", b));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.US_ASCII), "AES"), new IvParameterSpec(new byte[16]));
        byte[] plain = c.doFinal(Base64.getMimeDecoder().decode(s));
        Map<String, String> q = new HashMap<>();
        JsonParser.parseString(new String(plain, 16, plain.length - 16, U8)).getAsJsonObject().entrySet()
                .forEach(e -> q.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        return q;
    }

    /** {"admitOne":...} with every text value URL-encoded (the app URL-decodes all it reads). */
    static String answer(Object a) { return GSON.toJson(m("admitOne", enc(a))); }

    static Object enc(Object o) {
        if (o instanceof Map<?, ?> mm) {
            Map<Object, Object> r = new LinkedHashMap<>();
            mm.forEach((k, v) -> r.put(k, enc(v)));
            return r;
        }
        if (o instanceof List<?> l) return l.stream().map(TicketingServer::enc).toList();
        return URLEncoder.encode(String.valueOf(o), U8);
    }

    // ---- functions ----

    Object call(Map<String, String> q) {
        String f = q.getOrDefault("f", "");
        if (f.equals("circuitInfo")) return circuitInfo(q);
        JsonObject site = sites.get(q.getOrDefault("s", ""));
        if (site == null) return err("Unknown site");
        String s = g(site, "code"), hdl = q.getOrDefault("hdl", "");
        switch (f) {
            case "getMarketingInfo": return m("showMarketing", g(site, "showMarketing"), "marketingText", g(site, "marketingText"));
            case "schedule": return schedule(s, q);
            case "eventInfo": return eventInfo(s, q);
            case "performanceInfo": return performanceInfo(s, q.get("p"));
            case "getLoyaltyInfo": return m("customer", customer(q.getOrDefault("loy", "")));
            case "reserveSeats": return reserve(site, q);
            case "seatPlanLayout": return seatPlanLayout(q.getOrDefault("pln", ""));
            case "swapSeats": return swap(s, q);
            case "checkStatus": return held(s, hdl) != null ? m("handle", hdl, "ignoreList", g(site, "ignoreList")) : m("handle", "");
            case "release": return m("released", held(s, hdl) != null && holds.remove(hdl) != null ? "1" : "0");
            case "postOrder": return postOrder(site, q);
            case "getPaymentStatus": {
                Map<String, String> p = payments.getOrDefault(hdl, Map.of());
                return m("authCode", p.getOrDefault("authCode", ""), "paymentRef", p.getOrDefault("paymentRef", ""), "paymentOK", p.getOrDefault("paymentOK", "0"));
            }
            case "logPaymentError":
                System.err.println("payment error at site " + s + ": " + q.get("errorMessage") + " " + q.get("url"));
                return m("logged", "1");
            case "sendBookingEmail": {
                if (!q.getOrDefault("email", "").contains("@")) return err("No e-mail address");
                if (!orders.containsKey(q.getOrDefault("aud", ""))) return err("Unknown booking");
                Map<String, String> mail = new TreeMap<>(q);
                mail.keySet().removeAll(List.of("f", "nocache", "returnType"));
                emails.add(mail);
                return m("sent", "1");
            }
            default: return err("Unknown function " + f);
        }
    }

    Object circuitInfo(Map<String, String> q) {
        if (!circuit.equals(q.get("c"))) return err("Unknown circuit");
        Map<String, Object> a = conv(data.getAsJsonObject("circuitInfo"));
        List<Object> list = new ArrayList<>();
        for (JsonObject site : sites.values()) {
            Map<String, Object> v = conv(site);
            v.keySet().removeAll(List.of("showMarketing", "marketingText", "ignoreList"));
            list.add(v);
        }
        a.put("sites", m("site", list));
        return a;
    }

    Object schedule(String s, Map<String, String> q) {
        List<Object> events = new ArrayList<>(), coming = new ArrayList<>();
        for (JsonObject f : films.values()) {
            if (bool(f, "comingSoon")) { coming.add(film(f)); continue; }
            List<Object> dates = dates(s, g(f, "code"));
            if (dates.isEmpty()) continue;
            Map<String, Object> e = film(f);
            e.put("dates", m("date", dates));
            events.add(e);
        }
        Map<String, Object> a = m("events", m("event", events), "comingSoon", m("event", coming));
        if (!q.getOrDefault("loy", "").isEmpty()) a.put("customer", customer(q.get("loy")));
        return a;
    }

    Object eventInfo(String s, Map<String, String> q) {
        JsonObject f = films.get(q.getOrDefault("e", ""));
        if (f == null) return err("Unknown event");
        Map<String, Object> e = film(f);
        e.putAll(conv(f.getAsJsonObject("details")));
        if (!bool(f, "comingSoon") && !"TRUE".equals(q.get("cs"))) e.put("dates", m("date", dates(s, g(f, "code"))));
        return m("event", e);
    }

    Map<String, Object> film(JsonObject f) {
        Map<String, Object> e = new LinkedHashMap<>();
        for (String k : List.of("code", "eventClassName", "featureType", "title", "rating", "runTime", "posterExists", "bannerExists", "showCase")) e.put(k, g(f, k));
        e.put("releaseDate", startDay.plusDays(n(g(f, "releaseDay"), 0)).format(DAY));
        return e;
    }

    /** The film's performances at the site that have not started, a date object per day. */
    List<Object> dates(String s, String film) {
        Map<String, List<Object>> days = new TreeMap<>();
        LocalDateTime now = LocalDateTime.now();
        perfs.values().stream().filter(p -> g(p, "site").equals(s) && g(p, "film").equals(film) && time(p).isAfter(now))
                .sorted(Comparator.comparing(this::time)).forEach(p -> days.computeIfAbsent(time(p).format(DAY), k -> new ArrayList<>())
                        .add(m("code", g(p, "code"), "time", time(p).format(TS), "soldOut", available(p) > 0 ? "0" : "1", "hall", g(p, "hall"),
                                "redirect", g(p, "redirect"), "subtitled", g(p, "subtitled"), "performanceType", g(p, "performanceType"), "priceCard", g(p, "priceCard"))));
        List<Object> out = new ArrayList<>();
        days.forEach((d, list) -> out.add(m("@attributes", m("date", d), "date", d, "performances", m("performance", list))));
        return out;
    }

    Object performanceInfo(String s, String code) {
        JsonObject p = perf(s, code);
        if (p == null) return err("Unknown performance");
        Map<String, Object> a = m("reserved", p.has("plan") ? "1" : "0");
        for (String k : List.of("bookingFee", "bookingFeeCap", "bookingFeeAsPerc", "neverApplyBookingFee", "omitBookingFeeForLoyalty", "maxTickets",
                "ticketMessage", "agreeTerms", "ratingTerms", "ratingWarning")) a.put(k, g(p, k));
        if (p.has("charges")) a.put("charges", conv(p.get("charges")));
        a.put("tickets", m("ticket", conv(tickets(p))));
        return a;
    }

    Object customer(String loy) {
        JsonObject c = cards.get(loy);
        if (c == null) return m("resultText", "This card number is not recognised");
        int pts = points.get(loy);
        return m("points", pts, "value", pts * n(g(data, "pointValueCents"), 0), "barcodeNumber", g(c, "barcodeNumber"), "schemeCode", g(c, "schemeCode"));
    }

    Object reserve(JsonObject site, Map<String, String> q) {
        JsonObject p = perf(g(site, "code"), q.get("p"));
        if (p == null || !time(p).isAfter(LocalDateTime.now())) return err("This performance is not available");
        if (!bool(site, "bookingEnabled") || bool(site, "infoOnly")) return err("Booking is not available at this cinema");
        if (!g(p, "redirect").isEmpty()) return err("This performance is booked on the cinema's website");
        if (LocalDateTime.now().isAfter(time(p).minusMinutes(n(g(data.getAsJsonObject("circuitInfo"), "minsBeforeStart"), 0))))
            return err("Online booking for this performance has closed");
        String st = q.getOrDefault("st", "");
        int qty = n(q.get("q"), 0);
        boolean known = false;
        for (JsonElement t : tickets(p)) known |= g(t.getAsJsonObject(), "seatCode").equals(st);
        if (!known) return err("Unknown seat type");
        if (qty < 1) return err("No seats requested");
        if (available(p) < qty) return err("Sorry, there are not enough seats left");
        Hold h = new Hold();
        h.perf = g(p, "code"); h.site = g(site, "code"); h.section = st; h.qty = qty;
        h.expires = System.currentTimeMillis() + n(g(data, "holdMinutes"), 15) * 60000L;
        if (p.has("plan")) {
            h.seats = allocate(p, st, qty);
            if (h.seats == null) return err("Sorry, there are not enough seats of this type left");
        }
        String hdl = "H" + (++seq) + Integer.toHexString(0x100000 + rnd.nextInt(0xEFFFFF));
        holds.put(hdl, h);
        return m("handle", hdl, "seatMap", seatMap(p), "planCode", g(p, "plan"), "mySeats", join(h.seats, ","));
    }

    /** Best seats: the first run of qty free seats in one row of the section (not splitting a sofa, as SeatPlan checks), else the first free ones. */
    List<Integer> allocate(JsonObject p, String section, int qty) {
        List<Seat> free = new ArrayList<>();
        for (Seat s : plans.get(g(p, "plan"))) if (s.section.equals(section) && free(p, s, null)) free.add(s);
        if (free.size() < qty) return null;
        List<Seat> all = plans.get(g(p, "plan"));
        for (Seat s : free) {
            if (s.id + qty > all.size()) break;
            List<Seat> run = all.subList(s.id, s.id + qty);
            boolean ok = true, sofa = false;
            for (Seat r : run) { ok &= r.row == s.row && free.contains(r); sofa |= r.type == '4'; }
            if (ok && (!sofa || s.type == '4' && run.get(qty - 1).type != '4')) return run.stream().map(Seat::id).toList();
        }
        return free.subList(0, qty).stream().map(Seat::id).toList();
    }

    Object seatPlanLayout(String pln) {
        List<Seat> seats = plans.get(pln);
        if (seats == null) return err("Unknown seat plan");
        JsonObject p = data.getAsJsonObject("plans").getAsJsonObject(pln);
        StringJoiner plan = new StringJoiner("~");
        for (Seat s : seats) plan.add(s.id + "|" + s.section + "|-|" + s.col + "|" + s.row + "|" + s.label + "|" + s.num + "|" + s.type);
        return m("screenPositionTop", g(p, "screenPositionTop"), "allowSingletons", g(p, "allowSingletons"), "allowSplitSofas", g(p, "allowSplitSofas"), "plan", plan.toString());
    }

    Object swap(String s, Map<String, String> q) {
        String hdl = q.getOrDefault("hdl", "");
        Hold h = held(s, hdl);
        if (h == null || !h.perf.equals(q.get("p"))) return err("Your reservation has expired, please start again");
        JsonObject p = perfs.get(h.perf);
        if (!p.has("plan")) return err("This performance has no seat plan");
        if (!h.section.equals(q.getOrDefault("st", h.section))) return err("Seats must stay in the same seat type");
        List<Seat> all = plans.get(g(p, "plan"));
        List<Integer> ids = new ArrayList<>();
        for (String id : q.getOrDefault("seats", "").split("/")) {
            int i = n(id, -1);
            if (i < 0 || i >= all.size() || ids.contains(i) || !all.get(i).section.equals(h.section) || !free(p, all.get(i), hdl))
                return err("Sorry, seat " + id + " is not available");
            ids.add(i);
        }
        if (ids.size() != h.qty) return err("Please choose " + h.qty + " seats");
        h.seats = ids;
        h.expires = System.currentTimeMillis() + n(g(data, "holdMinutes"), 15) * 60000L;
        return m("seatMap", seatMap(p), "mySeats", join(ids, ","));
    }

    Object postOrder(JsonObject site, Map<String, String> q) {
        String hdl = q.getOrDefault("hdl", ""), loy = q.getOrDefault("loy", "");
        Hold h = held(g(site, "code"), hdl);
        if (h == null || !h.perf.equals(q.get("p"))) return err("Your reservation has expired, please start again");
        JsonObject p = perfs.get(h.perf), card = cards.get(loy);
        Map<String, JsonObject> types = new HashMap<>();
        for (JsonElement t : tickets(p)) types.put(g(t.getAsJsonObject(), "ticketCode"), t.getAsJsonObject());
        int seats = 0, count = 0, price = 0, member = 0;
        for (String part : q.getOrDefault("tix", "").split("/")) {
            if (part.isEmpty()) continue;
            String[] a = part.split(",");
            JsonObject t = a.length == 3 ? types.get(a[0]) : null;
            int qty = a.length == 3 ? n(a[2], 0) : 0, per = t == null ? 1 : n(g(t, "seatQuantity"), 1);
            if (t == null || !g(t, "seatCode").equals(a[1]) || !a[1].equals(h.section) || qty <= 0 || qty % per != 0 || qty / per < n(g(t, "minQuantity"), 0))
                return err("Unknown ticket " + part);
            if (!g(t, "schemeCodes").isEmpty()) {
                if (card == null || !List.of(g(t, "schemeCodes").split(",")).contains(g(card, "schemeCode")))
                    return err("The " + g(t, "name") + " ticket needs a valid " + g(site, "loyaltyName"));
                member += qty / per;
            }
            seats += qty; count += qty / per; price += qty / per * n(g(t, "price"), 0);
        }
        if (seats != h.qty) return err("The tickets do not match the " + h.qty + " seats held");
        if (count > n(g(p, "maxTickets"), 10)) return err("Too many tickets");
        if (member > n(g(data.getAsJsonObject("circuitInfo"), "loyaltyTicketMax"), 1)) return err("Too many member tickets");
        String ch = q.getOrDefault("charges", "");
        if (!ch.isEmpty()) {
            String[] a = ch.split(":");
            JsonObject c = null;
            for (JsonElement e : p.has("charges") ? arr(p.getAsJsonObject("charges").get("charge")) : new JsonArray())
                if (g(e.getAsJsonObject(), "code").equals(a[0])) c = e.getAsJsonObject();
            if (c == null || n(a.length > 1 ? a[1] : "", -1) != n(g(c, "price"), 0)) return err("Unknown charge " + ch);
            price += bool(c, "perTicket") ? n(g(c, "price"), 0) * count : n(g(c, "price"), 0);
        }
        int fee = n(q.get("fee"), -1), pay = n(q.get("pay"), -1);
        if (fee < 0 || fee > n(g(p, "bookingFeeCap"), 0)) return err("The booking fee is not valid");
        if (pay != price + fee) return err("The total does not match the tickets");
        if (bool(site, "useRedirect")) {
            Map<String, String> pm = payments.getOrDefault(hdl, Map.of());
            if (!"1".equals(pm.get("paymentOK")) || !Objects.equals(pm.get("authCode"), q.get("authcode"))
                    || !Objects.equals(pm.get("paymentRef"), q.get("payref")) || n(pm.get("amount"), -1) != pay)
                return err("No payment was taken for this booking");
        } else if (pay > 0) {
            String e = cardError(q.getOrDefault("cc", ""), q.getOrDefault("ex", ""), q.getOrDefault("cvv", ""));
            if (e != null) return err(e);
        }
        holds.remove(hdl);
        soldSeats.computeIfAbsent(h.perf, k -> new HashSet<>()).addAll(h.seats);
        soldCount.merge(h.perf, h.qty, Integer::sum);
        String aud = String.valueOf(audit++), alt = "PL" + Integer.toString(n(aud, 0), 36).toUpperCase();
        orders.put(aud, Map.of("perf", h.perf, "altRef", alt, "pay", "" + pay));
        Map<String, Object> a = m("audit", aud, "altRef", alt);
        if (card != null) {
            int pts = pay / 100 * n(g(data, "pointsPerUnit"), 1);
            points.merge(loy, pts, Integer::sum);
            a.put("pointsEarned", pts);
        }
        return a;
    }

    // ---- payment page ----

    void payment(HttpExchange x) throws IOException {
        Map<String, String> q = form(x.getRequestURI().getRawQuery());
        if (x.getRequestMethod().equals("POST")) q.putAll(form(new String(x.getRequestBody().readAllBytes(), U8)));
        String hdl = q.getOrDefault("hdl", "");
        Hold h;
        JsonObject site;
        synchronized (this) {
            purge();
            h = holds.get(hdl);
            site = sites.get(h != null ? h.site : q.getOrDefault("s", ""));
            if ("1".equals(q.get("pay"))) {
                String e = h == null ? "Your reservation has expired" : cardError(q.getOrDefault("card", "").replace(" ", ""), q.getOrDefault("ex", ""), q.getOrDefault("cvv", ""));
                Map<String, String> pm = new HashMap<>(Map.of("paymentOK", e == null ? "1" : "0", "amount", q.getOrDefault("tot", "0")));
                if (e == null) { pm.put("authCode", "A" + (100000 + rnd.nextInt(900000))); pm.put("paymentRef", "PAY" + (++seq)); }
                payments.put(hdl, pm);
                x.getResponseHeaders().set("Location", base() + (e == null ? "/mobilesuccess.php?hdl=" + URLEncoder.encode(hdl, U8) : "/mobilefail.php?e=" + URLEncoder.encode(e, U8).replace("+", "%20")));
                x.sendResponseHeaders(302, -1);
                return;
            }
        }
        if (h == null || site == null) { send(x, 200, "text/html", page("Payment", "<p>This reservation has expired. Please go back and book again.</p>")); return; }
        String cur = Map.of("GBP", "&pound;", "EUR", "&euro;", "USD", "$").getOrDefault(g(site, "currencyCode"), g(site, "currencyCode") + " ");
        int tot = n(q.get("tot"), 0), fee = n(q.get("fee"), 0);
        StringBuilder b = new StringBuilder("<p>" + esc(g(site, "name")) + "</p><p>Amount to pay: <b id=\"amount\">" + cur + String.format("%d.%02d", tot / 100, tot % 100)
                + "</b> (booking fee " + cur + String.format("%d.%02d", fee / 100, fee % 100) + ")</p><form method=\"post\" action=\"/payment.php\">");
        for (String k : List.of("hdl", "s", "tot", "fee")) b.append("<input type=\"hidden\" name=\"" + k + "\" value=\"" + esc(q.getOrDefault(k, "")) + "\">");
        b.append("<input type=\"hidden\" name=\"pay\" value=\"1\"><p>Name: " + esc(q.getOrDefault("name", "")) + "<br>E-mail: " + esc(q.getOrDefault("email", ""))
                + "<br>Telephone: " + esc(q.getOrDefault("telephone", "")) + "</p><p>Card number <input name=\"card\" autocomplete=\"cc-number\"></p>"
                + "<p>Expiry (MMYY) <input name=\"ex\" size=\"4\"> CVV <input name=\"cvv\" size=\"4\"></p><p><button type=\"submit\">Pay now</button></p></form>");
        send(x, 200, "text/html", page("Secure payment", b.toString()));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /** null when the card is accepted: digits passing Luhn, not the decline number, expiry MMYY not past and CVV of 3-4 digits when given. */
    String cardError(String cc, String ex, String cvv) {
        int sum = 0;
        for (int i = 0; i < cc.length(); i++) {
            int d = cc.charAt(cc.length() - 1 - i) - '0';
            if (d < 0 || d > 9) return "Card number is not valid";
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        if (cc.length() < 12 || cc.length() > 19 || sum % 10 != 0) return "Card number is not valid";
        if (cc.equals(g(data, "declineCard"))) return "Card declined by the bank";
        if (!ex.isEmpty() && (!ex.matches("(0[1-9]|1[0-2])\\d\\d") || YearMonth.of(2000 + n(ex.substring(2), 0), n(ex.substring(0, 2), 1)).isBefore(YearMonth.now())))
            return "Card has expired";
        if (!cvv.isEmpty() && !cvv.matches("\\d{3,4}")) return "Security code is not valid";
        return null;
    }

    // ---- state helpers ----

    void purge() { holds.values().removeIf(h -> h.expires < System.currentTimeMillis()); }

    Hold held(String site, String hdl) {
        Hold h = holds.get(hdl);
        return h != null && h.site.equals(site) ? h : null;
    }

    JsonObject perf(String site, String code) {
        JsonObject p = perfs.get(code == null ? "" : code);
        return p != null && g(p, "site").equals(site) ? p : null;
    }

    LocalDateTime time(JsonObject p) { return times.get(g(p, "code")); }

    JsonArray tickets(JsonObject p) { return data.getAsJsonObject("ticketSets").getAsJsonArray(g(p, "tickets")); }

    /** Seats still for sale: free plan seats, or capacity less sold and held. */
    int available(JsonObject p) {
        if (!p.has("plan")) {
            int held = 0;
            for (Hold h : holds.values()) if (h.perf.equals(g(p, "code"))) held += h.qty;
            return n(g(p, "capacity"), 0) - soldCount.getOrDefault(g(p, "code"), 0) - held;
        }
        int free = 0;
        for (Seat s : plans.get(g(p, "plan"))) if (free(p, s, null)) free++;
        return free;
    }

    /** A seat can be taken (by hdl): not wheelchair, not blocked, not sold, not held by another handle. */
    boolean free(JsonObject p, Seat s, String hdl) {
        if (s.type == '1' || s.base != '0' || soldSeats.getOrDefault(g(p, "code"), Set.of()).contains(s.id)) return false;
        for (Map.Entry<String, Hold> e : holds.entrySet())
            if (!e.getKey().equals(hdl) && e.getValue().perf.equals(g(p, "code")) && e.getValue().seats.contains(s.id)) return false;
        return true;
    }

    /** One char per plan seat: 0 free, 8/9 distancing, 1 sold, 2 held (the caller's own held seats are in its mySeats). */
    String seatMap(JsonObject p) {
        if (!p.has("plan")) return "";
        StringBuilder b = new StringBuilder();
        for (Seat s : plans.get(g(p, "plan"))) b.append(s.base);
        soldSeats.getOrDefault(g(p, "code"), Set.of()).forEach(i -> b.setCharAt(i, '1'));
        for (Hold h : holds.values()) if (h.perf.equals(g(p, "code"))) h.seats.forEach(i -> b.setCharAt(i, '2'));
        return b.toString();
    }

    // ---- small helpers ----

    static Map<String, Object> err(String text) { return m("resultText", text); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SuppressWarnings("unchecked")
    static <T> T conv(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> r = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> r.put(x.getKey(), conv(x.getValue())));
            return (T) r;
        }
        if (e.isJsonArray()) {
            List<Object> r = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> r.add(conv(x)));
            return (T) r;
        }
        return (T) (e.isJsonNull() ? "" : e.getAsString());
    }

    static String g(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray arr(JsonElement e) {
        if (e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static boolean bool(JsonObject o, String k) { return g(o, k).equals("1") || g(o, k).equals("true"); }

    static int n(String s, int d) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return d; }
    }

    static String join(List<Integer> l, String sep) {
        StringJoiner j = new StringJoiner(sep);
        l.forEach(i -> j.add(String.valueOf(i)));
        return j.toString();
    }

    static Map<String, String> form(String raw) {
        Map<String, String> r = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) r.put(URLDecoder.decode(kv.substring(0, i), U8), URLDecoder.decode(kv.substring(i + 1), U8));
        }
        return r;
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
