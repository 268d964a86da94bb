// Stands in for the dispatch server's ride records: the rides the stand-in's /call created, held in memory.

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rides, in order of creation; every method is synchronized, as requests run on several threads.
 * A ride keeps the request's parameters as sent, so later methods (status, history) can read any of them.
 */
final class RideStore {

    /** One ride. date is null for an immediate ride; status counts the polls a later method moves it by. */
    static final class Ride {
        final String code;
        final String email;
        final LocalDateTime date;
        final Map<String, String> params;
        final LocalDateTime created = LocalDateTime.now();
        int status;
        boolean closed;

        Ride(String code, String email, LocalDateTime date, Map<String, String> params) {
            this.code = code;
            this.email = email;
            this.date = date;
            this.params = params;
        }

        String param(String name) {
            return params.getOrDefault(name, "");
        }
    }

    private final List<Ride> rides = new ArrayList<>();
    private int lastCode = 1000;

    synchronized Ride create(String email, LocalDateTime date, Map<String, String> params) {
        Ride ride = new Ride(String.valueOf(++lastCode), email, date, Map.copyOf(params));
        rides.add(ride);
        return ride;
    }

    synchronized Ride byCode(String code) {
        for (Ride ride : rides) {
            if (ride.code.equals(code)) {
                return ride;
            }
        }
        return null;
    }

    /** The user's immediate ride not closed yet, the latest one, or null. */
    synchronized Ride openRideOf(String email) {
        for (int i = rides.size() - 1; i >= 0; i--) {
            Ride ride = rides.get(i);
            if (ride.email.equalsIgnoreCase(email) && ride.date == null && !ride.closed) {
                return ride;
            }
        }
        return null;
    }

    /** The user's booked rides not closed yet, in order of creation. */
    synchronized List<Ride> bookingsOf(String email) {
        List<Ride> bookings = new ArrayList<>();
        for (Ride ride : rides) {
            if (ride.email.equalsIgnoreCase(email) && ride.date != null && !ride.closed) {
                bookings.add(ride);
            }
        }
        return bookings;
    }

    synchronized List<Ride> of(String email) {
        List<Ride> mine = new ArrayList<>();
        for (Ride ride : rides) {
            if (ride.email.equalsIgnoreCase(email)) {
                mine.add(ride);
            }
        }
        return mine;
    }

    synchronized void close(Ride ride) {
        ride.closed = true;
    }
}
