// Stands in for the dispatch server's methods that follow a ride created by its /call: /callStatus,
// /cancel, /rating, /driverpicture, /changeDestination and /rideRouteUrl, and the user's rides: /history, /agenda and /status.

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Answers from the request and the rides of RideStore; each poll of /callStatus moves the ride on one status. */
final class RideMethods {

    /** The statuses an immediate ride goes through, one per poll; the last one stays until the ride is rated. */
    private static final List<String> STATUSES = List.of("ABERTA", "ENCAMINHADA", "INICIADA", "AVALIAR");
    private static final String[] DRIVERS = {"João da Silva", "Maria Souza", "Pedro Santos"};
    private static final String[] CARS = {"Spin prata", "Corolla branco", "Cobalt preto"};
    /** A 1x1 grey PNG: the driver's photo. */
    private static final byte[] PHOTO = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private final UserStore users;
    private final RideStore rides;
    /** Destinations changed by /changeDestination, by code: the address and "lat,lng". */
    private final Map<String, String[]> newDestinations = new ConcurrentHashMap<>();
    /** How each closed ride ended, by code. */
    private final Map<String, String> endings = new ConcurrentHashMap<>();

    RideMethods(UserStore users, RideStore rides) {
        this.users = users;
        this.rides = rides;
    }

    void register(Map<String, StandInServer.Handler> methods) {
        methods.put("/callStatus", this::callStatus);
        methods.put("/cancel", this::cancel);
        methods.put("/rating", this::rating);
        methods.put("/driverpicture", this::driverPicture);
        methods.put("/changeDestination", this::changeDestination);
        methods.put("/rideRouteUrl", this::rideRouteUrl);
        methods.put("/history", this::history);
        methods.put("/agenda", this::agenda);
        methods.put("/status", this::status);
    }

    private UserStore.User user(StandInServer.Request r) {
        return users.byMobileFacebookOrCompany(r.param("mobile"), "", r.param("companyid"), r.param("re"));
    }

    private static StandInServer.Reply authError() {
        return StandInServer.Reply.xml(new Xml().add("status", 4).add("error", "Usuário não autenticado."));
    }

    private static StandInServer.Reply failure(String error) {
        return StandInServer.Reply.xml(new Xml().add("status", 0).add("error", error).add("obs", error));
    }

    // ---- /callStatus ----

    /** The user's open immediate ride at its current status, then moved on one status; FECHAR when none is open. */
    private StandInServer.Reply callStatus(StandInServer.Request r) {
        UserStore.User user = user(r);
        if (user == null) {
            return authError();
        }
        RideStore.Ride ride = rides.openRideOf(user.email);
        if (ride == null) {
            return StandInServer.Reply.xml(new Xml().add("status", 1).add("ride_status", "FECHAR"));
        }
        String status;
        synchronized (rides) {
            status = STATUSES.get(Math.min(ride.status, STATUSES.size() - 1));
            ride.status++;
        }
        double[] passenger = latLng(ride.param("latlng"));
        String[] changed = newDestinations.get(ride.code);
        double[] destination = latLng(changed != null ? changed[1] : ride.param("destination_latlng"));
        int n = Integer.parseInt(ride.code) % DRIVERS.length;
        boolean assigned = !status.equals("ABERTA");
        Xml xml = new Xml().add("status", 1).add("code", ride.code).add("ride_status", status)
                .add("lat_passenger", passenger == null ? "" : passenger[0])
                .add("lng_passenger", passenger == null ? "" : passenger[1])
                .add("destination", changed != null ? changed[0] : ride.param("destination"))
                .add("lat_destination", destination == null ? "" : destination[0])
                .add("lng_destination", destination == null ? "" : destination[1])
                .add("nome_cooperativa", "Central Exemplo").add("phone_cooperativa", "1130000000")
                .add("obs", !r.param("msg_driver").isEmpty() ? "Mensagem enviada ao motorista: " + r.param("msg_driver")
                        : assigned ? "" : "Localizando veículo...");
        if (assigned) {
            double[] taxi = taxiPosition(status, passenger, destination);
            xml.add("prefix", "7" + ride.code).add("model", CARS[n]).add("nome_motorista", DRIVERS[n])
                    .add("phone_motorista", "1190000" + ride.code)
                    .add("coop", "Pedido: " + ride.code + " - Central Exemplo")
                    .add("label_status", status.equals("ENCAMINHADA") ? "Motorista a caminho" : "")
                    .add("lat_taxi", taxi == null ? "" : taxi[0]).add("lng_taxi", taxi == null ? "" : taxi[1])
                    .add("show_already_embarked", status.equals("ENCAMINHADA") ? 1 : 0);
            if (!ride.param("estimated_value").isEmpty()) {
                xml.add("price_gross", ride.param("estimated_value")).add("price_discount", "0.00")
                        .add("price_total", ride.param("estimated_value"));
            }
        }
        return StandInServer.Reply.xml(xml);
    }

    /** On its way: a little north of the passenger; started: half way to the destination; to rate: at the destination. */
    private static double[] taxiPosition(String status, double[] passenger, double[] destination) {
        if (passenger == null) {
            return null;
        }
        if (status.equals("ENCAMINHADA") || destination == null) {
            return new double[] {passenger[0] + 0.005, passenger[1]};
        }
        if (status.equals("INICIADA")) {
            return new double[] {(passenger[0] + destination[0]) / 2, (passenger[1] + destination[1]) / 2};
        }
        return destination;
    }

