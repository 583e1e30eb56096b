/*
 * Stand-in for the fleet server, on this machine: both REST services that the app calls (its own
 * API and the address search), trip photo images and, through LiveFeed, the live vehicle feed.
 * State lives in memory, seeded from stubs/server/seed.json; trips of vehicles drive the feed.
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Backend
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private final HttpServer server;
    private final LiveFeed feed;
    private final String seedPath;
    private JsonObject users;
    private JsonObject devices;
    private JsonArray currencies;
    private JsonArray addresses;
    private JsonArray notifications;
    private final Map<Integer, JsonObject> trips = new HashMap<>();
    private final Map<Integer, Map<Integer, byte[]>> images = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<Integer, Drive> drives = new HashMap<>();
    /** What the feed sent of each vehicle, as history items. */
    private final Map<String, JsonArray> sent = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** What a run sets as the next answer to a path: its HTTP status and body. */
    private final Map<String, Object[]> answers = new HashMap<>();
    private int nextId = 1000;
    /** Milliseconds before an automatic trip's vehicle moves off, and between its positions. */
    public long driveDelay = Long.getLong("standin.drive.delay", 2000);
    public long driveInterval = Long.getLong("standin.drive.interval", 1000);

    public static void main(String[] args) throws Exception {
        Backend backend = start(Integer.getInteger("standin.port", 8080), Integer.getInteger("standin.feedPort", 4530));
        System.out.println("REST on " + backend.getUrl() + ", live feed on port " + backend.feed.getPort());
    }

    /** Starts both services on this machine; port 0 takes a free one. */
    public static Backend start(int restPort, int feedPort) throws IOException {
        return new Backend(restPort, feedPort, Paths.get("stubs", "server", "seed.json").toString());
    }

    private Backend(int restPort, int feedPort, String seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
        feed = new LiveFeed(feedPort, session -> session != null && sessions.containsKey(session));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), restPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Drops all state and sessions and reads the seed again. */
    public synchronized void reset() throws IOException {
        for (Drive drive : drives.values()) {
            drive.operation = "cancel";
            drive.interrupt();
        }
        users = new JsonObject();
        devices = new JsonObject();
        trips.clear();
        images.clear();
        sessions.clear();
        resetCodes.clear();
        drives.clear();
        sent.clear();
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.add(user.getAsJsonObject().get("USERNAME").getAsString(), user);
        }
        for (JsonElement device : seed.getAsJsonArray("devices")) {
            devices.add(device.getAsJsonObject().get("NODE").getAsString(), device);
        }
        currencies = seed.getAsJsonArray("currencies");
        addresses = seed.getAsJsonArray("addresses");
        notifications = seed.getAsJsonArray("notifications");
        for (JsonElement element : seed.getAsJsonArray("trips")) {
            seedTrip(element.getAsJsonObject());
        }
        for (JsonElement element : notifications) {
            JsonObject notification = element.getAsJsonObject();
            notification.addProperty("DATECREATED", format(minutesAgo(notification.remove("minutesAgo").getAsInt())));
        }
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    // ---- What the state holds, for a run to look at ----

    public synchronized JsonObject trip(int id) {
        return trips.get(id).deepCopy();
    }

    public synchronized JsonObject user(String userName) {
        return users.getAsJsonObject(userName).deepCopy();
    }

    /** Whether the app follows the vehicle on the live feed. */
    public boolean isFollowed(String node) {
        return feed.isListened(node);
    }

    /** The vehicle of an automatic trip that waits moves off now. */
    public synchronized void depart(int tripId) {
        Drive drive = drives.get(tripId);
        if (drive != null && !drive.started) {
            drive.interrupt();
        }
    }

    /** The fleet takes a vehicle away from a user. */
    public synchronized void takeVehicle(String userName, String node) {
        users.getAsJsonObject(userName).getAsJsonArray("devices").remove(new com.google.gson.JsonPrimitive(node));
    }

    /** The id of the user's active trip, or -1. */
    public synchronized int activeTrip(String userName) {
        JsonElement active = users.getAsJsonObject(userName).get("activeTrip");
        return active == null || active.isJsonNull() ? -1 : active.getAsInt();
    }

    /**
     * The next request to the path gets this answer in place of its own, as a failing server or
     * link gives: the HTTP status with this body, or with none when it is null.
     */
    public synchronized void answerNext(String path, int httpStatus, String body) {
        answers.put(path, new Object[]{httpStatus, body});
    }

    // ---- Seed ----

    private static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60_000L);
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    private static Date parse(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    /**
     * A seeded trip lies daysAgo days back, starting at the fraction "at" of that day (of today
     * only the part that has passed), and lasts its minutes, though never into the future.
     */
    private void seedTrip(JsonObject trip) throws IOException {
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -trip.remove("daysAgo").getAsInt());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long span = Math.min(24 * 3600_000L, now - day.getTimeInMillis());
        long start = day.getTimeInMillis() + (long) (span * trip.remove("at").getAsDouble());
        long end = Math.min(now - 1000, start + trip.remove("minutes").getAsInt() * 60_000L);
        trip.addProperty("STARTDATE", format(new Date(start)));
        trip.addProperty("ENDDATE", format(new Date(Math.max(start, end))));
        JsonArray photos = new JsonArray();
        int count = trip.has("photos") ? trip.remove("photos").getAsInt() : 0;
        for (int i = 0; i < count; i++) {
            photos.add(storeImage(trip.get("ID").getAsInt(), placeholder(i)));
        }
        trip.add("IMAGES", photos);
        if (!trip.has("EXPENSES")) {
            trip.add("EXPENSES", new JsonArray());
        }
        trips.put(trip.get("ID").getAsInt(), trip);
    }

    private static byte[] placeholder(int index) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color color = new Color[]{new Color(0x1565C0), new Color(0x2E7D32), new Color(0xEF6C00)}[index % 3];
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JsonObject storeImage(int tripId, byte[] bytes) {
        Map<Integer, byte[]> tripImages = images.computeIfAbsent(tripId, id -> new HashMap<>());
        int index = tripImages.keySet().stream().mapToInt(i -> i + 1).max().orElse(1);
        tripImages.put(index, bytes);
        JsonObject photo = new JsonObject();
        photo.addProperty("ID", index);
        photo.addProperty("MYDRIVEID", tripId);
        photo.addProperty("EXPLANATION", "");
        return photo;
    }

    // ---- HTTP ----

    private static final class Failure extends Exception {
        final int httpStatus;
        final int status;

        Failure(int httpStatus, int status, String message) {
            super(message);
            this.httpStatus = httpStatus;
            this.status = status;
        }
    }

    private static Failure error(int status, String message) {
        return new Failure(200, status, message);
    }

    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        JsonObject json;
        String user;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            decode(exchange.getRequestURI().getRawQuery(), query);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decode(body, form);
            } else if (!body.isEmpty()) {
                json = JsonParser.parseString(body).getAsJsonObject();
            }
        }

        private static void decode(String encoded, Map<String, String> into) throws IOException {
            if (encoded == null || encoded.isEmpty()) {
                return;
            }
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                into.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            Object[] answer;
            synchronized (this) {
                answer = answers.remove(request.path);
            }
            if (answer != null) {
                send(exchange, (Integer) answer[0], answer[1] == null ? new byte[0]
                        : ((String) answer[1]).getBytes(StandardCharsets.UTF_8), "application/json");
                return;
            }
            if (request.path.startsWith("mydrive/trip/image/")) {
                String[] parts = request.path.split("/");
                byte[] image;
                synchronized (this) {
                    image = images.getOrDefault(Integer.parseInt(parts[3]), new HashMap<>()).get(Integer.parseInt(parts[4]));
                }
                send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("HasError", false);
            reply.addProperty("Status", 0);
            reply.add("Error", JsonNull.INSTANCE);
            synchronized (this) {
                route(request, exchange.getRequestHeaders().getFirst("Authorization"), reply);
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (Failure failure) {
            JsonObject reply = new JsonObject();
            reply.addProperty("HasError", true);
            reply.addProperty("Status", failure.status);
            JsonObject error = new JsonObject();
            error.addProperty("Status", failure.status);
            error.addProperty("Message", failure.getMessage());
            reply.add("Error", error);
            send(exchange, failure.httpStatus, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0], "text/plain");
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void route(Request request, String authorization, JsonObject reply) throws Failure, IOException {
        switch (request.path) {
            case "mydrive/user/auth/login":
                login(request, reply);
                return;
            case "mydrive/user/auth/forgotpassword":
                forgotPassword(request);
                return;
            case "mydrive/user/auth/changepassword":
                changePasswordWithCode(request);
                return;
            case "searcher":
            case "address/fromPoint":
                // The search service takes the session without checking it.
                search(request, reply);
                return;
            default:
        }
        String session = authorization == null ? null : authorization.replaceFirst("^sid ", "");
        if (session == null || !sessions.containsKey(session)) {
            throw new Failure(401, -1001, "No valid session");
        }
        request.user = sessions.get(session);
        JsonObject user = users.getAsJsonObject(request.user);
        switch (request.path) {
            case "mydrive/user/auth/session":
                reply.add("Record", loginRecord(user, session));
                return;
            case "mydrive/user/auth/logout":
                sessions.remove(session);
                return;
            case "mydrive/user/auth/changecurrentpassword":
                if (!user.get("PASSWORD").getAsString().equals(request.json.get("CURRENTPASSWORD").getAsString())) {
                    throw error(-1006, "Old password is not correct");
                }
                user.addProperty("PASSWORD", request.json.get("NEWPASSWORD").getAsString());
                return;
            case "mydrive/user/setTripAddressOption":
                user.addProperty("TripAddressOption", request.json.get("VALUE").getAsBoolean());
                return;
            case "mydrive/user/deviceList":
                reply.add("Data", userDevices(user));
                return;
            case "mydrive/user/notificationList":
                notificationList(request, reply);
                return;
            case "mydrive/node/info":
                dashboard(request, reply);
                return;
            case "mydrive/node/odometer": {
                JsonObject record = new JsonObject();
                record.addProperty("ODOMETER", lastOdometer(ownDevice(user, request.form.get("node"))));
                reply.add("Record", record);
                return;
            }
            case "mydrive/node/lastInfo":
                reply.add("Record", activeTripRecord(user));
                return;
            case "device/history":
                history(user, request, reply);
                return;
            case "mydrive/trip/list":
                tripList(request, reply);
                return;
            case "mydrive/trip/info": {
                JsonObject record = new JsonObject();
                record.add("Trip", ownTrip(request, request.form.get("myDriveId")));
                reply.add("Record", record);
                return;
            }
            case "mydrive/trip/save":
                saveTrip(request);
                return;
            case "mydrive/trip/start":
            case "mydrive/trip/manualStart":
                startTrip(user, request);
                return;
            case "mydrive/trip/pause":
            case "mydrive/trip/resume":
            case "mydrive/trip/stop":
            case "mydrive/trip/cancel":
                tripOperation(user, request);
                return;
            default:
                throw new Failure(404, -1000, "Unknown path " + request.path);
        }
    }

    // ---- Auth ----

    private void login(Request request, JsonObject reply) throws Failure {
        JsonObject user = users.getAsJsonObject(request.form.getOrDefault("username", ""));
        if (user == null || !user.get("PASSWORD").getAsString().equals(request.form.get("password"))) {
            throw error(-1001, "User name or password is wrong");
        }
        if (request.form.containsKey("token")) {
            user.addProperty("pushToken", request.form.get("token"));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user.get("USERNAME").getAsString());
        reply.add("Record", loginRecord(user, session));
    }

    private JsonObject loginRecord(JsonObject user, String session) throws Failure {
        JsonObject record = new JsonObject();
        JsonObject sessionDetails = new JsonObject();
        sessionDetails.addProperty("UserName", user.get("USERNAME").getAsString());
        sessionDetails.addProperty("SessionId", session);
        record.add("SessionDetails", sessionDetails);
        JsonObject detail = new JsonObject();
        for (String key : new String[]{"USERNAME", "NAMESURNAME", "EMAIL"}) {
            detail.add(key, user.get(key));
        }
        detail.addProperty("USERACTIVE", 1);
        record.add("User", detail);
        JsonObject settings = new JsonObject();
        settings.addProperty("SocketAddress", feed.getHost());
        settings.addProperty("SocketPort", feed.getPort());
        record.add("ServerSettings", settings);
        record.add("Devices", userDevices(user));
        record.add("CurrencyList", currencies);
        record.add("TripAddressOption", user.get("TripAddressOption"));
        int unread = 0;
        for (JsonElement notification : notifications) {
            JsonObject item = notification.getAsJsonObject();
            if (item.get("USERNAME").equals(user.get("USERNAME")) && item.get("ISREAD").getAsInt() == 0) {
                unread++;
            }
        }
        record.addProperty("UnreadNotificationCount", unread);
        if (activeTrip(user.get("USERNAME").getAsString()) >= 0) {
            record.add("ActiveTrip", activeTripRecord(user));
        }
        return record;
    }

    private JsonObject findUser(String userName, String email) {
        for (Map.Entry<String, JsonElement> entry : users.entrySet()) {
            JsonObject user = entry.getValue().getAsJsonObject();
            if (entry.getKey().equals(userName) || user.get("EMAIL").getAsString().equalsIgnoreCase(email == null ? "" : email)) {
                return user;
            }
        }
        return null;
    }

    private void forgotPassword(Request request) throws Failure {
        JsonObject user = findUser(request.form.get("userName"), request.form.get("userEmail"));
        if (user == null) {
            throw error(-1000, "No such user");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        resetCodes.put(code, user.get("USERNAME").getAsString());
        System.out.println("stand-in: password code for " + user.get("USERNAME").getAsString() + " is " + code);
    }

    /** The code sent for the user, as a person would read it from the mail. */
    public synchronized String resetCode(String userName) {
        for (Map.Entry<String, String> entry : resetCodes.entrySet()) {
            if (entry.getValue().equals(userName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void changePasswordWithCode(Request request) throws Failure {
        String userName = resetCodes.remove(request.form.getOrDefault("code", ""));
        if (userName == null) {
            throw error(-1009, "Wrong code");
        }
        users.getAsJsonObject(userName).addProperty("PASSWORD", request.form.get("password"));
    }

    // ---- Vehicles and dashboard ----

    private JsonArray userDevices(JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement node : user.getAsJsonArray("devices")) {
            JsonObject device = devices.getAsJsonObject(node.getAsString()).deepCopy();
            device.remove("route");
            device.remove("ODOMETER");
            device.addProperty("DEFAULT_VEHICLE", node.getAsString().equals(user.get("defaultDevice").getAsString()) ? 1 : 0);
            list.add(device);
        }
        return list;
    }

    private JsonObject ownDevice(JsonObject user, String node) throws Failure {
        for (JsonElement own : user.getAsJsonArray("devices")) {
            if (own.getAsString().equals(node)) {
                return devices.getAsJsonObject(node);
            }
        }
        throw error(-1007, "Not a vehicle of this user");
    }

    private double lastOdometer(JsonObject device) {
        double odometer = device.get("ODOMETER").getAsDouble();
        for (JsonObject trip : trips.values()) {
            if (trip.get("NODE").equals(device.get("NODE"))) {
                odometer = Math.max(odometer, Math.max(trip.get("ENDODOMETER").getAsDouble(), trip.get("STARTODOMETER").getAsDouble()));
            }
        }
        return odometer;
    }

    private static boolean inRange(JsonObject trip, Date from, Date to) {
        Date start = parse(trip.get("STARTDATE").getAsString());
        return !start.before(from) && !start.after(to);
    }

    private void dashboard(Request request, JsonObject reply) throws Failure {
        JsonObject device = ownDevice(users.getAsJsonObject(request.user), request.json.get("node").getAsString());
        Date from = parse(request.json.get("startDate").getAsString());
        Date to = parse(request.json.get("endDate").getAsString());
        int[] counts = new int[4];
        long seconds = 0;
        double distance = 0;
        double excluded = 0;
        for (JsonObject trip : trips.values()) {
            if (trip.get("NODE").equals(device.get("NODE")) && trip.has("ENDDATE") && inRange(trip, from, to)) {
                counts[trip.get("TRIPTYPE").getAsInt()]++;
                seconds += (parse(trip.get("ENDDATE").getAsString()).getTime() - parse(trip.get("STARTDATE").getAsString()).getTime()) / 1000;
                distance += trip.get("ENDODOMETER").getAsDouble() - trip.get("STARTODOMETER").getAsDouble();
                excluded += trip.has("EXCLUDE_DISTANCE") ? trip.get("EXCLUDE_DISTANCE").getAsDouble() : 0;
            }
        }
        JsonArray items = new JsonArray();
        for (int type = 1; type <= 3; type++) {
            if (counts[type] > 0) {
                JsonObject item = new JsonObject();
                item.addProperty("TRIPTYPE", type);
                item.addProperty("COUNT", counts[type]);
                items.add(item);
            }
        }
        JsonObject summary = new JsonObject();
        summary.add("Trips", items);
        JsonObject record = new JsonObject();
        record.add("TRIP_SUMMARY", summary);
        record.add("BRAND", device.get("BRAND"));
        record.add("VEHICLEMODEL", device.get("VEHICLEMODEL"));
        record.add("NODE", device.get("NODE"));
        record.add("FUELTYPEID", device.get("FUELTYPEID"));
        record.addProperty("IGNITIONTIME", seconds);
        record.addProperty("DISTANCE", distance);
        record.addProperty("DISTRICTDISTANCE", excluded);
        reply.add("Record", record);
    }

    private void notificationList(Request request, JsonObject reply) {
        String userName = request.user;
        for (JsonElement parameter : request.json.getAsJsonArray("r")) {
            if (parameter.getAsJsonObject().get("n").getAsString().equals("USERNAME")) {
                userName = parameter.getAsJsonObject().get("v").getAsString();
            }
        }
        int skip = request.json.get("s").getAsInt();
        int take = request.json.get("t").getAsInt();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : notifications) {
            if (element.getAsJsonObject().get("USERNAME").getAsString().equals(userName)) {
                found.add(element.getAsJsonObject());
            }
        }
        found.sort((a, b) -> b.get("DATECREATED").getAsString().compareTo(a.get("DATECREATED").getAsString()));
        JsonArray data = new JsonArray();
        found.stream().skip(skip).limit(take).forEach(data::add);
        reply.add("Data", data);
    }

    // ---- Trips ----

    private JsonObject ownTrip(Request request, String id) throws Failure {
        JsonObject trip = id == null ? null : trips.get(Integer.parseInt(id));
        if (trip == null || !trip.get("USERNAME").getAsString().equals(request.user)) {
            throw error(-1000, "No such trip");
        }
        return trip;
    }

    private void tripList(Request request, JsonObject reply) {
        Date from = parse(request.json.get("date1").getAsString());
        Date to = parse(request.json.get("date2").getAsString());
        List<Integer> statuses = new ArrayList<>();
        for (JsonElement status : request.json.getAsJsonArray("status")) {
            statuses.add(status.getAsInt());
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject trip : trips.values()) {
            if (trip.get("USERNAME").getAsString().equals(request.user) && trip.has("ENDDATE") && inRange(trip, from, to)
                    && (statuses.isEmpty() || statuses.contains(trip.get("STATUS").getAsInt()))) {
                found.add(trip);
            }
        }
        found.sort((a, b) -> b.get("STARTDATE").getAsString().compareTo(a.get("STARTDATE").getAsString()));
        JsonArray data = new JsonArray();
        found.stream().skip(request.json.get("skip").getAsInt()).limit(request.json.get("take").getAsInt()).forEach(data::add);
        reply.add("Data", data);
    }

    private void saveTrip(Request request) throws Failure {
        JsonObject edited = request.json;
        JsonObject trip = ownTrip(request, edited.get("ID").getAsString());
        int tripId = trip.get("ID").getAsInt();
        for (Map.Entry<String, JsonElement> entry : edited.entrySet()) {
            if (!List.of("ID", "USERNAME", "NODE", "IMAGES", "EXPENSES").contains(entry.getKey())) {
                trip.add(entry.getKey(), entry.getValue());
            }
        }
        // New photos carry their image; kept ones their index. The others are deleted.
        JsonArray photos = new JsonArray();
        List<Integer> kept = new ArrayList<>();
        for (JsonElement element : edited.getAsJsonArray("IMAGES")) {
            JsonObject photo = element.getAsJsonObject();
            if (photo.has("IMAGE") && !photo.get("IMAGE").isJsonNull()) {
                photo = storeImage(tripId, Base64.getMimeDecoder().decode(photo.get("IMAGE").getAsString()));
            } else {
                photo.remove("isNew");
            }
            kept.add(photo.get("ID").getAsInt());
            photos.add(photo);
        }
        images.getOrDefault(tripId, new HashMap<>()).keySet().retainAll(kept);
        trip.add("IMAGES", photos);
        JsonArray expenses = new JsonArray();
        for (JsonElement element : edited.getAsJsonArray("EXPENSES")) {
            JsonObject expense = element.getAsJsonObject();
            if (expense.get("ID").getAsInt() < 0) {
                expense.addProperty("ID", nextId++);
            }
            expense.addProperty("MYDRIVEID", tripId);
            expenses.add(expense);
        }
        trip.add("EXPENSES", expenses);
    }

    /** The active trip, or else the last one that the user started and did not cancel. */
    private JsonObject activeTripRecord(JsonObject user) throws Failure {
        int id = activeTrip(user.get("USERNAME").getAsString());
        if (id < 0 && user.has("lastTrip") && !user.get("lastTrip").isJsonNull()) {
            id = user.get("lastTrip").getAsInt();
        }
        if (id < 0) {
            throw error(-1000, "No active trip");
        }
        JsonObject trip = trips.get(id);
        JsonObject record = new JsonObject();
        // A manual trip's vehicle is not a tracked one, so it has no live information.
        JsonObject device = devices.getAsJsonObject(trip.get("NODE").getAsString());
        if (device != null) {
            JsonObject info = new JsonObject();
            info.add("ni", device.get("NODE"));
            info.add("l", device.get("LICENSEPLATE"));
            info.add("vb", device.get("BRAND"));
            info.add("vm", device.get("VEHICLEMODEL"));
            info.add("FUELTYPEID", device.get("FUELTYPEID"));
            Drive drive = drives.get(id);
            double[] at = drive != null ? drive.position() : firstPoint(device);
            info.addProperty("lat", at[0]);
            info.addProperty("lon", at[1]);
            info.addProperty("spd", 0);
            info.addProperty("odo", drive != null ? drive.odometer : lastOdometer(device));
            info.addProperty("dat", format(new Date()));
            record.add("DeviceInfo", info);
        }
        record.add("Trip", trip);
        record.add("TripActions", trip.has("actions") ? trip.get("actions") : new JsonArray());
        return record;
    }

    private static double[] firstPoint(JsonObject device) {
        JsonArray point = device.getAsJsonArray("route").get(0).getAsJsonArray();
        return new double[]{point.get(0).getAsDouble(), point.get(1).getAsDouble()};
    }

    private void addAction(JsonObject trip, String packet, double[] at, double odometer, Date date) {
        if (!trip.has("actions")) {
            trip.add("actions", new JsonArray());
        }
        JsonObject action = new JsonObject();
        action.addProperty("ID", nextId++);
        action.addProperty("PKTTYPE", packet);
        action.addProperty("LATITUDE", at[0]);
        action.addProperty("LONGITUDE", at[1]);
        action.addProperty("ODOMETER", odometer);
        action.addProperty("GMTDATETIME", format(date));
        trip.getAsJsonArray("actions").add(action);
    }

    private void startTrip(JsonObject user, Request request) throws Failure {
        if (activeTrip(request.user) >= 0) {
            throw error(-1007, "A trip is already active");
        }
        boolean manual = request.path.endsWith("manualStart");
        JsonObject trip = request.json.deepCopy();
        int id = nextId++;
        trip.addProperty("ID", id);
        trip.addProperty("USERNAME", request.user);
        trip.addProperty("MANUALTRIP", manual ? 1 : 0);
        trip.addProperty("STATUS", 1);
        trip.addProperty("STARTDATE", format(new Date()));
        trip.addProperty("ENDODOMETER", trip.get("STARTODOMETER").getAsDouble());
        trip.add("IMAGES", new JsonArray());
        trip.add("EXPENSES", new JsonArray());
        if (manual) {
            trip.add("NODE", trip.get("LICENSEPLATE"));
            addAction(trip, "DRV+", new double[]{trip.get("STARTLATITUDE").getAsDouble(), trip.get("STARTLONGITUDE").getAsDouble()},
                    trip.get("STARTODOMETER").getAsDouble(), new Date());
        } else {
            JsonObject device = ownDevice(user, trip.get("NODE").getAsString());
            if (device.get("ISAVAILABLE").getAsInt() == 0) {
                throw error(-1007, "The vehicle is not available");
            }
            trip.add("LICENSEPLATE", device.get("LICENSEPLATE"));
            Drive drive = new Drive(trip, device);
            drives.put(id, drive);
            drive.start();
        }
        trips.put(id, trip);
        user.addProperty("activeTrip", id);
        user.addProperty("lastTrip", id);
    }

    private void tripOperation(JsonObject user, Request request) throws Failure {
        JsonObject trip = ownTrip(request, request.form.get("myDriveId"));
        int id = trip.get("ID").getAsInt();
        if (activeTrip(request.user) != id) {
            throw error(-1007, "The trip is not active");
        }
        String operation = request.path.substring(request.path.lastIndexOf('/') + 1);
        Drive drive = drives.get(id);
        if (operation.equals("cancel")) {
            trips.remove(id);
            user.add("activeTrip", JsonNull.INSTANCE);
            user.add("lastTrip", JsonNull.INSTANCE);
        } else if (operation.equals("stop")) {
            trip.addProperty("ENDDATE", format(new Date()));
            user.add("activeTrip", JsonNull.INSTANCE);
            if (drive == null) {
                trip.addProperty("ENDODOMETER", trip.get("STARTODOMETER").getAsDouble());
            }
        } else if (drive == null || !drive.started || drive.paused == operation.equals("pause")) {
            throw error(-1007, "The trip can't " + operation + " now");
        }
        if (drive != null) {
            if (!operation.equals("stop") && !operation.equals("cancel")) {
                drive.paused = operation.equals("pause");
            }
            drive.operation = operation;
            drive.interrupt();
        }
    }

    /**
     * The vehicle of an automatic trip: after driveDelay it sends DRV+ and then its positions along
     * its route, every driveInterval; pause, resume and stop send DRVP, DRVR and DRV-.
     */
    private final class Drive extends Thread {
        private final JsonObject trip;
        private final JsonObject device;
        private final JsonArray route;
        volatile boolean started;
        volatile boolean paused;
        volatile String operation;
        private int index;
        double odometer;

        Drive(JsonObject trip, JsonObject device) {
            this.trip = trip;
            this.device = device;
            route = device.getAsJsonArray("route");
            odometer = trip.get("STARTODOMETER").getAsDouble();
            setDaemon(true);
        }

        double[] position() {
            JsonArray point = route.get(index % route.size()).getAsJsonArray();
            return new double[]{point.get(0).getAsDouble(), point.get(1).getAsDouble()};
        }

        /** Sends a package to the feed; the server records it, and its trip keeps all but PLOG. */
        private void send(String packet, double speed) {
            Date date = new Date();
            double[] at = position();
            String node = device.get("NODE").getAsString();
            synchronized (Backend.this) {
                trip.addProperty("ENDODOMETER", odometer);
                if (packet.equals("DRV+")) {
                    started = true;
                    trip.addProperty("STARTDATE", format(date));
                }
                if (!packet.equals("PLOG")) {
                    addAction(trip, packet, at, odometer, date);
                }
                if (packet.equals("DRV-")) {
                    end(trip, date);
                }
                sent.computeIfAbsent(node, key -> new JsonArray()).add(historyItem(date, at, speed, odometer, packet));
            }
            feed.send(node, packet, date, at[0], at[1], speed, 90, odometer, device.get("LICENSEPLATE").getAsString());
        }

        @Override
        public void run() {
            try {
                sleepUnlessOperation(driveDelay);
                if (operation == null) {
                    send("DRV+", 0);
                }
                while (operation == null || !operation.equals("stop") && !operation.equals("cancel")) {
                    String handled = operation;
                    operation = null;
                    if (handled != null) {
                        send(handled.equals("pause") ? "DRVP" : "DRVR", 0);
                    } else if (!paused) {
                        index++;
                        odometer += 0.5;
                        send("PLOG", 50);
                    }
                    sleepUnlessOperation(driveInterval);
                }
                if (operation.equals("stop")) {
                    send("DRV-", 0);
                }
            } finally {
                synchronized (Backend.this) {
                    drives.remove(trip.get("ID").getAsInt());
                }
            }
        }

        private void sleepUnlessOperation(long millis) {
            try {
                if (operation == null) {
                    Thread.sleep(millis);
                }
            } catch (InterruptedException e) {
                // An operation arrived.
            }
        }
    }

    private static long seconds(JsonObject from, JsonObject to) {
        return (parse(to.get("GMTDATETIME").getAsString()).getTime() - parse(from.get("GMTDATETIME").getAsString()).getTime()) / 1000;
    }

    /**
     * What the fleet server fills in when a live trip ends at its DRV- action: where it started and
     * ended, with the nearest addresses, its average speed and its pauses (DRVP until DRVR or the end).
     */
    private void end(JsonObject trip, Date date) {
        JsonArray actions = trip.getAsJsonArray("actions");
        JsonObject start = actions.get(0).getAsJsonObject();
        JsonObject end = actions.get(actions.size() - 1).getAsJsonObject();
        JsonObject pause = null;
        long pausedSeconds = 0;
        double pausedDistance = 0;
        for (JsonElement element : actions) {
            JsonObject action = element.getAsJsonObject();
            String packet = action.get("PKTTYPE").getAsString();
            if (packet.equals("DRVP")) {
                pause = action;
            } else if (pause != null && (packet.equals("DRVR") || packet.equals("DRV-"))) {
                pausedSeconds += seconds(pause, action);
                pausedDistance += action.get("ODOMETER").getAsDouble() - pause.get("ODOMETER").getAsDouble();
                pause = null;
            }
        }
        trip.addProperty("ENDDATE", format(date));
        for (String side : new String[]{"START", "END"}) {
            JsonObject action = side.equals("START") ? start : end;
            double latitude = action.get("LATITUDE").getAsDouble();
            double longitude = action.get("LONGITUDE").getAsDouble();
            trip.addProperty(side + "LATITUDE", latitude);
            trip.addProperty(side + "LONGITUDE", longitude);
            trip.addProperty(side + "ADDRESS", nearestAddress(latitude, longitude).get("Address").getAsString());
        }
        double distance = end.get("ODOMETER").getAsDouble() - start.get("ODOMETER").getAsDouble();
        trip.addProperty("AVERAGESPEED", distance * 3600 / Math.max(1, seconds(start, end)));
        trip.addProperty("TRIPPAUSEDURATION", pausedSeconds);
        trip.addProperty("TRIPPAUSEDISTANCE", pausedDistance);
    }

    // ---- History and address search ----

    private JsonObject historyItem(Date date, double[] at, double speed, double odometer, String packet) {
        JsonObject item = new JsonObject();
        item.addProperty("DATE_TIME", format(date));
        item.addProperty("LATITUDE", at[0]);
        item.addProperty("LONGITUDE", at[1]);
        item.addProperty("SPEED", speed);
        item.addProperty("COURSE", 90);
        item.addProperty("ODOMETER", odometer);
        item.addProperty("IGNITION", 1);
        item.addProperty("ADDRESS", nearestAddress(at[0], at[1]).get("Address").getAsString());
        item.addProperty("PACKAGE_TYPE", packet);
        return item;
    }

    private void history(JsonObject user, Request request, JsonObject reply) throws Failure {
        JsonObject device = ownDevice(user, request.json.get("DeviceId").getAsString());
        Date from = parse(request.json.get("StartDate").getAsString());
        Date to = parse(request.json.get("EndDate").getAsString());
        JsonArray route = device.getAsJsonArray("route");
        JsonArray data = new JsonArray();
        // A trip driven live has actions: what the feed sent answers for it. Seeded trips keep their route.
        for (JsonObject trip : trips.values()) {
            if (!trip.get("NODE").equals(device.get("NODE")) || !trip.has("ENDDATE") || trip.has("actions") || !inRange(trip, from, to)) {
                continue;
            }
            long start = parse(trip.get("STARTDATE").getAsString()).getTime();
            long end = parse(trip.get("ENDDATE").getAsString()).getTime();
            double startOdometer = trip.get("STARTODOMETER").getAsDouble();
            double distance = trip.get("ENDODOMETER").getAsDouble() - startOdometer;
            for (int i = 0; i < route.size(); i++) {
                JsonArray point = route.get(i).getAsJsonArray();
                double part = route.size() == 1 ? 0 : (double) i / (route.size() - 1);
                data.add(historyItem(new Date(start + (long) ((end - start) * part)), new double[]{point.get(0).getAsDouble(), point.get(1).getAsDouble()},
                        i == 0 || i == route.size() - 1 ? 0 : 50, startOdometer + distance * part, i == 0 ? "DRV+" : i == route.size() - 1 ? "DRV-" : "PLOG"));
            }
        }
        for (JsonElement item : sent.getOrDefault(device.get("NODE").getAsString(), new JsonArray())) {
            Date date = parse(item.getAsJsonObject().get("DATE_TIME").getAsString());
            if (!date.before(from) && !date.after(to)) {
                data.add(item);
            }
        }
        reply.add("Data", data);
    }

    private static double distance(JsonObject address, double latitude, double longitude) {
        return Math.hypot(address.get("LatitudeY").getAsDouble() - latitude, address.get("LongitudeX").getAsDouble() - longitude);
    }

    private JsonObject nearestAddress(double latitude, double longitude) {
        JsonObject nearest = null;
        for (JsonElement element : addresses) {
            JsonObject address = element.getAsJsonObject();
            if (nearest == null || distance(address, latitude, longitude) < distance(nearest, latitude, longitude)) {
                nearest = address;
            }
        }
        return nearest;
    }

    private void search(Request request, JsonObject reply) {
        if (request.path.equals("address/fromPoint")) {
            reply.add("Record", nearestAddress(Double.parseDouble(request.query.get("latitude")), Double.parseDouble(request.query.get("longitude"))));
            return;
        }
        String key = request.query.getOrDefault("searchKey", "").toLowerCase(Locale.ROOT);
        double latitude = Double.parseDouble(request.query.get("centerLat"));
        double longitude = Double.parseDouble(request.query.get("centerLon"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : addresses) {
            if (element.getAsJsonObject().get("Address").getAsString().toLowerCase(Locale.ROOT).contains(key)) {
                found.add(element.getAsJsonObject());
            }
        }
        found.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        JsonArray list = new JsonArray();
        found.stream().limit(Integer.parseInt(request.query.getOrDefault("resultCount", "50"))).forEach(list::add);
        JsonObject result = new JsonObject();
        result.add("Addresses", list);
        reply.add("Record", result);
    }
}
