/*
 * Loads drivers, sectors, places, commission percent, tariff and version limits once from a
 * drivers.json-shaped stream, then keeps sessions, orders, photos, alarms and tweets in memory. A
 * login gives a session token, and driverOf turns that token back into a call sign; a new login or
 * a firing drops the driver's earlier token. Orders move from new through accepted, arrived and
 * landed to finished or cancelled, and each change a driver must hear goes to the OrderChannel
 * when one is set. Balance, statistics and spendings are summed from the finished trips anew on
 * each call.
 */
package dispatchstub;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The dispatch service's state and rules: drivers (from drivers.json), sessions, orders, trips,
 * photo reports, alarms, tweets. Every answer is computed from this state. The driver's side is what the
 * app calls; the dispatcher's side is what a test or a person at the dispatch desk does. Methods
 * throw Failure for answers other than 200. All methods are synchronized: HTTP and tests share it.
 */
public class Dispatch {

    /** Marks dispatcher-only order fields: drivers get an order without them. */
    public static class DriverView {
    }

    public static class DispatcherView extends DriverView {
    }

    /**
     * An order. The unmarked fields are the app's BasicOrderMessage (plus orderForced of
     * NewOrderMessage); status is new (on offer), accepted (booked), arrived, landed, finished or
     * cancelled; callSign is the driver who booked it.
     */
    @JsonIgnoreProperties(value = "orderForced", allowGetters = true)
    public static class Order {
        public long orderId;
        public String status = "new";
        public String backgroundColor;
        public String[] route;
        public double[] startCoords;
        public String[] tags;
        public String comment;
        public String callSign;
        public String phone;
        public BigDecimal cost;
        public BigDecimal tipAmount;
        public BigDecimal commissionAmount;
        public boolean isSos;
        public Date preOrderTime;
        public Date arrivalTime;
        public Date onPlaceTime;
        public Date bookingTime;
        /** Offered to this driver alone (a forced order). */
        @JsonView(DispatcherView.class) public String forcedTo;
        @JsonView(DispatcherView.class) public boolean forcedReceived;
        @JsonView(DispatcherView.class) public Set<String> rejectedBy = new LinkedHashSet<>();
        /** A street trip the driver started with the taximeter. */
        @JsonView(DispatcherView.class) public boolean counter;
        @JsonView(DispatcherView.class) public Date tripStart;
        @JsonView(DispatcherView.class) public Date finishTime;
        @JsonView(DispatcherView.class) public double distance;
        @JsonView(DispatcherView.class) public double total;
        @JsonView(DispatcherView.class) public BigDecimal commission;
        @JsonView(DispatcherView.class) public String cancelReason;
        /** new, pending, success or error (PaymentStatusResponse). */
        @JsonView(DispatcherView.class) public String paymentStatus = "new";
        @JsonView(DispatcherView.class) public boolean isCardPay;
        /** The trip's own tariff; null: the city's (drivers.json). */
        @JsonView(DispatcherView.class) public Tariff tariff;

        public boolean isOrderForced() {
            return forcedTo != null;
        }

        boolean active() {
            return "accepted".equals(status) || "arrived".equals(status) || "landed".equals(status);
        }
    }

    /** A driver, from drivers.json; device null means the next login binds one. */
    public static class Driver {
        public String callSign;
        public String password;
        public String device;
        public String name;
        /** The balance before any trip of this run. */
        public BigDecimal balance = BigDecimal.ZERO;
        /** Why the driver was fired, or null. */
        public String firedMessage;
        public String fcmToken;
        public List<PhotoReason> photoRequests = new ArrayList<>();
        /** The position of the last keep-alive from the app (null when unknown) and its time. */
        public Double latitude;
        public Double longitude;
        public Date lastSeen;
    }

    /** How a taximeter trip is priced: the app's OrderCounter.Option. */
    public static class Tariff {
        public String name;
        public String description;
        /** A minute of the trip or of overdue waiting. */
        public BigDecimal value;
        public BigDecimal valuePerKm;
        public BigDecimal minimumPrice;
    }

    /** A photo report the dispatcher asks for: the app's PhotoReportReasonResponse. */
    @JsonIgnoreProperties(value = "status", allowGetters = true)
    public static class PhotoReason {
        public String id;
        public String name;
        public List<PhotoType> typeList = new ArrayList<>();
        /** The photos received so far (id is the photo type's id). */
        public List<Photo> imageList = new ArrayList<>();

