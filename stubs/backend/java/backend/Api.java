// Stands in for the taxi app's own backend server: the HTTP endpoints under utils.API_URL, each
// answering in the shape its caller in the app reads. Every call but login, login/confirm,
// geocoding.php, directions/json, version, the card page and the images needs "Authorization: Basic <token>".
package backend;

import backend.Backend.Card;
import backend.Backend.CardPage;
import backend.Backend.ChatMessage;
import backend.Backend.Customer;
import backend.Backend.Notice;
import backend.Backend.Order;
import backend.Backend.Point;
import backend.Backend.Tariff;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.Backend.list;
import static backend.Backend.obj;

@ChannelHandler.Sharable
final class Api extends SimpleChannelInboundHandler<FullHttpRequest> {

    private static final Map<String, Object> UNAUTHORIZED = obj("status", "false", "error", "401");

    // Netty rather than the JDK's HttpServer: the app sends some characters unencoded (the "|" of
    // the directions waypoints), which the JDK server refuses as a bad request URI.
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
        Object reply;
        try {
            String uri = req.uri();
            int q = uri.indexOf('?');
            String path = (q < 0 ? uri : uri.substring(0, q)).replaceFirst("^/+", "");
            Map<String, String> p = form(q < 0 ? null : uri.substring(q + 1));
            p.putAll(form(req.content().toString(StandardCharsets.UTF_8)));
            String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION);
            synchronized (Backend.class) {
                reply = route(req.method().name(), path, p, auth);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        String body, type = "application/json; charset=utf-8";
        if (reply == null) {
            body = "{\"status\":\"false\",\"error\":\"404\"}";
        } else if (reply instanceof String) {
            body = (String) reply;
            type = "text/html; charset=utf-8";
        } else if (reply instanceof byte[]) {
            body = null;
            type = ((byte[]) reply)[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
        } else {
            body = Backend.write(reply);
        }
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                reply == null ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.OK,
                body == null ? Unpooled.wrappedBuffer((byte[]) reply) : Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        HttpUtil.setContentLength(res, res.content().readableBytes());
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(res, keepAlive);
        if (keepAlive) ctx.writeAndFlush(res);
        else ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    private Object route(String method, String path, Map<String, String> p, String auth) {
        if (Backend.failing.contains(path)) return null;
        // Open to all
        switch (path) {
            case "login":
                return login(p.get("phone"));
            case "login/confirm":
                return confirm(p.get("phone"), p.get("code"));
            case "geocoding.php":
                return geocoding(p);
            case "directions/json":
                return directions(p);
            case "version":
                return obj("version", Backend.version);
        }
        if (path.startsWith("card/page/")) return cardPage(path.substring("card/page/".length()));
        if (path.startsWith("img/")) return image(path);

        Customer me = null;
        if (auth != null && auth.startsWith("Basic ")) {
            Long id = Backend.sessions.get(auth.substring(6).trim());
            if (id != null) me = Backend.customerById(id);
        }
        if (me == null) return UNAUTHORIZED;

        if (path.startsWith("chat/order/")) return chat(me, method, path.substring("chat/order/".length()), p.get("message"));
        if (path.startsWith("notification/read/")) return notificationRead(me, path.substring("notification/read/".length()));
        switch (path) {
            case "detail":
                return detail(me);
            case "customer/update":
                return updateCustomer(me, p);
            case "calculate/price":
                return price(me, p);
            case "order/new":
                return newOrder(me, p);
            case "order/update":
                return updateOrder(me, p.get("routes"));
            case "order/star":
                return star(me, p);
            case "order/delete":
                return deleteOrder(me, p.get("order_id"));
            case "users.php":
                return "ORDER_STATUS_UPDATE".equals(p.get("fn")) ? statusUpdate(me, p.get("status"), p.get("uuid")) : null;
            case "feedback":
                return feedback(me, p.get("description"), p.get("order_id"));
            case "promo":
                return promo(me, p.get("promo_code"));
            case "payment/type":
                return payType(me, p.get("pay_type"));
            case "card/save":
                return cardSave(me);
            case "card/delete":
                return cardDelete(me, p.get("id"));
            case "payposterror_card":
                return retryFailedPayment(me);
            case "address/search":
                return search(p.get("text"));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------ sign-in

    private Object login(String phone) {
        phone = phone == null ? "" : phone.replace(" ", "");
        if (!phone.matches("\\+?[0-9]{9,15}")) return obj("status", "false", "message", "Telefon nömrəsi yanlışdır");
        Customer c = Backend.customerOrCreate(phone);
        c.pendingCode = String.format(Locale.ROOT, "%04d", Backend.RANDOM.nextInt(10000));
        c.smsCode = c.pendingCode;
        Backend.sms.sendCode(phone, c.pendingCode);
        return obj("status", "true", "message", "Kod göndərildi");
    }

    private Object confirm(String phone, String code) {
        Customer c = Backend.customers.get(phone == null ? "" : phone.replace(" ", ""));
        if (c == null || c.pendingCode == null || !c.pendingCode.equals(code == null ? "" : code.trim())) {
            return obj("status", "false", "message", "Kod yanlışdır");
        }
        c.pendingCode = null;
        return obj("status", "true", "access_token", Backend.tokenFor(c), "id", c.id);
    }

    // ------------------------------------------------------------ customer

    private Object detail(Customer c) {
        if (c.status == Backend.BLOCKED) return obj("status", "false", "message", "Hesab məhdudlaşdırılıb");
        String base = Backend.base();
        Map<String, Object> d = obj("status", "true", "minimum_balance", 2,
                "customer", obj("id", c.id, "firstname", c.firstname, "lastname", c.lastname, "phone", c.phone,
                        "language", c.language, "home_name", c.homeName, "home_lat", c.homeLat, "home_lng", c.homeLng,
                        "work_name", c.workName, "work_lat", c.workLat, "work_lng", c.workLng, "discount", c.discount,
                        "group", c.group, "status", c.status, "sms_code", c.smsCode, "balance", c.balance,
                        "pay_type", c.payType, "favorite", c.favorite, "favorite_title", c.favoriteTitle,
                        "favorite_message", c.favoriteMessage, "favorite_image_url", c.favoriteImageUrl,
                        "promo", c.promo, "fcm_registered_id", c.fcmRegisteredId),
                "setting", obj("promo_aksiya", 1, "order_timeout", 120000, "profile_img", base + "img/customers/",
                        "profile_img_upload", base + "img/upload/", "driver_profile_img", base + "img/drivers/"));
        if (c.card != null) d.put("payment_info", list(obj("id", c.card.id, "pay_card_num", c.card.number)));
        if (c.failedPaymentId != 0) d.put("faild_payment", list(obj("id", c.failedPaymentId, "faild_amount", c.failedPaymentAmount)));
        List<Object> ads = new ArrayList<>();
        for (Geo.Place pl : Geo.PLACES) if (pl.advert) ads.add(obj("name", pl.name, "lat", pl.lat, "lng", pl.lng, "type", "advert"));
        d.put("adLocations", ads);
        List<Object> history = new ArrayList<>();
        for (int i = Backend.orders.size() - 1; i >= 0; i--) {
            Order o = Backend.orders.get(i);
            if (o.customerId == c.id && !o.active() && !o.deleted) history.add(orderJson(o));
        }
        d.put("customer_orders", history);
        List<Object> notes = new ArrayList<>();
        for (Notice n : Backend.notifications(c.id)) {
            notes.add(obj("id", n.id, "title", n.title, "message", n.message, "username", c.firstname,
                    "read", n.read, "date", n.date, "img_url", n.imgUrl));
        }
        d.put("customer_notifications", notes);
        Order cur = Backend.current(c.id);
        d.put("customer_last_order", cur == null ? obj() : orderJson(cur));
        return d;
    }

    /** One order as customer_last_order and customer_orders carry it. */
    private static Map<String, Object> orderJson(Order o) {
        Point from = o.points.get(0);
        List<Object> destination = new ArrayList<>();
        for (Point pt : o.points.subList(1, o.points.size())) destination.add(obj("name", pt.name, "lat", pt.lat, "lng", pt.lng));
        Map<String, Object> taxi = o.driver == null ? obj() : obj("firstname", o.driver.firstname, "lastname", o.driver.lastname,
                "code", o.driver.code, "number", o.driver.number, "phone", o.driver.phone, "color", o.driver.color,
                "model", o.driver.model, "latitude", o.driver.lat, "longitude", o.driver.lng);
        Map<String, Object> m = obj("id", o.id, "status", o.status, "tariff_id", o.tariffId, "tariff_name", o.tariffName,
                "payment_method", Backend.payName(o.payType), "pay_type", o.payType, "price", o.price,
                "order_value", String.format(Locale.ROOT, "%.1f", o.km), "date", o.date, "time", o.time,
                "delivery_time", o.deliveryTime, "index", o.index, "routes", o.routes, "orign_name", from.name,
                "orign_lat", from.lat, "orign_lng", from.lng, "destination", destination,
                "tips", obj("0", "0", "1", "1", "2", "2", "3", "3", "4", "5"), "taxi_object", taxi,
                "comment", o.comment, "star", o.star, "tip", o.tip == null ? "" : o.tip);
        m.keySet().removeAll(o.omit);
        return m;
    }

    private Object updateCustomer(Customer c, Map<String, String> p) {
        if (p.containsKey("firstname")) c.firstname = p.get("firstname");
        if (p.containsKey("lastname")) c.lastname = p.get("lastname");
        if (p.containsKey("home_name")) c.homeName = p.get("home_name");
        if (p.containsKey("work_name")) c.workName = p.get("work_name");
        if (p.containsKey("fcm_registered_id")) c.fcmRegisteredId = p.get("fcm_registered_id");
        try {
            if (p.containsKey("language")) c.language = Integer.parseInt(p.get("language"));
            if (p.containsKey("home_lat")) c.homeLat = Double.parseDouble(p.get("home_lat"));
            if (p.containsKey("home_lng")) c.homeLng = Double.parseDouble(p.get("home_lng"));
            if (p.containsKey("work_lat")) c.workLat = Double.parseDouble(p.get("work_lat"));
            if (p.containsKey("work_lng")) c.workLng = Double.parseDouble(p.get("work_lng"));
        } catch (NumberFormatException e) {
            return obj("status", "false", "message", "Yanlış məlumat");
        }
        return obj("status", "true", "message", "Məlumatlar yeniləndi");
    }

    // ------------------------------------------------------------ orders

    private Object price(Customer c, Map<String, String> p) {
        List<Point> points = Backend.parseRoutes(p.get("routes"));
        double km;
        if (points != null && points.size() >= 2) {
            km = Backend.km(points);
        } else {
            try {
                km = Double.parseDouble(p.get("km"));
            } catch (RuntimeException e) {
                km = 0;
            }
            if (km <= 0) return obj("status", "false", "message", "Ünvan seçilməyib");
        }
        List<Object> results = new ArrayList<>();
        for (Tariff t : Backend.TARIFFS) {
            results.add(obj("id", t.id, "name", t.name, "price", Backend.price(t, km, c), "payment_method", c.payType,
                    "km", String.format(Locale.ROOT, "%.1f", km)));
        }
        return obj("status", "true", "results", results);
    }

    private Object newOrder(Customer c, Map<String, String> p) {
        if (Backend.current(c.id) != null) return obj("status", "false", "message", "Aktiv sifarişiniz var");
        List<Point> points = Backend.parseRoutes(p.get("address"));
        if (points == null || points.size() < 2) return obj("status", "false", "message", "Ünvan seçilməyib");
        int payType;
        try {
            payType = Integer.parseInt(p.get("payment_method"));
        } catch (RuntimeException e) {
            payType = c.payType;
        }
        if (payType == 2 && c.card == null) return obj("status", "false", "message", "Bank kartı əlavə edilməyib");
        Order o = Backend.newOrder(c, points, p.get("address"), payType);
        o.comment = p.containsKey("comment") ? p.get("comment") : "";
        o.appVersion = p.containsKey("app_version") ? p.get("app_version") : "";
        Backend.fcm(c.id, "0");
        return obj("status", "true", "message", "Sifariş qəbul edildi", "order_id", o.id);
    }

    private Object updateOrder(Customer c, String routes) {
        Order o = Backend.current(c.id);
        List<Point> points = Backend.parseRoutes(routes);
        if (o == null) return obj("status", "false", "message", "Aktiv sifariş yoxdur");
        if (points == null || points.size() < 2) return obj("status", "false", "message", "Ünvan seçilməyib");
        o.points = points;
        o.routes = routes;
        o.km = Backend.km(points);
        o.price = Backend.price(Backend.tariff(o.tariffId), o.km, c);
        Backend.fcm(c.id, "5");
        return obj("status", "true", "price", o.price);
    }

    /** The customer's order with this id; "0", "" or an unknown id mean the current (else the latest) order. */
    private static Order ownOrder(Customer c, String id) {
        Order latest = null;
        for (Order o : Backend.orders) {
            if (o.customerId != c.id) continue;
            if (String.valueOf(o.id).equals(id)) return o;
            latest = o;
        }
        Order cur = Backend.current(c.id);
        return cur != null ? cur : latest;
    }

    private Object star(Customer c, Map<String, String> p) {
        Order o = ownOrder(c, p.get("order_id"));
        if (o == null) return obj("status", "false", "message", "Sifariş tapılmadı");
        try {
            o.star = Integer.parseInt(p.get("star"));
        } catch (RuntimeException e) {
            return obj("status", "false", "message", "Ulduz seçilməyib");
        }
        o.starText = p.containsKey("description") ? p.get("description") : "";
        o.tip = p.containsKey("tip") ? p.get("tip") : "0";
        return obj("status", "true", "message", "Təşəkkür edirik");
    }

    private Object deleteOrder(Customer c, String id) {
        for (Order o : Backend.orders) {
            if (o.customerId == c.id && String.valueOf(o.id).equals(id) && !o.active()) {
                o.deleted = true;
                return obj("success", "true");
            }
        }
        return obj("success", "false");
    }

    private Object statusUpdate(Customer c, String status, String uuid) {
        Order o = ownOrder(c, uuid);
        if (!String.valueOf(Backend.CANCELLED).equals(status) || o == null || !o.active() || o.status == 8) {
            return obj("status", "false", "message", "Sifarişi ləğv etmək mümkün deyil");
        }
        if (Backend.driverOrder == o) Backend.driverOrder = null;
        Backend.setStatus(o, Backend.CANCELLED);
        return obj("status", "true", "message", "Sifariş ləğv edildi");
    }

    private Object feedback(Customer c, String text, String orderId) {
        if (text == null || text.trim().isEmpty()) return obj("status", "false", "message", "Mətn boşdur");
        Backend.feedback.add(new Backend.Feedback(c.id, orderId == null ? "" : orderId, text));
        return obj("status", "true", "message", "Təşəkkür edirik, rəyiniz qəbul olundu");
    }

    private Object chat(Customer c, String method, String orderId, String message) {
        Order o = ownOrder(c, orderId);
        if (o == null) return obj("status", "false", "message", "Sifariş tapılmadı");
        if ("POST".equals(method)) {
            if (message == null || message.trim().isEmpty()) return obj("status", "false", "message", "Mətn boşdur");
            o.chat.add(new ChatMessage("client", c.firstname, message));
            return obj("status", "true");
        }
        List<Object> data = new ArrayList<>();
        for (ChatMessage m : o.chat) data.add(obj("sender", m.sender, "senderDetail", m.senderDetail, "message", m.message));
        return obj("status", "true", "data", data);
    }

    private Object notificationRead(Customer c, String id) {
        for (Notice n : Backend.notifications(c.id)) {
            if (String.valueOf(n.id).equals(id)) {
                n.read = 1;
                return obj("status", "true");
            }
        }
        return obj("status", "false", "message", "Bildiriş tapılmadı");
    }

    // ------------------------------------------------------------ promo and payments

    private Object promo(Customer c, String code) {
        code = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        Double bonus = Backend.PROMOS.get(code);
        if (bonus == null) {
            for (Customer other : Backend.customers.values()) if (other != c && code.equals(other.promo)) bonus = 2.0;
        }
        if (bonus == null) return obj("status", "false", "message", "Promo kod yanlışdır");
        if (c.usedPromos.contains(code)) return obj("status", "false", "message", "Bu promo kod artıq istifadə olunub");
        c.usedPromos.add(code);
        c.balance = Backend.money(Double.parseDouble(c.balance) + bonus);
        return obj("status", "true", "message", "Balansınıza " + Backend.money(bonus) + " ₼ əlavə olundu");
    }

    private Object payType(Customer c, String value) {
        int t;
        try {
            t = Integer.parseInt(value);
        } catch (RuntimeException e) {
            t = -1;
        }
        if (t < 0 || t > 2) return obj("status", "false", "message", "Yanlış ödəniş növü");
        if (t == 2 && c.card == null) return obj("status", "false", "message", "Bank kartı əlavə edilməyib");
        c.payType = t;
        return obj("status", "true");
    }

    private Object cardSave(Customer c) {
        CardPage page = new CardPage();
        page.id = ++Backend.seq;
        page.customerId = c.id;
        Backend.cardPages.add(page);
        return obj("status", "true", "url", Backend.base() + "card/page/" + page.id);
    }

    private Object cardPage(String id) {
        for (CardPage page : Backend.cardPages) {
            if (String.valueOf(page.id).equals(id)) {
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Kart</title></head><body>"
                        + "<h2>Bank kartının əlavə edilməsi</h2><p>Yoxlama ödənişi: 0.01 ₼</p><p id=\"state\">"
                        + (page.paid ? "Ödənildi" : "Ödəniş gözlənilir") + "</p></body></html>";
            }
        }
        return null;
    }

    private Object cardDelete(Customer c, String id) {
        Card card = c.card;
        if (card == null || !String.valueOf(card.id).equals(id)) return obj("status", "false", "message", "Kart tapılmadı");
        c.card = null;
        if (c.payType == 2) c.payType = 1;
        return obj("status", "true", "message", "Kart silindi");
    }

    /** Retries the failed card payment; unless a test paid it, it fails again and the customer goes back to cash. */
    private Object retryFailedPayment(Customer c) {
        if (c.failedPaymentId == 0) return obj("status", "true", "message", "Borc yoxdur");
        if (c.failedPaymentPaid) {
            c.failedPaymentId = 0;
            c.failedPaymentAmount = "";
            c.failedPaymentPaid = false;
            return obj("status", "true", "message", "Ödəniş qəbul edildi");
        }
        c.payType = 1;
        return obj("status", "false", "message", "Ödəniş alınmadı");
    }

    // ------------------------------------------------------------ places and routes

    private Object search(String text) {
        List<Object> results = new ArrayList<>();
        for (Geo.Place pl : Geo.search(text == null ? "" : text)) {
            results.add(obj("id", pl.id, "name", pl.name, "street", pl.street, "latitude", pl.lat, "longitude", pl.lng));
            if (results.size() == 10) break;
        }
        return obj("status", "true", "results", results);
    }

    private Object geocoding(Map<String, String> p) {
        Geo.Place pl;
        try {
            pl = Geo.nearest(Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
        } catch (RuntimeException e) {
            pl = null;
        }
        if (pl == null) return obj("success", "false");
        return obj("success", "true", "data", obj("name", pl.name, "street_name", pl.street, "lat", pl.lat, "lng", pl.lng));
    }

    /** origin, then each "via:lat,lng" of waypoints (separated by "|"), then destination; a waypoint that is no location makes the request invalid. */
    private Object directions(Map<String, String> p) {
        List<double[]> points = new ArrayList<>();
        double[] origin = Geo.parseLatLng(p.get("origin")), dest = Geo.parseLatLng(p.get("destination"));
        if (origin == null || dest == null) return Geo.directions(points);
        points.add(origin);
        String waypoints = p.get("waypoints");
        if (waypoints != null) {
            for (String w : waypoints.split("\\|")) {
                double[] ll = Geo.parseLatLng(w.replaceFirst("^via:", ""));
                if (ll == null) return Geo.directions(new ArrayList<>());
                points.add(ll);
            }
        }
        points.add(dest);
        return Geo.directions(points);
    }

    // ------------------------------------------------------------ plumbing

    /** The uploaded images (driver photos, adverts), read from stubs/backend/img as a file server would; null if none. */
    private static byte[] image(String path) {
        try {
            return Files.readAllBytes(Paths.get("stubs/backend", path));
        } catch (IOException e) {
            return null;
        }
    }

    /** Form or query text to a map; raw non-ASCII (UTF-8 bytes read as Latin-1) is repaired first. */
    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        if (raw.chars().anyMatch(ch -> ch > 0x7f) && raw.chars().allMatch(ch -> ch <= 0xff)) {
            raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }
}
