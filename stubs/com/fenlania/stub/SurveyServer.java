/*
 * Stand-in for the SDK's survey server (https://www.sdk-host.example/supply_api/...), which cannot
 * be had here: a small working replacement on 127.0.0.1 that keeps its state in memory.
 *
 * It serves the API both stacks of the SDK call (payloads and answers encrypted as the SDK does),
 * and the survey side that the survey wall's WebView visits: the offer's pre_entry page, the
 * survey itself (on the host name "localhost", outside the survey server), the status_cb page
 * that records a complete, and the abandon page.
 *
 * Run: SurveyServer <port, 0 for a free one> <api token> <versions, current first, comma separated>
 *      <offer as identifier:vc_reward:currency_name:payout_type>...
 */
package com.fenlania.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SurveyServer {

    private static final char[] CRYPT_PASSWORD = "YOUR_CRYPT_PASSWORD".toCharArray();

    private static final int CRYPT_INIT = 10000;

    /** The endpoints of the API called, in order, accepted or not. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** The events the SDK has sent, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String host;
    private final String surveyHost;
    private final String apiToken;
    private final List<String> versions;
    private final List<String[]> offers = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, Entry> entries = new HashMap<>();
    private int appSessions;
    private int appImpressions;

    private static class Player {
        final int id;
        final String deviceIdentifier;
        final String userIdentifier;
        final Set<String> doneOffers = new HashSet<>();
        final List<JSONObject> rewards = new ArrayList<>();
        final List<JSONObject> delivered = new ArrayList<>();

        Player(int id, String deviceIdentifier, String userIdentifier) {
            this.id = id;
            this.deviceIdentifier = deviceIdentifier;
            this.userIdentifier = userIdentifier;
        }
    }

    /** A survey entered by a player through an offer's pre_entry page. */
    private static class Entry {
        final Player player;
        final String[] offer;
        final List<String> surveyUrls = new ArrayList<>();

        Entry(Player player, String[] offer) {
            this.player = player;
            this.offer = offer;
        }
    }

    public SurveyServer(int port, String apiToken, String versions, String... offers) throws IOException {
        this.apiToken = apiToken;
        this.versions = Arrays.asList(versions.split(","));
        for (String offer : offers) {
            this.offers.add(offer.split(":"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    SurveyServer.this.handle(exchange);
                } catch (Exception e) {
                    send(exchange, 500, error(e.toString()));
                }
            }
        });
        InetSocketAddress address = server.getAddress();
        host = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
        surveyHost = "http://localhost:" + address.getPort();
        server.start();
    }

    /** The address the SDK reaches the server at, e.g. http://127.0.0.1:8080. */
    public String getHost() {
        return host;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/supply_api/")) {
            api(exchange, path.substring("/supply_api/".length()), query);
            return;
        }
        String cp = query.get("cp_identifier");
        Entry entry = entries.get(cp);
        if (path.equals("/pre_entry")) {
            preEntry(exchange, query);
        } else if (entry == null || entry.player.doneOffers.contains(entry.offer[0])) {
            page(exchange, 404, "This survey is not open.");
        } else if (path.equals("/survey")) {
            page(exchange, 200, "<a href=\"" + host + "/status_cb?cp_identifier=" + cp + "\">Finish the survey</a>");
        } else if (path.equals("/status_cb")) {
            entry.player.doneOffers.add(entry.offer[0]);
            entry.player.rewards.add(new JSONObject()
                    .put("cp_identifier", cp)
                    .put("vc_reward", Integer.parseInt(entry.offer[1]))
                    .put("currency_name", entry.offer[2])
                    .put("payout_type", Integer.parseInt(entry.offer[3])));
            page(exchange, 200, "Survey complete: " + entry.offer[1] + " " + entry.offer[2]);
        } else if (path.equals("/abandon")) {
            entry.player.doneOffers.add(entry.offer[0]);
            page(exchange, 200, "Survey abandoned.");
        } else {
            page(exchange, 404, "Not found.");
        }
    }

    private void preEntry(HttpExchange exchange, Map<String, String> query) throws IOException {
        Player player = playerById(Integer.parseInt(query.get("player")));
        String[] offer = null;
        for (String[] o : offers) {
            if (o[0].equals(query.get("offer"))) {
                offer = o;
            }
        }
        if (player == null || offer == null || player.doneOffers.contains(offer[0])) {
            page(exchange, 404, "This offer is not available.");
            return;
        }
        String cp = "cp" + (entries.size() + 1);
        entries.put(cp, new Entry(player, offer));
        String entryUrl = surveyHost + "/survey?cp_identifier=" + cp;
        exchange.getResponseHeaders().set("Location", host + "/sdk_pre_entry?cp_identifier=" + cp
                + "&entry_url=" + URLEncoder.encode(entryUrl, "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void api(HttpExchange exchange, String endpoint, Map<String, String> query) throws Exception {
        calls.add(endpoint);
        JSONObject payload = decrypt(query.get("payload"));
        if (payload == null || !apiToken.equals(payload.optString("api_token"))) {
            send(exchange, 401, error("Missing or unknown api token"));
            return;
        }
        Player player = playerById(payload.optInt("device_player_id"));
        if (player == null && Arrays.asList("app_sessions", "app_impressions", "campaign_completes", "redeemed_rewards").contains(endpoint)) {
            send(exchange, 404, error("Unknown player"));
            return;
        }
        Object answer;
        switch (endpoint) {
            case "versions":
                String version = payload.optString("version");
                answer = new JSONObject().put("status", version.equals(versions.get(0)) ? 0 : versions.contains(version) ? 1 : 2);
                break;
            case "device_players":
                answer = playerJson(findOrCreatePlayer(payload.optString("device_identifier"), payload.optString("user_identifier", null)));
                break;
            case "app_sessions":
                answer = new JSONObject().put("id", ++appSessions);
                break;
            case "app_impressions":
                answer = new JSONObject().put("id", ++appImpressions);
                break;
            case "campaign_completes":
                player.delivered.addAll(player.rewards);
                player.rewards.clear();
                answer = player.delivered.isEmpty() ? "0" : new JSONArray(player.delivered);
                break;
            case "redeemed_rewards":
                answer = new JSONObject().put("redeemed", player.delivered.size());
                player.delivered.clear();
                break;
            case "campaign_survey_urls":
                Entry entry = entries.get(payload.optString("cp_identifier"));
                if (entry == null) {
                    send(exchange, 404, error("Unknown cp_identifier"));
                    return;
                }
                entry.surveyUrls.add(payload.optString("survey_url"));
                answer = new JSONObject().put("survey_urls", entry.surveyUrls.size());
                break;
            case "events":
                JSONArray received = payload.getJSONArray("events");
                for (int i = 0; i < received.length(); i++) {
                    events.add(received.getJSONObject(i));
                }
                answer = new JSONObject().put("received", received.length());
                break;
            default:
                send(exchange, 404, error("Unknown endpoint " + endpoint));
                return;
        }
        byte[] encrypted = new AES256JNCryptor(CRYPT_INIT).encryptData(answer.toString().getBytes(StandardCharsets.UTF_8), CRYPT_PASSWORD);
        send(exchange, 200, new JSONObject().put("response_payload", Base64.getEncoder().encodeToString(encrypted)).toString());
    }

    private Player playerById(int id) {
        for (Player player : players) {
            if (player.id == id) {
                return player;
            }
        }
        return null;
    }

    private Player findOrCreatePlayer(String deviceIdentifier, String userIdentifier) {
        for (Player player : players) {
            if (player.deviceIdentifier.equals(deviceIdentifier) && String.valueOf(player.userIdentifier).equals(String.valueOf(userIdentifier))) {
                return player;
            }
        }
        Player player = new Player(players.size() + 1, deviceIdentifier, userIdentifier);
        players.add(player);
        return player;
    }

    private JSONObject playerJson(Player player) throws JSONException {
        JSONObject messages = new JSONObject()
                .put("no_offer", "There is no survey for player " + player.id + " at the moment. Please try again later.")
                .put("abandon_alert_title", "Abandon Survey")
                .put("abandon", "Once you have abandoned this survey, you won't be able to try it again. Do you want to continue?")
                .put("abandon_alert_continue", "Continue")
                .put("abandon_alert_cancel", "Cancel");
        JSONArray offerList = new JSONArray();
        JSONObject available = null;
        for (String[] offer : offers) {
            boolean hasOffer = !player.doneOffers.contains(offer[0]);
            JSONObject json = new JSONObject()
                    .put("identifier", offer[0])
                    .put("offer_url", host + "/pre_entry?offer=" + offer[0] + "&player=" + player.id)
                    .put("abandon_url", host + "/abandon?cp_identifier={CP_IDENTIFIER}")
                    .put("has_offer", hasOffer)
                    .put("message_hash", messages);
            offerList.put(json);
            if (available == null && hasOffer) {
                available = json;
            }
        }
        JSONObject shown = available != null ? available : offerList.getJSONObject(0);
        return new JSONObject()
                .put("id", player.id)
                .put("has_offer", available != null)
                .put("server_to_server", false)
                .put("offer_url", shown.getString("offer_url"))
                .put("abandon_url", shown.getString("abandon_url"))
                .put("offer_reason", available != null ? 0 : 1)
                .put("reason_comment", available != null ? "" : "All offers completed or abandoned")
                .put("message_hash", messages)
                .put("offers", offerList);
    }

    private static JSONObject decrypt(String payload) {
        try {
            byte[] json = new AES256JNCryptor(CRYPT_INIT).decryptData(Base64.getDecoder().decode(payload), CRYPT_PASSWORD);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static String error(String message) {
        return "{\"error\": " + JSONObject.quote(message) + "}";
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, status, "<html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: SurveyServer <port> <api token> <versions, current first, comma separated> <identifier:vc_reward:currency_name:payout_type>...");
            System.exit(2);
        }
        SurveyServer server = new SurveyServer(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        System.out.println("Survey server on " + server.getHost());
    }
}