        public String getStatus() {
            return imageList.isEmpty() ? "requested" : "incomplete";
        }
    }

    public static class PhotoType {
        public String id;
        public String name;
    }

    public static class Photo {
        public String id;
        public String comment;
        public boolean accepted;
        public String remotePath;
    }

    /** An answer other than 200: its body is the app's AuthenticationInfo (code, message, url). */
    public static class Failure extends RuntimeException {
        public final int status;
        public final String code;
        public final String url;

        public Failure(int status, String code, String message) {
            this(status, code, message, null);
        }

        Failure(int status, String code, String message, String url) {
            super(message);
            this.status = status;
            this.code = code;
            this.url = url;
        }
    }

    /**
     * Where the order channel (UdpChannel) plugs in: it sends each event to the driver's app
     * (callSign null: to every logged-in driver). Events: newOrder (NewOrderMessage), updateOrder
     * (UpdateOrderMessage; status "cancelled" when cancelled), removeOrder (RemoveOrderMessage
     * {orderId}), sackDriver {message}, clearImei {imei}.
     */
    public interface OrderChannel {
        void send(String callSign, String type, Object message);
    }

    private final ObjectMapper mapper = new ObjectMapper();
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<String, String> sessions = new LinkedHashMap<>();
    final Map<String, byte[]> photos = new LinkedHashMap<>();
    final List<Map<String, Object>> alarms = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> tweets = new LinkedHashMap<>();
    final double[] sectors;
    final Map<String, double[]> places = new LinkedHashMap<>();
    final BigDecimal commissionPercent;
    final Tariff tariff;
    String updateUrl;
    String minVersion;
    String recommendedVersion;
    String unavailableMessage;
    /** While set, photo report uploads are refused with this message. */
    String photoRefusal;
    private long nextOrderId = 1;
    private long nextTweetId = 1;
    private OrderChannel channel;

    /** Reads the data file (drivers.json's shape). */
    public Dispatch(InputStream data) throws IOException {
        JsonNode root = mapper.readTree(data);
        for (JsonNode each : root.path("drivers")) {
            Driver driver = mapper.treeToValue(each, Driver.class);
            drivers.put(driver.callSign, driver);
        }
        sectors = mapper.treeToValue(root.path("sectors"), double[].class);
        places.putAll(mapper.convertValue(root.path("places"), new TypeReference<Map<String, double[]>>() { }));
        commissionPercent = root.path("commissionPercent").decimalValue();
        tariff = mapper.treeToValue(root.path("tariff"), Tariff.class);
        updateUrl = root.path("updateUrl").asText(null);
        minVersion = root.path("minVersion").asText(null);
        recommendedVersion = root.path("recommendedVersion").asText(null);
    }

    public synchronized void setOrderChannel(OrderChannel channel) {
        this.channel = channel;
    }

