// Compass server stand-in, the "Me" area: the attendee's attachments (GET /client/v3/events/<event>/attendee_attachments,
// the logged-in user's items of events/<event>/attachments.json in the data folder, {"<user email>": [attachment]},
// each "content" sent as the JSON string the app keeps; ?kind= keeps the kinds starting with it) and the tile package
// of an image map (GET /assets/events/<event>/maps/<map>/tiles.zip: the map's "image" of content.json, from the event's
// folder, cut into tile_size tiles at 25, 50 and 100% as tiles<res>/<column>_<row>.png).
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class MeRoutes {
    private static final int[] RESOLUTIONS = {25, 50, 100};

    private final StubData data;

    private MeRoutes(StubData data) {
        this.data = data;
    }

    static MeRoutes of(StubData data) {
        return new MeRoutes(data);
    }

    CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        if ((m = request.match("GET", "/client/v3/events/([^/]+)/attendee_attachments")) != null && data.event(m.group(1)) != null) {
            return attachments(request, m.group(1));
        } else if ((m = request.match("GET", "/assets/events/([^/]+)/maps/([^/]+)/tiles\\.zip")) != null && data.event(m.group(1)) != null) {
            return tiles(m.group(1), m.group(2));
        }
        return null;
    }

    private CompassStubServer.Response attachments(CompassStubServer.Request request, String eventOid) throws IOException {
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "log in first"));
        }
        File file = new File(data.eventDir(eventOid), "attachments.json");
        JsonArray items = new JsonArray();
        if (file.isFile()) {
            JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement mine = all.get(grant.user.get("email").getAsString());
            String kind = request.query.get("kind");
            for (JsonElement element : mine != null ? mine.getAsJsonArray() : new JsonArray()) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                if (kind != null && !item.get("kind").getAsString().startsWith(kind)) {
                    continue;
                }
                if (item.has("content") && !item.get("content").isJsonPrimitive()) {
                    item.addProperty("content", item.get("content").toString());
                }
                items.add(item);
            }
        }
        return CompassStubServer.Response.json(200, items);
    }

    private CompassStubServer.Response tiles(String eventOid, String mapOid) throws IOException {
        JsonObject map = null;
        JsonObject content = data.content(eventOid);
        for (JsonElement element : content != null && content.has("maps") ? content.getAsJsonArray("maps") : new JsonArray()) {
            if (mapOid.equals(element.getAsJsonObject().get("oid").getAsString())) {
                map = element.getAsJsonObject();
            }
        }
        File imageFile = map != null && map.has("image") ? new File(data.eventDir(eventOid), map.get("image").getAsString()) : null;
        BufferedImage image = imageFile != null && imageFile.isFile() ? ImageIO.read(imageFile) : null;
        if (image == null) {
            return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", "no image map " + mapOid));
        }
        int tileSize = map.has("tile_size") ? map.get("tile_size").getAsInt() : 256;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int resolution : RESOLUTIONS) {
                int width = (int) Math.ceil(image.getWidth() * resolution / 100.0);
                int height = (int) Math.ceil(image.getHeight() * resolution / 100.0);
                for (int row = 0; row * tileSize < height; row++) {
                    for (int column = 0; column * tileSize < width; column++) {
                        BufferedImage tile = new BufferedImage(tileSize, tileSize, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D graphics = tile.createGraphics();
                        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        graphics.drawImage(image, -column * tileSize, -row * tileSize, width, height, null);
                        graphics.dispose();
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        ImageIO.write(tile, "png", png);
                        zip.putNextEntry(new ZipEntry("tiles" + resolution + "/" + column + "_" + row + ".png"));
                        zip.write(png.toByteArray());
                        zip.closeEntry();
                    }
                }
            }
        }
        return new CompassStubServer.Response(200, "application/zip", bytes.toByteArray());
    }
}
