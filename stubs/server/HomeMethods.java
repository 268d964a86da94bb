// Stands in for the dispatch server's home-screen methods (/radar, /currentStatus, /serversByLocation,
// /originNonStandard, /menuReport) and for Google's geocoding web service (maps.googleapis.com
// /maps/api/geocode/json) over the places of places.csv; /radar over the taxis of taxis.csv.

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class HomeMethods {

    /** How far a point may lie from a known place and still get that place's address. */
    private static final double REVERSE_GEOCODE_MAX_METERS = 5000;
    /** Taxis drive about 20 km/h in town: 333 m a minute. */
    private static final double TAXI_METERS_PER_MINUTE = 333;

    private final Map<String, String> config;
    private final UserStore users;
    private final RideStore rides;
    private final Places places;
    /** The taxis of taxis.csv: driver number, moto taxi (1) or car (0), latitude, longitude. */
    private final List<String[]> taxis = new ArrayList<>();
    private final int httpPort;

    HomeMethods(Map<String, String> config, UserStore users, RideStore rides, Places places, Path taxisFile, int httpPort)
            throws IOException {
        this.config = config;
        this.users = users;
        this.rides = rides;
        this.places = places;
        for (String line : Files.readAllLines(taxisFile, UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                taxis.add(line.split(";", -1));
            }
        }
        this.httpPort = httpPort;
    }

    void register(Map<String, StandInServer.Handler> methods, Map<String, StandInServer.Handler> webRoutes) {
        methods.put("/radar", this::radar);
        methods.put("/currentStatus", this::currentStatus);
        methods.put("/serversByLocation", this::serversByLocation);
        methods.put("/originNonStandard", this::originNonStandard);
        methods.put("/menuReport", this::menuReport);
        webRoutes.put("maps.googleapis.com/maps/api/geocode/", this::geocode);
    }

    /** The taxis of taxis.csv inside the asked radius (the nearest first, no more than asked for), the ETA of the nearest over the road. */
    private StandInServer.Reply radar(StandInServer.Request r) {
        double lat = Double.parseDouble(r.param("customer_lat").replace(',', '.'));
        double lng = Double.parseDouble(r.param("customer_lng").replace(',', '.'));
        int radius = Integer.parseInt(r.param("radius"));
        List<String[]> inRange = new ArrayList<>();
        for (String[] taxi : taxis) {
            if (meters(lat, lng, taxi) <= radius) {
                inRange.add(taxi);
            }
        }
        inRange.sort(Comparator.comparingDouble(taxi -> meters(lat, lng, taxi)));
        List<String> cars = new ArrayList<>();
        for (String[] taxi : inRange.subList(0, Math.min(inRange.size(), Integer.parseInt(r.param("numberOfCabs"))))) {
            cars.add(String.format("{\"driver_number\":\"%s\",\"taxi_lat\":%s,\"taxi_lng\":%s,\"moto_taxi\":%s}",
                    taxi[0], taxi[2], taxi[3], taxi[1]));
        }
        // the road as the config's straight_line_factor times the straight line, as /route; no taxi in range: no ETA ("? min")
        String eta = cars.isEmpty() ? "" : String.valueOf((long) Math.ceil(meters(lat, lng, inRange.get(0))
                * Double.parseDouble(config.get("straight_line_factor")) / TAXI_METERS_PER_MINUTE));
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("carlist", String.join(",", cars))
                .add("eta", eta).add("error", ""));
    }

    private static double meters(double lat, double lng, String[] taxi) {
        return Places.meters(lat, lng, Double.parseDouble(taxi[2]), Double.parseDouble(taxi[3]));
    }

    /** The ride counters of the user the request names, and the message of the settings file. */
    private StandInServer.Reply currentStatus(StandInServer.Request r) {
        return StandInServer.Reply.xml(rideCounters(r, new Xml().add("status", 1))
                .add("Msg_client", config.getOrDefault("Msg_client", "")).add("error", ""));
    }

    /** Whether the user the request names (by mobile or company registry) has an immediate ride open, and how many bookings. */
    Xml rideCounters(StandInServer.Request r, Xml xml) {
        UserStore.User u = users.byMobileFacebookOrCompany(r.param("mobile"), "", r.param("companyid"), r.param("re"));
        boolean inProgress = u != null && rides.openRideOf(u.email) != null;
        return xml.add("TemPedidoEmAndamento", inProgress ? 1 : 0)
                .add("QtdePedidosAgendados", u == null ? 0 : rides.bookingsOf(u.email).size());
    }

    /** Every location is served by this server itself. The user the request names (e-mail and password)
     *  counts as PIN-validated when the app says it validated the PIN (pinValidated=1). */
    private StandInServer.Reply serversByLocation(StandInServer.Request r) {
        if (r.param("lat").isEmpty() || r.param("lng").isEmpty()) {
            return failure("Localização não informada.");
        }
        UserStore.User u = users.byEmail(r.param("email"));
        if (r.param("pinValidated").equals("1") && u != null && AccountMethods.passwordMatches(u, r.param("password"))) {
            synchronized (users) {
                u.pinValidated = true;
            }
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("servers", "localhost").add("ports", httpPort));
    }

    /** An origin outside the fare city (or with only its coordinates) gets the settings file's discount and descriptions. */
    private StandInServer.Reply originNonStandard(StandInServer.Request r) {
        if (r.param("city").isEmpty() && r.param("latlng").isEmpty()) {
            return failure("Cidade de origem não informada.");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", "").add("msg", "")
                .add("desconto", config.get("desconto")).add("desconto_msg", config.get("desconto_msg"))
                .add("desconto_valor", config.get("desconto_valor")).add("fixed_price", config.get("fixed_price"))
                .add("ride_cost_descr_particular", config.get("ride_cost_descr_particular"))
                .add("ride_cost_descr_company", config.get("ride_cost_descr_company")));
    }

    /** The report the menu names, for the user the request names (by mobile, Facebook id or company registry). */
    private StandInServer.Reply menuReport(StandInServer.Request r) {
        UserStore.User u = users.byMobileFacebookOrCompany(r.param("mobile"), r.param("fcbk"), r.param("companyid"), r.param("re"));
        if (u == null) {
            return failure("Usuário não encontrado.");
        }
        String msg = "Relatório de " + u.name + " (" + u.email + "): " + rides.bookingsOf(u.email).size()
                + " pedido(s) agendado(s).";
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", "").add("msg", msg));
    }

    private static StandInServer.Reply failure(String error) {
        return StandInServer.Reply.xml(new Xml().add("status", 0).add("error", error));
    }

    // ---- Google geocoding (maps.googleapis.com, HTTPS) ----

    private StandInServer.Reply geocode(StandInServer.Request r) {
        if (r.param("key").isEmpty()) {
            return json("{\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\",\"results\":[]}");
        }
        List<Places.Place> found = new ArrayList<>();
        if (!r.param("latlng").isEmpty()) {
            String[] point = r.param("latlng").split(",");
            Places.Place p = places.nearest(Double.parseDouble(point[0]), Double.parseDouble(point[1]), REVERSE_GEOCODE_MAX_METERS);
            if (p != null) {
                found.add(p);
            }
        } else if (!r.param("address").isEmpty()) {
            found.addAll(places.search(r.param("address")));
        } else if (!r.param("place_id").isEmpty()) {
            Places.Place p = places.byId(r.param("place_id"));
            if (p != null) {
                found.add(p);
            }
        } else {
            return json("{\"status\":\"INVALID_REQUEST\",\"results\":[]}");
        }
        List<String> results = new ArrayList<>();
        for (Places.Place p : found) {
            results.add(geocodeResult(p));
        }
        return json("{\"status\":\"" + (results.isEmpty() ? "ZERO_RESULTS" : "OK") + "\",\"results\":["
                + String.join(",", results) + "]}");
    }

    private static String geocodeResult(Places.Place p) {
        List<String> components = new ArrayList<>();
        if (!p.number().isEmpty()) {
            components.add(component(p.number(), p.number(), "\"street_number\""));
        }
        components.add(component(p.street(), p.street(), "\"route\""));
        components.add(component(p.district(), p.district(), "\"political\",\"sublocality\",\"sublocality_level_1\""));
        components.add(component(p.city(), p.city(), "\"administrative_area_level_2\",\"political\""));
        components.add(component(p.state(), p.stateCode(), "\"administrative_area_level_1\",\"political\""));
        components.add(component("Brasil", "BR", "\"country\",\"political\""));
        components.add(component(p.postalCode(), p.postalCode(), "\"postal_code\""));
        String formatted = p.street() + ", " + p.number() + " - " + p.district() + ", " + p.city() + " - "
                + p.stateCode() + ", " + p.postalCode() + ", Brasil";
        return "{\"formatted_address\":" + quote(formatted) + ",\"place_id\":" + quote(p.id())
                + ",\"types\":[\"street_address\"],\"address_components\":[" + String.join(",", components) + "]"
                + String.format(java.util.Locale.ROOT, ",\"geometry\":{\"location\":{\"lat\":%.6f,\"lng\":%.6f}}}", p.lat(), p.lng());
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\":" + quote(longName) + ",\"short_name\":" + quote(shortName) + ",\"types\":[" + types + "]}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static StandInServer.Reply json(String body) {
        return new StandInServer.Reply(200, "application/json; charset=UTF-8", body, Map.of());
    }
}
