package com.garrovo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Device state, kept in memory and keyed by MAC: pending, approved (with an expiry), expired or
 * device-change. A device is bound to the key it enrolled with; requests find it by that key.
 */
final class Devices {
    static final String PENDING = "pending", APPROVED = "approved", EXPIRED = "expired", DEVICE_CHANGE = "device-change";
    private static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static final class Device {
        final String mac;
        String key = "", model = "", state = PENDING;
        long expires;
        boolean registration = true;
        final JsonArray messages = new JsonArray();

        Device(String mac) { this.mac = mac; }
    }

    private final Map<String, Device> byMac = new LinkedHashMap<>();
    private final String greeting;
    final String label;
    /** The state a MAC that is not in the data starts in. */
    String newDevices;

    /** Seeds the devices listed in devices.json; each one's support thread starts with the greeting. */
    Devices(Data data) {
        greeting = Data.str(data.support, "greeting");
        String label = Data.str(data.devices, "registrationLabel");
        this.label = label.isEmpty() ? "1 ay" : label;
        newDevices = data.devices.has("newDevices") ? Data.str(data.devices, "newDevices") : PENDING;
        long now = System.currentTimeMillis();
        if (data.devices.has("devices")) for (JsonElement e : data.devices.getAsJsonArray("devices")) {
            JsonObject o = e.getAsJsonObject();
            Device d = create(Data.str(o, "mac").toUpperCase());
            d.state = Data.str(o, "state");
            if (o.has("registration")) d.registration = o.get("registration").getAsBoolean();
            if (d.state.equals(APPROVED)) d.expires = o.has("days") ? now + o.get("days").getAsLong() * 86_400_000L : monthAhead();
            if (d.state.equals(EXPIRED)) d.expires = now - 86_400_000L;
        }
    }

    private Device create(String mac) {
        Device d = new Device(mac);
        if (!greeting.isEmpty()) d.messages.add(message("admin", greeting));
        byMac.put(mac, d);
        return d;
    }

    synchronized Device byKey(String key) {
        for (Device d : byMac.values()) if (d.key.equals(key)) return d;
        return null;
    }

    synchronized List<String> macs() { return new ArrayList<>(byMac.keySet()); }

    /**
     * Records an enrolment. An unknown MAC becomes a pending device; a seeded MAC takes the key. A
     * MAC that already holds a licence under another key turns into a device change, which needs
     * the support side.
     */
    synchronized Device enroll(String mac, String key, String model) {
        Device d = byMac.get(mac);
        if (d == null) {
            d = create(mac);
            d.state = newDevices;
            if (d.state.equals(APPROVED)) d.expires = monthAhead();
        }
        if (!d.key.isEmpty() && !d.key.equals(key) && (d.state.equals(APPROVED) || d.state.equals(EXPIRED))) d.state = DEVICE_CHANGE;
        // A key can belong to one device only.
        for (Device other : byMac.values()) if (other != d && other.key.equals(key)) other.key = "";
        d.key = key;
        d.model = model;
        status(d);
        return d;
    }

    /** The device's status now; an approved licence past its expiry turns into expired. */
    synchronized String status(Device d) {
        if (d.state.equals(APPROVED) && d.expires <= System.currentTimeMillis()) d.state = EXPIRED;
        return d.state;
    }

    synchronized boolean approved(Device d) { return d != null && status(d).equals(APPROVED); }

    /** Sets a device's state, creating it when the MAC is new. expires is used for approved only. */
    synchronized void set(String mac, String state, long expires) {
        Device d = byMac.get(mac.toUpperCase());
        if (d == null) d = create(mac.toUpperCase());
        d.state = state;
        if (state.equals(APPROVED)) d.expires = expires;
        if (state.equals(EXPIRED)) d.expires = System.currentTimeMillis() - 1;
        if (state.equals(PENDING)) {
            d.expires = 0;
            d.registration = true;
        }
    }

    /** The licence a registration grants: one month from now. */
    static long monthAhead() { return ZonedDateTime.now(Data.ZONE).plusMonths(1).toInstant().toEpochMilli(); }

    synchronized JsonArray messages(Device d) { return d.messages.deepCopy(); }

    synchronized void addMessage(Device d, String author, String text) { d.messages.add(message(author, text)); }

    /** The support side answers the thread of the device with the MAC. */
    synchronized void reply(String mac, String text) { addMessage(byMac.get(mac.toUpperCase()), "admin", text); }

    private static JsonObject message(String author, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("author", author);
        m.addProperty("text", text);
        m.addProperty("created", CREATED.format(Instant.now().truncatedTo(ChronoUnit.SECONDS).atZone(java.time.ZoneOffset.UTC)));
        return m;
    }
}
