// Compass server stand-in, event side: the event directory (current/past/search, paged), event detail json with its
// database and asset-package urls, the asset zips (theme.json, theme images, icon packs), images, the version check.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class DirectoryRoutes {
    /** Events per directory page. */
    static final int PAGE_SIZE = 2;
    static final String[] BUCKETS = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};
    private static final String THEMES = "theme-assets_crowdcompass/event_themes/";
    private static final String ICON_PACKS = "theme-assets_crowdcompass/icon_packs/";
    private static final String[] ICON_PACK_ICONS = {"ic_schedule", "ic_people", "ic_map", "ic_info"};

    private final StubData data;

    DirectoryRoutes(StubData data) {
        this.data = data;
    }

    CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        if ((m = request.match("GET", "/api/client/event_directory/([^/]+)/directory")) != null) {
            return directory(request);
        } else if ((m = request.match("GET", "/client/v3/events/([^/]+)")) != null) {
            JsonObject event = visibleEvent(request, m.group(1), "preview".equals(request.query.get("preview")));
            if (event == null) {
                return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", "no event " + m.group(1)));
            }
            JsonObject json = new JsonObject();
            json.add("event", eventDetail(event, request.baseUrl));
            return CompassStubServer.Response.json(200, json);
        } else if ((m = request.match("GET", "/assets/events/([^/]+)/icon\\.png")) != null && data.event(m.group(1)) != null) {
            return png(image(color(data.event(m.group(1)).get("icon_color")), 96));
        } else if ((m = request.match("GET", "/assets/events/([^/]+)/android-(\\w+)/assets\\.zip")) != null && data.event(m.group(1)) != null) {
            return assetsZip(m.group(1), request.baseUrl);
        } else if ((m = request.match("GET", "/" + THEMES + "android-(\\w+)/([^/]+)\\.zip")) != null && data.event(m.group(2)) != null) {
            return themesZip(m.group(2), m.group(1), request.baseUrl);
        } else if ((m = request.match("GET", "/" + ICON_PACKS + "android-(\\w+)/([^/]+)\\.zip")) != null && data.event(m.group(2)) != null) {
            return iconPacksZip(m.group(1));
        } else if ((m = request.match("GET", "/theme-assets_crowdcompass/.+/android-(\\w+)/[^/]+\\.png")) != null) {
            return png(image(new Color(0x83, 0x83, 0x83), sizeFor(m.group(1))));
        } else if ((m = request.match("GET", "/supportcheck/([^/]+)")) != null) {
            JsonObject version = data.version(m.group(1));
            return version != null ? CompassStubServer.Response.json(200, version)
                    : CompassStubServer.Response.json(404, CompassStubServer.error("not_found", "unknown app " + m.group(1)));
        }
        return null;
    }

    /**
     * The directory: window=current (events not over yet, soonest first, paged by links.next) or window=past
     * (the newest page first, paged back by links.prev, each page in date order); search=Q matches names
     * (hidden=true also lists hidden events then); unpublished events only with preview=true for a logged-in user.
     */
    private CompassStubServer.Response directory(CompassStubServer.Request request) {
        Map<String, String> query = request.query;
        boolean past = "past".equals(query.get("window"));
        String search = query.get("search");
        boolean searching = search != null && !search.isEmpty();
        boolean hidden = searching && "true".equals(query.get("hidden"));
        boolean preview = "true".equals(query.get("preview")) && data.accessGrant(request.header("Access-Token")) != null;
        String today = LocalDate.now(ZoneOffset.UTC).toString();

        List<JsonObject> events = new ArrayList<>();
        for (JsonObject event : data.events()) {
            boolean isPast = string(event, "end_date").compareTo(today) < 0;
            if (isPast != past
                    || (event.get("is_hidden").getAsBoolean() && !hidden)
                    || (!event.get("published").getAsBoolean() && !preview)
                    || (searching && !string(event, "name").toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)))) {
                continue;
            }
            events.add(event);
        }
        Comparator<JsonObject> byStart = Comparator.comparing(event -> string(event, "start_date"));
        events.sort(past ? byStart.reversed() : byStart);

        int page = query.containsKey("page") ? Math.max(1, Integer.parseInt(query.get("page"))) : 1;
        int from = Math.min(events.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(events.size(), from + PAGE_SIZE);
        List<JsonObject> pageEvents = new ArrayList<>(events.subList(from, to));
        if (past) {
            Collections.reverse(pageEvents);   // a page of the past lists its events in date order, as the app reads it
        }
        JsonArray items = new JsonArray();
        for (JsonObject event : pageEvents) {
            items.add(directoryItem(event, request.baseUrl));
        }
        JsonElement further = to < events.size() ? new JsonPrimitive(request.urlWith("page", String.valueOf(page + 1))) : JsonNull.INSTANCE;
        JsonElement back = page > 1 ? new JsonPrimitive(request.urlWith("page", String.valueOf(page - 1))) : JsonNull.INSTANCE;
        JsonObject links = new JsonObject();
        links.add("next", past ? back : further);
        links.add("prev", past ? further : back);
        JsonObject json = new JsonObject();
        json.add("events", items);
        json.add("links", links);
        return CompassStubServer.Response.json(200, json);
    }

    private JsonObject visibleEvent(CompassStubServer.Request request, String oid, boolean preview) {
        JsonObject event = data.event(oid);
        if (event != null && !event.get("published").getAsBoolean()
                && !(preview && data.accessGrant(request.header("Access-Token")) != null)) {
            return null;
        }
        return event;
    }

    private static JsonObject directoryItem(JsonObject event, String baseUrl) {
        JsonObject item = StubData.withBase(event, baseUrl);
        String oid = string(event, "oid");
        item.addProperty("type", event.get("is_hidden").getAsBoolean() ? "hidden" : "public");
        item.addProperty("icon_url", baseUrl + "/assets/events/" + oid + "/icon.png");
        item.addProperty("sync_url", baseUrl + "/client/v3/events/" + oid);
        return item;
    }

    private static JsonObject eventDetail(JsonObject event, String baseUrl) {
        JsonObject detail = directoryItem(event, baseUrl);
        String oid = string(event, "oid");
        detail.addProperty("database_url", baseUrl + "/assets/events/" + oid + "/database.zip");
        detail.addProperty("sync_url", baseUrl + "/e/" + oid + "/sync/:time");   // the down sync (SyncRoutes)
        JsonObject packages = new JsonObject();
        for (String bucket : BUCKETS) {
            JsonObject assets = new JsonObject();
            assets.addProperty("url", baseUrl + "/assets/events/" + oid + "/android-" + bucket + "/assets.zip");
            assets.addProperty("all_event_themes_graphics_url", baseUrl + "/" + THEMES + "android-" + bucket + "/" + oid + ".zip");
            assets.addProperty("all_icon_packs_graphics_url", baseUrl + "/" + ICON_PACKS + "android-" + bucket + "/" + oid + ".zip");
            packages.add("android-" + bucket, assets);
        }
        detail.add("asset_packages", packages);
        return detail;
    }

    /** theme.json at the root, and the event icon. */
    private CompassStubServer.Response assetsZip(String oid, String baseUrl) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            add(zip, "theme.json", data.theme(oid, baseUrl).toString().getBytes(StandardCharsets.UTF_8));
            add(zip, "icon.png", pngBytes(image(color(data.event(oid).get("icon_color")), 96)));
        }
        return new CompassStubServer.Response(200, "application/zip", bytes.toByteArray());
    }

    /** The theme's images, at their paths below the themes folder, for the bucket. */
    private CompassStubServer.Response themesZip(String oid, String bucket, String baseUrl) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JsonObject images = data.theme(oid, baseUrl).getAsJsonObject("theme").getAsJsonObject("images");
            for (Map.Entry<String, JsonElement> image : images.entrySet()) {
                String path = string(image.getValue().getAsJsonObject(), "path");
                if (path.startsWith(THEMES)) {
                    add(zip, path.substring(THEMES.length()).replace(":size", "android-" + bucket),
                            pngBytes(image(new Color(0x83, 0x83, 0x83), sizeFor(bucket))));
                }
            }
        }
        return new CompassStubServer.Response(200, "application/zip", bytes.toByteArray());
    }

    /** The default icon pack (neutral gray, tintable icons) for the bucket. */
    private CompassStubServer.Response iconPacksZip(String bucket) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String icon : ICON_PACK_ICONS) {
                add(zip, "default/android-" + bucket + "/" + icon + ".png", pngBytes(image(new Color(0x83, 0x83, 0x83), sizeFor(bucket))));
            }
        }
        return new CompassStubServer.Response(200, "application/zip", bytes.toByteArray());
    }

    private static void add(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static int sizeFor(String bucket) {
        switch (bucket) {
            case "ldpi": return 36;
            case "hdpi": return 72;
            case "xhdpi": return 96;
            case "xxhdpi": return 144;
            default: return 48;
        }
    }

    /** A square of the color with a lighter disc in it. */
    private static BufferedImage image(Color color, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, size, size);
        graphics.setColor(color.brighter());
        graphics.fillOval(size / 4, size / 4, size / 2, size / 2);
        graphics.dispose();
        return image;
    }

    private static CompassStubServer.Response png(BufferedImage image) throws IOException {
        return new CompassStubServer.Response(200, "image/png", pngBytes(image));
    }

    private static byte[] pngBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    private static Color color(JsonElement hex) {
        return hex == null ? Color.GRAY : Color.decode(hex.getAsString());
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
