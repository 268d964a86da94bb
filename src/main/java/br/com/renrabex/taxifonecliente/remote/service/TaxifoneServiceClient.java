/*
 * Wraps calls to a remote service. Each public method fills an AndroidRequest with its own
 * parameters and passes it, with a method-name constant, to callRawServiceSync. That step drops
 * empty values, adds the shared device, version, company, language and app parameters, and sends
 * the request through the TaxifoneServiceRequest chosen in create. The raw text that comes back is
 * read into a response class with the Simple XML Persister, or with Gson for route. Methods that
 * take an OriginalServiceResultHandler run this chain on an AsyncTask, and the rest block the
 * caller. driverPicture and valorBandeirada build and send their own HTTP GETs instead.
 */
package br.com.renrabex.taxifonecliente.remote.service;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.androidservice.RegistrationIntentService;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.AgendaItem;
import br.com.renrabex.taxifonecliente.remote.model.AndroidRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiResponse;
import br.com.renrabex.taxifonecliente.remote.model.ChangeDestinationResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.CurrentStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.DriverPictureResponse;
import br.com.renrabex.taxifonecliente.remote.model.GenericRequest;
import br.com.renrabex.taxifonecliente.remote.model.GenericResponse;
import br.com.renrabex.taxifonecliente.remote.model.GetUserResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.MenuReportResponse;
import br.com.renrabex.taxifonecliente.remote.model.OriginNonStandardResponse;
import br.com.renrabex.taxifonecliente.remote.model.PaypalPlusTokenResponse;
import br.com.renrabex.taxifonecliente.remote.model.RadarResponse;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingResponse;
import br.com.renrabex.taxifonecliente.remote.model.RideRouteUrlResponse;
import br.com.renrabex.taxifonecliente.remote.model.ServersByLocationResponse;
import br.com.renrabex.taxifonecliente.remote.model.SetPasswordRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiAgendaResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.model.ValorBandeiradaResponse;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.core.Persister;

public class TaxifoneServiceClient {

	public static String TAG = "ORIGINAL_SERVICE";

	/**
	 * Method names handed to TaxifoneServiceRequest.requestUrl as the first argument to pick the
	 * remote operation; METHOD_DRIVER_PICTURE is also used directly as the URL path in
	 * driverPicture.
	 */
	public static final String METHOD_CHECK_AUTH = "checkAuth";
    public static final String METHOD_SET_PASSWORD = "setPassword";
    public static final String METHOD_CHECK_CORPORATE_REGISTRY = "checkCorporateRegistry";
	public static final String METHOD_CONFIG = "config";
	public static final String METHOD_CALL = "call";
	public static final String METHOD_CANCEL = "cancel";
	public static final String METHOD_HISTORY = "history";
	public static final String METHOD_LOGIN = "login";
	public static final String METHOD_PIN_VALIDATED = "pinValidated";
	public static final String METHOD_STATUS = "status";
	public static final String METHOD_CALL_STATUS= "callStatus";
	public static final String METHOD_CURRENT_STATUS = "currentStatus";
	public static final String METHOD_RATING = "rating";
	public static final String METHOD_AGENDA = "agenda";
	public static final String METHOD_ROUTE = "route";
	public static final String METHOD_CHANGE_DESTINATION = "changeDestination";
	public static final String METHOD_ORIGIN_NON_STANDARD = "originNonStandard";
	public static final String METHOD_SERVICE_ERROR = "serviceError";
	public static final String METHOD_DRIVER_PICTURE = "driverpicture";
	public static final String METHOD_PAYPAL_PLUS_TOKEN = "getpaypalplustoken";
	public static final String METHOD_PAYPAL_PLUS_EXECUTE_PAYMENT = "executePaypalPayment";
	public static final String METHOD_RADAR = "radar";
	public static final String METHOD_SERVERS_BY_LOCATION = "serversByLocation";
	public static final String METHOD_GET_FACEBOOK_USER = "getfcbkuser";
	public static final String METHOD_GET_USER = "getUser";
	public static final String METHOD_RIDE_ROUTE_URL = "rideRouteUrl";
	public static final String METHOD_MENU_REPORT = "menuReport";

