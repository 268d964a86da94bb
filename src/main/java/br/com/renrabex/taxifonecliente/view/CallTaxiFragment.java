/*
 * Collects every option of a taxi call into one CallTaxiRequest taken from the host activity's
 * intent, shows a summary of it, then validates and sends it. setup reads the intent extras, the
 * stored config and account, wires the listeners and ends in showRequest, which redraws each
 * summary row and, when the config allows it and a destination exists, starts a price calculation
 * whose result later fills the price views. The preference, company and payment screens get the
 * request as an extra and hand back a replacement that onActivityResult stores before redrawing.
 * Sending runs validateStep1, an optional card-token check, validateStep2, a confirmation dialog
 * and callTaxi, whose success path stores the chosen payment and recent addresses.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.CallTaxiActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPaymentActivity;
import br.com.renrabex.taxifonecliente.activity.CallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.activity.RouteCallTaxiPreferencesActivity;
import br.com.renrabex.taxifonecliente.app.MainDB;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.asyncTask.CalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.LocalCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.asyncTask.RemoteCalculateRideCostAsyncTask;
import br.com.renrabex.taxifonecliente.entity.TaxifoneAddress;
import br.com.renrabex.taxifonecliente.feature.calltaxicompany.NewCallTaxiCompanyActivity;
import br.com.renrabex.taxifonecliente.local.Constants;
import br.com.renrabex.taxifonecliente.model.Company;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiResponse;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.CostMaxPriceCalculator;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.service.TaxifoneAddressService;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.AppSchedulers;
import br.com.renrabex.taxifonecliente.util.ApplicationNavigator;
import br.com.renrabex.taxifonecliente.util.DateUtil;
import br.com.renrabex.taxifonecliente.util.LangUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.ToastUtil;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.valueobject.CallTaxiLinkData;
import br.com.renrabex.taxifonecliente.valueobject.PaypalIpagUserData;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteData;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RouteOption;
import br.com.renrabex.taxifonecliente.valueobject.RoutePrice;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceType;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.github.kevinsawicki.http.HttpRequest;
import com.ptashek.widgets.datetimepicker.DateTimePicker;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.grantland.widget.AutofitHelper;

import org.json.JSONObject;

/**
 * The request field is shared state for all listeners and callbacks. Child activities replace the
 * whole object, so every lambda reads the field when it runs and never keeps its own copy.
 */
public class CallTaxiFragment extends Fragment
{
	/**
	 * Extra keys are prefixed with the class name. EXTRA_REQUEST and EXTRA_ADDRESS must be
	 * present: setup casts them and uses them at once without a null check.
	 */
	public static final String EXTRA_REQUEST = CallTaxiFragment.class.getName() + ".EXTRA_REQUEST";
	public static final String EXTRA_ADDRESS = CallTaxiFragment.class.getName() + ".EXTRA_ADDRESS";
	public static final String EXTRA_DESTINATION = CallTaxiFragment.class.getName() + ".EXTRA_DESTINATION";
	public static final String EXTRA_CONFIG = CallTaxiFragment.class.getName() + ".EXTRA_CONFIG";
	public static final String EXTRA_CALL_TAXI_LINK_DATA = CallTaxiFragment.class.getName() + ".EXTRA_CALL_TAXI_LINK_DATA";

	/**
	 * Minimum lead time, in minutes, between now and a booked pickup. Both the booking dialog and
	 * isSelectedDateValid check against it.
	 */
	private static final int BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE = 30;
	/**
	 * Preference key for the local request counter that setupCallTaxiRequest increments on every
	 * setup.
	 */
	private static final String REQUEST_SEQ_PREFS_KEY = CallTaxiFragment.class.getName() + ".REQUEST_SEQ_PREFS_KEY";

	/**
	 * Request codes that onActivityResult uses to tell apart results from the preferences, company
	 * and payment screens.
	 */
	private static final int REQUEST_CODE_SET_PREFERENCES = 4;
	private static final int REQUEST_CODE_SET_COMPANY = 5;
	private static final int REQUEST_CODE_SET_PAYMENT = 6;

	/**
	 * Filled from the stored "account" object. Supplies the credentials and identity copied into
	 * the request and the serialized company list.
	 */
	private LoginRequest loginRequest;
	/**
	 * Taken from the EXTRA_CONFIG extra when present, otherwise from the stored "config" object.
	 * Its flags decide which rows, checks and calculations are active.
	 */
	private ConfigResponse config;
	private CallTaxiRequest request;
	/**
	 * Non-null only when the screen was opened with link data. In that case calculateRideCost uses
	 * the link's estimate instead of running a calculation task.
	 */
	private CallTaxiLinkData callTaxiLinkData;
	private Address originAddress;
	private Address destinationAddress;

	// reference
	private EditText referenceEditText;
	private CheckBox favoriteCheckBox;
	/**
	 * Name under which the origin is saved as a favorite. Unchecking the favorite box deletes the
	 * saved entry by this name.
	 */
	private String favoriteName;

	/**
	 * Each tip button writes a fixed string to the request when it becomes checked: "0", "3", "5"
	 * or "10".
	 */
	private RadioButton tipZeroRadioButton;
	private RadioButton tipThreeRadioButton;
	private RadioButton tipFiveRadioButton;
	private RadioButton tipTeenRadioButton;



	private LinearLayout preferencesLayout;
	private TextView preferencesDescriptionTextView;
	private LinearLayout companyLayout;
	private TextView companyDescriptionTextView;
	private TextView paymentDescriptionTextView;
	private TextView priceDescriptionTextView;
	private TextView priceTypeTextView;
	private LinearLayout tipLayout;
	private LinearLayout paymentLayout;
	private LinearLayout bookingDateLayout;
	private TextView bookingDateDescriptionTextView;
	private Button callTaxiButton;

	private Button couponApplyButton;
	private EditText couponEditText;
	private TextView couponTextView;
	private TextView couponAppliedTextView;
	private LinearLayout couponLayout;

	// request type
	private LinearLayout requestTypeLayout;
	private RadioGroup requestTypeRadioGroup;
	private RadioButton personRadioButton;
	private RadioButton companyRadioButton;

	private TextView originTitleTextView;
	private TextView originDescriptionTextView;
	private TextView destinationTitleTextView;
	private TextView destinationDescriptionTextView;

	/**
	 * Set in setup from the config and the account type. showRequest later recomputes
	 * isShowCompanyAndParticular on every redraw.
	 */
	private boolean showParticular;
	private boolean showCompany;
	private boolean isShowCompanyAndParticular;

	/**
	 * Static, so other classes can read them and they outlive this fragment instance.
	 * discountOnCheckedChange sets the active flag; showRequest sets the visible flag depending on
	 * whether the plain switch or the step spinner is in use.
	 */
	public static boolean discountSwitchIsActive = false;
	public static boolean discountSwitchIsVisible = false;

