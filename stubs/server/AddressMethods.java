// Stands in for the outside address services the app names by URL: Google Places web service
// (maps.googleapis.com /maps/api/place/autocomplete and /details), HERE reverse geocoder 6.2
// (reverse.geocoder.api.here.com) and Places v1 autosuggest with its place items
// (places.api.here.com), Foursquare venues search v2 (api.foursquare.com) and Nominatim reverse
// (nominatim.openstreetmap.org). Each answers in that service's own JSON, computed from the request
// over the small list of places in places_addresses.csv (or places.csv, same form, without it):
// search by name, nearest place for a point.

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

final class AddressMethods {

    /** One line of places_addresses.csv; its index in the list is its id in every service. */
    record Place(int id, String name, boolean establishment, String street, String number, String district,
                 String city, String state, String postalCode, double lat, double lng) {

        /** "Street, number" (number left out when the place has none). */
        String streetLine() {
            return number.isEmpty() ? street : street + ", " + number;
        }

        /** "Street, number - District, City - ST", as the services' one-line labels. */
        String label() {
            return streetLine() + " - " + district + ", " + city + " - " + state;
        }

        String title() {
            return establishment ? name : streetLine();
        }

        String secondary() {
            return establishment ? label() + ", Brasil" : district + ", " + city + " - " + state + ", Brasil";
        }
    }

    /** Places farther than this from the asked point are not "nearby" (venues search). */
    private static final double VENUE_RADIUS_METERS = 5000;
    private static final String HERE_PLACES = "https://places.api.here.com/places/v1/places/";

    private final List<Place> places;

    private AddressMethods(List<Place> places) {
        this.places = places;
    }

    /** Registers the hosts and paths it answers. */
    static void register(Map<String, StandInServer.Handler> webRoutes, Path settingsDir) throws IOException {
        Path list = settingsDir.resolve("places_addresses.csv");
        AddressMethods m = new AddressMethods(readPlaces(Files.exists(list) ? list : settingsDir.resolve("places.csv")));
        webRoutes.put("maps.googleapis.com/maps/api/place/autocomplete/", m::googleAutocomplete);
        webRoutes.put("maps.googleapis.com/maps/api/place/details/", m::googleDetails);
        webRoutes.put("reverse.geocoder.api.here.com/6.2/reversegeocode.json", m::hereReverseGeocode);
        webRoutes.put("places.api.here.com/places/v1/autosuggest", m::hereAutosuggest);
        webRoutes.put("places.api.here.com/places/v1/places/", m::herePlace);
        webRoutes.put("api.foursquare.com/v2/venues/search", m::foursquareSearch);
        webRoutes.put("nominatim.openstreetmap.org/reverse", m::nominatimReverse);
    }