	/**
	 * These four values are assigned in create and copied into every request by setCommonParams;
	 * driverPicture reuses only versionCode and companyCode.
	 */
	private String companyCode;
	private String language;
	private String versionCode;
	private String appName;
	/**
	 * Either a real or a fake request sender, chosen once in create; every call routed through
	 * callRawServiceSync goes through it after a resetState call.
	 */
	private TaxifoneServiceRequest taxifoneServiceRequest;

	/**
	 * Factory that builds a client. It maps the device language prefix to the name the service
	 * expects: "pt_BR" becomes "portugues", "en_US" becomes "ingles" and "es" becomes "espanhol".
	 * Any other value, such as "fr", is passed unchanged. language must not be null, because
	 * startsWith is called on it. When fakeMode is true, the sender is a
	 * FakeTaxifoneServiceRequest built with the same arguments.
	 */
	public static TaxifoneServiceClient create(String companyCode, int timeout, String language, String versionCode, Context context, boolean fakeMode) {

		if (language.startsWith("pt")) {
			language = "portugues";
		} else if (language.startsWith("en")) {
			language = "ingles";
		} else if (language.startsWith("es")) {
			language = "espanhol";
		}

		TaxifoneServiceClient client = new TaxifoneServiceClient();
		client.companyCode = companyCode;
		client.language = language;
		client.versionCode = versionCode;
		// The app name comes from the string resources, so it is resolved once, with the context
		// given here.
		client.appName = context.getString(R.string.app_name);

		if (fakeMode) {
			client.taxifoneServiceRequest = new FakeTaxifoneServiceRequest(companyCode, timeout, context, versionCode);
		} else {
			client.taxifoneServiceRequest = new TaxifoneServiceRequest(companyCode, timeout, context, versionCode);
		}
		
		return client;
	}

	/**
	 * Shared synchronous path for every request-based call. The request's params are copied into a
	 * new filtered map, so the common parameters are added to that copy and not to the request's
	 * own map. Common parameters are added after filtering, so they are never dropped even if
	 * empty, and they replace any request parameter with the same key. Exceptions are logged and
	 * rethrown unchanged.
	 */
	private String callRawServiceSync(final String method, final AndroidRequest request) {

        Map<String, Object> params = removeEmptyValues(request.getParams());

		setCommonParams(params);

		try {
            // Clears the sender's per-request state before each call, so nothing carries over from
            // the previous request.
            taxifoneServiceRequest.resetState();
			return taxifoneServiceRequest.requestUrl(method, params);
		} catch (Exception ex) {
			Log.e(TAG, "erro ao requisitar serviço", ex);
			throw ex;
		}
	}

    /**
     * Returns a new LinkedHashMap holding only the entries that LangUtil.isNullOrEmpty rejects as
     * empty, keeping the original key order. For example, {"mobile": "", "qru": "12"} becomes
     * {"qru": "12"}. Optional fields can therefore be put into a request even when blank.
     */
    private Map<String, Object> removeEmptyValues(Map<String, Object> params) {

        Map<String, Object> finalParams = new LinkedHashMap<>();

        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (!LangUtil.isNullOrEmpty(value)) {
                finalParams.put(key, value);
            }
        }

