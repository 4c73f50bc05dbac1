// Compass server stand-in, activity feed and social: the event feed's posts, their comments and flags, photo
// uploads, the social wall and the notifications read state. Seeded from the event's content.json ("social_feed":
// [{oid, published, author: {oid, ident, name}, content, image_url, comments: [{oid, body, created_at, author}]}],
// "social_wall": [{oid, published, object: {object_type, text, image_url, thumbnail_low_res, link}}]); what is
// posted is kept in memory. A logged-in user (Access-Token) is needed to post, comment, flag and upload.
//   GET  /client/v3/user/events/<e>/shares[?page]            the feed, newest first: {items: [{oid, verb, published,
//        actor, object: {oid, object_type, content, image_url, comments_total_count, flag_includes_you, links:
//        {comments, flag}}}], next}
//   POST /client/v3/user/events/<e>/shares                   a post {"share": {oid, message}} (201 {"share"}; 422
//        without text); PUT/DELETE .../shares/<oid> change or remove it
//   GET|POST .../shares/<oid>/comments[?page]                 its comments, newest page first, oldest first within
//        a page: {data: [{type: share_comments, id, attributes, links: {flag}}], links: {next: older page}};
//        POST {"data": {"attributes": {"body"}}} adds one (201; 422 if blank)
//   POST|DELETE .../shares/<oid>/flag, .../comments/<id>/flag  the user flags (reports) it, or takes the flag back
//   POST /client/v3/user/events/<e>/photos                   reserves a photo {"photo": {caption, entity_type,
//        entity_oid}}: {photo: {oid}, _upload_form: {target, content_type}, _finish_form: {target, params, method}}
//   POST /uploads/photos/<oid>                               the image (raw body; Content-MD5: its md5 in hex)
//   PUT  /client/v3/user/events/<e>/photos/<oid>/finish      the upload is done: the photo is posted to the feed
//        and the wall; {photo: {oid, caption, asset_url, asset_thumb_url}}; PUT .../photos/<oid> changes its caption
//   GET|HEAD /assets/events/<e>/shared_photos/<oid>[_thumb].jpg  the photo (a JPEG made from the upload)
//   GET  /social/<e>/wall[?page]                             the social wall, newest first: {items, next}
//   PUT  /notifications/read {event_oid, read_until}; GET /notifications/read?event_oid  {read_until, reader}
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

final class SocialRoutes {
    private static final Map<StubData, SocialRoutes> ROUTES = new WeakHashMap<>();
    static final int FEED_PAGE = 10;
    static final int WALL_PAGE = 4;
    static final int COMMENTS_PAGE = 3;
    private static final String SHARES = "/client/v3/user/events/([^/]+)/shares";
    private static final String PHOTOS = "/client/v3/user/events/([^/]+)/photos";

    /** A photo being uploaded. */
    private static final class Photo {
        final String event;
        final JsonObject user;
        String caption;
        byte[] image;
        boolean finished;

        Photo(String event, JsonObject user, String caption) {
            this.event = event;
            this.user = user;
            this.caption = caption;
        }
    }

    private final StubData data;
    /** event -> posts ({oid, published, actor, object_type, content, image_url}), oldest first */
    private final Map<String, List<JsonObject>> posts = new HashMap<>();
    /** post oid -> comments ({oid, body, created_at, author}), oldest first */
    private final Map<String, List<JsonObject>> comments = new HashMap<>();
    /** post oid or "post/comment" -> oids of the users who flagged it */
    private final Map<String, Set<String>> flags = new HashMap<>();
    /** event -> social wall items, oldest first */
    private final Map<String, List<JsonObject>> wall = new HashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    /** event -> {read_until, reader} */
    private final Map<String, JsonObject> notificationsRead = new HashMap<>();

    private SocialRoutes(StubData data) {
        this.data = data;
    }

    static synchronized SocialRoutes of(StubData data) {
        return ROUTES.computeIfAbsent(data, SocialRoutes::new);
    }

