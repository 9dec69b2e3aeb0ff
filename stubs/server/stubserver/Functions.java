// Stand-in server's app/functions.php and app/search.php: accounts, recipes, photos, cookbooks, seed lists, billing stand-in.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every reply is a JSON object with "status". Values the app casts to String are strings; lists the
 * app parses itself (kookboeken, selectedRecepten, ...) are JSON text, lists it casts to JSONArray
 * are arrays. Fields whose key starts with "_" are the store's own and never leave the server.
 */
final class Functions {

    /** The 23 fields saveEdits sends; a field that is absent (or the text "null" of a null value) stays unchanged. */
    private static final List<String> RECIPE_FIELDS = Arrays.asList("omschrijving", "naam", "voorbereidingstijd", "bereidingstijd",
            "oventijd", "oventemperatuur", "opmerkingen", "soortGerechtID", "aantalPersonen", "aantalStuks", "tags", "bronURL", "bron",
            "ingredienten", "fromOtherUser", "energy", "natrium", "protein", "carbohydrate", "sugars", "fat", "saturatedFat", "dietaryFiber");
    private static final List<String> SETTINGS = Arrays.asList("sendGeneralNotifications", "sendKookboekNotifications", "dontUseAutomaticSteps");
    private static final List<String> ADH = Arrays.asList("energy", "natrium", "protein", "carbohydrate", "sugars", "fat", "saturatedFat", "dietaryFiber");
    private static final List<String> SORTS = Arrays.asList("sortNameAsc", "sortNameDesc", "sortBereidingstijdAsc", "sortBereidingstijdDesc",
            "sortTimeAsc", "sortTimeDesc", "sortViewedAsc", "sortViewedDesc", "sortKookstandAsc", "sortKookstandDesc", "sortSelectionAsc", "sortSelectionDesc");

    private final StandInServer s;
    private final SecureRandom random = new SecureRandom();

    Functions(StandInServer s) {
        this.s = s;
    }

