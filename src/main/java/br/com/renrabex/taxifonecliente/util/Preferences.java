/*
 * Wraps the PreferencesUtils key-value store in typed static getters and setters, one pair per
 * stored setting, so callers never handle raw keys. Each pair reads and writes the same key. Plain
 * settings are stored as strings, booleans or ints, and structured ones such as config, login,
 * payment, route and location data are stored as objects. Nested classes group the user,
 * service-host and payment settings. The service class alone keeps extra in-memory state: host
 * overrides that take precedence over the stored host settings while a host-list override is set.
 */
package br.com.renrabex.taxifonecliente.util;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.model.FacebookLoginData;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.valueobject.PaypalIpagUserData;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every member is static, so all state lives in the preference store, apart from the in-memory
 * host overrides in the service class.
 */
public class Preferences {

    //region CONFIG
    private static final String FORCE_CONFIG_UPDATE = "configTracker.forceConfigUpdate";
    public static final String LAST_COMPLETE_CONFIG_UPDATE_TIME = "LAST_COMPLETE_CONFIG_UPDATE_TIME";

    public static ConfigResponse getConfigResponse() {
        // Stored under the literal key "config" rather than a named constant, so the getter and
        // setter must keep the same literal.
        return PreferencesUtils.getObject("config", ConfigResponse.class);
    }

    public static void setConfigResponse(ConfigResponse value) {
        PreferencesUtils.setObject("config", value);
    }

    public static boolean getForceConfigUpdate() {
        return PreferencesUtils.getBoolean(FORCE_CONFIG_UPDATE);
    }

    public static void setForceConfigUpdate(boolean value) {
        PreferencesUtils.setBoolean(FORCE_CONFIG_UPDATE, value);
    }
    //endregion

    //region NOTIFICATION_ADAPTER
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID_PREFS_KEY";

    /**
     * Reads, increments and writes back the counter: if the stored value is 4, this stores 5 and
     * returns 5, so consecutive calls give increasing ids.
     */
    public static int nextNotificationId(){
        int val = PreferencesUtils.getInt(NOTIFICATION_ID);

        val++;

        PreferencesUtils.setInt(NOTIFICATION_ID, val);

        return val;
    }
    //endregion

    //region USER
    public static class user {

        public static final String LOGIN_RESPONSE = "USER_LOGIN_RESPONSE";
        public static final String LOGIN_DONE_ONCE = "LOGIN_DONE_ONCE";
        public static final String FACEBOOK_LOGIN_DATA = "FACEBOOK_LOGIN_DATA";
        
        public static LoginResponse getLoginResponse() {
            return PreferencesUtils.getObject(LOGIN_RESPONSE, LoginResponse.class);
        }

        public static void setLoginResponse(LoginResponse value) {
            // Goes through setObjectRemovingIfNull, like the other user and payment objects, so a
            // null argument is handed to that variant rather than to setObject.
            PreferencesUtils.setObjectRemovingIfNull(LOGIN_RESPONSE, value);
        }

        public static LoginRequest getLoginRequest() {
           // Stored under the literal key "account" rather than a named constant.
           return PreferencesUtils.getObject("account", LoginRequest.class);
        }

        public static void setLoginRequest(LoginRequest value) {

            PreferencesUtils.setObjectRemovingIfNull("account", value);
        }
     
        public static FacebookLoginData getFacebookLoginData() {
            return PreferencesUtils.getObject(FACEBOOK_LOGIN_DATA, FacebookLoginData.class);
        }

        public static void setFacebookLoginData(FacebookLoginData value) {
            PreferencesUtils.setObjectRemovingIfNull(FACEBOOK_LOGIN_DATA, value);
        }

        public static boolean getLoginDoneOnce() {
            return PreferencesUtils.getBoolean(LOGIN_DONE_ONCE);
        }

        public static void setLoginDoneOnce(boolean value) {
            PreferencesUtils.setBoolean(LOGIN_DONE_ONCE, value);
        }

    }
    //endregion

    //region SERVICE
    public static class service {

        public static final String HOSTS_PREFS_KEY = "taxifoneService.hosts";
        public static final String HOSTS_CURRENT_PREFS_KEY = "taxifoneService.hosts.current";
        public static final String HOSTS_PORT_PREFS_KEY = "taxifoneService.hosts.port";
        public static final String HOSTS_APP_VERSION_PREFS_KEY = "taxifoneService.hosts.appVersion";
        /**
         * Returned by getHostsPort only on the stored path, when no port has been saved and no
         * override is active.
         */
        public static final String HOSTS_DEFAULT_PORT = "8887";
        public static final String SERVICE_ADDRESS_PREFS_KEY = "taxifoneService.address";