    synchronized CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        if (request.path.equals("/notifications/read")) {
            return notificationsRead(request);
        } else if ((m = request.match("POST", "/uploads/photos/([^/]+)")) != null) {
            return upload(request, photos.get(m.group(1)));
        } else if ((m = request.match(request.method, "/assets/events/([^/]+)/shared_photos/([^/_]+)(_thumb)?\\.jpg")) != null) {
            Photo photo = photos.get(m.group(2));
            return photo != null && photo.finished && photo.event.equals(m.group(1)) ? jpeg(photo.image, m.group(3) != null ? 200 : 1024)
                    : CompassStubServer.Response.json(404, CompassStubServer.error("not_found", request.path));
        }
        m = request.match(request.method, "/(?:social/([^/]+)/wall|client/v3/user/events/([^/]+)/(?:shares|photos).*)");
        String event = m == null ? null : m.group(1) != null ? m.group(1) : m.group(2);
        if (event == null || data.event(event) == null) {
            return null;
        }
        seed(event);
        StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
        if (request.match("GET", "/social/[^/]+/wall") != null) {
            return page(request, wall.get(event), WALL_PAGE, null);
        } else if (request.match("GET", SHARES) != null) {
            List<JsonObject> items = new ArrayList<>();
            for (JsonObject post : posts.get(event)) {
                items.add(feedItem(request, event, post, grant));
            }
            return page(request, items, FEED_PAGE, null);
        } else if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "missing or invalid token"));
        } else if (request.match("POST", SHARES) != null) {
            return share(request, event, grant);
        } else if ((m = request.match(request.method, SHARES + "/([^/]+)(?:/(flag|comments)(?:/([^/]+)/flag)?)?")) != null) {
            JsonObject post = find(posts.get(event), m.group(2));
            JsonObject comment = m.group(4) != null && post != null ? find(comments.get(m.group(2)), m.group(4)) : null;
            if (post == null || (m.group(4) != null && comment == null)) {
                return CompassStubServer.Response.json(404, CompassStubServer.error("not_found", request.path));
            } else if (m.group(3) == null) {
                return changePost(request, event, post);
            } else if (m.group(4) != null) {
                flag(request, m.group(2) + "/" + m.group(4), grant);
                return json(200, "data", commentJson(request, event, post, comment, grant));
            } else if ("flag".equals(m.group(3))) {
                flag(request, m.group(2), grant);
                return json(200, "object", feedItem(request, event, post, grant).get("object"));
            }
            return "POST".equals(request.method) ? comment(request, event, post, grant)
                    : page(request, commentsOf(request, event, post, grant), COMMENTS_PAGE, "comments");
        } else if (request.match("POST", PHOTOS) != null) {
            return reservePhoto(request, event, grant);
        } else if ((m = request.match("PUT", PHOTOS + "/([^/]+)(/finish)?")) != null && photos.containsKey(m.group(2))) {
            return finishPhoto(request, event, m.group(2), photos.get(m.group(2)), m.group(3) != null);
        }
        return null;
    }

    // ---- posts

    private void seed(String event) {
        if (posts.containsKey(event)) {
            return;
        }
        JsonObject content = data.content(event);
        List<JsonObject> eventPosts = new ArrayList<>();
        List<JsonObject> eventWall = new ArrayList<>();
        if (content != null && content.has("social_feed")) {
            for (JsonElement element : content.getAsJsonArray("social_feed")) {
                JsonObject post = element.getAsJsonObject().deepCopy();
                JsonArray postComments = post.has("comments") ? post.remove("comments").getAsJsonArray() : new JsonArray();
                post.add("actor", post.remove("author"));
                post.addProperty("object_type", post.has("image_url") ? "photo" : "post");
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement comment : postComments) {
                    list.add(comment.getAsJsonObject());
                }
                comments.put(post.get("oid").getAsString(), list);
                eventPosts.add(post);
            }
        }
        if (content != null && content.has("social_wall")) {
            for (JsonElement element : content.getAsJsonArray("social_wall")) {
                eventWall.add(element.getAsJsonObject());
            }
        }
        posts.put(event, eventPosts);
        wall.put(event, eventWall);
    }

    private JsonObject feedItem(CompassStubServer.Request request, String event, JsonObject post, StubData.Grant grant) {
        String oid = post.get("oid").getAsString();
        String base = request.baseUrl + "/client/v3/user/events/" + event + "/shares/" + oid;
        Set<String> flaggedBy = flags.getOrDefault(oid, new HashSet<String>());
        JsonObject object = new JsonObject();
        object.addProperty("oid", oid);
        object.add("object_type", post.get("object_type"));
        object.add("content", post.has("content") ? post.get("content") : JsonNull.INSTANCE);
        object.add("image_url", post.has("image_url") ? post.get("image_url") : JsonNull.INSTANCE);
        object.addProperty("comments_total_count", comments.getOrDefault(oid, new ArrayList<JsonObject>()).size());
        object.addProperty("likes_total_count", 0);
        object.addProperty("likes_includes_you", false);
        object.addProperty("flag_includes_you", grant != null && flaggedBy.contains(userOid(grant)));
        JsonObject flag = new JsonObject();
        flag.addProperty("total_count", flaggedBy.size());
        object.add("flag", flaggedBy.isEmpty() ? JsonNull.INSTANCE : flag);
        object.addProperty("removed", false);
        JsonObject links = new JsonObject();
        links.addProperty("comments", base + "/comments");
        links.addProperty("flag", base + "/flag");
        object.add("links", links);
        JsonObject item = new JsonObject();
        item.addProperty("oid", "FI-" + oid);
        item.addProperty("verb", "post");
        item.add("published", post.get("published"));
        item.add("actor", post.get("actor"));
        item.add("object", object);
        return item;
    }

    private CompassStubServer.Response share(CompassStubServer.Request request, String event, StubData.Grant grant) {
        JsonObject share = JsonParser.parseString(request.body).getAsJsonObject().getAsJsonObject("share");
        String message = share != null && share.has("message") && !share.get("message").isJsonNull()
                ? share.get("message").getAsString().trim() : "";
        if (message.isEmpty()) {
            return CompassStubServer.Response.json(422, CompassStubServer.error("invalid", "a post needs a message"));
        }
        String oid = share.has("oid") && !share.get("oid").isJsonNull() ? share.get("oid").getAsString() : newOid("SHR");
        JsonObject post = find(posts.get(event), oid);
        if (post == null) {
            post = newPost(oid, grant, "post", message, null);
            posts.get(event).add(post);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("oid", oid);
        answer.addProperty("message", message);
        answer.add("created_at", post.get("published"));
        return json(201, "share", answer);
    }

    private CompassStubServer.Response changePost(CompassStubServer.Request request, String event, JsonObject post) {
        if ("DELETE".equals(request.method)) {
            posts.get(event).remove(post);
        } else if ("PUT".equals(request.method)) {
            JsonObject share = JsonParser.parseString(request.body).getAsJsonObject().getAsJsonObject("share");
            if (share != null && share.has("message")) {
                post.add("content", share.get("message"));
            }
        } else {
            return null;
        }
        return json(200, "share", post);
    }

    private JsonObject newPost(String oid, StubData.Grant grant, String type, String content, String imageUrl) {
        JsonObject actor = new JsonObject();
        actor.add("oid", grant.user.get("oid"));
        actor.add("ident", grant.user.get("ident"));
        actor.add("name", grant.user.get("display_name"));
        JsonObject post = new JsonObject();
        post.addProperty("oid", oid);
        post.addProperty("published", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        post.add("actor", actor);
        post.addProperty("object_type", type);
        post.addProperty("content", content);
        if (imageUrl != null) {
            post.addProperty("image_url", imageUrl);
        }
        return post;
    }

    private void flag(CompassStubServer.Request request, String key, StubData.Grant grant) {
        Set<String> flaggedBy = flags.computeIfAbsent(key, k -> new HashSet<String>());
        if ("DELETE".equals(request.method)) {
            flaggedBy.remove(userOid(grant));
        } else {
            flaggedBy.add(userOid(grant));
        }
    }

    // ---- comments

    private List<JsonObject> commentsOf(CompassStubServer.Request request, String event, JsonObject post, StubData.Grant grant) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : comments.get(post.get("oid").getAsString())) {
            list.add(commentJson(request, event, post, comment, grant));
        }
        return list;
    }

    private JsonObject commentJson(CompassStubServer.Request request, String event, JsonObject post, JsonObject comment,
            StubData.Grant grant) {
        String oid = comment.get("oid").getAsString();
        JsonObject author = comment.getAsJsonObject("author");
        JsonObject attributes = new JsonObject();
        attributes.addProperty("oid", oid);
        attributes.add("body", comment.get("body"));
        attributes.add("created_at", comment.get("created_at"));
        attributes.add("contact_name", author.get("name"));
        attributes.add("contact_oid", author.get("oid"));
        attributes.add("contact_ident", author.get("ident"));
        attributes.addProperty("flag_includes_you", grant != null
                && flags.getOrDefault(post.get("oid").getAsString() + "/" + oid, new HashSet<String>()).contains(userOid(grant)));
        JsonObject links = new JsonObject();
        links.addProperty("flag", request.baseUrl + "/client/v3/user/events/" + event + "/shares/"
                + post.get("oid").getAsString() + "/comments/" + oid + "/flag");
        JsonObject json = new JsonObject();
        json.addProperty("type", "share_comments");
        json.addProperty("id", oid);
        json.add("attributes", attributes);
        json.add("links", links);
        return json;
    }

    private CompassStubServer.Response comment(CompassStubServer.Request request, String event, JsonObject post, StubData.Grant grant) {
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
        JsonObject attributes = body.has("data") ? body.getAsJsonObject("data").getAsJsonObject("attributes") : null;
        String text = attributes != null && attributes.has("body") ? attributes.get("body").getAsString().trim() : "";
        if (text.isEmpty()) {
            return CompassStubServer.Response.json(422, CompassStubServer.error("invalid", "a comment needs a body"));
        }
        JsonObject author = new JsonObject();
        author.add("oid", grant.user.get("oid"));
        author.add("ident", grant.user.get("ident"));
        author.add("name", grant.user.get("display_name"));
        JsonObject comment = new JsonObject();
        comment.addProperty("oid", newOid("CMT"));
        comment.addProperty("body", text);
        comment.addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        comment.add("author", author);
        comments.get(post.get("oid").getAsString()).add(comment);
        return json(201, "data", commentJson(request, event, post, comment, grant));
    }

    // ---- photos

    private CompassStubServer.Response reservePhoto(CompassStubServer.Request request, String event, StubData.Grant grant) {
        JsonObject photo = JsonParser.parseString(request.body).getAsJsonObject().getAsJsonObject("photo");
        String oid = newOid("PHO");
        photos.put(oid, new Photo(event, grant.user, photo != null && photo.has("caption") && !photo.get("caption").isJsonNull()
                ? photo.get("caption").getAsString() : null));
        JsonObject reserved = new JsonObject();
        reserved.addProperty("oid", oid);
        JsonObject upload = new JsonObject();
        upload.addProperty("target", request.baseUrl + "/uploads/photos/" + oid);
        upload.addProperty("content_type", "image/jpeg");
        JsonObject finish = new JsonObject();
        finish.addProperty("target", request.baseUrl + "/client/v3/user/events/" + event + "/photos/" + oid + "/finish");
        finish.add("params", new JsonObject());
        finish.addProperty("method", "PUT");
        JsonObject json = new JsonObject();
        json.add("photo", reserved);
        json.add("_upload_form", upload);
        json.add("_finish_form", finish);
        return CompassStubServer.Response.json(201, json);
    }

    private CompassStubServer.Response upload(CompassStubServer.Request request, Photo photo) {
        String md5 = request.header("Content-MD5");
        if (photo == null || md5 == null || !md5.matches("[0-9a-fA-F]+")) {
            return CompassStubServer.Response.json(photo == null ? 404 : 400, CompassStubServer.error("invalid", "no such photo or no Content-MD5"));
        }
        try {
            BigInteger digest = new BigInteger(1, MessageDigest.getInstance("MD5").digest(request.bytes));
            if (!digest.equals(new BigInteger(md5, 16)) || ImageIO.read(new ByteArrayInputStream(request.bytes)) == null) {
                return CompassStubServer.Response.json(400, CompassStubServer.error("invalid", "the image does not match its Content-MD5"));
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        photo.image = request.bytes;
        return new CompassStubServer.Response(200, "text/plain", new byte[0]);
    }

    private CompassStubServer.Response finishPhoto(CompassStubServer.Request request, String event, String oid, Photo photo,
            boolean finish) {
        JsonObject body = JsonParser.parseString(request.body).getAsJsonObject().getAsJsonObject("photo");
        if (body != null && body.has("caption") && !body.get("caption").isJsonNull()) {
            photo.caption = body.get("caption").getAsString();
        }
        if (finish && photo.image == null) {
            return CompassStubServer.Response.json(422, CompassStubServer.error("invalid", "the photo was not uploaded"));
        }
        String assetUrl = request.baseUrl + "/assets/events/" + event + "/shared_photos/" + oid + ".jpg";
        String thumbUrl = request.baseUrl + "/assets/events/" + event + "/shared_photos/" + oid + "_thumb.jpg";
        if (finish && !photo.finished) {
            photo.finished = true;
            JsonObject post = newPost(oid, new StubData.Grant(photo.user, event, Long.MAX_VALUE), "photo", photo.caption, assetUrl);
            posts.get(event).add(post);
            JsonObject object = new JsonObject();
            object.addProperty("object_type", "photo");
            object.addProperty("text", photo.caption);
            object.addProperty("image_url", assetUrl);
            object.addProperty("thumbnail_low_res", thumbUrl);
            object.addProperty("link", assetUrl);
            JsonObject item = new JsonObject();
            item.addProperty("oid", oid);
            item.add("published", post.get("published"));
            item.add("object", object);
            wall.get(event).add(item);
        } else {
            JsonObject post = find(posts.get(event), oid);
            if (post != null) {
                post.addProperty("content", photo.caption);
            }
        }
        JsonObject json = new JsonObject();
        json.addProperty("oid", oid);
        json.addProperty("caption", photo.caption);
        json.addProperty("asset_url", assetUrl);
        json.addProperty("asset_thumb_url", thumbUrl);
        return json(200, "photo", json);
    }

    /** The image as a JPEG at most size pixels wide. */
    private static CompassStubServer.Response jpeg(byte[] image, int size) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        int width = Math.min(size, source.getWidth());
        int height = Math.max(1, source.getHeight() * width / source.getWidth());
        BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rgb.createGraphics();
        graphics.drawImage(source, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", bytes);
        return new CompassStubServer.Response(200, "image/jpeg", bytes.toByteArray());
    }

    // ---- notifications

    private CompassStubServer.Response notificationsRead(CompassStubServer.Request request) {
        if ("PUT".equals(request.method)) {
            JsonObject body = JsonParser.parseString(request.body).getAsJsonObject();
            StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
            JsonObject read = new JsonObject();
            read.add("read_until", body.get("read_until"));
            read.add("reader", grant != null ? grant.user.get("oid") : JsonNull.INSTANCE);
            notificationsRead.put(body.get("event_oid").getAsString(), read);
            return CompassStubServer.Response.json(200, read);
        } else if ("GET".equals(request.method)) {
            JsonObject read = notificationsRead.get(String.valueOf(request.query.get("event_oid")));
            return CompassStubServer.Response.json(200, read != null ? read : new JsonObject());
        }
        return null;
    }

    // ---- helpers

    /**
     * A page of the items, newest first ({items, next}); comments ("comments") page from the newest, oldest first
     * within the page ({data, links: {next}}).
     */
    private static CompassStubServer.Response page(CompassStubServer.Request request, List<JsonObject> items, int size, String comments) {
        int page = request.query.containsKey("page") ? Math.max(1, Integer.parseInt(request.query.get("page"))) : 1;
        int to = Math.max(0, items.size() - (page - 1) * size);
        int from = Math.max(0, to - size);
        JsonArray array = new JsonArray();
        for (int i = comments != null ? from : to - 1; comments != null ? i < to : i >= from; i += comments != null ? 1 : -1) {
            array.add(items.get(i));
        }
        String next = from > 0 ? request.urlWith("page", String.valueOf(page + 1)) : null;
        JsonObject json = new JsonObject();
        if (comments != null) {
            JsonObject links = new JsonObject();
            if (next != null) {   // the last page names no next page
                links.addProperty("next", next);
            }
            json.add("data", array);
            json.add("links", links);
        } else {
            json.add("items", array);
            if (next != null) {
                json.addProperty("next", next);
            }
        }
        return CompassStubServer.Response.json(200, json);
    }

    private static JsonObject find(List<JsonObject> list, String oid) {
        for (JsonObject item : list != null ? list : new ArrayList<JsonObject>()) {
            if (item.get("oid").getAsString().equals(oid)) {
                return item;
            }
        }
        return null;
    }

    private static CompassStubServer.Response json(int status, String key, JsonElement value) {
        JsonObject json = new JsonObject();
        json.add(key, value);
        return CompassStubServer.Response.json(status, json);
    }

    private static String userOid(StubData.Grant grant) {
        return grant.user.get("oid").getAsString();
    }

    private static String newOid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
