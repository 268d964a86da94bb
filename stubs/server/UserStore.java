// Stands in for the dispatch server's user accounts: held in memory, seeded from users.properties.

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The users the stand-in knows; every method is synchronized, as requests run on several threads. */
final class UserStore {

    /** One account. passwordHash is the app's form of the password (see hash); empty when it has none. */
    static final class User {
        String email = "", passwordHash = "", name = "", mobile = "", companyid = "", re = "",
                gender = "", cpf = "", accountType = "personal", pin = "", facebookId = "", empresas = "";
        boolean pinValidated;
    }

    private final List<User> users = new ArrayList<>();

    /** Reads user.N.field entries (field: email, password, name, mobile, companyid, re, gender, cpf,
     *  account_type, pin, pin_validated, facebook_id, empresas); password is plain text and is stored hashed. */
    static UserStore seeded(Map<String, String> settings) {
        UserStore store = new UserStore();
        TreeSet<Integer> numbers = new TreeSet<>();
        for (String key : settings.keySet()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && parts[0].equals("user")) {
                numbers.add(Integer.parseInt(parts[1]));
            }
        }
        for (int n : numbers) {
            String prefix = "user." + n + ".";
            User u = new User();
            u.email = settings.getOrDefault(prefix + "email", "");
            u.passwordHash = hash(settings.getOrDefault(prefix + "password", ""));
            u.name = settings.getOrDefault(prefix + "name", "");
            u.mobile = settings.getOrDefault(prefix + "mobile", "");
            u.companyid = settings.getOrDefault(prefix + "companyid", "");
            u.re = settings.getOrDefault(prefix + "re", "");
            u.gender = settings.getOrDefault(prefix + "gender", "");
            u.cpf = settings.getOrDefault(prefix + "cpf", "");
            u.accountType = settings.getOrDefault(prefix + "account_type", "personal");
            u.pin = settings.getOrDefault(prefix + "pin", "");
            u.pinValidated = Boolean.parseBoolean(settings.getOrDefault(prefix + "pin_validated", "false"));
            u.facebookId = settings.getOrDefault(prefix + "facebook_id", "");
            u.empresas = settings.getOrDefault(prefix + "empresas", "");
            store.add(u);
        }
        return store;
    }

    /** The app's password hash: SHA-1 hex of the typed password, first 20 characters, upper case. */
    static String hash(String plain) {
        if (plain.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 20).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void add(User user) {
        users.add(user);
    }

    synchronized boolean remove(User user) {
        return users.remove(user);
    }

    synchronized User byEmail(String email) {
        for (User u : users) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The same number, or one of them with Brazil's country code 55 in front (the app sends both forms). */
    private static boolean sameMobile(String a, String b) {
        return a.equals(b) || a.equals("55" + b) || b.equals("55" + a);
    }

    /** The first user with this mobile, or this facebook id, or this companyid and re; absent values match nothing. */
    synchronized User byMobileFacebookOrCompany(String mobile, String facebookId, String companyid, String re) {
        String digits = mobile.replaceAll("\\D", "");
        for (User u : users) {
            if (!digits.isEmpty() && sameMobile(u.mobile.replaceAll("\\D", ""), digits)
                    || !facebookId.isEmpty() && u.facebookId.equals(facebookId)
                    || !companyid.isEmpty() && !re.isEmpty() && u.companyid.equals(companyid) && u.re.equals(re)) {
                return u;
            }
        }
        return null;
    }
}
