/*
 * Runs a JSON-over-UDP channel on the loopback address. A daemon receiver thread reads each
 * datagram: an ack removes its id@address from unacked, and anything else goes to answer().
 * answer() checks the session with Dispatch, records the sender's address for that call sign, and
 * caches each reply by address/id, so a repeated id gets the same bytes back. send() serializes
 * with the DriverView writer and schedules transmissions on the single timer thread at cumulative
 * delays of 0, 500, 1500, 3500 and 7500 ms, skipping each once acked, then drops the key at 11500
 * ms. keepAliveEvery() replaces the periodic keepAlive task, and stop() shuts the timer down and
 * closes the socket, which ends the receive loop.
 */
package dispatchstub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The order channel: JSON datagrams on UDP between the server and the drivers' apps.
 *
 * <p>The app sends {id, type, login (call sign), sessionToken (the login's authToken), ...}:
 * login; keepAlive {latitude, longitude, accuracy} (no coordinates when the position is unknown);
 * book {orderId, minutes} (the driver arrives in minutes; 0 for a preorder); orders {from, to}
 * (answered with message: the orders on offer to the driver whose ids are from..to, as newOrder
 * sends them). Each is answered with {ack: id}, plus {status, code, message} when refused (the
 * REST answers' values: 401 no session, 403 OrderTaken, ActionTemporaryUnavailable ...). A
 * repeated id gets the first answer again, so a retry does nothing twice. The address of an
 * accepted datagram becomes the driver's.
 *
 * <p>The server sends {id, type, message}: Dispatch's events (newOrder, updateOrder, removeOrder,
 * sackDriver, clearImei; callSign null: to every driver heard from) and keepAlive {} to every
 * driver heard from, each keepAliveMillis. The app acks each with {ack: id}; until then the
 * datagram is sent again after 0.5, 1, 2 and 4 s.
 */
public class UdpChannel implements Dispatch.OrderChannel {

    private static final long[] RETRY_WAITS = {0, 500, 1000, 2000, 4000};

    private final Dispatch dispatch;
    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectWriter driverWriter = mapper.writerWithView(Dispatch.DriverView.class);
    private final DatagramSocket socket;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "udp-channel-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong nextId = new AtomicLong();
    private final Map<String, SocketAddress> drivers = new ConcurrentHashMap<>();
    /** The server's datagrams not acked yet, as id@address. */
    private final Set<String> unacked = ConcurrentHashMap.newKeySet();
    /** The last answers by address/id, for the app's retries. */
    private final Map<String, byte[]> answers = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > 1000;
        }
    });
    private ScheduledFuture<?> keepAlives;

    /** Listens on 127.0.0.1; port 0 takes a free one (see port()). */
    public UdpChannel(Dispatch dispatch, int port) throws IOException {
        this.dispatch = dispatch;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread receiver = new Thread(this::receive, "udp-channel");
        receiver.setDaemon(true);
        receiver.start();
        keepAliveEvery(60000);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        timer.shutdownNow();
        socket.close();
    }

    /** Sends keepAlive to every driver heard from now and then each millis. */
    public synchronized void keepAliveEvery(long millis) {
        if (keepAlives != null) {
            keepAlives.cancel(false);
        }
        keepAlives = timer.scheduleAtFixedRate(this::keepAlive, millis, millis, TimeUnit.MILLISECONDS);
    }

    public void keepAlive() {
        send(null, "keepAlive", Collections.emptyMap());
    }

    /** Called by Dispatch with its lock held: the datagram is made here, sent by the timer thread. */
    @Override
    public void send(String callSign, String type, Object message) {
        long id = nextId.incrementAndGet();
        Map<String, Object> datagram = new LinkedHashMap<>();
        datagram.put("id", id);
        datagram.put("type", type);
        datagram.put("message", message);
        byte[] data;
        try {
            data = driverWriter.writeValueAsBytes(datagram);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<SocketAddress> to = new ArrayList<>();
        if (callSign == null) {
            to.addAll(drivers.values());
        } else if (drivers.containsKey(callSign)) {
            to.add(drivers.get(callSign));
        }
        for (SocketAddress address : to) {
            String key = id + "@" + address;
            unacked.add(key);
            long delay = 0;
            for (long wait : RETRY_WAITS) {
                delay += wait;
                timer.schedule(() -> {
                    if (unacked.contains(key)) {
                        transmit(address, data);
                    }
                }, delay, TimeUnit.MILLISECONDS);
            }
            timer.schedule(() -> unacked.remove(key), delay + RETRY_WAITS[RETRY_WAITS.length - 1], TimeUnit.MILLISECONDS);
        }
    }

    private void transmit(SocketAddress address, byte[] data) {
        try {
            socket.send(new DatagramPacket(data, data.length, address));
        } catch (IOException e) {
            // The app is gone or the channel stopped; a retry or the next message may get through.
        }
    }

    private void receive() {
        byte[] buffer = new byte[65507];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                JsonNode datagram = mapper.readTree(buffer, 0, packet.getLength());
                if (datagram.has("ack")) {
                    unacked.remove(datagram.path("ack").asLong() + "@" + packet.getSocketAddress());
                } else {
                    transmit(packet.getSocketAddress(), answer(packet.getSocketAddress(), datagram));
                }
            } catch (IOException e) {
                // Closed, or not JSON: nothing to answer.
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private byte[] answer(SocketAddress from, JsonNode datagram) throws IOException {
        String key = from + "/" + datagram.path("id").asLong();
        byte[] answer = answers.get(key);
        if (answer != null) {
            return answer;
        }
        ObjectNode reply = mapper.createObjectNode().put("ack", datagram.path("id").asLong());
        try {
            String callSign = dispatch.driverOf(datagram.path("sessionToken").asText(null));
            if (!callSign.equals(datagram.path("login").asText())) {
                throw new Dispatch.Failure(401, null, "Not logged in");
            }
            drivers.put(callSign, from);
            String type = datagram.path("type").asText();
            if (type.equals("keepAlive")) {
                dispatch.location(callSign, DispatchServer.number(datagram.get("latitude")), DispatchServer.number(datagram.get("longitude")));
            } else if (type.equals("book")) {
                dispatch.book(callSign, datagram.path("orderId").asLong(), datagram.path("minutes").asInt());
            } else if (type.equals("orders")) {
                List<Dispatch.Order> offers = new ArrayList<>();
                for (Dispatch.Order order : dispatch.pendingOrders(callSign)) {
                    if (order.orderId >= datagram.path("from").asLong() && order.orderId <= datagram.path("to").asLong()) {
                        offers.add(order);
                    }
                }
                reply.set("message", mapper.readTree(driverWriter.writeValueAsBytes(offers)));
            } else if (!type.equals("login")) {
                throw new Dispatch.Failure(404, null, "No message type " + type);
            }
        } catch (Dispatch.Failure e) {
            reply.put("status", e.status).put("code", e.code).put("message", e.getMessage());
        }
        answer = mapper.writeValueAsBytes(reply);
        answers.put(key, answer);
        return answer;
    }
}