    JSONObject call(String fn, Map<String, String> p) throws JSONException, IOException {
        JSONObject r = new JSONObject().put("status", "ok");
        switch (fn) {
            case "login": return login(p, r);
            case "createNewUser": return createNewUser(p, r);
            case "createAnonymousUser": {
                String md5 = String.format("%032x", new BigInteger(1, digest("MD5", String.valueOf(random.nextLong()))));
                JSONObject a = newAccount(id(), "", "", md5, new JSONObject().put("guest", "1"));
                return r.put("user", a.getString("user")).put("password", md5).put("username", "");
            }
            case "forgot": return account(p.get("usernameOrEmail")) != null ? r : r.put("status", "unknown_username_or_email");
            case "getInspiratie": return r.put("inspiratieItems", s.seed.getJSONArray("inspiratie"));
            case "getKooktechnieken": return r.put("kooktechnieken", sorted(s.seed.getJSONArray("kooktechnieken"), "title").toString());
            case "getSeizoenskalender": return r.put("seizoenskalender", s.seed.getJSONArray("seizoenskalender").toString());
            case "getCategoryList": return r.put("list", s.seed.getJSONArray("categories"));
            case "getKookboeken": return r.put("kookboeken", cookbookList(null, "general", null).toString());
            default:
        }
        JSONObject a = s.accounts.get(p.getOrDefault("user", ""));
        if (a == null || a.optBoolean("general") || !a.getString("hash").equals(hash(p.get("password"))) || a.optBoolean("deleted") && !fn.equals("deleteAllDataFromUser")) {
            return r.put("status", fn.equals("updateUser") || fn.equals("createNewUserFromAnonymous") ? "access_denied" : "invalidCredentials");
        }
        String uid = a.getString("user");
        JSONObject recipe = s.recipes.get(p.getOrDefault("objectID", ""));
        boolean own = recipe != null && uid.equals(recipe.optString("userId"));
        JSONObject book = s.cookbooks.get(p.getOrDefault("kookboekID", p.getOrDefault("kookboekId", "")));
        boolean ownBook = book != null && uid.equals(book.optString("userId")) && !book.optBoolean("general");
        switch (fn) {
            // ---- account and settings ----
            case "createNewUserFromAnonymous": return createFromGuest(a, p, r);
            case "updateUser": return updateUser(a, p, r);
            case "deleteUser": a.put("deleted", true); return r;
            case "deleteAllDataFromUser": deleteAll(uid); return r;
            case "logout": a.remove("pushToken"); return r;
            case "setPushToken": a.put("pushToken", p.getOrDefault("token", "")); return r;
            case "getSettings": {
                for (String k : SETTINGS) {
                    r.put(k, a.getString(k));
                }
                if (!a.optString("email").isEmpty()) {
                    r.put("email", a.getString("email"));
                }
                r.put("subscriptionIsActive", a.optBoolean("paid")).put("subscriptionRenewalIsActive", a.optBoolean("renewal"));
                return a.optBoolean("paid") ? r.put("subscriptionInfo", "Je abonnement is actief.") : r;
            }
            case "setSetting":
                if (!SETTINGS.contains(p.get("field"))) {
                    return r.put("status", "error");
                }
                a.put(p.get("field"), "1".equals(p.get("enabled")) ? "1" : "0");
                return r;
            case "getConfiguration": return r.put("configuration", configuration(a));
            case "setADHValues":
                for (String k : ADH) {
                    String v = p.getOrDefault(k, "").trim();
                    a.getJSONObject("adh").put(k + "ADH", v.isEmpty() ? null : v);
                }
                return r.put("configuration", configuration(a));
            // ---- billing stand-in: unpaid unless a test calls StandInServer.setPaid ----
            case "getSubscriptionPaymentLink": return r.put("paymentUrl", s.base + "app/payment.php?user=" + uid);
            case "getLastPaymentStatus": return r.put("paymentStatus", a.optBoolean("paid") ? "paid" : "cancelled");
            case "removePaymentMandates": a.put("renewal", false); return r;
            case "adTapped": {
                JSONArray ads = s.configuration.optJSONArray("ads");
                for (int i = 0; ads != null && i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    if (ad.optString("id").equals(p.get("adId"))) {
                        ad.put("taps", ad.optInt("taps") + 1);
                    }
                }
                return r;
            }
            case "checkForNotifications": {
                JSONArray queue = a.getJSONArray("notifications");
                if (queue.length() > 0) {
                    JSONObject n = (JSONObject) queue.remove(0);
                    r.put("notificationTitle", n.optString("title")).put("notificationMessage", n.optString("message"));
                    r.put("containsOneKookboek", n.has("kookboekId") ? "1" : "0").put("notificationInfo", n.optString("kookboekId", null));
                }
                return r;
            }
            // ---- recipes ----
            case "addObject": {
                if (atLimit(a, s.recipes, "recipesLimit")) {
                    return r.put("status", "reachedLimit");
                }
                return r.put("objectID", newRecipe(uid, new JSONObject()).getString("objectID"));
            }
            case "receivedObject": return received(a, p, r);
            case "saveObjectFromKookboek": {
                if (recipe == null || !visible(recipe, uid)) {
                    return r.put("status", "not_found");
                }
                return copy(a, recipe, p, r);
            }
            case "saveEdits":
            case "saveEditsWhenSet":
                if (!own) {
                    return r.put("status", "error");
                }
                for (String k : RECIPE_FIELDS) {
                    String v = p.get(k);
                    if (v != null && !v.equals("null")) {
                        recipe.put(k, v);
                    }
                }
                if (p.containsKey("soortGerechtID") && !"null".equals(p.get("soortGerechtID"))) {
                    recipe.put("soortGerecht", String.join(", ", split(p.get("soortGerechtID"), ",")));
                }
                return r.put("objectID", recipe.getString("objectID"));
            case "deleteObjectRequest": return own ? r.put("objectID", recipe.getString("objectID")) : r.put("status", "error");
            case "performDeleteObjectRequest":
                if (own) {
                    deleteRecipe(recipe);
                }
                return own ? r.put("objectID", recipe.getString("objectID")) : r.put("status", "error");
            case "viewedRecept":
            case "startedKookstand": {
                String counter = fn.equals("viewedRecept") ? "viewedCounter" : "kookstandUsedCounter";
                if (own) {
                    recipe.put(counter, String.valueOf(StandInServer.parse(recipe.optString(counter)) + 1));
                }
                return own ? r : r.put("status", "error");
            }
            case "didSetChangeAantalPersonenTo":
                if (!own) {
                    return r.put("status", "error");
                }
                recipe.put("changeAantalPersonenTo", "0".equals(p.get("changeAantalPersonenTo")) ? null : p.get("changeAantalPersonenTo"));
                return r;
            case "setShareValue": {
                if (!own) {
                    return r.put("status", "error");
                }
                if (recipe.optString("receptCode").isEmpty()) {
                    recipe.put("receptCode", code());
                }
                recipe.put("openbaar", "1".equals(p.get("openbaar")) ? "1" : "0");
                return r.put("openbaar", recipe.getString("openbaar")).put("receptCode", recipe.getString("receptCode")).put("objectID", recipe.getString("objectID"));
            }
            case "setRecipesMatching": {
                JSONObject target = s.recipes.get(p.getOrDefault("recipeId", ""));
                if (target == null || !uid.equals(target.optString("userId"))) {
                    return r.put("status", "error");
                }
                target.put("matchingRecipes", String.join(",", ids(p.get("selectedRecepten"))));
                return r;
            }
            case "getTagList": {
                Set<String> tags = new LinkedHashSet<>();
                for (JSONObject ownRecipe : s.recipes(uid)) {
                    for (String tag : split(ownRecipe.optString("tags"), "[,\\s]+")) {
                        tags.add(tag.replaceFirst("^#+", ""));
                    }
                }
                tags.remove("");
                return r.put("list", new JSONArray(tags)).put("tagSeperatorForNewTags", ", ").put("tagPrefixNewTags", "#");
            }
            case "getRecipePDF": return pdf(recipe, uid, p, r);
            case "parseContentsFromSite": return parseSite(a, p, r);
            case "getRecipeFromPhoto": return recipeFromPhoto(a, p, r);
            // ---- photos ----
            case "setPhotoForSave":
            case "savePhoto": {
                if (!own) {
                    return r.put("status", "error");
                }
                String sid = new BigInteger(64, random).toString(16);
                JSONArray images = recipe.getJSONArray("images");
                images.put(imageEntry(sid, images.length() == 0 ? "1" : "0"));
                if (fn.equals("savePhoto")) {
                    s.photos.put(sid, Base64.getMimeDecoder().decode(p.getOrDefault("imgData", "")));
                }
                return r.put("storageID", sid);
            }
            case "savePhotoAfterSet":
            case "setPhotoAsHead":
            case "deletePhoto": {
                String sid = p.getOrDefault("storageID", "");
                JSONObject entry = own ? imageOf(recipe, sid) : null;
                if (entry == null) {
                    return r.put("status", "error");
                }
                if (fn.equals("savePhotoAfterSet")) {
                    s.photos.put(sid, Base64.getMimeDecoder().decode(p.getOrDefault("imgData", "")));
                } else if (fn.equals("setPhotoAsHead")) {
                    setHead(recipe, sid);
                } else {
                    deletePhoto(recipe, sid);
                }
                return r.put("storageID", sid);
            }
            // ---- cookbooks ----
            case "getKookboekenUser": return r.put("kookboeken", cookbookList(uid, "own", p.get("sortKey")).toString());
            case "getKookboekenOtherUser": return r.put("kookboeken", cookbookList(uid, "otherUser", null).toString());
            case "createNewKookboek": {
                if (atLimit(a, s.cookbooks, "cookbooksLimit")) {
                    return r.put("status", "reachedLimit");
                }
                String id = id();
                s.cookbooks.put(id, new JSONObject().put("id", id).put("userId", uid).put("title", a.optString("username")).put("subtitle", "")
                        .put("openbaar", "0").put("kookboekCode", "").put("headRecept", "").put("recipes", new JSONArray()).put("lastOpened", 0));
                return r.put("kookboekID", id).put("userId", uid);
            }
            case "getKookboekInfo": return book == null ? r.put("status", "not_found") : r.put("kookboek", cookbookView(book, null));
            case "getKookboek": return ownBook ? r.put("selectedRecepten", book.getJSONArray("recipes").toString()) : r.put("status", "error");
            case "openedOwnKookboek":
                if (ownBook) {
                    book.put("lastOpened", s.nextId++);
                }
                return r;
            case "setKookboekOpenbaarValue": {
                if (!ownBook) {
                    return r.put("status", "error");
                }
                if (book.optString("kookboekCode").isEmpty()) {
                    book.put("kookboekCode", code());
                }
                book.put("openbaar", "1".equals(p.get("openbaar")) ? "1" : "0");
                return r.put("kookboekID", book.getString("id")).put("openbaar", book.getString("openbaar")).put("kookboekCode", book.getString("kookboekCode"));
            }
            case "setKookboekTitle":
                if (ownBook) {
                    book.put("subtitle", p.getOrDefault("title", ""));
                }
                return ownBook ? r : r.put("status", "error");
            case "putReceptIntoKookboek": {
                if (!ownBook || recipe == null || !visible(recipe, uid)) {
                    return r.put("status", "error");
                }
                if (!ids(book.getJSONArray("recipes").toString()).contains(recipe.getString("objectID"))) {
                    book.getJSONArray("recipes").put(recipe.getString("objectID"));
                }
                return r.put("objectID", recipe.getString("objectID")).put("kookboekenForDisplay", String.join(", ", bookNames(recipe, uid)));
            }
            case "setKookboek": {
                if (!ownBook) {
                    return r.put("status", "error");
                }
                JSONArray kept = new JSONArray();
                for (String id : ids(p.get("selectedRecepten"))) {
                    if (s.recipes.containsKey(id) && visible(s.recipes.get(id), uid)) {
                        kept.put(id);
                    }
                }
                book.put("recipes", kept);
                if (!ids(kept.toString()).contains(book.optString("headRecept"))) {
                    book.put("headRecept", "");
                }
                return r;
            }
            case "deleteKookboek": {
                int received = book == null ? -1 : ids(a.getJSONArray("received").toString()).indexOf(book.getString("id"));
                if (ownBook) {
                    s.cookbooks.remove(book.getString("id"));
                } else if (received >= 0) {
                    // another user's cookbook only leaves this user's list
                    a.getJSONArray("received").remove(received);
                }
                return ownBook || received >= 0 ? r : r.put("status", "error");
            }
            case "setKookboekReceptAsHead":
                if (!ownBook || recipe == null || !ids(book.getJSONArray("recipes").toString()).contains(recipe.getString("objectID"))) {
                    return r.put("status", "error");
                }
                book.put("headRecept", recipe.getString("objectID"));
                return r.put("objectID", recipe.getString("objectID"));
            default:
                return r.put("status", "error");
        }
    }

