// Stands in for what the outside geocoding and place services know: the places of places.csv, with
// the nearest place for a point and a search by name.

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;

final class Places {

    record Place(int index, String name, String street, String number, String district, String city,
                 String stateCode, String state, String postalCode, double lat, double lng) {

        String id() {
            return "stand-in-place-" + index;
        }
    }

    private final List<Place> all = new ArrayList<>();

    Places(Path file) throws IOException {
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            all.add(new Place(all.size(), f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7],
                    Double.parseDouble(f[8]), Double.parseDouble(f[9])));
        }
    }

    List<Place> all() {
        return all;
    }

    Place byId(String id) {
        for (Place p : all) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The place nearest to the point, or null when none lies within maxMeters. */
    Place nearest(double lat, double lng, double maxMeters) {
        Place best = all.stream().min(Comparator.comparingDouble(p -> meters(lat, lng, p.lat, p.lng))).orElse(null);
        return best == null || meters(lat, lng, best.lat, best.lng) > maxMeters ? null : best;
    }

    /** Places whose name, street, district or city hold every word of the query (accents and case aside). */
    List<Place> search(String query) {
        List<Place> found = new ArrayList<>();
        String[] words = plain(query).split("[^a-z0-9]+");
        for (Place p : all) {
            String text = plain(String.join(" ", p.name, p.street, p.number, p.district, p.city, p.stateCode, p.state));
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !text.matches("(?s).*\\b" + w + "\\b.*")) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(p);
            }
        }
        return found;
    }

    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