        return finalParams;
    }

    /**
     * Sends the request and reads the body as XML into responseClass. A null body gives null
     * rather than an error. A body that fails to parse is logged in full and the parse exception
     * is rethrown.
     */
    private <T> T callXmlServiceSync(final String method, final AndroidRequest request, final Class<T> responseClass) throws Exception {

        String xmlResponse = callRawServiceSync(method, request);

        if (xmlResponse != null) {
            try {
                return new Persister().read(responseClass, xmlResponse);
            } catch (Exception ex) {
                Log.e(TAG, "erro ao ler resposta do serviço; resposta: " + xmlResponse, ex);
                throw ex;
            }
        }

        return null;
    }

    /**
     * Same as callXmlServiceSync but reads the body with Gson; route is its only caller here.
     */
    private <T> T callJsonServiceSync(final String method, final AndroidRequest request, final Class<T> responseClass) throws Exception {

        String jsonResponse = callRawServiceSync(method, request);

        if (jsonResponse != null) {
            try {
                return new Gson().fromJson(jsonResponse, responseClass);
            } catch (Exception ex) {
                Log.e(TAG, "erro ao ler resposta do serviço; resposta: " + jsonResponse, ex);
                throw ex;
            }
        }

        return null;
    }

	/**
	 * Asynchronous wrapper over callXmlServiceSync. The request runs in doInBackground, and the
	 * handler is called from onPostExecute on the main thread. Any exception is logged and turned
	 * into onFailure with a fixed message, so the caller never sees the exception itself. A null
	 * response with no exception still reaches onSucess as null.
	 */
	private void callServiceAsync(final String method, final AndroidRequest request, final OriginalServiceResultHandler handler, final Class responseClass) {

		AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

			// Set only in doInBackground and read in onPostExecute; AsyncTask runs the two in that
			// order, so the flag is set before it is read.
			boolean isError;

			@Override
			protected Object doInBackground(Void... voids) {
				try {
                    return callXmlServiceSync(method, request, responseClass);
				} catch (Exception ex) {
					Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", ex);
					isError = true;
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Object r) {

				if (isError) {
					handler.onFailure("Erro ao requisitar serviço.");
					return;
				}

                handler.onSucess(r);
			}
		};

		// Each call creates and starts a new AsyncTask instance, because an AsyncTask can be
		// executed only once.
		task.execute((Void) null);
	}

	public void config(final ConfigRequest request, final OriginalServiceResultHandler handler) {
		callServiceAsync(METHOD_CONFIG, request, handler, ConfigResponse.class);
	}
	
	public ConfigResponse configSync(final ConfigRequest request) throws Exception {

        return callXmlServiceSync(METHOD_CONFIG, request, ConfigResponse.class);
		
	}

	public CurrentStatusResponse currentStatus(final CurrentStatusRequest request) throws Exception {

        return callXmlServiceSync(METHOD_CURRENT_STATUS, request, CurrentStatusResponse.class);

	}

	public void call(final CallTaxiRequest request, final OriginalServiceResultHandler handler) {
		callServiceAsync(METHOD_CALL, request, handler, CallTaxiResponse.class);
	}

	public void agenda(final TaxiAgendaRequest request, final OriginalServiceResultHandler handler) {
		callServiceAsync(METHOD_AGENDA, request, handler, TaxiAgendaResponse.class);
	}
	
	public void cancel(final TaxiCancelRequest request, final OriginalServiceResultHandler handler) {
		callServiceAsync(METHOD_CANCEL, request, handler, TaxiCancelResponse.class);
	}
	
	public void status(final TaxiStatusRequest request, final OriginalServiceResultHandler handler) {
		// Sends the callStatus method name; rideStatus is the method that sends status.
		callServiceAsync(METHOD_CALL_STATUS, request, handler, TaxiStatusResponse.class);
	}

	public void history(final TaxiAgendaRequest request, final OriginalServiceResultHandler handler) {
		callServiceAsync(METHOD_HISTORY, request, handler, TaxiAgendaResponse.class);
	}

	public void login(final LoginRequest request, final OriginalServiceResultHandler handler) {
        // Before sending, the request gets the current push registration token, so the server
        // stores the device's latest token at login.
        request.setNotificationToken(RegistrationIntentService.getRegistrationToken(TaxifoneClientApplication.getContext()));
		callServiceAsync(METHOD_LOGIN, request, handler, LoginResponse.class);
	}

	public LoginResponse loginSync(final LoginRequest request) throws Exception {
        // Same token step as the async login, so both login paths send the same fields.
        request.setNotificationToken(RegistrationIntentService.getRegistrationToken(TaxifoneClientApplication.getContext()));
        return callXmlServiceSync(METHOD_LOGIN, request, LoginResponse.class);
	}
	
	public void rating(final RatingRequest request, final OriginalServiceResultHandler handler) {
		callServiceAsync(METHOD_RATING, request, handler, RatingResponse.class);
	}

	public CheckAuthResponse checkAuthSync(final CheckAuthRequest request) throws Exception {

        return callXmlServiceSync(METHOD_CHECK_AUTH, request, CheckAuthResponse.class);

	}

    public GenericResponse setPasswordSync(final SetPasswordRequest request) throws Exception {

        return callXmlServiceSync(METHOD_SET_PASSWORD, request, GenericResponse.class);

    }

    public CheckCorporateRegistryResponse checkCorporateRegistrySync(final CheckCorporateRegistryRequest request) throws Exception {

        return callXmlServiceSync(METHOD_CHECK_CORPORATE_REGISTRY, request, CheckCorporateRegistryResponse.class);

    }

	/**
	 * Synchronous counterpart of status that sends the status method name and parses the reply as
	 * a single AgendaItem.
	 */
	public AgendaItem rideStatus(final GenericRequest status) throws Exception {

        return callXmlServiceSync(METHOD_STATUS, status, AgendaItem.class);

	}
	
	/**
	 * Builds its own query string instead of using callRawServiceSync. It sends only device,
	 * version, cod_cli, prefixo and cod_qru, without the language and app parameters and without
	 * dropping empty values. The host and port come from the stored service preferences.
	 */
	public DriverPictureResponse driverPicture(String prefixo, String cod_qru) throws Exception {

		long contador = 0;

        String response = null;

		try{

			Map queryParams = new HashMap<>();

			queryParams.put("device", "Android");
			queryParams.put("version", versionCode);
			queryParams.put("cod_cli", companyCode);

			queryParams.put("prefixo", prefixo);
			queryParams.put("cod_qru", cod_qru);

			String hostAtual = Preferences.service.getHostsCurrentHost();
			String host_porta = hostAtual + ":" + Preferences.service.getHostsPort();

			String url = "http://"+host_porta+"/"+ METHOD_DRIVER_PICTURE+"?"+ TaxifoneServiceRequest.toQueryString(queryParams);

			// Makes up to five GETs and stops at the first HTTP 200, keeping that body. Non-200
			// bodies are only logged. If all five fail, response stays null when it reaches the
			// parse below.
			while(contador < 5){

				contador++;

				Log.d(TAG, "realizando geocodificação; tentativas: " + contador + "; url: " + url);

				HttpRequest request = HttpRequest.get(url);

				int codigoResposta = request.code();

				if(codigoResposta == 200){
					response = request.body();
					break;
				} else {
					Log.d(TAG, "resposta: " + request.body());
				}
			}

			// Any exception here or in the loop is caught below. The method then logs it and
			// returns a new empty DriverPictureResponse, so callers get an object rather than an
			// exception.
			return new Persister().read(DriverPictureResponse.class, response);

		}catch(Exception ex){
			Log.e(TAG, "erro inesperado", ex);
            if (response != null) {
                Log.d(TAG, "resposta: " + response);
            }
			return new DriverPictureResponse();
		}
	}

	/**
	 * Looks up a value for a city and state on a separate fixed endpoint, outside the configured
	 * service host. City and state are URL-encoded as UTF-8 before they are added to the query.
	 * Connect and read timeouts are 10 seconds each. The method returns null on an empty body or
	 * on any exception, including a parse failure, and never throws.
	 */
	public ValorBandeiradaResponse valorBandeirada(String city, String state) {

        try {

            Map<String, Object> params = new LinkedHashMap<>();

            params.put("cidade", URLEncoder.encode(city, "utf-8"));
            params.put("estado", URLEncoder.encode(state, "utf-8"));

            String url = HttpRequest.append("http://fare-lookup.example:8699/consultar", params);

            Log.i("app", "realizando requisição: " + url);

            HttpRequest httpRequest = HttpRequest.get(url);
            httpRequest.getConnection().setConnectTimeout(10000);
            httpRequest.getConnection().setReadTimeout(10000);
            String response = httpRequest.body();

            if (response == null || response.isEmpty()) {
                return null;
            }

            return new Persister().read(ValorBandeiradaResponse.class, response);

        } catch (Exception ex) {
            Log.d(TAG, "erro inesperado", ex);
            return null;
        }
    }

    public PaypalPlusTokenResponse getPaypalPlusAccessToken() throws Exception {

        // Sends a GenericRequest with no fields of its own, so only the common parameters go out.
        return callXmlServiceSync(METHOD_PAYPAL_PLUS_TOKEN, new GenericRequest(), PaypalPlusTokenResponse.class);

    }

    /**
     * Maps the arguments to the parameter names the service expects, for example usuario to
     * "email" and senha to "password". Blank arguments are dropped later by removeEmptyValues.
     */
    public GenericResponse executePaypalPayment(String usuario,
                                         String senha,
                                         String paymentId,
                                         String payerId,
                                         String valor,
                                         String remCard,
                                         String mode) throws Exception {

        GenericRequest request = new GenericRequest();

        request.put("email", usuario);
        request.put("password", senha);
        request.put("paymentid", paymentId);
        request.put("payerid", payerId);
        request.put("remcard", remCard);
        request.put("mode", mode);
        request.put("value", valor);

        return callXmlServiceSync(METHOD_PAYPAL_PLUS_EXECUTE_PAYMENT, request, GenericResponse.class);

    }

    public GenericResponse getFacebookUser(String userId) throws Exception {

        GenericRequest request = new GenericRequest();

        request.put("id", userId);

        return callXmlServiceSync(METHOD_GET_FACEBOOK_USER, request, GenericResponse.class);

    }

    public RadarResponse radar(Double latitude,
            Double longitude,
            Integer radius,
            Integer maxCabs) throws Exception {

        GenericRequest request = new GenericRequest();

        // Coordinates are formatted with Locale.US and six decimals, so the separator is always a
        // point whatever the device locale. For example, -23.5505199 becomes "-23.550520". radius
        // and numberOfCabs are put as Integers.
        request.put("customer_lat", String.format(Locale.US, "%.6f", latitude));
        request.put("customer_lng", String.format(Locale.US, "%.6f", longitude));
        request.put("radius", radius);
        request.put("numberOfCabs", maxCabs);

        return callXmlServiceSync(METHOD_RADAR, request, RadarResponse.class);

    }

    public GenericResponse pinValidated(String email, String password) throws Exception
    {
        GenericRequest request = new GenericRequest();

        request.put("email", email);
        request.put("password", password);

        return callXmlServiceSync(METHOD_PIN_VALIDATED, request, GenericResponse.class);
    }

    private void setCommonParams(Map<String, Object> params) {
        params.put("device", "Android");
        params.put("version", versionCode);
        params.put("cod_cli", companyCode);
        params.put("language", language);
        params.put("app", appName);
    }

    /**
     * Adds the user's mobile, companyid and re when userData is present; with null it adds
     * nothing, and the request goes out without user fields.
     */
    private void setUserParams(GenericRequest request, LoginRequest userData) {

        if (userData != null) {
            request.put("mobile", userData.getMobile());
            request.put("companyid", userData.getCompanyid());
            request.put("re", userData.getRe());
        }
    }

    public ChangeDestinationResponse changeDestination(String qru, Address address, LoginRequest loginRequest) throws Exception {

        GenericRequest request = new GenericRequest();

        setUserParams(request, loginRequest);

        request.put("qru", qru);

        // Each address part is added only when non-null.
        if (address.getThoroughfare() != null) {
            request.put("destination", address.getThoroughfare());
        }

        if (address.getSubLocality() != null) {
            request.put("locality", address.getSubLocality());
        }

        if (address.getSubAdminArea() != null) {
            request.put("city", address.getSubAdminArea());
        }

        // The destination_latlng pair is sent only when both coordinates are non-zero. A point
        // with latitude exactly 0, such as 0.0,-46.6, therefore goes without coordinates. The
        // values are joined with Double.toString, for example "-23.55,-46.63".
        if (address.getLatitude() != 0 && address.getLongitude() != 0) {
            request.put("destination_latlng", address.getLatitude() + "," + address.getLongitude());
        }

        return callXmlServiceSync(METHOD_CHANGE_DESTINATION, request, ChangeDestinationResponse.class);
    }

    public OriginNonStandardResponse originNonStandard(Address address, LoginRequest loginRequest) throws Exception {

        GenericRequest request = new GenericRequest();

        setUserParams(request, loginRequest);

        if (address.getSubAdminArea() != null) {
            request.put("city", address.getSubAdminArea());
        }

        if (address.getAdminArea() != null) {
            request.put("state", address.getAdminArea());
        }

        // Unlike changeDestination, latlng is always sent here, even when a coordinate is zero.
        request.put("latlng", address.getLatitude() + "," + address.getLongitude());

        return callXmlServiceSync(METHOD_ORIGIN_NON_STANDARD, request, OriginNonStandardResponse.class);

    }

    /**
     * Decides which service/error pairs are not reported. It returns true only for four exact
     * combinations of service name and error code, for example the geocode service with
     * OVER_QUERY_LIMIT or ZERO_RESULTS. service must not be null, because equals is called on it;
     * error is used only after a service name matches.
     */
    public static boolean serviceErrorShouldIgnore(String service, String error) {

        if (service.equals("google_place_autocomplete") &&
                (error.equals("INVALID_REQUEST") || error.equals("ZERO_RESULTS"))) {
            return true;
        }

        if (service.equals("google_geocode") &&
                (error.equals("OVER_QUERY_LIMIT") || error.equals("ZERO_RESULTS"))) {
            return true;
        }

        if (service.equals("google_directions") &&
                (error.equals("ZERO_RESULTS"))) {
            return true;
        }

        if (service.equals("foursquare_venues_search") &&
                (error.equals("param_error"))) {
            return true;
        }

        return false;
    }

    public GenericResponse serviceError(String service, String key, String error, String details) throws Exception
    {
        // Ignored pairs return an empty GenericResponse at once, with no network call.
        if (serviceErrorShouldIgnore(service, error)) {
            return new GenericResponse();
        }

        GenericRequest request = new GenericRequest();

        request.put("service", service);

        // The key is attached only for the autocomplete service with OVER_QUERY_LIMIT or
        // REQUEST_DENIED, and for the venues search and directions services with any error. For
        // other pairs, only service, error and details are sent.
        if(service.equals("google_place_autocomplete") &&
                (error.equals("OVER_QUERY_LIMIT") || error.equals("REQUEST_DENIED")))
        {
            request.put("key", key);
        }

        if(service.equals("foursquare_venues_search"))
        {
            request.put("key", key);
        }

        if(service.equals("google_directions"))
        {
            request.put("key", key);
        }

        request.put("error", error);

        if (details != null)
        {
            request.put("details", details);
        }

        return callXmlServiceSync(METHOD_SERVICE_ERROR, request, GenericResponse.class);

    }

    /**
     * When userData is present, sends the full account profile, including email and password,
     * along with a "1"/"0" PIN flag read from the stored account_status. lat and lng are added
     * only when non-null; the Doubles are put as they are, with no locale formatting.
     */
    public ServersByLocationResponse serversByLocation(Double lat, Double lng, LoginRequest userData) throws Exception
    {
        GenericRequest request = new GenericRequest();

        if(userData != null)
        {
            request.put("name", userData.getName());
            request.put("mobile", userData.getMobile());
            request.put("email", userData.getEmail());
            request.put("password",userData.getPassword());
            request.put("gender", userData.getGender());
            request.put("fcbk",userData.getFacebookUserId());
            request.put("companyid", userData.getCompanyid());

            String pinValidatedAsString = "0";

            // account status 2 means the PIN has been validated
            boolean pinValidated = PreferencesUtils.getInt("account_status") == Constants.STATUS_PIN_CHECKED;

            if(pinValidated)
            {
                pinValidatedAsString = "1";
            }

            request.put("pinValidated", pinValidatedAsString);
        }

        if(lat != null)
        {
            request.put("lat", lat);
        }

        if(lng != null)
        {
            request.put("lng", lng);
        }

        return callXmlServiceSync(METHOD_SERVERS_BY_LOCATION, request, ServersByLocationResponse.class);
    }

    public RideRouteUrlResponse rideRouteUrl(String qru) throws Exception {

        GenericRequest request = new GenericRequest();

        request.put("code", qru);

        return callXmlServiceSync(METHOD_RIDE_ROUTE_URL, request, RideRouteUrlResponse.class);

    }

    /**
     * Prices or plans a ride; it is the only call here whose reply is read as JSON, into
     * RouteData. The origin is always sent, formatted with Locale.US to six decimals; the other
     * fields are optional and added only when present or non-blank. carType is put even when null,
     * and an empty carType is then dropped by removeEmptyValues.
     */
    public RouteData route(Address origin,
                       LatLng destination,
                       Date date,
                       String coupon,
                       String carTypeCode,
                       Double routeDistance,
                       Integer routeTime,
                       LoginRequest userData) throws Exception {

        GenericRequest request = new GenericRequest();

        setUserParams(request, userData);

        request.put("origin", String.format(Locale.US, "%.6f,%.6f", origin.getLatitude(), origin.getLongitude()));

        if (StringUtils.isNotNullOrEmpty(origin.getSubAdminArea())) {
            request.put("originCity", origin.getSubAdminArea());
        }

        if (StringUtils.isNotNullOrEmpty(origin.getAdminArea())) {
            request.put("originState", origin.getAdminArea());
        }

        if (destination != null) {
            request.put("destination", String.format(Locale.US, "%.6f,%.6f", destination.latitude, destination.longitude));
        }

        request.put("carType", carTypeCode);

        if (date != null) {
            // Formats the date to the minute, with no seconds or zone offset. SimpleDateFormat
            // built this way uses the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
            request.put("date", format.format(date));
        }

        if (StringUtils.isNotNullOrEmpty(coupon)) {
            request.put("coupon", coupon);
        }

        if (routeDistance != null) {
            // Distance is rounded to one decimal with a point separator; 12.345 becomes "12.3".
            request.put("routeDistance", String.format(Locale.US, "%.1f", routeDistance));
        }

        if (routeTime != null) {
            request.put("routeTime", routeTime);
        }

        return callJsonServiceSync(METHOD_ROUTE, request, RouteData.class);

    }

    public GetUserResponse getUser(String loggedSocialNetworkPhone) throws Exception {

        GenericRequest request = new GenericRequest();

        request.put("phone", loggedSocialNetworkPhone);

        return callXmlServiceSync(METHOD_GET_USER, request, GetUserResponse.class);

    }

    public MenuReportResponse menuReport() throws Exception
    {
        GenericRequest request = new GenericRequest();

        // The user fields come from the account object stored under "account". If nothing is
        // stored, setUserParams adds no user fields and the request carries only the common
        // parameters.
        setUserParams(request, PreferencesUtils.getObject("account", LoginRequest.class));

        return callXmlServiceSync(METHOD_MENU_REPORT, request, MenuReportResponse.class);
    }

}