    /** A seed recipe completed with every field a created one has (soortGerecht given as "A,B"). */
    void seedRecipe(JSONObject recipe) throws JSONException {
        String categories = recipe.optString("soortGerecht");
        for (String k : RECIPE_FIELDS) {
            recipe.put(k, recipe.optString(k, ""));
        }
        recipe.put("soortGerechtID", categories).put("soortGerecht", String.join(", ", split(categories, ",")));
        recipe.put("openbaar", recipe.optString("openbaar", "0")).put("receptCode", recipe.optString("receptCode")).put("viewedCounter", "0")
                .put("kookstandUsedCounter", "0").put("matchingRecipes", "").put("images", new JSONArray());
    }

    // ---- accounts ----

    JSONObject newAccount(String id, String username, String email, String md5, JSONObject a) throws JSONException {
        a.put("user", id).put("username", username).put("email", email).put("hash", hash(md5));
        for (String k : new String[]{"guest", "dontUseAutomaticSteps"}) {
            a.put(k, a.optString(k, "0"));
        }
        a.put("sendGeneralNotifications", a.optString("sendGeneralNotifications", "1")).put("sendKookboekNotifications", a.optString("sendKookboekNotifications", "1"));
        a.put("paid", false).put("renewal", false).put("adh", new JSONObject()).put("received", new JSONArray()).put("notifications", new JSONArray());
        s.accounts.put(id, a);
        return a;
    }

    /** A live (not deleted) account of a person, by username or e-mail; the general cookbooks' authors do not log in. */
    private JSONObject account(String usernameOrEmail) {
        for (JSONObject a : s.accounts.values()) {
            if (!a.optBoolean("deleted") && !a.optBoolean("general") && usernameOrEmail != null && !usernameOrEmail.isEmpty()
                    && (usernameOrEmail.equalsIgnoreCase(a.optString("username")) || usernameOrEmail.equalsIgnoreCase(a.optString("email")))) {
                return a;
            }
        }
        return null;
    }

