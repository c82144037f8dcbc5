package com.priratra.mozhao.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameServerTest {

    private GameServer server;

    @Before
    public void setUp() {
        server = GameServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject call(String method, String path, String type, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        return new JsonParser().parse(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private JsonObject post(String path, JsonObject user, String form) throws Exception {
        return call("POST", "api/" + path + auth(user), "application/x-www-form-urlencoded", form);
    }

    private JsonObject get(String path, JsonObject user, String query) throws Exception {
        return call("GET", "api/" + path + auth(user) + query, null, null);
    }

    private static String auth(JsonObject user) {
        return user == null ? "?user_id=0&token=" : "?user_id=" + user.get("user_id").getAsLong() + "&token=" + user.get("token").getAsString();
    }

    private JsonObject login(String openid) throws Exception {
        return post("qq_login", null, "openid=" + openid + "&nickname=n" + openid + "&avatar=&sex=1").getAsJsonObject("data");
    }

    /** Answers the first n questions of a page: right ones with the true choice, the rest wrong, all claiming is_true=1. */
    private JsonObject upload(String path, JsonObject user, String tag, JsonArray questions, int right, long time) throws Exception {
        JsonArray data = new JsonArray();
        for (int i = 0; i < questions.size(); i++) {
            JsonObject q = questions.get(i).getAsJsonObject(), r = new JsonObject();
            int t = q.get("true_choose").getAsInt();
            r.addProperty("question_id", q.get("id").getAsInt());
            r.addProperty("user_choose", i < right ? t : t % 4 + 1);
            r.addProperty("is_true", 1);
            r.addProperty("answer_time", time);
            data.add(r);
        }
        JsonObject body = new JsonObject();
        body.addProperty("user_id", user.get("user_id").getAsLong());
        body.addProperty("token", user.get("token").getAsString());
        if (tag != null) body.addProperty("tag_id", tag);
        body.add("data", data);
        return call("POST", "api/" + path + auth(user), "application/json; charset=utf-8", body.toString());
    }

    private JsonArray page(JsonObject user, int page, int tag) throws Exception {
        return post("question_list", user, "page=" + page + "&tag_id=" + tag).getAsJsonObject("data").getAsJsonArray("question_list");
    }

    private JsonObject play(JsonObject user, int tag, int right) throws Exception {
        return upload("result_upload", user, String.valueOf(tag), page(user, 1, tag), right, 2000).getAsJsonObject("data");
    }

    @Test
    public void scoresUploadsAgainstTheRightAnswers() throws Exception {
        JsonObject u = login("a");
        JsonObject d = play(u, 0, 3);
        assertEquals(3, d.getAsJsonObject("self_info").get("true_num").getAsInt());
        assertEquals(1, d.get("is_new").getAsInt());
        assertEquals(3, d.getAsJsonObject("rank_info").getAsJsonArray("content").size());
        d = play(u, 0, 1);
        assertEquals(0, d.get("is_new").getAsInt());
        assertEquals(3, d.getAsJsonObject("self_info").get("history_best_score").getAsInt());
        JsonObject info = post("user_info", u, "").getAsJsonObject("data");
        assertEquals(4, info.get("coin").getAsInt());
        assertEquals(3, info.getAsJsonObject("rank").get("daily_best").getAsInt());
        assertTrue(play(u, 28, 2).getAsJsonObject("rank_info").has("level"));

        JsonArray revive = post("revive_questions", u, "").getAsJsonObject("data").getAsJsonArray("question_list");
        assertEquals(8, revive.size());
        assertEquals(5, upload("revive_upload", u, null, revive, 5, 1000).getAsJsonObject("data").get("true_num").getAsInt());
    }

    @Test
    public void ranksByStoredScores() throws Exception {
        JsonObject a = login("a"), b = login("b"), c = login("c");
        play(a, 1, 2);
        play(b, 1, 5);
        play(c, 1, 3);
        JsonArray list = get("ranking_worldcup", a, "&tag_id=1&is_today=1").getAsJsonObject("data").getAsJsonArray("list");
        assertEquals(3, list.size());
        assertEquals(b.get("user_id"), list.get(0).getAsJsonObject().get("user_id"));
        assertEquals(c.get("user_id"), list.get(1).getAsJsonObject().get("user_id"));
        assertEquals(5, list.get(0).getAsJsonObject().get("best_score").getAsInt());
        JsonObject d = play(a, 1, 4);
        JsonArray over = d.getAsJsonArray("overstep_list");
        assertEquals(1, over.size());
        assertEquals(c.get("user_id"), over.get(0).getAsJsonObject().get("user_id"));
        assertEquals(b.get("user_id"), d.getAsJsonObject("list").getAsJsonObject("1").get("user_id"));
        assertEquals(1, get("ranking_friends", a, "&tag_id=1&is_today=0").getAsJsonObject("data").getAsJsonArray("list").size());
        server.clockShift = 24 * 3600 * 1000L;
        assertEquals(0, get("ranking_worldcup", a, "&tag_id=1&is_today=1").getAsJsonObject("data").getAsJsonArray("list").size());
        server.clockShift = 8 * 24 * 3600 * 1000L;
        assertEquals(0, get("ranking_worldcup", a, "&tag_id=1&is_today=0").getAsJsonObject("data").getAsJsonArray("list").size());
    }

    @Test
    public void staminaGoesDownAndComesBack() throws Exception {
        JsonObject u = login("a");
        assertEquals(5, get("life_check", u, "").getAsJsonObject("data").get("life_num").getAsInt());
        page(u, 1, 0);
        page(u, 2, 0);
        JsonObject info = post("user_info", u, "").getAsJsonObject("data");
        assertEquals(4, info.get("health_point").getAsInt());
        assertEquals(600, info.get("recover_time").getAsInt());
        for (int i = 0; i < 4; i++) page(u, 1, 0);
        assertEquals(0, get("life_info", u, "").getAsJsonObject("data").get("life_num").getAsInt());
        assertEquals(403, post("question_list", u, "page=1&tag_id=0").get("code").getAsInt());
        server.clockShift = 600 * 1000L;
        assertEquals(1, get("user_life", u, "").getAsJsonObject("data").get("life_num").getAsInt());
        server.clockShift = 10 * 600 * 1000L;
        assertEquals(5, get("user_life", u, "").getAsJsonObject("data").get("life_num").getAsInt());
    }

    @Test
    public void friendRoomsJoinAndFight() throws Exception {
        JsonObject host = login("h"), friend = login("f"), third = login("t");
        JsonObject room = post("create_room", host, "").getAsJsonObject("data");
        String code = room.get("code").getAsString(), group = room.get("groupid").getAsString();
        assertTrue(code.matches("\\d{4,}"));
        assertEquals(404, call("POST", "api/join_room?user_id=999&token=x", "application/x-www-form-urlencoded", "code=" + code).get("code").getAsInt());
        assertEquals(1001, post("join_room", friend, "code=1").get("code").getAsInt());
        assertEquals(1002, post("join_room", host, "code=" + code).get("code").getAsInt());
        assertEquals(group, post("join_room", friend, "code=" + code).getAsJsonObject("data").get("groupid").getAsString());
        assertEquals(1002, post("join_room", third, "code=" + code).get("code").getAsInt());
        JsonArray members = get("group_members", friend, "&groupid=" + group).getAsJsonObject("data").getAsJsonArray("members");
        assertEquals(2, members.size());
        assertEquals(host.get("user_id").getAsLong(), members.get(0).getAsJsonObject().getAsJsonObject("userinfo").get("id").getAsLong());

        JsonArray qh = post("friend_fighting_questions", host, "groupid=" + group + "&level=1").getAsJsonObject("data").getAsJsonArray("list");
        JsonArray qf = post("friend_fighting_questions", friend, "groupid=" + group + "&level=1").getAsJsonObject("data").getAsJsonArray("list");
        assertEquals(5, qh.size());
        assertEquals(qh, qf);
        int rh = upload("friend_fighting_submit", host, null, qh, 5, 1000).getAsJsonObject("data").get("records_id").getAsInt();
        int rf = upload("friend_fighting_submit", friend, null, qf, 2, 3000).getAsJsonObject("data").get("records_id").getAsInt();
        int id = post("submit_fight_result", host, "u_record_id=" + rh + "&v_record_id=" + rf + "&value=" + friend.get("user_id"))
                .getAsJsonObject("data").get("id").getAsInt();
        JsonObject pk = get("friend_pk_result", host, "&friend_pk_id=" + id).getAsJsonObject("data");
        assertEquals(300 * 6, pk.getAsJsonObject("houseHolder").get("total_score").getAsInt());
        assertEquals(260 * 2, pk.getAsJsonObject("friend").get("total_score").getAsInt());
        assertEquals(5, pk.getAsJsonObject("friend").getAsJsonArray("scoreList").size());

        assertEquals(200, call("DELETE", "api/dissolve_group" + auth(host), "application/x-www-form-urlencoded", "groupid=" + group).get("code").getAsInt());
        assertEquals(1001, post("join_room", third, "code=" + code).get("code").getAsInt());
        String code2 = post("create_room", host, "").getAsJsonObject("data").get("code").getAsString();
        server.clockShift = 601 * 1000L;
        assertEquals(1003, post("join_room", friend, "code=" + code2).get("code").getAsInt());
    }

    @Test
    public void relayDeliversToOthersInOrder() throws Exception {
        JsonObject host = login("h"), friend = login("f"), other = login("o");
        JsonObject room = post("create_room", host, "").getAsJsonObject("data");
        post("join_room", friend, "code=" + room.get("code").getAsString());
        String h = host.get("user_id").getAsString(), f = friend.get("user_id").getAsString(), group = "@tosee%23" + room.get("groupid").getAsString();
        assertEquals(200, call("POST", "im/login", "application/x-www-form-urlencoded", "user_id=" + h + "&usersig=" + host.get("usersig").getAsString()).get("code").getAsInt());
        assertEquals(401, call("POST", "im/login", "application/x-www-form-urlencoded", "user_id=" + h + "&usersig=bad").get("code").getAsInt());
        long first = call("POST", "im/send", "application/x-www-form-urlencoded", "user_id=" + h + "&group=" + group + "&text=one").getAsJsonObject("data").get("seq").getAsLong();
        call("POST", "im/send", "application/x-www-form-urlencoded", "user_id=" + h + "&group=" + group + "&text=two");
        JsonArray got = call("GET", "im/poll?user_id=" + f + "&after=0", null, null).getAsJsonObject("data").getAsJsonArray("list");
        assertEquals(2, got.size());
        assertEquals("one", got.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("two", got.get(1).getAsJsonObject().get("text").getAsString());
        assertEquals("@tosee#" + room.get("groupid").getAsString(), got.get(0).getAsJsonObject().get("group").getAsString());
        assertEquals(1, call("GET", "im/poll?user_id=" + f + "&after=" + first, null, null).getAsJsonObject("data").getAsJsonArray("list").size());
        assertEquals(0, call("GET", "im/poll?user_id=" + h + "&after=0", null, null).getAsJsonObject("data").getAsJsonArray("list").size());
        assertEquals(0, call("GET", "im/poll?user_id=" + other.get("user_id").getAsString() + "&after=0", null, null).getAsJsonObject("data").getAsJsonArray("list").size());
    }
}
