/*
 * Answers the library's HTTP requests from a fixed set of places, three panoramas and generated
 * images, not from the real services. start binds a local socket and points the JVM's HTTP proxy
 * at it, and each connection is served on its own thread. handle picks the answer by host and path
 * and logs every URL in requests.
 */
package com.tencent.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, not the real services: one local HTTP proxy that answers, from a small data set of
 * its own, the hosts the library calls: the key service (always refuses), the search service, the
 * street-view service, the statistics service and the map tile service. The JVM's
 * http.proxyHost/http.proxyPort are pointed at it, so the library's own URLs reach it.
 */
public final class StandInServer {

    private static final double METERS_PER_DEGREE = 111319.49077777778;

    /** A place of the data set: name, address, city and position in degrees. */
    static final class Place {
        final String name, addr, phone, province, city, district;
        final double lon, lat;

        Place(String name, String addr, String phone, String province, String city, String district, double lon, double lat) {
            this.name = name;
            this.addr = addr;
            this.phone = phone;
            this.province = province;
            this.city = city;
            this.district = district;
            this.lon = lon;
            this.lat = lat;
        }

        double x() {
            return lon * METERS_PER_DEGREE;
        }

        double y() {
            return Math.log(Math.tan((90 + lat) * Math.PI / 360)) / (Math.PI / 180) * METERS_PER_DEGREE;
        }
    }

    /** A bus line through places of the data set. */
    static final class Line {
        final String uid, reverse, name, city, stime, etime;
        final int price;
        final Place[] stations;

        Line(String uid, String reverse, String name, String city, String stime, String etime, int price, Place... stations) {
            this.uid = uid;
            this.reverse = reverse;
            this.name = name;
            this.city = city;
            this.stime = stime;
            this.etime = etime;
            this.price = price;
            this.stations = stations;
        }
    }

    static final Place TIANANMEN = new Place("天安门", "北京市东城区东长安街", "010-65118888", "北京市", "北京", "东城区", 116.3975, 39.9087);
    static final Place GUGONG = new Place("故宫博物院", "北京市东城区景山前街4号", "010-85007421", "北京市", "北京", "东城区", 116.3972, 39.9163);
    static final Place BJ_STATION = new Place("北京站", "北京市东城区毛家湾胡同甲13号", "010-51019999", "北京市", "北京", "东城区", 116.4272, 39.9029);
    static final Place BJ_WEST = new Place("北京西站", "北京市丰台区莲花池东路118号", "010-51826273", "北京市", "北京", "丰台区", 116.3214, 39.8949);
    static final Place BOOKSTORE = new Place("王府井书店", "北京市东城区王府井大街218号", "010-65132842", "北京市", "北京", "东城区", 116.4109, 39.9129);
    static final Place PEARL = new Place("东方明珠", "上海市浦东新区世纪大道1号", "021-58791888", "上海市", "上海", "浦东新区", 121.4998, 31.2397);
    static final Place SH_STATION = new Place("上海站", "上海市静安区秣陵路303号", "021-63179090", "上海市", "上海", "静安区", 121.4559, 31.2492);
    static final Place BUND = new Place("外滩", "上海市黄浦区中山东一路", "021-63216868", "上海市", "上海", "黄浦区", 121.4903, 31.2400);
    static final Place CANTON_TOWER = new Place("广州塔", "广州市海珠区阅江西路222号", "020-89338222", "广东省", "广州", "海珠区", 113.3245, 23.1064);
    static final Place GZ_STATION = new Place("广州站", "广州市越秀区环市西路159号", "020-61357222", "广东省", "广州", "越秀区", 113.2571, 23.1490);

    static final Place[] PLACES = { TIANANMEN, GUGONG, BJ_STATION, BJ_WEST, BOOKSTORE, PEARL, SH_STATION, BUND, CANTON_TOWER, GZ_STATION };

