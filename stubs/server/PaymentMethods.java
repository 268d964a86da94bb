// Stands in for the payment services the app reaches, as billing stand-ins that never charge:
// iPag's card token service (api.ipag.com.br: every well-formed card is declined), PayPal's REST
// payments (api.paypal.com: a payment is created unpaid, its execution is declined), PayPal's NVP API
// (api-3t.paypal.com: billing agreements are refused), and the dispatch
// server's PayPal Plus methods /getpaypalplustoken (issues REST access tokens) and /executePaypalPayment
// (executes a created payment for a known user: declined).

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

final class PaymentMethods {

    private static final Pattern CARD = Pattern.compile("\"card\"\\s*:\\s*\\{([^}]*)}");
    private static final Pattern PAYMENT_PATH = Pattern.compile("/v1/payments/payment(?:/([^/]+)/execute)?");

    private final UserStore users;
    /** Access tokens issued by /getpaypalplustoken. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Payments created at the PayPal stand-in: id to total. */
    private final Map<String, String> payments = new ConcurrentHashMap<>();
    private final AtomicInteger nextPayment = new AtomicInteger(1);

    PaymentMethods(UserStore users) {
        this.users = users;
    }

    void register(Map<String, StandInServer.Handler> methods, Map<String, StandInServer.Handler> webRoutes) {
        methods.put("/getpaypalplustoken", this::paypalPlusToken);
        methods.put("/executePaypalPayment", this::executePaypalPayment);
        webRoutes.put("api.ipag.com.br/service/resources/card_tokens", this::ipagCardToken);
        webRoutes.put("api.paypal.com/v1/payments/payment", this::paypalPayment);
        webRoutes.put("api-3t.paypal.com/nvp", this::paypalNvp);
    }

    // ---- dispatch server ----