        /**
         * These three overrides live only in memory and apply only while hostsStringOverride is
         * non-empty (see hasHostsOverride).
         */
        private static String hostsStringOverride;
        private static String hostsPortOverride;
        private static String hostsCurrentHostOverride;

        public static String getHostsString() {
            // Returns the override when one is active, else the stored comma-separated host string
            // or null.
            return hasHostsOverride() ?
                    hostsStringOverride
                    : PreferencesUtils.getString(HOSTS_PREFS_KEY, null);
        }

        public static List<String> getHostsList() {
            // A null or empty host string gives a new empty list rather than null.
            if (StringUtils.isNullOrEmpty(getHostsString())) return new ArrayList<>();
            // All whitespace is removed before splitting on commas, so " h1 , h2" yields [h1, h2];
            // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from
            // it.
            return Arrays.asList(getHostsString().replaceAll("\\s", "").split(","));
        }

        public static void setHostsString(String hosts) {
            // Always writes the stored value, even while an override is active, in which case
            // getHostsString keeps returning the override.
            PreferencesUtils.setString(HOSTS_PREFS_KEY, hosts);
        }

        public static String getHostsCurrentHost() {

            String res = hasHostsOverride() ?
                    hostsCurrentHostOverride
                    : PreferencesUtils.getString(HOSTS_CURRENT_PREFS_KEY, null);

            // Falls back to the first listed host when no current host is set: with hosts "h1,h2"
            // and nothing stored, this returns "h1". It stays null or empty only when the host
            // list is empty too.
            if (StringUtils.isNullOrEmpty(res)){
                List<String> hostsList = getHostsList();
                if (!hostsList.isEmpty()) {
                    res = hostsList.get(0);
                }
            }

            return res;
        }

        public static void setHostsCurrentHost(String host) {
            // Mirrors the getter: while an override is active, only the in-memory current host
            // changes and the stored value is left as is.
            if (hasHostsOverride()) {
                hostsCurrentHostOverride = host;
            } else {
                PreferencesUtils.setString(HOSTS_CURRENT_PREFS_KEY, host);
            }
        }

        public static String getHostsPort() {
            // With an override active, the override port is returned as is, even if null, because
            // the default port applies only on the stored path.
            return hasHostsOverride() ?
                    hostsPortOverride
                    : PreferencesUtils.getString(HOSTS_PORT_PREFS_KEY, HOSTS_DEFAULT_PORT);
         }


        /**
         * Unlike getHostsList, this trims each entry instead of removing inner whitespace, and it
         * keeps empty entries. With nothing stored, "".split(",") gives one empty string, so the
         * result is [""] rather than an empty list.
         */
        public static List<String> getServiceAddressList() {
            return  Stream
                    .of(PreferencesUtils.getString(SERVICE_ADDRESS_PREFS_KEY, "").split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
        }

        public static void setHostsPort(String hostsPort) {
            // Always writes the stored port, never the override.
            PreferencesUtils.setString(HOSTS_PORT_PREFS_KEY, hostsPort);
        }

        public static String getHostsLastUpdateAppVersion() {
            return PreferencesUtils.getString(HOSTS_APP_VERSION_PREFS_KEY, null);
        }

        /**
         * A non-empty value switches all three overrides on at once; null or empty switches them
         * off, and the getters return to the stored values.
         */
        public static void setHostsStringOverride(String value) {
            hostsStringOverride = value;
        }

        public static void setHostsPortOverride(String value) {
            hostsPortOverride = value;
        }

        public static void setHostsCurrentHostOverride(String value) {
            hostsCurrentHostOverride = value;
        }

        public static boolean hasHostsOverride() {
            // Only the host-list override decides; the port and current-host overrides are ignored
            // unless this one is non-empty.
            return !StringUtils.isNullOrEmpty(hostsStringOverride);
        }
    }
    //endregion

    //region PAYMENT
    public static class paypal {

        public static final String PAYPAL_BILLING_AGREEMENT_ID = "PAYPAL_BILLING_AGREEMENT_ID";
        public static final String PAYPAL_USER_CPF = "PAYPAL_USER_CPF";
        public static final String PAYPAL_PLUS_USER_DATA = "PAYPAL_PLUS_USER_DATA";
        public static final String PAYPAL_IPAG_USER_DATA = "PAYPAL_IPAG_USER_DATA";
        public static final String PAYPAL_DEVICE_DATA = "PAYPAL_DEVICE_DATA";