	// discount
	private LinearLayout discountLayout;
	private Switch discountSwitch;
	private LinearLayout discountStepLayout;
	private TextView discountTextView;
	private Spinner discountSpinner;
	private LinearLayout valueAndCarIDLayout;
	private EditText valueEditText;
	private EditText carIdEditText;


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_taxi_fragment, container, false);
		boolean isTunna = getContext().getResources().getString(R.string.company_code).equals("0184");

		TextView paymentTextDescription = view.findViewById(R.id.paymentTextDesc);

		LinearLayout linearArticle = view.findViewById(R.id.articleTermsText);
		linearArticle.setVisibility(isTunna ? View.VISIBLE : View.GONE);

		paymentTextDescription.setText(getContext().getResources().getString(R.string.company_code).equals("0089") ? getString(R.string.kind_of_service) : getString(R.string.payment));
		return view;
	}

	/**
	 * bindViews must run before setup, because setup sets text, visibility and listeners on the
	 * fields that bindViews fills.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		bindViews();
		setup();
	}

	/**
	 * Some views are looked up through getActivity(), which searches the whole activity hierarchy.
	 * Others are looked up through getView(), which searches only this fragment's root. A view
	 * fetched through the activity can also live outside the fragment layout.
	 */
	private void bindViews()
	{
		originTitleTextView = (TextView) getActivity().findViewById(R.id.originTitleTextView);
		originDescriptionTextView = (TextView) getActivity().findViewById(R.id.originDescriptionTextView);

		destinationTitleTextView = (TextView) getActivity().findViewById(R.id.destinationTitleTextView);
		destinationDescriptionTextView = (TextView) getActivity().findViewById(R.id.destinationDescriptionTextView);

		referenceEditText = getActivity().findViewById(R.id.text_reference);




		requestTypeLayout = (LinearLayout) getActivity().findViewById(R.id.requestTypeLayout);

		requestTypeRadioGroup = (RadioGroup) getActivity().findViewById(R.id.accountTypeRadioGroup);
		personRadioButton = (RadioButton) getActivity().findViewById(R.id.radioPerson);
		companyRadioButton = (RadioButton) getActivity().findViewById(R.id.radioCompany);

		tipZeroRadioButton = (RadioButton) getActivity().findViewById(R.id.tipZeroRadioButton);
		tipThreeRadioButton = (RadioButton) getActivity().findViewById(R.id.tipThreeRadioButton);
		tipFiveRadioButton = (RadioButton) getActivity().findViewById(R.id.tipFiveRadioButton);
		tipTeenRadioButton = (RadioButton) getActivity().findViewById(R.id.tipTeenRadioButton);

		preferencesLayout = (LinearLayout) getView().findViewById(R.id.preferencesLayout);
		preferencesDescriptionTextView = (TextView) getView().findViewById(R.id.preferencesDescriptionTextView);
		// Lets the preference summary shrink its text to fit within two lines instead of
		// overflowing.
		AutofitHelper.create(preferencesDescriptionTextView).setMaxLines(2);
		companyLayout = (LinearLayout) getView().findViewById(R.id.companyLayout);
		companyDescriptionTextView = (TextView) getView().findViewById(R.id.companyDescriptionTextView);
		paymentLayout = (LinearLayout) getView().findViewById(R.id.paymentLayout);
		paymentDescriptionTextView = (TextView) getView().findViewById(R.id.paymentDescriptionTextView);
		bookingDateLayout = (LinearLayout) getView().findViewById(R.id.bookingDateLayout);
		bookingDateDescriptionTextView = (TextView) getView().findViewById(R.id.bookingDateDescriptionTextView);

		discountLayout = getActivity().findViewById(R.id.discountLayout);
		discountSwitch = getView().findViewById(R.id.discountSwitch);
		discountStepLayout = getView().findViewById(R.id.discountStepLayout);
		discountTextView = getView().findViewById(R.id.discountTextView);
		discountSpinner = getView().findViewById(R.id.discountSpinner);

		priceDescriptionTextView = getActivity().findViewById(R.id.priceDescriptionTextView);
		valueAndCarIDLayout = getActivity().findViewById(R.id.valueAndCarIDLayout);
		valueEditText = getActivity().findViewById(R.id.valueEditText);
		carIdEditText = getActivity().findViewById(R.id.carIdEditText);
		couponLayout = getActivity().findViewById(R.id.couponLayout);
		couponTextView = getActivity().findViewById(R.id.couponTextView);
		couponEditText = getActivity().findViewById(R.id.couponEditText);
		couponApplyButton = getActivity().findViewById(R.id.couponApplyButton);
		couponAppliedTextView = getActivity().findViewById(R.id.couponAppliedTextView);
		priceTypeTextView = getActivity().findViewById(R.id.priceTypeTextView);
		tipLayout = getActivity().findViewById(R.id.tipLayout);
	}

	/**
	 * Requires request, loginRequest, config and originAddress to be set already, which is why
	 * setup assigns them before calling this. Each call takes a new sequence number, even when the
	 * request is never sent. Car type and driver language default to the first config entry only
	 * when that entry is non-empty: for the list ["", "Sedan"], no car type is set.
	 */
	private void setupCallTaxiRequest()
	{
		// sequencial local de pedidos, persistido entre chamadas
		int seq = PreferencesUtils.getInt(REQUEST_SEQ_PREFS_KEY) + 1;
		// The counter is saved before it is used. A stored value of 41 gives this request 42, and
		// the next setup gets 43.
		PreferencesUtils.setInt(REQUEST_SEQ_PREFS_KEY, seq);
		request.setSeq(seq);

		request.setEmail(loginRequest.getEmail());
		request.setPassword(loginRequest.getPassword());
		request.setVersion("201");
		request.setRe(loginRequest.getRe());
		request.setCpf(loginRequest.getCpf());
		request.setName(loginRequest.getName());
		request.setMobile(loginRequest.getMobile());
		request.setOrigin(originAddress);

		List<String> carTypeList = config.getCarTypeList();
		if(!carTypeList.isEmpty() && !carTypeList.get(0).isEmpty())
		{
			request.setCarType(carTypeList.get(0));
		}

		List<String> driverLanguageList = config.getDriverLanguageList();
		if(!driverLanguageList.isEmpty() && !driverLanguageList.get(0).isEmpty())
		{
			request.setDriverLanguage(driverLanguageList.get(0));
		}
	}

	/**
	 * Order matters: config and login come first because setupCallTaxiRequest reads them.
	 * Listeners are attached after the initial values are set, so restoring state does not fire
	 * them. showRequest runs last, once every view and listener is ready.
	 */
	private void setup()
	{
		final Bundle bundle = getActivity().getIntent().getExtras();

		// The intent extras are required: bundle is dereferenced without a null check.
		config = bundle.containsKey(EXTRA_CONFIG) ? (ConfigResponse) bundle.get(EXTRA_CONFIG) : PreferencesUtils.getObject("config", ConfigResponse.class);
		loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

		request = (CallTaxiRequest) bundle.get(EXTRA_REQUEST);
		originAddress = (Address) bundle.get(EXTRA_ADDRESS);

		setupCallTaxiRequest();

		destinationAddress = (Address) bundle.get(EXTRA_DESTINATION);
		if(destinationAddress != null)
		{
			// The destination is stored twice: as a readable string built by formatDestination,
			// and as a "latitude,longitude" pair joined with a comma.
			request.setDestination(formatDestination(destinationAddress));
			request.setDestinationLatLng(destinationAddress.getLatitude() + "," + destinationAddress.getLongitude());

			TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(destinationAddress);
			destinationTitleTextView.setText(taxifoneAddress.getPlaceName());
			destinationDescriptionTextView.setText(taxifoneAddress.getPlaceSubtitle());
		}
		else
		{
			// Clears the destination rows when there is none, so the layout's placeholder text is
			// not shown as an address.
			destinationTitleTextView.setText("");
			destinationDescriptionTextView.setText("");
		}

		final View destinationLayout = getActivity().findViewById(R.id.destinationLayout);
		// Origin and destination cannot be edited here. Tapping either row only shows a toast
		// telling the user to go back.
		destinationLayout.setOnClickListener(view -> ToastUtil.showDarkToastShort(getActivity(), getString(R.string.change_destination_go_back)));


		callTaxiLinkData = (CallTaxiLinkData) bundle.get(EXTRA_CALL_TAXI_LINK_DATA);

		boolean isUsuarioComEmpresas = PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY;

		// configura se eh corp e private
		showParticular = config.showParticular();
		// The company option needs both the config flag and a company-type account. A private-only
		// account never sees company requests even when the config enables them.
		showCompany = config.showEmpresa() && isUsuarioComEmpresas;
		isShowCompanyAndParticular = showParticular && showCompany;

		// When exactly one request type is available, it is chosen up front and its last payment
		// is restored. When both are available or neither is, the type stays unset until the user
		// picks one.
		if(showParticular && !showCompany)
		{
			request.setRequestType("particular");
			loadLastPaymentTypeParticular();
		}
		if(showCompany && !showParticular)
		{
			request.setRequestType("empresa");
			// Company extras are preloaded before the last company payment is restored, so both
			// are present on the first redraw.
			loadCompanyOptions();
			loadLastPaymentTypeCompany();
		}

		// The type selector is needed only when both types are offered.
		if(!isShowCompanyAndParticular)
			requestTypeLayout.setVisibility(View.GONE);

		final View originLayout = getActivity().findViewById(R.id.originLayout);
		originLayout.setOnClickListener(view -> ToastUtil.showDarkToastShort(getContext(), getString(R.string.change_origin_go_back)));

		TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(originAddress);
		originTitleTextView.setText(taxifoneAddress.getPlaceName());
		originDescriptionTextView.setText(taxifoneAddress.getPlaceSubtitle());

		// A saved reference is shown only if the address does not already contain it and it has no
		// comma. For example, "Apt 12" is shown, but "Main St, 10" is skipped. getAddress() is
		// dereferenced here whenever a reference exists.
		if(request.getReference() != null && !request.getAddress().contains(request.getReference()) && !request.getReference().contains(","))
		{
			referenceEditText.setText(request.getReference());
		}

		favoriteCheckBox = getActivity().findViewById(R.id.favoriteCheckBox);
		// When the origin came from a favorite, its extras hold the favorite's name and reference.
		// The box is checked here, before its listener is attached below, so restoring it does not
		// open the save dialog.
		Bundle extras = originAddress.getExtras();
		if(extras != null){
			favoriteName = (String) extras.getSerializable("ADDRESS_EXTRA_FAVORITE_NAME");
			String favoriteReference = (String) extras.getSerializable("ADDRESS_EXTRA_FAVORITE_REFERENCE");
			if(favoriteName != null){
				referenceEditText.setText(favoriteReference);
				favoriteCheckBox.setChecked(true);
			}
		}

		// Checking opens the naming dialog. Unchecking deletes every saved address with
		// favoriteName on an IO scheduler, with no success or error handler.
		favoriteCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked){
				showSaveFavoriteDialog();
			} else {
				MainDB.getInstance().taxifoneAddressDao()
						.deleteByName(favoriteName)
						.compose(AppSchedulers.singleIO())
						.subscribe();
			}
		});

		if(showCompany)
		{
			// remove as opcoes de particular e corporativo para colocar de acordo com a ordem certa
			requestTypeRadioGroup.removeView(personRadioButton);
			requestTypeRadioGroup.removeView(companyRadioButton);
			// add primeiro corporativo e depois particular
			requestTypeRadioGroup.addView(companyRadioButton);
			requestTypeRadioGroup.addView(personRadioButton);
		}

		// Switching to a private request clears payment, card and every company field: company,
		// levels, cost centers, extras and e-ticket password. Then the last private payment is
		// restored and the screen redrawn.
		personRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			if(isChecked)
			{
				request.setRequestType("particular");

				request.setPayment(null);
				request.setCreditCard(null);

				request.setCompanyId(null);
				request.setLevel1Id(null);
				request.setLevel2Id(null);

				request.setCentroCustoUnidadeId(null);
				request.setCentroCustoDepartamentoId(null);
				request.setCentroCusto(null);

				request.setExtra1(null);
				request.setExtra2(null);

				request.setSenhaEticket(null);
				request.setCreditCardOption(null);


				loadLastPaymentTypeParticular();
				showRequest();
			}
		});

		// Switching to a company request clears payment, card, promo code and discount, which are
		// private-only. It preloads company extras and the last company payment, then opens the
		// company chooser or fills a single company directly.
		companyRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			if(isChecked)
			{
				request.setRequestType("empresa");

				request.setPayment(null);
				request.setPayment(null);

				request.setCreditCard(null);
				request.setCreditCardOption(null);
				request.setPromoCode(null);
				request.setDiscount(null);

				loadCompanyOptions();
				loadLastPaymentTypeCompany();
				showCompanyActivity();
			}
		});

		tipZeroRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			if (isChecked) request.setTip("0");
		});


		tipThreeRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			if (isChecked) request.setTip("3");
		});

		tipFiveRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			if (isChecked) request.setTip("5");
		});


		tipTeenRadioButton.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			if (isChecked) request.setTip("10");
		});

		// Tapping the preferences row opens one of two screens, depending on whether remote route
		// calculation is enabled for the current car type. onActivityResult makes the same check
		// to know under which key the edited request comes back.
		if(thereIsPreferencesToChoose())
		{
			preferencesLayout.setOnClickListener(view -> {
				// Mostrar novas opções
				if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
					Intent intent = new Intent(getActivity(), RouteCallTaxiPreferencesActivity.class);
					intent.putExtra(RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, request);
					startActivityForResult(intent, REQUEST_CODE_SET_PREFERENCES);
				} else {
					// Mostrar opções antigas
					Intent intent = new Intent(getActivity(), CallTaxiPreferencesActivity.class);
					intent.putExtra(CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST, request);
					startActivityForResult(intent, REQUEST_CODE_SET_PREFERENCES);
				}
			});

			preferencesDescriptionTextView.setText("");
		}
		else
		{
			preferencesLayout.setVisibility(View.GONE);
		}

		companyLayout.setOnClickListener(view -> showCompanyActivity());
		companyDescriptionTextView.setText("");
		if(!showCompany)
		{
			companyLayout.setVisibility(View.GONE);
		}

		// Payment options depend on the request type, so the payment screen refuses to open until
		// a type is chosen.
		paymentLayout.setOnClickListener(view -> {
			if (request.getRequestType() == null)
				AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_request_type), "OK");
			else
			{
				Intent intent = new Intent(getActivity(), CallTaxiPaymentActivity.class);
				intent.putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);
				startActivityForResult(intent, REQUEST_CODE_SET_PAYMENT);
			}
		});

		paymentDescriptionTextView.setText("");
		// The fare-type label stays hidden until a local calculation reports a price variation.
		priceTypeTextView.setVisibility(View.GONE);

		bookingDateLayout.setOnClickListener(view -> showBookingDialog());
		bookingDateDescriptionTextView.setText("");
		if(!config.showAgenda())
		{
			bookingDateLayout.setVisibility(View.GONE);
		}

		// The discount switch listener is attached only when a route car type exists. In that case
		// the switch takes its text from the discount config label when one is given.
		final RouteCarType routeCarType = request.getRouteCarType();
		if (routeCarType != null) {
			RoutePrice price = routeCarType.getPrice();
			if(price.getDiscountConfig() != null) {
				String discountLabel = price.getDiscountConfig().getLabel();
				if (!LangUtil.isNullOrEmpty(discountLabel)) {
					discountSwitch.setText(discountLabel);
				}
			}
			discountSwitch.setOnCheckedChangeListener(this::discountOnCheckedChange);
		}

		// Spinner positions line up with the payment's discount steps, because showRequest builds
		// the adapter from that same list. Selecting a position applies that step's percent.
		discountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				List<Double> discountSteps = request.getPayment().getDiscountSteps();
				setDiscountPercent(discountSteps.get(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		// Clears the cached route data so the next calculation starts without it and picks up the
		// coupon text. showRequest runs only once that calculation's success callback finishes.
		couponApplyButton.setOnClickListener(v -> {

			UiUtils.hideKeyboard(requireActivity());
			request.setRouteData(null);
			calculateRideCost(this::showRequest);
		});

		// The coupon row stays hidden until a remote result supplies a coupon label.
		couponLayout.setVisibility(View.GONE);

		callTaxiButton = (Button) getActivity().findViewById(R.id.btnNext);

		// When both request types are offered and none is chosen, sending is blocked with a
		// prompt. Otherwise the validation chain starts.
		callTaxiButton.setOnClickListener(view -> {
			if (isShowCompanyAndParticular && LangUtil.isNullOrEmpty(request.getRequestType())) {
				AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_request_type), "OK");
			} else {
				validateAndContinue();
			}
		});

		showRequest();
	}

	/**
	 * True as soon as any one config flag or non-empty list offers a choice. Only in that case
	 * does setup keep the preferences row.
	 */
	private boolean thereIsPreferencesToChoose()
	{
		// se tem algum item na lista de carros ou linguas apresenta a opcao de preferencias

		return config.showQtdePassageiros()
				|| config.showQtdeBagagens()
				|| config.showAccessibility()
				|| config.showArCondicionado()
				|| !LangUtil.isNullOrEmpty(config.getTaxiOpcional())
				|| !LangUtil.isNullOrEmpty(config.getTaxiEspecial())
				|| !config.getCarTypeList().isEmpty()
				|| !config.getDriverLanguageList().isEmpty();
	}

	/**
	 * A blank name is rejected with a toast, and the box is unchecked again. Unchecking fires the
	 * box listener's delete branch for the current favoriteName.
	 */
	private void showSaveFavoriteDialog(){
		View promptsView = getLayoutInflater().inflate(R.layout.favorite_save_dialog, null);
		final EditText favoriteNameEditText = promptsView.findViewById(R.id.favoriteNameEditText);

		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(R.string.favorite_add_dialog_title)
				.setView(promptsView)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					if(favoriteNameEditText.getText().toString().trim().isEmpty()){
						Toast.makeText(
								getActivity(),
								getString(R.string.the_name_of_the_favorite_address_is_mandatory),
								Toast.LENGTH_LONG
						).show();
						favoriteCheckBox.setChecked(false);
					} else {
						// Saves the origin as a favorite with the typed name and the current
						// reference text. favoriteName is then updated, so a later uncheck deletes
						// this entry.
						TaxifoneAddress taxifoneAddress = AddressService.toTaxifoneAddress(originAddress);
						taxifoneAddress.setName(favoriteNameEditText.getText().toString());
						taxifoneAddress.setType(TaxifoneAddress.TYPE_FAVORITE);
						taxifoneAddress.setReference(referenceEditText.getText().toString());
						MainDB.getInstance().taxifoneAddressDao()
								.insertCompl(taxifoneAddress)
								.compose(AppSchedulers.completableIO())
								.subscribe();
						favoriteName = taxifoneAddress.getName();
					}
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> favoriteCheckBox.setChecked(false))
				.show();
	}

	/**
	 * Only when the account has exactly one company are the first extra1 and extra2 values
	 * preselected. With several companies, the choice is left to the company chooser.
	 */
	private void loadCompanyOptions()
	{
		List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());

		//carrega apenas para caso tenha somente uma empresa, se tiver mais deixa para ser selecionado no NewCallTaxiCompanyActivity
		if(companies.size() == 1)
		{
			Company company = companies.get(0);

			if(!LangUtil.isNullOrEmpty(company.getExtra1List()))
			{
				request.setExtra1(company.getExtra1List().get(0));
			}

			if(!LangUtil.isNullOrEmpty(company.getExtra2List()))
			{
				request.setExtra2(company.getExtra2List().get(0));
			}
		}
	}

	/**
	 * Restores the last private payment from the remote route values or from the config's plain
	 * list. Any exception, such as a missing route price, is ignored, and the payment stays unset.
	 */
	private void loadLastPaymentTypeParticular()
	{
		try
		{
			if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
				loadLastRoutePaymentType(
						Preferences.getLastRoutePaymentTypeParticular(),
						request.getRouteCarType().getPrice().getValues(request.getRequestType())
				);
			} else {
				loadLastLocalPaymentType(
						Preferences.getLastPaymentTypeParticular(),
						config.getFormaPagamentoList()
				);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Same restore for company requests, using the company lists. Unlike the private version,
	 * exceptions here reach the caller.
	 */
	private void loadLastPaymentTypeCompany() {
		if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
			loadLastRoutePaymentType(
					Preferences.getLastRoutePaymentTypeCompany(),
					request.getRouteCarType().getPrice().getValues(request.getRequestType())
			);
		} else {
			loadLastLocalPaymentType(
					Preferences.getLastPaymentTypeCompany(),
					config.getFormaPgtoEmpresaList()
			);
		}
	}

	/**
	 * Wraps plain payment names into RoutePriceValue objects with type and label equal; "Cash"
	 * becomes type "Cash" and label "Cash". An empty stored name becomes null, so the
	 * single-option fallback can apply.
	 */
	private void loadLastLocalPaymentType(String lastPaymentType, List<String> formaPagamentoList) {
		RoutePriceValue lastRoutePaymentType = new RoutePriceValue();
		lastRoutePaymentType.setType(lastPaymentType);
		lastRoutePaymentType.setLabel(lastPaymentType);

		List<RoutePriceValue> routePriceValues = Stream.of(formaPagamentoList)
				.map(type -> {
					RoutePriceValue value = new RoutePriceValue();
					value.setType(type);
					value.setLabel(type);
					return value;
				}).collect(Collectors.toList());

		loadLastRoutePaymentType(
				LangUtil.isNullOrEmpty(lastPaymentType) ? null : lastRoutePaymentType,
				routePriceValues
		);
	}

	/**
	 * With nothing stored, a list of exactly one option selects that option, and any other list
	 * size leaves the payment untouched. A stored choice is applied only if its type appears in
	 * the current list: a stored "card" against ["cash", "pix"] changes nothing. A null list
	 * counts as empty.
	 */
	private void loadLastRoutePaymentType(RoutePriceValue lastRoutePaymentType, List<RoutePriceValue> routePriceValues) {
		if (lastRoutePaymentType == null) {
			if (routePriceValues.size() == 1) {
				lastRoutePaymentType = routePriceValues.get(0);
			} else {
				return;
			}
		}

		final RoutePriceValue wantedPaymentType = lastRoutePaymentType;
		RoutePriceValue lastPaymentType = wantedPaymentType == null ? null : Stream.of(LangUtil.valueOrElse(routePriceValues, new ArrayList<>()))
				.filter(e -> e.getType().equals(wantedPaymentType.getType()))
				.findFirst()
				.orElse(null);

		if (lastPaymentType != null) {
			// Card payments also restore the last card and card option. When iPag token mode is
			// on, they are restored only if the stored card carries a token.
			if (PaymentService.isPaymentCreditCard(lastPaymentType)) {
				CreditCardValues lastCreditCard = Preferences.getLastPaymentCreditCard();
				final RoutePriceValue forApply = lastPaymentType;

				// Groups the three card assignments so that both branches below apply them
				// together.
				Runnable updateCreditCard = () -> {
					request.setPayment(forApply);
					request.setCreditCard(lastCreditCard);
					request.setCreditCardOption(Preferences.getLastPaymentCreditCardOption());
				};

				if (PaymentService.isCreditCardIpagTokenEnabled(config)) {
					if (lastCreditCard != null && lastCreditCard.getIpagToken() != null) {
						updateCreditCard.run();
					}
				} else {
					updateCreditCard.run();
				}
			} else if (PaymentService.isPaymentPaypal(lastPaymentType)) {
				// PayPal is restored only when the config has iPag auth and PayPal user data is
				// stored. It then copies the customer id, CPF and device data into the request.
				if (!LangUtil.isNullOrEmpty(config.getIpagAuth()) && Preferences.paypal.getPaypalIpagUserData() != null) {
					PaypalIpagUserData userData = Preferences.paypal.getPaypalIpagUserData();

					request.setPayment(lastPaymentType);
					request.setPaypalCustomerId(userData.getCustomerId());
					request.setPaypalUserCpf(userData.getCpf());
					request.setPaypalDeviceData(Preferences.paypal.getPaypalDeviceData());
				}
			} else {
				request.setPayment(lastPaymentType);
			}
		}
	}

	/**
	 * Turning the switch on acts only while the discount row is visible. With no configured
	 * message, the discount applies at once. Otherwise the URL-decoded message is shown as HTML. A
	 * message containing "?" is treated as a question with yes and no. Any other message is a
	 * notice that can only be accepted.
	 */
	private void discountOnCheckedChange(CompoundButton buttonView, boolean isChecked) {
		if(isChecked) {
			discountSwitchIsActive = true;
			if(discountLayout.getVisibility() == View.VISIBLE) {
				RouteDiscountConf discountConfig = request.getRouteCarType().getPrice().getDiscountConfig();
				String discountMessage = discountConfig.getMessage();
				if (LangUtil.isNullOrEmpty(discountMessage)) {
					request.setDiscount(true);
					showRequest();
					return;
				}

				discountMessage = StringUtils.urlDecode(discountMessage);
				if(discountMessage.contains("?")){
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.attention)
							.setMessage(Html.fromHtml(discountMessage))
							.setPositiveButton(R.string.yes, (dialog, which) -> {
								request.setDiscount(true);
								showRequest();
							})
							.setNegativeButton(R.string.no, (dialog, which) -> {
								// Unchecking fires this listener again with isChecked false, which
								// also clears the discount and redraws, so showRequest runs twice
								// on this path.
								discountSwitch.setChecked(false);
								request.setDiscount(false);
								showRequest();
							})
							.show();
				} else {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.attention)
							.setMessage(Html.fromHtml(discountMessage))
							.setPositiveButton(R.string.yes, (dialog, which) -> {
								request.setDiscount(true);
								showRequest();
							})
							.setCancelable(false)
							.show();
				}
			}
		} else {
			// Switching off clears the shared flag and the discount, and redraws so the price no
			// longer shows a discount.
			discountSwitchIsActive = false;
			request.setDiscount(false);
			showRequest();
		}
	}

	/**
	 * With no companies, it just redraws. A single company with nothing to choose fills id and
	 * name directly. In every other case the chooser opens, and its result comes back under
	 * REQUEST_CODE_SET_COMPANY.
	 */
	private void showCompanyActivity()
	{
		List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());

		if(companies.isEmpty())
		{
			showRequest();
		}
		else if(companies.size() == 1 && thereIsNoCompanyOptionToChoose(companies.get(0)))
		{
			request.setCompanyId(companies.get(0).getId());
			request.setCompanyName(companies.get(0).getName());

			showRequest();
		}
		else
		{
			Intent intent = new Intent(getActivity(), NewCallTaxiCompanyActivity.class);
			intent.putExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST, request);

			startActivityForResult(intent, REQUEST_CODE_SET_COMPANY);
		}
	}

	/**
	 * True when the company offers no cost centers, extra fields or units. Such a company needs no
	 * chooser screen.
	 */
	private boolean thereIsNoCompanyOptionToChoose(Company company)
	{
		return LangUtil.isNullOrEmpty(company.getCostCenters())
				&& LangUtil.isNullOrEmpty(company.getExtra1())
				&& LangUtil.isNullOrEmpty(company.getExtra2())
				&& LangUtil.isNullOrEmpty(company.getUnits())
				;
	}

	/**
	 * When the shared Constants.resetCompany flag is set, both type buttons are unchecked and the
	 * type is cleared. The flag is then reset so this happens once. The type listeners act only on
	 * isChecked true, so unchecking here clears no other field.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(Constants.resetCompany)
		{
			companyRadioButton.setChecked(false);
			personRadioButton.setChecked(false);
			request.setRequestType(null);
			Constants.resetCompany = false;
		}
	}

	/**
	 * Central redraw, called after every change. The calculation runs asynchronously unless link
	 * data is present, so its price views update after this method returns. Within this method,
	 * price views are reset, request type and row visibility recomputed, and the discount row
	 * rebuilt.
	 */
	private void showRequest()
	{
		if (config.isCalcularValorCorrida() && destinationAddress != null) {
			calculateRideCost(null);
		}

		showPreferencesDescription();
		showCompanyDescription();
		showPaymentDescription();

		if(request.getDate() == null)
		{
			bookingDateDescriptionTextView.setText("");
		}
		else
		{
			// Shows a booked date as day/month and 24-hour time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm");
			bookingDateDescriptionTextView.setText(dateFormat.format(request.getDate()));
		}

		// The price label is hidden on every redraw and shown again only by a calculation result
		// that has a price label.
		priceDescriptionTextView.setVisibility(View.INVISIBLE);
		valueAndCarIDLayout.setVisibility(View.GONE);

		final RouteCarType routeCarType = request.getRouteCarType();
		// The value and car-id panel appears only when the route car type defines show_panel1.
		if (routeCarType != null && routeCarType.getShow_panel1() != null) {
			valueAndCarIDLayout.setVisibility(View.VISIBLE);
		}

		boolean isUsuarioComEmpresas = PreferencesUtils.getInt("account_type") == Constants.ACCOUNT_COMPANY;

		// configura se eh corp e private
		isShowCompanyAndParticular = config.showEmpresa() && config.showParticular() && isUsuarioComEmpresas;
		if (config.showParticular() && (!config.showEmpresa() || !isUsuarioComEmpresas)) {
			request.setRequestType("particular");
		}
		if (!config.showParticular() && config.showEmpresa()) {
			request.setRequestType("empresa");
		}

		// The three checks hide the type selector in every case where only one type can be chosen.
		if (config.showParticular() && !config.showEmpresa()) {
			requestTypeRadioGroup.setVisibility(View.GONE);
		}
		if (!config.showParticular() && config.showEmpresa()) {
			requestTypeRadioGroup.setVisibility(View.GONE);
		}
		if (config.showParticular() && config.showEmpresa() && !isUsuarioComEmpresas) {
			requestTypeRadioGroup.setVisibility(View.GONE);
		}

		// The company row appears only for company requests that have a real choice to make:
		// several companies, or one with options.
		if (request.getRequestType() == null )
		{
			companyLayout.setVisibility(View.GONE);
		}

		else if (request.getRequestType().equals("particular"))
		{
			companyLayout.setVisibility(View.GONE);
		}

		else if (request.getRequestType().equals("empresa")) {
			List<Company> companies = Company.parseCompanies(loginRequest.getEmpresasSerializadas());

			if (companies.isEmpty() || (companies.size() == 1 && thereIsNoCompanyOptionToChoose(companies.get(0)))) {
				companyLayout.setVisibility(View.GONE);
			}
			else {
				companyLayout.setVisibility(View.VISIBLE);
			}
		}

        // Discounts apply only to private requests priced from a route car type. Every other case
        // hides the discount row.
        if ("particular".equals(request.getRequestType()) && routeCarType != null) {
            RouteDiscountConf discountConf = routeCarType.getPrice().getDiscountConfig();
            final RoutePriceValue payment = request.getPayment();
            boolean hasDiscount = PaymentService.hasDiscount(discountConf, payment);
            discountLayout.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
            if (PaymentService.discountEnabled(discountConf)) {
                // A null payment gives an empty list, which takes the switch branch below.
                final List<Double> discountSteps = payment != null ? payment.getDiscountSteps() : Collections.emptyList();
                if (!discountSteps.isEmpty()) { // desconto por step
                    discountSwitch.setVisibility(View.GONE);
                    CallTaxiFragment.discountSwitchIsVisible = false;
                    discountStepLayout.setVisibility(View.VISIBLE);

                    // Applies the restored step, or else the last step of the list, before the
                    // spinner is built, so the price already reflects it.
                    setDiscountPercent(discountSteps.get(getDiscountStepIndex(discountSteps)));

                    // If any step has a fraction, every step is shown with two decimals. [5.0,
                    // 10.0] gives "5%" and "10%"; [2.5, 5.0] gives "2.50%" and "5.00%", using the
                    // locale's decimal separator.
                    String percentFormat = Stream.of(discountSteps)
                            .filter(d -> d % 1 != 0)
                            .findFirst()
                            .isEmpty() ? "%.0f%%" : "%.2f%%";

                    List<String> discountStrings = Stream.of(discountSteps)
                            .map(discount -> String.format(LocaleUtil.getCurrent(getContext()), percentFormat, discount))
                            .collect(Collectors.toList());

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, discountStrings.toArray(new String[0]));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    discountSpinner.setAdapter(adapter);
                    // Selecting the restored step fires onItemSelected, which calls
                    // setDiscountPercent with that same step, so the restored percent is kept.
                    discountSpinner.setSelection(getDiscountStepIndex(discountSteps));

                    // On the first pass the discount is still undecided, so it is turned on and
                    // the screen redrawn once. The second pass sees a non-null value and does not
                    // recurse.
                    if (request.getDiscount() == null) {
                        request.setDiscount(true);
                        showRequest();
                    }
                } else { // desconto sem step
                    discountSwitch.setVisibility(View.VISIBLE);
                    CallTaxiFragment.discountSwitchIsVisible = true;

                    discountStepLayout.setVisibility(View.GONE);
                    // Without steps the discount is all-or-nothing, so any percent left from a
                    // step-priced payment is cleared.
                    request.setDiscountPercent(null);

                    // An undecided discount is turned on when the config applies it by default.
                    // setChecked(true) fires discountOnCheckedChange, which may show the discount
                    // message.
                    if (request.getDiscount() == null && discountConf.isApplyByDefault()) {
                        request.setDiscount(true);
                        discountSwitch.setChecked(true);
                        showRequest();
                    }
                }
            }
        } else {
            discountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Defaults to the last step and uses the stored percent's index only if that percent is in the
     * list. For steps [5, 10, 15]: stored 10 gives index 1, while a stored 7 or null gives index
     * 2.
     */
    private int getDiscountStepIndex(List<Double> discountSteps) {
        int index = discountSteps.size() - 1;
        if (request.getDiscountPercent() != null && discountSteps.contains(request.getDiscountPercent())) {
            index = discountSteps.indexOf(request.getDiscountPercent());
        }

        return index;
    }

    /**
     * Requires a non-null payment. A percent of 0 turns the discount flag off. For price 50.00 and
     * 10 percent: 50.00 × (1 − 10/100) = 45.00 becomes the estimate and the label shows "10%".
     * With no price, only the percent and flag change.
     */
    private void setDiscountPercent(double discountPercent) {
        request.setDiscountPercent(discountPercent);
        request.setDiscount(discountPercent > 0);

        BigDecimal estimated = request.getPayment().getPrice();
        if (estimated != null) {
            estimated = estimated.multiply(BigDecimal.valueOf(1 - discountPercent / 100));
            request.setEstimatedValue(estimated.doubleValue());

            String discountString = discountPercent % 1 == 0 ? "%.0f%%" : "%.2f%%";
            discountString = String.format(LocaleUtil.getCurrent(getActivity()), discountString, discountPercent);
            updatePriceDescription(request, discountString);
        }
    }

    /**
     * In remote mode, each preference entry is matched by name to a car-type option. A boolean
     * option shows its label when the value is "true"; a list option shows the chosen value.
     * Legacy mode lists passengers only above 1, luggage only above 0, then fixed feature labels,
     * car type and language.
     */
    private void showPreferencesDescription()
    {
        List<String> values = new ArrayList<>();

        if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
            // Valores novos
            for (Map.Entry<String, String> entry : request.getPreferences().entrySet()) {
                String key = entry.getKey();
                Optional<RouteOption> optionalRouteOption = Stream.of(request.getRouteCarType().getOptions())
                    .filter(e -> e.getName().equals(key))
                    .findFirst();
                if (optionalRouteOption.isPresent()) {
                    RouteOption routeOption = optionalRouteOption.get();
                    if (routeOption.getType().equals("boolean") && Boolean.parseBoolean(entry.getValue())) {
                        values.add(routeOption.getLabel());
                    } else if (routeOption.getType().equals("list") && StringUtils.isNotNullOrEmpty(entry.getValue())) {
                        values.add(entry.getValue());
                    }
                }
            }


        } else {
            // Valores Antigos
            if (config.showQtdePassageiros() && request.getPassangers() > 1) {
                values.add(request.getPassangers() + " " + getString(R.string.passengers));
            }
            if (config.showQtdeBagagens() && request.getVolumes() > 0) {
                values.add(request.getVolumes() + " " + getString(R.string.luggage));
            }
            if (request.isAccessibility()) {
                values.add("Táxi Acessível");
            }
            if (request.isAirConditioner()) {
                values.add("Ar Condicionado");
            }
            if (request.isTaxiOpcional()) {
                values.add(config.getTaxiOpcional());
            }
            if (request.isTaxiEspecial()) {
                values.add(config.getTaxiEspecial());
            }
            if (!LangUtil.isNullOrEmpty(request.getCarType())) {
                values.add(request.getCarType());
            }
            if (!LangUtil.isNullOrEmpty(request.getDriverLanguage())) {
                values.add(request.getDriverLanguage());
            }
        }

        String valuesString = TextUtils.join(", ", values);
        preferencesDescriptionTextView.setText(valuesString);
    }

    /**
     * Joins company name, cost center and both extras, skipping empty ones, into the company row.
     */
    private void showCompanyDescription()
	{
		List<String> values = new ArrayList<>();
		if (!LangUtil.isNullOrEmpty(request.getCompanyName())) values.add(request.getCompanyName());
		if (!LangUtil.isNullOrEmpty(request.getCentroCusto())) values.add(request.getCentroCusto());
		if (!LangUtil.isNullOrEmpty(request.getExtra1())) values.add(request.getExtra1());
		if (!LangUtil.isNullOrEmpty(request.getExtra2())) values.add(request.getExtra2());

		String valuesString = TextUtils.join(", ", values);

		companyDescriptionTextView.setText(valuesString);
	}

    /**
     * Lists the payment label, the card option when a card is set, and a coupon marker when a
     * promo code exists.
     */
    private void showPaymentDescription() {
        List<String> values = new ArrayList<>();

        if (request.getPayment() != null) {
            values.add(request.getPayment().getLabel());
        }

        if (request.getCreditCard() != null) {
            values.add(request.getCreditCardOption());
        }

        if (!LangUtil.isNullOrEmpty(request.getPromoCode())) {
            values.add("Cupom");
        }

        paymentDescriptionTextView.setText(TextUtils.join(", ", values));
    }

    /**
     * Link data takes precedence: its estimate is used instead of any route calculation. onFinish
     * runs after the result has been applied, in both paths.
     */
    private void calculateRideCost(@Nullable Runnable onFinish) {
        if (callTaxiLinkData == null) {
            calculateRideCostNormal(onFinish);
        } else {
            calculateRideCostWithLinkData(onFinish);
        }
    }

    /**
     * The task is configured but never executed here. showLocalCalculateRideCostResult reads its
     * values directly. Time comes from the link in seconds and is divided by 60, so 900 seconds
     * becomes 15 minutes. The same calculator serves cars and motorcycles, and onFinish runs
     * synchronously.
     */
    private void calculateRideCostWithLinkData(Runnable onFinish) {
        // usar preço calculado do link
        CostMaxPriceCalculator costCalculator = new CostMaxPriceCalculator();
        costCalculator.setCostMin(callTaxiLinkData.estimateMin);
        if (callTaxiLinkData.estimateMax != null) {
            costCalculator.setCostMax(callTaxiLinkData.estimateMax);
        }

        CalculateRideCostAsyncTask task = new LocalCalculateRideCostAsyncTask(getActivity(), config)
                .setCallTaxiRequest(request)
                .setDistanceAndTime(callTaxiLinkData.distance, callTaxiLinkData.timeInSeconds / 60)
                .setCarCalculator(costCalculator)
                .setMotorcycleCalculator(costCalculator)
                .setShowEstimationDialog(false);

        showLocalCalculateRideCostResult(task);

        if (onFinish != null) {
            onFinish.run();
        }
    }

    /**
     * Remote mode receives the cached route data and local mode the cached
     * ValorBandeiradaResponse. Both are stored by earlier successful calculations.
     */
    private CalculateRideCostAsyncTask createCalculateRideCostAsyncTask() {
        return new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType()) ?
            new RemoteCalculateRideCostAsyncTask(getContext(), config)
                    .setRouteData(request.getRouteData()) :
            new LocalCalculateRideCostAsyncTask(getContext(), config)
                    .setValorBandeiradaResponse(request.getValorBandeiradaResponse());
    }

    /**
     * Runs without estimation or missing-city dialogs. Coupon text is sent only while the coupon
     * row is visible.
     */
    private void calculateRideCostNormal(Runnable onFinish) {
        createCalculateRideCostAsyncTask()
                .setCallTaxiRequest(request)
                .setOriginAddress(originAddress)
                .setDestinationAddress(destinationAddress)
                .setDistanceAndTime(request.getRouteDistanceInKm(), request.getRouteTimeInMinutes())
                .setShowCityWithoutValuesDialog(false)
                .setShowEstimationDialog(false)
                .setCoupon(couponLayout.getVisibility() == View.VISIBLE ? couponEditText.getText().toString() : null)
                .setOnSuccess(task -> {
                    // The new route replaces the cached one, and the chosen car type is looked up
                    // again by type so its refreshed price is used. If it is gone, a blocking
                    // dialog finishes the activity, and the early return skips onFinish.
                    RouteData apiRoute = task.getRouteData();
                    request.setRouteData(apiRoute);

                    // Procurar tipo de carro chamado para injetar o preço atualizado
                    RouteCarType selectedCarType = request.getRouteCarType();
                    Optional<RouteCarType> foundCarType = Stream.of(apiRoute.getCarTypes())
                            .filter(c -> c.getType().equals(selectedCarType.getType()))
                            .findFirst();

                    if (!foundCarType.isPresent()) {
                        new AlertDialog.Builder(requireContext())
                                .setCancelable(false)
                                .setTitle(R.string.attention)
                                .setMessage(R.string.car_type_previously_selected_not_found)
                                .setPositiveButton(R.string.ok, (dialog, which) -> {
                                    requireActivity().finish();
                                })
                                .show();
                        return;
                    }

                    request.setRouteCarType(foundCarType.get());

                    // Procurar tipo de pagamento selecionado para injetar o preço atualizado
                    RoutePriceValue lastPayment = request.getPayment();
                    if (lastPayment != null) {
                        Optional<RoutePriceValue> foundLastPayment = Stream.of(foundCarType.get().getPrice().getValues(request.getRequestType()))
                                .filter(p -> p.getType().equals(lastPayment.getType()))
                                .findFirst();

                        if (!foundLastPayment.isPresent()) {
                            new AlertDialog.Builder(requireContext())
                                    .setCancelable(false)
                                    .setTitle(R.string.attention)
                                    .setMessage(R.string.route_price_value_previously_selected_not_found)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                                        request.setPayment(null);
                                    })
                                    .show();
                        } else {
                            request.setPayment(foundLastPayment.get());
                        }

                    }

                    // Distance, time and flag-fall data are stored so the next calculation can
                    // reuse them.
                    request.setRouteDistanceInKm(task.getDistanceAndTime().distanceInKm);
                    request.setRouteTimeInMinutes(task.getDistanceAndTime().timeInMinutes);

                    request.setValorBandeiradaResponse(task.getValorBandeiradaResponse());

                    if (task instanceof RemoteCalculateRideCostAsyncTask) {
                        showRemoteCalculateRideCostResult((RemoteCalculateRideCostAsyncTask) task);
                    } else {
                        showLocalCalculateRideCostResult(task);
                    }

                    if (onFinish != null) {
                        onFinish.run();
                    }
                })
                .execute();
	}

	/**
	 * With no payment there is nothing to price, so the price views are hidden. Otherwise it shows
	 * the price label when the price type has a private or company label. The tip row follows the
	 * payment's tip flag, and the estimate comes from the plain or step discount. Any exception is
	 * only logged.
	 */
	private void showRemoteCalculateRideCostResult(RemoteCalculateRideCostAsyncTask task) {
		if (request.getPayment() == null) {
			priceDescriptionTextView.setVisibility(View.INVISIBLE);
			priceTypeTextView.setVisibility(View.GONE);
			return;
		}
		try {
			Log.d(MapFragment.TAG, "Entrando no bloco try");
			request.setRouteDistanceInKm(task.getDistanceAndTime().distanceInKm);
			request.setRouteTimeInMinutes(task.getDistanceAndTime().timeInMinutes);
			request.setRouteData(task.getRouteData());


			RouteCarType selectedCarType = request.getRouteCarType();


			RoutePriceType responsePriceType = selectedCarType.getPrice().getType();
			if (!LangUtil.isNullOrEmpty(responsePriceType.getLabelParticular()) || !LangUtil.isNullOrEmpty(responsePriceType.getLabelCompany())) {
				priceDescriptionTextView.setVisibility(View.VISIBLE);
				priceTypeTextView.setVisibility(View.GONE);
			} else {
				priceDescriptionTextView.setVisibility(View.INVISIBLE);
				priceTypeTextView.setVisibility(View.GONE);
			}

			if (request.getPayment().gethasTip()) {
				tipLayout.setVisibility(View.VISIBLE);
			} else {
				tipLayout.setVisibility(View.GONE);
			}

			// Without steps, the estimate is the payment's price with or without discount,
			// depending on request.withDiscount(). With steps, the restored or last step sets both
			// price and label.
			final List<Double> discountSteps = request.getPayment().getDiscountSteps();
			if (discountSteps.isEmpty()) {
				RidePrice ridePrice = PaymentService.toRidePrice(request.getPayment());
				double price = ridePrice.get(request.withDiscount()).doubleValue();

				request.setEstimatedValue(price);
				updatePriceDescription(request, ridePrice.getDiscountString());
			} else {
				setDiscountPercent(discountSteps.get(getDiscountStepIndex(discountSteps)));
			}

			String couponLabelMessage = "";

			if (selectedCarType.getCoupon() != null) {
				couponLabelMessage = selectedCarType.getCoupon().getLabel();
			}

			if (LangUtil.isNullOrEmpty(couponLabelMessage)) {
				couponLayout.setVisibility(View.GONE);
			} else {
				couponLayout.setVisibility(View.VISIBLE);
				couponTextView.setText(couponLabelMessage);

				// Coupon validity has three states. null means not checked, so the coupon is
				// cleared. true shows the message, turns the discount on and keeps the typed
				// coupon. false turns the discount off, clears the coupon and toasts the message.
				RouteData routeData = request.getRouteData();
				if (routeData.getCouponValid() == null) {
					couponAppliedTextView.setVisibility(View.GONE);
					request.setCoupon(null);

				} else if (routeData.getCouponValid()) {
					couponAppliedTextView.setVisibility(View.VISIBLE);
					couponAppliedTextView.setText(routeData.getCouponMessage());
					request.setDiscount(true);
					request.setCoupon(couponEditText.getText().toString());
				} else {
					couponAppliedTextView.setVisibility(View.GONE);
					request.setDiscount(false);
					request.setCoupon(null);
					Toast.makeText(requireContext(), routeData.getCouponMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Log.e(MapFragment.TAG, "Exceção capturada: " + e.getMessage(), e);
			Log.e(MapFragment.TAG, getString(R.string.unexpected_error), e);
		}
	}

	/**
	 * Stores the distance and time, plus the flag-fall data when present, then takes the estimate
	 * from the task's RidePrice. The price label, tip row and fare-type label appear only when the
	 * price type has a private or company label. Exceptions are logged and leave the views as they
	 * were.
	 */
	private void showLocalCalculateRideCostResult(CalculateRideCostAsyncTask task) {
		if (request.getPayment() == null) {
			priceDescriptionTextView.setVisibility(View.INVISIBLE);
			priceTypeTextView.setVisibility(View.GONE);
			return;
		}
		try
		{
			request.setRouteDistanceInKm(task.getDistanceAndTime().distanceInKm);
			request.setRouteTimeInMinutes(task.getDistanceAndTime().timeInMinutes);


			if (task.getValorBandeiradaResponse() != null)
			{
				request.setValorBandeiradaResponse(task.getValorBandeiradaResponse());
			}

			RidePrice price = task.getPrice();

			double estimatedValue = price.get(request.withDiscount()).doubleValue();
			request.setEstimatedValue(estimatedValue);

			RoutePriceType responsePriceType = request.getRouteCarType().getPrice().getType();
			if (!LangUtil.isNullOrEmpty(responsePriceType.getLabelParticular()) || !LangUtil.isNullOrEmpty(responsePriceType.getLabelCompany())) {
				updatePriceDescription(request, price.getDiscountString());
				priceDescriptionTextView.setVisibility(View.VISIBLE);

				if (Boolean.TRUE.equals(request.getPayment().gethasTip())) {
					tipLayout.setVisibility(View.VISIBLE);
				} else {
					tipLayout.setVisibility(View.GONE);
				}

				// A price variation is shown as fare-type text: VARIATION_B1 maps to flag_one, and
				// any other non-empty variation maps to flag_two.
				if(!LangUtil.isNullOrEmpty(price.getVariation())){
					final String flagLabel = price.getVariation().equals(RidePrice.VARIATION_B1) ? getString(R.string.flag_one) : getString(R.string.flag_two);
					priceTypeTextView.setText(flagLabel);
					priceTypeTextView.setVisibility(View.VISIBLE);
				} else {
					priceTypeTextView.setVisibility(View.GONE);
				}
			} else {
				priceDescriptionTextView.setVisibility(View.INVISIBLE);
				priceTypeTextView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e(MapFragment.TAG, getString(R.string.unexpected_error), e);
		}
	}



	/**
	 * Always formats without step wording. Reads the estimate and discount flag from the passed
	 * request, and renders the result as HTML.
	 */
	private void updatePriceDescription(CallTaxiRequest request, String getDiscountString) {
		String discountText = getCompletePriceDescription(request.getEstimatedValue(), request.withDiscount(), /*withStep*/ false, getDiscountString);
		priceDescriptionTextView.setText(Html.fromHtml(discountText));
	}

	/**
	 * Output is the price description, the RS string resource, the estimate to two decimals, a
	 * space, and the discount description. With description P, estimate 45.0 and discount text D,
	 * this gives P + RS + "45.00 " + D, using the locale's separator. Needs a route car type,
	 * whose discount config it reads.
	 */
	private String getCompletePriceDescription(Double estimatedPrice, boolean withDiscount, boolean withStep, String discountString) {
        String priceDescription = PaymentService.getPriceDescription(request);
        String discountDescription = PaymentService.getDiscountDescription(withDiscount, withStep, discountString, request.getRouteCarType().getPrice().getDiscountConfig(), getContext());

        return String.format(LocaleUtil.getCurrent(getContext()), "%s" + getContext().getResources().getString(R.string.RS) + "%.2f %s", priceDescription, estimatedPrice, discountDescription);
    }

    /**
     * Accents are removed, hyphens become spaces, and the result is compared ignoring case.
     * "Moto-Táxi" becomes "Moto Taxi" and matches, as long as the special taxi option is selected.
     */
    public boolean isMotoTaxi() {
        return request.isTaxiEspecial() && StringUtils.removeAccents(config.getTaxiEspecial()).replaceAll("-", " ").equalsIgnoreCase("moto taxi");
    }

    /**
     * Each child screen returns a whole new request that replaces the field. Preferences and
     * payment results are applied only on RESULT_OK, and data must then be non-null. The company
     * screen redraws even when cancelled, so the summary matches the current request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SET_PREFERENCES && resultCode == Activity.RESULT_OK) {
            // The extra key is chosen by the same remote check that picked the screen. Both checks
            // read the route car type of the request as it stood before the screen opened.
            if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
				request = (CallTaxiRequest) data.getSerializableExtra(RouteCallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST);
			} else {
				request = (CallTaxiRequest) data.getSerializableExtra(CallTaxiPreferencesActivity.EXTRA_CALL_TAXI_REQUEST);
			}

			showRequest();
        }
        else if (requestCode == REQUEST_CODE_SET_COMPANY)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                request = (CallTaxiRequest) data.getSerializableExtra(NewCallTaxiCompanyActivity.EXTRA_CALL_TAXI_REQUEST);
            }

            showRequest();
        }
        else if (requestCode == REQUEST_CODE_SET_PAYMENT && resultCode == Activity.RESULT_OK)
        {
            request = (CallTaxiRequest) data.getSerializableExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST);
            showRequest();
		}
	}


	/**
	 * Order is feature name, street with number, sub-locality, sub-admin area and admin area, with
	 * empty parts skipped. The street is dropped when it equals the feature name. Feature "Main
	 * St, 10", street "Main St" with number "10", and admin area "SP" give "Main St, 10, SP".
	 */
	private String formatDestination(Address address)
	{
		List<String> addressParts = new ArrayList<>();
		if (!LangUtil.isNullOrEmpty(address.getFeatureName())) addressParts.add(address.getFeatureName());
		if (!LangUtil.isNullOrEmpty(address.getThoroughfare()))
		{
			String street = address.getThoroughfare();
			String number = address.getSubThoroughfare();

			if (!LangUtil.isNullOrEmpty(number)) street += ", " + number;

			if(!addressParts.contains(street)) addressParts.add(street);
		}

		if (!LangUtil.isNullOrEmpty(address.getSubLocality())) addressParts.add(address.getSubLocality());
		if (!LangUtil.isNullOrEmpty(address.getSubAdminArea())) addressParts.add(address.getSubAdminArea());
		if (!LangUtil.isNullOrEmpty(address.getAdminArea())) addressParts.add(address.getAdminArea());

		return TextUtils.join(", ", addressParts);
	}

	/**
	 * Entry point of the validation chain. Each step shows a dialog and stops at the first
	 * failure, or passes on to the next step.
	 */
	private void validateAndContinue()
	{
		validateStep1();
	}

	// forma de pagamento
	private void validateStep1()
	{
		// With no payment, the dialog's OK opens the payment screen, or asks for a request type
		// first. The message wording depends on the company_code resource.
		if(LangUtil.isNullOrEmpty(request.getPayment()))
		{
			if(getContext().getResources().getString(R.string.company_code).equals("0089")) {
				AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getString(R.string.select_a_form_of_service), "OK", (dialog, which) -> {
					if (request.getRequestType() == null)
						AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_request_type), "OK");
					else
					{
						Intent intent = new Intent(getActivity(), CallTaxiPaymentActivity.class);
						intent.putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);
						startActivityForResult(intent, REQUEST_CODE_SET_PAYMENT);
					}
				});
			} else {
				AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getString(R.string.select_a_form_of_payment), "OK", (dialog, which) -> {
					if (request.getRequestType() == null)
						AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_request_type), "OK");
					else
					{
							Intent intent = new Intent(getActivity(), CallTaxiPaymentActivity.class);
							intent.putExtra(CallTaxiPaymentActivity.EXTRA_CALL_TAXI_REQUEST, request);
							startActivityForResult(intent, REQUEST_CODE_SET_PAYMENT);
					}
				});
			}
		}
		else if(PaymentService.isPaymentEticket(request.getPayment()) && LangUtil.isNullOrEmpty(request.getSenhaEticket()))
		{
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.eticket_password_missing), "OK");
		}
		else if(PaymentService.isPaymentCreditCard(request.getPayment()) && !isCreditCardValid())
		{
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getString(R.string.select_a_credit_card), "OK");
		}
		else if(PaymentService.isCreditCardIpagTokenEnabled(config)
				&& request.getCreditCard() != null
				&& request.getCreditCard().getIpagToken() != null)
		{
			validateIpagTokenAndContinue(request.getCreditCard().getIpagToken());
		}
		else
		{
			validateStep2();
		}
	}

	// extra1 e extra2
	private void validateStep2()
	{
		if(request.getRequestType().equals("empresa") && config.showExtra1() && !isExtra1Valid())
		{
			// The prompt text is followed by the current extra1 value, which may be the "select"
			// placeholder.
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_a_value_for_the_field) + request.getExtra1(), "OK");
		}
		else if (request.getRequestType().equals("empresa") && config.showExtra2() && !isExtra2Valid())
		{
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.select_a_value_for_the_field) + request.getExtra2(), "OK");
		}
		else if(request.getDate() != null && !isSelectedDateValid())
		{
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.minimum_date_warning), "OK");
		}
		else if(!isCarTypeValid())
		{
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.car_type_required), "OK");
		}
		else if(!isDriverLanguageValid())
		{
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.driver_lang_required), "OK");
		}
		else
		{
			confirmCall();
		}
	}

	/**
	 * Fetches the card token's details in the background with HTTP basic credentials from the
	 * config. A non-200 response yields null, which produces a toast. A parsed response must show
	 * an expiry not in the past and an active card before the chain continues to step two.
	 */
	private boolean validateIpagTokenAndContinue(final String ipagToken)
	{
		new ProgressDialogAsyncTask<String>(getActivity(), getString(R.string.loading))
		{
			@Override
			protected String doInBackground()
			{
				String url = "https://api.ipag.com.br/service/resources/card_tokens?token=" + ipagToken;
				Log.d(MapFragment.TAG, "realizando requisição");

				// This local request shadows the fragment's field, which is why the callback below
				// uses CallTaxiFragment.this.request.
				HttpRequest request = HttpRequest
						.get(url)
						.header("Accept", "application/json")
						.basic(config.getIpagId(), config.getIpagKey())
						;

				if (request.code() == 200)
				{
					String body = request.body();
					Log.d(MapFragment.TAG, "resposta recebida");
					return body;
				}

				return null;
			}

			@Override
			protected void onSuccess(String jsonResponse)
			{
				if(LangUtil.isNullOrEmpty(jsonResponse))
				{
					Toast.makeText(activity, getString(R.string.ccard_validity_not_be_verified), Toast.LENGTH_SHORT).show();
				}
				else
				{
					try
					{
						JSONObject attributesJson = new JSONObject(jsonResponse).getJSONObject("attributes");

						// The expiry is parsed as "yyyy-MM-dd HH:mm:ss". A date that cannot be
						// parsed leaves cardExpiration null and is not treated as expired.
						Date cardExpiration = DateUtil.parse(attributesJson.getString("expires_at"), "yyyy-MM-dd HH:mm:ss");
						if(cardExpiration != null && cardExpiration.before(new Date()))
						{
							Toast.makeText(activity, getResources().getString(R.string.ccard_expired_select_another), Toast.LENGTH_LONG).show();
						}
						else
						{
							boolean isCardActive = attributesJson.getJSONObject("card").getBoolean("is_active");
							if (!isCardActive)
							{
								Toast.makeText(activity, getResources().getString(R.string.ccard_inactive), Toast.LENGTH_LONG).show();
							}
							else
							{
								// The card holder's CPF fills the request only when the request
								// has none.
								if(LangUtil.isNullOrEmpty(CallTaxiFragment.this.request.getCpf()))
								{
									String cpf = attributesJson.getJSONObject("holder").getString("cpf");
									CallTaxiFragment.this.request.setCpf(cpf);
								}

								// cartao valido, continua a chamada
								validateStep2();
							}
						}
					}
					catch (Exception e)
					{
						Log.e(MapFragment.TAG, getResources().getString(R.string.unexpected_error), e);
						Toast.makeText(activity, getString(R.string.ccard_validity_not_be_verified), Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			protected void onError()
			{
				Toast.makeText(activity, getResources().getString(R.string.not_verify_card_validity), Toast.LENGTH_SHORT).show();
			}
		}.execute();

		return false;
	}

	/**
	 * When the config forces a card, the option must match a stored card alias. Otherwise any
	 * option other than the ccard_select placeholder passes; a null option counts as empty and
	 * passes.
	 */
	private boolean isCreditCardValid()
	{
		if(config.forcarInformarCartao())
		{
			final CreditCardRepository creditCardRepository = new CreditCardRepository();
			return creditCardRepository.findByAlias(request.getCreditCardOption()) != null;
		}

		String ccard_select = getResources().getString(R.string.ccard_select);
		return !LangUtil.valueOrElse(request.getCreditCardOption(), "").equals(ccard_select);
	}

	/**
	 * A value passes when it is set and is not the "select" placeholder.
	 */
	private boolean isExtra1Valid()
	{
		return request.getExtra1() != null && !request.getExtra1().equals(getResources().getString(R.string.select));
	}

	private boolean isExtra2Valid()
	{
		return request.getExtra2() != null && !request.getExtra2().equals(getResources().getString(R.string.select));
	}

	/**
	 * Now plus the lead time. At 10:00 the minimum is 10:30.
	 */
	private Date getBookingMinimumValidDate()
	{
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.add(Calendar.MINUTE, BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE);
		return nowCalendar.getTime();
	}

	/**
	 * Strictly after the minimum, checked again at send time because time passes between picking
	 * and sending. With the minimum at 10:30, 10:30 fails and 10:31 passes.
	 */
	private boolean isSelectedDateValid()
	{
		return request.getDate().after(getBookingMinimumValidDate());
	}

	/**
	 * Car type is required only when the config offers car types.
	 */
	private boolean isCarTypeValid()
	{
		if(config.getCarTypeList().isEmpty())
		{
			return true;
		}
		else
		{
			return !LangUtil.isNullOrEmpty(request.getCarType());
		}
	}

	/**
	 * Driver language is required only when the config offers languages.
	 */
	private boolean isDriverLanguageValid()
	{
		if(config.getDriverLanguageList().isEmpty())
		{
			return true;
		}
		else
		{
			return !LangUtil.isNullOrEmpty(request.getDriverLanguage());
		}
	}

	public void onBackPressed() {
		// Não fazer nada.
	}

	/**
	 * The picker starts at the saved date, or else now plus 31 minutes, one minute past the lead
	 * time, so the default passes. The view uses 24-hour time unless the system setting is missing
	 * or "12". Set stores the date, reset clears it, and cancel only closes the dialog.
	 */
	private void showBookingDialog()
	{
		final Dialog bookingDialog = new Dialog(getActivity());

		RelativeLayout bookingLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.date_time_dialog, null);
		final DateTimePicker picker = (DateTimePicker) bookingLayout.findViewById(R.id.DateTimePicker);

		Calendar calendar = Calendar.getInstance();
		if(request.getDate() != null)
		{
			calendar.setTime(request.getDate());
		}
		else
		{
			calendar.add(Calendar.MINUTE, 31);
		}

		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

		String tf = Settings.System.getString(getActivity().getContentResolver(), Settings.System.TIME_12_24);
		boolean is24h = (tf != null && (!tf.equals("12")));

		bookingLayout.findViewById(R.id.SetDateTime).setOnClickListener(view -> {
			picker.clearFocus();

			Calendar minimumValidDateCalendar = Calendar.getInstance();
			minimumValidDateCalendar.add(Calendar.MINUTE, BOOKING_MINIMUM_MINUTES_BEFORE_CURRENT_DATE);
			Date minimumValidDate = minimumValidDateCalendar.getTime();

			// The dialog rejects only times before the minimum, so exactly the minimum is accepted
			// here. validateStep2 later requires it to be strictly after.
			if(picker.getDateTimeMillis() < minimumValidDate.getTime())
			{
				AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.minimum_date_warning), "OK");
			}
			else
			{
				bookingDialog.dismiss();

				request.setDate(new Date(picker.getDateTimeMillis()));
				// The date affects pricing, so the cached route data is cleared and the next
				// calculation receives none.
				request.setRouteData(null);

				showRequest();
			}
		});

		Button cancelDialog = (Button) bookingLayout.findViewById(R.id.CancelDialog);
		AutofitHelper.create(cancelDialog).setMaxLines(1);

		cancelDialog.setOnClickListener(view -> bookingDialog.cancel());

		bookingLayout.findViewById(R.id.ResetDateTime).setOnClickListener(view -> {
			picker.reset();
			bookingDialog.cancel();

			request.setDate(null);
			request.setRouteData(null);

			showRequest();
		});

		picker.setIs24HourView(is24h);

		bookingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		bookingDialog.setContentView(bookingLayout);
		bookingDialog.show();
	}

	/**
	 * The confirmation text uses the origin title when the request has an address, then city and
	 * state. The value and car-id fields are copied into the request here, before it is sent.
	 * Booked calls use the schedule template with "dd/MM" and "HH:mm" in the US locale. Yes sends
	 * the request.
	 */
	private void confirmCall()
	{
		List<String> address = new ArrayList<>();

		if (!LangUtil.isNullOrEmpty(request.getAddress())) address.add(originTitleTextView.getText().toString());
		if (!LangUtil.isNullOrEmpty(request.getCity())) address.add(request.getCity());
		if (!LangUtil.isNullOrEmpty(request.getState())) address.add(request.getState());
		String valueStr = valueEditText.getText().toString();
		String carIdStr = carIdEditText.getText().toString();
		request.setValue(valueStr);
		request.setCarID(carIdStr);

		String addressString = TextUtils.join(", ", address);
		String carTypeName = getVehicleTypeName();
		String message = "";

		SimpleDateFormat dateShort = new SimpleDateFormat("dd/MM", Locale.US);
		SimpleDateFormat hourShort = new SimpleDateFormat("HH:mm", Locale.US);

		if(request.getDate() != null)
		{
			message = String.format(getResources().getString(R.string.request_schedule_confirmation), carTypeName, dateShort.format(request.getDate()), hourShort.format(request.getDate()), addressString);
		}
		else
		{
			message = String.format(getResources().getString(R.string.request_confirmation), carTypeName, addressString);
		}

		message += "\n\n" + getResources().getString(R.string.request_warning);

		new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.attention))
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> callTaxi())
				.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss())
				.show();
	}

	/**
	 * The special taxi name is used only when, lowercased and without accents, it contains "taxi".
	 * "Táxi Executivo" is shown as written; "Van" falls back to the generic taxi string.
	 */
	private String getVehicleTypeName()
	{
		if(request.isTaxiEspecial())
		{
			String especialNameWithoutAccent = StringUtils.removeAccents(config.getTaxiEspecial()).toLowerCase();
			if(especialNameWithoutAccent.contains("taxi")) //verifica se tem a palavra "taxi" na string
			{
				return config.getTaxiEspecial();
			}
			else
			{
				return getString(R.string.taxi);
			}
		}
		else
		{
			return getString(R.string.taxi);
		}
	}

	/**
	 * The reference is read from the field at send time, so edits made after setup are included.
	 * The spinner cannot be cancelled and stays until the service reports success or failure.
	 */
	private void callTaxi()
	{
		request.setReference(referenceEditText.getText().toString());

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.call_taxi_wait));
		progressDialog.setCancelable(false);
		progressDialog.show();

		TaxifoneServiceClientFactory.create().call(request, new OriginalServiceResultHandler()
		{
			@Override
			public void onSucess(Object response)
			{
				progressDialog.dismiss();
				callTaxiOnSuccess((CallTaxiResponse) response);
			}

			@Override
			public void onFailure(String message)
			{
				progressDialog.dismiss();
				AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), getResources().getString(R.string.msg_service_unavailable), "OK");
			}
		});
	}

	/**
	 * Handles the service reply by status. An authentication error reopens login. Status "3" asks
	 * a question: yes resends with "yes", and no resends with "no" only for forced calls,
	 * otherwise it just closes. Status "1" is success. Any other status shows the response error.
	 */
	private void callTaxiOnSuccess(CallTaxiResponse response)
	{
		if (response.isStatusAuthenticationError())
		{
			Activity activity = getActivity();

			Toast.makeText(activity, R.string.auth_error_log_in_again, Toast.LENGTH_SHORT).show();
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
		}
		else if("3".equals(response.getStatus()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(R.string.attention)
					.setMessage(response.getQuestion())
					.setPositiveButton(R.string.yes, (dialog, which) -> {
						request.setAnswer("yes");
						callTaxi();
					});

			if(response.isForceCall())
			{
				builder.setNegativeButton(R.string.no, (dialog, which) -> {
					request.setAnswer("no");
					callTaxi();
				});
			}
			else
			{
				builder.setNegativeButton(R.string.no, null);
			}

			builder.show();
		}
		else if ("1".equals(response.getStatus()))
		{
			// Limpa cache do app para indicar que foi solicitado um táxi.
			TaxifoneClientApplication.State.NewRequest.cleanData = true;
			if(request.getDate() == null)
			{
				if (LangUtil.isNullOrEmpty(response.getObs()))
				{
					getActivity().finish();
					new ApplicationNavigator(getActivity()).showCallStatusScreen();
				}
				else
				{
					showCallTaxiObs(response.getObs());
				}
			}
			else
			{
				//increment request schedule qty
				ConfigResponse configResponse = PreferencesUtils.getObject("config", ConfigResponse.class);
				// Increments the stored count of booked requests, so "2" becomes "3", and writes
				// the updated config back.
				String requestQty = (Integer.valueOf(Integer.valueOf(configResponse.getQtdePedidosAgendadosAsInt()) + 1).toString());
				configResponse.setQtdePedidosAgendados(requestQty);
				PreferencesUtils.setObject("config", configResponse);

				String message = String.format(getResources().getString(R.string.request_schedule_code), response.getCode(), response.getObs());

				new AlertDialog.Builder(getActivity())
						.setCancelable(false)
						.setTitle(R.string.request_schedule_success)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							dialog.dismiss();
							getActivity().finish();
						})
						.show();
			}

			// The payment is saved per request type, in the format of the active mode: the whole
			// route value in remote mode, only its type name in local mode. loadLastPaymentType
			// reads it back the same way.
			if(request.getRequestType().equals("empresa")) {
            	if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
					Preferences.setLastRoutePaymentTypeCompany(request.getPayment());
				} else {
					Preferences.setLastPaymentTypeCompany(request.getPayment().getType());
				}
			}

			else if(request.getRequestType().equals("particular"))
			{
            	if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
					Preferences.setLastRoutePaymentTypeParticular(request.getPayment());
				} else {
					Preferences.setLastPaymentTypeParticular(request.getPayment().getType());
				}
			}

			// The card and card option are saved only for card payments with a card, so
			// loadLastRoutePaymentType can restore them.
			if (PaymentService.isPaymentCreditCard(request.getPayment())
					&& request.getCreditCard() != null) {
				Preferences.setLastPaymentCreditCard(request.getCreditCard());
				Preferences.setLastPaymentCreditCardOption(request.getCreditCardOption());
			}

			TaxifoneAddressService taxifoneAddressService = new TaxifoneAddressService();

			String originAddressType = AddressService.getTaxifoneAddressType(originAddress);

			// A favorite origin is not added to recents. The destination is added only in the
			// origin's completion callback, so when the origin is a favorite, neither address is
			// added.
			if (!originAddressType.equals(TaxifoneAddress.TYPE_FAVORITE)) {
				taxifoneAddressService.addToRecent(AddressService.toTaxifoneAddress(originAddress))
						.compose(AppSchedulers.completableIO())
						.doOnComplete(() -> {
							if (destinationAddress != null) {
								taxifoneAddressService.addToRecent(AddressService.toTaxifoneAddress(destinationAddress))
										.compose(AppSchedulers.completableIO())
										.subscribe();
							}
						})
						.subscribe();
			}

		}
		else
		{
			final String message = String.format(getResources().getString(R.string.request_error), response.getError());
			AppUtils.showSimpleDialog(getActivity(), getResources().getString(R.string.attention), message, "OK");
		}
	}

	/**
	 * The host must be a CallTaxiActivity, since it is cast to stop config tracking before the
	 * notice is shown. OK then finishes the screen and opens the status screen.
	 */
	private void showCallTaxiObs(String obs)
	{
		((CallTaxiActivity) getActivity()).stopTrackingConfig();

		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(R.string.attention)
				.setMessage(obs)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					getActivity().finish();
					new ApplicationNavigator(getActivity()).showCallStatusScreen();
				})
				.show();
	}
}