    /** name;street;number;district;city;state code;state;postal code;latitude;longitude ("s/n": no number). */
    static List<Place> readPlaces(Path file) throws IOException {
        List<Place> list = new ArrayList<>();
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            String number = f[2].equals("s/n") ? "" : f[2];
            boolean establishment = !f[0].equals(f[1]) && !f[0].equals(f[1] + " " + f[2]);
            list.add(new Place(list.size(), f[0], establishment, f[1], number, f[3], f[4], f[5], f[7],
                    Double.parseDouble(f[8]), Double.parseDouble(f[9])));
        }
        return list;
    }

    // ---- Google Places web service ----

    private StandInServer.Reply googleAutocomplete(StandInServer.Request r) {
        // Only checks that a key is present, while the real service also rejects an unknown key
        // with REQUEST_DENIED; of the parameters only input, location and key are read, so filters
        // such as radius, types or components have no effect.
        if (r.param("key").isEmpty()) {
            return json("{\"predictions\":[],\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\"}");
        }
        List<Place> found = search(r.param("input"), point(r.param("location")));
        StringJoiner predictions = new StringJoiner(",", "[", "]");
        for (Place p : found.subList(0, Math.min(5, found.size()))) {
            predictions.add("{\"description\":" + q(p.title() + ", " + p.secondary()) + ",\"place_id\":" + q(googleId(p))
                    + ",\"structured_formatting\":{\"main_text\":" + q(p.title()) + ",\"secondary_text\":" + q(p.secondary())
                    + "},\"types\":" + googleTypes(p) + "}");
        }
        return json("{\"predictions\":" + predictions + ",\"status\":" + q(found.isEmpty() ? "ZERO_RESULTS" : "OK") + "}");
    }

    private StandInServer.Reply googleDetails(StandInServer.Request r) {
        if (r.param("key").isEmpty()) {
            return json("{\"status\":\"REQUEST_DENIED\",\"error_message\":\"You must use an API key.\"}");
        }
        Place p = byId(r.param("placeid").replaceFirst("^stand-in-", ""));
        if (p == null) {
            return json("{\"status\":\"NOT_FOUND\"}");
        }
        StringJoiner components = new StringJoiner(",", "[", "]");
        if (!p.number().isEmpty()) {
            components.add(component(p.number(), p.number(), "street_number"));
        }
        components.add(component(p.street(), p.street(), "route"));
        components.add(component(p.district(), p.district(), "sublocality_level_1\",\"sublocality\",\"political"));
        components.add(component(p.city(), p.city(), "administrative_area_level_2\",\"political"));
        // The country is always Brasil, and the state name comes from a three-entry table where
        // any other code stays as the code itself, while the real service reports each place's own
        // values.
        components.add(component(stateName(p.state()), p.state(), "administrative_area_level_1\",\"political"));
        components.add(component("Brasil", "BR", "country\",\"political"));
        components.add(component(p.postalCode(), p.postalCode(), "postal_code"));
        // Only these fields are returned, a small part of what the real details response carries.
        return json("{\"result\":{\"address_components\":" + components + ",\"formatted_address\":" + q(p.label() + ", " + p.postalCode() + ", Brasil")
                + ",\"geometry\":{\"location\":{\"lat\":" + p.lat() + ",\"lng\":" + p.lng() + "}},\"name\":" + q(p.title())
                + ",\"place_id\":" + q(googleId(p)) + ",\"types\":" + googleTypes(p) + ",\"vicinity\":" + q(p.streetLine() + ", " + p.city())
                + "},\"status\":\"OK\"}");
    }

    private static String googleId(Place p) {
        return "stand-in-" + p.id();
    }

    private static String googleTypes(Place p) {
        return p.establishment() ? "[\"establishment\",\"point_of_interest\"]"
                : p.number().isEmpty() ? "[\"route\"]" : "[\"street_address\"]";
    }

    private static String component(String longName, String shortName, String types) {
        return "{\"long_name\":" + q(longName) + ",\"short_name\":" + q(shortName) + ",\"types\":[\"" + types + "\"]}";
    }

    // ---- HERE ----

    private StandInServer.Reply hereReverseGeocode(StandInServer.Request r) {
        // Only the presence of app_id and app_code is checked, not whether the HERE service would
        // accept them.
        if (r.param("app_id").isEmpty() || r.param("app_code").isEmpty()) {
            return new StandInServer.Reply(401, "application/json", "{\"_type\":\"ns2:Error\",\"type\":\"PermissionError\","
                    + "\"subtype\":\"InvalidCredentials\",\"Details\":\"invalid credentials\"}", Map.of());
        }
        double[] at = point(r.param("prox"));
        // point keeps only the first two parts of prox, so a radius given as its third part is
        // ignored and the nearest place at any distance answers.
        Place p = at == null ? null : nearest(at, Double.MAX_VALUE);
        if (p == null) {
            return json("{\"Response\":{\"View\":[]}}");
        }
        return json("{\"Response\":{\"MetaInfo\":{},\"View\":[{\"_type\":\"SearchResultsViewType\",\"ViewId\":0,\"Result\":[{"
                + "\"Relevance\":1.0,\"MatchLevel\":\"" + (p.number().isEmpty() ? "street" : "houseNumber") + "\",\"Location\":{"
                + "\"DisplayPosition\":{\"Latitude\":" + p.lat() + ",\"Longitude\":" + p.lng() + "},\"Address\":{"
                + "\"Label\":" + q(p.label() + ", Brasil") + ",\"Country\":\"BRA\",\"State\":" + q(p.state())
                + ",\"County\":" + q(stateName(p.state())) + ",\"City\":" + q(p.city()) + ",\"District\":" + q(p.district())
                + ",\"Street\":" + q(p.street()) + (p.number().isEmpty() ? "" : ",\"HouseNumber\":" + q(p.number()))
                + ",\"PostalCode\":" + q(p.postalCode()) + "}}}]}]}}");
    }

    private StandInServer.Reply hereAutosuggest(StandInServer.Request r) {
        if (r.param("app_id").isEmpty() || r.param("app_code").isEmpty()) {
            return new StandInServer.Reply(401, "application/json", "{\"status\":401,\"message\":\"Invalid app_id app_code combination\"}", Map.of());
        }
        List<Place> found = search(r.param("q"), point(r.param("at")));
        StringJoiner results = new StringJoiner(",", "[", "]");
        for (Place p : found.subList(0, Math.min(10, found.size()))) {
            results.add("{\"title\":" + q(p.title()) + ",\"highlightedTitle\":" + q(p.title())
                    + ",\"vicinity\":" + q(p.streetLine() + "<br/>" + p.district() + ", " + p.city() + " - " + p.state())
                    + ",\"position\":[" + p.lat() + "," + p.lng() + "],\"category\":" + q(hereCategory(p))
                    + ",\"href\":" + q(HERE_PLACES + p.id() + ";context=stand-in?app_id=" + r.param("app_id") + "&app_code=" + r.param("app_code"))
                    + ",\"type\":\"urn:nlp-types:place\",\"resultType\":\"" + (p.establishment() ? "place" : "address") + "\",\"id\":" + q("here-" + p.id()) + "}");
        }
        return json("{\"results\":" + results + "}");
    }

    private StandInServer.Reply herePlace(StandInServer.Request r) {
        // No app_id or app_code check on this route, unlike the HERE service and the other HERE
        // routes here.
        String id = r.path().substring("/places/v1/places/".length()).replaceFirst(";.*$", "");
        Place p = byId(id);
        if (p == null) {
            return new StandInServer.Reply(404, "application/json", "{\"status\":404,\"message\":\"Place not found\"}", Map.of());
        }
        return json("{\"name\":" + q(p.title()) + ",\"placeId\":" + q("here-" + p.id()) + ",\"location\":{\"position\":["
                + p.lat() + "," + p.lng() + "],\"address\":{\"text\":" + q(p.streetLine() + "<br/>" + p.district() + ", " + p.city() + " - " + p.state() + "<br/>Brasil")
                + (p.number().isEmpty() ? "" : ",\"house\":" + q(p.number())) + ",\"street\":" + q(p.street())
                + ",\"postalCode\":" + q(p.postalCode()) + ",\"district\":" + q(p.district()) + ",\"city\":" + q(p.city())
                + ",\"stateCode\":" + q(p.state()) + ",\"country\":\"Brasil\",\"countryCode\":\"BRA\"}},\"categories\":[{\"id\":"
                + q(hereCategory(p)) + "}]}");
    }

    private static String hereCategory(Place p) {
        return p.establishment() ? "business-services" : p.number().isEmpty() ? "street-square" : "building";
    }

    // ---- Foursquare ----

    private StandInServer.Reply foursquareSearch(StandInServer.Request r) {
        if (r.param("client_id").isEmpty() || r.param("client_secret").isEmpty()) {
            return new StandInServer.Reply(400, "application/json", "{\"meta\":{\"code\":400,\"errorType\":\"invalid_auth\","
                    + "\"errorDetail\":\"Missing access credentials.\"},\"response\":{}}", Map.of());
        }
        double[] at = point(r.param("ll"));
        if (at == null) {
            return new StandInServer.Reply(400, "application/json", "{\"meta\":{\"code\":400,\"errorType\":\"param_error\","
                    + "\"errorDetail\":\"Must provide parameter ll\"},\"response\":{}}", Map.of());
        }
        List<Place> found = r.param("query").isEmpty() ? new ArrayList<>(places) : search(r.param("query"), null);
        // A radius or limit parameter of the request is ignored: the venues are every
        // establishment within the fixed VENUE_RADIUS_METERS, nearest first.
        found.removeIf(p -> !p.establishment() || meters(at, p) > VENUE_RADIUS_METERS);
        found.sort(Comparator.comparingDouble(p -> meters(at, p)));
        StringJoiner venues = new StringJoiner(",", "[", "]");
        for (Place p : found) {
            venues.add("{\"id\":" + q("fsq-" + p.id()) + ",\"name\":" + q(p.name()) + ",\"location\":{"
                    + (p.street().isEmpty() ? "" : "\"address\":" + q(p.streetLine()) + ",")
                    + "\"lat\":" + p.lat() + ",\"lng\":" + p.lng() + ",\"distance\":" + Math.round(meters(at, p))
                    + ",\"postalCode\":" + q(p.postalCode()) + ",\"cc\":\"BR\",\"city\":" + q(p.city()) + ",\"state\":" + q(p.state())
                    + ",\"country\":\"Brasil\"},\"categories\":[]}");
        }
        return json("{\"meta\":{\"code\":200},\"response\":{\"venues\":" + venues + "}}");
    }

    // ---- Nominatim ----

    private StandInServer.Reply nominatimReverse(StandInServer.Request r) {
        double[] at = point(r.param("lat") + "," + r.param("lon"));
        // Parameters such as zoom are ignored and the nearest place at any distance answers; only
        // an unparsable lat or lon gives the "Unable to geocode" error.
        Place p = at == null ? null : nearest(at, Double.MAX_VALUE);
        if (p == null) {
            return json("{\"error\":\"Unable to geocode\"}");
        }
        return json("{\"place_id\":" + p.id() + ",\"lat\":\"" + p.lat() + "\",\"lon\":\"" + p.lng() + "\",\"display_name\":"
                + q(p.label() + ", Brasil") + ",\"address\":{" + (p.number().isEmpty() ? "" : "\"house_number\":" + q(p.number()) + ",")
                + "\"road\":" + q(p.street()) + ",\"suburb\":" + q(p.district()) + ",\"city\":" + q(p.city())
                + ",\"state\":" + q(stateName(p.state())) + ",\"postcode\":" + q(p.postalCode())
                + ",\"country\":\"Brasil\",\"country_code\":\"br\"}}");
    }

    // ---- the place list ----

    /** Places whose name or street holds every word of the text (case and accents ignored), nearest first. */
    List<Place> search(String text, double[] near) {
        String[] words = fold(text).split("[\\s,.-]+");
        List<Place> found = new ArrayList<>();
        for (Place p : places) {
            String hay = fold(p.name() + " " + p.street() + " " + p.number() + " " + p.district() + " " + p.city());
            boolean all = !text.isBlank();
            for (String w : words) {
                all &= w.isEmpty() || hay.contains(w);
            }
            if (all) {
                found.add(p);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(p -> meters(near, p)));
        }
        return found;
    }

    Place nearest(double[] at, double maxMeters) {
        Place best = null;
        for (Place p : places) {
            if (meters(at, p) <= maxMeters && (best == null || meters(at, p) < meters(at, best))) {
                best = p;
            }
        }
        return best;
    }

    private Place byId(String id) {
        try {
            int i = Integer.parseInt(id.replaceFirst("^here-", ""));
            return i >= 0 && i < places.size() ? places.get(i) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "lat,lng" as two numbers, or null. */
    static double[] point(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length < 2 ? null : new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in meters. */
    static double meters(double[] a, Place p) {
        double dLat = Math.toRadians(p.lat() - a[0]);
        double dLng = Math.toRadians(p.lng() - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(p.lat())) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String stateName(String code) {
        return switch (code) {
            case "SP" -> "São Paulo";
            case "RJ" -> "Rio de Janeiro";
            case "MG" -> "Minas Gerais";
            default -> code;
        };
    }

    private static String q(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    private static StandInServer.Reply json(String body) {
        return new StandInServer.Reply(200, "application/json; charset=UTF-8", body, Map.of());
    }
}
