// Compass server stand-in, account side: the OAuth login page (redirects to the app's scheme with a code), the
// access token for a code, user.json, the credentials check, logout and token refresh. Users: users.json.
package com.pelnenix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;

final class OAuthRoutes {
    private final StubData data;

    OAuthRoutes(StubData data) {
        this.data = data;
    }

    CompassStubServer.Response route(CompassStubServer.Request request) throws IOException {
        Matcher m;
        String path = request.path;
        if (path.equals("/oauth/event_site/authorize") || path.equals("/login") || path.equals("/login/login")) {
            return login(request, request.query.get("event_oid"));
        } else if ((m = request.match(request.method, "/oauth/event_site/([^/]+)/authorize")) != null
                || (m = request.match(request.method, "/event/([^/]+)/login")) != null) {
            return login(request, m.group(1));
        } else if (request.match("GET", "/oauth/access_token") != null) {
            return accessToken(request);
        } else if (request.match("GET", "/oauth/user\\.json") != null) {
            StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
            return grant != null ? CompassStubServer.Response.json(200, userJson(grant.user,
                    AccountRoutes.of(data).avatarUrl(request.baseUrl, grant.user.get("oid").getAsString()))) : unauthorized();
        } else if ((m = request.match("GET", "/oauth/([^/]+)/check\\.json")) != null) {
            StubData.Grant grant = data.accessGrant(request.header("Access-Token"));
            JsonObject json = new JsonObject();
            json.addProperty("status", grant != null && hasEvent(grant.user, m.group(1)) ? "ok" : "invalid");
            return CompassStubServer.Response.json(200, json);
        } else if (request.match("POST", "/oauth/logout") != null) {
            data.revoke(request.header("Access-Token"));
            return CompassStubServer.Response.json(200, new JsonObject());
        } else if (request.match("POST", "/oauth/refresh") != null) {
            StubData.Grant grant = data.refreshGrant(request.header("Refresh-Token"));
            if (grant == null) {
                return unauthorized();
            }
            JsonObject json = new JsonObject();
            json.addProperty("accessToken", data.refreshAccessToken(grant));
            json.addProperty("accessTokenExpiry", System.currentTimeMillis() + StubData.ACCESS_TOKEN_LIFETIME);
            return CompassStubServer.Response.json(201, json);
        }
        return null;
    }

    /**
     * GET: the login form. POST (email, password): back to the app's redirect url (redirect_uri or redirect-url)
     * with response_type=code, the code and the event; the form again if the credentials are wrong.
     */
    private CompassStubServer.Response login(CompassStubServer.Request request, String eventOid) {
        String redirect = request.query.containsKey("redirect_uri") ? request.query.get("redirect_uri") : request.query.get("redirect-url");
        if (redirect == null || redirect.isEmpty()) {
            return CompassStubServer.Response.json(400, CompassStubServer.error("invalid_request", "no redirect url"));
        }
        if ("POST".equalsIgnoreCase(request.method)) {
            JsonObject user = data.user(String.valueOf(request.form.get("email")));
            if (user != null && user.get("password").getAsString().equals(request.form.get("password"))) {
                String code = data.newCode(user, eventOid);
                return CompassStubServer.Response.redirect(redirect + (redirect.contains("?") ? "&" : "?")
                        + "response_type=code&code=" + CompassStubServer.encode(code)
                        + (eventOid != null ? "&event=" + CompassStubServer.encode(eventOid) : ""));
            }
            return CompassStubServer.Response.html(401, form("The email or password is not right."));
        }
        return CompassStubServer.Response.html(200, form(null));
    }

    private static String form(String message) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Log in</title></head><body>"
                + "<h1>Log in</h1>" + (message != null ? "<p class=\"error\">" + message + "</p>" : "")
                + "<form method=\"post\"><p><label>Email <input type=\"email\" name=\"email\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Log in</button></p></form></body></html>";
    }

    private CompassStubServer.Response accessToken(CompassStubServer.Request request) {
        StubData.Grant grant = data.redeemCode(request.query.get("code"));
        if (grant == null) {
            return CompassStubServer.Response.json(401, CompassStubServer.error("invalid_grant", "unknown or used code"));
        }
        String[] tokens = data.issueTokens(grant);
        long now = System.currentTimeMillis();
        JsonObject json = new JsonObject();
        json.addProperty("access_token", tokens[0]);
        json.addProperty("refresh_token", tokens[1]);
        json.addProperty("token_type", "bearer");
        json.addProperty("expires_in", StubData.ACCESS_TOKEN_LIFETIME / 1000);
        json.addProperty("user_ident", grant.user.get("ident").getAsString());
        if (grant.eventOid != null) {
            json.addProperty("limited_to", grant.eventOid); // a log-in to an event gives a token for that event only
        }
        json.addProperty("accessTokenExpiry", now + StubData.ACCESS_TOKEN_LIFETIME);
        json.addProperty("refreshTokenExpiry", now + StubData.REFRESH_TOKEN_LIFETIME);
        json.addProperty("refreshUrl", request.baseUrl + "/oauth/refresh");
        JsonObject profile = new JsonObject();
        profile.addProperty("ident", grant.user.get("ident").getAsString());
        profile.addProperty("locked", false);
        json.add("userProfile", profile);
        return CompassStubServer.Response.json(200, json);
    }

    /** {md5, info: {email}, extra: {ident, oid, names, avatar_url, event_oids, admin_attributes}}. */
    private static JsonObject userJson(JsonObject user, String avatarUrl) {
        JsonObject extra = user.deepCopy();
        extra.remove("password");
        extra.addProperty("avatar_url", avatarUrl);
        JsonObject info = new JsonObject();
        info.addProperty("email", user.get("email").getAsString());
        JsonObject json = new JsonObject();
        json.addProperty("md5", md5(extra.toString()));
        json.add("info", info);
        json.add("extra", extra);
        return json;
    }

    private static boolean hasEvent(JsonObject user, String eventOid) {
        JsonArray events = user.getAsJsonArray("event_oids");
        return events != null && events.toString().contains("\"" + eventOid + "\"");
    }

    private static CompassStubServer.Response unauthorized() {
        return CompassStubServer.Response.json(401, CompassStubServer.error("unauthorized", "missing or invalid token"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
