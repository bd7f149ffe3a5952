package com.garrovo.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /api/play, /api/resolve and /api/subtitles/search. How an item plays comes from playback.json
 * (looked up by item id, then by series id): by default one source answering a direct url to the
 * stand-in's own stream; "sources" lists several that /api/resolve picks from; a source with
 * "alternates" first asks for a choice; "page" answers a web page; "parts" splits a film.
 */
final class Playback {
    private static final String SOURCE_HOST = "https://kaynak.example.com/";

    private final Data data;
    /** resolverToken -> the pending choice: content id, season, episode, source title. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    Playback(Data data) { this.data = data; }

    /** What is being played: the content, its stream name and its rule from playback.json. */
    private static final class Target {
        String id, season = "", episode = "", media, provider, category;
        boolean turkish;
        JsonObject rule = new JsonObject();
    }

    /**
     * Finds the content for an id plus optional season and episode: a catalog item (a series card
     * needs a season and episode, taken from the card when the request has none) or an episode id.
     */
    private Target target(String id, String season, String episode) {
        if (id == null || id.isEmpty()) throw new StubServer.HttpError(400, "İçerik kimliği eksik");
        JsonObject item = data.item(id);
        Target t = new Target();
        t.id = id;
        if (item != null) {
            t.provider = Data.str(item, "provider");
            t.category = Data.str(item, "category");
            t.turkish = t.provider.equals("broadcaster") || t.category.equals("Canlı TV") || Data.str(item, "collection").equals("Yerli Diziler");
        }
        if (data.seriesId(id) != null && (item == null || t.category.equals("Dizi"))) {
            if ((season == null || season.isEmpty()) && item != null) { season = Data.str(item, "season"); episode = Data.str(item, "episode"); }
            JsonObject e = data.episode(id, season, episode);
            if (e == null) throw new StubServer.HttpError(404, "Bu bölümün kaynağı bulunamadı");
            String sid = data.seriesId(id);
            t.season = e.get("season").getAsString();
            t.episode = e.get("episode").getAsString();
            t.media = sid + "-s" + t.season + "e" + t.episode;
            t.provider = Data.str(e, "provider");
            if (item == null) t.category = "Dizi";
            t.turkish |= t.provider.equals("broadcaster") || Data.str(data.series(sid), "audio").equals("tr");
            if (data.playback.has(sid)) t.rule = data.playback.getAsJsonObject(sid);
        } else if (item == null) {
            throw new StubServer.HttpError(404, "İçerik bulunamadı");
        } else {
            t.media = id;
        }
        if (data.playback.has(id) && !id.startsWith("_")) t.rule = data.playback.getAsJsonObject(id);
        return t;
    }

    /** The target's sources: the rule's list, or a single main source (broken when the rule says so). */
    private JsonArray sources(Target t) {
        JsonArray list = t.rule.has("sources") ? t.rule.getAsJsonArray("sources").deepCopy() : new JsonArray();
        if (list.isEmpty()) {
            JsonObject main = new JsonObject();
            main.addProperty("title", t.category.equals("Canlı TV") ? "Canlı yayın" : "Ana kaynak");
            if (t.rule.has("broken")) main.add("broken", t.rule.get("broken"));
            list.add(main);
        }
        for (int i = 0; i < list.size(); i++) list.get(i).getAsJsonObject().addProperty("url", SOURCE_HOST + t.media + "/" + (i + 1));
        return list;
    }

    /** GET /api/play/<id>: a page, a direct stream (with its source for "change source"), or sources. */
    JsonObject play(String id, Map<String, String> query) {
        Target t = target(id, query.get("season"), query.get("episode"));
        JsonObject answer;
        if (t.rule.has("page")) {
            answer = new JsonObject();
            answer.addProperty("pageUrl", t.rule.get("page").getAsString());
            answer.addProperty("sourceName", "Web sayfası");
        } else if (t.rule.has("sources")) {
            answer = new JsonObject();
        } else {
            int part = parse(query.get("part"), 0), attempt = parse(query.get("attempt"), 0);
            answer = resolved(t, sources(t).get(0).getAsJsonObject(), part, attempt);
        }
        JsonArray sources = new JsonArray();
        for (JsonElement s : sources(t)) {
            JsonObject o = new JsonObject();
            o.add("title", s.getAsJsonObject().get("title"));
            o.add("url", s.getAsJsonObject().get("url"));
            sources.add(o);
        }
        answer.add("sources", sources);
        return answer;
    }