    private StandInServer.Reply paypalPlusToken(StandInServer.Request r) {
        String token = "A21AA" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("token", token).add("error", ""));
    }

    private StandInServer.Reply executePaypalPayment(StandInServer.Request r) {
        UserStore.User u = users.byEmail(r.param("email"));
        String error;
        if (u == null || u.passwordHash.isEmpty() || !u.passwordHash.equals(r.param("password"))) {
            error = "E-mail ou senha inválidos.";
        } else if (!payments.containsKey(r.param("paymentid"))) {
            error = "Pagamento não encontrado: " + r.param("paymentid");
        } else if (r.param("payerid").isEmpty()) {
            error = "Pagador não informado.";
        } else if (!payments.get(r.param("paymentid")).equals(r.param("value"))) {
            error = "Valor diferente do pagamento criado.";
        } else {
            error = "Pagamento recusado pelo PayPal.";
        }
        return StandInServer.Reply.xml(new Xml().add("status", 0).add("error", error));
    }

    // ---- iPag ----

    private StandInServer.Reply ipagCardToken(StandInServer.Request r) {
        if (!r.method().equals("POST")) {
            return json(405, error("method_not_allowed", "Use POST."));
        }
        String auth = r.headers().getFirst("Authorization");
        String[] idKey = auth == null || !auth.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(auth.substring(6)), UTF_8).split(":", -1);
        if (idKey.length != 2 || idKey[0].isEmpty() || idKey[1].isEmpty()) {
            return json(401, error("unauthorized", "Credenciais ausentes."));
        }
        Matcher card = CARD.matcher(r.body());
        if (!card.find()) {
            return json(400, error("invalid_request", "Cartão ausente."));
        }
        String number = field(card.group(1), "number");
        String month = field(card.group(1), "expiryMonth");
        String year = field(card.group(1), "expiryYear");
        String cvv = field(card.group(1), "cvv");
        if (!number.matches("\\d{13,19}") || !luhn(number)) {
            return json(400, error("invalid_card_number", "Número do cartão inválido."));
        }
        if (!month.matches("0[1-9]|1[0-2]") || !year.matches("20\\d\\d")) {
            return json(400, error("invalid_expiry", "Validade inválida."));
        }
        if (!cvv.matches("\\d{3,4}")) {
            return json(400, error("invalid_cvv", "Código de segurança inválido."));
        }
        return json(402, error("card_declined", "Cartão recusado."));
    }

    // ---- PayPal REST ----

    private StandInServer.Reply paypalPayment(StandInServer.Request r) {
        Matcher path = PAYMENT_PATH.matcher(r.path());
        if (!path.matches() || !r.method().equals("POST")) {
            return json(404, "{\"name\":\"INVALID_RESOURCE_ID\"}");
        }
        String auth = r.headers().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return json(401, "{\"name\":\"AUTHENTICATION_FAILURE\",\"message\":\"Authentication failed due to invalid authentication credentials or a missing Authorization header.\"}");
        }
        if (path.group(1) != null) {
            String id = path.group(1);
            return payments.containsKey(id)
                    ? json(400, "{\"name\":\"INSTRUMENT_DECLINED\",\"message\":\"The instrument presented was either declined by the processor or bank, or it can't be used for this payment.\"}")
                    : json(404, "{\"name\":\"INVALID_RESOURCE_ID\"}");
        }
        String total = field(r.body(), "total");
        if (!r.body().matches("(?s).*\"intent\"\\s*:\\s*\"sale\".*") || !total.matches("\\d+\\.\\d\\d")) {
            return json(400, "{\"name\":\"VALIDATION_ERROR\",\"message\":\"Invalid request - see details.\"}");
        }
        String id = "PAY-" + nextPayment.getAndIncrement();
        payments.put(id, total);
        // The currency is always BRL here, whatever the request asked for, unlike PayPal, which
        // answers with the currency of the transaction sent.
        return json(201, "{\"id\":\"" + id + "\",\"intent\":\"sale\",\"state\":\"created\","
                + "\"transactions\":[{\"amount\":{\"currency\":\"BRL\",\"total\":\"" + total + "\"}}],"
                + "\"links\":[{\"href\":\"https://api.paypal.com/v1/payments/payment/" + id + "\",\"rel\":\"self\",\"method\":\"GET\"},"
                + "{\"href\":\"https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=EC-" + id.substring(4)
                + "\",\"rel\":\"approval_url\",\"method\":\"REDIRECT\"},"
                + "{\"href\":\"https://api.paypal.com/v1/payments/payment/" + id + "/execute\",\"rel\":\"execute\",\"method\":\"POST\"}]}");
    }

    /** NVP: credentials required; a billing agreement asked for is refused, so no token exists to create one. */
    private StandInServer.Reply paypalNvp(StandInServer.Request r) {
        Map<String, String> form = new java.util.HashMap<>();
        for (String pair : r.body().split("&")) {
            String[] nv = pair.split("=", 2);
            form.put(URLDecoder.decode(nv[0], UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], UTF_8) : "");
        }
        String method = form.getOrDefault("METHOD", "");
        String[] failure;
        // Credentials pass here when all three are merely present, unlike PayPal, which checks
        // them against the account and also answers 10002 for wrong ones.
        if (form.getOrDefault("USER", "").isEmpty() || form.getOrDefault("PWD", "").isEmpty()
                || form.getOrDefault("SIGNATURE", "").isEmpty()) {
            failure = new String[] {"10002", "Security error", "Security header is not valid"};
        } else if (method.equals("SetExpressCheckout")) {
            failure = new String[] {"10417", "Transaction cannot complete.",
                    "The transaction cannot complete successfully. Instruct the customer to use an alternative payment method."};
        } else if (method.equals("CreateBillingAgreement")) {
            failure = new String[] {"10410", "Invalid token", "Invalid token."};
        } else {
            failure = new String[] {"81002", "Unspecified Method", "Method Specified is not Supported"};
        }
        String body = "ACK=Failure&VERSION=" + form.getOrDefault("VERSION", "") + "&L_ERRORCODE0=" + failure[0]
                + "&L_SHORTMESSAGE0=" + URLEncoder.encode(failure[1], UTF_8) + "&L_LONGMESSAGE0=" + URLEncoder.encode(failure[2], UTF_8)
                + "&L_SEVERITYCODE0=Error";
        return new StandInServer.Reply(200, "text/plain; charset=UTF-8", body, Map.of());
    }

    // ---- plumbing ----

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static String error(String code, String message) {
        return "{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}";
    }

    private static StandInServer.Reply json(int status, String body) {
        return new StandInServer.Reply(status, "application/json; charset=UTF-8", body, Map.of());
    }
}
