/*
 * Runs the app's launch screen as a chain of asynchronous steps, each one calling the next when it
 * finishes. The steps are: network check, property update, an optional server lookup by location,
 * config fetch, an optional sponsor image, and then an automatic login or a hand-off to the login,
 * set-password, registry-confirmation, PIN or map screen. Each failure point shows a dialog whose
 * buttons either re-enter that step or end the activity. Data passed between steps lives mostly in
 * Preferences and PreferencesUtils (saved account, config, sponsor image address). The activity
 * itself keeps only the location callback and a flag that stops onStart from restarting the chain
 * while PIN validation is open.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.androidservice.RegistrationIntentService;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.event.UserMessageEvent;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthRequest;
import br.com.renrabex.taxifonecliente.remote.model.CheckAuthResponse;
import br.com.renrabex.taxifonecliente.remote.model.CheckCorporateRegistryResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.service.TaxifoneServiceClient;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.repository.FavoriteAddressRepository;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.PropertiesUpdater;
import br.com.renrabex.taxifonecliente.service.ServersByLocationService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.DeviceUtil;
import br.com.renrabex.taxifonecliente.util.GooglePlayServicesUtils;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashScreenActivity extends AppCompatActivity {

	public static String TAG = "SplashScreenActivity";

	/**
	 * Delay in milliseconds before the config request is sent, so the splash stays on screen at
	 * least this long even when the earlier steps finish at once.
	 */
	private static final int SPLASH_DURATION = 500; //ms
	/**
	 * Shares the value 0 with REQUEST_CODE_VALIDATE_PIN, but the two arrive through different
	 * callbacks (permission result vs. activity result), so they are never compared against each
	 * other.
	 */
	private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;
	private static final int REQUEST_CODE_VALIDATE_PIN = 0;
	/**
	 * Optional message on the launching intent; showLoginScreen and showMapScreen pass it on to
	 * the next screen.
	 */
	public static String EXTRA_IN_MESSAGE = "EXTRA_IN_MESSAGE";

	/**
	 * Preference key holding the address of the last fully downloaded sponsor image; together with
	 * SPONSOR_IMAGE_FILE it lets a cached image be reused when the config returns the same
	 * address.
	 */
	private static final String SPONSOR_IMAGE_PREFS_KEY = "SPONSOR_IMAGE";
	private static final String SPONSOR_IMAGE_FILE = "sponsor_image";

	private LocationCallback locationCallback;
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Set just before the PIN screen is started for a result, so onStart skips checkInternet when
	 * this activity comes back to the front; onActivityResult then finishes the activity instead.
	 */
	private boolean pinValidationPending;

	private RelativeLayout mainLayout;
	private TextView messageTextView;
	private TextView textStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);

		// seta views
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
		textStatus = findViewById(R.id.text_copyrights);

		// seta mensagem de carregando e copyrights
		messageTextView.setText("");
		textStatus.setText("Exemplo Apps ©" + Calendar.getInstance().get(Calendar.YEAR));

		//a splash foi aberta por um link?
		Intent intent = getIntent();
		// Only intents that carry an action are checked for a link; for a query with json=abc, the
		// text abc is stored for the map screen to read later.
		if (intent != null && intent.getAction() != null) {
			Uri data = intent.getData();
			if (data != null) {
				String jsonParam = data.getQueryParameter("json");
				if (!StringUtils.isNullOrEmpty(jsonParam)) {
					//salvar para ser recuperado na tela de mapa
					Preferences.setCallTaxiLinkData(jsonParam);
				}
			}
		}

		//cliente para pegar a localização
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		//verifica se modo noturno está ativado
		ConfigResponse configResponse = Preferences.getConfigResponse();
		// Uses the config saved on an earlier run, since the fresh config is fetched only later;
		// on a first run there is none and night mode is left unchanged.
		if(configResponse != null && configResponse.enableModeDayNight()){
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}

		//migra os endereços favoritos das preferências se precisar
		FavoriteAddressRepository repo = new FavoriteAddressRepository();
		// Runs before the launch chain starts, so every screen opened from here reads the
		// favorites after migration.
		repo.migratePrefFavorites();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop means status messages reach the text view
		// only while the screen is visible.
		EventBus.getDefault().register(this);

		// Every onStart restarts the whole chain, so returning from the location settings screen
		// opened below begins again at the network check.
		if (!pinValidationPending) {
			checkInternet();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	//recebe atualização de texto de status
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(UserMessageEvent event) {
		messageTextView.setText(event.getMessage());
	}

	//verifica conexão e se não tem, pergunta se usuário quer sair ou tentar de novo
	private void checkInternet() {
		// The dialog cannot be cancelled; Try again calls checkInternet again, so the loop repeats
		// until the device is connected or the user closes the app.
		if (DeviceUtil.isNetworkConnected(this)) {
			fetchPropertiesAndContinue();
		} else {
			DialogInterface.OnClickListener closeAppListener = (dialog, which) -> closeApp();
			DialogInterface.OnClickListener tryAgainListener = (dialog, which) -> checkInternet();
			new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setMessage(R.string.network_connection_required).setPositiveButton(R.string.try_again, tryAgainListener).setNegativeButton(R.string.close,
					closeAppListener).show();
		}
	}

	//seta hosts para buscar de novo
	private void fetchPropertiesAndContinue() {
		//reseta os hosts caso houver sido alterado
		Preferences.service.setHostsStringOverride(null);
		Preferences.service.setHostsPortOverride(null);
		Preferences.service.setHostsCurrentHostOverride(null);

		//dispara para buscar as propriedades em background
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					//atualiza as propriedades se precisar
					new PropertiesUpdater(getString(R.string.company_code), TaxifoneClientApplication.getVersionNameWithoutDots(), SplashScreenActivity.this).updateIfNeeded();
				} catch (Exception e) {
					Log.e("TaxifoneServiceClient", "erro ao atualizar properties", e);
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				//apps sem servidores por localização buscam a configuração direto
				if(!getResources().getBoolean(R.bool.servers_by_location)){
					fetchConfigAndContinue();
				} else {
					//para os aplicativos com busca de hosts por localização
					verifyIfLocationIsAvailableAndContinue();
				}
			}
		}.execute();
	}

	//verifica se a localização está disponivel e continua
	private void verifyIfLocationIsAvailableAndContinue() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The dialog appears only when both the GPS and network providers are off. Yes opens the
		// system settings without finishing, so the return trip goes through onStart; No finishes
		// the activity.
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			new AlertDialog.Builder(SplashScreenActivity.this).setMessage(R.string.location_required).setPositiveButton(R.string.yes, (dialogInterface, i) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
					.setNegativeButton(R.string.no, (dialogInterface, i) -> finish()).show();
		} else {
			requestLocationPermissionAndContinue();
		}
	}

	//verifica Permissão e continua
	private void requestLocationPermissionAndContinue() {
		// Only fine location is checked here, although the request below asks for both fine and
		// coarse.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			//tem permissão então continua
			getLocationAndContinue();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_ACCESS_LOCATION) {
			// Only the first entry is examined: a grant of either fine or coarse there continues.
			// A cancelled request gives empty arrays, which the length check sends to the retry
			// dialog.
			if (permissions.length >= 1 && (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//usuário deu permissão então continua
				getLocationAndContinue();
			} else {
				//não permitido
				new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setTitle(R.string.attention).setMessage("Se você não permitir o acesso a localização não será possível usar o app. Deseja tentar novamente?")
						.setPositiveButton(R.string.yes, (dialogInterface, i) -> requestLocationPermissionAndContinue()).setNegativeButton(R.string.no, (dialogInterface, i) -> finish()).show();
			}
		}
	}

	//obtem a localização
	private void getLocationAndContinue() {
		// A single handler covers both a null location and any error from the Maybe, including the
		// 5 second TimeoutException; Yes restarts the whole location request.
		Runnable onError = () -> new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setTitle(R.string.attention).setMessage("Não foi possível obter localização. Deseja tentar novamente?")
				.setPositiveButton(R.string.yes, (dialogInterface, i) -> getLocationAndContinue()).setNegativeButton(R.string.no, (dialogInterface, i) -> finish()).show();

		getCurrentLocationFused().subscribe(location -> {

			if (location == null) {
				onError.run();
			} else {
				fetchServersByLocationAndContinue(location);
			}

		}, e -> onError.run());

	}

	@SuppressLint("MissingPermission")
	private Maybe<Location> getCurrentLocationFused() {
		// Turns a one-shot fused location request into a Maybe: the first non-null fix is emitted
		// as success, and if none arrives within 5 seconds a TimeoutException is emitted instead.
		return Maybe.create((MaybeEmitter<Location> emitter) -> {

			// Removes the callback left by an earlier attempt, so a retry never leaves two
			// callbacks receiving updates.
			if (locationCallback != null) {
				mFusedLocationClient.removeLocationUpdates(locationCallback);
			}

			final LocationRequest locationRequest = LocationRequest.create();
			// Intervals of 0 ask for fixes as fast as possible, since only the first one is used.
			locationRequest.setInterval(0);
			locationRequest.setFastestInterval(0);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

			final Handler handler = new Handler();
			final Runnable timeoutRunnable = () -> {
				// After onSuccess the emitter is disposed, so a timeout that fires after a fix has
				// arrived does nothing.
				if (!emitter.isDisposed()) {
					mFusedLocationClient.removeLocationUpdates(locationCallback);
					emitter.onError(new TimeoutException());
				}
			};

			this.locationCallback = new LocationCallback() {
				// Counts valid fixes; with the threshold of 1 below, the first fix completes the
				// Maybe.
				int locationCount = 0;

				@Override
				public void onLocationResult(LocationResult locationResult) {
					// Null results and results without a last location are ignored, so they
					// neither complete the Maybe nor affect the timeout.
					if (locationResult == null) {
						return;
					}

					if (locationResult.getLastLocation() == null) {
						return;
					}

					handler.removeCallbacks(timeoutRunnable);
					final Location lastLocation = locationResult.getLastLocation();
					Log.d(TAG, "onLocationResult: "+lastLocation);

					locationCount++;

					if (locationCount >= 1) {
						// onSuccess ends the Maybe, so the onComplete that follows has no effect;
						// removing the updates then stops any further callbacks.
						emitter.onSuccess(lastLocation);
						emitter.onComplete();
						mFusedLocationClient.removeLocationUpdates(locationCallback);
					}
				}
			};

			// Results are delivered on the main looper, so the next step and any error dialog in
			// getLocationAndContinue run on the main thread.
			mFusedLocationClient.requestLocationUpdates(locationRequest, this.locationCallback, Looper.getMainLooper());

			//desiste da localização após o tempo limite
			new Handler().postDelayed(timeoutRunnable, 5_000);

		});
	}

	//vai buscar as properties utilizando-se do ServersByLocationService
	private void fetchServersByLocationAndContinue(final Location location) {
		//dispara para buscar as propriedades em background
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					// An exception is treated like a false result; both show the same retry
					// dialog, which reuses the same location rather than asking for a new fix.
					ServersByLocationService updateService = new ServersByLocationService();
					return updateService.update(location);
				} catch (Exception e) {
					Log.e("TaxifoneServiceClient", "erro ao atualizar properties", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok) {
					fetchConfigAndContinue();
				} else {
					new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false)
							.setTitle(R.string.attention)
							.setMessage("Não foi possível obter configurações dos servidores.")
							.setPositiveButton(R.string.try_again, (dialogInterface, i) -> fetchServersByLocationAndContinue(location))
							.setNegativeButton(R.string.close, (dialogInterface, i) -> SplashScreenActivity.this.finish())
							.show();

				}
			}
		}.execute();
	}

	//busca os dados de configuração em background e continua...
	private void fetchConfigAndContinue() {
		// aguarda o tempo da splash antes de buscar a configuração
		new Handler().postDelayed(() -> {
			// The saved account is read from the "account" key; when no one has logged in it is
			// null and the config request goes out without company id, RE or mobile.
			final LoginRequest account = PreferencesUtils.getObject("account", LoginRequest.class);

			ConfigRequest configRequest = new ConfigRequest();
			if (account != null) {
				configRequest.setCompanyId(account.getCompanyid());
				configRequest.setRe(account.getRe());
				configRequest.setMobile(account.getMobile());
			}

			TaxifoneServiceClientFactory.create().config(configRequest, new OriginalServiceResultHandler() {

				@Override
				public void onSucess(Object result) {
					ConfigResponse configResponse = (ConfigResponse) result;
					new ConfigService().saveConfig(configResponse);
					// runOnUiThread moves the next step to the main thread, because
					// downloadAndShowSponsorImage changes views and creates Handlers.
					runOnUiThread(() -> downloadAndShowSponsorImage(account, configResponse));
				}

				@Override
				public void onFailure(String message) {
					fetchConfigOnFailure(account);
				}
			});
		}, SPLASH_DURATION);

		//inicia o serviço de registro
		if (GooglePlayServicesUtils.checkPlayServices(this)) {
			startService(new Intent(this, RegistrationIntentService.class));
		}

		//marca que a splash já foi exibida
		TaxifoneClientApplication.splashScreenActivityShown = true;
	}

	//não conseguiu buscar a configuração
	private void fetchConfigOnFailure(LoginRequest loginRequest) {
		//se não temos configuração então pergunta se tenta de novo
		if (Preferences.getConfigResponse() == null) {
			DialogInterface.OnClickListener closeAppListener = (dialog, which) -> closeApp();
			DialogInterface.OnClickListener tryAgainListener = (dialog, which) -> fetchConfigAndContinue();
			new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setMessage(R.string.config_try_again).setPositiveButton(R.string.try_again, tryAgainListener).setNegativeButton(R.string.close, closeAppListener).show();
		}
		//sem conta ou sem senha salva mostra o login
		else if ((loginRequest == null || StringUtils.isNullOrEmpty(loginRequest.getPassword()))) {
			showLoginScreen();
		} else {
			//logar novamente
			login(loginRequest);
		}
	}

	private void showSignupScreen() {
		Intent intent = new Intent(this, SignupActivity.class);
		startActivity(intent);
		finish();
	}

	@SuppressLint("StaticFieldLeak")
	private void login(final LoginRequest loginRequest) {
		// With a saved password a full login is made; without one, checkAuth decides between
		// setting a password and logging in. checkLoginAndContinue can reach either branch, while
		// fetchConfigOnFailure reaches only the first.
		if (!StringUtils.isNullOrEmpty(loginRequest.getPassword())) {
			new AsyncTask<Void, Void, LoginResponse>() {

				// Set on the background thread and read in onPostExecute on the main thread;
				// AsyncTask runs onPostExecute after doInBackground returns.
				private boolean isError;

				@Override
				protected LoginResponse doInBackground(Void... voids) {
					try {
						final LoginRequest request = new LoginRequest();
						request.setAction("login");
						request.setEmail(loginRequest.getEmail());
						request.setPassword(loginRequest.getPassword());
						return TaxifoneServiceClientFactory.create().loginSync(request);
					} catch (Exception e) {
						Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
						isError = true;
					}
					return null;
				}

				@Override
				protected void onPostExecute(LoginResponse response) {
					if (isCancelled()) {
						return;
					}

					if (isError) {
						// A dialog is not shown on an activity that is already finishing, so a
						// toast is used instead and the login screen opens at once.
						if (isFinishing()) {
							Toast.makeText(SplashScreenActivity.this, R.string.msg_service_unavailable, Toast.LENGTH_SHORT).show();
							//caso haja algo de errado, ir para a tela de login
							showLoginScreen();
						} else {
							new AlertDialog.Builder(SplashScreenActivity.this).setTitle(R.string.attention).setMessage(R.string.msg_service_unavailable).setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showLoginScreen();
										}
									}).show();
						}
					} else {
						// On success the profile fields from the response are copied into the
						// saved request, which keeps its email and password, and stored back under
						// "account" for the next launch to log in with.
						if (response.isStatusSuccess()) {
							loginRequest.setMobile(response.getMobile());
							loginRequest.setName(response.getName());
							loginRequest.setGender(response.getGender());
							loginRequest.setCpf(response.getCpf());
							loginRequest.setCompanyid(response.getCompanyid());
							loginRequest.setRe(response.getRe());
							loginRequest.setEmpresasSerializadas(response.getEmpresas());
							PreferencesUtils.setObject("account", loginRequest);
							int accountType;
							if (response.isAccountTypeCorporate()) {
								accountType = Constants.ACCOUNT_COMPANY; // corporativa
							} else {
								accountType = Constants.ACCOUNT_PERSONAL; // pessoal
							}

							// Account type is stored as an int: Constants.ACCOUNT_COMPANY when the
							// response says corporate, otherwise Constants.ACCOUNT_PERSONAL.
							PreferencesUtils.setInt("account_type", accountType);

							Preferences.user.setLoginResponse(response);
							TaxifoneClientApplication.setLoginDoneInCurrentSession(true);

							Activity activity = SplashScreenActivity.this;
							// An empty mobile number sends the user to
							// ConfirmCorporateRegistryDataActivity with name, email and password,
							// plus company id and RE for corporate accounts, instead of the map.
							if (StringUtils.isNullOrEmpty(loginRequest.getMobile())) {
								String password = loginRequest.getPassword();
								CheckCorporateRegistryResponse checkCorporateRegistryResponse = new CheckCorporateRegistryResponse();
								checkCorporateRegistryResponse.setName(response.getName());
								checkCorporateRegistryResponse.setEmail(response.getEmail());
								checkCorporateRegistryResponse.setPassword(password);
								checkCorporateRegistryResponse.setName(response.getName());
								Intent intent = new Intent(SplashScreenActivity.this, ConfirmCorporateRegistryDataActivity.class);
								intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_CHECK_CORPORATE_REGISTRY_RESPONSE, checkCorporateRegistryResponse);
								intent.putExtra(".EXTRA_IN_ACCOUNT_TYPE", accountType);
								if (accountType == Constants.ACCOUNT_COMPANY) {
									intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_COMPANY_ID, response.getCompanyid());
									intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_RE, response.getRe());
								}
								intent.putExtra(ConfirmCorporateRegistryDataActivity.EXTRA_IN_PASSWORD, password);
								activity.startActivity(intent);
								activity.finish();
								return;
							}
							//não precisa validar pin, vai para o mapa
							activity.startActivity(new Intent(SplashScreenActivity.this, MapActivity.class));
							activity.finish();
						} else if (response.isStatusPinNotValidated()) {
							// Sets pinValidationPending before starting the PIN screen so the
							// following onStart does not rerun the chain; the outcome is handled
							// in onActivityResult.
							SplashScreenActivity activity = SplashScreenActivity.this;
							Intent intent = new Intent(SplashScreenActivity.this, PinValidationActivity.class);
							pinValidationPending = true;
							SplashScreenActivity.this.startActivityForResult(intent, REQUEST_CODE_VALIDATE_PIN);
						} else { //qualquer outro status mostra o login
							showLoginScreen();
						}
					}
				}
			}.execute((Void) null);
		} else { // sem senha salva, verifica a autenticação pelos dados da conta: sem senha cadastrada vai para a criação da senha, senão para o login
			new AsyncTask<Void, Void, CheckAuthResponse>() {
				private boolean isError;

				@Override
				protected CheckAuthResponse doInBackground(Void... voids) {
					try {
						// The auth check sends the saved company id, RE, mobile and Facebook user
						// id.
						final CheckAuthRequest checkAuthRequest = new CheckAuthRequest(loginRequest.getCompanyid(), loginRequest.getRe(), loginRequest.getMobile(), loginRequest.getFacebookUserId());
						return TaxifoneServiceClientFactory.create().checkAuthSync(checkAuthRequest);
					} catch (Exception e) {
						Log.e(LogUtil.getTag(TaxifoneServiceClient.class), "erro ao chamar serviço", e);
						isError = true;
					}
					return null;
				}

				@Override
				protected void onPostExecute(CheckAuthResponse response) {
					if (isCancelled()) {
						return;
					}

					// An account that has no password yet goes on to set one; any other outcome
					// opens the login screen, and an error adds a toast.
					if (isError) {
						showLoginScreen();
						Toast.makeText(SplashScreenActivity.this, R.string.check_auth_error, Toast.LENGTH_SHORT).show();
					} else if (response.isStatusSuccess() && response.isPasswordNotSet()) {
						showSetPasswordScreen(response.getEmail());
						finish();
					} else {
						showLoginScreen();
					}
				}
			}.execute((Void) null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result finishes the splash; only RESULT_OK opens the map first, so leaving the PIN
		// screen any other way ends the launch flow.
		if (requestCode == REQUEST_CODE_VALIDATE_PIN) {
			if (resultCode == RESULT_OK) {
				showMapScreen();
			}

			finish();
		}
	}

	/**
	 * Reapplies the night-mode setting from the saved config, forwards EXTRA_IN_MESSAGE, and
	 * finishes so Back does not return to the splash.
	 */
	public void showLoginScreen() {
		checkAndSetAppModeStyle();
		Intent intent = new Intent(this, LoginTabsActivity.class);
		if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
			String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
			intent.putExtra(LoginTabsActivity.EXTRA_IN_MESSAGE, message);
		}
		startActivity(intent);
		finish();
	}

	public void showMapScreen() {
		checkAndSetAppModeStyle();
		if (getIntent().hasExtra(EXTRA_IN_MESSAGE)) {
			String message = getIntent().getStringExtra(EXTRA_IN_MESSAGE);
			ApplicationNavigator navigator = new ApplicationNavigator(this);
			navigator.showMapScreen(message);
		} else {
			ApplicationNavigator navigator = new ApplicationNavigator(this);
			navigator.showMapScreen();
		}


		finish();
	}

	private void checkAndSetAppModeStyle() {
		ConfigResponse configResponse = Preferences.getConfigResponse();
		if (configResponse.enableModeDayNight()) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		}
	}

	/**
	 * Does not finish the activity itself; the caller on the check-auth path finishes right after.
	 */
	public void showSetPasswordScreen(String mail) {
		Intent intent = new Intent(this, SetPasswordActivity.class);
		if (mail != null) {
			intent.putExtra("email", mail);
		}
		startActivity(intent);
	}

	//verifica imagem de exibição no sponsor
	private void downloadAndShowSponsorImage(LoginRequest loginRequest, ConfigResponse configResponse) {
		// Without a splash image in the config, the flow goes straight to the login decision.
		if (StringUtils.isNullOrEmpty(configResponse.getImageSplash())) {
			checkLoginAndContinue(loginRequest);
		} else {
			String sponsorImageFromConfigResponse = configResponse.getImageSplash();

			//adiciona o protocolo se não vier no endereço
			if (!sponsorImageFromConfigResponse.startsWith("http://") && !sponsorImageFromConfigResponse.startsWith("https://")) {
				sponsorImageFromConfigResponse = "http://" + sponsorImageFromConfigResponse;
			}

			// Created up front but run only when the cached file cannot be used; the subclass
			// reads imageFile, which doInBackground sets.
			DownloadSponsorImageAsyncTask asyncTask = new DownloadSponsorImageAsyncTask(sponsorImageFromConfigResponse) {
				@Override
				protected void onPostExecute(Boolean isLoadedSuccessfully) {
					if (isLoadedSuccessfully) {
						showSponsorImage(imageFile);
						//esperar 4 segundos e continuar
						scheduleExitSponsorImageExhibition(loginRequest, 4000);
					} else {
						checkLoginAndContinue(loginRequest);
					}
				}
			};


			//verificar se tem imagem atual salva
			String sponsorImagePreference = PreferencesUtils.getString(SPONSOR_IMAGE_PREFS_KEY);
			// The cached file is reused only when the saved address equals the current one and the
			// file exists; otherwise the download overwrites the same file.
			if (sponsorImagePreference != null && sponsorImagePreference.equals(sponsorImageFromConfigResponse)) {
				File imageFile = new File(getFilesDir(), SPONSOR_IMAGE_FILE);
				if (imageFile.exists()) {
					showSponsorImage(imageFile);
					scheduleExitSponsorImageExhibition(loginRequest, 4000);
				} else {
					asyncTask.execute();
				}
			} else {
				//baixa e exibe
				asyncTask.execute();
			}
		}
	}

	//aguarda o tempo de exibição do patrocinador e continua
	private void scheduleExitSponsorImageExhibition(LoginRequest loginRequest, long showSponsorTime) {
		// After the display time, a null account goes to the login screen and a saved account is
		// logged in with login.
		if (loginRequest == null) {
			new Handler().postDelayed(() -> {
				showLoginScreen();
			}, showSponsorTime);
		} else {
			new Handler().postDelayed(() -> {
				login(loginRequest);
			}, showSponsorTime);
		}
	}
	
	
	
	//Baixa a imagem e salva o endereço dela no PreferencesUtils
	private class DownloadSponsorImageAsyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Protected so the anonymous subclass's onPostExecute can read the file written in
		 * doInBackground.
		 */
		protected File imageFile;

		private String imageAddress;

		public DownloadSponsorImageAsyncTask(String imageAddress) {
			this.imageAddress = imageAddress;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			InputStream input = null;
			try {
				URL url = new URL(imageAddress);
				input = url.openStream();
				imageFile = new File(getFilesDir(), SPONSOR_IMAGE_FILE);
				OutputStream output = new FileOutputStream(imageFile);
				try {
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// read returns -1 at end of stream, so the >= 0 condition copies every chunk
					// until then; a read of 0 bytes writes nothing.
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
						output.write(buffer, 0, bytesRead);
					}

					// The address is saved only after the whole copy succeeds, so an interrupted
					// download is fetched again on the next launch rather than treated as cached.
					PreferencesUtils.setString(SPONSOR_IMAGE_PREFS_KEY, imageAddress);
				} finally {
					output.close();
				}
				// Any exception from opening, reading, writing or closing the output skips this
				// and returns false; the input is closed in the finally block either way.
				return true;
			} catch (Exception e) {
				Log.e("SplashScreenActivity", "erro ao baixar imagem", e);
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
					Log.e("SplashScreenActivity", "erro ao fechar imagem", e);
				}
			}
			return false;
		}
	}

	//mostra a imagem como plano de fundo da tela inicial
	private void showSponsorImage(File imageFile) {
        textStatus.setVisibility(View.GONE);
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        Drawable drawable = new BitmapDrawable(bitmap);
		mainLayout.setBackgroundDrawable(drawable);
	}

	//faz o login se houver conta, senão mostra a tela de login
	private void checkLoginAndContinue(LoginRequest loginRequest) {
		// Used when there is no sponsor image or its download failed: go to the login screen
		// without an account, otherwise log in.
		if (loginRequest == null) {
			showLoginScreen();
		} else {
			login(loginRequest);
		}
	}

	//close app
	private void closeApp() {
		// Ends the whole process rather than only this activity.
		System.exit(0);
	}

}