    private static double[] latLng(String text) {
        String[] parts = text.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The user's ride of this code, or null. */
    private RideStore.Ride ride(UserStore.User user, String code) {
        RideStore.Ride ride = rides.byCode(code);
        return ride != null && ride.email.equalsIgnoreCase(user.email) ? ride : null;
    }

    // ---- /cancel ----

    /** Closes the user's ride (or booking) unless it has started already. */
    private StandInServer.Reply cancel(StandInServer.Request r) {
        UserStore.User user = user(r);
        if (user == null) {
            return authError();
        }
        RideStore.Ride ride = ride(user, r.param("code"));
        if (ride == null || ride.closed) {
            return failure("Pedido não encontrado.");
        }
        if (ride.status > STATUSES.indexOf("ENCAMINHADA")) {
            return failure("A corrida já foi iniciada.");
        }
        endings.put(ride.code, "Cancelado");
        rides.close(ride);
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", ""));
    }

    // ---- /rating ----

    /** Closes the user's ride once the driver has left it: a grade (or one per item, "name:n|...", 0 for an item left unrated), or the skip. */
    private StandInServer.Reply rating(StandInServer.Request r) {
        UserStore.User user = user(r);
        if (user == null) {
            return authError();
        }
        RideStore.Ride ride = ride(user, r.param("code"));
        if (ride == null || ride.closed) {
            return failure("Pedido não encontrado.");
        }
        if (!r.param("wont_rate_now").equals("1")) {
            for (String item : r.param("rating").split("\\|")) {
                String grade = item.substring(item.lastIndexOf(':') + 1);
                if (!grade.matches(item.contains(":") ? "[0-5]" : "[1-5]")) {
                    return failure("Nota inválida: " + item);
                }
            }
        }
        if (r.param("contest").equals("1") && r.param("obs").isBlank()) {
            return failure("Informe o motivo da contestação.");
        }
        endings.put(ride.code, "Concluído");
        rides.close(ride);
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", ""));
    }

    // ---- /driverpicture ----

    /** The photo of the driver with this prefix, if the ride of this code has one. */
    private StandInServer.Reply driverPicture(StandInServer.Request r) {
        RideStore.Ride ride = rides.byCode(r.param("cod_qru"));
        if (ride == null || !r.param("prefixo").equals("7" + ride.code)) {
            return failure("Foto não encontrada.");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("image", Base64.getEncoder().encodeToString(PHOTO)));
    }

    // ---- /changeDestination, /rideRouteUrl ----

    /** A new destination for the user's ride in progress (the qru), kept for the next polls. */
    private StandInServer.Reply changeDestination(StandInServer.Request r) {
        UserStore.User user = user(r);
        if (user == null) {
            return authError();
        }
        RideStore.Ride ride = ride(user, r.param("qru"));
        if (ride == null || ride.closed) {
            return failure("Pedido não encontrado.");
        }
        if (r.param("destination").isEmpty() || latLng(r.param("destination_latlng")) == null) {
            return failure("Destino não informado.");
        }
        String address = String.join(" - ", java.util.stream.Stream.of(r.param("destination"), r.param("locality"), r.param("city"))
                .filter(part -> !part.isEmpty()).toList());
        newDestinations.put(ride.code, new String[] {address, r.param("destination_latlng")});
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", "")
                .add("msg", "Destino alterado. O motorista foi avisado."));
    }

    /** A link that follows the ride, for the passenger to share. */
    private StandInServer.Reply rideRouteUrl(StandInServer.Request r) {
        RideStore.Ride ride = rides.byCode(r.param("code"));
        if (ride == null) {
            return failure("Pedido não encontrado.");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("url", "https://taxi-service.example/rota/" + ride.code));
    }

    // ---- /history, /agenda, /status ----

    /** All the user's rides, the latest first. */
    private StandInServer.Reply history(StandInServer.Request r) {
        UserStore.User user = user(r);
        if (user == null) {
            return authError();
        }
        List<RideStore.Ride> mine = new ArrayList<>(rides.of(user.email));
        java.util.Collections.reverse(mine);
        return list(mine);
    }

    /** The user's bookings still open, in order of creation. */
    private StandInServer.Reply agenda(StandInServer.Request r) {
        UserStore.User user = user(r);
        if (user == null) {
            return authError();
        }
        return list(rides.bookingsOf(user.email));
    }

    private StandInServer.Reply list(List<RideStore.Ride> list) {
        StringBuilder taxis = new StringBuilder();
        for (RideStore.Ride ride : list) {
            taxis.append("<taxi>").append(item(ride).elements()).append("</taxi>");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).raw("agenda", taxis.toString()));
    }

    /** The detail of one ride by its code (AgendaItem's elements). */
    private StandInServer.Reply status(StandInServer.Request r) {
        RideStore.Ride ride = rides.byCode(r.param("code"));
        if (ride == null) {
            return failure("Pedido não encontrado.");
        }
        // the reply is the ride itself: its status element is the ride's status
        return StandInServer.Reply.xml(item(ride));
    }

    private Xml item(RideStore.Ride ride) {
        String status = ride.closed ? endings.getOrDefault(ride.code, "Concluído")
                : ride.date != null ? "Agendado" : "Em andamento";
        return new Xml().add("status", status).add("code", ride.code)
                .add("taxi_id", ride.status > 0 && !"Cancelado".equals(status) ? "7" + ride.code : "")
                .add("date", ride.created.format(DATE)).add("date_scheduled", ride.date == null ? "" : ride.date.format(DATE))
                .add("address", ride.param("address")).add("district", ride.param("district"))
                .add("city", ride.param("city")).add("state", ride.param("state"))
                .add("destination", newDestinations.containsKey(ride.code) ? newDestinations.get(ride.code)[0] : ride.param("destination"))
                .add("price", ride.param("estimated_value")).add("final_price", ride.param("estimated_value"));
    }
}