    static final Line[] LINES = {
        new Line("bj1", "bj1r", "1路", "北京", "05:00", "23:00", 2, BJ_WEST, TIANANMEN, BJ_STATION),
        new Line("bj1r", "bj1", "1路", "北京", "05:00", "23:00", 2, BJ_STATION, TIANANMEN, BJ_WEST),
        new Line("sh20", "sh20r", "20路", "上海", "05:30", "22:30", 2, SH_STATION, BUND, PEARL),
    };

    /** Panoramas along 东长安街, 20 m apart, west to east. */
    static final String[] PANORAMAS = { "P1", "P2", "P3" };

    public static double panoX(int i) {
        return TIANANMEN.x() + 20 * i;
    }

    public static double panoY(int i) {
        return TIANANMEN.y();
    }

    private static ServerSocket server;
    /** Every URL asked, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Usage counts received by the statistics service, as device id|count. */
    public static final List<String> stats = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the proxy once and points the JVM's HTTP proxy settings at it.
     */
    public static synchronized int start() throws IOException {
        // Port 0 lets the system pick a free port. A later start keeps a running server and only
        // sets the properties again, while a start after stop binds a new port.
        if (server == null) {
            final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            server = socket;
            Thread accept = new Thread() {
                @Override
                public void run() {
                    while (!socket.isClosed()) {
                        try {
                            final Socket client = socket.accept();
                            new Thread() {
                                @Override
                                public void run() {
                                    serve(client);
                                }
                            }.start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            };
            accept.setDaemon(true);
            accept.start();
        }
        int port = server.getLocalPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    /**
     * Stops answering: the library's requests then fail to connect.
     */
    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
            }
            // The proxy properties are left pointing at the closed port, so requests are refused
            // instead of going to the real hosts.
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("stand-in proxy on 127.0.0.1:" + start());
    }

    /**
     * One request per connection: the request line holds the absolute URL, as a proxy receives it.
     * Characters that a URI would refuse (such as '|') are taken as they come.
     */
    private static final class HttpExchange {
        final OutputStream out;

        HttpExchange(OutputStream out) {
            this.out = out;
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                s.append((char) c);
            }
        }
        return s.toString();
    }

    /**
     * Unlike a real proxy it never forwards. One request is read per connection, its body is
     * skipped by Content-Length, the answer comes from this data set, and the connection is then
     * closed.
     */
    private static void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String target = line(in).split(" ")[1];
            String host = null;
            int length = 0;
            for (String h = line(in); h.length() > 0; h = line(in)) {
                String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
                String value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equals("host")) {
                    host = value.split(":")[0];
                } else if (name.equals("content-length")) {
                    length = Integer.parseInt(value);
                }
            }
            for (int i = 0; i < length; i++) {
                in.read();
            }
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = target.substring(7, slash < 0 ? target.length() : slash).split(":")[0];
                target = slash < 0 ? "/" : target.substring(slash);
            }
            handle(new HttpExchange(client.getOutputStream()), host, target);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static void handle(HttpExchange ex, String host, String target) throws IOException {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        requests.add(host + target);
        Map<String, String> q = query(mark < 0 ? null : target.substring(mark + 1));
        try {
            if (host.startsWith("apikey.")) {
                // refuses every key; 1 would read as a failed request, so another code is used
                send(ex, 200, json("{\"info\":{\"error\":2}}"));
            } else if (host.equals("map.soso.com") && path.startsWith("/loc")) {
                send(ex, 200, json(reverseGeocode(q)));
            } else if (host.equals("map.soso.com")) {
                search(ex, q);
            } else if (host.startsWith("ugc.")) {
                send(ex, 200, json(geocode(q)));
            } else if (host.startsWith("sv")) {
                street(ex, path, q);
            } else if (host.startsWith("stats.")) {
                stats.add(q.get("add"));
                send(ex, 200, "ok".getBytes("UTF-8"));
            } else if (host.startsWith("maptile.")) {
                send(ex, 200, tiles(q.get("tiles")));
            } else {
                // Any other host gets a 404 instead of being passed on.
                send(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while building an answer gives an empty 500.
            send(ex, 500, new byte[0]);
        }
    }

    // ---------------------------------------------------------------- search

    private static void search(HttpExchange ex, Map<String, String> q) throws Exception {
        String qt = q.get("qt");
        String body;
        if ("sg".equals(qt)) {
            JSONArray names = new JSONArray();
            for (Place p : PLACES) {
                if (p.city.equals(q.get("c")) && p.name.contains(q.get("wd"))) {
                    names.put(new JSONObject().put("name", p.name));
                }
            }
            send(ex, 200, json(new JSONObject().put("info", info(5)).put("detail", names).toString()));
            return;
        } else if ("mpoi".equals(qt)) {
            body = poiSearch(q, 6);
        } else if ("rn".equals(qt)) {
            body = poiSearch(q, 11);
        } else if ("bus".equals(qt)) {
            body = busRoute(q);
        } else if ("nav".equals(qt)) {
            body = driveRoute(q);
        } else if ("dt".equals(qt)) {
            body = busLine(q.get("uid"));
        } else {
            send(ex, 404, new byte[0]);
            return;
        }
        send(ex, 200, "1".equals(q.get("fm")) ? zlib(body.getBytes("UTF-8")) : body.getBytes("UTF-8"), "application/json; charset=utf-8");
    }

    private static JSONObject info(int type) throws JSONException {
        return new JSONObject().put("error", 0).put("type", type);
    }

    private static JSONObject poiJson(Place p) throws JSONException {
        return new JSONObject().put("poitype", 0).put("uid", "uid-" + p.name).put("name", p.name).put("addr", p.addr)
                .put("phone", p.phone).put("pinfo", p.province + p.district).put("pointx", String.valueOf(p.x()))
                .put("pointy", String.valueOf(p.y()));
    }

    /** POIs of the city whose name or address holds the keyword, then bounds or radius, then one page. */
    private static String poiSearch(Map<String, String> q, int type) throws JSONException {
        List<Place> found = new ArrayList<Place>();
        String[] b = q.containsKey("b") ? q.get("b").split(",") : null;
        for (Place p : PLACES) {
            if (!p.city.equals(q.get("c")) || !(p.name.contains(q.get("wd")) || p.addr.contains(q.get("wd")))) {
                continue;
            }
            if (b != null && !"0,0,0,0".equals(q.get("b"))) {
                double x1 = Double.parseDouble(b[0]), y1 = Double.parseDouble(b[1]);
                double x2 = Double.parseDouble(b[2]), y2 = Double.parseDouble(b[3]);
                if (p.x() < Math.min(x1, x2) || p.x() > Math.max(x1, x2) || p.y() < Math.min(y1, y2) || p.y() > Math.max(y1, y2)) {
                    continue;
                }
            }
            if (type == 11 && Math.hypot(p.x() - Double.parseDouble(q.get("px")), p.y() - Double.parseDouble(q.get("py")))
                    > Double.parseDouble(q.get("r"))) {
                continue;
            }
            found.add(p);
        }
        for (Place p : PLACES) {
            // a keyword that finds nothing but names another city answers that city's region
            if (found.isEmpty() && type == 6 && p.city.equals(q.get("wd"))) {
                JSONObject city = new JSONObject().put("cname", p.city).put("pointx", String.valueOf(p.x())).put("pointy", String.valueOf(p.y()));
                return new JSONObject().put("info", info(9)).put("detail", new JSONObject().put("city", city)).toString();
            }
        }
        int size = Integer.parseInt(q.get("rn"));
        int page = Integer.parseInt(q.get("pn"));
        JSONArray pois = new JSONArray();
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            pois.put(poiJson(found.get(i)));
        }
        return new JSONObject().put("info", info(type).put("total", found.size())).put("detail", new JSONObject().put("pois", pois)).toString();
    }

    private static String busLine(String uid) throws JSONException {
        if ("BROKEN".equals(uid)) {
            return "<html>busy</html>";
        }
        for (Line line : LINES) {
            if (!line.uid.equals(uid)) {
                continue;
            }
            JSONArray stations = new JSONArray();
            StringBuilder points = new StringBuilder();
            double dist = 0;
            for (int i = 0; i < line.stations.length; i++) {
                Place s = line.stations[i];
                stations.put(new JSONObject().put("uid", line.uid + "-" + i).put("name", s.name)
                        .put("pointx", String.valueOf(s.x())).put("pointy", String.valueOf(s.y())));
                points.append(i > 0 ? ";" : "").append(s.x()).append(",").append(s.y());
                if (i > 0) {
                    dist += distance(line.stations[i - 1], s);
                }
            }
            JSONObject poi = new JSONObject().put("uid", line.uid).put("reverse", line.reverse).put("name", line.name)
                    .put("from", line.stations[0].name).put("to", line.stations[line.stations.length - 1].name)
                    .put("stime", line.stime).put("etime", line.etime).put("dist", (int) dist).put("price", line.price)
                    .put("points", points.toString()).put("stations", stations);
            return new JSONObject().put("info", info(18)).put("detail", new JSONObject().put("poi", poi)).toString();
        }
        return "{\"info\":{\"error\":4,\"type\":18}}";
    }

    /**
     * An end of a route: "1$$$$x,y$$name[$$$$city]" by position, "2$$$$$$name[$$$$city]" by name.
     * Returns the places it may mean: one for a position or a unique name.
     */
    private static List<Place> ends(String spec, String city) {
        List<Place> places = new ArrayList<Place>();
        String[] parts = spec.split("\\$\\$", -1);
        if (parts.length > 5 && parts[5].length() > 0) {
            city = parts[5];
        }
        if (spec.startsWith("1")) {
            String[] xy = parts[2].split(",");
            double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
            String name = parts.length > 3 ? parts[3] : "";
            double lon = x / METERS_PER_DEGREE;
            double lat = Math.atan(Math.exp(y / METERS_PER_DEGREE * Math.PI / 180)) * 360 / Math.PI - 90;
            places.add(new Place(name, "", "", "", city, "", lon, lat));
            return places;
        }
        String name = parts[3];
        for (Place p : PLACES) {
            if ((city == null || p.city.equals(city)) && p.name.contains(name)) {
                places.add(p);
            }
        }
        return places;
    }

    private static JSONObject endJson(Place p) throws JSONException {
        return new JSONObject().put("query", p.name).put("pointx", String.valueOf(p.x())).put("pointy", String.valueOf(p.y()));
    }

    private static JSONArray choices(List<Place> places) throws JSONException {
        JSONArray list = new JSONArray();
        for (Place p : places) {
            list.put(new JSONObject().put("name", p.name).put("addr", p.addr).put("pointx", String.valueOf(p.x()))
                    .put("pointy", String.valueOf(p.y())));
        }
        return list;
    }

    private static String polyline(Place... points) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < points.length; i++) {
            s.append(i > 0 ? ";" : "").append(points[i].x()).append(",").append(points[i].y());
        }
        return s.toString();
    }

    private static double distance(Place a, Place b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }

    private static JSONObject walk(Place from, Place to) throws JSONException {
        int d = (int) distance(from, to);
        // 1.2 m/s on foot; direction in eighths from east, counter-clockwise
        int direction = (int) Math.round(Math.toDegrees(Math.atan2(to.y() - from.y(), to.x() - from.x())) / 45 + 8) % 8;
        return new JSONObject().put("distance", d).put("time", (int) (d / 1.2 / 60)).put("direction", direction)
                .put("segment", polyline(from, to));
    }

    private static Place nearestStation(Line line, Place p) {
        Place best = line.stations[0];
        for (Place s : line.stations) {
            if (distance(s, p) < distance(best, p)) {
                best = s;
            }
        }
        return best;
    }

    /**
     * The answer when an end is found nowhere (error 4 of notFound) or in several places (the
     * choices, as answer type choose); null when both ends are one place each.
     */
    private static String unresolved(List<Place> start, List<Place> dest, int notFound, int choose) throws JSONException {
        if (start.isEmpty() || dest.isEmpty()) {
            return "{\"info\":{\"error\":4,\"type\":" + notFound + "}}";
        }
        if (start.size() > 1 || dest.size() > 1) {
            return new JSONObject().put("info", info(choose))
                    .put("detail", new JSONObject().put("start", choices(start)).put("dest", choices(dest))).toString();
        }
        return null;
    }

    /** A plan on a line of the city: walk to the station nearest the start, ride, walk on. */
    private static String busRoute(Map<String, String> q) throws JSONException {
        List<Place> start = ends(q.get("start"), q.get("c"));
        List<Place> dest = ends(q.get("dest"), q.get("c"));
        String unresolved = unresolved(start, dest, 15, 14);
        if (unresolved != null) {
            return unresolved;
        }
        Place from = start.get(0), to = dest.get(0);
        JSONArray routes = new JSONArray();
        for (Line line : LINES) {
            if (!line.city.equals(q.get("c"))) {
                continue;
            }
            Place on = nearestStation(line, from), off = nearestStation(line, to);
            int a = java.util.Arrays.asList(line.stations).indexOf(on);
            int b = java.util.Arrays.asList(line.stations).indexOf(off);
            if (a >= b) {
                continue;
            }
            Place[] ride = java.util.Arrays.copyOfRange(line.stations, a, b + 1);
            double d = 0;
            for (int i = 1; i < ride.length; i++) {
                d += distance(ride[i - 1], ride[i]);
            }
            JSONObject bus = new JSONObject().put("distance", (int) d).put("name", line.name).put("station_num", b - a)
                    .put("time", (int) (d / 5 / 60)).put("type", 1).put("segment", polyline(ride));
            JSONArray trans = new JSONArray().put(new JSONObject().put("walk", walk(from, on)).put("geton", new JSONObject().put("name", on.name)))
                    .put(new JSONObject().put("getoff", new JSONObject().put("name", off.name)).put("walk", walk(off, to)));
            routes.put(new JSONObject().put("type", 1).put("intervals", new JSONArray().put(new JSONArray().put(bus))).put("trans", trans));
        }
        if (routes.length() == 0) {
            return "{\"info\":{\"error\":4,\"type\":15}}";
        }
        JSONObject info = info(15).put("start", endJson(from)).put("dest", endJson(to));
        return new JSONObject().put("info", info).put("detail", routes).toString();
    }

    /** An L-shaped drive: east or west first, then north or south, with a taxi estimate. */
    private static String driveRoute(Map<String, String> q) throws JSONException {
        List<Place> start = ends(q.get("start"), null);
        List<Place> dest = ends(q.get("dest"), null);
        String unresolved = unresolved(start, dest, 44, 21);
        if (unresolved != null) {
            return unresolved;
        }
        Place from = start.get(0), to = dest.get(0);
        double[][] pts = { { from.x(), from.y() }, { to.x(), from.y() }, { to.x(), to.y() } };
        StringBuilder coors = new StringBuilder().append((long) pts[0][0]).append(",").append((long) pts[0][1]);
        long px = (long) pts[0][0], py = (long) pts[0][1];
        for (int i = 1; i < pts.length; i++) {
            long dx = Math.round((pts[i][0] - px) * 100), dy = Math.round((pts[i][1] - py) * 100);
            coors.append(",").append(dx).append(",").append(dy);
            px += dx / 100.0;
            py += dy / 100.0;
        }
        int leg1 = (int) Math.abs(to.x() - from.x()), leg2 = (int) Math.abs(to.y() - from.y());
        JSONArray segments = new JSONArray()
                .put(new JSONObject().put("textInfo", "从" + from.name + "出发, 向" + (to.x() > from.x() ? "东" : "西") + "行驶")
                        .put("coorStart", 0).put("coorNum", 2).put("action", "直行").put("fee", 0).put("roadLength", leg1)
                        .put("kp", new JSONArray()).put("parks", new JSONArray()))
                .put(new JSONObject().put("textInfo", "转向" + (to.y() > from.y() ? "北" : "南") + ", 到达" + to.name)
                        .put("coorStart", 1).put("coorNum", 2).put("action", to.y() > from.y() ? "左转" : "右转").put("fee", 0)
                        .put("roadLength", leg2).put("kp", new JSONArray())
                        .put("parks", new JSONArray().put(new JSONObject().put("name", to.name + "停车场")
                                .put("pointx", String.valueOf(to.x())).put("pointy", String.valueOf(to.y())))));
        int total = leg1 + leg2;
        // 13 yuan for the first 3 km, then 2.3 a km by day and 3 at night
        int day = 13 + (int) Math.ceil(Math.max(0, total - 3000) / 1000.0 * 2.3);
        int night = 14 + (int) Math.ceil(Math.max(0, total - 3000) / 1000.0 * 3);
        JSONObject taxi = new JSONObject().put("dist", total).put("fees", new JSONArray()
                .put(new JSONObject().put("name", "白天").put("fee", day).put("start_fee", 13).put("time", "05:00-23:00").put("unit_fee", 2))
                .put(new JSONObject().put("name", "夜晚").put("fee", night).put("start_fee", 14).put("time", "23:00-05:00").put("unit_fee", 3)));
        JSONObject info = info(44).put("time", (int) (total / 10.0 / 60)).put("start", endJson(from)).put("dest", endJson(to)).put("taxi", taxi);
        return new JSONObject().put("info", info).put("distance", total).put("coors", coors.toString()).put("segmentList", segments).toString();
    }

    /** The place nearest the point (degrees). */
    private static String reverseGeocode(Map<String, String> q) throws JSONException {
        double lon = Double.parseDouble(q.get("px")), lat = Double.parseDouble(q.get("py"));
        Place best = PLACES[0];
        for (Place p : PLACES) {
            if (Math.hypot(p.lon - lon, p.lat - lat) < Math.hypot(best.lon - lon, best.lat - lat)) {
                best = p;
            }
        }
        JSONObject r = new JSONObject().put("pointx", best.lon).put("pointy", best.lat).put("addr", best.addr).put("name", best.name);
        return new JSONObject().put("info", info(32)).put("detail", new JSONObject().put("results", new JSONArray().put(r))).toString();
    }

    /** The first place whose address starts with the given one, or whose name it is. */
    private static String geocode(Map<String, String> q) throws JSONException {
        String addr = q.get("addr");
        for (Place p : PLACES) {
            if (p.addr.startsWith(addr) || addr.equals(p.name)) {
                JSONObject d = new JSONObject().put("pointx", p.lon).put("pointy", p.lat).put("province", p.province)
                        .put("city", p.city).put("district", p.district);
                return new JSONObject().put("info", info(45)).put("detail", d).toString();
            }
        }
        return "{\"info\":{\"error\":4,\"type\":45}}";
    }

    // ---------------------------------------------------------------- street view

    private static int panorama(String svid) {
        for (int i = 0; i < PANORAMAS.length; i++) {
            if (PANORAMAS[i].equals(svid)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject point(int i) throws JSONException {
        return new JSONObject().put("x", panoX(i)).put("y", panoY(i)).put("svid", PANORAMAS[i]);
    }

    private static void street(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.startsWith("/xy2svid")) {
            double x = Double.parseDouble(q.get("x")), y = Double.parseDouble(q.get("y")), r = Double.parseDouble(q.get("r"));
            JSONObject detail = new JSONObject();
            double best = r;
            for (int i = 0; i < PANORAMAS.length; i++) {
                double d = Math.hypot(panoX(i) - x, panoY(i) - y);
                if (d <= best) {
                    best = d;
                    detail.put("svid", PANORAMAS[i]);
                }
            }
            send(ex, 200, json(new JSONObject().put("detail", detail).toString()));
            return;
        }
        String svid = q.get("svid");
        if ("BROKEN".equals(svid)) {
            send(ex, 200, zlib("<html>busy</html>".getBytes("GBK")));
            return;
        }
        int i = panorama(svid);
        if (i < 0) {
            send(ex, 404, new byte[0]);
        } else if (path.startsWith("/sv")) {
            send(ex, 200, zlib(streetInfo(i).getBytes("GBK")));
        } else if (path.startsWith("/multile")) {
            // Only levels 0 to 3 are kept; tiles of other levels are left out of the reply.
            List<byte[]> images = new ArrayList<byte[]>();
            for (String tile : q.get("tiles").split(",")) {
                String[] lxy = tile.split("_");
                if (Integer.parseInt(lxy[0]) > 3) {
                    break;
                }
                images.add(png(8, 8, 40 * i, Integer.parseInt(lxy[1]) * 30 % 256, Integer.parseInt(lxy[2]) * 60 % 256));
            }
            send(ex, 200, batch(images));
        } else {
            // mthumb and mmthumb: one image, coloured by panorama
            send(ex, 200, png(16, 8, 200, 40 * i, 100));
        }
    }

    private static String streetInfo(int i) throws JSONException {
        JSONObject basic = new JSONObject().put("svid", PANORAMAS[i]).put("x", panoX(i)).put("y", panoY(i))
                .put("orix", panoX(i)).put("oriy", panoY(i)).put("dir", 90).put("proj_type", 1)
                .put("mlevel0", "4*8").put("mlevel1", "8*16").put("mclevel0", "").put("mclevel1", "").put("forward_step", 1);
        JSONArray roadPoints = new JSONArray();
        JSONArray vpoints = new JSONArray();
        for (int p = 0; p < PANORAMAS.length; p++) {
            roadPoints.put(point(p));
            JSONArray links = new JSONArray();
            for (int n = p - 1; n <= p + 1; n += 2) {
                if (n >= 0 && n < PANORAMAS.length) {
                    links.put(point(n).put("rdid", "r1"));
                }
            }
            vpoints.put(new JSONObject().put("svid", PANORAMAS[p]).put("link", links));
        }
        JSONArray roads = new JSONArray().put(new JSONObject().put("id", "r1").put("name", "东长安街").put("points", roadPoints));
        return new JSONObject().put("detail", new JSONObject().put("basic", basic).put("pois", new JSONArray())
                .put("roads", roads).put("vpoints", vpoints)).toString();
    }

    // ---------------------------------------------------------------- map tiles

    /** The colour of a map tile: red from x, green from y, blue from zoom. */
    public static int tileColor(int x, int y, int zoom) {
        return 0xff000000 | (x % 256) << 16 | (y % 256) << 8 | (zoom * 12 % 256);
    }

    private static byte[] tiles(String spec) throws IOException {
        List<byte[]> images = new ArrayList<byte[]>();
        for (String tile : spec.split(",")) {
            String[] xyz = tile.split("_");
            int c = tileColor(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            images.add(png(256, 256, c >> 16 & 255, c >> 8 & 255, c & 255));
        }
        return batch(images);
    }

    /** The batch layout of both tile services: int32 LE count, int32 LE sizes, the images in order. */
    private static byte[] batch(List<byte[]> images) throws IOException {
        byte[] head = new byte[4 + 4 * images.size()];
        le(head, 0, images.size());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int t = 0; t < images.size(); t++) {
            le(head, 4 + 4 * t, images.get(t).length);
        }
        all.write(head);
        for (byte[] image : images) {
            all.write(image);
        }
        return all.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("$", "%24").replace("|", "%7C"), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] json(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        send(ex, status, body, status == 200 ? "application/json; charset=utf-8" : null);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : " Error").append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        ex.out.write(head.toString().getBytes("US-ASCII"));
        ex.out.write(body);
        ex.out.flush();
    }

    static byte[] zlib(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater());
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    private static void le(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    /** A solid w x h RGB PNG. */
    public static byte[] png(int w, int h, int r, int g, int b) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        byte[] ihdr = new byte[13];
        be(ihdr, 0, w);
        be(ihdr, 4, h);
        ihdr[8] = 8;
        ihdr[9] = 2;
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", zlib(raw.toByteArray()));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void be(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        be(len, 0, data.length);
        out.write(len);
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        be(c, 0, (int) crc.getValue());
        out.write(c);
    }
}
