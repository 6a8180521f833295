// Stand-in (not part of the app): the card payment gateway, served by StubServer; see the class comment.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the card payment gateway that the payment SDK posts to (wire contract:
 * stubs/gateway/PROTOCOL.md). Checks each request's signature with the client key, decrypts the
 * card fields with its own key, keeps card tokens, transactions and pre-authorizations in memory
 * and answers with one signed flat JSON object. Test cards: stubs/gateway/cards.json (directory
 * from the system property stubs.gateway). Declines carry Status and SubStatus.
 */
public class GatewayStub implements HttpHandler {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class Card { String pan, expiry, decline; int tds; }
    static class Data { String mid, wallet, descriptor; List<Card> cards = new ArrayList<>(); }
    static class Stored { String pan, exp, type, holder; }
    static class Txn { BigDecimal amount, refunded = BigDecimal.ZERO; String currency; boolean reversed; }
    static class PreAuth { BigDecimal amount; int state = 1; String expires; }

    private final Data data;
    private final PublicKey client;
    private final PrivateKey own;
    private final Map<String, Stored> tokens = new HashMap<>();
    private final Map<String, Txn> txns = new HashMap<>();
    private final Map<String, PreAuth> preAuths = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>();
    private long next = 100000;

    public GatewayStub() {
        Path dir = Paths.get(System.getProperty("stubs.gateway", "stubs/gateway"));
        try (Reader in = Files.newBufferedReader(dir.resolve("cards.json"), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(in, Data.class);
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            client = rsa.generatePublic(new X509EncodedKeySpec(pem(dir.resolve("client_public.pem"))));
            own = rsa.generatePrivate(new PKCS8EncodedKeySpec(pem(dir.resolve("gateway_private.pem"))));
        } catch (Exception e) {
            throw new IllegalStateException("Gateway data or keys not readable", e);
        }
    }

    private static byte[] pem(Path file) throws IOException {
        return Base64.getMimeDecoder().decode(Files.readString(file).replaceAll("-----[A-Z ]+-----", ""));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = BackendStub.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> answer;
        try {
            answer = answer(p);
        } catch (Exception e) {  // undecryptable card field, missing or malformed value
            answer = fail(5, "Invalid parameters", "30");
        }
        answer.put("Signature", sign(answer.values()));
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Map<String, String> answer(Map<String, String> p) throws Exception {
        if (!verified(p)) return fail(2, "Signature failed", "63");
        String method = p.getOrDefault("IPCMethod", "");
        String order = p.get("OrderID");
        switch (method) {
            case "IPCIATdsBin": {
                String pan = decrypt(p.get("Pan"));
                Card c = card(pan);
                return ok("MID", data.mid, "BIN", pan.substring(0, 6), "BillingDescriptor", data.descriptor,
                        "WalletID", data.wallet, "CardType", type(pan), "Enabled3DS", c != null && c.tds == 1 ? "1" : "0");
            }
            case "IPCIAStoreCard":
            case "IPCIAStoredCardUpdate": {
                String token = p.get("CardToken");
                if (method.equals("IPCIAStoredCardUpdate") && !tokens.containsKey(token)) return fail(5, "Unknown card token", "14");
                Stored s = stored(p);
                String decline = decline(s, p, true);
                if (decline != null) return fail(21, "Transaction declined", decline);
                if (token == null) token = "CT" + (next++);
                tokens.put(token, s);
                if (method.equals("IPCIAStoredCardUpdate")) return ok("CardToken", token);
                Txn verification = txn(p.getOrDefault("Amount", "0.00"), p.get("Currency"));
                verification.reversed = "1".equals(p.get("auto_reverse"));
                return ok("CardToken", token, "IPC_Trnref", ref(verification));
            }
            case "IPCIAPurchase":
            case "IPCIAPreAuthorization": {
                String token = p.get("CardToken");
                Stored s = token != null ? tokens.get(token) : stored(p);
                if (s == null) return fail(5, "Unknown card token", "14");
                if (orders.containsKey(order) || preAuths.containsKey(order)) return fail(20, "Duplicated order", "94");
                String decline = decline(s, p, token == null);
                if (decline != null) return fail(21, "Transaction declined", decline);
                BigDecimal amount = new BigDecimal(p.get("Amount"));
                if (method.equals("IPCIAPreAuthorization")) {
                    PreAuth a = new PreAuth();
                    a.amount = amount;
                    a.expires = LocalDate.now().plusDays(30).format(DateTimeFormatter.ISO_LOCAL_DATE);
                    preAuths.put(order, a);
                    return ok();
                }
                BigDecimal cart = BigDecimal.ZERO;
                for (int i = 0; i < Integer.parseInt(p.get("CartItems")); i++) cart = cart.add(new BigDecimal(p.get("Amount_" + i)));
                if (cart.compareTo(amount) != 0 || amount.signum() <= 0) return fail(9, "Wrong amount", "13");
                String ref = ref(txn(p.get("Amount"), p.get("Currency")));
                orders.put(order, ref);
                return ok("IPC_Trnref", ref);
            }
            case "IPCPreAuthCompletion":
            case "IPCPreAuthCancellation":
            case "IPCPreAuthStatus": {
                PreAuth a = preAuths.get(order);
                if (a == null) return fail(5, "Unknown order", "25");
                if (method.equals("IPCPreAuthStatus")) return ok("IPCPreAuthStatus", String.valueOf(a.state), "PreAuthExpDate", a.expires);
                if (a.state != 1) return fail(14, "Pre-authorization is not pending", "12");
                if (method.equals("IPCPreAuthCancellation")) {
                    a.state = 6;
                    return ok();
                }
                BigDecimal amount = new BigDecimal(p.get("Amount"));
                if (amount.signum() <= 0 || amount.compareTo(a.amount) > 0) return fail(9, "Wrong amount", "13");
                a.state = 3;
                orders.put(order, ref(txn(p.get("Amount"), p.get("Currency"))));
                return ok("Amount", p.get("Amount"));
            }
            case "IPCRefund":
            case "IPCReversal": {
                String ref = p.get("IPC_Trnref");
                Txn t = txns.get(ref);
                if (t == null || t.reversed) return fail(5, "Unknown transaction reference", "25");
                if (method.equals("IPCReversal")) {
                    if (t.refunded.signum() > 0) return fail(14, "Transaction already refunded", "12");
                    t.reversed = true;
                    return ok("IPC_Trnref", ref);
                }
                BigDecimal amount = new BigDecimal(p.get("Amount"));
                if (amount.signum() <= 0 || t.refunded.add(amount).compareTo(t.amount) > 0) return fail(9, "Refund over the amount", "13");
                t.refunded = t.refunded.add(amount);
                return ok("IPC_Trnref", ref(txn(p.get("Amount"), t.currency)), "Amount", p.get("Amount"), "Currency", t.currency);
            }
            default:
                return fail(10, "Unsupported call", "40");
        }
    }

    /** The signed values are those of all params before Signature, in the order sent, joined with "-". */
    private boolean verified(Map<String, String> p) throws Exception {
        String signature = p.remove("Signature");
        if (signature == null) return false;
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(client);
        s.update(String.join("-", p.values()).getBytes(StandardCharsets.UTF_8));
        try {
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private String sign(Iterable<String> values) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(own);
            s.update(String.join("-", values).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String value) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, own);
        return new String(rsa.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private Stored stored(Map<String, String> p) throws Exception {
        Stored s = new Stored();
        s.pan = decrypt(p.get("PAN"));
        s.exp = decrypt(p.get("ExpDate"));
        if (!decrypt(p.get("CVC")).matches("\\d{3,4}") || !s.exp.matches("\\d{4}")) throw new IllegalArgumentException("card data");
        s.type = p.get("CardType");
        s.holder = p.get("CardholderName");
        return s;
    }

    /**
     * The issuer's answer for a card: unknown number 14, expired by the issuer's data 33, the
     * card's own decline code, 3-D Secure card sent by its data without the 3-D Secure result 1A.
     */
    private String decline(Stored s, Map<String, String> p, boolean byCardData) {
        Card c = card(s.pan);
        if (c == null) return "14";
        if (c.expiry.compareTo(LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"))) < 0) return "33";
        if (c.decline != null) return c.decline;
        if (byCardData && c.tds == 1 && p.getOrDefault("AVV", "").isEmpty()) return "1A";
        return null;
    }

    private Card card(String pan) {
        for (Card c : data.cards) if (c.pan.equals(pan)) return c;
        return null;
    }

    /** Card type from the number: 1 Mastercard, 2 Maestro, 3 Visa, 6 JCB. */
    private static String type(String pan) {
        int two = Integer.parseInt(pan.substring(0, 2)), four = Integer.parseInt(pan.substring(0, 4));
        if (pan.startsWith("4")) return "3";
        if (two >= 51 && two <= 55 || four >= 2221 && four <= 2720) return "1";
        if (two == 35) return "6";
        return "2";
    }

    private Txn txn(String amount, String currency) {
        Txn t = new Txn();
        t.amount = new BigDecimal(amount);
        t.currency = currency;
        return t;
    }

    private String ref(Txn t) {
        String ref = "TRN" + (next++);
        txns.put(ref, t);
        return ref;
    }

    private static Map<String, String> ok(String... fields) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Status", "0");
        m.put("StatusMsg", "Success");
        for (int i = 0; i < fields.length; i += 2) m.put(fields[i], fields[i + 1]);
        return m;
    }

    private static Map<String, String> fail(int status, String message, String subStatus) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("Status", String.valueOf(status));
        m.put("StatusMsg", message);
        m.put("SubStatus", subStatus);
        return m;
    }
}