    private JSONObject login(Map<String, String> p, JSONObject r) throws JSONException {
        JSONObject a = account(p.get("username"));
        if (a == null || a.optBoolean("general") || !a.getString("hash").equals(hash(p.get("password")))) {
            return r.put("status", "invalidCredentials");
        }
        return r.put("user", a.getString("user")).put("username", a.getString("username")).put("password", p.get("password")).put("email", a.getString("email"));
    }

    private JSONObject createNewUser(Map<String, String> p, JSONObject r) throws JSONException {
        String username = p.getOrDefault("username", "").trim(), email = p.getOrDefault("email", "").trim();
        if (username.isEmpty() || email.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
            return r.put("status", "error");
        }
        if (account(username) != null) {
            return r.put("status", "username_taken");
        }
        if (account(email) != null) {
            return r.put("status", "email_taken");
        }
        JSONObject a = newAccount(id(), username, email, p.get("password"), new JSONObject());
        return r.put("user", a.getString("user")).put("username", username).put("password", p.get("password")).put("email", email);
    }

    private JSONObject createFromGuest(JSONObject a, Map<String, String> p, JSONObject r) throws JSONException {
        String username = p.getOrDefault("username", "").trim(), email = p.getOrDefault("email", "").trim();
        if (!a.optString("guest").equals("1") || username.isEmpty() || email.isEmpty() || p.getOrDefault("newPassword", "").isEmpty()) {
            return r.put("status", "error");
        }
        if (account(username) != null) {
            return r.put("status", "username_taken");
        }
        if (account(email) != null) {
            return r.put("status", "email_taken");
        }
        a.put("username", username).put("email", email).put("guest", "0").put("hash", hash(p.get("newPassword")));
        return r.put("username", username).put("password", p.get("newPassword")).put("email", email);
    }

    private JSONObject updateUser(JSONObject a, Map<String, String> p, JSONObject r) throws JSONException {
        if (!a.getString("hash").equals(hash(p.get("oldPassword")))) {
            return r.put("status", "invalidOldPassword");
        }
        String email = p.get("email");
        if (email != null) {
            JSONObject other = account(email);
            if (other != null && other != a) {
                return r.put("status", "email_taken");
            }
            a.put("email", email.trim());
            r.put("email", email.trim());
        }
        if (p.get("newPassword") != null) {
            a.put("hash", hash(p.get("newPassword")));
            r.put("password", p.get("newPassword"));
        }
        return r;
    }

    private void deleteAll(String uid) throws JSONException {
        for (JSONObject recipe : s.recipes(uid)) {
            deleteRecipe(recipe);
        }
        s.cookbooks.values().removeIf(c -> uid.equals(c.optString("userId")));
        s.accounts.remove(uid);
    }

    /** The configuration as this user gets it: the common values, the subscription and the own daily intake values. */
    private JSONObject configuration(JSONObject a) throws JSONException {
        JSONObject c = new JSONObject(s.configuration.toString());
        boolean paid = a.optBoolean("paid");
        c.put("subscriptionActive", paid ? "1" : "0");
        if (paid) {
            c.put("showAds", "0");
        }
        for (Iterator<String> it = a.getJSONObject("adh").keys(); it.hasNext(); ) {
            String k = it.next();
            c.put(k, a.getJSONObject("adh").get(k));
        }
        c.put("updateId", c.optString("updateId") + "." + Integer.toHexString(c.toString().hashCode()));
        return c;
    }

    private boolean atLimit(JSONObject a, Map<String, JSONObject> store, String limitKey) {
        int count = 0;
        for (JSONObject o : store.values()) {
            count += a.optString("user").equals(o.optString("userId")) ? 1 : 0;
        }
        return !a.optBoolean("paid") && count >= s.configuration.optInt(limitKey, Integer.MAX_VALUE);
    }

