// Stands in for the dispatch server's account methods: /login's registry, update and migrate actions
// (its login action stays StandInServer's), /pinValidated, /getfcbkuser, /checkCorporateRegistry,
// /setPassword and /getUser, all against the users of UserStore; and the account portal's web pages
// the app calls (app.example: password recovery; taxi-service.example: account deletion), in JSON.

import java.security.SecureRandom;
import java.util.Map;

/** Registers its methods over StandInServer's; /login's other actions go on to the handler it replaces. */
final class AccountMethods {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final UserStore users;
    private StandInServer.Handler login;

    AccountMethods(UserStore users) {
        this.users = users;
    }

    void register(Map<String, StandInServer.Handler> methods, Map<String, StandInServer.Handler> webRoutes) {
        webRoutes.put("app.example/portal/usuarioDeTaxi/recuperarSenha", this::recoverPassword);
        webRoutes.put("taxi-service.example/taxifone/", this::deleteAccount);
        login = methods.get("/login");
        methods.put("/login", this::login);
        methods.put("/pinValidated", this::pinValidated);
        methods.put("/getfcbkuser", this::facebookUser);
        methods.put("/checkCorporateRegistry", this::checkCorporateRegistry);
        methods.put("/setPassword", this::setPassword);
        methods.put("/getUser", this::getUser);
    }

    private StandInServer.Reply login(StandInServer.Request r) throws java.io.IOException {
        switch (r.param("action")) {
            case "registry":
                return registry(r);
            case "update":
                return update(r);
            case "migrate":
                return migrate(r);
            case "login":
                if (r.param("password").startsWith("fb-")) {
                    return facebookLogin(r);
                }
                return login.handle(r);
            default:
                return login.handle(r);
        }
    }

    /** A new account, its PIN not yet validated; asked again for the same pending e-mail, it sends the same PIN. */
    private StandInServer.Reply registry(StandInServer.Request r) {
        if (r.param("email").isEmpty() || r.param("mobile").isEmpty() || r.param("name").isEmpty()) {
            return failure("Nome, e-mail e celular são obrigatórios.");
        }
        if (r.param("password").isEmpty() && r.param("fcbk").isEmpty()) {
            return failure("Informe a senha.");
        }
        UserStore.User u = users.byEmail(r.param("email"));
        if (u != null && u.pinValidated) {
            return failure("E-mail já cadastrado.");
        }
        if (u == null) {
            u = new UserStore.User();
            u.pin = newPin();
            users.add(u);
        }
        synchronized (users) {
            fill(u, r);
            u.passwordHash = r.param("password");
            u.facebookId = r.param("fcbk");
        }
        return account(u, u.pin);
    }

    /** My data, or a corporate account's confirmed data: the account named by its e-mail (or mobile, or
     *  company and RE) and its current password; a new mobile gets a new PIN. */
    private StandInServer.Reply update(StandInServer.Request r) {
        UserStore.User u = users.byEmail(r.param("email"));
        if (u == null || !passwordMatches(u, r.param("password"))) {
            u = users.byMobileFacebookOrCompany(r.param("mobile"), "", r.param("companyid"), r.param("re"));
        }
        if (u == null || r.param("password").isEmpty() || !u.passwordHash.isEmpty() && !passwordMatches(u, r.param("password"))) {
            return failure("Usuário ou senha inválidos.");
        }
        String pin = "";
        synchronized (users) {
            if (u.passwordHash.isEmpty()) {
                u.passwordHash = r.param("password"); // an account without password (corporate) sets its first one
            }
            // the screen shows and sends the number without Brazil's country code 55
            String mobile = r.param("mobile").replaceAll("\\D", ""), known = u.mobile.replaceAll("\\D", "");
            boolean newMobile = !mobile.isEmpty() && !known.endsWith(mobile) && !mobile.endsWith(known);
            String keep = u.mobile;
            fill(u, r);
            if (!newMobile) {
                u.mobile = keep;
            }
            if (!r.param("new_password").isEmpty()) {
                u.passwordHash = r.param("new_password");
            }
            if (newMobile) {
                u.pin = pin = newPin();
                u.pinValidated = false;
            }
        }
        return account(u, pin);
    }

    /** An account found by its mobile (see /getUser) gets its first password. */
    private StandInServer.Reply migrate(StandInServer.Request r) {
        UserStore.User u = users.byMobileFacebookOrCompany(r.param("mobile"), "", "", "");
        if (u == null || r.param("new_password").isEmpty()) {
            return failure("Usuário não encontrado.");
        }
        synchronized (users) {
            u.passwordHash = r.param("new_password");
            u.pinValidated = true;
        }
        return account(u, "");
    }

    /** A Facebook user signs in with the password "fb-" and the Facebook id. */
    private StandInServer.Reply facebookLogin(StandInServer.Request r) {
        String id = r.param("password").substring(3);
        UserStore.User u = users.byMobileFacebookOrCompany("", id, "", "");
        if (u == null || !u.email.equalsIgnoreCase(r.param("email")) && !r.param("email").isEmpty()) {
            return failure("E-mail ou senha inválidos.");
        }
        if (!u.pinValidated) {
            return StandInServer.Reply.xml(new Xml().add("status", 2).add("pin", u.pin));
        }
        return account(u, "");
    }

