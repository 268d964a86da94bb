/*
 * Tracks the city and state the server list was last fetched for, and asks the backend for the
 * servers near a coordinate. A successful update() stores server and port overrides in preferences
 * and records the address's area text. shouldUpdateServers() later compares that text with the
 * current address.
 */
package br.com.renrabex.taxifonecliente.service;

import android.location.Address;
import android.location.Location;

import br.com.renrabex.taxifonecliente.remote.model.ServersByLocationResponse;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

public class ServersByLocationService {

    public boolean shouldUpdateServers(Address currentLocationAddress) {
        String lastCityAndState = Preferences.getServersByLocationLastCityAndState();
        // No stored area means servers were never fetched for a place, so an update is needed.
        if (lastCityAndState.isEmpty()) {
            return true;
        } else {
            if (lastCityAndState.equals(formatCityAndState(currentLocationAddress))) {
                return false;
            } else {
                return true;
            }
        }
    }

    private String formatCityAndState(Address address) {
        String subAdminArea = address.getSubAdminArea();
        String adminArea = address.getAdminArea();
        if (LangUtil.isNullOrEmpty(subAdminArea) && LangUtil.isNullOrEmpty(adminArea)) {
            return "";
        } else {
            // Example: "City" and "State" give "City State"; if only one part is null,
            // String.format prints it as the text null.
            return String.format("%s %s", subAdminArea, adminArea).trim();
        }
    }

    public void setLastCityAndState(Address address) {
        if (address != null) {
            String result = formatCityAndState(address);
            Preferences.setServersByLocationLastCityAndState(result);
        }
    }

    public boolean update(double latitude, double longitude) throws Exception {
        // An Address built from coordinates alone has no admin areas, so setLastCityAndState
        // stores an empty string and the next shouldUpdateServers call returns true.
        Address address = new Address(null);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return update(address);
    }

    public boolean update(Location location) throws Exception {
        Address address = new Address(null);
        address.setLatitude(location.getLatitude());
        address.setLongitude(location.getLongitude());
        return update(address);
    }

    public boolean update(Address address) throws Exception {
        ServersByLocationResponse resp = TaxifoneServiceClientFactory.create().serversByLocation(address.getLatitude(), address.getLongitude(), Preferences.user.getLoginRequest());
        // A null or unsuccessful response changes no preferences and returns false.
        if (resp == null || !resp.isStatusSuccess()) {
            return false;
        }

        // Empty server or port values keep the existing overrides.
        if (!StringUtils.isNullOrEmpty(resp.getServers())) {
            Preferences.service.setHostsStringOverride(resp.getServers());
        }
        if (!StringUtils.isNullOrEmpty(resp.getPort())) {
            Preferences.service.setHostsPortOverride(resp.getPort());
        }

        // The area is recorded only after a successful response.
        setLastCityAndState(address);

        return true;
    }
}
