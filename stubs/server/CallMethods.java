// Stands in for the dispatch server's ride request methods (/call, /route) and for the outside services
// the price estimate asks: the fare lookup (fare-lookup.example:8699/consultar), Google's directions
// (maps.googleapis.com/maps/api/directions) and HERE routing (route.api.here.com), these two as straight
// lines between the points.

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Answers from the request, the config settings, the users and the rides it creates. */
final class CallMethods {

    /** Minutes a booking must lie ahead, as the app asks. */
    private static final int BOOKING_MINIMUM_MINUTES = 29;
    /** Straight-line speed of the directions stand-ins: 2 minutes a km, as the app's own fallback. */
    private static final double SECONDS_PER_KM = 120;

    private final Map<String, String> config;
    private final UserStore users;
    private final RideStore rides;
    private final Map<String, String> fares;

    CallMethods(Map<String, String> config, UserStore users, RideStore rides, Path settingsDir) throws IOException {
        this.config = config;
        this.users = users;
        this.rides = rides;
        this.fares = StandInServer.readSettings(settingsDir.resolve("fares.properties"));
    }

    void register(Map<String, StandInServer.Handler> methods, Map<String, StandInServer.Handler> webRoutes) {
        methods.put("/call", this::call);
        methods.put("/route", this::route);
        webRoutes.put("fare-lookup.example/consultar", this::fareLookup);
        webRoutes.put("maps.googleapis.com/maps/api/directions/", this::googleDirections);
        webRoutes.put("route.api.here.com/routing/", this::hereRouting);
    }

    // ---- /call ----