        public static String getPaypalBillingAgreementId() {
            return PreferencesUtils.getString(PAYPAL_BILLING_AGREEMENT_ID);
        }

        public static void setPaypalBillingAgreementId(String value) {
            PreferencesUtils.setStringRemovingIfNull(PAYPAL_BILLING_AGREEMENT_ID, value);

        }

        public static String getPaypalUserCpf() {
            return PreferencesUtils.getString(PAYPAL_USER_CPF);
        }

        public static void setPaypalUserCpf(String value) {
            PreferencesUtils.setStringRemovingIfNull(PAYPAL_USER_CPF, value);

        }

        public static PaypalPlusUserData getPaypalPlusUserData() {
            return PreferencesUtils.getObject(PAYPAL_PLUS_USER_DATA, PaypalPlusUserData.class);
        }

        public static void setPaypalPlusUserData(PaypalPlusUserData data) {
            PreferencesUtils.setObjectRemovingIfNull(PAYPAL_PLUS_USER_DATA, data);
        }

        public static PaypalIpagUserData getPaypalIpagUserData() {
            return PreferencesUtils.getObject(PAYPAL_IPAG_USER_DATA, PaypalIpagUserData.class);
        }

        public static void setPaypalIpagUserData(PaypalIpagUserData value) {
            PreferencesUtils.setObjectRemovingIfNull(PAYPAL_IPAG_USER_DATA, value);
        }

        public static String getPaypalDeviceData() {
            // Double quotes are stripped on read as well as on write, so a stored value "\"abc\""
            // comes back as abc; the "" default covers an absent key.
            return PreferencesUtils.getString(PAYPAL_DEVICE_DATA, "").replaceAll("\"", "");
        }

        public static void setPaypalDeviceData(String value) {
            // Quotes are removed before storing, and null passes through unchanged to the
            // removing-if-null call.
            PreferencesUtils.setObjectRemovingIfNull(PAYPAL_DEVICE_DATA, value != null ? value.replaceAll("\"", "") : value);
        }


    }
    //endregion

    //region FAVORITE_ADDRESS_LIST_PREFS_KEY_PREFS_KEY
    private static final String FAVORITE_REGISTER_AGAIN_SHOWN = "FAVORITE_REGISTER_AGAIN_SHOWN";
    private static final String FAVORITE_PREF_MIGRATED = "FAVORITE_PREF_MIGRATED";
    private static final String FAVORITE_ADDRESS_LIST = "FAVORITE_ADDRESS_LIST";

    /**
     * Parses the stored string as a JSON array with Gson. The TypeToken carries the generic
     * ArrayList<TaxifoneAddress> type, which a plain class literal cannot, and the "[]" default
     * makes an absent key yield an empty list.
     */
    public static List<TaxifoneAddress> getFavoriteAddressList() {

        Type listType = new TypeToken<ArrayList<TaxifoneAddress>>() {}.getType();
        Gson g = new Gson();
        return g.fromJson(
                PreferencesUtils.getString(FAVORITE_ADDRESS_LIST, "[]")
                , listType);
    }

    public static void setFavoriteAddressList(List<TaxifoneAddress> value) {
        // Null or empty input is replaced by a new empty list, so setObject never receives null
        // for this key.
        PreferencesUtils.setObject(FAVORITE_ADDRESS_LIST,
                LangUtil.isNullOrEmpty(value)
                        ? new ArrayList<>()
                        : value);
    }

    public static boolean getFavoriteRegisterAgainShown() {
        return PreferencesUtils.getBoolean(FAVORITE_REGISTER_AGAIN_SHOWN);
    }

    public static void setFavoriteRegisterAgainShown(boolean value) {
        PreferencesUtils.setBoolean(FAVORITE_REGISTER_AGAIN_SHOWN, value);
    }

    public static boolean getFavoritePrefMigrated() {
        return PreferencesUtils.getBoolean(FAVORITE_PREF_MIGRATED);
    }

    public static void setFavoritePrefMigrated(boolean value) {
        PreferencesUtils.setBoolean(FAVORITE_PREF_MIGRATED, value);
    }

    //endregion

