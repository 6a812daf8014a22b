/*
 * Stand-in for the event backend, which can't be had here: a small HTTP server on 127.0.0.1 that
 * keeps its own event (event.json beside this file) and does the work of each call the app makes
 * of it, from what it holds and what is posted. Tests change its data through data().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    /** A request's time may be off the server's by this much. */
    private static final long CLOCK_TOLERANCE_SECONDS = 300;

    private final Gson gson = new Gson();
    private final Map<String, List<Map<String, String>>> data;
    private final HttpServer server;
    /** Pictures uploaded with profiles, served under /images/. */
    private final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    /** Added to the server's clock, to make it disagree with the device's. */
    public volatile long clockOffsetSeconds;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.createContext("/images/", this::image);
        try (InputStream in = Backend.class.getResourceAsStream("event.json")) {
            // Dates are written relative to today ({today-3}); images are served from here.
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{images}", "http://127.0.0.1:" + server.getAddress().getPort() + "/images/");
            Matcher day = Pattern.compile("\\{today([+-]\\d+)\\}").matcher(json);
            StringBuilder dated = new StringBuilder();
            while (day.find()) day.appendReplacement(dated, LocalDate.now().plusDays(Integer.parseInt(day.group(1))).toString());
            day.appendTail(dated);
            // Session days are written {day+1}, as the app keeps them (dd/MM/yyyy).
            Matcher sessionDay = Pattern.compile("\\{day([+-]\\d+)\\}").matcher(dated.toString());
            dated = new StringBuilder();
            while (sessionDay.find()) {
                sessionDay.appendReplacement(dated, LocalDate.now().plusDays(Integer.parseInt(sessionDay.group(1))).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            }
            sessionDay.appendTail(dated);
            data = gson.fromJson(dated.toString(), new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
        }
    }

    public Backend start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** The server's tables, by name. */
    public synchronized Map<String, List<Map<String, String>>> data() {
        return data;
    }

    /** The first row of the table whose column holds the value, or null. */
    public synchronized Map<String, String> row(String table, String column, String value) {
        for (Map<String, String> row : data.get(table)) {
            if (value != null && value.equals(row.get(column))) return row;
        }
        return null;
    }

    private List<Map<String, String>> rows(String table, String column, String value) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : data.get(table)) {
            if (value.equals(row.get(column))) rows.add(row);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange);
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Object answer;
        synchronized (this) {
            switch (method) {
                case "getEvent": answer = getEvent(params); break;
                case "login": answer = login(params); break;
                case "recoverPassword": answer = recoverPassword(params); break;
                case "activate": answer = activate(params); break;
                case "getEvents": answer = Map.of("data", Map.of("events", data.get("events"), "venues", data.get("venues"),
                        "notaccessibleevents", notAccessible(params), "translations", rows("translations", "eventid", ""))); break;
                case "getAds": answer = Map.of("data", Map.of("ad", rows("ad", "eventid", params.get("eventid")))); break;
                case "getMessages": answer = messages(params); break;
                case "getNews/complete": answer = news(params); break;
                case "profile/get": answer = profile(params, false); break;
                case "profile/update": answer = profile(params, true); break;
                case "traveldetail/get": answer = Map.of("status", "200", "data", rows("traveldetails", "registrantid", params.get("registrantid"))); break;
                case "networking/discoverable": answer = userSetting(params, "discoverable"); break;
                case "push/settings": answer = userSetting(params, "push"); break;
                case "velrino/add": answer = addScan(params); break;
                case "votingpolls": answer = polls(params); break;
                case "question/get": answer = Map.of("status", "200", "data", row("question", "id", params.get("qId"))); break;
                case "question/answer": answer = answerQuestion(params); break;
                case "question/add": answer = addQuestion(params); break;
                case "votingpollquestions": answer = questions(params, false); break;
                case "votingpollresults": answer = questions(params, true); break;
                case "vote": answer = vote(params); break;
                case "rating/submit": answer = rate(params); break;
                case "rating/summary": answer = ratingSummary(params); break;
                case "rating/reviews": answer = Map.of("status", "200", "data", reviews(params)); break;
                case "velrino/get": answer = scans(params); break;
                case "message/read": answer = markRead(params); break;
                case "conversation/list": answer = conversations(params); break;
                case "conversation/create": answer = createConversation(params); break;
                case "conversation/send": answer = sendMessage(params); break;
                case "conversation/read": answer = readConversation(params); break;
                case "conversation/leave": answer = leaveConversation(params); break;
                case "registrant/searchChat": answer = searchChat(params); break;
                case "upload/image": answer = uploadImage(params); break;
                case "checkin/sync": answer = syncCheckins(params); break;
                case "checkin/checkin": answer = checkIn(params); break;
                case "registrant/checkinsearch": answer = checkinSearch(params); break;
                case "checkin/checkincount": answer = checkinCounts(params); break;
                case "persprog/remove": answer = removeFromProgram(params); break;
                case "leaderboard/user": answer = leaderboardUser(params); break;
                case "meeting/send": answer = sendMeeting(params); break;
                case "meeting/decline": answer = declineMeeting(params); break;
                case "agenda/get": answer = agenda(params); break;
                case "report/send": answer = report(params); break;
                case "personal/sync": answer = syncPersonal(params); break;
                case "registrant/list": answer = registrantList(params); break;
                case "networking/1.0/contactrequest/get": answer = contactRequests(params); break;
                case "networking/1.0/contactrequest/send": answer = sendContactRequest(params); break;
                case "networking/1.0/contactrequest/accept": answer = answerContactRequest(params, "accepted"); break;
                case "networking/1.0/contactrequest/deny": answer = answerContactRequest(params, "denied"); break;
                case "networking/1.0/contactrequest/cancel": answer = cancelContactRequest(params); break;
                case "networking/1.0/contact/get": answer = connections(params); break;
                case "networking/1.0/contact/delete": answer = deleteConnection(params); break;
                case "networking/1.0/contact/discover": answer = discover(params); break;
                case "networking/1.0/registrant/updatediscoverable": answer = updateDiscoverable(params); break;
                case "addNote": answer = addNote(params); break;
                case "removeNote": answer = removeNote(params); break;
                case "forms/get": answer = form(params); break;
                case "forms/submit": answer = submitForm(params); break;
                case "getAppearance": answer = Map.of("data", Map.of("appearance", rows("appearance", "appid", params.get("appid")),
                        "eventappearance", rows("eventappearance", "eventid", params.getOrDefault("eventid", "")))); break;
                default: answer = null;
            }
        }
        byte[] body = answer == null ? new byte[0] : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        try (InputStream in = Backend.class.getResourceAsStream("images/" + name); OutputStream out = exchange.getResponseBody()) {
            byte[] body = in == null ? uploads.getOrDefault(name, new byte[0]) : in.readAllBytes();
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            out.write(body);
        }
    }

    private static Map<String, String> parse(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        String query = exchange.getRequestURI().getRawQuery();
        String form = body.toString(StandardCharsets.UTF_8) + (query == null ? "" : "&" + query);
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static String hash(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The registrant as the app sees it: no password, but its hash. */
    private static Map<String, String> user(Map<String, String> registrant) {
        Map<String, String> user = new LinkedHashMap<>(registrant);
        String password = user.remove("password");
        user.remove("code");
        user.put("haspassword", password == null || password.isEmpty() ? "0" : "1");
        user.put("passhash", password == null || password.isEmpty() ? "" : hash(password));
        return user;
    }

    private Map<String, String> registrant(Map<String, String> params) {
        Map<String, String> registrant = row("registrants", "email", params.get("email"));
        return registrant != null && registrant.get("eventid").equals(params.get("eventid")) ? registrant : null;
    }

    private Object getEvent(Map<String, String> params) {
        long now = System.currentTimeMillis() / 1000 + clockOffsetSeconds;
        long device = Long.parseLong(params.getOrDefault("currenttimestamp", "0"));
        String eventId = params.get("eventid");
        // The app's texts and the event's own; a timestamp error carries them too, so a fresh
        // install can tell the user.
        List<Map<String, String>> texts = rows("translations", "eventid", "");
        texts.addAll(rows("translations", "eventid", eventId));
        if (Math.abs(now - device) > CLOCK_TOLERANCE_SECONDS) return Map.of("error", "timestamp", "data", Map.of("translations", texts));

        Map<String, String> event = row("events", "id", eventId);
        if (event == null) return Map.of("error", "noevent");
        Map<String, Object> answer = new LinkedHashMap<>();
        Map<String, Object> tables = new LinkedHashMap<>();
        tables.put("app", rows("app", "id", params.get("appid")));
        tables.put("events", List.of(event));
        List<Map<String, String>> launchers = rows("launchers", "eventid", eventId);
        for (Map<String, String> launcher : new ArrayList<>(launchers)) {
            launchers.addAll(rows("launchers", "parentid", launcher.get("id")));
        }
        tables.put("launchers", launchers);
        tables.put("translations", texts);
        tables.put("eventappearance", rows("eventappearance", "eventid", eventId));
        tables.put("social", rows("social", "eventid", eventId));
        for (String table : new String[]{"myprofilesettings", "eventlanguages", "interests", "mood", "registrantmetavalue", "velrino",
                "groups", "groupitems", "catalog", "metavalues", "sessions", "speakers", "speaker_session", "questionsettings", "question",
                "registrant", "checkinsettings", "attendees", "sessiongroups", "tagsv2", "premium", "bravano", "places",
                "map", "mapv2", "indoor_routing_points", "indoor_routing_paths", "personalsettings", "confbag"}) {
            tables.put(table, rows(table, "eventid", eventId));
        }
        tables.put("appearance", rows("appearance", "appid", params.get("appid")));
        answer.put("data", tables);

        Map<String, String> registrant = row("registrants", "email", params.get("login"));
        if (registrant != null && registrant.get("eventid").equals(eventId)
                && user(registrant).get("passhash").equals(params.get("passhash"))) {
            answer.put("user", user(registrant));
            // The user's favourites.
            tables.put("persprog", mine("persprog", eventId, registrant));
            tables.put("personal", mine("personal", eventId, registrant));
        }
        return answer;
    }

    /** The event's inbox, notifications and the user's (or everyone's) older messages. */
    private Object messages(Map<String, String> params) {
        String eventId = params.get("eventid");
        Map<String, String> user = registrant(Map.of("email", params.getOrDefault("login", ""), "eventid", eventId));
        // The inbox holds the organizer's conversation; chats come with conversation/list.
        Map<String, String> settings = row("messagingsettings", "eventid", eventId);
        String organizer = settings == null ? "" : settings.get("conversationid");
        List<Map<String, String>> messages = new ArrayList<>();
        for (Map<String, String> message : rows("messages", "eventid", eventId)) {
            if (message.get("userid") == null || user != null && user.get("id").equals(message.get("userid"))) messages.add(message);
        }
        return Map.of("data", Map.of("messagingsettings", rows("messagingsettings", "eventid", eventId),
                "conversationmessage", rows("conversationmessage", "conversationid", organizer), "messages", messages));
    }

    /** The event's news items of the type (news, twitter), or all of them. */
    private Object news(Map<String, String> params) {
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> item : rows("news", "eventid", params.get("eventid"))) {
            if (!params.containsKey("type") || params.get("type").equals(item.get("subtype"))) items.add(item);
        }
        return Map.of("data", items);
    }

    /** The registrant's profile; with update, the fields posted (and a picture) are kept first. */
    private Object profile(Map<String, String> params, boolean update) {
        Map<String, String> registrant = row("registrants", "id", params.get("registrantid"));
        if (registrant == null) return Map.of("status", "404", "error", "profile_error_unknown");
        if (update) {
            for (String field : new String[]{"firstname", "name", "company", "function", "email", "phonenr", "description", "country", "imageurl"}) {
                if (params.containsKey(field)) registrant.put(field, params.get(field));
            }
            if (params.containsKey("picture")) {
                uploads.put(registrant.get("id") + ".jpg", java.util.Base64.getDecoder().decode(params.get("picture")));
                registrant.put("imageurl", url().replace("/api/", "/images/") + registrant.get("id") + ".jpg");
            }
        }
        Map<String, String> profile = user(registrant);
        profile.remove("passhash");
        return Map.of("status", "200", "data", profile);
    }

    /** A setting of the logged-in user: kept when posted, answered either way. */
    private Object userSetting(Map<String, String> params, String name) {
        Map<String, String> registrant = row("registrants", "email", params.get("login"));
        if (registrant == null || !user(registrant).get("passhash").equals(params.get("passhash"))) return Map.of("status", "401");
        if (params.containsKey(name)) registrant.put(name, params.get(name));
        return Map.of("status", "200", name, registrant.getOrDefault(name, "0"));
    }

    /** Keeps a scavenger hunt scan, stamped with the server's time. */
    private Object addScan(Map<String, String> params) {
        Map<String, String> scan = new LinkedHashMap<>();
        for (String field : new String[]{"id", "eventid", "userid", "email", "catalogid"}) scan.put(field, params.getOrDefault(field, ""));
        scan.put("timestamplastupdate", String.valueOf(System.currentTimeMillis()));
        List<Map<String, String>> scans = data.computeIfAbsent("scavengerhuntscan", t -> new ArrayList<>());
        scans.removeIf(kept -> kept.get("id").equals(scan.get("id")));
        scans.add(scan);
        return Map.of("status", "200");
    }

    /** The logged-in user's scans of the event stamped after lastsynctimestamp. */
    private Object scans(Map<String, String> params) {
        Map<String, String> user = row("registrants", "email", params.get("login"));
        List<Map<String, String>> scans = new ArrayList<>();
        long since = Long.parseLong(params.getOrDefault("lastsynctimestamp", "0"));
        for (Map<String, String> scan : data.getOrDefault("scavengerhuntscan", new ArrayList<>())) {
            if (user != null && user.get("id").equals(scan.get("userid")) && scan.get("eventid").equals(params.get("eventid"))
                    && Long.parseLong(scan.get("timestamplastupdate")) > since) scans.add(scan);
        }
        return Map.of("status", "200", "data", scans);
    }

    private List<Map<String, String>> votes(String column, String value) {
        List<Map<String, String>> votes = new ArrayList<>();
        for (Map<String, String> vote : data.computeIfAbsent("votes", t -> new ArrayList<>())) {
            if (value.equals(vote.get(column))) votes.add(vote);
        }
        return votes;
    }

    /** The event's polls, with what the device has voted and how many took part. */
    private Object polls(Map<String, String> params) {
        List<Map<String, Object>> polls = new ArrayList<>();
        for (Map<String, String> poll : rows("votingpolls", "eventid", params.get("eventid"))) {
            Map<String, Object> answer = new LinkedHashMap<>(poll);
            List<Map<String, String>> votes = votes("votingpollid", poll.get("id"));
            java.util.Set<String> voters = new java.util.HashSet<>();
            boolean voted = false;
            for (Map<String, String> vote : votes) {
                voters.add(vote.get("udid"));
                voted |= vote.get("udid").equals(params.get("udid"));
            }
            int options = 0;
            List<Map<String, String>> questions = rows("votingpollquestionlist", "votingpollid", poll.get("id"));
            for (Map<String, String> question : questions) {
                options += rows("votingpolloptions", "questionid", question.get("id")).size();
            }
            // The registrants who voted signed in, as the card shows them.
            Map<String, Map<String, String>> participants = new LinkedHashMap<>();
            for (Map<String, String> vote : votes) {
                Map<String, String> voter = row("registrants", "id", vote.get("registrantid"));
                if (voter == null) continue;
                Map<String, String> participant = new HashMap<>();
                participant.put("firstname", voter.getOrDefault("firstname", ""));
                participant.put("lastname", voter.getOrDefault("name", ""));
                participant.put("imageurl", voter.getOrDefault("imageurl", ""));
                participants.put(voter.get("id"), participant);
            }
            answer.put("hasvoted", voted ? "1" : "0");
            answer.put("participantcount", String.valueOf(voters.size()));
            answer.put("optioncount", String.valueOf(options));
            // The votes a participant casts: one a question.
            answer.put("totalvotes", String.valueOf(questions.size()));
            answer.put("participants", new ArrayList<>(participants.values()));
            polls.add(answer);
        }
        return Map.of("status", "200", "polls", polls);
    }

    /** A poll's questions with their options; with results, each option's share of the votes. */
    private Object questions(Map<String, String> params, boolean results) {
        String pollId = params.getOrDefault("pollid", params.get("votingpollid"));
        List<Map<String, Object>> questions = new ArrayList<>();
        for (Map<String, String> question : rows("votingpollquestionlist", "votingpollid", pollId)) {
            List<Map<String, String>> votes = votes("votingpollquestionid", question.get("id"));
            List<Map<String, String>> options = new ArrayList<>();
            boolean answered = false;
            for (Map<String, String> option : rows("votingpolloptions", "questionid", question.get("id"))) {
                Map<String, String> shown = new LinkedHashMap<>(option);
                long count = votes.stream().filter(v -> v.get("votingpollquestionanswerid").equals(option.get("id"))).count();
                if (results) shown.put("percentage", (votes.isEmpty() ? 0 : Math.round(100.0 * count / votes.size())) + "%");
                options.add(shown);
            }
            for (Map<String, String> vote : votes) answered |= vote.get("udid").equals(params.get("udid"));
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put(results ? "questionid" : "id", question.get("id"));
            shown.put("question", question.get("question"));
            shown.put(results ? "questionvotecount" : "answered", results ? String.valueOf(votes.size()) : answered ? "1" : "0");
            shown.put("options", options);
            questions.add(shown);
        }
        return Map.of("status", "200", "data", questions);
    }

    /** Keeps a device's vote on a question; a new vote of the same device replaces its earlier one. */
    private Object vote(Map<String, String> params) {
        if (row("votingpolloptions", "id", params.get("votingpollquestionanswerid")) == null) return Map.of("status", "400", "error", "voting_error_unknown_option");
        List<Map<String, String>> votes = data.computeIfAbsent("votes", t -> new ArrayList<>());
        votes.removeIf(v -> v.get("udid").equals(params.get("udid")) && v.get("votingpollquestionid").equals(params.get("votingpollquestionid")));
        Map<String, String> vote = new LinkedHashMap<>();
        for (String field : new String[]{"votingpollid", "votingpollquestionid", "votingpollquestionanswerid", "udid"}) vote.put(field, params.get(field));
        Map<String, String> voter = signedIn(params);
        if (voter != null) vote.put("registrantid", voter.get("id"));
        votes.add(vote);
        return Map.of("status", "200");
    }

    private List<Map<String, String>> ratingsOf(Map<String, String> params) {
        List<Map<String, String>> ratings = new ArrayList<>();
        for (Map<String, String> rating : data.computeIfAbsent("ratings", t -> new ArrayList<>())) {
            if (rating.get("type").equals(params.get("type")) && rating.get("id").equals(params.get("id"))) ratings.add(rating);
        }
        return ratings;
    }

    /** Keeps a rating and review; a device rates an item once. */
    private Object rate(Map<String, String> params) {
        for (Map<String, String> rating : ratingsOf(params)) {
            if (rating.get("deviceid").equals(params.get("deviceid"))) return Map.of("status", "400", "error", "ERROR_ALREADY_RATED");
        }
        Map<String, String> rating = new LinkedHashMap<>();
        for (String field : new String[]{"type", "id", "deviceid", "review", "anonymous"}) rating.put(field, params.getOrDefault(field, ""));
        rating.put("score", params.getOrDefault("rating", "0"));
        Map<String, String> user = row("registrants", "email", params.get("login"));
        rating.put("registrantfirstname", user == null || "1".equals(params.get("anonymous")) ? "" : user.get("firstname"));
        rating.put("registrantname", user == null || "1".equals(params.get("anonymous")) ? "" : user.get("name"));
        rating.put("rr_timestampcreated", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' '));
        data.get("ratings").add(rating);
        return Map.of("status", "200");
    }

    private Object ratingSummary(Map<String, String> params) {
        List<Map<String, String>> ratings = ratingsOf(params);
        Map<String, String> summary = new LinkedHashMap<>();
        int[] counts = new int[6];
        double sum = 0;
        String own = "0";
        for (Map<String, String> rating : ratings) {
            int score = (int) Math.round(Double.parseDouble(rating.get("score")));
            counts[Math.max(0, Math.min(5, score))]++;
            sum += score;
            if (rating.get("deviceid").equals(params.get("deviceid"))) own = String.valueOf(score);
        }
        summary.put("averagerating", ratings.isEmpty() ? "0" : String.format(java.util.Locale.ENGLISH, "%.1f", sum / ratings.size()));
        summary.put("ownrating", own);
        summary.put("deviceid", "0".equals(own) ? "" : params.get("deviceid"));
        summary.put("numberofrates", String.valueOf(ratings.size()));
        for (int i = 1; i <= 5; i++) summary.put("rated_" + i, String.valueOf(counts[i]));
        return Map.of("status", "200", "data", summary);
    }

    private List<Map<String, String>> reviews(Map<String, String> params) {
        List<Map<String, String>> reviews = new ArrayList<>();
        for (Map<String, String> rating : ratingsOf(params)) if (!rating.get("review").isEmpty()) reviews.add(0, rating);
        return reviews;
    }

    /**
     * Keeps a speaker's answer: the login must be the question's speaker and the hash its passhash
     * signed with currenttimestamp (hash version 2).
     */
    private Object answerQuestion(Map<String, String> params) {
        Map<String, String> question = row("question", "id", params.get("questionid"));
        Map<String, String> user = row("registrants", "email", params.get("login"));
        if (question == null || user == null) return Map.of("status", "404", "error", "askaquestion_error_unknown_question");
        Map<String, String> speaker = row("speakers", "id", question.get("question_speakerid"));
        String signed = hash(user(user).get("passhash") + params.get("currenttimestamp"));
        if (speaker == null || !user.get("id").equals(speaker.get("registrantid")) || !signed.equals(params.get("hash"))) {
            return Map.of("status", "403", "error", "askaquestion_error_not_your_question");
        }
        if (params.getOrDefault("answer", "").trim().isEmpty()) return Map.of("status", "400", "error", "askaquestion_error_empty_answer");
        question.put("question_answer", params.get("answer"));
        question.put("question_isanswered", "1");
        return Map.of("status", "200", "data", question);
    }

    /** A question to a speaker or a session of the event, from the registrant the call signs in. */
    private Object addQuestion(Map<String, String> params) {
        Map<String, String> user = row("registrants", "email", params.get("login"));
        if (user == null || !hash(user(user).get("passhash") + params.get("currenttimestamp")).equals(params.get("hash"))) {
            return Map.of("status", "403", "error", "general_alert_message_something_wrong");
        }
        if (params.getOrDefault("question", "").trim().isEmpty()) return Map.of("status", "400", "error", "askaquestion_error_empty_question");
        int last = 0;
        for (Map<String, String> asked : data.get("question")) last = Math.max(last, Integer.parseInt(asked.get("id")));
        Map<String, String> question = new HashMap<>();
        question.put("id", String.valueOf(last + 1));
        question.put("eventid", params.get("eventid"));
        question.put("question_registrantid", user.get("id"));
        if (params.containsKey("speakerid")) question.put("question_speakerid", params.get("speakerid"));
        else question.put("question_sessionid", params.get("sessionid"));
        question.put("question_anonymous", "1".equals(params.get("anonymous")) ? "1" : "0");
        question.put("question_askedbyname", (user.getOrDefault("firstname", "") + " " + user.getOrDefault("name", "")).trim());
        question.put("question_askedbycompany", user.getOrDefault("company", ""));
        question.put("question_description", params.get("question").trim());
        question.put("question_answer", "");
        question.put("question_isanswered", "0");
        data.get("question").add(question);
        return Map.of("status", "200", "data", question);
    }

    /** The private events that the call's user (if its login and passhash sign one in) is not registered for. */
    private List<Map<String, String>> notAccessible(Map<String, String> params) {
        List<Map<String, String>> closed = new ArrayList<>();
        Map<String, String> user = signedIn(params);
        for (Map<String, String> event : data.get("events")) {
            boolean registered = user != null && user.get("eventid").equals(event.get("id"));
            if ("private".equals(event.get("permissions")) && !registered) closed.add(Map.of("id", event.get("id")));
        }
        return closed;
    }

    /** The registrant the call's login and passhash sign in, or null. */
    private Map<String, String> signedIn(Map<String, String> params) {
        Map<String, String> registrant = row("registrants", "email", params.get("login"));
        return registrant != null && user(registrant).get("passhash").equals(params.get("passhash")) ? registrant : null;
    }

    /** The event's registrants as others see them. */
    private Object registrantList(Map<String, String> params) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> registrant : rows("registrants", "eventid", params.get("eventid"))) list.add(publicRegistrant(registrant));
        return Map.of("status", "200", "data", Map.of("registrant", list));
    }

    private Map<String, String> publicRegistrant(Map<String, String> registrant) {
        Map<String, String> row = new HashMap<>();
        for (String field : new String[]{"id", "eventid", "firstname", "name", "function", "company", "email", "imageurl", "scancode"}) {
            if (registrant.containsKey(field)) row.put(field, registrant.get(field));
        }
        row.put("isdiscoverable", registrant.getOrDefault("discoverable", "0"));
        return row;
    }

    private List<Map<String, String>> contactRequestsOf(String column, String registrantId, String status) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> request : data.computeIfAbsent("contactrequests", t -> new ArrayList<>())) {
            if (request.get(column).equals(registrantId) && request.get("status").equals(status)) found.add(request);
        }
        return found;
    }

    /** A contact row as the user sees it: the other registrant's id, the user's id, the request and its date. */
    private Map<String, String> contactRow(String otherId, String userId, Map<String, String> request) {
        return Map.of("id", otherId, "registrantid", userId, "requestid", request.get("id"), "dateconnected", request.get("date"));
    }

    private Object contactRequests(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        List<Map<String, String>> received = new ArrayList<>();
        for (Map<String, String> request : contactRequestsOf("to", user.get("id"), "pending")) received.add(contactRow(request.get("from"), user.get("id"), request));
        List<Map<String, String>> sent = new ArrayList<>();
        for (Map<String, String> request : contactRequestsOf("from", user.get("id"), "pending")) sent.add(contactRow(request.get("to"), user.get("id"), request));
        return Map.of("status", "200", "data", Map.of("requests", received, "sent", sent, "interests", data.get("interests"), "moods", List.of()));
    }

    private Object sendContactRequest(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        Map<String, String> to = row("registrants", "id", params.get("registrantid"));
        if (to == null) return Map.of("status", "400", "error", "Unknown registrant");
        List<Map<String, String>> requests = data.computeIfAbsent("contactrequests", t -> new ArrayList<>());
        requests.add(new HashMap<>(Map.of("id", "cr-" + (requests.size() + 1), "from", user.get("id"), "to", to.get("id"), "status", "pending",
                "date", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).toString().replace('T', ' '))));
        return Map.of("status", "200", "data", Map.of("registrantid", to.get("id")));
    }

    /** Accepts or denies a request to the user; an accepted one connects both registrants. */
    private Object answerContactRequest(Map<String, String> params, String status) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        for (Map<String, String> request : contactRequestsOf("to", user.get("id"), "pending")) {
            if (request.get("id").equals(params.get("requestid"))) {
                request.put("status", status);
                return Map.of("status", "200", "data", "OK");
            }
        }
        return Map.of("status", "400", "error", "Unknown request");
    }

    private Object cancelContactRequest(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        boolean removed = data.computeIfAbsent("contactrequests", t -> new ArrayList<>()).removeIf(request -> request.get("from").equals(user.get("id"))
                && request.get("to").equals(params.get("registrantid")) && request.get("status").equals("pending"));
        return removed ? Map.of("status", "200", "data", "OK") : Map.of("status", "400", "error", "Unknown request");
    }

    /** The user's connections: accepted requests either way. */
    private Object connections(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        List<Map<String, String>> contacts = new ArrayList<>();
        for (Map<String, String> request : contactRequestsOf("to", user.get("id"), "accepted")) contacts.add(contactRow(request.get("from"), user.get("id"), request));
        for (Map<String, String> request : contactRequestsOf("from", user.get("id"), "accepted")) contacts.add(contactRow(request.get("to"), user.get("id"), request));
        return Map.of("status", "200", "data", Map.of("contacts", contacts, "interests", data.get("interests"), "moods", List.of()));
    }

    private Object deleteConnection(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        String other = params.get("registrantid");
        boolean removed = data.computeIfAbsent("contactrequests", t -> new ArrayList<>()).removeIf(request -> request.get("status").equals("accepted")
                && (request.get("from").equals(user.get("id")) && request.get("to").equals(other) || request.get("to").equals(user.get("id")) && request.get("from").equals(other)));
        return removed ? Map.of("status", "200", "data", "OK") : Map.of("status", "400", "error", "Unknown contact");
    }

    /** The event's other discoverable registrants, not yet connected with the user nor asked. */
    private Object discover(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        java.util.Set<String> known = new java.util.HashSet<>();
        for (Map<String, String> request : data.computeIfAbsent("contactrequests", t -> new ArrayList<>())) {
            if (request.get("from").equals(user.get("id"))) known.add(request.get("to"));
            if (request.get("to").equals(user.get("id"))) known.add(request.get("from"));
        }
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> registrant : rows("registrants", "eventid", params.get("eventid"))) {
            if ("1".equals(registrant.get("discoverable")) && !registrant.get("id").equals(user.get("id")) && !known.contains(registrant.get("id"))) {
                found.add(Map.of("id", registrant.get("id")));
            }
        }
        if (found.isEmpty()) return Map.of("status", "500", "error", "No registrants found");
        return Map.of("status", "200", "data", Map.of("registrants", found, "interests", data.get("interests")));
    }

    private Object updateDiscoverable(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        user.put("discoverable", params.get("discoverable"));
        return Map.of("status", "200", "data", "OK");
    }

    /** Keeps the user's note on an object, by its guid. */
    private Object addNote(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        List<Map<String, String>> notes = data.computeIfAbsent("notes", t -> new ArrayList<>());
        notes.removeIf(note -> note.get("guid").equals(params.get("guid")));
        Map<String, String> note = new LinkedHashMap<>();
        for (String field : new String[]{"guid", "object", "objectid", "title", "message", "eventid"}) note.put(field, params.getOrDefault(field, ""));
        note.put("registrantid", user.get("id"));
        notes.add(note);
        return Map.of("status", "200");
    }

    private Object removeNote(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        data.computeIfAbsent("notes", t -> new ArrayList<>()).removeIf(note -> note.get("guid").equals(params.get("guid")) && note.get("registrantid").equals(user.get("id")));
        return Map.of("status", "200");
    }

    /** The form of the launcher row or linked object, with its screens, fields and options; alreadysubmitted "1" when it takes one submission and has the user's or device's. */
    private Object form(Map<String, String> params) {
        Map<String, String> form = params.containsKey("launcherid") ? row("forms", "launcherid", params.get("launcherid"))
                : row("forms", "linkedobjectid", params.get("linkedobjectid"));
        if (form == null || !form.get("eventid").equals(params.get("eventid"))) return Map.of("status", "404");
        List<Map<String, String>> screens = rows("formscreens", "formid", form.get("id"));
        List<Map<String, String>> fields = new ArrayList<>();
        for (Map<String, String> screen : screens) fields.addAll(rows("formfields", "formscreenid", screen.get("id")));
        List<Map<String, String>> options = new ArrayList<>();
        for (Map<String, String> field : fields) options.addAll(rows("formfieldoptions", "formfieldid", field.get("id")));
        Map<String, String> sent = new HashMap<>(form);
        sent.put("alreadysubmitted", submitted(form, params) ? "1" : "0");
        return Map.of("status", "200", "data", Map.of("forms", List.of(sent), "formscreens", screens, "formfields", fields, "formfieldoptions", options));
    }

    private boolean submitted(Map<String, String> form, Map<String, String> params) {
        if (!"0".equals(form.get("allowmultiplesubmissions"))) return false;
        Map<String, String> user = signedIn(params);
        for (Map<String, String> submission : rows("formsubmissions", "formid", form.get("id"))) {
            if (submission.get("deviceid").equals(params.get("deviceid")) || user != null && user.get("id").equals(submission.get("registrantid"))) return true;
        }
        return false;
    }

    /** Keeps the answers of a form: status "1", or "0" with the error. */
    private Object submitForm(Map<String, String> params) {
        Map<String, String> form = row("forms", "id", params.get("formid"));
        if (form == null) return Map.of("status", "0", "error", "Unknown form");
        if (submitted(form, params)) return Map.of("status", "0", "error", "Already Submitted");
        Map<String, String> user = signedIn(params);
        boolean anonymous = "1".equals(params.get("anonymous")) && "1".equals(form.get("allowanonymoussubmissions"));
        if (user == null && !anonymous) return Map.of("status", "0", "error", "Login required");
        Map<String, String> submission = new LinkedHashMap<>();
        for (String field : new String[]{"formid", "launcherid", "linkedobjectid", "deviceid", "answers"}) submission.put(field, params.getOrDefault(field, ""));
        submission.put("registrantid", anonymous || user == null ? "" : user.get("id"));
        data.computeIfAbsent("formsubmissions", t -> new ArrayList<>()).add(submission);
        return Map.of("status", "1");
    }

    /** Makes the meeting a session of the event, with a program row for its owner and each invitee (attendee ids). */
    private synchronized Object sendMeeting(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        String eventId = params.get("eventid");
        List<Map<String, String>> invitees = new ArrayList<>();
        for (String attendeeId : params.getOrDefault("invitees", "").split(",")) {
            Map<String, String> attendee = row("attendees", "id", attendeeId);
            if (attendee == null || !eventId.equals(attendee.get("eventid"))) return Map.of("status", "400", "error", "Unknown invitee " + attendeeId);
            invitees.add(attendee);
        }
        String sessionId = "meeting-" + (data.get("sessions").size() + 1);
        data.get("sessions").add(new HashMap<>(Map.of("id", sessionId, "eventid", eventId, "name", params.get("title"), "message",
                params.getOrDefault("message", ""), "location", params.get("location"), "startdate", params.get("startdate"),
                "enddate", params.get("enddate"), "meeting", "1")));
        Map<String, String> owner = row("attendees", "registrantid", user.get("id"));
        addToProgram(eventId, user.get("id"), owner == null ? null : owner.get("id"), sessionId, "owner", "accepted");
        for (Map<String, String> invitee : invitees) addToProgram(eventId, invitee.get("registrantid"), invitee.get("id"), sessionId, "invitee", "pending");
        return Map.of("status", "200", "data", Map.of("sessionid", sessionId));
    }

    private void addToProgram(String eventId, String registrantId, String attendeeId, String sessionId, String role, String status) {
        Map<String, String> row = new HashMap<>(Map.of("id", "pp-" + sessionId + "-" + role + "-" + attendeeId, "eventid", eventId,
                "registrantid", registrantId, "sessionid", sessionId, "meetingrole", role, "meetingstatus", status));
        if (attendeeId != null) row.put("attendeeid", attendeeId);
        data.get("persprog").add(row);
    }

    /** The signed-in user declines the meeting, with a comment. */
    private synchronized Object declineMeeting(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        for (Map<String, String> row : rows("persprog", "sessionid", params.get("sessionid"))) {
            if (user.get("id").equals(row.get("registrantid"))) {
                row.put("meetingstatus", "declined");
                row.put("comment", params.getOrDefault("comment", ""));
                return Map.of("status", "200");
            }
        }
        return Map.of("status", "404", "error", "You are not invited to this meeting.");
    }

    /** The event's sessions, meetings among them, and the signed-in user's program rows. */
    private Object agenda(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        String eventId = params.get("eventid");
        return Map.of("status", "200", "data", Map.of("sessions", rows("sessions", "eventid", eventId), "persprog", mine("persprog", eventId, user)));
    }

    /** A registrant's public details, for the leaderboard. */
    private Object leaderboardUser(Map<String, String> params) {
        Map<String, String> registrant = row("registrants", "id", params.get("id"));
        if (registrant == null) return Map.of("status", "404");
        Map<String, String> shown = new HashMap<>();
        for (String column : new String[]{"id", "firstname", "name", "function", "company", "country", "imageurl"}) {
            if (registrant.get(column) != null) shown.put(column, registrant.get(column));
        }
        return Map.of("status", "200", "data", shown);
    }

    /** Keeps the signed-in user's report of an item (its type and id) with the reason. */
    private synchronized Object report(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        data.computeIfAbsent("reports", t -> new ArrayList<>()).add(new HashMap<>(Map.of("type", params.get("type"), "id", params.get("id"),
                "reason", params.getOrDefault("reason", ""), "reporterid", user.get("id"))));
        return Map.of("status", "200");
    }

    /** The registrant's rows of the table for the event, and in the program those of the others in the registrant's meetings. */
    private List<Map<String, String>> mine(String table, String eventId, Map<String, String> registrant) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : rows(table, "registrantid", registrant.get("id"))) if (eventId.equals(row.get("eventid"))) rows.add(row);
        for (Map<String, String> row : new ArrayList<>(rows)) {
            if (row.get("meetingrole") == null) continue;
            for (Map<String, String> other : rows(table, "sessionid", row.get("sessionid"))) if (!rows.contains(other)) rows.add(other);
        }
        return rows;
    }

    /** Takes the item (type session, exhibitor, catalog) out of the user's program. */
    private synchronized Object removeFromProgram(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        String column = ("exhibitor".equals(params.get("type")) ? "bravano" : params.get("type")) + "id";
        data.get("persprog").removeIf(row -> user.get("id").equals(row.get("registrantid")) && params.get("eventid").equals(row.get("eventid"))
                && params.get("id").equals(row.get(column)));
        return Map.of("status", "200");
    }

    /** Keeps the user's changed favourite (a personal row). */
    private synchronized Object syncPersonal(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("status", "401");
        Map<String, String> row = row("personal", "id", params.get("id"));
        if (row == null) data.get("personal").add(row = new HashMap<>());
        for (String column : new String[]{"id", "eventid", "type", "tableid", "table_value", "deleted", "extra"}) row.put(column, params.get(column));
        row.put("registrantid", user.get("id"));
        return Map.of("status", "200");
    }

    private boolean joined(String conversationId, String registrantId) {
        for (Map<String, String> participant : rows("conversationparticipant", "conversationid", conversationId)) {
            if (participant.get("registrantid").equals(registrantId) && "joined".equals(participant.get("status"))) return true;
        }
        return false;
    }

    /**
     * The conversations as the registrant sees them, with their participants (and their registrant
     * rows) and messages: a one-on-one names the other registrant, the last message and the count
     * of messages the registrant has not read are worked out, and each message is read or not for them.
     */
    private Map<String, Object> chat(List<Map<String, String>> conversations, String userId) {
        List<Map<String, String>> views = new ArrayList<>(), participants = new ArrayList<>(), messages = new ArrayList<>(), registrants = new ArrayList<>();
        for (Map<String, String> conversation : conversations) {
            Map<String, String> view = new LinkedHashMap<>(conversation);
            view.remove("oneonone");
            for (Map<String, String> participant : rows("conversationparticipant", "conversationid", conversation.get("id"))) {
                participants.add(participant);
                Map<String, String> registrant = row("registrants", "id", participant.get("registrantid"));
                Map<String, String> local = new LinkedHashMap<>();
                for (String field : new String[]{"id", "eventid", "firstname", "name", "imageurl", "company", "external_id", "scancode"}) local.put(field, registrant.get(field));
                registrants.add(local);
                if ("1".equals(conversation.get("oneonone")) && !participant.get("registrantid").equals(userId)) {
                    view.put("one_on_one_registrant_id", participant.get("registrantid"));
                }
            }
            int unread = 0;
            Map<String, String> last = null;
            for (Map<String, String> message : rows("conversationmessage", "conversationid", conversation.get("id"))) {
                Map<String, String> copy = new LinkedHashMap<>(message);
                boolean read = message.get("senderid").equals(userId) || List.of(message.getOrDefault("readby", "").split(",")).contains(userId);
                copy.remove("readby");
                copy.put("read", read ? "1" : "0");
                messages.add(copy);
                if (!read) unread++;
                if (last == null || Long.parseLong(message.get("timestamp")) > Long.parseLong(last.get("timestamp"))) last = message;
            }
            view.put("unreadcount", String.valueOf(unread));
            if (last != null) {
                Map<String, String> author = row("registrants", "id", last.get("senderid"));
                view.put("lastmessage", last.get("messagebody"));
                view.put("lastmessageauthor", author == null ? null : author.get("firstname") + " " + author.get("name"));
                view.put("lastmessagedate", last.get("timestamp"));
            }
            views.add(view);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("conversation", views);
        data.put("conversationparticipant", participants);
        data.put("conversationmessage", messages);
        data.put("registrant", registrants);
        return data;
    }

    /** The event's conversations the user has joined, and its public ones. */
    private Object conversations(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("error", "login_error_unknown_user");
        List<Map<String, String>> visible = new ArrayList<>();
        for (Map<String, String> conversation : rows("conversation", "eventid", params.get("eventid"))) {
            if ("1".equals(conversation.get("public")) || joined(conversation.get("id"), user.get("id"))) visible.add(conversation);
        }
        return Map.of("data", chat(visible, user.get("id")));
    }

    /** The user's one-on-one with the one registrant named, or a new conversation with all of them. */
    private Object createConversation(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("error", "login_error_unknown_user");
        List<String> ids = new ArrayList<>(List.of(params.getOrDefault("registrantids", "").split(",")));
        ids.remove(user.get("id"));
        ids.removeIf(id -> row("registrants", "id", id) == null);
        if (ids.isEmpty()) return Map.of("error", "inbox_error_no_results");
        if (ids.size() == 1) {
            for (Map<String, String> conversation : rows("conversation", "eventid", params.get("eventid"))) {
                if ("1".equals(conversation.get("oneonone")) && joined(conversation.get("id"), user.get("id")) && joined(conversation.get("id"), ids.get(0))) {
                    return Map.of("data", chat(List.of(conversation), user.get("id")));
                }
            }
        }
        String id = String.valueOf(1000 + data.get("conversation").size());
        Map<String, String> conversation = new LinkedHashMap<>();
        conversation.put("id", id);
        conversation.put("eventid", params.get("eventid"));
        conversation.put("public", "0");
        conversation.put("allowreply", "1");
        conversation.put("fromorganizer", "0");
        conversation.put("oneonone", ids.size() == 1 ? "1" : "0");
        conversation.put("pubnubchannelid", "conversation-" + id);
        ids.add(0, user.get("id"));
        if (ids.size() > 2) {
            List<String> names = new ArrayList<>();
            for (String registrantId : ids) names.add(row("registrants", "id", registrantId).get("firstname"));
            conversation.put("name", String.join(", ", names));
        }
        data.get("conversation").add(conversation);
        for (String registrantId : ids) {
            data.get("conversationparticipant").add(new LinkedHashMap<>(Map.of("conversationid", id, "registrantid", registrantId, "status", "joined")));
        }
        return Map.of("data", chat(List.of(conversation), user.get("id")));
    }

    /** Keeps the user's message in a conversation they have joined, stamped with the server's time. */
    private Object sendMessage(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        Map<String, String> conversation = row("conversation", "id", params.get("id"));
        if (user == null || conversation == null || !joined(conversation.get("id"), user.get("id")) || "0".equals(conversation.get("allowreply"))) {
            return Map.of("error", "general_alert_message_something_wrong");
        }
        long timestamp = System.currentTimeMillis() / 1000;
        for (Map<String, String> message : rows("conversationmessage", "conversationid", conversation.get("id"))) {
            timestamp = Math.max(timestamp, Long.parseLong(message.get("timestamp")) + 1);
        }
        Map<String, String> message = new LinkedHashMap<>();
        message.put("conversationid", conversation.get("id"));
        message.put("senderid", user.get("id"));
        message.put("timestamp", String.valueOf(timestamp));
        message.put("eventid", conversation.get("eventid"));
        message.put("isnotification", "0");
        message.put("name", user.get("firstname") + " " + user.get("name"));
        for (String field : new String[]{"messagebody", "imageurl", "messagepayload"}) {
            if (params.containsKey(field)) message.put(field, params.get(field));
        }
        message.put("readby", user.get("id"));
        data.get("conversationmessage").add(message);
        return Map.of("data", chat(List.of(conversation), user.get("id")));
    }

    /** Marks the conversation's messages read by the user. */
    private Object readConversation(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("error", "login_error_unknown_user");
        for (Map<String, String> message : rows("conversationmessage", "conversationid", params.get("id"))) {
            if (!List.of(message.getOrDefault("readby", "").split(",")).contains(user.get("id"))) {
                message.put("readby", message.getOrDefault("readby", "") + "," + user.get("id"));
            }
        }
        return Map.of("status", "200", "data", Map.of("id", params.get("id")));
    }

    /** The user leaves the conversation: no longer a participant, it is no longer theirs. */
    private Object leaveConversation(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null || !joined(params.get("id"), user.get("id"))) return Map.of("error", "general_alert_message_something_wrong");
        for (Map<String, String> participant : rows("conversationparticipant", "conversationid", params.get("id"))) {
            if (participant.get("registrantid").equals(user.get("id"))) participant.put("status", "left");
        }
        return Map.of("status", "200", "data", Map.of("id", params.get("id")));
    }

    /** The event's other registrants whose name holds the query, for a chat. */
    private Object searchChat(Map<String, String> params) {
        Map<String, String> user = signedIn(params);
        if (user == null) return Map.of("error", "login_error_unknown_user");
        String query = params.getOrDefault("q", "").toLowerCase();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> registrant : rows("registrants", "eventid", params.get("eventid"))) {
            String name = registrant.get("firstname") + " " + registrant.get("name");
            if (registrant.get("id").equals(user.get("id")) || !name.toLowerCase().contains(query)) continue;
            Map<String, String> row = new LinkedHashMap<>();
            for (String field : new String[]{"id", "eventid", "firstname", "name", "imageurl"}) row.put(field, registrant.get(field));
            row.put("visibleinchat", registrant.getOrDefault("visibleinchat", "1"));
            row.put("isdeleted", "0");
            found.add(row);
        }
        return Map.of("data", Map.of("tmp_registrant", found));
    }

    /** Keeps the check-ins a device sends (by id) and answers with all of the event's. */
    private Object syncCheckins(Map<String, String> params) {
        List<Map<String, String>> sent = gson.fromJson(params.getOrDefault("checkins", "[]"), new TypeToken<List<Map<String, String>>>() {}.getType());
        for (Map<String, String> checkin : sent) {
            Map<String, String> kept = row("checkins", "id", checkin.get("id"));
            if (kept != null) kept.putAll(checkin);
            else data.get("checkins").add(new LinkedHashMap<>(checkin));
        }
        return Map.of("status", "200", "data", Map.of("checkins", rows("checkins", "eventid", params.get("eventid"))));
    }

    /**
     * Checks the registrant of the scan code in or out of the parent (the event or a session): an
     * unknown code, a restricted session the registrant may not enter, and checking in (out) who is
     * in (out) already are refused with their result.
     */
    private Object checkIn(Map<String, String> params) {
        Map<String, String> registrant = null;
        for (Map<String, String> row : rows("registrant", "eventid", params.get("eventid"))) {
            if (row.get("scancode") != null && row.get("scancode").equals(params.get("scancode"))) registrant = row;
        }
        if (registrant == null) return Map.of("result", "RESULT_INVALID_REGISTRANT", "error", "Invalid registrant");
        boolean checkIn = "checkin".equals(params.get("action"));
        if ("session".equals(params.get("parenttype"))) {
            Map<String, String> session = row("sessions", "id", params.get("parentid"));
            boolean allowed = session == null || !"1".equals(session.get("restricted"));
            for (Map<String, String> access : rows("sessionaccess", "sessionid", params.get("parentid"))) {
                if (access.get("registrantid").equals(registrant.get("id"))) allowed = true;
            }
            if (!allowed) return Map.of("result", "RESULT_ACCESS_DENIED", "error", "Permission denied! Session is restricted for this registrant.");
        }
        Map<String, String> latest = null;
        for (Map<String, String> checkin : rows("checkins", "attendeeid", registrant.get("id"))) {
            if (!"1".equals(checkin.get("deleted")) && checkin.get("parenttype").equals(params.get("parenttype")) && checkin.get("parentid").equals(params.get("parentid"))
                    && (latest == null || Long.parseLong(checkin.get("time")) > Long.parseLong(latest.get("time")))) latest = checkin;
        }
        boolean in = latest != null && "checkin".equals(latest.get("action"));
        if (in == checkIn) return Map.of("result", checkIn ? "RESULT_ALREADY_CHECK_IN" : "RESULT_ALREADY_CHECK_OUT");
        Map<String, String> checkin = new LinkedHashMap<>();
        checkin.put("id", "s" + (data.get("checkins").size() + 1));
        checkin.put("eventid", params.get("eventid"));
        checkin.put("attendeeid", registrant.get("id"));
        checkin.put("parenttype", params.get("parenttype"));
        checkin.put("parentid", params.get("parentid"));
        checkin.put("time", String.valueOf(System.currentTimeMillis()));
        checkin.put("action", checkIn ? "checkin" : "checkout");
        checkin.put("deleted", "0");
        data.get("checkins").add(checkin);
        return Map.of("result", checkIn ? "RESULT_CHECK_IN_SUCCESS" : "RESULT_CHECK_OUT_SUCCESS", "checkin", checkin);
    }

    /** The event's registrants whose name or company holds the query, with their scan codes. */
    private Object checkinSearch(Map<String, String> params) {
        String query = params.getOrDefault("q", "").toLowerCase();
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> registrant : rows("registrant", "eventid", params.get("eventid"))) {
            String text = (registrant.get("firstname") + " " + registrant.get("name") + " " + registrant.get("company")).toLowerCase();
            if (text.contains(query)) found.add(registrant);
        }
        return Map.of("data", Map.of("tmp_registrant", found));
    }

    /** For each parent of the event's check-ins: the attendees checked in, in now and checked out (by their latest action). */
    private Object checkinCounts(Map<String, String> params) {
        Map<String, Map<String, String>> latest = new LinkedHashMap<>();
        for (Map<String, String> checkin : rows("checkins", "eventid", params.get("eventid"))) {
            if ("1".equals(checkin.get("deleted"))) continue;
            String key = checkin.get("parenttype") + "/" + checkin.get("parentid") + "/" + checkin.get("attendeeid");
            if (!latest.containsKey(key) || Long.parseLong(checkin.get("time")) > Long.parseLong(latest.get(key).get("time"))) latest.put(key, checkin);
        }
        Map<String, Map<String, String>> counts = new LinkedHashMap<>();
        for (Map<String, String> checkin : latest.values()) {
            Map<String, String> count = counts.computeIfAbsent(checkin.get("parenttype") + "/" + checkin.get("parentid"), k -> new LinkedHashMap<>(Map.of(
                    "eventid", params.get("eventid"), "parenttype", checkin.get("parenttype"), "parentid", checkin.get("parentid"),
                    "total", "0", "checkedin", "0", "checkedout", "0")));
            String state = "checkin".equals(checkin.get("action")) ? "checkedin" : "checkedout";
            count.put("total", String.valueOf(Integer.parseInt(count.get("total")) + 1));
            count.put(state, String.valueOf(Integer.parseInt(count.get(state)) + 1));
        }
        return Map.of("status", 200, "data", new ArrayList<>(counts.values()));
    }

    /** Keeps an uploaded picture, served under /images/. */
    private Object uploadImage(Map<String, String> params) {
        if (signedIn(params) == null || !params.containsKey("image")) return Map.of("error", "general_alert_message_something_wrong");
        String name = "upload-" + (uploads.size() + 1) + ".jpg";
        uploads.put(name, java.util.Base64.getDecoder().decode(params.get("image")));
        return Map.of("data", Map.of("url", url().replace("/api/", "/images/") + name));
    }

    private Object markRead(Map<String, String> params) {
        for (Map<String, String> message : data.get("conversationmessage")) {
            if (message.get("conversationid").equals(params.get("conversationid")) && message.get("senderid").equals(params.get("senderid"))
                    && message.get("timestamp").equals(params.get("timestamp"))) {
                message.put("read", "1");
                return Map.of("status", "ok");
            }
        }
        return Map.of("error", "message_error_unknown");
    }

    private Object login(Map<String, String> params) {
        Map<String, String> registrant = registrant(params);
        if (registrant == null) return Map.of("error", "login_error_unknown_user");
        if (!params.getOrDefault("password", "").equals(registrant.get("password"))) {
            return Map.of("error", "login_error_wrong_password");
        }
        return Map.of("user", user(registrant));
    }

    private Object recoverPassword(Map<String, String> params) {
        Map<String, String> registrant = registrant(params);
        if (registrant == null) return Map.of("error", "login_error_unknown_user");
        registrant.put("passwordreset", "1");
        return Map.of("status", "ok");
    }

    private Object activate(Map<String, String> params) {
        Map<String, String> registrant = registrant(params);
        if (registrant == null || !params.getOrDefault("code", "").equals(registrant.get("code"))) {
            return Map.of("error", "activation_error_wrong_code");
        }
        registrant.put("activated", "1");
        if (!params.getOrDefault("password", "").isEmpty()) registrant.put("password", params.get("password"));
        return Map.of("user", user(registrant));
    }
}
