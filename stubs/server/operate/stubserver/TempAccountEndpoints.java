// Stand-in for the guest ("temp") account endpoints of the SDK's own server, which is not to be had;
// written for the tests and the example game. Answers are computed from the request and a small in-memory state.
package operate.stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The three GET endpoints of com.welvaren.tempaccount (under the module's base address):
 * <ul>
 * <li>/service/info/get_shouyou_game?gamekey → the game's client_id and client_key (every non-empty game
 * key is a game, as for the game configs of {@link StandInServer}), error 1003 for an empty key;</li>
 * <li>/service/verify/temp_key?client_id&amp;did&amp;sign → the key (sykey) of this game and device, which
 * opens the device's id files; sign must be md5(did + client_key);</li>
 * <li>/oauth2/temp_login?sydid&amp;sign&amp;client_id&amp;did... → the temp account of the device id sydid,
 * error 104 with bind_account once the device is bound to an account, 106 for a device id it does not
 * know.</li>
 * </ul>
 * Device ids are made by another program (the one that writes the id files); {@link #addDevice} plays it.
 */
public final class TempAccountEndpoints {

    private static final Map<StandInServer, TempAccountEndpoints> INSTALLED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Game {
        final String clientId, clientKey;

        Game(String clientId, String clientKey) {
            this.clientId = clientId;
            this.clientKey = clientKey;
        }
    }

    private static final class Device {
        final String suid, username;
        String boundAccount;

        Device(String suid, String username) {
            this.suid = suid;
            this.username = username;
        }
    }

    private final Map<String, Game> gamesByKey = new HashMap<>();
    private final Map<String, Game> gamesById = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private int nextSuid = 700001;

    private TempAccountEndpoints() {
    }

    /** Adds the endpoints, with a fresh state, to the server. */
    public static void install(StandInServer server) {
        TempAccountEndpoints endpoints = new TempAccountEndpoints();
        server.route("/service/info/get_shouyou_game", endpoints::game);
        server.route("/service/verify/temp_key", endpoints::tempKey);
        server.route("/oauth2/temp_login", endpoints::tempLogin);
        INSTALLED.put(server, endpoints);
    }

    /** The state installed on the server, or null. */
    public static TempAccountEndpoints of(StandInServer server) {
        return INSTALLED.get(server);
    }

    // ---- state

    /** The client_id of the game (which names the device's id files). */
    public synchronized String clientId(String gameKey) {
        return gameOf(gameKey).clientId;
    }

    /** The key temp_key hands out for the game and device. */
    public synchronized String sykey(String gameKey, String did) {
        return sykeyOf(gameOf(gameKey), did);
    }

    /** Registers a device id with a new temp account; returns its suid. */
    public synchronized String addDevice(String sydid) {
        String suid = String.valueOf(nextSuid++);
        devices.put(sydid, new Device(suid, "游客" + suid));
        return suid;
    }

    /** Binds the device's temp account to a normal account. */
    public synchronized void bindDevice(String sydid, String account) {
        Device device = devices.get(sydid);
        if (device == null) throw new IllegalArgumentException("no device " + sydid);
        device.boundAccount = account;
    }

    // ---- endpoints

    private synchronized StandInServer.Response game(StandInServer.Request r) {
        String gameKey = r.param("gamekey").trim();
        Map<String, Object> answer = new LinkedHashMap<>();
        if (gameKey.isEmpty()) {
            answer.put("error_code", 1003);
            answer.put("msg", "gamekey为空");
            return StandInServer.Response.json(answer);
        }
        Game game = gameOf(gameKey);
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("client_id", game.clientId);
        msg.put("client_key", game.clientKey);
        answer.put("error_code", 2000);
        answer.put("msg", msg);
        return StandInServer.Response.json(answer);
    }

    private synchronized StandInServer.Response tempKey(StandInServer.Request r) {
        Game game = gamesById.get(r.param("client_id"));
        String did = r.param("did");
        if (game == null || did.isEmpty()) return error(102, "缺少游戏ID或设备ID");
        if (!signed(r, game)) return error(103, "sign签名验证失败");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sykey", sykeyOf(game, did));
        return StandInServer.Response.json(answer);
    }

    private synchronized StandInServer.Response tempLogin(StandInServer.Request r) {
        Game game = gamesById.get(r.param("client_id"));
        String sydid = r.param("sydid");
        if (game == null || sydid.isEmpty() || r.param("did").isEmpty()) return error(102, "缺少游戏ID或设备ID");
        if (!signed(r, game)) return error(103, "sign签名验证失败");
        Device device = devices.get(sydid);
        if (device == null) return error(106, "sydid设备没有对应帐号");
        Map<String, Object> answer = new LinkedHashMap<>();
        if (device.boundAccount != null) {
            answer.put("error_code", 104);
            answer.put("bind_account", device.boundAccount);
        } else {
            answer.put("suid", device.suid);
            answer.put("username", device.username);
        }
        return StandInServer.Response.json(answer);
    }

    // ---- helpers

    private Game gameOf(String gameKey) {
        return gamesByKey.computeIfAbsent(gameKey, k -> {
            String clientId = String.valueOf(100000 + Math.floorMod(k.hashCode(), 900000));
            Game game = new Game(clientId, md5("client_key|" + k + "|" + clientId).substring(0, 16));
            gamesById.put(clientId, game);
            return game;
        });
    }

    private static String sykeyOf(Game game, String did) {
        return md5("sykey|" + game.clientKey + "|" + did).substring(8, 24);
    }

    private static boolean signed(StandInServer.Request r, Game game) {
        return md5(r.param("did") + game.clientKey).equalsIgnoreCase(r.param("sign"));
    }

    private static StandInServer.Response error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error_code", code);
        answer.put("error_msg", message);
        return StandInServer.Response.json(answer);
    }

    private static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", b & 0xff));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
