/*
 * Requests under PAYMENT_PAGE go to paymentPage, and a GET of locations is answered without a
 * signature. Every other API call except crash_report must carry an X-Api-Signature equal to the
 * hex SHA-256 of its ISO-8859-1 body, and any Basic credentials other than the empty ":" pair must
 * match an account; answer then dispatches on the call name under the instance lock. Accounts,
 * transactions and crash reports live in memory, and one counter numbers customer codes,
 * transaction keys, order numbers, purchase ids and payment method ids. A purchase needs the
 * transaction key that product/price hands out, from the same user or from an anonymous price
 * call. A stored method with has_additional_step first gets confirm and done URLs back, and only
 * after the done page has marked the transaction confirmed does a repeated purchase reach
 * paymentService; once an order exists, the same key returns that order with transaction_repeated
 * true instead of charging again.
 */
package standin.shop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Stand-in for the ticket shop's backend, which can't be had here: the shop API that the ticket
 * library (de.rendavia.*) calls under {@value #API} on {@value #HOST}. It serves the products of the
 * small catalogue that ships with it (standin/shop/catalogue.json), computes prices from the chosen
 * product, zones and quantity, reports missing required fields, keeps customers' payment methods,
 * customer data, orders and tickets (with their templates), takes crash reports and suggests
 * locations. Sign-in and payment are services that are not rebuilt: sign-in accepts only the
 * stand-in's own test user (and customers registered here), and payment goes through
 * {@link PaymentService}, which answers unpaid unless a test sets another one.
 */
public final class ShopStandIn implements HttpHandler {

    public static final String HOST = "shop.transit.example";
    public static final String API = "/mobile.php/api/";
    /** The pages of the payment's additional step, which the app opens in its browser. */
    public static final String PAYMENT_PAGE = "/mobile.php/payment/";
    public static final String TEST_USER = "test.user@shop.transit.example";
    public static final String TEST_PASSWORD = "test-password";

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Gson GSON = new Gson();
    private static ShopStandIn instance;
    private static volatile PaymentService paymentService = new UnpaidPaymentService();

    private final JsonObject catalogue;
    /** When the catalogue was last changed: when the stand-in started. */
    private final long catalogueUpdated = System.currentTimeMillis();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
    private final List<String> crashReports = new ArrayList<String>();
    private int counter = 1000;

    private static final class Account {
        String password;
        String customerCode;
        JsonObject customer = new JsonObject();
        final List<JsonObject> paymentMethods = new ArrayList<JsonObject>();
        final Map<String, JsonObject> tickets = new LinkedHashMap<String, JsonObject>();
    }

    private static final class Transaction {
        String user;
        JsonObject order;
        /** The customer confirmed the payment on the shop's page (the additional step). */
        boolean confirmed;
    }

    private ShopStandIn() throws IOException {
        InputStream in = ShopStandIn.class.getResourceAsStream("catalogue.json");
        try {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            in.close();
        }
        addAccount(TEST_USER, TEST_PASSWORD);
    }

    /** Starts the stand-in (once) on the shared stand-in server. */
    public static synchronized ShopStandIn start() throws IOException {
        if (instance == null) {
            instance = new ShopStandIn();
            StandInServer.register(HOST, instance);
        }
        return instance;
    }

    /** The payment step that purchases go through. */
    public static void setPaymentService(PaymentService service) {
        paymentService = service;
    }

    /** Forgets what customers did: only the test user remains, with nothing stored. */
    public synchronized void reset() {
        accounts.clear();
        transactions.clear();
        crashReports.clear();
        addAccount(TEST_USER, TEST_PASSWORD);
    }

    /** The crash reports received. */
    public synchronized List<String> getCrashReports() {
        return new ArrayList<String>(crashReports);
    }

    private Account addAccount(String user, String password) {
        Account account = new Account();
        account.password = password;
        account.customerCode = "K-" + (++counter);
        account.customer.addProperty("email", user);
        accounts.put(user, account);
        return account;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(PAYMENT_PAGE)) {
            paymentPage(ex, path.substring(PAYMENT_PAGE.length()), ex.getRequestURI().getRawQuery());
            return;
        }
        if (!path.startsWith(API)) {
            send(ex, 404, message("Unbekannte Seite"));
            return;
        }
        String call = path.substring(API.length());
        if ("GET".equals(ex.getRequestMethod()) && "locations".equals(call)) {
            send(ex, 200, locations(ex.getRequestURI().getRawQuery()));
            return;
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        if (!"crash_report".equals(call) && !sign(body).equals(ex.getRequestHeaders().getFirst("X-Api-Signature"))) {
            send(ex, 400, message("Die Signatur der Anfrage stimmt nicht."));
            return;
        }
        JsonObject req = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = null;
        // the library sends empty credentials (":") when no one is signed in
        if (auth != null && !auth.trim().equals("Basic " + Base64.getEncoder().encodeToString(":".getBytes(StandardCharsets.UTF_8)))) {
            user = signIn(auth);
            if (user == null) {
                send(ex, 401, message("Benutzername oder Passwort falsch."));
                return;
            }
        }
        JsonElement answer;
        synchronized (this) {
            answer = answer(ex, call, req, user);
        }
        if (answer != null) {
            send(ex, 200, answer);
        }
    }

    /** The answer to a call, or null when an error status was sent. */
    private JsonElement answer(HttpExchange ex, String call, JsonObject req, String user) throws IOException {
        boolean signedIn = user != null;
        if (!signedIn && (call.startsWith("tickets") || call.startsWith("payment_methods") || call.equals("product/purchase"))) {
            send(ex, 401, message("Bitte melden Sie sich an."));
            return null;
        }
        Account account = signedIn ? accounts.get(user) : null;
        switch (call) {
            case "manifest":
                return manifest(req);
            case "products":
                return products(req);
            case "tickets/sync":
                JsonObject ids = new JsonObject();
                ids.add("tickets", GSON.toJsonTree(account.tickets.keySet()));
                return ids;
            case "tickets":
                return tickets(account, req);
            case "product/price":
                ex.getResponseHeaders().add("Set-Cookie", "shop=" + Integer.toHexString(System.identityHashCode(req)) + "; Path=/");
                return price(req, user);
            case "product/purchase":
                return purchase(account, user, req);
            case "payment_methods/list":
                JsonObject list = new JsonObject();
                JsonArray methods = new JsonArray();
                for (JsonObject stored : account.paymentMethods) {
                    methods.add(stored);
                }
                for (JsonElement type : catalogue.getAsJsonArray("payment_types")) {
                    methods.add(paymentType(type.getAsJsonObject()));
                }
                list.add("methods", methods);
                return list;
            case "payment_methods/add":
                return addPaymentMethod(account, req);
            case "payment_methods/remove":
            case "payment_methods/set_default":
                JsonObject method = storedMethod(account, string(req, "id"));
                if (method == null) {
                    send(ex, 404, message("Unbekannte Zahlungsart"));
                    return null;
                }
                if (call.endsWith("remove")) {
                    account.paymentMethods.remove(method);
                } else {
                    for (JsonObject stored : account.paymentMethods) {
                        stored.addProperty("default", stored == method);
                    }
                }
                return new JsonObject();
            case "customer/fields":
                JsonObject fields = new JsonObject();
                fields.add("layout_blocks", customerBlocks(account));
                return fields;
            case "customer/save":
                return saveCustomer(account, req);
            case "customer/forgot_password":
                if (!accounts.containsKey(string(req, "username"))) {
                    send(ex, 404, message("Zu diesem Benutzernamen gibt es kein Konto."));
                    return null;
                }
                return message("Wir haben Ihnen eine E-Mail zum Zurücksetzen des Passworts geschickt.");
            case "crash_report":
                crashReports.add(string(req.getAsJsonObject("crashReport"), "report"));
                return new JsonObject();
            default:
                send(ex, 404, message("Unbekannte Anfrage " + call));
                return null;
        }
    }

    private String signIn(String authorization) {
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String user = credentials.substring(0, colon);
        Account account = accounts.get(user);
        return account != null && account.password.equals(credentials.substring(colon + 1)) ? user : null;
    }

    private JsonObject manifest(JsonObject req) {
        long since = req.has("updated_at") ? parseDate(string(req, "updated_at"), DATE_TIME) : -1;
        JsonArray all = new JsonArray();
        for (JsonElement product : catalogue.getAsJsonArray("products")) {
            all.add(product.getAsJsonObject().get("product_id"));
        }
        JsonObject manifest = new JsonObject();
        manifest.add("products_updated", since < catalogueUpdated ? all : new JsonArray());
        manifest.add("products_all", all);
        manifest.add("semester", catalogue.get("semester"));
        manifest.add("holidays", catalogue.get("holidays"));
        manifest.addProperty("anonymous_type", "none");
        manifest.addProperty("default_payment_method_settable", true);
        manifest.addProperty("keep_invalid_tickets_in_seconds", 86400);
        return manifest;
    }

    private JsonObject products(JsonObject req) {
        JsonObject products = new JsonObject();
        for (JsonElement id : req.getAsJsonArray("products")) {
            JsonObject product = product(id.getAsInt());
            if (product != null) {
                JsonObject sent = product.deepCopy();
                sent.remove("stand_in");
                products.add(id.getAsString(), sent);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("products", products);
        return answer;
    }

    private JsonObject product(int id) {
        for (JsonElement product : catalogue.getAsJsonArray("products")) {
            if (product.getAsJsonObject().get("product_id").getAsInt() == id) {
                return product.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject productOf(JsonObject body) {
        try {
            return product(Integer.parseInt(string(body, "product_id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value of a form field: in its request block (an object, or an object written as JSON
     * text), else at the top of the body, where the library's setters put some.
     */
    private static JsonElement value(JsonObject body, String block, String name) {
        JsonElement blockValue = body.get(block);
        if (blockValue != null && blockValue.isJsonPrimitive()) {
            blockValue = JsonParser.parseString(blockValue.getAsString());
        }
        if (blockValue != null && blockValue.isJsonObject() && blockValue.getAsJsonObject().has(name)) {
            return blockValue.getAsJsonObject().get(name);
        }
        return body.get(name);
    }

    private static boolean isEmpty(JsonElement value) {
        return value == null || value.isJsonNull() || (value.isJsonPrimitive() && value.getAsString().trim().isEmpty())
                || (value.isJsonArray() && value.getAsJsonArray().size() == 0);
    }

    /**
     * The errors of a product's form: missing required fields and quantities out of range. The
     * passenger's fields are needed only when one of them is filled: sent all empty (the library
     * sends no "Ich fahre selbst" switch), the ticket is for the customer.
     */
    private JsonArray validate(JsonObject product, JsonObject body) {
        JsonArray errors = new JsonArray();
        int productId = product.get("product_id").getAsInt();
        boolean forCustomer = true;
        for (JsonElement block : product.getAsJsonArray("layout_blocks")) {
            for (JsonElement f : block.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                if ("personalization".equals(string(field, "request_block")) && !isEmpty(value(body, "personalization", string(field, "name")))) {
                    forCustomer = false;
                }
            }
        }
        for (JsonElement block : product.getAsJsonArray("layout_blocks")) {
            for (JsonElement f : block.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                if ("personalization".equals(string(field, "request_block")) && forCustomer) {
                    continue;
                }
                JsonObject content = field.getAsJsonObject("content");
                String name = string(field, "name");
                JsonElement value = value(body, string(field, "request_block"), name);
                if (content.has("required") && content.get("required").getAsBoolean() && isEmpty(value)) {
                    errors.add(validationError(productId, field, "required", "Bitte füllen Sie das Feld " + string(field, "label") + " aus."));
                } else if ("quantity".equals(name) && !isEmpty(value)) {
                    int quantity = parseInt(value.getAsString(), -1);
                    if (quantity < content.get("min").getAsInt() || quantity > content.get("max").getAsInt()) {
                        errors.add(validationError(productId, field, "range", "Die Anzahl muss zwischen "
                                + content.get("min").getAsInt() + " und " + content.get("max").getAsInt() + " liegen."));
                    }
                }
            }
        }
        return errors;
    }

    private static JsonObject validationError(int productId, JsonObject field, String code, String text) {
        JsonObject error = new JsonObject();
        error.addProperty("product_id", productId);
        error.addProperty("field_request_block", string(field, "request_block"));
        error.addProperty("field_name", string(field, "name"));
        error.addProperty("error_message", text);
        error.addProperty("error_code", code);
        return error;
    }

    private static int zoneCount(JsonObject body) {
        JsonElement zones = value(body, "fields", "zones");
        return zones != null && zones.isJsonArray() ? zones.getAsJsonArray().size() : 1;
    }

    private static int quantity(JsonObject body) {
        JsonElement quantity = value(body, "fields", "quantity");
        return isEmpty(quantity) ? 1 : parseInt(quantity.getAsString(), 1);
    }

    /** (price + price per further zone) * quantity, in euros and cents. */
    private static double computePrice(JsonObject product, JsonObject body) {
        JsonObject prices = product.getAsJsonObject("stand_in");
        double single = prices.get("price").getAsDouble()
                + prices.get("price_per_zone").getAsDouble() * Math.max(0, zoneCount(body) - 1);
        return Math.round(single * quantity(body) * 100) / 100.0;
    }

    private JsonObject price(JsonObject body, String user) {
        JsonObject answer = new JsonObject();
        JsonObject product = productOf(body);
        JsonArray errors = product == null ? new JsonArray() : validate(product, body);
        if (product == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error_message", "Unbekanntes Produkt");
            error.addProperty("error_code", "product");
            errors.add(error);
        }
        answer.addProperty("price", errors.size() == 0 ? computePrice(product, body) : 0);
        answer.addProperty("tariff_text", product == null ? "" : zoneCount(body) + " Zone(n), " + quantity(body) + " Fahrgast/Fahrgäste");
        if (errors.size() == 0) {
            Transaction transaction = new Transaction();
            transaction.user = user;
            String key = "T-" + (++counter);
            transactions.put(key, transaction);
            answer.addProperty("transaction_key", key);
        }
        answer.add("errors", errors);
        answer.add("account_errors", new JsonArray());
        JsonArray methods = new JsonArray();
        if (user != null) {
            for (JsonObject stored : accounts.get(user).paymentMethods) {
                methods.add(stored);
            }
            // the types that can be added during the purchase, as the payment method list has them
            for (JsonElement type : catalogue.getAsJsonArray("payment_types")) {
                methods.add(paymentType(type.getAsJsonObject()));
            }
        }
        answer.add("payment_methods", methods);
        answer.add("customer_consent", new JsonArray());
        answer.add("account_fields", new JsonArray());
        return answer;
    }

    private JsonObject purchase(Account account, String user, JsonObject req) {
        JsonObject answer = new JsonObject();
        JsonArray errors = new JsonArray();
        JsonArray productErrors = new JsonArray();
        JsonArray paymentErrors = new JsonArray();
        Transaction transaction = transactions.get(string(req, "transaction_key"));
        if (transaction == null || (transaction.user != null && !transaction.user.equals(user))) {
            JsonObject error = new JsonObject();
            error.addProperty("error_message", "Der Vorgang ist abgelaufen. Bitte fragen Sie den Preis erneut an.");
            error.addProperty("error_code", "transaction_key");
            errors.add(error);
        } else if (transaction.order != null) {
            answer.add("order", transaction.order);
            answer.addProperty("transaction_repeated", true);
            return answer;
        }
        double total = 0;
        List<JsonObject> bodies = new ArrayList<JsonObject>();
        for (Map.Entry<String, JsonElement> entry : req.getAsJsonObject("products").entrySet()) {
            JsonObject body = entry.getValue().getAsJsonObject();
            JsonObject product = productOf(body);
            if (product == null) {
                continue;
            }
            productErrors.addAll(validate(product, body));
            total += computePrice(product, body);
            bodies.add(body);
        }
        String methodId = req.has("payment_method") ? string(req.getAsJsonObject("payment_method"), "id") : null;
        if (storedMethod(account, methodId) == null) {
            JsonObject error = new JsonObject();
            error.addProperty("field_request_block", "payment_method");
            error.addProperty("field_name", "id");
            error.addProperty("error_message", "Bitte wählen Sie eine Zahlungsart.");
            error.addProperty("error_code", "payment_method");
            paymentErrors.add(error);
        }
        JsonObject method = storedMethod(account, methodId);
        boolean stepNeeded = method != null && method.has("has_additional_step") && method.get("has_additional_step").getAsBoolean();
        if (errors.size() == 0 && productErrors.size() == 0 && paymentErrors.size() == 0 && !bodies.isEmpty()
                && stepNeeded && !transaction.confirmed) {
            // the customer confirms the payment on the shop's page first; then the app sends the purchase again
            String query = "?transaction=" + string(req, "transaction_key");
            JsonObject browser = new JsonObject();
            browser.addProperty("redirect_url", "http://" + HOST + PAYMENT_PAGE + "confirm" + query);
            browser.addProperty("done_url", "http://" + HOST + PAYMENT_PAGE + "done" + query);
            answer.add("browser", browser);
        } else if (errors.size() == 0 && productErrors.size() == 0 && paymentErrors.size() == 0 && !bodies.isEmpty()) {
            String orderNumber = "O-" + (++counter);
            if (paymentService.pay(user, methodId, total, orderNumber)) {
                JsonObject order = new JsonObject();
                order.addProperty("number", orderNumber);
                order.addProperty("customer_code", account.customerCode);
                JsonObject tickets = new JsonObject();
                for (JsonObject body : bodies) {
                    JsonObject ticket = ticket("P-" + (++counter), productOf(body), body);
                    account.tickets.put(string(ticket, "purchase_id"), ticket);
                    tickets.add(string(ticket, "purchase_id"), ticket);
                }
                order.add("tickets", tickets);
                transaction.order = order;
                answer.add("order", order);
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("field_request_block", "payment_method");
                error.addProperty("field_name", "id");
                error.addProperty("error_message", "Die Zahlung wurde nicht ausgeführt.");
                error.addProperty("error_code", "payment_declined");
                paymentErrors.add(error);
            }
        }
        answer.add("errors", errors);
        answer.add("product_errors", productErrors);
        answer.add("account_errors", new JsonArray());
        answer.add("customer_consent_errors", new JsonArray());
        answer.add("payment_errors", paymentErrors);
        answer.addProperty("transaction_repeated", false);
        return answer;
    }

    /** A new ticket for the configured product, valid from its validation date (or now). */
    private static JsonObject ticket(String id, JsonObject product, JsonObject body) {
        JsonElement date = value(body, "fields", "validation_date");
        long now = System.currentTimeMillis();
        long begin = isEmpty(date) ? now : parseDate(date.getAsString(), DATE_TIME);
        long end = begin + product.getAsJsonObject("stand_in").get("validity_hours").getAsLong() * 3600000L;
        JsonObject ticket = new JsonObject();
        ticket.addProperty("purchase_id", id);
        ticket.addProperty("title", string(product, "ticket_name"));
        ticket.addProperty("description", zoneCount(body) + " Zone(n), " + quantity(body) + " Fahrgast/Fahrgäste");
        ticket.addProperty("vu_name", string(product, "vu_name"));
        ticket.addProperty("vu_role", string(product, "vu_role"));
        ticket.addProperty("validity_begin", format(begin, DATE_TIME));
        ticket.addProperty("validity_end", format(end, DATE_TIME));
        ticket.addProperty("purchase_datetime", format(now, DATE_TIME));
        ticket.addProperty("valid_datetime_string", format(begin, "dd.MM. HH:mm") + "–" + format(end, "dd.MM. HH:mm"));
        ticket.addProperty("distribution_method", "app");
        ticket.addProperty("aztec_content", id + ";" + format(begin, DATE_TIME) + ";" + format(end, DATE_TIME));
        ticket.add("parameters", new JsonObject());
        return ticket;
    }

    private JsonObject tickets(Account account, JsonObject req) throws IOException {
        boolean details = req.has("details") && req.get("details").getAsBoolean();
        JsonObject tickets = new JsonObject();
        for (JsonElement id : req.getAsJsonArray("tickets")) {
            JsonObject ticket = account.tickets.get(id.getAsString());
            if (ticket != null) {
                ticket = ticket.deepCopy();
                if (details) {
                    ticket.add("template", template(ticket));
                }
                tickets.add(id.getAsString(), ticket);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("tickets", tickets);
        return answer;
    }

    /**
     * The ticket's template: its header (on the left the picture that moves as its product's
     * stand_in.header_animation says, the logo once the ticket has expired), the styles of its
     * states and one page.
     */
    private JsonObject template(JsonObject ticket) throws IOException {
        JsonObject global = new JsonObject();
        global.add("background", content("color", "color", "#003366"));
        JsonObject animated = content("animated_image", "key", "moving");
        for (JsonElement product : catalogue.getAsJsonArray("products")) {
            if (string(product.getAsJsonObject(), "ticket_name").equals(string(ticket, "title"))) {
                animated.add("animation", product.getAsJsonObject().getAsJsonObject("stand_in").get("header_animation"));
            }
        }
        global.add("left", animated);
        JsonObject top = content("text", "text", string(ticket, "title"));
        top.addProperty("color", "#FFFFFF");
        top.addProperty("size", 19);
        top.addProperty("bold", true);
        top.addProperty("alignment", "center");
        global.add("top", top);
        global.add("right", content("analog_clock", "color", "#FFFFFF"));
        JsonObject bottom = content("text", "text", string(ticket, "valid_datetime_string"));
        bottom.addProperty("color", "#FFFFFF");
        bottom.addProperty("size", 16);
        global.add("bottom", bottom);
        JsonObject header = new JsonObject();
        header.addProperty("warn_time", 600);
        header.add("global", global);
        header.add("valid", new JsonObject());
        JsonObject warn = new JsonObject();
        warn.add("right", content("analog_clock", "color", "#FF0000"));
        header.add("warn", warn);
        JsonObject future = new JsonObject();
        future.add("background", content("color", "color", "#666666"));
        header.add("future", future);
        JsonObject invalid = new JsonObject();
        JsonObject gray = content("gradient_color", "direction", "vertical");
        gray.add("colors", GSON.toJsonTree(new String[] {"#999999", "#333333"}));
        invalid.add("background", gray);
        invalid.add("left", content("image", "key", "logo"));
        header.add("invalid", invalid);

        JsonObject images = new JsonObject();
        images.addProperty("logo", png(new Color(0x00, 0x33, 0x66)));
        images.addProperty("moving", png(new Color(0xFF, 0xCC, 0x00)));
        JsonObject styles = new JsonObject();
        styles.addProperty("global", "body{font-family:sans-serif;margin:8px}");
        styles.addProperty("valid", "h1{color:#006600}");
        styles.addProperty("future", "h1{color:#666666}");
        styles.addProperty("invalid", "h1{color:#990000;text-decoration:line-through}");
        JsonArray pages = new JsonArray();
        pages.add("<html><head><style>{css}</style></head><body><h1>" + string(ticket, "title") + "</h1><p>"
                + string(ticket, "description") + "</p><p>" + string(ticket, "valid_datetime_string") + "</p><p>"
                + string(ticket, "aztec_content") + "</p></body></html>");
        JsonObject template = new JsonObject();
        template.add("header", header);
        template.add("images", images);
        template.add("styles", styles);
        template.add("pages", pages);
        return template;
    }

    private static JsonObject content(String type, String key, String value) {
        JsonObject content = new JsonObject();
        content.addProperty("type", type);
        content.addProperty(key, value);
        return content;
    }

    /** A small image in one colour, as base64 PNG. */
    private static String png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A payment type that can be added, with the fields to fill in. */
    private static JsonObject paymentType(JsonObject type) {
        JsonObject method = type.deepCopy();
        method.addProperty("stored", false);
        method.addProperty("default", false);
        if (!method.has("has_additional_step")) {
            method.addProperty("has_additional_step", false);
        }
        return method;
    }

    /**
     * The additional step's pages: "confirm" asks the customer to confirm the payment of a
     * transaction and links to "done", which records the confirmation.
     */
    private void paymentPage(HttpExchange ex, String page, String query) throws IOException {
        String key = query != null && query.startsWith("transaction=") ? URLDecoder.decode(query.substring(12), "UTF-8") : "";
        String html;
        synchronized (this) {
            Transaction transaction = transactions.get(key);
            if (transaction == null || !(page.equals("confirm") || page.equals("done"))) {
                send(ex, 404, message("Unbekannte Seite"));
                return;
            }
            if (page.equals("done")) {
                transaction.confirmed = true;
                html = "<p>Die Zahlung ist bestätigt.</p>";
            } else {
                html = "<p>Bitte bestätigen Sie die Zahlung.</p><form action=\"" + PAYMENT_PAGE + "done\" method=\"get\">"
                        + "<input type=\"hidden\" name=\"transaction\" value=\"" + key + "\"><button>Bestätigen</button></form>";
            }
        }
        StandInServer.send(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>Zahlung</title></head><body>" + html
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject storedMethod(Account account, String id) {
        for (JsonObject stored : account.paymentMethods) {
            if (string(stored, "id").equals(id)) {
                return stored;
            }
        }
        return null;
    }

    private JsonObject addPaymentMethod(Account account, JsonObject req) {
        JsonObject type = null;
        for (JsonElement t : catalogue.getAsJsonArray("payment_types")) {
            if (string(t.getAsJsonObject(), "id").equals(string(req, "id"))) {
                type = t.getAsJsonObject();
            }
        }
        JsonObject answer = new JsonObject();
        JsonArray errors = new JsonArray();
        JsonObject values = req.has("payment_method") ? req.getAsJsonObject("payment_method") : new JsonObject();
        if (type == null) {
            JsonObject error = new JsonObject();
            error.addProperty("field_name", "id");
            error.addProperty("error_message", "Unbekannte Zahlungsart");
            error.addProperty("error_code", "payment_method");
            errors.add(error);
        } else {
            for (JsonElement f : type.getAsJsonArray("layout_blocks").get(0).getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                JsonElement value = values.get(string(field, "name"));
                if (isEmpty(value)) {
                    errors.add(validationError(0, field, "required", "Bitte füllen Sie das Feld " + string(field, "label") + " aus."));
                } else {
                    for (JsonElement v : field.getAsJsonObject("content").has("validators")
                            ? field.getAsJsonObject("content").getAsJsonArray("validators") : new JsonArray()) {
                        String pattern = string(v.getAsJsonObject(), "pattern");
                        if (pattern != null && !value.getAsString().matches(pattern.substring(1, pattern.lastIndexOf('/')))) {
                            errors.add(validationError(0, field, "regexp", string(v.getAsJsonObject(), "message")));
                        }
                    }
                }
            }
        }
        if (errors.size() == 0) {
            JsonObject method = paymentType(type);
            method.remove("layout_blocks");
            method.add("layout_blocks", new JsonArray());
            method.addProperty("id", string(type, "id") + "-" + (++counter));
            method.addProperty("stored", true);
            method.addProperty("default", account.paymentMethods.isEmpty());
            String shown = values.has("iban") ? values.get("iban").getAsString() : values.get("card_number").getAsString();
            method.addProperty("hint_text", "…" + shown.substring(Math.max(0, shown.length() - 4)));
            account.paymentMethods.add(method);
            answer.add("method", method);
        }
        answer.add("errors", errors);
        answer.add("browser", new JsonObject());
        return answer;
    }

    /** The customer fields, filled with the customer's data where signed in. */
    private JsonArray customerBlocks(Account account) {
        JsonArray blocks = catalogue.getAsJsonArray("customer_fields").deepCopy();
        if (account != null) {
            for (JsonElement f : blocks.get(0).getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                JsonElement value = account.customer.get(string(field, "name"));
                if (value != null && !"password".equals(string(field, "name"))) {
                    // the form shows a field's "default" as its value
                    field.getAsJsonObject("content").add("default", value);
                }
            }
        }
        return blocks;
    }

    /** Saves the customer's data; without a signed-in customer, registers a new one. */
    private JsonObject saveCustomer(Account account, JsonObject req) {
        JsonObject values = req.has("customer") && req.get("customer").isJsonObject() ? req.getAsJsonObject("customer") : new JsonObject();
        JsonArray errors = new JsonArray();
        for (JsonElement f : catalogue.getAsJsonArray("customer_fields").get(0).getAsJsonObject().getAsJsonArray("fields")) {
            JsonObject field = f.getAsJsonObject();
            boolean needed = account == null || !"password".equals(string(field, "name"));
            if (needed && isEmpty(values.get(string(field, "name")))) {
                errors.add(validationError(0, field, "required", "Bitte füllen Sie das Feld " + string(field, "label") + " aus."));
            }
        }
        String email = isEmpty(values.get("email")) ? null : values.get("email").getAsString();
        if (account == null && email != null && accounts.containsKey(email)) {
            errors.add(validationError(0, catalogue.getAsJsonArray("customer_fields").get(0).getAsJsonObject()
                    .getAsJsonArray("fields").get(0).getAsJsonObject(), "exists", "Zu dieser E-Mail-Adresse gibt es schon ein Konto."));
        }
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        if (errors.size() == 0) {
            if (account == null) {
                account = addAccount(email, values.get("password").getAsString());
                answer.addProperty("username", email);
                answer.addProperty("password", account.password);
                answer.addProperty("message", "Ihr Konto ist angelegt.");
            } else {
                answer.addProperty("message", "Ihre Daten sind gespeichert.");
            }
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                if (!"password".equals(value.getKey())) {
                    account.customer.add(value.getKey(), value.getValue());
                }
            }
            if (values.has("password") && !isEmpty(values.get("password"))) {
                account.password = values.get("password").getAsString();
            }
        }
        return answer;
    }

    /** The locations whose name starts with one of the query's words, as JSON. */
    private JsonArray locations(String rawQuery) throws IOException {
        String q = "";
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith("q=")) {
                q = URLDecoder.decode(pair.substring(2), "UTF-8").trim().toLowerCase(Locale.GERMAN);
            }
        }
        JsonArray found = new JsonArray();
        for (JsonElement location : catalogue.getAsJsonArray("locations")) {
            if (!q.isEmpty() && string(location.getAsJsonObject(), "complete_name").toLowerCase(Locale.GERMAN).startsWith(q)) {
                found.add(location);
            }
        }
        return found;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static long parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.GERMANY).parse(text).getTime();
        } catch (ParseException e) {
            return System.currentTimeMillis();
        }
    }

    private static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(new Date(time));
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    /** Hex SHA-256 of the body as sent, the signature that the app computes. */
    private static String sign(String body) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.ISO_8859_1))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, JsonElement answer) throws IOException {
        StandInServer.send(ex, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
