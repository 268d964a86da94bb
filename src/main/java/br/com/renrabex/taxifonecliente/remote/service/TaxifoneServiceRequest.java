/*
 * Sends a named service method as an HTTP request to a list of backend hosts held in preferences,
 * retrying across hosts and reacting to backend configuration changes. requestUrl walks the hosts
 * through requestUrlOnCurrentServiceHosts, starting at the host that last answered, and calls
 * tryToRequestUrlUpToMaxAttempts for each. On the first failed attempt, freshly fetched properties
 * are compared with the stored hosts and port. If they differ, the properties are saved and
 * ConfigHasChangedException restarts the host loop. isConfigUpdated limits that check to once
 * until resetState clears it. If every host fails, one more pass runs only when a forced update
 * brings a host that is not already listed.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import br.com.renrabex.taxifonecliente.event.UserMessageEvent;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.util.EnvironmentUtil;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.service.PropertiesUpdater;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.greenrobot.eventbus.EventBus;

public class TaxifoneServiceRequest {
	
	private static final String TAG = TaxifoneServiceRequest.class.getSimpleName();
	
	private final int timeout;
	private final Context context;
	
	/**
	 * With every attempt failing, each host costs REQUEST_ATTEMPTS (2) requests and a 1000 ms
	 * sleep after each one. Three dead hosts therefore wait at least 6 s, plus the connection
	 * timeouts.
	 */
	private static final int TIME_BETWEEN_ATTEMPTS = 1000;
	private static final int REQUEST_ATTEMPTS = 2;
	
	private PropertiesUpdater propertiesUpdater;
	/**
	 * Stays true across requestUrl calls until resetState runs. This guarantees the recursive
	 * retry after ConfigHasChangedException cannot throw again and loop forever.
	 */
	private boolean isConfigUpdated;
	
	/**
	 * The exception is unchecked so it can leave tryToRequestUrlUpToMaxAttempts without being
	 * declared; only requestUrlOnCurrentServiceHosts catches it.
	 */
	class ConfigHasChangedException extends RuntimeException {}
	
	public TaxifoneServiceRequest(String companyCode, int timeout, Context context, String versionCode) {
		this.timeout = timeout;
		this.context = context;
		this.propertiesUpdater = new PropertiesUpdater(companyCode, versionCode, context);
	}
	
	public void resetState() {
		this.isConfigUpdated = false;
	}
	
	public String requestUrl(String serviceMethod, Map<String, Object> urlParams) {
		propertiesUpdater.updateIfNeeded();

		EnvironmentUtil.isDebuggable(context);
		
		String finalResponse = requestUrlOnCurrentServiceHosts(serviceMethod, urlParams);
		if (finalResponse != null) {
			return finalResponse;
		} else {
			//evita novas tentativas infinitas caso o backend esteja realmente inacessível:
			//só tenta novamente se a configuração atualizada trouxer hosts novos
			List<String> lastHostList = Preferences.service.getHostsList();
			propertiesUpdater.update();
			List<String> newHostList = Preferences.service.getHostsList();
			// A new list that is equal to the old one or a subset of it, for example with one host
			// dropped, counts as nothing new, and the request fails for good.
			if (lastHostList.containsAll(newHostList)) {
				//não obteve nenhum host novo
				throw new RuntimeException("não foi possível obter resposta do serviço; método: " + serviceMethod);
			}
			
			//a configuração retornou uma lista de hosts diferente - tenta novamente
			return requestUrlOnCurrentServiceHosts(serviceMethod, urlParams);
		}
	}
	
	private Properties fakeConfig() {
		Properties p = new Properties();
		p.put("hostsPref", "localhost");
		p.put("portPrefClient", "8888");
		return p;
	}

	private void changeServiceHostsPrefsToTestConfigReloading() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("taxifoneService.hosts.current", "servidor-b.example");
		ed.putString("taxifoneService.hosts", "servidor-a.example,servidor-b.example");
		ed.commit();
	}
	
	private String requestUrlOnCurrentServiceHosts(String serviceMethod, Map<String, Object> urlParams) {
		try {
			List<String> queuedHosts = queueServiceHosts(Preferences.service.getHostsCurrentHost());
			for (String host : queuedHosts) {
				String response = tryToRequestUrlUpToMaxAttempts(host, serviceMethod, urlParams);
				if (response != null) {
					// Remembering the answering host makes the next call's queue start from it.
					Preferences.service.setHostsCurrentHost(host);
					return response;
				}
			}
			return null;
		} catch (ConfigHasChangedException e) {
			Log.d(LogUtil.getTag(getClass()), "configurações mudaram; tentando novamente com novas configurações");
			// The retry reads the saved configuration again, and it ends because isConfigUpdated
			// is now true.
			return requestUrlOnCurrentServiceHosts(serviceMethod, urlParams);
		}
	}
	
	/**
	 * Reordena a lista de hosts de modo que o último host usado fique no início,
	 * mantendo a ordem circular dos demais.
	 */
	private List<String> queueServiceHosts(String lastUsedServiceHost) {
		List<String> serviceHosts = Preferences.service.getHostsList();
		// A missing last host, a single-host list, or a last host no longer listed leaves the
		// stored order unchanged.
		if (StringUtils.isNullOrEmpty(lastUsedServiceHost) || serviceHosts.size() == 1 || !serviceHosts.contains(lastUsedServiceHost)) {
			return serviceHosts;
		} else {
			String[] hosts = new String[serviceHosts.size()];
			
			int lastUsedHostIndex = serviceHosts.indexOf(lastUsedServiceHost);
			if (lastUsedHostIndex == 0) {
				return serviceHosts; //não é preciso alterar a fila, pois já está no topo
			} else {
				// For hosts [A,B,C,D] with last used C at index 2, indexAdvance is 2. A goes to
				// slot 2, B to 3, C to 0 and D to 1, giving [C,D,A,B].
				int indexAdvance = serviceHosts.size() - lastUsedHostIndex;
				for (int i = 0; i < serviceHosts.size(); i++) {
					if (i < lastUsedHostIndex) {
						hosts[i + indexAdvance] = serviceHosts.get(i);
					} else {
						hosts[i - lastUsedHostIndex] = serviceHosts.get(i);
					}
				}
				// Arrays.asList returns a fixed-size list, so callers cannot add or remove hosts
				// from it.
				return Arrays.asList(hosts);
			}
		}
	}
	
	protected String tryToRequestUrlUpToMaxAttempts(String serviceHost, String serviceMethod,
			Map<String, Object> urlParams) {
		String finalResponse = null;
		ConfigResponse config = Preferences.getConfigResponse();
		// Starts as the given host; only the radar branch replaces it, and the replacement
		// persists for the remaining attempts.
		String callStatusServiceHost = serviceHost;
		for (int i=0; i < REQUEST_ATTEMPTS; i++) {
			String port = null;
			String serviceAddress = "";
			// callStatus always takes the configured call-status port, or null without a config.
			// rating takes it only when it is set. radar switches both host and port when a radar
			// IP exists, and route takes its own port. All other methods use the hosts port, or
			// the first configured service address when there is no hosts override.
			if (serviceMethod.equals("callStatus") ||
					(serviceMethod.equals("rating") && config != null && 
						!StringUtils.isNullOrEmpty(config.getCallStatusPort())
				)) {
				//callStatus e rating podem usar uma porta própria, definida na configuração do backend
				port = config != null ? config.getCallStatusPort() : null;
			} else if (serviceMethod.equals("radar") && config != null &&
					!StringUtils.isNullOrEmpty(config.getRadarIp())) {
				callStatusServiceHost = config.getRadarIp();
				port = config.getRadarPort();
			} else if (serviceMethod.equals("route") && config != null &&
					!StringUtils.isNullOrEmpty(config.getRoutePort())) {
				port = config.getRoutePort();
			} else {
				if (Preferences.service.hasHostsOverride()) {
					port = Preferences.service.getHostsPort();
				} else {
					//usa o primeiro endereço de serviço configurado, se houver
					List<String> serviceAddresses = Preferences.service.getServiceAddressList();
					if (serviceAddresses.isEmpty()) {
						port = Preferences.service.getHostsPort();
					} else {
						serviceAddress = serviceAddresses.get(0);
					}
				}
			}
			
			if (serviceMethod.equals("config")) {
				EventBus.getDefault().post(new UserMessageEvent("Carregando configurações (" + (i+1) + ")..."));
			}
			
			if (serviceMethod.equals("login")) {
				EventBus.getDefault().post(new UserMessageEvent("Realizando login (" + (i+1) + ")..."));
			}
			
			String type = TaxifoneHttpClient.TYPE_APACHE;
			int timeout = this.timeout;
			// The 70000 ms limit applies to both connect and read timeouts.
			if (serviceMethod.equals("login")) { //login usa HttpURLConnection e um tempo limite maior
				type = TaxifoneHttpClient.TYPE_HTTP_URL_REQUEST;
				timeout = 70000;
			}
			
			String uri = null;
			if (serviceAddress.isEmpty()) { //utiliza o serviço padrão
				if (StringUtils.isNullOrEmpty(port)) {
					port = Preferences.service.getHostsPort();
				}
				if (StringUtils.isNullOrEmpty(port)) {
					uri = "http://" + callStatusServiceHost + "/" + serviceMethod;
				} else {
					uri = "http://" + callStatusServiceHost + ":" + port + "/" + serviceMethod;
				}
			} else { //utiliza o endereço de serviço específico
				uri = serviceAddress;
				uri = uri.endsWith("/") ? uri + serviceMethod : uri + "/" + serviceMethod;
				// This overrides the Apache client type chosen above for every method, not only
				// login.
				type = TaxifoneHttpClient.TYPE_HTTP_URL_REQUEST; //o padrão é usar o HttpURLConnection em URLs completas
			}

			TaxifoneHttpClient c = TaxifoneHttpClient.Builder.create(type).setBaseUrl(uri).setUrlParams(urlParams)
					.setConnectTimeout(timeout).setReadTimeout(timeout).build();
			
			Log.d(getClass().getSimpleName(), String.format("realizando requisição (%s): %s", type, c.getCompleteUrl()));
			try {
				c.execute();
				finalResponse = c.getResponseBody();
				// Returns on the first execute that does not throw. A null body is returned as
				// well, and the caller treats it as a failed host.
				return finalResponse;
			} catch (Exception e) {
				Log.e(LogUtil.getTag(getClass()), String.format("erro ao realizar requisição: (%s): %s", type, c.getCompleteUrl()), e);
				
				if (serviceMethod.equals("config")) {
					EventBus.getDefault().post(new UserMessageEvent("Não foi possível obter configurações (erro \"" + e.getMessage() + "\")"));
					
					try {
						//aguarda pra dar tempo do usuário ver o status
						Thread.sleep(2000);
					} catch (InterruptedException e1) {
						// Restores the interrupt flag before aborting the whole request with an
						// unchecked exception.
						Thread.currentThread().interrupt();
						throw new RuntimeException("erro ao requisitar serviço: " + serviceMethod, e1);
					}
				}

				// Only the first attempt on a host can trigger the check, and only once per
				// instance until resetState.
				if (i == 0 && !isConfigUpdated) {
					//verifica se a configuração de hosts obtida do backend difere da configuração atual
					Properties p = propertiesUpdater.fetch();
					// Set before comparing, so an unchanged configuration is not fetched again on
					// later failures.
					isConfigUpdated = true;
					if (configHasChanged(p)) {
						propertiesUpdater.save(p);
						// Unwinds to requestUrlOnCurrentServiceHosts, which restarts the host
						// queue from the newly saved settings.
						throw new ConfigHasChangedException();
					}
					
					Log.d(LogUtil.getTag(getClass()), "configurações não mudaram; continuando...");
				}
			}

			try {
				Log.d(LogUtil.getTag(getClass()), "tentativas de realizar requisição: " + (i + 1) + "; aguardando " + TIME_BETWEEN_ATTEMPTS + " (ms) para nova tentativa");
				// The sleep also follows the last failed attempt, just before moving to the next
				// host.
				Thread.sleep(TIME_BETWEEN_ATTEMPTS);
			} catch (InterruptedException e) {
				Log.e(TAG, "erro ao requisitar serviço: " + serviceMethod, e);
				throw new RuntimeException("erro ao requisitar serviço: " + serviceMethod, e);
			}
		}
		return finalResponse;
	}
	
	/**
	 * Entries with null values are dropped and values are URI-encoded, but keys are not, so {a:"x
	 * y", b:null} gives "a=x%20y". Pair order follows the map's iteration order.
	 */
	public static String toQueryString(Map<String, Object> params) {
		List<String> paramsL = new ArrayList<>();
		for (String key : params.keySet()) {
			if (params.get(key) == null) continue;
			paramsL.add(key + "=" + Uri.encode(params.get(key).toString()));
		}
		return TextUtils.join("&", paramsL);
	}
	
	private boolean configHasChanged(Properties p) {
		// A missing "hostsPref" or "portPrefClient" property compares unequal, so it counts as a
		// change.
		if (!Preferences.service.getHostsString().equals(getServiceHostsFromConfig(p))) {
			return true;
		}
		if (!Preferences.service.getHostsPort().equals(getServiceHostsPortFromConfig(p))) {
			return true;
		}
		return false;
	}

	private String getServiceHostsFromConfig(Properties p) {
		return p.getProperty("hostsPref");
	}
	
	private String getServiceHostsPortFromConfig(Properties p) {
		return p.getProperty("portPrefClient");
	}
	
}