    /** Creates a ride; asks first (status 3) when the user already has an immediate ride open. */
    private StandInServer.Reply call(StandInServer.Request r) {
        UserStore.User user = users.byEmail(r.param("email"));
        if (user == null || user.passwordHash.isEmpty() || !user.passwordHash.equals(r.param("password"))) {
            return StandInServer.Reply.xml(new Xml().add("status", 4).add("error", "Usuário não autenticado."));
        }
        if (r.param("latlng").isEmpty() || r.param("address").isEmpty()) {
            return failure("Endereço de origem não informado.");
        }
        if (r.param("payment").isEmpty()) {
            return failure("Forma de pagamento não informada.");
        }
        LocalDateTime date = null;
        if (!r.param("date").isEmpty()) {
            date = LocalDateTime.parse(r.param("date"), DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
            if (date.isBefore(LocalDateTime.now().plusMinutes(BOOKING_MINIMUM_MINUTES))) {
                return failure("O agendamento deve ser feito com pelo menos 30 minutos de antecedência.");
            }
        }
        RideStore.Ride open = rides.openRideOf(user.email);
        if (date == null && open != null) {
            if (r.param("answer").isEmpty()) {
                return StandInServer.Reply.xml(new Xml().add("status", 3)
                        .add("question", "Você já tem o pedido " + open.code + " em andamento. Deseja pedir outro táxi?")
                        .add("force_call", 0).add("error", ""));
            }
            if (!r.param("answer").equals("yes")) {
                return failure("Pedido não enviado.");
            }
        }
        RideStore.Ride ride = rides.create(user.email, date, r.params());
        String obs = date == null ? ""
                : "Agendado para " + date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm")) + ".";
        if (r.param("request_type").equals("empresa")) {
            // a company ride says whom it is billed to, as the request named it
            obs = (obs + " Faturado para a empresa " + r.param("companyid")
                    + (r.param("centro_custo").isEmpty() ? "" : ", centro de custo " + r.param("centro_custo")) + ".").trim();
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("code", ride.code).add("obs", obs).add("error", ""));
    }

    private static StandInServer.Reply failure(String error) {
        return StandInServer.Reply.xml(new Xml().add("status", 0).add("error", error));
    }

    // ---- /route (JSON) ----

    /** Prices of each car type of the config for the route: its distance (given, or the straight line) and the fares. */
    private StandInServer.Reply route(StandInServer.Request r) {
        double[] origin = latLng(r.param("origin"));
        double[] destination = latLng(r.param("destination"));
        if (origin == null || destination == null) {
            return StandInServer.Reply.text(400, "origin and destination required\n");
        }
        double km = r.param("routeDistance").isEmpty()
                ? straightLineKm(origin, destination) * number(config.get("straight_line_factor"), 1)
                : Double.parseDouble(r.param("routeDistance"));
        LocalDateTime date = r.param("date").isEmpty() ? LocalDateTime.now()
                : LocalDateTime.parse(r.param("date"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
        boolean b1 = isB1(date);

        String coupon = r.param("coupon").trim().toUpperCase(Locale.ROOT);
        String couponDiscount = coupon.isEmpty() ? null : coupons().get(coupon);
        String discount = couponDiscount != null ? couponDiscount : setting("desconto_valor");

        List<String> carTypes = new ArrayList<>();
        for (String type : setting("car_type").split("\\|")) {
            if (!type.isEmpty()) {
                carTypes.add(type);
            }
        }
        if (carTypes.isEmpty()) {
            carTypes.add("taxi");
        }
        StringBuilder json = new StringBuilder("{\"carTypes\":[");
        for (int i = 0; i < carTypes.size(); i++) {
            json.append(i == 0 ? "" : ",").append(carType(carTypes.get(i), carTypes.get(i), false, km, b1, discount));
        }
        if ("1".equals(setting("moto_taxi")) && !setting("taxi_especial").isEmpty()) {
            json.append(",").append(carType("moto", setting("taxi_especial"), true, km, b1, discount));
        }
        json.append("],\"route\":{\"variation\":\"").append(b1 ? "b1" : "b2").append("\"}");
        if (!coupon.isEmpty()) {
            json.append(",\"couponValid\":").append(couponDiscount != null).append(",\"couponMessage\":")
                    .append(quote(couponDiscount != null ? "Cupom aplicado: " + couponDiscount + " de desconto." : "Cupom inválido."));
        }
        json.append("}");
        return new StandInServer.Reply(200, "application/json; charset=UTF-8", json.toString(), Map.of());
    }

    private String carType(String type, String label, boolean moto, double km, boolean b1, String discount) {
        String prefix = moto ? "tarifa_moto_" : "tarifa_";
        double start = number(config.get(prefix + "bandeirada"), 0);
        double perKm = number(config.get(prefix + (b1 ? "km_b1" : "km_b2")), 0);
        if (!moto && !setting("tarifa_acima_de_km").isEmpty() && km >= number(config.get("tarifa_acima_de_km"), 0)) {
            perKm = number(config.get(b1 ? "tarifa_km_b1_acima_de" : "tarifa_km_b2_acima_de"), perKm);
        }
        double price = Math.max(start + km * perKm, number(config.get("ride_cost_min"), 0));
        double withDiscount = Math.min(price, Math.max(applyDiscount(price, discount), number(config.get("ride_cost_min_w_disc"), 0)));

        StringBuilder values = new StringBuilder();
        for (String payment : setting("forma_pgto").split("\\|")) {
            if (!payment.isEmpty()) {
                values.append(values.length() == 0 ? "" : ",")
                        .append(priceValue(payment, "p", price, withDiscount, discount, true));
            }
        }
        for (String payment : setting("forma_pgto_empresa").split("\\|")) {
            if (!payment.isEmpty()) {
                values.append(values.length() == 0 ? "" : ",")
                        .append(priceValue(payment, "c", price, price, null, false));
            }
        }
        StringBuilder json = new StringBuilder("{\"type\":").append(quote(type)).append(",\"label\":").append(quote(label))
                .append(",\"price\":{\"type\":{\"name\":").append(quote(setting("ride_cost")))
                .append(",\"labelParticular\":").append(quote(setting("ride_cost_descr_particular")))
                .append(",\"labelCompany\":").append(quote(setting("ride_cost_descr_company")))
                .append("},\"fixed\":").append("1".equals(setting("fixed_price")))
                .append(",\"values\":[").append(values).append("]");
        if (!setting("desconto").isEmpty()) {
            json.append(",\"discountConfig\":{\"label\":").append(quote(setting("desconto")))
                    .append(",\"message\":").append(quote(setting("desconto_msg")))
                    .append(",\"applyByDefault\":").append("1".equals(setting("desconto_default")))
                    .append(",\"showValue\":").append("1".equals(setting("exibir_desconto_valor"))).append("}");
        }
        json.append("},\"options\":[").append(options()).append("]");
        if (!coupons().isEmpty()) {
            json.append(",\"coupon\":{\"label\":\"Tem um cupom de desconto?\"}");
        }
        return json.append("}").toString();
    }

    private static String priceValue(String payment, String kind, double price, double withDiscount, String discount, boolean hasTip) {
        StringBuilder json = new StringBuilder("{\"type\":").append(quote(payment)).append(",\"label\":").append(quote(payment))
                .append(",\"kind\":\"").append(kind).append("\",\"price\":").append(money(price))
                .append(",\"priceWithDiscount\":").append(money(withDiscount)).append(",\"hasTip\":").append(hasTip);
        if (discount != null && !discount.isEmpty()) {
            json.append(",\"discount\":").append(quote(discount));
        }
        return json.append("}").toString();
    }

    /** The ride options the config offers: accessibility and air conditioning (yes/no), the driver's language (a list). */
    private String options() {
        List<String> options = new ArrayList<>();
        if ("1".equals(setting("accessibility"))) {
            options.add("{\"name\":\"accessibility\",\"label\":\"Táxi acessível\",\"type\":\"boolean\"}");
        }
        if ("true".equals(setting("arcondicionado"))) {
            options.add("{\"name\":\"air_conditioner\",\"label\":\"Ar-condicionado\",\"type\":\"boolean\"}");
        }
        List<String> languages = new ArrayList<>();
        for (String language : setting("driver_language").split("\\|")) {
            if (!language.isEmpty()) {
                languages.add(quote(language));
            }
        }
        if (!languages.isEmpty()) {
            options.add("{\"name\":\"driver_language\",\"label\":\"Idioma do motorista\",\"type\":\"list\",\"values\":["
                    + String.join(",", languages) + "]}");
        }
        return String.join(",", options);
    }

    /** Fare band 1 on weekdays from tarifa_bandeira1_inicio until tarifa_bandeira2_inicio, on Saturdays within
     *  the Saturday band 1 hours when set; band 2 otherwise and on Sundays. */
    private boolean isB1(LocalDateTime date) {
        LocalTime time = date.toLocalTime();
        if (date.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return false;
        }
        if (date.getDayOfWeek() == DayOfWeek.SATURDAY) {
            if (setting("tarifa_bandeira1_inicio_sabado").isEmpty() || setting("tarifa_bandeira1_fim_sabado").isEmpty()) {
                return false;
            }
            return !time.isBefore(time(setting("tarifa_bandeira1_inicio_sabado")))
                    && !time.isAfter(time(setting("tarifa_bandeira1_fim_sabado")));
        }
        LocalTime b1 = time(setting("tarifa_bandeira1_inicio"));
        LocalTime b2 = time(setting("tarifa_bandeira2_inicio"));
        return b1.isBefore(b2) ? !time.isBefore(b1) && time.isBefore(b2) : !time.isBefore(b1) || time.isBefore(b2);
    }

    private static double applyDiscount(double price, String discount) {
        if (discount == null || discount.isEmpty()) {
            return price;
        }
        if (discount.contains("%")) {
            return price * (1 - number(discount.replace("%", ""), 0) / 100);
        }
        return price - number(discount.replace("R$", ""), 0);
    }

    /** Coupons from the setting route_coupons: "CODE:discount" entries separated by "|". */
    private Map<String, String> coupons() {
        Map<String, String> coupons = new java.util.HashMap<>();
        for (String entry : setting("route_coupons").split("\\|")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                coupons.put(entry.substring(0, colon).trim().toUpperCase(Locale.ROOT), entry.substring(colon + 1).trim());
            }
        }
        return coupons;
    }

    // ---- fare lookup (fare-lookup.example:8699) ----

    /** The fares of the asked city from fares.properties; tem_cadastro 0 for a city it does not hold. */
    private StandInServer.Reply fareLookup(StandInServer.Request r) {
        String city = r.param("cidade") + "/" + r.param("estado");
        String prefix = null;
        for (String key : fares.keySet()) {
            if (key.substring(0, key.lastIndexOf('.')).equalsIgnoreCase(city)) {
                prefix = key.substring(0, key.lastIndexOf('.') + 1);
                break;
            }
        }
        if (prefix == null) {
            return StandInServer.Reply.xml(new Xml().add("erro", 1).add("tem_cadastro", 0));
        }
        Xml xml = new Xml().add("erro", 0).add("tem_cadastro", 1);
        for (String field : new String[]{"bandeirada", "km_b1", "km_b2", "acima_de_km", "km_b1_acima_de", "km_b2_acima_de",
                "moto_bandeirada", "moto_km_b1"}) {
            xml.add("valor_" + field, fares.getOrDefault(prefix + field, ""));
        }
        return StandInServer.Reply.xml(xml);
    }

    // ---- directions (straight lines) ----

    /** Google's directions JSON with one route of one leg: the straight line, in metres and seconds. */
    private StandInServer.Reply googleDirections(StandInServer.Request r) {
        // Google's directions service denies a request without an API key (REQUEST_DENIED), but
        // this stub never reads the key. It also accepts only "lat,lng" pairs here, while Google
        // takes place names and addresses for origin and destination as well, so any other form
        // gets INVALID_REQUEST.
        double[] origin = latLng(r.param("origin"));
        double[] destination = latLng(r.param("destination"));
        if (origin == null || destination == null) {
            return json("{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
        }
        // Google gives different times for the travel mode asked (driving, walking and so on);
        // this stub ignores the mode and prices every route at the fixed SECONDS_PER_KM speed.
        long metres = Math.round(straightLineKm(origin, destination) * 1000);
        long seconds = Math.round(metres / 1000.0 * SECONDS_PER_KM);
        // The leg holds only distance and duration, while Google's routes also carry steps, start
        // and end addresses, bounds and an overview polyline. A caller that reads those fields
        // gets nothing from this stub.
        return json("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"value\":" + metres + ",\"text\":\""
                + String.format(Locale.ROOT, "%.1f km", metres / 1000.0) + "\"},\"duration\":{\"value\":" + seconds
                + ",\"text\":\"" + (seconds + 59) / 60 + " min\"}}]}]}");
    }

    /** HERE routing 7.2's JSON with one route: the straight line between waypoint0 and waypoint1. */
    private StandInServer.Reply hereRouting(StandInServer.Request r) {
        // HERE's routing 7.2 service asks for app credentials (app_id and app_code) and a routing
        // mode, but this stub checks neither of them.
        double[] origin = latLng(r.param("waypoint0").replace("geo!", ""));
        double[] destination = latLng(r.param("waypoint1").replace("geo!", ""));
        if (origin == null || destination == null) {
            return json("{\"_type\":\"ns2:RoutingServiceErrorType\",\"type\":\"ApplicationError\"}");
        }
        long metres = Math.round(straightLineKm(origin, destination) * 1000);
        long seconds = Math.round(metres / 1000.0 * SECONDS_PER_KM);
        // Only the route summary's distance and travelTime are returned, while HERE's reply also
        // carries the waypoints and the legs with their maneuvers.
        return json("{\"response\":{\"route\":[{\"summary\":{\"distance\":" + metres + ",\"travelTime\":" + seconds + "}}]}}");
    }

    // ---- helpers ----

    private String setting(String key) {
        return config.getOrDefault(key, "").trim();
    }

    private static StandInServer.Reply json(String body) {
        return new StandInServer.Reply(200, "application/json; charset=UTF-8", body, Map.of());
    }

    private static double[] latLng(String value) {
        String[] parts = value.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double straightLineKm(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static LocalTime time(String hhmm) {
        String[] parts = hhmm.split(":");
        return LocalTime.of(Integer.parseInt(parts[0].trim()), parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }

    private static double number(String value, double otherwise) {
        try {
            return value == null || value.isBlank() ? otherwise : Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String money(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                default -> out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
