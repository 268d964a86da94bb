/*
 * Supplies the config refresh interval, builds a config request from login data, stores config
 * responses with a timestamp, and reads the remote route calculation flag from the stored config.
 * saveConfig also records the time under a separate long key. saveConfigPartial only stamps the
 * response, so that key keeps the time of the last complete update.
 */
package br.com.renrabex.taxifonecliente.service;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;

import java.util.Date;

public class ConfigService {

    public long getConfigUpdateInterval() {
        // 2 minutes (120000 ms) in debuggable builds, otherwise one hour (3600000 ms).
        if (TaxifoneClientApplication.isDebuggable()) return 2 * 60 * 1000;
        return 60 * 60 * 1000;
    }

    public ConfigRequest createConfigRequest(LoginResponse loginResponse) {
        ConfigRequest configRequest = new ConfigRequest();
        configRequest.setCompanyId(loginResponse.getCompanyid());
        configRequest.setRe(loginResponse.getRe());
        configRequest.setMobile(loginResponse.getMobile());
        return configRequest;
    }

    public void saveConfig(ConfigResponse _configResponse) {
        // One Date serves both the response and the long key, so the two timestamps match.
        Date lastUpdateTime = new Date();
        _configResponse.setLastUpdateDate(lastUpdateTime);
        Preferences.setConfigResponse(_configResponse);
        PreferencesUtils.setLong("LAST_COMPLETE_CONFIG_UPDATE_TIME", lastUpdateTime.getTime());
    }

    public void saveConfigPartial(ConfigResponse _configResponse) {
        Date lastUpdateTime = new Date();
        _configResponse.setLastUpdateDate(lastUpdateTime);
        Preferences.setConfigResponse(_configResponse);
    }

    /**
     *
     * @return verificar se está habilitado o cálculo remoto de rota de acordo com config
     */
    public boolean remoteRouteCalcEnabled() {
        return Preferences.getConfigResponse().useRemoteRouteCalc();
    }

    /*
     * @param _car tipo de carro da rota; se nulo, o cálculo remoto não é usado.
     */
    public boolean remoteRouteCalcEnabled(RouteCarType _car) {

        // A null car turns remote calculation off regardless of the config flag.
        if (_car == null) {
            return false;
        }

        return Preferences.getConfigResponse().useRemoteRouteCalc();
    }

}