    private StandInServer.Reply pinValidated(StandInServer.Request r) {
        UserStore.User u = users.byEmail(r.param("email"));
        if (u == null || !passwordMatches(u, r.param("password"))) {
            return failure("Usuário não encontrado.");
        }
        synchronized (users) {
            u.pinValidated = true;
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", ""));
    }

    private StandInServer.Reply facebookUser(StandInServer.Request r) {
        UserStore.User u = users.byMobileFacebookOrCompany("", r.param("id"), "", "");
        return u == null ? failure("Usuário não cadastrado.") : StandInServer.Reply.xml(new Xml().add("status", 1).add("error", ""));
    }

    /** A corporate user by company and RE: its data and its password hash (empty when it has none). */
    private StandInServer.Reply checkCorporateRegistry(StandInServer.Request r) {
        UserStore.User u = users.byMobileFacebookOrCompany("", "", r.param("companyid"), r.param("re"));
        if (u == null || r.param("companyid").isEmpty() || r.param("re").isEmpty()) {
            return failure("Matrícula não encontrada.");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("name", u.name).add("email", u.email)
                .add("mobile", u.mobile).add("password", u.passwordHash).add("error", ""));
    }

    private StandInServer.Reply setPassword(StandInServer.Request r) {
        UserStore.User u = users.byEmail(r.param("email"));
        if (u == null) {
            u = users.byMobileFacebookOrCompany(r.param("mobile"), "", r.param("companyid"), r.param("re"));
        }
        if (u == null || r.param("password").isEmpty()) {
            return failure("Usuário não encontrado.");
        }
        synchronized (users) {
            u.passwordHash = r.param("password");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("error", ""));
    }

    private StandInServer.Reply getUser(StandInServer.Request r) {
        UserStore.User u = users.byMobileFacebookOrCompany(r.param("phone"), "", "", "");
        if (u == null) {
            return failure("Nenhum usuário com este celular.");
        }
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("name", u.name).add("email", u.email)
                .add("mobile", u.mobile).add("error", ""));
    }

    /** Password recovery: {"sucesso": true} when an account has this e-mail (the e-mail itself is not sent). */
    private StandInServer.Reply recoverPassword(StandInServer.Request r) {
        return json("{\"sucesso\":" + (users.byEmail(r.param("email")) != null) + "}");
    }

    /** /taxifone/{company}/api/accountDelete: removes the account with this e-mail and password. */
    private StandInServer.Reply deleteAccount(StandInServer.Request r) {
        if (!r.path().endsWith("/api/accountDelete")) {
            return StandInServer.Reply.text(404, "No such page: " + r.path() + "\n");
        }
        UserStore.User u = users.byEmail(r.param("email"));
        boolean deleted = u != null && passwordMatches(u, r.param("password")) && users.remove(u);
        return json("{\"sucesso\":" + deleted + "}");
    }

    private static StandInServer.Reply json(String body) {
        return new StandInServer.Reply(200, "application/json; charset=UTF-8", body, Map.of());
    }

    static boolean passwordMatches(UserStore.User u, String password) {
        return !password.isEmpty() && (password.equals(u.passwordHash) || password.equals("fb-" + u.facebookId));
    }

    /** Copies the account fields the request carries (an absent one keeps its value). */
    private static void fill(UserStore.User u, StandInServer.Request r) {
        for (String field : new String[] {"email", "name", "mobile", "gender", "cpf", "companyid", "re"}) {
            String value = r.param(field);
            if (value.isEmpty()) {
                continue;
            }
            switch (field) {
                case "email" -> u.email = value;
                case "name" -> u.name = value;
                case "mobile" -> u.mobile = value;
                case "gender" -> u.gender = value;
                case "cpf" -> u.cpf = value;
                case "companyid" -> u.companyid = value;
                default -> u.re = value;
            }
        }
        if (!u.companyid.isEmpty() && !u.companyid.equals("0")) {
            u.accountType = "corporate";
        }
    }

    private static String newPin() {
        return String.format("%04d", 1000 + RANDOM.nextInt(9000));
    }

    static StandInServer.Reply account(UserStore.User u, String pin) {
        return StandInServer.Reply.xml(new Xml().add("status", 1).add("pin", pin).add("name", u.name)
                .add("email", u.email).add("companyid", u.companyid).add("re", u.re).add("mobile", u.mobile)
                .add("gender", u.gender).add("cpf", u.cpf).add("account_type", u.accountType).add("empresas", u.empresas)
                .add("paypal_plus_balance", "").add("paypal_plus_remcard", "").add("error", ""));
    }

    private static StandInServer.Reply failure(String error) {
        return StandInServer.Reply.xml(new Xml().add("status", 0).add("error", error));
    }
}
