/*
 * Lets the rider choose how a taxi request will be paid and returns the edited request to the
 * caller. onCreate reads the CallTaxiRequest extra and the cached config. setup then builds a list
 * of RoutePriceValue methods and splits it into an in-app section (the paypal view plus one view
 * per saved credit card) and an in-taxi section with a generated view for each other method. All
 * selectable views share one selection rule: alternatePaymentSelection clears every view except
 * the clicked one, so save can take the first selected view and copy its method, card and input
 * into the request. save sets RESULT_OK with the request and finishes unless a required input is
 * empty, and back and home take the same path. Card and paypal setup run in child activities whose
 * results come back through onActivityResult.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.remote.model.CallTaxiRequest;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.CreditCardValues;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.repository.CreditCardRepository;
import br.com.renrabex.taxifonecliente.service.ConfigService;
import br.com.renrabex.taxifonecliente.service.PaymentService;
import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.MaskEditTextChangedListener;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;
import br.com.renrabex.taxifonecliente.valueobject.PaypalIpagUserData;
import br.com.renrabex.taxifonecliente.valueobject.RidePrice;
import br.com.renrabex.taxifonecliente.valueobject.RouteCarType;
import br.com.renrabex.taxifonecliente.valueobject.RouteDiscountConf;
import br.com.renrabex.taxifonecliente.valueobject.RoutePriceValue;
import br.com.renrabex.taxifonecliente.view.CallTaxiFragment;
import br.com.renrabex.taxifonecliente.view.PaymentSelectableView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CallTaxiPaymentActivity extends AppCompatActivity {

	/**
	 * Intent extra key built from the class's simple name. onCreate uses it to read the incoming
	 * CallTaxiRequest and save uses it to return the edited one.
	 */
	public static String EXTRA_CALL_TAXI_REQUEST = CallTaxiPaymentActivity.class
			.getSimpleName() + ".EXTRA_CALL_TAXI_REQUEST";

	/**
	 * Request codes for the child activities started here, which onActivityResult matches on.
	 * REQUEST_CODE_SETUP_PAYPAL_IPAG is used when adding a card in ipag token mode, and its result
	 * is handled the same way as an added card.
	 */
	private static final int REQUEST_CODE_ADD_CREDIT_CARD = 0;
	private static final int REQUEST_CODE_SETUP_PAYPAL_PAYMENTS = 1;
	private static final int REQUEST_CODE_SETUP_PAYPAL_PLUS = 2;
	private static final int REQUEST_CODE_SETUP_PAYPAL_IPAG = 3;
	private static final int REQUEST_CODE_CREDIT_CARD_REREGISTER_IPAG = 4;

	/**
	 * The request being edited. It comes from the intent, save changes it in place, and it is sent
	 * back as the result.
	 */
	private CallTaxiRequest request;
	private Toolbar toolbar;
	private ScrollView sectionsScrollView;
	private LinearLayout inAppPaymentLayout;
	private PaymentSelectableView paypalPaymentView;
	private PaymentSelectableView creditCardPaymentView;
	private PaymentSelectableView creditCardAddPaymentView;
	private LinearLayout creditCardsLayout;
	private LinearLayout inTaxiPaymentLayout;
	private LinearLayout inTaxiPaymentItemsLayout;
	private Switch discountSwitch;

	private ConfigResponse config;
	private LoginRequest loginRequest;

	/**
	 * Methods offered for this request, built by setupRoutePrices. findPayment looks entries up
	 * here by type, so save depends on this list.
	 */
	private List<RoutePriceValue> paymentMethods;

	/**
	 * Views for the saved cards, rebuilt by showCreditCards, and generated views for the in-taxi
	 * methods. getAllPaymentViews joins both with the paypal view to enforce a single selection.
	 */
	private final List<PaymentSelectableView> creditCardPaymentViews = new ArrayList<>();
	private final List<PaymentSelectableView> inTaxiPaymentViews = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_taxi_payment_activity);

		toolbar =  findViewById(R.id.actionbar_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Looked up here only to relabel the in-taxi header. The same view is stored in the field
		// further down.
		LinearLayout inTaxiPaymentLayout = findViewById(R.id.inTaxiPaymentLayout);
		TextView paymentInVehicle = inTaxiPaymentLayout.findViewById(R.id.paymentInVehicle);
		
		String paymentTitle;
		String paymentInVehicleText;
		// The company_code resource chooses between two sets of title and label strings: one code
		// gets service-kind wording and every other code gets payment wording.
		if(TaxifoneClientApplication.getContext().getResources().getString(R.string.company_code).equals("0089")){
			paymentTitle = getString(R.string.kind_of_service);
			paymentInVehicleText = getString(R.string.pay_in_vehicle);
		}else{
			paymentTitle = getString(R.string.payment);
			paymentInVehicleText = getString(R.string.pay_in_taxi);
		}

		setTitle(paymentTitle);
		paymentInVehicle.setText(paymentInVehicleText);
		
		sectionsScrollView = findViewById(R.id.sectionsScrollView);
		inAppPaymentLayout = findViewById(R.id.inAppPaymentLayout);
		paypalPaymentView = findViewById(R.id.paypalPaymentView);
		creditCardPaymentView = findViewById(R.id.creditCardPaymentView);
		creditCardAddPaymentView = findViewById(R.id.creditCardAddPaymentView);
		creditCardsLayout = findViewById(R.id.creditCardsLayout);
		this.inTaxiPaymentLayout = findViewById(R.id.inTaxiPaymentLayout);
		inTaxiPaymentItemsLayout = findViewById(R.id.inTaxiPaymentItemsLayout);
		discountSwitch = findViewById(R.id.discountSwitch);

		// Config must be loaded before setup, which reads its payment lists, card brands and
		// paypal settings.
		config = Preferences.getConfigResponse();
		loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

		// The request must be present in the intent, because setup dereferences it right away.
		request = (CallTaxiRequest) getIntent().getSerializableExtra(
				EXTRA_CALL_TAXI_REQUEST);

		setup();
	}

	private void setupRoutePrices() {
		// With remote route calculation, each method carries its own price and discount from the
		// route. Otherwise the methods come from config as plain strings, used as both label and
		// type. Each of them then copies the prices and discount of the route's first value, so all
		// of them show the same price.
		if (new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())) {
			paymentMethods = request.getRouteCarType().getPrice().getValues(request.getRequestType());
		} else {
			// The request type "empresa" selects the company payment list from config. Any other
			// type gets the general list.
			List<String> paymentMethodsSimple = request.getRequestType().equals("empresa") ?
					config.getFormaPgtoEmpresaList() : config.getFormaPagamentoList();
			paymentMethods = Stream.of(paymentMethodsSimple)
					.map(s -> {
						RoutePriceValue rpv = new RoutePriceValue();
						rpv.setLabel(s);
						rpv.setType(s);

						RouteCarType routeCarType = request.getRouteCarType();
						// Without a route car type the methods carry no price, and
						// setPaymentViewPrice then leaves their price text untouched.
						if (routeCarType != null) {
							// Requires at least one price value for the request type, since the
							// first entry is read unconditionally.
							RoutePriceValue routePriceItem =
									routeCarType.getPrice().getValues(request.getRequestType()).get(0);
							rpv.setPrice(routePriceItem.getPrice());
							rpv.setPriceWithDiscount(routePriceItem.getPriceWithDiscount());
							rpv.setDiscount(routePriceItem.getDiscount());
						}

						return rpv;
					})
					.collect(Collectors.toList());
		}
	}

	/**
	 * Builds both sections from paymentMethods and restores the selection stored in the request. A
	 * method counts as in-app when PaymentService classes it as paypal or credit card, and only
	 * the first match of each kind is used.
	 */
	private void setup() {
		setupRoutePrices();

		Optional<RoutePriceValue> optPaypal = Stream.of(paymentMethods)
				.filter(PaymentService::isPaymentPaypal)
				.findFirst();
		Optional<RoutePriceValue> optCreditCard = Stream.of(paymentMethods)
				.filter(PaymentService::isPaymentCreditCard)
				.findFirst();

		// This flag only decides whether the in-app section is shown at all. Inside the section,
		// the card views depend on optCreditCard alone.
		boolean creditCardEnabled = optCreditCard.isPresent() && !config.getBandeirasCCred().isEmpty();

		// Collects the methods shown in-app so the in-taxi loop can skip them by type.
		List<RoutePriceValue> inAppPaymentMethods = new ArrayList<>();
		if (optPaypal.isPresent() || creditCardEnabled) {
			if (optPaypal.isPresent()) {
				inAppPaymentMethods.add(optPaypal.get());

				// The view's value is the method type string. save casts it back to String and
				// finds the method with it.
				paypalPaymentView.setValue(optPaypal.get().getType());
				setPaymentViewPrice(paypalPaymentView, optPaypal.get());

				// Pre-selects paypal when the request already pays with it.
				if (PaymentService.isPaymentPaypal(request.getPayment())) {
					paypalPaymentView.setSelected(true);
				}

				paypalPaymentView.setOnClickListener(v -> {
					// When config names a paypal user but no billing agreement is stored yet, the
					// click opens the setup activity instead of selecting. Selection then happens
					// in onActivityResult on success.
					if (!StringUtils.isNullOrEmpty(config.getPaypalUser()) && StringUtils.isNullOrEmpty(Preferences.paypal.getPaypalBillingAgreementId())) {
						startActivityForResult(new Intent(this, PaypalSetupActivity.class), REQUEST_CODE_SETUP_PAYPAL_PAYMENTS);
					} else {
						// Otherwise choosing paypal saves at once, which also closes the screen.
						paypalPaymentView.setSelected(true);
						alternatePaymentSelection(v);
						save();
					}
				});
			} else {
				paypalPaymentView.setVisibility(View.GONE);
			}

			if (optCreditCard.isPresent()) {
				inAppPaymentMethods.add(optCreditCard.get());

				RoutePriceValue value = optCreditCard.get();
				setPaymentViewPrice(creditCardPaymentView, value);
				// Card views are built from the stored cards, with the request's card
				// pre-selected.
				showCreditCards(new CreditCardRepository().list(), request.getCreditCard());

				creditCardPaymentView.setOnClickListener(v -> {
					// A click on the card header acts as a click on the first saved card and runs
					// that card's checks. With no saved cards it goes to the add-card flow.
					if (!creditCardPaymentViews.isEmpty()) {
						PaymentSelectableView firstCardView = creditCardPaymentViews.get(0);
						// Selected first because the card's own listener only clears the other
						// views. If a dialog is then cancelled, the card is deselected again.
						firstCardView.setSelected(true);
						firstCardView.getOnClickListener().onClick(firstCardView);
					} else {
						creditCardAdd(v);
					}
				});

				creditCardAddPaymentView.setOnClickListener(v -> creditCardAdd(v));
			} else {
				creditCardPaymentView.setVisibility(View.GONE);
				creditCardAddPaymentView.setVisibility(View.GONE);
			}
		} else {
			inAppPaymentLayout.setVisibility(View.GONE);
		}

		// The in-taxi section is needed only when some methods are not in-app. For example, 4
		// methods of which paypal and card are in-app give 4 > 2, so two in-taxi views are
		// generated.
		if (paymentMethods.size() > inAppPaymentMethods.size()) {
			for (RoutePriceValue value : paymentMethods) {
				// skip in-app payment methods:

				Optional<RoutePriceValue> optMatchedInAppPaymentMethod =
						Stream.of(inAppPaymentMethods).filter(paymentValue -> paymentValue.getType().equals(value.getType())).findFirst();
				if (optMatchedInAppPaymentMethod.isPresent()) {
					continue;
				}

				final PaymentSelectableView paymentView = new PaymentSelectableView(this);
				paymentView.init(this);

				paymentView.setValue(value.getType());
				paymentView.setTitle(value.getLabel());
				setPaymentViewPrice(paymentView, value);
				paymentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// Boleto and eticket views show a text field pre-filled from the request, and a
				// click only clears the other selections. They are saved later through OK or back,
				// where save checks the field. Every other method saves as soon as it is clicked.
				if (PaymentService.isPaymentBoleto(value, this)) {
					paymentView.setOnClickListener(v -> alternatePaymentSelection(v));
					paymentView.setShowInput(true);
					paymentView.setInputHint(getString(R.string.voucher_number, value.getLabel()));
					paymentView.setInputType(InputType.TYPE_CLASS_NUMBER);
					paymentView.setInputValue(request.getNumeroBoleto());
				} else if (PaymentService.isPaymentEticket(value)) {
					paymentView.setOnClickListener(v -> alternatePaymentSelection(v));
					paymentView.setShowInput(true);
					paymentView.setInputHint(getString(R.string.eticket_password));
					paymentView.setInputValue(request.getSenhaEticket());
				} else {
					paymentView.setOnClickListener(v -> {
						alternatePaymentSelection(v);
						save();
					});
				}

				inTaxiPaymentItemsLayout.addView(paymentView);

				// Restores the selection when the request's payment type matches this method.
				if (request.getPayment() != null && value.getType().equals(request.getPayment().getType())) {
					paymentView.setSelected(true);
				}

				inTaxiPaymentViews.add(paymentView);
			}
		} else {
			inTaxiPaymentLayout.setVisibility(View.GONE);
		}

		scrollToSelectedPayment();
	}

	/**
	 * Writes the currency symbol and price text into a view. It returns early when the request has
	 * no route car type, leaving the view's price as it was.
	 */
	private void setPaymentViewPrice(PaymentSelectableView paymentView, RoutePriceValue value) {
		if (request.getRouteCarType() == null) {
			return;
		}

		RouteDiscountConf discountConf = request.getRouteCarType().getPrice().getDiscountConfig();
		// A new CallTaxiFragment is used only to read its discountSwitchIsVisible and
		// discountSwitchIsActive fields. When the switch is visible but inactive, the full price
		// is shown.
		CallTaxiFragment callTaxiFragment = new CallTaxiFragment();

		boolean discountSwitchIsOn;

		if (callTaxiFragment.discountSwitchIsVisible && !callTaxiFragment.discountSwitchIsActive) {
			discountSwitchIsOn = false;
		} else {
			// Otherwise the discount applies when PaymentService.hasDiscount accepts the route's
			// discount config for this value.
			discountSwitchIsOn = PaymentService.hasDiscount(discountConf, value);
		}

		// Discount text needs the discount on and remote route calculation enabled. It is left out
		// when PaymentService reports that all methods have the same discount.
		boolean displayDiscountDescriptions = discountSwitchIsOn && new ConfigService().remoteRouteCalcEnabled(request.getRouteCarType())
			&& !PaymentService.discountsAreTheSame(paymentMethods);

		RidePrice price = PaymentService.toRidePrice(value);

		// price.get picks the discounted or full price by the flag. The hasDiscount argument is
		// true when the value has discount steps.
		String priceDescription = getPriceDescription(price.get(discountSwitchIsOn),
				displayDiscountDescriptions, discountSwitchIsOn, !value.getDiscountSteps().isEmpty(), value.getDiscount());

		paymentView.setPrice(Html.fromHtml(getResources().getString(R.string.RS) + priceDescription));
	}

	/**
	 * Returns the price with two decimals in the current locale, followed by a space and the
	 * optional discount text. For example, 12.5 with no description gives "12.50 " in an English
	 * locale or "12,50 " in a Brazilian one. A null price returns only the description.
	 */
	private String getPriceDescription(BigDecimal price, boolean displayDiscountDescriptions,
			boolean discountSwitchIsOn, boolean hasDiscount, String discountPercentage) {
        String discountDescription = "";
		if (displayDiscountDescriptions) {
            discountDescription = PaymentService.getDiscountDescription(discountSwitchIsOn,
                    hasDiscount, discountPercentage, request.getRouteCarType().getPrice().getDiscountConfig(), this);
        }
		return price != null ? String.format(LocaleUtil.getCurrent(this), "%.2f %s", price, discountDescription) : discountDescription;
	}

	/**
	 * Scrolls to the bottom coordinate of the first selected view. The scroll is posted so it runs
	 * after the pending layout pass has set that coordinate.
	 */
	private void scrollToSelectedPayment() {
		Optional<PaymentSelectableView> optPaymentView = Stream.of(getAllPaymentViews())
				.filter(PaymentSelectableView::isSelected).findFirst();

		if (optPaymentView.isPresent()) {
			sectionsScrollView.post(() -> {
				sectionsScrollView.scrollTo(0, optPaymentView.get().getBottom());
			});
		}
	}

	/**
	 * Picks the add flow from config in priority order. Listed card brands open the plain add-card
	 * screen, then a paypal plus profile opens its setup, then ipag token mode opens the add
	 * screen in token mode. With none of these, the other views are deselected and nothing is
	 * saved.
	 */
	private void creditCardAdd(View sourceView) {
		if (!config.getBandeirasCCred().isEmpty()) {
			startActivityForResult(new Intent(this, CreditCardAddScanActivity.class),
					REQUEST_CODE_ADD_CREDIT_CARD);
		} else if (!StringUtils.isNullOrEmpty(config.getPaypalPlusProfile())) {
			startActivityForResult(new Intent(this, PaypalPlusSetupActivity.class), REQUEST_CODE_SETUP_PAYPAL_PLUS);
		} else if (PaymentService.isCreditCardIpagTokenEnabled(config)) {
			Intent intent = new Intent(this, CreditCardAddScanActivity.class);
			intent.putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN);
			startActivityForResult(intent, REQUEST_CODE_SETUP_PAYPAL_IPAG);
		} else {
			alternatePaymentSelection(sourceView);
		}
	}

	/**
	 * Returns a new list in a fixed order: paypal, then cards, then in-taxi. save and the scroll
	 * both take the first selected view, so this order decides between several selected views. The
	 * paypal view is included even when hidden.
	 */
	private List<PaymentSelectableView> getAllPaymentViews() {
		List<PaymentSelectableView> paymentViews = new ArrayList<>();
		paymentViews.add(paypalPaymentView);
		paymentViews.addAll(creditCardPaymentViews);
		paymentViews.addAll(inTaxiPaymentViews);
		return paymentViews;
	}
	
	/**
	 * Enforces a single selection by clearing every other view. It does not select sourceView
	 * itself, so callers that need it selected call setSelected first.
	 */
	private void alternatePaymentSelection(View sourceView) {
		for (PaymentSelectableView paymentView : getAllPaymentViews()) {
			if (paymentView != sourceView) {
				paymentView.setSelected(false);
			}
		}
	}
	
	/**
	 * Rebuilds the card list from scratch so it can run again after a card is added. Clearing
	 * creditCardPaymentViews keeps the selection list in step with the layout.
	 */
	private void showCreditCards(List<CreditCardValues> creditCards,
			final CreditCardValues requestCreditCard) {
		creditCardsLayout.removeAllViews();
		creditCardPaymentViews.clear();

		PaymentSelectableView requestCardView = null;
		
		for (final CreditCardValues creditCard : creditCards) {
			PaymentSelectableView view = new PaymentSelectableView(this);
			view.init(this);
			// The view holds the CreditCardValues object itself as its value, which is how save
			// tells cards apart from method strings.
			view.setValue(creditCard);
			view.setTitle(creditCard.getAlias());
			view.setOnClickListener(v -> {
				// In ipag token mode, a card without a token must be registered again in the add
				// screen before use. A confirmation dialog leads there after a 200 ms delay.
				if (PaymentService.isCreditCardIpagTokenEnabled(config)) {
					if (StringUtils.isNullOrEmpty(creditCard.getIpagToken())) {
						UiUtils.runOnUiThreadWithDelay(this, () -> {
							new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.attention)
									.setMessage(R.string.card_register_confirmation)
									.setPositiveButton(R.string.ok, (dialog, which) -> {
										Intent intent = new Intent(this, CreditCardAddScanActivity.class);
										intent.putExtra(CreditCardAddScanActivity.EXTRA_MODE, CreditCardAddScanActivity.MODE_IPAG_CARD_TOKEN);
										intent.putExtra(CreditCardAddScanActivity.EXTRA_CREDIT_CARD, creditCard);
										startActivityForResult(intent, REQUEST_CODE_CREDIT_CARD_REREGISTER_IPAG);
									})
									.setNegativeButton(R.string.cancel, null)
									.show();
						}, 200);
					} else {
						creditCardOnSelect(v);
					}
				} else {
					// Without token mode, a card is selected and saved at once only if its holder
					// CPF is valid. A card with an invalid CPF gets the CPF dialog, a card with
					// only a passport gets the CVV dialog, and a card with neither does nothing.
					if (!StringUtils.isNullOrEmpty(creditCard.getHolderCpf()) && BrazilUtils.isCPF(creditCard.getHolderCpf())) {
						creditCardOnSelect(v);
					} else {
						UiUtils.runOnUiThreadWithDelay(this, () -> {
							if (StringUtils.isNotNullOrEmpty(creditCard.getHolderCpf())) {
								creditCardShowCPFDialog(creditCard, v);
							} else if (StringUtils.isNotNullOrEmpty(creditCard.getHolderPassport())) {
								creditCardShowCvvDialog(creditCard, v);
							}
						}, 200);
					}
				}
			});
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			creditCardsLayout.addView(view);

			// equals decides which stored card matches the request's card. After the loop, the
			// matched view becomes the only selection.
			if (requestCreditCard != null && requestCreditCard.equals(creditCard)) {
				view.setSelected(true);
				requestCardView = view;
			}
			
			creditCardPaymentViews.add(view);
		}
		
		if (requestCardView != null) {
			alternatePaymentSelection(requestCardView);
		}
	}
	
	/**
	 * Asks for the holder CPF with a ###.###.###-## mask. OK keeps the dialog open with an error
	 * until BrazilUtils.isCPF accepts the text, then stores the CPF on the card, saves the card
	 * and selects it. Cancel deselects the card view.
	 */
	private void creditCardShowCPFDialog(final CreditCardValues creditCard, final View sourceView) {
		View layout = getLayoutInflater().inflate(R.layout.card_cpf_dialog, null);
		final TextInputLayout cpfTextInputLayout = layout.findViewById(R.id.cpfTextInputLayout);
		final EditText text = layout.findViewById(R.id.cpfEditText);
		final MaskEditTextChangedListener cpfMask = new MaskEditTextChangedListener("###.###.###-##", text);
		// Clears the previous error on every edit and passes the change on to the mask.
		text.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				cpfTextInputLayout.setError(null);
				cpfMask.onTextChanged(s, start, before, count);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.credit_card) + " " + creditCard.getAlias()).setView(layout).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, (dialog1, which) -> sourceView.setSelected(false)).create();
		// The OK listener is attached in onShow, replacing the builder's default, so an invalid
		// entry does not dismiss the dialog.
		dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String cpf = text.getText().toString();
            if (BrazilUtils.isCPF(cpf)) {
                creditCard.setHolderCpf(cpf);

                new CreditCardRepository().save(creditCard);

                dialog.dismiss();

                // Selection runs 100 ms after the dialog closes. creditCardOnSelect saves, which
                // finishes the activity.
                UiUtils.runOnUiThreadWithDelay(this, () -> creditCardOnSelect(sourceView), 100);
            } else {
                cpfTextInputLayout.setError(getString(R.string.invalid_cpf));
            }
        }));
		dialog.show();
	}

	/**
	 * Same dialog pattern for a passport number, but with no validation: any text, including
	 * empty, is stored and the card is selected.
	 */
	private void creditCardShowPassportDialog(final CreditCardValues creditCard, final View sourceView) {
		View layout = getLayoutInflater().inflate(R.layout.card_passport_dialog, null);
		final TextInputLayout passportTextInputLayout = layout.findViewById(R.id.passportTextInputLayout);
		final EditText text = layout.findViewById(R.id.passportEditText);

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.credit_card) + " " + creditCard.getAlias())
				.setView(layout)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, (dialog1, which) -> sourceView.setSelected(false))
				.create();
		dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String passport = text.getText().toString();

			creditCard.setHolderPassport(passport);
			new CreditCardRepository().save(creditCard);
			dialog.dismiss();

			UiUtils.runOnUiThreadWithDelay(this, () -> creditCardOnSelect(sourceView), 100);
		}));
		dialog.show();
	}

	/**
	 * Asks for the security code and accepts only 3 or 4 characters. For example, "12" or "12345"
	 * shows an error and keeps the dialog open. An accepted code is set on the card and saved in
	 * the repository before selection.
	 */
	private void creditCardShowCvvDialog(final CreditCardValues creditCard, final View sourceView) {
		View layout = getLayoutInflater().inflate(R.layout.card_cvv_dialog, null);
		final EditText text = layout.findViewById(R.id.cvvEditText);

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.credit_card) + " " + creditCard.getAlias())
				.setView(layout)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, (dialog1, which) -> sourceView.setSelected(false))
				.create();
		dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			String cvv = text.getText().toString();

			if (cvv.length() < 3 || cvv.length() > 4) {
				text.setError(getString(R.string.ccard_cvv_invalid));
				return;
			}

			creditCard.setSecurityCode(cvv);
			new CreditCardRepository().save(creditCard);
			dialog.dismiss();

			UiUtils.runOnUiThreadWithDelay(this, () -> creditCardOnSelect(sourceView), 100);
		}));
		dialog.show();
	}

	/**
	 * Makes the card the only selection and saves, which ends the activity.
	 */
	private void creditCardOnSelect(View sourceView) {
		alternatePaymentSelection(sourceView);
		save();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Added cards come back in the "extraOutCreditCard" extra. The list is reloaded from the
		// repository with that card selected but not saved, so the screen stays open until the
		// user saves.
		if (requestCode == REQUEST_CODE_ADD_CREDIT_CARD || requestCode == REQUEST_CODE_SETUP_PAYPAL_IPAG) {
			if (resultCode == Activity.RESULT_OK) {
				CreditCardValues creditCard = (CreditCardValues) data
						.getSerializableExtra("extraOutCreditCard");

				if (creditCard != null) {
					showCreditCards(new CreditCardRepository().list(), creditCard);
				}
			}
		} else if (requestCode == REQUEST_CODE_CREDIT_CARD_REREGISTER_IPAG) {
			if (resultCode == Activity.RESULT_OK) {
				CreditCardValues creditCard = (CreditCardValues) data
						.getSerializableExtra("extraOutCreditCard");

				if (creditCard != null) {
					showCreditCards(new CreditCardRepository().list(), creditCard);
				}
			}
		} else if (requestCode == REQUEST_CODE_SETUP_PAYPAL_PAYMENTS) {
			// A successful paypal setup selects the paypal view without saving.
			if (resultCode == Activity.RESULT_OK) {
				paypalPaymentView.setSelected(true);
				alternatePaymentSelection(paypalPaymentView);
				Bundle extras = data.getExtras();

				if (extras.containsKey("EXTRA_OUT_PAYPAL_USER_CPF")) {
					// Only the first three characters remain after leading zeros are dropped. For
					// example, "00123456789" becomes "123456789" and shows "123", while a string
					// shorter than three characters is shown whole.
					String cpfDigits = StringUtils.removeLeadingZeroes(extras.getString(
							"EXTRA_OUT_PAYPAL_USER_CPF"));
					String cpfObfuscated = cpfDigits.substring(0, cpfDigits.length() < 3 ? cpfDigits.length() : 3);
					new AlertDialog.Builder(this)
							.setTitle(R.string.attention)
							.setMessage(getString(R.string.paypal_setup_success_cpf, cpfObfuscated))
							.setPositiveButton(android.R.string.ok, null)
							.show();
				} else {
					Toast.makeText(this, R.string.paypal_setup_success, Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Runs for every result, including cancelled ones, to bring the current selection back
		// into view.
		scrollToSelectedPayment();
	}
	
	/**
	 * single() requires exactly one method with this type, so a missing or duplicated type makes
	 * the lookup fail.
	 */
	private RoutePriceValue findPayment(String paymentType) {
		return Stream.of(paymentMethods).filter(item -> item.getType().equals(paymentType)).single();
	}
	
	/**
	 * Copies the first selected view into the request and returns it. With nothing selected, the
	 * request goes back unchanged. Each branch also clears the fields of the other kinds, so
	 * switching away from paypal or a card leaves no old data behind.
	 */
	private void save() {
		Optional<PaymentSelectableView> optSelectedPaymentView = Stream.of(getAllPaymentViews())
				.filter(PaymentSelectableView::isSelected).findFirst();

		if (optSelectedPaymentView.isPresent()) {
			PaymentSelectableView selectedPaymentView = optSelectedPaymentView.get();

			boolean paymentIsPaypal;
			boolean paymentIsCreditCard;

			if (selectedPaymentView == paypalPaymentView) {
				paymentIsPaypal = true;

				String paypalValue = (String) selectedPaymentView.getValue();
				request.setPayment(findPayment(paypalValue));

				// Paypal details come from preferences. When config names a paypal user, the
				// billing agreement and CPF are used; otherwise, when an ipag auth is set, the
				// customer id, CPF and device data are used.
				if (!StringUtils.isNullOrEmpty(config.getPaypalUser())) {
					request.setPaypalBillingAgreementId(Preferences.paypal.getPaypalBillingAgreementId());
					request.setPaypalUserCpf(Preferences.paypal.getPaypalUserCpf());
				} else if (!StringUtils.isNullOrEmpty(config.getIpagAuth())) {
					PaypalIpagUserData paypalIpagUserData = Preferences.paypal.getPaypalIpagUserData();
					request.setPaypalCustomerId(paypalIpagUserData.getCustomerId());
					request.setPaypalUserCpf(paypalIpagUserData.getCpf());
					request.setPaypalDeviceData(Preferences.paypal.getPaypalDeviceData());
				}
			} else {
				paymentIsPaypal = false;

				request.setPaypalBillingAgreementId(null);
				request.setPaypalCustomerId(null);
				request.setPaypalUserCpf(null);
				request.setPaypalDeviceData(null);
			}

			if (selectedPaymentView.getValue() instanceof CreditCardValues) {
				paymentIsCreditCard = true;

				// The card's method is the first credit-card method in paymentMethods. Card
				// selection is reachable only when setup found such a method, so get has a value.
				String creditCardValue = Stream.of(paymentMethods)
						.filter(PaymentService::isPaymentCreditCard)
						.map(item -> item.getType())
						.findFirst()
						.get();
				request.setPayment(findPayment(creditCardValue));

				CreditCardValues creditCard = (CreditCardValues) selectedPaymentView.getValue();
				request.setCreditCardOption(creditCard.getAlias());

				// The full card object goes into the request only when config lists card brands.
				// The alias is always set.
				if (!config.getBandeirasCCred().isEmpty()) {
					request.setCreditCard(creditCard);
				}
			} else {
				paymentIsCreditCard = false;

				request.setCreditCard(null);
				request.setCreditCardOption(null);
			}

			if (!paymentIsPaypal && !paymentIsCreditCard) {
				// Any other view holds a method type string.
				String paymentType = (String) selectedPaymentView.getValue();
				request.setPayment(findPayment(paymentType));

				// An empty required field stops here with an alert and leaves the activity open.
				// The payment type has already been set on the request at this point.
				if (selectedPaymentView.isShowInput() && StringUtils.isNullOrEmpty(selectedPaymentView.getInputValue())) {
					new AlertDialog.Builder(this)
							.setCancelable(false)
							.setTitle(R.string.attention)
							.setMessage(getString(R.string.payment_view_field_required, selectedPaymentView.getInputHint()))
							.setPositiveButton(R.string.ok, null)
							.show();
					return;
				}

				// The field's text goes to the boleto or eticket slot matching the method, and the
				// other slot is cleared.
				if (PaymentService.isPaymentBoleto(paymentType, this)) {
					request.setNumeroBoleto(selectedPaymentView.getInputValue());
				} else {
					request.setNumeroBoleto(null);
				}

				if (PaymentService.isPaymentEticket(paymentType)) {
					request.setSenhaEticket(selectedPaymentView.getInputValue());
				} else {
					request.setSenhaEticket(null);
				}
			}
		}
		
		// Reached unless the input check returned early. The caller receives RESULT_OK with the
		// request even when nothing was selected.
		Intent intent = new Intent();
		intent.putExtra(EXTRA_CALL_TAXI_REQUEST, request);
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	/**
	 * Back and home save like OK, so leaving the screen keeps the current selection instead of
	 * cancelling.
	 */
	private void goBack() {
		save();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the OK action that onOptionsItemSelected routes to save.
		getMenuInflater().inflate(R.menu.call_taxi_payment_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            goBack();
            return true;
        }
        if (itemId == R.id.ok_action) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

}
