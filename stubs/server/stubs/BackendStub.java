// Stand-in (not part of the app): the app backend's *_app.php endpoints, served by StubServer.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app backend's "*_app.php" endpoints: form POSTs in, JSON out, state in memory,
 * loaded from the seed file (system property stubs.seed, default stubs/backend-seed.json).
 */
public class BackendStub implements HttpHandler {
    static final String ERR_CARD = "ERR - Card not recognised";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern AMOUNT = Pattern.compile("^(?:([A-Z]{3})\\s+)?(\\d+(?:\\.\\d+)?)$");
    private static Data data;
    /** While set, every request is dropped without an HTTP answer, as when the backend cannot be reached. reset() clears it. */
    public static volatile boolean unreachable;

    // Seed / state records; field names are the seed file's keys.
    static class Card { String tag, serial, key, owner, name, phone, pin; BigDecimal balance, max_price; int active, locked; }
    static class Txn { int id, direction; String card, device, tag, date, ref; BigDecimal amount; }
    static class Appr { int id; String card, from, term, name, type, order_id, tdate; BigDecimal amount; }
    static class Item { String name; int qty, ticket_id; BigDecimal price; boolean ticket; }
    static class Terminal { String id, name, merchant; Map<String, List<Item>> orders = new HashMap<>(); }
    static class Sale { int id; String terminal, card, order_id; List<Item> items = new ArrayList<>(); }
    static class Ticket { int id; String card, code; }
    static class Data {
        String currency = "BGN", fee_pos = "0.00";
        List<Card> cards = new ArrayList<>();
        List<Txn> transactions = new ArrayList<>();
        List<Appr> approvals = new ArrayList<>();
        List<Terminal> terminals = new ArrayList<>();
        List<Sale> sales = new ArrayList<>();
        List<Ticket> tickets = new ArrayList<>();
        int nextId;
    }