    private static String hash(String md5) {
        return new BigInteger(1, digest("SHA-256", "stand-in:" + String.valueOf(md5).toLowerCase())).toString(16);
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String id() {
        return String.valueOf(s.nextId++);
    }

    private String code() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
        }
        return sb.toString();
    }

    // ---- recipes ----

    private JSONObject newRecipe(String uid, JSONObject fields) throws JSONException {
        JSONObject recipe = new JSONObject().put("objectID", id()).put("userId", uid);
        for (String k : RECIPE_FIELDS) {
            recipe.put(k, fields.optString(k, ""));
        }
        recipe.put("soortGerecht", fields.optString("soortGerecht", "")).put("openbaar", "0").put("receptCode", "")
                .put("viewedCounter", "0").put("kookstandUsedCounter", "0").put("matchingRecipes", "").put("images", new JSONArray());
        s.recipes.put(recipe.getString("objectID"), recipe);
        return recipe;
    }

    private void deleteRecipe(JSONObject recipe) throws JSONException {
        String id = recipe.optString("objectID");
        JSONArray images = recipe.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            s.photos.remove(images.optJSONObject(i).optString("storageID"));
        }
        s.recipes.remove(id);
        for (JSONObject c : s.cookbooks.values()) {
            JSONArray list = c.optJSONArray("recipes");
            for (int i = list == null ? -1 : list.length() - 1; i >= 0; i--) {
                if (id.equals(list.optString(i))) {
                    list.remove(i);
                }
            }
            if (id.equals(c.optString("headRecept"))) {
                c.put("headRecept", "");
            }
        }
    }

    /** Own recipes, the general cookbooks' recipes, recipes shared by link and recipes in a shared cookbook. */
    private boolean visible(JSONObject recipe, String uid) {
        String owner = recipe.optString("userId");
        if (owner.equals(uid) || isGeneral(owner) || "1".equals(recipe.optString("openbaar"))) {
            return true;
        }
        for (JSONObject c : s.cookbooks.values()) {
            if ("1".equals(c.optString("openbaar")) && ids(c.optJSONArray("recipes") + "").contains(recipe.optString("objectID"))) {
                return true;
            }
        }
        return false;
    }

    private boolean isGeneral(String userId) {
        JSONObject a = s.accounts.get(userId);
        return a != null && a.optBoolean("general");
    }

    /** A copy for the user (saveObjectFromKookboek, receivedObject): alreadyAdded first, then the limit. */
    private JSONObject copy(JSONObject a, JSONObject src, Map<String, String> p, JSONObject r) throws JSONException {
        String uid = a.getString("user");
        for (JSONObject mine : s.recipes(uid)) {
            if (!"1".equals(p.get("ignoreDuplicate")) && (mine == src || src.optString("objectID").equals(mine.optString("_copiedFrom")))) {
                return r.put("status", "alreadyAdded").put("existingReceptId", mine.getString("objectID"));
            }
        }
        if (atLimit(a, s.recipes, "recipesLimit")) {
            return r.put("status", "reachedLimit");
        }
        JSONObject fields = new JSONObject(src.toString()).put("fromOtherUser", "1");
        JSONObject copy = newRecipe(uid, fields).put("_copiedFrom", src.getString("objectID"));
        JSONArray images = src.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            String sid = new BigInteger(64, random).toString(16);
            if (s.photos.containsKey(image.optString("storageID"))) {
                s.photos.put(sid, s.photos.get(image.optString("storageID")));
            }
            copy.getJSONArray("images").put(imageEntry(sid, image.optString("head_image")));
        }
        return r.put("objectID", copy.getString("objectID")).put("objectType", "recept");
    }

    /** A code shared by another user: a recipe (copied) or a cookbook (listed under the other users' cookbooks). */
    private JSONObject received(JSONObject a, Map<String, String> p, JSONObject r) throws JSONException {
        String code = p.getOrDefault("receptCode", "");
        r.put("receptCode", code);
        for (JSONObject recipe : s.recipes.values()) {
            if (!code.isEmpty() && code.equals(recipe.optString("receptCode")) && "1".equals(recipe.optString("openbaar"))) {
                return copy(a, recipe, p, r);
            }
        }
        for (JSONObject c : s.cookbooks.values()) {
            if (!code.isEmpty() && code.equals(c.optString("kookboekCode")) && "1".equals(c.optString("openbaar"))) {
                if (!c.optString("userId").equals(a.getString("user")) && !ids(a.getJSONArray("received").toString()).contains(c.getString("id"))) {
                    a.getJSONArray("received").put(c.getString("id"));
                }
                return r.put("objectType", "kookboek").put("kookboekID", c.getString("id"));
            }
        }
        return r.put("status", "not_found");
    }

    private JSONObject pdf(JSONObject recipe, String uid, Map<String, String> p, JSONObject r) throws JSONException {
        if (recipe == null || !visible(recipe, uid)) {
            return r.put("status", "not_found");
        }
        String title = recipe.optString("naam").isEmpty() ? "Recept" : recipe.optString("naam");
        List<String> lines = new ArrayList<>();
        String persons = p.getOrDefault("persons", recipe.optString("aantalPersonen"));
        if (StandInServer.parse(persons) > 0) {
            lines.add("Voor " + persons + " personen");
        }
        lines.add("");
        lines.add("INGREDIËNTEN");
        lines.addAll(Arrays.asList(Documents.plain(p.getOrDefault("convertedIngredienten", recipe.optString("ingredienten"))).split("\n")));
        lines.add("");
        lines.add("BEREIDING");
        lines.addAll(Arrays.asList(Documents.plain(p.getOrDefault("convertedBereiding", recipe.optString("omschrijving"))).split("\n")));
        if (!recipe.optString("opmerkingen").isEmpty()) {
            lines.add("");
            lines.add("OPMERKINGEN");
            lines.addAll(Arrays.asList(recipe.optString("opmerkingen").split("\n")));
        }
        byte[] pdf = Documents.pdf(title, lines, "1".equals(p.get("addImages")) ? s.photos.get(headPhoto(recipe)) : null);
        return r.put("dataBase64", Base64.getEncoder().encodeToString(pdf)).put("title", title)
                .put("filename", title.replaceAll("[^0-9A-Za-z]+", "_") + ".pdf").put("mailMessage", "In de bijlage vind je het recept " + title + ".");
    }

    /** The recipe a page carries (schema.org Recipe) becomes the user's new recipe; the same site twice is alreadyAdded. */
    private JSONObject parseSite(JSONObject a, Map<String, String> p, JSONObject r) throws JSONException {
        String site = p.getOrDefault("site", "");
        JSONObject found = Documents.findRecipe(p.getOrDefault("contents", ""));
        if (found == null) {
            return r.put("status", "site_not_supported").put("site", site);
        }
        for (JSONObject mine : s.recipes(a.getString("user"))) {
            if (!"1".equals(p.get("ignoreDuplicate")) && !site.isEmpty() && site.equals(mine.optString("bronURL"))) {
                return r.put("status", "alreadyAdded").put("site", site).put("existingReceptId", mine.getString("objectID"));
            }
        }
        if (atLimit(a, s.recipes, "recipesLimit")) {
            return r.put("status", "reachedLimit").put("site", site);
        }
        String time = Documents.minutes(found.opt("totalTime"));
        if (time.isEmpty() && (found.has("cookTime") || found.has("prepTime"))) {
            time = String.valueOf(StandInServer.parse(Documents.minutes(found.opt("cookTime"))) + StandInServer.parse(Documents.minutes(found.opt("prepTime"))));
        }
        String host = site.replaceFirst("^\\w+://", "").replaceFirst("[/:?#].*", "");
        JSONObject fields = new JSONObject().put("naam", Documents.text(found.opt("name")))
                .put("ingredienten", Documents.text(found.has("recipeIngredient") ? found.opt("recipeIngredient") : found.opt("ingredients")))
                .put("omschrijving", Documents.text(found.opt("recipeInstructions"))).put("aantalPersonen", Documents.yield(found.opt("recipeYield")))
                .put("bereidingstijd", time).put("bronURL", site).put("bron", host);
        JSONObject recipe = newRecipe(a.getString("user"), fields);
        r.put("objectID", recipe.getString("objectID")).put("site", site);
        String[][] reply = {{"receptTitle", "naam"}, {"receptIngredienten", "ingredienten"}, {"receptBereiding", "omschrijving"},
                {"receptPersons", "aantalPersonen"}, {"receptBereidingstijd", "bereidingstijd"}};
        for (String[] k : reply) {
            if (!fields.getString(k[1]).isEmpty()) {
                r.put(k[0], fields.getString(k[1]));
            }
        }
        return r.put("photoUrl", Documents.image(found.opt("image"), site));
    }

    /** The recipe printed in a photo (OCR): the first line is the title, then the lines under "Ingrediënten" and under "Bereiding". */
    private JSONObject recipeFromPhoto(JSONObject a, Map<String, String> p, JSONObject r) throws JSONException, IOException {
        if (atLimit(a, s.recipes, "recipesLimit")) {
            return r.put("status", "reachedLimit");
        }
        byte[] photo = Base64.getMimeDecoder().decode(p.getOrDefault("imgData", ""));
        List<String> lines = split(Images.text(photo), "\n");
        int ingredients = -1, steps = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = fold(lines.get(i));
            if (ingredients < 0 && line.startsWith("ingredi")) {
                ingredients = i;
            } else if (ingredients >= 0 && steps < 0 && (line.startsWith("bereiding") || line.startsWith("werkwijze"))) {
                steps = i;
            }
        }
        if (ingredients < 1 || steps <= ingredients + 1 || steps >= lines.size() - 1) {
            return r.put("status", "no recipe found in photo");
        }
        String sid = new BigInteger(64, random).toString(16);
        s.photos.put(sid, photo);
        JSONObject recipe = newRecipe(a.getString("user"), new JSONObject().put("naam", String.join(" ", lines.subList(0, ingredients)))
                .put("ingredienten", String.join("\n", lines.subList(ingredients + 1, steps)))
                .put("omschrijving", String.join("\n", lines.subList(steps + 1, lines.size()))));
        recipe.getJSONArray("images").put(imageEntry(sid, "1"));
        return r.put("objectID", recipe.getString("objectID")).put("imageStorageId", sid);
    }

    // ---- photos ----

    static JSONObject imageEntry(String sid, String head) throws JSONException {
        return new JSONObject().put("image", sid).put("title", "").put("imageID", sid).put("storageID", sid)
                .put("head_image", head).put("isSquare", "0");
    }

    private static JSONObject imageOf(JSONObject recipe, String sid) {
        JSONArray images = recipe.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            if (sid.equals(images.optJSONObject(i).optString("storageID"))) {
                return images.optJSONObject(i);
            }
        }
        return null;
    }

    private static void setHead(JSONObject recipe, String sid) throws JSONException {
        JSONArray images = recipe.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            images.getJSONObject(i).put("head_image", sid.equals(images.getJSONObject(i).optString("storageID")) ? "1" : "0");
        }
    }

    private void deletePhoto(JSONObject recipe, String sid) throws JSONException {
        JSONArray images = recipe.getJSONArray("images");
        boolean wasHead = "1".equals(imageOf(recipe, sid).optString("head_image"));
        for (int i = images.length() - 1; i >= 0; i--) {
            if (sid.equals(images.getJSONObject(i).optString("storageID"))) {
                images.remove(i);
            }
        }
        s.photos.remove(sid);
        if (wasHead && images.length() > 0) {
            setHead(recipe, images.getJSONObject(0).getString("storageID"));
        }
    }

    private String headPhoto(JSONObject recipe) {
        JSONArray images = recipe == null ? null : recipe.optJSONArray("images");
        String first = null;
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            first = first == null ? image.optString("storageID") : first;
            if ("1".equals(image.optString("head_image"))) {
                return image.optString("storageID");
            }
        }
        return first;
    }

    // ---- cookbooks ----

    /** general: the seed's; own: the user's, sorted by sortKey; otherUser: shared cookbooks the user received and that are still shared. */
    private JSONArray cookbookList(String uid, String type, String sortKey) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : s.cookbooks.values()) {
            boolean general = c.optBoolean("general");
            if (type.equals("general") ? general : !general && (type.equals("own") ? uid.equals(c.optString("userId"))
                    : "1".equals(c.optString("openbaar")) && ids(s.accounts.get(uid).getJSONArray("received").toString()).contains(c.optString("id")))) {
                list.add(c);
            }
        }
        Comparator<JSONObject> order = null;
        if ("sortRecentlyUsedAsc".equals(sortKey)) {
            order = Comparator.comparingInt((JSONObject c) -> c.optInt("lastOpened")).reversed();
        } else if ("sortNameAsc".equals(sortKey) || "sortNameDesc".equals(sortKey)) {
            order = Comparator.comparing((JSONObject c) -> c.optString("subtitle").toLowerCase());
        } else if ("sortTimeDesc".equals(sortKey)) {
            order = Collections.reverseOrder(Comparator.comparingInt((JSONObject c) -> StandInServer.parse(c.optString("id"))));
        }
        if (order != null) {
            list.sort("sortNameDesc".equals(sortKey) ? order.reversed() : order);
        }
        JSONArray out = new JSONArray();
        for (JSONObject c : list) {
            out.put(cookbookView(c, type));
        }
        return out;
    }

    private JSONObject cookbookView(JSONObject c, String type) throws JSONException {
        boolean general = c.optBoolean("general");
        JSONObject v = new JSONObject().put("id", c.getString("id")).put("type", type != null ? type : general ? "general" : "otherUser")
                .put("title", c.optString("title")).put("subtitle", c.optString("subtitle")).put("userId", c.optString("userId"))
                .put("openbaar", c.optString("openbaar", "0")).put("kookboekCode", c.optString("kookboekCode")).put("headRecept", c.optString("headRecept"))
                .put("imageBase", s.base + "photos/");
        if (general) {
            String photo = c.optString("photo");
            v.put("imageUrl", photo.isEmpty() ? "" : s.base + "photos/" + photo + "/300x300/image.jpg");
            v.put("backgroundImageUrl", photo.isEmpty() ? "" : s.base + "photos/" + photo + "/1024x768/image.jpg");
        } else {
            List<String> ids = ids(c.optJSONArray("recipes") + "");
            String head = ids.contains(c.optString("headRecept")) ? c.optString("headRecept") : ids.isEmpty() ? null : ids.get(0);
            String photo = head == null ? null : headPhoto(s.recipes.get(head));
            v.put("imageUrl", photo == null ? "" : photo).put("backgroundImageUrl", photo == null ? "" : s.base + "photos/" + photo + "/1024x768/image.jpg");
        }
        return v;
    }

    private List<String> bookNames(JSONObject recipe, String uid) {
        List<String> names = new ArrayList<>();
        for (JSONObject c : s.cookbooks(uid)) {
            if (!c.optBoolean("general") && ids(c.optJSONArray("recipes") + "").contains(recipe.optString("objectID"))) {
                names.add(c.optString("subtitle").isEmpty() ? "(naamloos)" : c.optString("subtitle"));
            }
        }
        return names;
    }

    // ---- search.php ----

    /** The list of objects for search.php: a header first ({resultCount}, or {newRecipesList} for the file cache), then the page. */
    List<JSONObject> search(Map<String, String> p) throws JSONException {
        String uid = p.getOrDefault("user", "");
        if (!s.accounts.containsKey(uid) && s.account(uid) != null) {
            uid = s.account(uid).getString("user");
        }
        List<JSONObject> out = new ArrayList<>();
        JSONObject header = new JSONObject();
        out.add(header);
        if ("retrieveObjectsForFileCache".equals(p.get("function"))) {
            JSONObject known;
            try {
                known = new JSONObject(p.getOrDefault("recipesList", "{}"));
            } catch (JSONException e) {
                known = new JSONObject();
            }
            JSONObject all = new JSONObject();
            for (JSONObject recipe : s.recipes(uid)) {
                JSONObject v = view(recipe, uid);
                String version = Integer.toHexString(v.toString().hashCode());
                all.put("object_" + recipe.getString("objectID"), version);
                if (!version.equals(known.optString("object_" + recipe.getString("objectID")))) {
                    out.add(v);
                }
            }
            // An empty element would reach the app as a String; no list at all means "nothing to keep".
            if (all.length() > 0) {
                header.put("newRecipesList", all);
            }
            return out;
        }
        List<JSONObject> list = new ArrayList<>();
        JSONObject book = s.cookbooks.get(p.getOrDefault("kookboekId", ""));
        String sort = null;
        for (String k : SORTS) {
            sort = "1".equals(p.get(k)) ? k : sort;
        }
        if (p.containsKey("objects")) {
            for (String id : split(p.get("objects"), ",")) {
                if (s.recipes.containsKey(id) && visible(s.recipes.get(id), uid)) {
                    list.add(s.recipes.get(id));
                }
            }
        } else if (p.containsKey("kookboekId")) {
            if (book != null && (book.optBoolean("general") || uid.equals(book.optString("userId")) || "1".equals(book.optString("openbaar")))) {
                for (String id : ids(book.optJSONArray("recipes") + "")) {
                    list.add(s.recipes.get(id));
                }
            }
        } else if (p.containsKey("otherDataUserId")) {
            for (JSONObject recipe : s.recipes(p.get("otherDataUserId"))) {
                if (isGeneral(p.get("otherDataUserId")) || "1".equals(recipe.optString("openbaar"))) {
                    list.add(recipe);
                }
            }
        } else if (p.containsKey("inspiratieId") || "1".equals(p.get("searchInInspiratie"))) {
            JSONObject item = null;
            JSONArray items = s.seed.getJSONArray("inspiratie");
            for (int i = 0; i < items.length(); i++) {
                item = items.getJSONObject(i).optString("id").equals(p.get("inspiratieId")) ? items.getJSONObject(i) : item;
            }
            if (item != null && item.has("recipes")) {
                for (String id : ids(item.getJSONArray("recipes").toString())) {
                    if (s.recipes.containsKey(id)) {
                        list.add(s.recipes.get(id));
                    }
                }
            } else {
                for (JSONObject recipe : s.recipes.values()) {
                    if (isGeneral(recipe.optString("userId"))) {
                        list.add(recipe);
                    }
                }
            }
            // The randomizer's reload button asks for a new pick each time.
            if (item != null && "random".equals(item.optString("id")) && sort == null) {
                Collections.shuffle(list);
            }
        } else {
            list.addAll(s.recipes(uid));
            Collections.reverse(list);
        }
        list.removeIf(recipe -> !matches(recipe, p));
        if (sort != null && !sort.startsWith("sortSelection")) {
            list.sort(comparator(sort));
        } else if (sort != null) {
            JSONObject sortBook = s.cookbooks.get(p.getOrDefault("kookboekIdForSort", ""));
            List<String> order = sortBook == null ? new ArrayList<>() : ids(sortBook.optJSONArray("recipes") + "");
            list.sort(Comparator.comparingInt((JSONObject recipe) -> order.indexOf(recipe.optString("objectID"))));
            if (sort.endsWith("Desc")) {
                Collections.reverse(list);
            }
        }
        header.put("resultCount", String.valueOf(list.size()));
        int start = Math.max(0, StandInServer.parse(p.get("startAt")));
        int limit = p.containsKey("limit") ? StandInServer.parse(p.get("limit")) : list.size();
        for (int i = start; i < Math.min(list.size(), start + limit); i++) {
            JSONObject v = view(list.get(i), uid);
            if (book != null) {
                v.put("head", list.get(i).optString("objectID").equals(book.optString("headRecept")) ? "1" : "0");
            }
            out.add(v);
        }
        return out;
    }

    /** name (in naam), category (any of ";"-separated names, "__" for "&") and textFilter (all words, "-word" excludes), accent-insensitive. */
    private static boolean matches(JSONObject recipe, Map<String, String> p) {
        String name = p.get("name");
        if (name != null && !name.isEmpty() && !fold(recipe.optString("naam")).contains(fold(name))) {
            return false;
        }
        String category = p.get("category");
        if (category != null && !category.isEmpty()) {
            boolean any = false;
            for (String wanted : category.split(";")) {
                for (String has : split(recipe.optString("soortGerecht"), ",")) {
                    any |= has.equalsIgnoreCase(wanted.replace("__", "&").trim());
                }
            }
            if (!any) {
                return false;
            }
        }
        String text = fold(String.join(" ", recipe.optString("naam"), recipe.optString("tags"), recipe.optString("ingredienten"),
                recipe.optString("soortGerecht"), recipe.optString("omschrijving")));
        for (String word : split(fold(p.getOrDefault("textFilter", "")), "\\s+")) {
            if (word.startsWith("-") ? word.length() >= 4 && text.contains(word.substring(1)) : word.length() >= 3 && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static Comparator<JSONObject> comparator(String sort) {
        String field = sort.startsWith("sortName") ? "naam" : sort.startsWith("sortBereidingstijd") ? "totalBereidingstijd"
                : sort.startsWith("sortViewed") ? "viewedCounter" : sort.startsWith("sortKookstand") ? "kookstandUsedCounter" : "objectID";
        Comparator<JSONObject> c = field.equals("naam") ? Comparator.comparing((JSONObject r) -> r.optString("naam").toLowerCase())
                : Comparator.comparingInt((JSONObject r) -> StandInServer.parse(field.equals("totalBereidingstijd") ? totalTime(r) : r.optString(field)));
        return sort.endsWith("Desc") ? c.reversed() : c;
    }

    private static String totalTime(JSONObject recipe) {
        String a = recipe.optString("voorbereidingstijd"), b = recipe.optString("bereidingstijd");
        return a.isEmpty() && b.isEmpty() ? "" : String.valueOf(StandInServer.parse(a) + StandInServer.parse(b));
    }

    /** A recipe as the user gets it: stored fields, images as {image: [JSON text]}, and the derived ones. */
    private JSONObject view(JSONObject recipe, String uid) throws JSONException {
        JSONObject v = new JSONObject();
        for (Iterator<String> it = recipe.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_") && !k.equals("images")) {
                v.put(k, recipe.get(k));
            }
        }
        JSONArray images = new JSONArray();
        for (int i = 0; i < recipe.getJSONArray("images").length(); i++) {
            images.put(recipe.getJSONArray("images").getJSONObject(i).toString());
        }
        if (images.length() > 0) {
            v.put("images", new JSONObject().put("image", images));
        }
        v.put("totalBereidingstijd", totalTime(recipe)).put("imageBase", s.base + "photos/");
        if (uid.equals(recipe.optString("userId"))) {
            List<String> names = bookNames(recipe, uid);
            v.put("inKookboek", names.isEmpty() ? "0" : "1").put("kookboekenForDisplay", String.join(", ", names)).put("kookboekenCount", String.valueOf(names.size()));
        }
        return v;
    }

    // ---- small helpers ----

    private static JSONArray sorted(JSONArray array, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        list.sort(Comparator.comparing((JSONObject o) -> o.optString(key).toLowerCase()));
        return new JSONArray(list);
    }

    /** Ids from JSON array text ("[\"12\",\"15\"]") or a comma list ("12,15"). */
    private static List<String> ids(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.equals("null")) {
            return out;
        }
        for (String id : split(text.replaceAll("[\\[\\]\"]", ""), ",")) {
            out.add(id);
        }
        return out;
    }

    private static List<String> split(String text, String regex) {
        List<String> out = new ArrayList<>();
        for (String part : (text == null ? "" : text).split(regex)) {
            if (!part.trim().isEmpty()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
