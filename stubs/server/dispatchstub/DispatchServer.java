/*
 * Serves a loopback HTTP imitation of the dispatch server, with its state and rules held by
 * Dispatch, which the constructors load from a JSON stream. start() binds the JDK HttpServer and
 * sends every request through handle, which reads the body into a Request and routes it to photos,
 * the timeline, dispatcherSide or driverSide. Failures from Dispatch and bad input become status
 * codes with a {code, message, url} body. start() must run before port(), baseUrl(),
 * pointAppHere() or stop(), since it creates the HTTP server and the UdpChannel they read.
 */
package dispatchstub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small stand-in for the city's dispatch server, on loopback, for tests and for running the app
 * on this machine. Start: {@code new DispatchServer().start(0)} in a test (then pointAppHere(), or
 * set the system properties eurotaxi.server.host/port/udpPort yourself), or the README's command
 * (port from the first argument, else eurotaxi.server.port, else 8080; the order channel's UDP
 * port is the same number). State and rules are in
 * Dispatch; drivers, sectors and places come from drivers.json beside this class.
 *
 * <p>Bodies are JSON with the app's field names (Jackson's default naming); dates are epoch
 * milliseconds. The driver's requests, after login, carry the header X-Auth-Token. An answer other
 * than 200 has an AuthenticationInfo body {code, message, url}: 401 wrong call sign, password or
 * device, or no session; 406 fired (message); 403 UpdateApp / OptionalUpdateApp (url),
 * ActionTemporaryUnavailable, OrderTaken, NotYourOrder, WrongOrderState; 404 unknown order/path.
 *
 * <pre>
 * The app (ServerConnector's clients)                       reply
 * POST /api/login               DriverInfoMessage {callSign, password, imei, version, language,
 *                               brand, forceRelog, analyticsData}  AuthenticationInfo {authToken,
 *                               code ("photoRequest" or null), reasonList: [PhotoReportReasonResponse
 *                               {id, name, status, typeList [{id, name}], imageList [{id, comment,
 *                               accepted, remotePath}]}]}
 * POST /api/fcmToken            FCMTokenMessage {token}                    {}
 * POST /api/messages/{type}     ServerConnection.send; type FCMTokenMessage {}
 * GET  /api/orders/pending      orders on offer to the driver             [BasicOrderMessage]
 * GET  /api/orders/accepted     the driver's open orders                  [BasicOrderMessage]
 * GET  /api/orders              both (the order queue)                    [BasicOrderMessage]
 * POST /api/orders/{id}/book | forcedReceived | reject | onPlace | start   {}
 * POST /api/orders/{id}/finish  TripFinishingMessage {distance, total}     {}
 * POST /api/orders/{id}/cancel  CancelOrderMessage {reason}                {}
 * POST /api/orders/counter                                                 CreateOrderResponse {id}
 * GET  /api/orders/{id}/payment                          PaymentStatusResponse {paymentStatus, isCardPay}
 * GET  /api/orders/{id}/tariff  the order's, else drivers.json's  {name, description, value (a minute),
 *                               valuePerKm, minimumPrice}
 * POST /api/sos                 SosMessage {longitude, latitude}           {}
 * GET  /api/sectors                                                        [radius in metres]
 * GET  /api/balance                                                        BalanceResponse {balance}
 * POST /api/logout                                                         {}
 * GET  /api/statistics          StatisticsEntry [{date {year, month, day}, orders, income, outcome, gain}]
 *                               a row for each month (day null); ?year=&month= a row for each day of it
 * GET  /api/statistics/{yyyy-MM-dd}                    Spending [{time, comment, sum, gain}]
 * POST /api/photoReports/{reasonId}  multipart, one part per photo type id  {}
 * GET  /api/geocode?address=    GeoCodeResults {addresses [{geometry {location {lat, lng}}}]}
 * GET  /photos/{callSign}/{reasonId}/{typeId}.jpg  an uploaded photo (a remotePath; no token)
 *
 * The Twitter kit stand-in (no token)
 * GET  /1.1/statuses/user_timeline.json?screen_name=&since_id=&max_id=  [{id, text}], newest first
 *                               (no screen_name: the tweets posted with none)
 *
 * BasicOrderMessage: {orderId, status (new, accepted, arrived, landed; cancelled), backgroundColor,
 * route [..], startCoords [lat, lng], tags [..], comment, callSign (who booked it), phone, cost,
 * tipAmount, commissionAmount, isSos, preOrderTime, arrivalTime, onPlaceTime, bookingTime,
 * orderForced}
 *
 * The dispatcher (no token)
 * GET    /dispatcher/orders                 all orders, with the dispatcher's fields (Dispatch.Order)
 * POST   /dispatcher/orders                 {route, startCoords, cost, ..., forcedTo}: new order
 * GET | PUT | DELETE /dispatcher/orders/{id}  read, change fields, cancel
 * GET    /dispatcher/drivers[/{callSign}]   drivers with balance, device, fired message, photo requests
 * POST   /dispatcher/drivers/{callSign}/fire {message}; DELETE takes the driver back
 * POST   /dispatcher/drivers/{callSign}/clearDevice
 * POST   /dispatcher/drivers/{callSign}/photoRequest  {id, name, typeList [{id, name}]}
 * POST   /dispatcher/photoReports/refuse   {message}: uploads answer 403 PhotoReportRefused; DELETE ends it
 * POST   /dispatcher/minVersion             {version, mandatory}
 * POST   /dispatcher/payments/{orderId}     {paymentStatus, isCardPay}
 * POST   /dispatcher/unavailable            {message}; DELETE ends it
 * GET    /dispatcher/sos                    [{callSign, latitude, longitude, time}]
 * POST   /dispatcher/tweets                 {screenName, text}: a tweet on the screen name's timeline
 * </pre>
 *
 * The order channel (UdpChannel, JSON datagrams on UDP: new/updated/removed orders, sackDriver,
 * clearImei, keep-alives both ways, booking with minutes) is set as Dispatch's OrderChannel.
 */
public class DispatchServer {

    public final Dispatch dispatch;
    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectWriter driverWriter = mapper.writerWithView(Dispatch.DriverView.class);
    private HttpServer http;
    public UdpChannel channel;

    /** With the drivers.json beside this class. */
    public DispatchServer() throws IOException {
        this(DispatchServer.class.getResourceAsStream("drivers.json"));
    }

    public DispatchServer(InputStream data) throws IOException {
        try (InputStream in = data) {
            dispatch = new Dispatch(in);
        }
    }

    /** Listens on 127.0.0.1; port 0 takes a free one (see port()). */
    public DispatchServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        channel = new UdpChannel(dispatch, port);
        dispatch.setOrderChannel(channel);
        return this;
    }

    public void stop() {
        http.stop(0);
        channel.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Sets the system properties that make the app's ServerConnector and order channel use this server. */
    public void pointAppHere() {
        System.setProperty("eurotaxi.server.host", "127.0.0.1");
        System.setProperty("eurotaxi.server.port", String.valueOf(port()));
        System.setProperty("eurotaxi.server.udpPort", String.valueOf(channel.port()));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("eurotaxi.server.port", 8080);
        DispatchServer server = new DispatchServer().start(port);
        System.out.println("Dispatch stand-in at " + server.baseUrl() + ", drivers "
                + server.dispatch.drivers.keySet() + ". Start the app with -Deurotaxi.server.host=127.0.0.1"
                + " -Deurotaxi.server.port=" + server.port() + " -Deurotaxi.server.udpPort=" + server.channel.port()
                + ". Ctrl-C stops it.");
        Thread.currentThread().join();
    }

    /** One request: method, path segments, the segments matched by * in the last is(...). */
    private final class Request {
        final HttpExchange exchange;
        final String method;
        final String[] path;
        final byte[] body;
        List<String> args = Collections.emptyList();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().split("/");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            InputStream in = exchange.getRequestBody();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }

        /** "METHOD /a/ * /b": * matches one segment. */
        boolean is(String route) {
            String[] parts = route.split(" ");
            String[] want = parts[1].split("/");
            if (!parts[0].equals(method) || want.length != path.length) {
                return false;
            }
            List<String> found = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) {
                    found.add(path[i]);
                } else if (!want[i].equals(path[i])) {
                    return false;
                }
            }
            args = found;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        long id(int i) {
            return Long.parseLong(args.get(i));
        }

        JsonNode json() throws IOException {
            return body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
        }

        String query(String name) throws IOException {
            String value = queryOrNull(name);
            return value == null ? "" : value;
        }

        String queryOrNull(String name) throws IOException {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name)) {
                    return URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8");
                }
            }
            return null;
        }

        Long queryLong(String name) throws IOException {
            String value = queryOrNull(name);
            return value == null ? null : Long.valueOf(value);
        }

        String driver() {
            return dispatch.driverOf(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            Request r = new Request(exchange);
            if (r.is("GET /photos/*/*/*")) {
                reply = dispatch.photo(exchange.getRequestURI().getPath());
                type = "image/jpeg";
                if (reply == null) {
                    throw new Dispatch.Failure(404, null, "No photo " + exchange.getRequestURI().getPath());
                }
            } else if (r.is("GET /1.1/statuses/user_timeline.json")) {
                // This timeline route answers with no credentials at all, unlike the public
                // Twitter v1.1 user_timeline endpoint, which rejects requests that carry no OAuth
                // authorization.
                reply = mapper.writeValueAsBytes(dispatch.tweets(r.queryOrNull("screen_name"), r.queryLong("since_id"), r.queryLong("max_id")));
            } else if (r.path.length > 1 && r.path[1].equals("dispatcher")) {
                reply = mapper.writeValueAsBytes(dispatcherSide(r));
            } else {
                reply = driverWriter.writeValueAsBytes(driverSide(r));
            }
        } catch (Dispatch.Failure e) {
            status = e.status;
            reply = error(e.code, e.getMessage(), e.url);
        } catch (JsonProcessingException e) {
            status = 400;
            reply = error(null, "Bad JSON: " + e.getOriginalMessage(), null);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            status = 400;
            reply = error(null, "Bad request: " + e.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error(null, String.valueOf(e), null);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private byte[] error(String code, String message, String url) throws JsonProcessingException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        body.put("url", url);
        return mapper.writeValueAsBytes(body);
    }

    private static final Map<String, Object> OK = Collections.emptyMap();

    /** The app's calls. */
    private Object driverSide(Request r) throws IOException {
        if (r.is("POST /api/login")) {
            return dispatch.login(r.json());
        }
        String driver = r.driver();
        if (r.is("POST /api/fcmToken") || r.is("POST /api/messages/FCMTokenMessage")) {
            dispatch.setFcmToken(driver, r.json().path("token").asText(null));
            return OK;
        }
        if (r.is("GET /api/orders/pending")) {
            return dispatch.pendingOrders(driver);
        }
        if (r.is("GET /api/orders/accepted")) {
            return dispatch.acceptedOrders(driver);
        }
        if (r.is("GET /api/orders")) {
            return dispatch.allOrders(driver);
        }
        if (r.is("POST /api/orders/counter")) {
            return Collections.singletonMap("id", dispatch.createCounterOrder(driver));
        }
        if (r.is("GET /api/orders/*/payment")) {
            return dispatch.paymentStatus(driver, r.id(0));
        }
        if (r.is("GET /api/orders/*/tariff")) {
            return dispatch.tariff(driver, r.id(0));
        }
        if (r.is("POST /api/orders/*/*")) {
            dispatch.orderAction(driver, r.id(0), r.arg(1), r.json());
            return OK;
        }
        if (r.is("POST /api/sos")) {
            JsonNode sos = r.json();
            dispatch.sos(driver, number(sos.get("latitude")), number(sos.get("longitude")));
            return OK;
        }
        if (r.is("GET /api/sectors")) {
            return dispatch.sectors();
        }
        if (r.is("GET /api/balance")) {
            return Collections.singletonMap("balance", Dispatch.money(dispatch.balance(driver)));
        }
        if (r.is("POST /api/logout")) {
            dispatch.logout(r.exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            return OK;
        }
        if (r.is("GET /api/statistics")) {
            String month = r.query("month");
            return dispatch.statistics(driver, month.isEmpty() ? null : Integer.valueOf(r.query("year")),
                    month.isEmpty() ? null : Integer.valueOf(month));
        }
        if (r.is("GET /api/statistics/*")) {
            return dispatch.spendings(driver, r.arg(0));
        }
        if (r.is("POST /api/photoReports/*")) {
            dispatch.uploadPhotos(driver, r.arg(0), multipart(r.exchange.getRequestHeaders().getFirst("Content-Type"), r.body));
            return OK;
        }
        if (r.is("GET /api/geocode")) {
            return dispatch.geocode(r.query("address"));
        }
        throw new Dispatch.Failure(404, null, "No such path " + r.method + " " + r.exchange.getRequestURI());
    }

    static Double number(JsonNode node) {
        return node == null || node.isNull() ? null : node.asDouble();
    }

    private Object dispatcherSide(Request r) throws IOException {
        if (r.is("GET /dispatcher/orders")) {
            return dispatch.orders();
        }
        if (r.is("POST /dispatcher/orders")) {
            return dispatch.createOrder(mapper.treeToValue(r.json(), Dispatch.Order.class));
        }
        if (r.is("GET /dispatcher/orders/*")) {
            return dispatch.order(r.id(0));
        }
        if (r.is("PUT /dispatcher/orders/*")) {
            return dispatch.updateOrder(r.id(0), r.json());
        }
        if (r.is("DELETE /dispatcher/orders/*")) {
            return dispatch.cancelOrder(r.id(0));
        }
        if (r.is("GET /dispatcher/drivers")) {
            return dispatch.drivers();
        }
        if (r.is("GET /dispatcher/drivers/*")) {
            return dispatch.driver(r.arg(0));
        }
        if (r.is("POST /dispatcher/drivers/*/fire")) {
            dispatch.fire(r.arg(0), r.json().path("message").asText("You are dismissed"));
            return OK;
        }
        if (r.is("DELETE /dispatcher/drivers/*/fire")) {
            dispatch.fire(r.arg(0), null);
            return OK;
        }
        if (r.is("POST /dispatcher/drivers/*/clearDevice")) {
            dispatch.clearDevice(r.arg(0));
            return OK;
        }
        if (r.is("POST /dispatcher/drivers/*/photoRequest")) {
            dispatch.requestPhotos(r.arg(0), mapper.treeToValue(r.json(), Dispatch.PhotoReason.class));
            return OK;
        }
        if (r.is("POST /dispatcher/photoReports/refuse")) {
            dispatch.refusePhotoReports(r.json().path("message").asText("The photo report is refused"));
            return OK;
        }
        if (r.is("DELETE /dispatcher/photoReports/refuse")) {
            dispatch.refusePhotoReports(null);
            return OK;
        }
        if (r.is("POST /dispatcher/minVersion")) {
            JsonNode body = r.json();
            dispatch.setMinVersion(body.path("version").asText(null), body.path("mandatory").asBoolean());
            return OK;
        }
        if (r.is("POST /dispatcher/payments/*")) {
            JsonNode body = r.json();
            return dispatch.setPayment(r.id(0), body.path("paymentStatus").asText("new"), body.path("isCardPay").asBoolean());
        }
        if (r.is("POST /dispatcher/unavailable")) {
            dispatch.setUnavailable(r.json().path("message").asText("The action is temporarily unavailable"));
            return OK;
        }
        if (r.is("DELETE /dispatcher/unavailable")) {
            dispatch.setUnavailable(null);
            return OK;
        }
        if (r.is("GET /dispatcher/sos")) {
            return dispatch.alarms();
        }
        if (r.is("POST /dispatcher/tweets")) {
            JsonNode body = r.json();
            return dispatch.postTweet(body.path("screenName").asText(null), body.path("text").asText(""));
        }
        throw new Dispatch.Failure(404, null, "No such path " + r.method + " " + r.exchange.getRequestURI());
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("not multipart: " + contentType);
        }
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            // The part ends with the CRLF that comes before the next boundary.
            parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