    /** Loads the seed data again, dropping every change made since. */
    public static synchronized void reset() {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("stubs.seed", "stubs/backend-seed.json")), StandardCharsets.UTF_8)) {
            Data d = GSON.fromJson(in, Data.class);
            for (Txn t : d.transactions) d.nextId = Math.max(d.nextId, t.id);
            for (Appr a : d.approvals) d.nextId = Math.max(d.nextId, a.id);
            for (Ticket t : d.tickets) d.nextId = Math.max(d.nextId, t.id);
            data = d;
            unreachable = false;
        } catch (IOException e) {
            throw new IllegalStateException("Backend seed not readable", e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (unreachable) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        Map<String, String> p = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Object out;
        synchronized (BackendStub.class) {
            if (data == null) reset();
            out = dispatch(name, p);
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object dispatch(String name, Map<String, String> p) {
        switch (name) {
            case "check_serial_app": return checkSerial(p);
            case "cards_info_app": return cardsInfo(p);
            case "get_transactions_app": return transactions(p);
            case "check_cardTag_app": return checkTag(p);
            case "send_transaction_app": return send(p);
            case "manage_approvals_app": return approvals(p);
            case "check_PIN_app": return checkPin(p);
            case "edit_account_app": return editAccount(p);
            case "POS_process_app": return posProcess(p);
            case "transaction_info_app": return saleInfo(p);
            case "ticket_info_app": return ticketInfo(p);
            default: return null;
        }
    }

    // ---- endpoints ----

    private Object checkSerial(Map<String, String> p) {
        Card c;
        Map<String, Object> m;
        if ("1".equals(p.get("isCard"))) {
            c = auth(p);
            if (c == null) return map("error", ERR_CARD);
            m = cardData(c);
            m.put("serial_id", c.serial);
            m.put("enc_key", "renew");
        } else {
            c = find(p.get("card_id"));
            if (c == null) return map("error", "ERR - Unknown card tag");
            String serial = p.getOrDefault("serial_id", "");
            if (!serial.isEmpty() && !serial.equalsIgnoreCase(c.serial)) return map("error", "ERR - The card's chip does not match its tag");
            c.key = newKey();
            m = cardData(c);
            m.put("serial_id", c.serial);
            m.put("enc_key", c.key);
        }
        return m;
    }

    private Object cardsInfo(Map<String, String> p) {
        List<Object> list = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(p.getOrDefault("cards_list", "[]")).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                Card c = find(str(o, "tag_id"));
                if (c == null || !chkOk(c, str(o, "chk"))) continue;
                list.add(map("Tag", c.tag, "Id", o.has("id") ? o.get("id").getAsInt() : -1,
                        "Active", c.active, "Locked", c.locked, "Owner", c.owner));
            }
        } catch (RuntimeException e) {
            return map("cards_info", list, "error", "ERR - Bad cards list");
        }
        return map("cards_info", list, "error", "");
    }

    private Object transactions(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("error", ERR_CARD);
        List<Txn> own = new ArrayList<>();
        for (Txn t : data.transactions) if (t.card.equals(c.tag)) own.add(t);
        own.sort((a, b) -> a.date.equals(b.date) ? b.id - a.id : b.date.compareTo(a.date));
        List<Object> list = new ArrayList<>();
        for (Txn t : own) list.add(map("Id", String.valueOf(t.id), "Device", t.device, "Tag", t.tag, "Date", t.date, "Amount", t.amount, "Direction", t.direction));
        Map<String, Object> m = cardData(c);
        m.put("transactions", list);
        return m;
    }

    private Object checkTag(Map<String, String> p) {
        Card c = find(p.get("tag_id"));
        if (c == null || c.active != 1) return map("is_tag_ok", 0, "name", "", "phone", "");
        return map("is_tag_ok", 1, "name", c.name, "phone", c.phone);
    }

    private Object send(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("send_ok", 0, "error", ERR_CARD);
        if (c.active != 1) return map("send_ok", 0, "error", "ERR - Your card is not active");
        String raw = p.getOrDefault("amount", "").trim().replace(',', '.');
        Matcher am = AMOUNT.matcher(raw);
        if (!am.matches() || new BigDecimal(am.group(2)).signum() <= 0) return map("send_ok", 0, "error", "ERR - Invalid amount");
        if (am.group(1) != null && !am.group(1).equals(data.currency)) return map("send_ok", 0, "error", "ERR - Wrong currency");
        BigDecimal amount = money(new BigDecimal(am.group(2)));

        if ("1".equals(p.get("term_req"))) {
            Terminal t = terminal(p.get("term_id"));
            if (t == null) return map("send_ok", 0, "error", "ERR - Unknown terminal");
            Appr a = new Appr();
            a.card = c.tag; a.term = t.id; a.name = t.name; a.type = "3"; a.amount = amount;
            a.order_id = p.getOrDefault("order_id", "");
            addApproval(a);
            return map("send_ok", 1, "error", "");
        }
        Card r = find(p.get("tag_id"));
        if (r == null || r.active != 1) return map("send_ok", 0, "error", "ERR - Unknown or inactive card tag");
        if (r == c) return map("send_ok", 0, "error", "ERR - This is your own card");
        if ("1".equals(p.get("card_req"))) {
            Appr a = new Appr();
            a.card = r.tag; a.from = c.tag; a.name = c.name; a.type = "1"; a.amount = amount;
            addApproval(a);
            return map("send_ok", 1, "name", r.name, "phone", r.phone, "error", "");
        }
        if (c.balance.compareTo(amount) < 0) return map("send_ok", 0, "error", "ERR - Insufficient balance");
        transfer(c, r, amount);
        return map("send_ok", 1, "name", r.name, "phone", r.phone, "error", "");
    }

    private Object approvals(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("data_ok", 0, "error", ERR_CARD);
        String itemId = p.getOrDefault("item_id", "");
        if (itemId.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (Appr a : data.approvals)
                if (a.card.equals(c.tag)) list.add(map("id", String.valueOf(a.id), "name", a.name, "amount", fmt(a.amount), "type", a.type, "tdate", a.tdate));
            return map("data_ok", 1, "approvals", list, "error", "");
        }
        Appr a = null;
        for (Appr x : data.approvals) if (String.valueOf(x.id).equals(itemId) && x.card.equals(c.tag)) a = x;
        if (a == null) return map("data_ok", 0, "error", "ERR - Unknown approval");
        if (!"1".equals(p.get("confirm"))) {
            data.approvals.remove(a);
            return map("data_ok", 1, "sum", "", "error", "Request declined");
        }
        if (c.active != 1) return map("data_ok", 0, "error", "ERR - Your card is not active");
        if (c.balance.compareTo(a.amount) < 0) return map("data_ok", 0, "error", "ERR - Insufficient balance");
        if ("3".equals(a.type)) {
            Terminal t = terminal(a.term);
            if (t == null) return map("data_ok", 0, "error", "ERR - Unknown terminal");
            c.balance = c.balance.subtract(a.amount);
            Txn tx = record(c.tag, "Terminal", t.name, a.amount, 1, null);
            Sale s = new Sale();
            s.id = tx.id; s.terminal = t.id; s.card = c.tag; s.order_id = a.order_id;
            for (Item o : t.orders.getOrDefault(a.order_id, new ArrayList<>())) {
                Item i = new Item();
                i.name = o.name; i.qty = o.qty; i.price = o.price;
                if (o.ticket) {
                    Ticket k = new Ticket();
                    k.id = ++data.nextId; k.card = c.tag; k.code = "TCK-" + newKey().substring(0, 8).toUpperCase();
                    data.tickets.add(k);
                    i.ticket_id = k.id;
                }
                s.items.add(i);
            }
            data.sales.add(s);
        } else {
            Card r = find(a.from);
            if (r == null || r.active != 1) return map("data_ok", 0, "error", "ERR - Unknown or inactive card tag");
            transfer(c, r, a.amount);
        }
        data.approvals.remove(a);
        return map("data_ok", 1, "sum", fmt(a.amount), "error", "Payment confirmed");
    }

    private Object checkPin(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("okPIN", 0, "error", ERR_CARD);
        String pin = decryptParam(p.get("PIN"), c.key);
        boolean ok = c.pin != null && !c.pin.isEmpty() && c.pin.equals(pin);
        return map("okPIN", ok ? 1 : 0, "error", ok ? "" : "Wrong PIN! ");
    }

    private Object editAccount(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("edit_ok", 0, "error", ERR_CARD);
        if ("1".equals(p.get("unLink"))) {
            c.key = null;
            return map("edit_ok", 1, "error", "Card unlinked");
        }
        String name = p.getOrDefault("name", "").trim();
        String phone = p.getOrDefault("phone", "").trim();
        BigDecimal max;
        try {
            max = money(new BigDecimal(p.getOrDefault("max_sum", "").replace(data.currency, "").replace(',', '.').trim()));
        } catch (NumberFormatException e) {
            max = null;
        }
        if (name.isEmpty()) return map("edit_ok", 0, "error", "ERR - Name is empty");
        if (!phone.matches("\\+\\d{1,3}\\d{6,12}")) return map("edit_ok", 0, "error", "ERR - Invalid phone number");
        if (max == null || max.signum() < 0 || max.compareTo(c.balance) > 0) return map("edit_ok", 0, "error", "ERR - Invalid maximum amount");
        String pin = c.pin == null ? "" : c.pin;
        if (p.containsKey("new_PIN")) {
            pin = decryptParam(p.get("new_PIN"), c.key);
            if (pin == null || !pin.matches("\\d{4}")) return map("edit_ok", 0, "error", "ERR - Invalid PIN");
        } else if ("0".equals(p.get("pin_state"))) {
            pin = "";
        } else if (pin.isEmpty()) {
            return map("edit_ok", 0, "error", "ERR - Invalid PIN");
        }
        c.name = name; c.phone = phone; c.max_price = max; c.pin = pin;
        return map("edit_ok", 1, "error", "Settings saved");
    }

    private Object posProcess(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("okPOS", 0, "error", ERR_CARD);
        String ref = p.getOrDefault("trans_id", "");
        if (ref.isEmpty()) return map("okPOS", 0, "error", "ERR - Missing transaction reference");
        for (Txn t : data.transactions) if (ref.equals(t.ref)) return map("okPOS", 0, "error", "ERR - Transaction already recorded");
        BigDecimal amount;
        try {
            amount = money(new BigDecimal(p.getOrDefault("POS_sum", "").trim()));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) return map("okPOS", 0, "error", "ERR - Invalid amount");
        c.balance = c.balance.add(amount);
        record(c.tag, "CashDesk_POS", "Bank card", amount, 0, ref);
        return map("okPOS", 1, "error", "");
    }

    private Object saleInfo(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("error", ERR_CARD);
        Sale s = null;
        for (Sale x : data.sales) if (String.valueOf(x.id).equals(p.get("sale_id")) && x.card.equals(c.tag)) s = x;
        if (s == null) return map("error", "ERR - Unknown sale");
        Terminal t = terminal(s.terminal);
        List<Object> items = new ArrayList<>();
        for (Item i : s.items) items.add(map("TicketID", i.ticket_id, "Name", i.name, "Qty", i.qty, "Price", i.price));
        return map("merchName", t == null ? "" : t.merchant, "order_id", s.order_id, "items", items, "error", "");
    }

    private Object ticketInfo(Map<String, String> p) {
        Card c = auth(p);
        if (c == null) return map("ticket_string", "", "error", ERR_CARD);
        for (Ticket k : data.tickets)
            if (String.valueOf(k.id).equals(p.get("ticket_id")) && k.card.equals(c.tag))
                return map("ticket_string", encrypt(k.code, c.key), "error", "");
        return map("ticket_string", "", "error", "ERR - Unknown ticket");
    }

    // ---- state helpers ----

    private static Card find(String tag) {
        if (tag == null) return null;
        for (Card c : data.cards) if (c.tag.equalsIgnoreCase(tag.trim())) return c;
        return null;
    }

    private static Terminal terminal(String id) {
        for (Terminal t : data.terminals) if (t.id.equals(id)) return t;
        return null;
    }

    /** The card named by card_id, when chk is the SHA-256 of its serial + key; else null. */
    private static Card auth(Map<String, String> p) {
        Card c = find(p.get("card_id"));
        return c != null && chkOk(c, p.get("chk")) ? c : null;
    }

    private static boolean chkOk(Card c, String chk) {
        return c.key != null && !c.key.isEmpty() && chk != null && sha256(c.serial + c.key).equalsIgnoreCase(chk);
    }

    private static Map<String, Object> cardData(Card c) {
        return map("active", c.active, "name", c.name, "owner", c.owner, "phone", c.phone, "balance", fmt(c.balance),
                "isPIN", c.pin != null && !c.pin.isEmpty() ? 1 : 0, "max_price", fmt(c.max_price), "lock_user", c.locked,
                "sys_cur", data.currency, "fee_pos", data.fee_pos, "error", "");
    }

    private static void transfer(Card from, Card to, BigDecimal amount) {
        from.balance = from.balance.subtract(amount);
        to.balance = to.balance.add(amount);
        record(from.tag, to.tag, to.name, amount, 1, null);
        record(to.tag, from.tag, from.name, amount, 0, null);
    }

    private static Txn record(String card, String tag, String device, BigDecimal amount, int direction, String ref) {
        Txn t = new Txn();
        t.id = ++data.nextId; t.card = card; t.tag = tag; t.device = device; t.amount = amount;
        t.direction = direction; t.ref = ref; t.date = LocalDateTime.now().format(DATE);
        data.transactions.add(t);
        return t;
    }

    private static void addApproval(Appr a) {
        a.id = ++data.nextId;
        a.tdate = LocalDateTime.now().format(DATE);
        data.approvals.add(a);
    }

    // ---- small utilities ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static BigDecimal money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP);
    }

    private static String fmt(BigDecimal v) {
        return v == null ? "0.00" : money(v).toPlainString();
    }

    /** The form's fields in the order sent (the gateway checks a signature over that order). */
    static Map<String, String> parseForm(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String newKey() {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    /** SHA-256 as lower-case hex, as SecureStorageManager.generateSHA256Checksum makes it. */
    static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same format as SecureStorageManager.encryptString: Base64(IV + AES/CBC/PKCS7 of the text), key = 16 UTF-8 bytes. */
    static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            return "";
        }
    }

    static String decrypt(String b64, String key) {
        try {
            byte[] all = Base64.getMimeDecoder().decode(b64);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The app URL-encodes the encrypted PIN before Volley form-encodes it: undo the inner encoding too. */
    private static String decryptParam(String v, String key) {
        if (v == null) return null;
        if (v.contains("%")) v = URLDecoder.decode(v, StandardCharsets.UTF_8);
        return decrypt(v, key);
    }
}