    //region LAST_PAYMENT_DATA
    public static final String LAST_PAYMENT_TYPE_COMPANY = "LAST_PAYMENT_TYPE_COMPANY";
    public static final String LAST_PAYMENT_TYPE_PARTICULAR = "LAST_PAYMENT_TYPE_PARTICULAR";
    public static final String LAST_ROUTE_PAYMENT_TYPE_COMPANY = "LAST_ROUTE_PAYMENT_TYPE_COMPANY";
    public static final String LAST_ROUTE_PAYMENT_TYPE_PARTICULAR = "LAST_ROUTE_PAYMENT_TYPE_PARTICULAR";
    public static final String LAST_PAYMENT_CREDIT_CARD = "LAST_PAYMENT_CREDIT_CARD";
    public static final String LAST_PAYMENT_CREDIT_CARD_OPTION = "LAST_PAYMENT_CREDIT_CARD_OPTION";


    public static String getLastPaymentTypeCompany() {
        return PreferencesUtils.getString(LAST_PAYMENT_TYPE_COMPANY);
    }

    public static void setLastPaymentTypeCompany(String value) {
        PreferencesUtils.setStringRemovingIfNull(LAST_PAYMENT_TYPE_COMPANY, value);
    }

    public static String getLastPaymentTypeParticular() {
        return PreferencesUtils.getString(LAST_PAYMENT_TYPE_PARTICULAR);
    }

    public static void setLastPaymentTypeParticular(String value) {
        PreferencesUtils.setStringRemovingIfNull(LAST_PAYMENT_TYPE_PARTICULAR, value);
    }

    public static RoutePriceValue getLastRoutePaymentTypeCompany() {
        return PreferencesUtils.getObject(LAST_ROUTE_PAYMENT_TYPE_COMPANY, RoutePriceValue.class);
    }

    public static void setLastRoutePaymentTypeCompany(RoutePriceValue value) {
        PreferencesUtils.setObject(LAST_ROUTE_PAYMENT_TYPE_COMPANY, value);
    }

    public static RoutePriceValue getLastRoutePaymentTypeParticular() {
        return PreferencesUtils.getObject(LAST_ROUTE_PAYMENT_TYPE_PARTICULAR, RoutePriceValue.class);
    }

    public static void setLastRoutePaymentTypeParticular(RoutePriceValue value) {
        PreferencesUtils.setObject(LAST_ROUTE_PAYMENT_TYPE_PARTICULAR, value);
    }

    public static CreditCardValues getLastPaymentCreditCard() {
        return PreferencesUtils.getObject(LAST_PAYMENT_CREDIT_CARD, CreditCardValues.class);
    }

    public static void setLastPaymentCreditCard(CreditCardValues value) {
        PreferencesUtils.setObject(LAST_PAYMENT_CREDIT_CARD, value);
    }

    public static String getLastPaymentCreditCardOption() {
        return PreferencesUtils.getString(LAST_PAYMENT_CREDIT_CARD_OPTION);
    }

    public static void setLastPaymentCreditCardOption(String value) {
        // Uses plain setString, unlike the other string setters in this region, which use the
        // removing-if-null variant.
        PreferencesUtils.setString(LAST_PAYMENT_CREDIT_CARD_OPTION, value);
    }

    //endregion

    //region LAST_ORIGIN_ADDRESS
    private static final String LAST_ORIGIN_LATLNG = "LAST_ORIGIN_LATLNG";

    public static LatLng getLastOriginLatLng() {
        // The LatLng is stored and read back as an object under a single key.
        return PreferencesUtils.getObject(LAST_ORIGIN_LATLNG, LatLng.class);
    }

    public static void setLastOriginLatlng(LatLng value) {
        PreferencesUtils.setObject(LAST_ORIGIN_LATLNG, value);
    }
    //endregion

    public static final String SERVERS_BY_LOCATION_LAST_CITY_AND_STATE = "SERVERS_BY_LOCATION_LAST_CITY_AND_STATE";

    //region SERVERS_BY_LOCATION_LAST_CITY_AND_STATE
    public static String getServersByLocationLastCityAndState() {
        return PreferencesUtils.getString(SERVERS_BY_LOCATION_LAST_CITY_AND_STATE);
    }

    public static void setServersByLocationLastCityAndState(String value) {
        PreferencesUtils.setStringRemovingIfNull(SERVERS_BY_LOCATION_LAST_CITY_AND_STATE, value);
    }

    //endregion

    //region CALL_TAXI_ORIGIN 
    public static final String CALL_TAXI_LINK_DATA = "CALL_TAXI_LINK_DATA";

    public static String getCallTaxiLinkData() {
        return PreferencesUtils.getString(CALL_TAXI_LINK_DATA);
    }

    public static void setCallTaxiLinkData(String value) {
        PreferencesUtils.setStringRemovingIfNull(CALL_TAXI_LINK_DATA, value);
    }
    //endregion

}