    /**
     * POST /api/resolve: {id, auto, exclude, season, episode} takes the first source not excluded,
     * {id, url, ...} the named source, {id, resolverToken, choice} finishes a pending choice.
     */
    JsonObject resolve(JsonObject body) {
        String id = Data.str(body, "id");
        if (body.has("resolverToken")) {
            String[] pending = tokens.remove(Data.str(body, "resolverToken"));
            if (pending == null || !pending[0].equals(id)) throw new StubServer.HttpError(410, "Kaynak seçimi zaman aşımına uğradı; yeniden deneyin");
            Target t = target(pending[0], pending[1], pending[2]);
            for (JsonElement s : sources(t)) {
                JsonObject source = s.getAsJsonObject();
                if (!Data.str(source, "title").equals(pending[3])) continue;
                for (JsonElement c : source.getAsJsonArray("alternates")) {
                    if (c.getAsString().equals(Data.str(body, "choice"))) return resolved(t, source, 0, 0);
                }
            }
            throw new StubServer.HttpError(400, "Geçersiz kaynak seçimi");
        }
        Target t = target(id, Data.str(body, "season"), Data.str(body, "episode"));
        Set<String> exclude = new HashSet<>();
        if (body.has("exclude") && body.get("exclude").isJsonArray()) for (JsonElement e : body.getAsJsonArray("exclude")) exclude.add(e.getAsString());
        String url = Data.str(body, "url");
        boolean auto = body.has("auto") && body.get("auto").getAsBoolean();
        if (!auto && url.isEmpty()) throw new StubServer.HttpError(400, "auto, url veya resolverToken gerekli");
        for (JsonElement s : sources(t)) {
            JsonObject source = s.getAsJsonObject();
            if (auto ? exclude.contains(Data.str(source, "title")) : !Data.str(source, "url").equals(url)) continue;
            if (!source.has("alternates")) return resolved(t, source, 0, 0);
            byte[] seed = new byte[12];
            random.nextBytes(seed);
            String token = Data.hex(seed);
            if (tokens.size() > 1000) tokens.clear();
            tokens.put(token, new String[] {t.id, t.season, t.episode, Data.str(source, "title")});
            JsonArray alternates = new JsonArray();
            for (JsonElement c : source.getAsJsonArray("alternates")) {
                JsonObject o = new JsonObject();
                o.add("choice", c);
                alternates.add(o);
            }
            JsonObject answer = new JsonObject();
            answer.add("alternates", alternates);
            answer.addProperty("resolverToken", token);
            return answer;
        }
        throw new StubServer.HttpError(404, auto ? "Denenecek başka kaynak kalmadı" : "Kaynak bulunamadı");
    }

    /**
     * A resolved answer: the stand-in's own stream (or a dead one for a "broken" source): HLS for
     * live channels and "hls" items, otherwise a WebM film with the rule's "audio" languages.
     */
    private JsonObject resolved(Target t, JsonObject source, int part, int attempt) {
        int parts = t.rule.has("parts") ? t.rule.get("parts").getAsInt() : 1;
        part = Math.max(0, Math.min(part, parts - 1));
        JsonObject r = new JsonObject();
        boolean broken = source.has("broken") && source.get("broken").getAsBoolean();
        String name = t.media + (parts > 1 ? "-part" + (part + 1) : "");
        String audio = t.rule.has("audio") ? "?audio=" + String.join(",", new Gson().fromJson(t.rule.get("audio"), String[].class)) : "";
        String stream = t.category.equals("Canlı TV") ? "live/" + name + "/master.m3u8" : t.rule.has("hls") ? "hls/" + name + "/master.m3u8" : name + ".webm" + audio;
        r.addProperty("url", (broken ? "/media/gone/" : "/media/") + stream);
        r.addProperty("sourceName", Data.str(source, "title"));
        r.addProperty("audioLanguage", t.turkish ? "tr" : "en");
        r.addProperty("sourceSubtitled", false);
        if (parts > 1) {
            r.addProperty("partCount", parts);
            r.addProperty("partIndex", part);
        }
        if ("broadcaster".equals(t.provider)) r.addProperty("sourceIndex", attempt);
        if (t.rule.has("subtitle")) r.addProperty("sourceSubtitleUrl", "/subtitles/" + t.rule.get("subtitle").getAsString());
        JsonObject headers = new JsonObject();
        headers.addProperty("Referer", SOURCE_HOST);
        r.add("headers", headers);
        return r;
    }

    /** POST /api/subtitles/search: the chosen Turkish version, or a "none" answer with a message. */
    JsonObject subtitles(JsonObject body) {
        Target t = target(Data.str(body, "id"), Data.str(body, "season"), Data.str(body, "episode"));
        JsonArray versions = data.subtitles.has("versions") ? data.subtitles.getAsJsonArray("versions") : new JsonArray();
        boolean none = t.category.equals("Canlı TV") || versions.isEmpty();
        if (data.subtitles.has("none")) for (JsonElement e : data.subtitles.getAsJsonArray("none")) none |= e.getAsString().equals(t.id);
        JsonObject answer = new JsonObject();
        JsonArray choices = new JsonArray();
        if (none) {
            answer.addProperty("status", "none");
            answer.addProperty("message", "Bu içerik için Türkçe altyazı bulunamadı");
        } else {
            for (JsonElement v : versions) {
                JsonObject c = new JsonObject();
                c.add("label", v.getAsJsonObject().get("label"));
                choices.add(c);
            }
            int choice = Math.max(0, Math.min(versions.size() - 1, parse(Data.str(body, "choice"), 0)));
            JsonObject version = versions.get(choice).getAsJsonObject();
            answer.addProperty("status", "ready");
            answer.addProperty("url", "/subtitles/" + Data.str(version, "file"));
            answer.addProperty("message", "Türkçe altyazı hazır: " + Data.str(version, "label"));
        }
        answer.add("choices", choices);
        return answer;
    }

    static int parse(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception e) { return fallback; }
    }
}