    private void push(String callSign, String type, Object message) {
        if (channel != null) {
            channel.send(callSign, type, message);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    // ---- the driver's side ----

    /** POST /api/login: DriverInfoMessage in, AuthenticationInfo out. */
    public synchronized Map<String, Object> login(JsonNode info) {
        Driver driver = drivers.get(info.path("callSign").asText());
        String imei = info.path("imei").asText(null);
        if (driver == null || !driver.password.equals(info.path("password").asText())) {
            throw new Failure(401, null, "Wrong call sign or password");
        }
        if (driver.firedMessage != null) {
            throw new Failure(406, null, driver.firedMessage);
        }
        if (driver.device != null && !driver.device.equals(imei)) {
            throw new Failure(401, null, "Call sign " + driver.callSign + " is registered to another device");
        }
        String version = info.path("version").asText("0");
        if (olderThan(version, minVersion)) {
            throw new Failure(403, "UpdateApp", "Version " + minVersion + " or newer is required", updateUrl);
        }
        if (olderThan(version, recommendedVersion) && !info.path("forceRelog").asBoolean()) {
            throw new Failure(403, "OptionalUpdateApp", "Version " + recommendedVersion + " is available", updateUrl);
        }
        checkAvailable();
        driver.device = imei;
        // One session per driver: a new login ends the old one.
        sessions.values().remove(driver.callSign);
        String token = UUID.randomUUID().toString();
        sessions.put(token, driver.callSign);
        boolean photoRequest = !driver.photoRequests.isEmpty();
        return map("authToken", token, "code", photoRequest ? "photoRequest" : null, "message", null,
                "url", null, "reasonList", driver.photoRequests);
    }

    static boolean olderThan(String version, String minimum) {
        if (minimum == null) {
            return false;
        }
        String[] a = version.split("\\D+");
        String[] b = minimum.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /** The call sign of a session token (the X-Auth-Token header); 401 without a session. */
    public synchronized String driverOf(String token) {
        String callSign = token == null ? null : sessions.get(token);
        if (callSign == null) {
            throw new Failure(401, null, "Not logged in");
        }
        return callSign;
    }

    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    public synchronized void setFcmToken(String callSign, String token) {
        drivers.get(callSign).fcmToken = token;
    }

    /** Orders on offer to the driver: free, not rejected by it, forced to it or to nobody. */
    public synchronized List<Order> pendingOrders(String callSign) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if ("new".equals(order.status) && !order.rejectedBy.contains(callSign)
                    && (order.forcedTo == null || order.forcedTo.equals(callSign))) {
                list.add(order);
            }
        }
        return list;
    }

    /** The driver's booked orders that are not finished or cancelled. */
    public synchronized List<Order> acceptedOrders(String callSign) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.active() && callSign.equals(order.callSign)) {
                list.add(order);
            }
        }
        return list;
    }

    /** The driver's order queue: its own open orders and those on offer to it. */
    public synchronized List<Order> allOrders(String callSign) {
        List<Order> list = acceptedOrders(callSign);
        list.addAll(pendingOrders(callSign));
        list.sort(Comparator.comparing(o -> o.preOrderTime != null ? o.preOrderTime : o.arrivalTime,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return list;
    }

    private void checkAvailable() {
        if (unavailableMessage != null) {
            throw new Failure(403, "ActionTemporaryUnavailable", unavailableMessage);
        }
    }

    public synchronized Order order(long orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new Failure(404, null, "No order " + orderId);
        }
        return order;
    }

    /** An order of this driver in one of the given states. */
    private Order own(String callSign, long orderId, String... states) {
        Order order = order(orderId);
        if (!callSign.equals(order.callSign)) {
            throw new Failure(403, "NotYourOrder", "Order " + orderId + " is not yours");
        }
        for (String state : states) {
            if (state.equals(order.status)) {
                return order;
            }
        }
        throw new Failure(403, "WrongOrderState", "Order " + orderId + " is " + order.status);
    }

    /** POST /api/orders/{id}/{action}; message is the action's body (finish, cancel) or null. */
    public synchronized void orderAction(String callSign, long orderId, String action, JsonNode message) {
        checkAvailable();
        Order order;
        switch (action) {
            case "book":
                order = order(orderId);
                if (callSign.equals(order.callSign) && order.active()) {
                    return;
                }
                if (!"new".equals(order.status) || (order.forcedTo != null && !order.forcedTo.equals(callSign))) {
                    throw new Failure(403, "OrderTaken", "Order " + orderId + " is taken by another driver");
                }
                order.status = "accepted";
                order.callSign = callSign;
                order.bookingTime = new Date();
                if (order.arrivalTime == null) {
                    order.arrivalTime = order.preOrderTime != null ? order.preOrderTime : order.bookingTime;
                }
                for (Driver other : drivers.values()) {
                    if (!other.callSign.equals(callSign)) {
                        push(other.callSign, "removeOrder", map("orderId", orderId));
                    }
                }
                return;
            case "forcedReceived":
                order = order(orderId);
                if (!callSign.equals(order.forcedTo)) {
                    throw new Failure(403, "NotYourOrder", "Order " + orderId + " was not given to you");
                }
                order.forcedReceived = true;
                return;
            case "reject":
                order = order(orderId);
                if (!"new".equals(order.status)) {
                    throw new Failure(403, "WrongOrderState", "Order " + orderId + " is " + order.status);
                }
                order.rejectedBy.add(callSign);
                if (callSign.equals(order.forcedTo)) {
                    // A forced order the driver turns down goes on offer to everybody else.
                    order.forcedTo = null;
                    push(null, "newOrder", order);
                }
                return;
            case "onPlace":
                order = own(callSign, orderId, "accepted");
                order.status = "arrived";
                order.onPlaceTime = new Date();
                return;
            case "start":
                order = own(callSign, orderId, "accepted", "arrived");
                order.status = "landed";
                order.tripStart = new Date();
                return;
            case "finish":
                order = own(callSign, orderId, "landed");
                order.status = "finished";
                order.finishTime = new Date();
                order.distance = message.path("distance").asDouble();
                order.total = message.path("total").asDouble();
                order.commission = order.commissionAmount != null ? order.commissionAmount
                        : BigDecimal.valueOf(order.total).multiply(commissionPercent).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
                return;
            case "cancel":
                order = own(callSign, orderId, "accepted", "arrived", "landed");
                order.status = "cancelled";
                order.cancelReason = message.path("reason").asText(null);
                return;
            default:
                throw new Failure(404, null, "No action " + action);
        }
    }

    /**
     * The order channel's booking: as POST /api/orders/{id}/book, and the driver arrives in the
     * given minutes (0: at the preorder time, or now).
     */
    public synchronized void book(String callSign, long orderId, int minutes) {
        orderAction(callSign, orderId, "book", null);
        Order order = order(orderId);
        if (minutes > 0) {
            order.arrivalTime = new Date(order.bookingTime.getTime() + minutes * 60000L);
        }
    }

    /** A keep-alive from the driver's app, with its position when known. */
    public synchronized void location(String callSign, Double latitude, Double longitude) {
        Driver driver = driver(callSign);
        driver.latitude = latitude;
        driver.longitude = longitude;
        driver.lastSeen = new Date();
    }

    /** POST /api/orders/counter: a street trip with the taximeter, already under way. */
    public synchronized long createCounterOrder(String callSign) {
        checkAvailable();
        Order order = new Order();
        order.orderId = nextOrderId++;
        order.status = "landed";
        order.counter = true;
        order.callSign = callSign;
        order.bookingTime = order.arrivalTime = order.tripStart = new Date();
        orders.put(order.orderId, order);
        return order.orderId;
    }

    /** GET /api/orders/{id}/tariff: the tariff the driver's trip is counted by. */
    public synchronized Tariff tariff(String callSign, long orderId) {
        Order order = own(callSign, orderId, "accepted", "arrived", "landed");
        return order.tariff != null ? order.tariff : tariff;
    }

    /** GET /api/orders/{id}/payment: PaymentStatusResponse. */
    public synchronized Map<String, Object> paymentStatus(String callSign, long orderId) {
        Order order = order(orderId);
        if (!callSign.equals(order.callSign)) {
            throw new Failure(403, "NotYourOrder", "Order " + orderId + " is not yours");
        }
        return map("paymentStatus", order.paymentStatus, "isCardPay", order.isCardPay);
    }

    /** POST /api/sos: the alarm is kept for the dispatcher and marks the driver's open orders. */
    public synchronized void sos(String callSign, Double latitude, Double longitude) {
        alarms.add(map("callSign", callSign, "latitude", latitude, "longitude", longitude, "time", new Date()));
        for (Order order : acceptedOrders(callSign)) {
            order.isSos = true;
            push(callSign, "updateOrder", order);
        }
    }

    public double[] sectors() {
        return sectors.clone();
    }

    private List<Order> finishedTrips(String callSign) {
        List<Order> list = new ArrayList<>();
        for (Order order : orders.values()) {
            if ("finished".equals(order.status) && callSign.equals(order.callSign)) {
                list.add(order);
            }
        }
        list.sort(Comparator.comparing(o -> o.finishTime));
        return list;
    }

    /**
     * The driver's balance: the starting balance less the commission of each finished trip, plus
     * the fare of each trip paid by card (the dispatch took that money).
     */
    public synchronized BigDecimal balance(String callSign) {
        BigDecimal balance = drivers.get(callSign).balance;
        for (Order trip : finishedTrips(callSign)) {
            balance = balance.subtract(trip.commission);
            if (trip.isCardPay && "success".equalsIgnoreCase(trip.paymentStatus)) {
                balance = balance.add(BigDecimal.valueOf(trip.total));
            }
        }
        return balance.setScale(2, RoundingMode.HALF_UP);
    }

    static String money(BigDecimal amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static LocalDate day(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * GET /api/statistics: StatisticsEntry rows from the finished trips, newest first: without a
     * month one row for each month (day null); with year and month one row for each day of that
     * month. income is the fares, outcome the commissions, gain the rest.
     */
    public synchronized List<Map<String, Object>> statistics(String callSign, Integer year, Integer month) {
        Map<LocalDate, List<Order>> periods = new TreeMap<>(Comparator.reverseOrder());
        for (Order trip : finishedTrips(callSign)) {
            LocalDate day = day(trip.finishTime);
            if (month == null) {
                periods.computeIfAbsent(day.withDayOfMonth(1), m -> new ArrayList<>()).add(trip);
            } else if (day.getYear() == year && day.getMonthValue() == month) {
                periods.computeIfAbsent(day, d -> new ArrayList<>()).add(trip);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<LocalDate, List<Order>> period : periods.entrySet()) {
            rows.add(statisticsEntry(period.getKey(), month == null ? null : period.getKey().getDayOfMonth(), period.getValue()));
        }
        return rows;
    }

    private static Map<String, Object> statisticsEntry(LocalDate date, Integer day, List<Order> trips) {
        BigDecimal income = BigDecimal.ZERO;
        BigDecimal outcome = BigDecimal.ZERO;
        for (Order trip : trips) {
            income = income.add(BigDecimal.valueOf(trip.total));
            outcome = outcome.add(trip.commission);
        }
        return map("date", map("year", date.getYear(), "month", date.getMonthValue(), "day", day),
                "orders", String.valueOf(trips.size()), "income", money(income), "outcome", money(outcome),
                "gain", money(income.subtract(outcome)));
    }

    /** GET /api/statistics/{yyyy-MM-dd}: a Spending row for each trip finished that day. */
    public synchronized List<Map<String, Object>> spendings(String callSign, String date) {
        LocalDate wanted;
        try {
            wanted = LocalDate.parse(date);
        } catch (RuntimeException e) {
            throw new Failure(400, null, "Bad date " + date);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Order trip : finishedTrips(callSign)) {
            if (day(trip.finishTime).equals(wanted)) {
                ZonedDateTime time = Instant.ofEpochMilli(trip.finishTime.getTime()).atZone(ZoneId.systemDefault());
                BigDecimal sum = BigDecimal.valueOf(trip.total);
                rows.add(map("time", String.format(Locale.US, "%02d:%02d", time.getHour(), time.getMinute()),
                        "comment", trip.route != null ? String.join(" - ", trip.route) : "Taximeter trip",
                        "sum", money(sum), "gain", money(sum.subtract(trip.commission))));
            }
        }
        return rows;
    }

    /** GET /api/geocode: GeoCodeResults for the known places and order pickups matching the address. */
    public synchronized Map<String, Object> geocode(String address) {
        Map<String, double[]> known = new LinkedHashMap<>(places);
        for (Order order : orders.values()) {
            if (order.route != null && order.route.length > 0 && order.startCoords != null) {
                known.putIfAbsent(order.route[0], order.startCoords);
            }
        }
        String wanted = address.trim().toLowerCase(Locale.ROOT);
        List<Object> addresses = new ArrayList<>();
        for (Map.Entry<String, double[]> place : known.entrySet()) {
            String name = place.getKey().toLowerCase(Locale.ROOT);
            if (!wanted.isEmpty() && (name.contains(wanted) || wanted.contains(name))) {
                Object location = map("lat", place.getValue()[0], "lng", place.getValue()[1]);
                addresses.add(map("geometry", map("location", location)));
            }
        }
        return map("addresses", addresses);
    }

    /**
     * POST /api/photoReports/{reasonId}: stores the photos (parts keyed by photo type id), served at
     * their remotePath; a reason whose every photo arrived is no longer asked for.
     */
    public synchronized void uploadPhotos(String callSign, String reasonId, Map<String, byte[]> files) {
        Driver driver = drivers.get(callSign);
        PhotoReason reason = null;
        for (PhotoReason each : driver.photoRequests) {
            if (each.id.equals(reasonId)) {
                reason = each;
            }
        }
        if (reason == null) {
            throw new Failure(404, null, "No photo report " + reasonId + " asked of " + callSign);
        }
        if (photoRefusal != null) {
            throw new Failure(403, "PhotoReportRefused", photoRefusal);
        }
        for (PhotoType type : reason.typeList) {
            byte[] file = files.get(type.id);
            if (file == null) {
                continue;
            }
            String path = "/photos/" + callSign + "/" + reasonId + "/" + type.id + ".jpg";
            photos.put(path, file);
            reason.imageList.removeIf(p -> p.id.equals(type.id));
            Photo photo = new Photo();
            photo.id = type.id;
            photo.accepted = true;
            photo.remotePath = path;
            reason.imageList.add(photo);
        }
        if (reason.imageList.size() == reason.typeList.size()) {
            driver.photoRequests.remove(reason);
        }
    }

    /** A stored photo by its remotePath, or null. */
    public synchronized byte[] photo(String remotePath) {
        return photos.get(remotePath);
    }

    // ---- the dispatcher's side ----

    /** Puts a new order on offer (to order.forcedTo alone when set); returns it with its id. */
    public synchronized Order createOrder(Order order) {
        order.orderId = nextOrderId++;
        order.status = "new";
        order.callSign = null;
        orders.put(order.orderId, order);
        push(order.forcedTo, "newOrder", order);
        return order;
    }

    /** Changes an order's fields (JSON of Order's fields; orderId stays). */
    public synchronized Order updateOrder(long orderId, JsonNode changes) throws IOException {
        Order order = order(orderId);
        mapper.readerForUpdating(order).readValue(changes);
        order.orderId = orderId;
        push(order.callSign != null ? order.callSign : order.forcedTo, "updateOrder", order);
        return order;
    }

    /** Cancels an order: withdrawn from offer, or cancelled for the driver who booked it. */
    public synchronized Order cancelOrder(long orderId) {
        Order order = order(orderId);
        boolean onOffer = "new".equals(order.status);
        order.status = "cancelled";
        if (onOffer) {
            push(order.forcedTo, "removeOrder", map("orderId", orderId));
        } else {
            push(order.callSign, "updateOrder", order);
        }
        return order;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized Driver driver(String callSign) {
        Driver driver = drivers.get(callSign);
        if (driver == null) {
            throw new Failure(404, null, "No driver " + callSign);
        }
        return driver;
    }

    public synchronized List<Driver> drivers() {
        return new ArrayList<>(drivers.values());
    }

    /** Fires a driver (message not null) or takes it back (null); firing ends its session. */
    public synchronized void fire(String callSign, String message) {
        driver(callSign).firedMessage = message;
        if (message != null) {
            sessions.values().remove(callSign);
            push(callSign, "sackDriver", map("message", message));
        }
    }

    /** Unbinds the driver's device: the next login binds the device it comes from. */
    public synchronized void clearDevice(String callSign) {
        Driver driver = driver(callSign);
        push(callSign, "clearImei", map("imei", driver.device));
        driver.device = null;
    }

    /** Logins below the version are refused: mandatory gives UpdateApp, otherwise OptionalUpdateApp. */
    public synchronized void setMinVersion(String version, boolean mandatory) {
        if (mandatory) {
            minVersion = version;
        } else {
            recommendedVersion = version;
        }
    }

    /** Asks the driver for a photo report at its next login. */
    public synchronized void requestPhotos(String callSign, PhotoReason reason) {
        Driver driver = driver(callSign);
        driver.photoRequests.removeIf(r -> r.id.equals(reason.id));
        driver.photoRequests.add(reason);
    }

    /** Sets a card payment's status (new, pending, success, error). */
    public synchronized Order setPayment(long orderId, String paymentStatus, boolean isCardPay) {
        Order order = order(orderId);
        order.paymentStatus = paymentStatus;
        order.isCardPay = isCardPay;
        return order;
    }

    /** Photo report uploads answer 403 PhotoReportRefused with this message, nothing stored (null ends it). */
    public synchronized void refusePhotoReports(String message) {
        photoRefusal = message;
    }

    /** Logins and the drivers' order actions answer 403 ActionTemporaryUnavailable (null ends it). */
    public synchronized void setUnavailable(String message) {
        unavailableMessage = message;
    }

    /** Posts a tweet {id, text} for a screen name (null is a name like any other). */
    public synchronized Map<String, Object> postTweet(String screenName, String text) {
        Map<String, Object> tweet = map("id", nextTweetId++, "text", text);
        tweets.computeIfAbsent(screenName, name -> new ArrayList<>()).add(0, tweet);
        return tweet;
    }

    /** The screen name's tweets, newest first, with ids above sinceId and up to maxId (when not null). */
    public synchronized List<Map<String, Object>> tweets(String screenName, Long sinceId, Long maxId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> tweet : tweets.getOrDefault(screenName, new ArrayList<>())) {
            long id = (Long) tweet.get("id");
            if ((sinceId == null || id > sinceId) && (maxId == null || id <= maxId)) {
                list.add(tweet);
            }
        }
        return list;
    }

    /** The alarms drivers sent: {callSign, latitude, longitude, time}. */
    public synchronized List<Map<String, Object>> alarms() {
        return new ArrayList<>(alarms);
    }
}
