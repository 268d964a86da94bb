/*
 * Shows the live state of one ride request and lets the passenger act on it: cancel, rate, change
 * the destination, message or call the driver or cooperative, and share the route. A Handler loop
 * (UpdateCallStatusRunnable) calls getTaxiStatus every 7 seconds. Each reply replaces
 * taxiStatusResponse, refreshes the labels, the driver picture and the map through
 * CallStatusMapManager, and picks the visible panel from the ride status string. Several actions
 * that open a dialog or another screen first stop the loop through isUpdateStopped and restart it
 * when the user finishes, so no refresh runs underneath them. The account and the config are read
 * from preferences, and the status, cancel and rating requests carry version "201" plus the
 * account's company, re and mobile fields.
 */
package br.com.renrabex.taxifonecliente.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import br.com.adavlissoftware.commons.utils.AppUtils;
import br.com.adavlissoftware.commons.utils.PreferencesUtils;
import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.activity.AddressSearchActivity;
import br.com.renrabex.taxifonecliente.activity.LoginActivity;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.DriverPictureResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingRequest;
import br.com.renrabex.taxifonecliente.remote.model.RatingResponse;
import br.com.renrabex.taxifonecliente.remote.model.RideRouteUrlResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiCancelResponse;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusRequest;
import br.com.renrabex.taxifonecliente.remote.model.TaxiStatusResponse;
import br.com.renrabex.taxifonecliente.remote.service.OriginalServiceResultHandler;
import br.com.renrabex.taxifonecliente.remote.util.LogUtil;
import br.com.renrabex.taxifonecliente.remote.util.ValueWrapper;
import br.com.renrabex.taxifonecliente.service.AddressService;
import br.com.renrabex.taxifonecliente.service.ConfigTracker;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.CurrencyUtil;
import br.com.renrabex.taxifonecliente.util.DoubleUtil;
import br.com.renrabex.taxifonecliente.util.LocaleUtil;
import br.com.renrabex.taxifonecliente.util.ProgressDialogAsyncTask;
import br.com.renrabex.taxifonecliente.util.StringUtils;
import br.com.renrabex.taxifonecliente.util.UiUtils;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * UI state comes from the latest taxiStatusResponse, which stays null until the first successful
 * status reply, so most show helpers check for null before reading it. Polling state lives in
 * isUpdateStopped and updateCallStatusRunnable, and every post goes through the single handler
 * field.
 */
public class CallStatusFragment extends Fragment {

	public static String TAG = "CALL_STATUS_FRAGMENT";

    /**
     * Request code passed to requestPermissions by callPhone and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CALL_PHONE = 0;
	/**
	 * Request code for the address search started by selectDestination and checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_SEARCH_DESTINATION = 0;

	private LoginRequest loginRequest;
	private ConfigResponse config;
	/**
	 * Set while the rating dialog is open so that repeated showRating calls or button taps do not
	 * stack dialogs. The dialog is not cancelable, so only its OK button resets this flag.
	 */
	private boolean isShowingRatingDialog;
	/**
	 * The driver-picture fetch currently running, or null. showDriverPicture checks its status to
	 * avoid starting a second fetch for the same prefix.
	 */
	private AsyncTask updateDriverPictureAsyncTask;
	/**
	 * True once the picture service answered with success, even when the image it returned was
	 * empty.
	 */
	private boolean driverPictureGotten;
	private MediaPlayer mediaPlayer;
	/**
	 * Prefix used for the last picture fetch; a reply with a different prefix forces a new fetch.
	 */
	private String lastPrefix;
	private boolean isFirstUpdate = true;

	private boolean showValores;
	private boolean showValoresDescontos;
  	/**
  	 * Created once per fragment instance in onCreateView and reused if the view is created again.
  	 */
  	private CallStatusMapManager mapManager;
  	private UpdateCallStatusRunnable updateCallStatusRunnable;
	/**
	 * Checked by the runnable, by getTaxiStatus and by both of its callbacks, so a stop also drops
	 * a reply that was already in flight.
	 */
	private boolean isUpdateStopped;

  	/**
  	 * Latest status reply; null until the first successful poll.
  	 */
  	private TaxiStatusResponse taxiStatusResponse;

	private LinearLayout codeLayout;
	private TextView codeTextView;

	private TextView modelTextView;
	private LinearLayout cooperLayout;
	private TextView textCooper;

	private LinearLayout destinationLayout;
	private EditText destinationEditText;

	private ImageView driverPictureImageView;
  	private LinearLayout findingTaxiProgressLayout;
	private ProgressBar findingTaxiProgressBar;
	private TextView findingTaxiProgressTextView;
	private Handler handler;

	private TextView statusLabelTextView;
	private ImageButton callDriverButton;
	private Button buttonCancel;
	private Button ratingButton;
	private Button inlineRatingButton;
	private Button multipleRatingButton;
	private Button closeButton;
	private Button alreadyEmbarkedButton;
	private TextView textObs;
	private LinearLayout prefixLayout;
	private TextView prefixTextView;
	private ProgressBar progressBar;

	private EditText textComment;
	private RatingBar ratingBar;
	private LinearLayout layoutRating, layoutCancel;
	/**
	 * The "lat,lng" strings seen on the last INICIADA reply, compared by latLngStrHasChanged on
	 * the next one.
	 */
	private String lastTaxiLatLngStr;
	private String lastDestinationLatLngStr;
	/**
	 * Message for the driver, sent as msgDriver with every status request built after it is set.
	 * It stays set until another menu choice replaces it.
	 */
	private String driverMessage;
	
    /**
     * Moves the finding-taxi bar one step per second and wraps to 0 after the maximum. With the
     * max of 60 set in showFindingTaxiProgressBar, a full sweep from 0 through 60 and back to 0
     * takes 61 ticks.
     */
    private Runnable findingTaxiProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			int count = findingTaxiProgressBar.getProgress();
			if (count < findingTaxiProgressBar.getMax()) {
				count++;
			} else {
				count = 0;
			}
			findingTaxiProgressBar.setProgress(count);
			
			// Reposts itself, so the loop runs until hideFindingTaxiProgressBar removes it from
			// the handler.
			handler.postDelayed(this, 1000);
		}
	};
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_status_fragment, container, false);
        
        // Read before the map manager is built, because the map type comes from this config.
        config = PreferencesUtils.getObject("config", ConfigResponse.class);

	      if (mapManager == null) {
	        // mapTypeStatus overrides mapType for this screen unless it is null or empty.
	        String mapType = StringUtils.isNullOrEmpty(config.getMapTypeStatus()) ? config.getMapType() : config.getMapTypeStatus();
	        mapManager = CallStatusMapManager.create(this, mapType);
	      }
	      // Forwarded every time the view is created, including when mapManager was kept from an
	      // earlier view.
	      mapManager.onCreateView();
        
        return view;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This account supplies company, re and mobile for the rating, cancel and
		// destination-change requests.
		loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);

		driverPictureImageView = (ImageView) getView().findViewById(R.id.driverPictureImageView);
        driverPictureImageView.setVisibility(View.GONE);
        
		textObs = (TextView) getView().findViewById(R.id.text_obs);
		textObs.setText("");
		textObs.setVisibility(View.GONE);
		
		prefixLayout = (LinearLayout) getView().findViewById(R.id.prefixLayout);
		prefixTextView = (TextView) getView().findViewById(R.id.prefixTextView);
		
		codeLayout = (LinearLayout) getView().findViewById(R.id.codeLayout);
		codeTextView = (TextView) getView().findViewById(R.id.codeTextView);
		codeLayout.setVisibility(View.GONE);

		modelTextView = (TextView) getView().findViewById(R.id.modelTextView);

        cooperLayout = (LinearLayout) getView().findViewById(R.id.cooperLayout);
		textCooper = (TextView) getView().findViewById(R.id.cooperTextView);
		
		destinationLayout = (LinearLayout) getView().findViewById(R.id.destinationPlaceLayout);
		destinationEditText = (EditText) getView().findViewById(R.id.destinationEditText);
		destinationEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectDestination();
			}
		});
		// Without a key listener the field cannot be typed into, so taps on it only open the
		// address search.
		destinationEditText.setKeyListener(null);
		getView().findViewById(R.id.searchDestinationImageButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectDestination();
			}
		});
		
		progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

		findingTaxiProgressLayout = (LinearLayout) getView().findViewById(R.id.findingTaxiProgressLayout);
        findingTaxiProgressLayout.setVisibility(View.GONE);
		findingTaxiProgressBar = (ProgressBar) getView().findViewById(R.id.findingTaxiProgressBar);
		findingTaxiProgressTextView = (TextView) getView().findViewById(R.id.findingTaxiProgressTextView); 
		
        layoutCancel = (LinearLayout) getView().findViewById(R.id.layout_cancel);
        layoutCancel.setVisibility(View.GONE);

		statusLabelTextView = (TextView) getView().findViewById(R.id.statusLabelTextView);
        statusLabelTextView.setVisibility(View.GONE);
        
        buttonCancel = (Button) getView().findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelCall();
			}
		});
		
        callDriverButton = (ImageButton) getView().findViewById(R.id.callDriverButton);
        callDriverButton.setVisibility(View.GONE);
        
        alreadyEmbarkedButton = (Button) getView().findViewById(R.id.alreadyEmbarkedButton);
        alreadyEmbarkedButton.setVisibility(View.GONE);
        alreadyEmbarkedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Confirming the dialog jumps straight to the rating flow, which also stops
				// polling.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
				builder.setTitle(R.string.message);
				builder.setMessage(getResources().getString(R.string.has_embarked));
				builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showRating();
					}      
				});
				builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

        ratingButton = (Button) getView().findViewById(R.id.ratingButton);
        ratingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty item list becomes one unnamed item with isMultipleRating false, so the
				// rating sent is the bare score, such as "4".
				if (config.getRatingItensList().isEmpty()) {
					showMultipleRatingDialog(Arrays.asList(""), false);
				} else {
					showMultipleRatingDialog(config.getRatingItensList(), true);
				}
			}
		});
        ratingButton.setVisibility(View.GONE);

        layoutRating = (LinearLayout) getView().findViewById(R.id.layout_raiting);
        layoutRating.setVisibility(View.GONE);

        inlineRatingButton = (Button) getView().findViewById(R.id.inlineRatingButton);
        inlineRatingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtils.hideKeyboard(getActivity());
				ratingCall();
			}
		});

        textComment = getView().findViewById(R.id.textComment);
        ratingBar = getView().findViewById(R.id.ratingBar);

		multipleRatingButton = (Button) getView().findViewById(R.id.multipleRatingButton);
		multipleRatingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always opens the named-items dialog, even when the config list is empty.
				showMultipleRatingDialog(config.getRatingItensList(), true);
			}
		});
		multipleRatingButton.setVisibility(View.GONE);
        
        closeButton = (Button) getView().findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToHome();
			}
		});
        closeButton.setVisibility(View.GONE);
        
        // Must exist before startUpdatingCallStatus posts to it, and before onStart posts the
        // progress runnable.
        handler = new Handler();

        // Polls at once; the first reply fills taxiStatusResponse.
        startUpdatingCallStatus();

        // No status has arrived yet at this point, so the title falls back to the default request
        // text and the model view is hidden.
        showTitle();
        showModel();
	}
    
    @Override
	public void onPause() {
    	super.onPause();
    	// Frees the player created by playSound. Nulling the field lets playSound and later pauses
    	// skip a second release.
    	if (mediaPlayer != null) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    	}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Polling was stopped before the search started, so both branches must lead back to
		// startUpdatingCallStatus: directly on cancel, or through the confirm dialog on success.
		if (requestCode == REQUEST_CODE_SEARCH_DESTINATION) {
			if (resultCode == Activity.RESULT_OK) {
				final Address destination = data.getParcelableExtra(AddressSearchActivity.EXTRA_OUT_ADDRESS);
				getActivity().runOnUiThread(() -> {
					confirmChangeDestination(destination);
				});
			} else {
				startUpdatingCallStatus();
			}
		}
	}

	private void showRating() {
		// Polling stays stopped from here on; the rating flow ends with goToHome when the server
		// accepts the rating.
		stopUpdatingCallStatus();
		layoutCancel.setVisibility(View.GONE);
		if (config.getRatingItensList().isEmpty()) {
			// Both branches show multipleRatingButton, so the user can reopen the rating dialog.
			multipleRatingButton.setVisibility(View.VISIBLE);
			showMultipleRatingDialog(Arrays.asList(""), false);
		} else {
			multipleRatingButton.setVisibility(View.VISIBLE);
			showMultipleRatingDialog(config.getRatingItensList(), true);
		}
	}

	private void showFindingTaxiProgressBar() {
        findingTaxiProgressLayout.setVisibility(View.VISIBLE);
        // A max of 60 with a one-second step gives a sweep of about one minute.
        findingTaxiProgressBar.setMax(60);
        findingTaxiProgressBar.setProgress(0);
        updateFindingTaxiProgressTextView();
        handler.postDelayed(findingTaxiProgressRunnable , 1000);
    }
    
    private void updateFindingTaxiProgressTextView() {
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
    	// The text is the update_at string, then the current time such as 14:05:09, then the
    	// please_wait string.
    	findingTaxiProgressTextView.setText(getString(R.string.update_at) + sdf.format(new Date()) + "" + getString(R.string.please_wait));
    }
    
    private void hideFindingTaxiProgressBar() {
    	findingTaxiProgressLayout.setVisibility(View.GONE);
        // removeCallbacks stops the self-reposting runnable; calling it again when nothing is
        // pending has no effect.
        handler.removeCallbacks(findingTaxiProgressRunnable);
    }

	/**
	 * Maps a whole star count to its label. Both 0 and any value outside 1 to 5 give an empty
	 * string.
	 */
	private String returnRatingText(int position) {
		String text = "";

		switch (position) {
		case 0: text = ""; break;
		case 1: text = getString(R.string.terrible); break;
		case 2: text = getString(R.string.bad); break;
		case 3: text = getString(R.string.regular); break;
		case 4: text = getString(R.string.good); break;
		case 5: text = getString(R.string.great); break;
		}

		return text;
	}

	private void showMultipleRatingDialog(final List<String> ratingItens, final boolean isMultipleRating) {
		// Ignores the call while a rating dialog is already open.
		if (isShowingRatingDialog) return;
		isShowingRatingDialog = true;
		final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		final LinearLayout multipleRatingDialogView = (LinearLayout) layoutInflater.inflate(R.layout.multiple_rating_dialog, null);
		final TextView titleTextView = multipleRatingDialogView.findViewById(R.id.titleTextView);

		final LinearLayout ratingLayout = multipleRatingDialogView.findViewById(R.id.ratingLayout);
		final LinearLayout ratingItensLinearLayout = multipleRatingDialogView.findViewById(R.id.ratingItensLinearLayout);

		final LinearLayout priceDescriptionLayout = multipleRatingDialogView.findViewById(R.id.priceDescriptionLayout);
		final LinearLayout ridePriceLayout = multipleRatingDialogView.findViewById(R.id.ridePriceLayout);
		final TextView ridePriceTextView = multipleRatingDialogView.findViewById(R.id.ridePriceTextView);
		final LinearLayout rideDiscountLayout = multipleRatingDialogView.findViewById(R.id.rideDiscountLayout);
		final TextView rideDiscountTextView = multipleRatingDialogView.findViewById(R.id.rideDiscountTextView);
		final LinearLayout discount2Layout = multipleRatingDialogView.findViewById(R.id.discount2Layout);
		final TextView discount2LabelTextView = multipleRatingDialogView.findViewById(R.id.discount2LabelTextView);
		final TextView discount2TextView = multipleRatingDialogView.findViewById(R.id.discount2TextView);
		final LinearLayout rideTotalLayout = multipleRatingDialogView.findViewById(R.id.rideTotalLayout);
		final TextView rideTotalTextView = multipleRatingDialogView.findViewById(R.id.rideTotalTextView);

		final CheckBox skipRatingCheckBox = multipleRatingDialogView.findViewById(R.id.skipRatingCheckBox);

		final CheckBox contestCheckBox = multipleRatingDialogView.findViewById(R.id.contestCheckBox);
		final TextView contestTextView = multipleRatingDialogView.findViewById(R.id.contestTextView);

		final EditText commentsEditText = multipleRatingDialogView.findViewById(R.id.commentsEditText);

		// The contest option is hidden unless the config enables it.
		if (!this.config.isShowRatingContest()) {
			contestCheckBox.setVisibility(View.GONE);
			contestTextView.setVisibility(View.GONE);
		}

		if (!this.taxiStatusResponse.getRideStatus().equalsIgnoreCase("AVALIAR")) {
			priceDescriptionLayout.setVisibility(View.GONE);
		} else {
			final Locale locale = LocaleUtil.getCurrent(requireContext());

			final Double priceTotal =  DoubleUtil.toDouble(taxiStatusResponse.getPriceGross(), null);
			if (priceTotal == null) {
				ridePriceLayout.setVisibility(View.GONE);
			} else {
				ridePriceTextView.setText(CurrencyUtil.format(priceTotal, locale));
			}

			final Double discountTotal =  DoubleUtil.toDouble(taxiStatusResponse.getPriceDiscount(), null);
			if (discountTotal == null) {
				rideDiscountLayout.setVisibility(View.GONE);
			} else {
				rideDiscountTextView.setText(CurrencyUtil.format(discountTotal, locale));
			}

			final Double discount2Total =  DoubleUtil.toDouble(taxiStatusResponse.getDiscount2(), null);
			if (discount2Total == null) {
				discount2Layout.setVisibility(View.GONE);
			} else {
				// The config label replaces the layout's default text only when the label is not
				// empty.
				final String discount2Label = config.getDiscount2Label();
				if (StringUtils.isNotNullOrEmpty(discount2Label)) {
					discount2LabelTextView.setText(discount2Label);
				}
				discount2TextView.setText(CurrencyUtil.format(discount2Total, locale));
			}

			final Double total =  DoubleUtil.toDouble(taxiStatusResponse.getPriceTotal(), null);
			if (total == null) {
				rideTotalLayout.setVisibility(View.GONE);
			} else {
				rideTotalTextView.setText(CurrencyUtil.format(total, locale));
			}
		}

		// LinkedHashMap keeps insertion order, so entry i lines up with ratingItens item i when
		// the OK handler walks both.
		final Map<String, Integer> ratingMap = new LinkedHashMap<>();
		for (final String ratingItem : ratingItens) {
			final View ratingLayoutView = layoutInflater.inflate(R.layout.multiple_rating_item, null);
			ratingItensLinearLayout.addView(ratingLayoutView);

			final TextView ratingTitleTextView = (TextView) ratingLayoutView.findViewById(R.id.titleTextView);
			ratingTitleTextView.setText(ratingItem);
			final RatingBar ratingBar = (RatingBar) ratingLayoutView.findViewById(R.id.ratingBar);

			final TextView ratingTextView = (TextView) ratingLayoutView.findViewById(R.id.ratingTextView);
			// Only whole stars are stored: a rating of 3.5 is kept as 3 and labelled with
			// returnRatingText(3).
			ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> {
				final int ratingInt = (int) rating;
				ratingTextView.setText(returnRatingText(ratingInt));
				ratingMap.put(ratingItem, ratingInt);
			});
			ratingTextView.setText("");

			final String companyCode = getContext().getResources().getString(R.string.company_code);
			// When the company_code resource equals this value, each bar starts at 5 stars and
			// counts as rated, and setRating fires the listener above, which sets the label as
			// well. Otherwise every item starts at 0, which the OK handler treats as not selected.
			if (companyCode.equals("0214")) {
				ratingBar.setRating(5);
				ratingMap.put(ratingItem, 5);
			} else {
				ratingMap.put(ratingItem, 0);
			}
		}

		// Checking contest swaps the title and replaces the star section with the contest text;
		// unchecking it restores both.
		contestCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			titleTextView.setText(isChecked ? R.string.contest : R.string.rate);
			ratingLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			contestTextView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});
		// Set after the listener is wired, so the dialog always opens in rating mode.
		titleTextView.setText(R.string.rate);
		contestTextView.setVisibility(View.GONE);

		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setView(multipleRatingDialogView)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// Reset first, because the positive button closes the dialog on every branch
					// below, including the early return.
					isShowingRatingDialog = false;
					RatingRequest ratingRequest = new RatingRequest();
					ratingRequest.setVersion("201");
					ratingRequest.setCompanyId(loginRequest.getCompanyid());
					ratingRequest.setRe(loginRequest.getRe());
					ratingRequest.setMobile(loginRequest.getMobile());
					ratingRequest.setObs(commentsEditText.getText().toString());
					ratingRequest.setCode(taxiStatusResponse.getCode());

					// A contest is sent only with a non-empty comment. It carries the contest flag
					// and the comment but no rating string; without a comment only a toast is
					// shown and nothing is sent.
					if (this.config.isShowRatingContest() && contestCheckBox.isChecked()) {
						if (StringUtils.isNullOrEmpty(commentsEditText.getText().toString())) {
							Toast.makeText(getActivity(), "No caso de contestação, o campo \"Comentários\" é obrigatório.", Toast.LENGTH_SHORT).show();
						} else {
							ratingRequest.setContest(contestCheckBox.isChecked());
							doRating(ratingRequest);
						}
					} else {
						StringBuilder ratingTextBuilder = new StringBuilder();
						// An array lets the loop below index the entries by position alongside
						// ratingItens.
						Map.Entry<String, Integer>[] entries = ratingMap.entrySet().toArray(new Map.Entry[0]);
						boolean allNotSelected = true;
						// Example: items "A" and "B" rated 4 and 0 in multiple mode give "A:4|B:0"
						// with allNotSelected false. In single mode, one item rated 3 gives "3".
						for (int i = 0; i < ratingItens.size(); i++) {
							final Map.Entry<String, Integer> entry = entries[i];
							if (isMultipleRating) {
								ratingTextBuilder.append(entry.getKey() + ":" + entry.getValue());
								if (i != ratingItens.size() - 1)
									ratingTextBuilder.append("|");
							} else {
								ratingTextBuilder.append(entry.getValue());
							}

							if (entry.getValue() != 0)
								allNotSelected = false;
						}

						// All zeros are refused unless the skip box is checked. With the box
						// checked, the zeros are still sent but marked wontRateNow.
						if (!skipRatingCheckBox.isChecked() && allNotSelected) {
							Toast.makeText(getActivity(), R.string.rate_an_item_or_check_the_do_not_rate_now_option, Toast.LENGTH_SHORT).show();
							return;
						} else if (skipRatingCheckBox.isChecked()) {
							ratingRequest.setWontRateNow(true);
						}

						ratingRequest.setRating(ratingTextBuilder.toString());
						doRating(ratingRequest);
					}
				})
				.create()
				.show();
	}

	private void doRating(RatingRequest ratingRequest) {
		// Shared by the rating dialog; on success the hosting activity is closed through goToHome.
		TaxifoneServiceClientFactory.create().rating(ratingRequest, new OriginalServiceResultHandler() {

			@Override
			public void onSucess(Object response) {
				try {
					RatingResponse ratingResponse = (RatingResponse) response;
					// Status "1" shows the success toast and leaves the screen; any other status
					// shows the server's error text and keeps the screen open.
					if (ratingResponse.getStatus().equals("1")) {
						AppUtils.showToastLong(getActivity(), getResources().getString(R.string.rating_success));
						goToHome();
					} else {
						AppUtils.showToastLong(getActivity(), ratingResponse.getError());
					}
				} catch (Exception e) {
					// Exceptions thrown in the handler, such as getResources failing once the
					// fragment is detached, are only logged.
					Log.e(TAG, "erro inesperado", e);
				}
			}

			@Override
			public void onFailure(String error) {
				try {
					AppUtils.showToastLong(getActivity(), String.format(getResources().getString(R.string.rating_error), error));
				} catch (Exception e) {
					Log.e(TAG, "erro inesperado", e);
				}
			}
		});
	}

    /**
     * Clears the stop flag and schedules the shared runnable. Callers pass 2000 ms after a call or
     * a menu dismissal, and 0 otherwise.
     */
    private void startUpdatingCallStatus(int delayMillis) {
		isUpdateStopped = false;
    	if (updateCallStatusRunnable == null) {
			updateCallStatusRunnable = new UpdateCallStatusRunnable();
		}
    	// Each call adds a post, and stopUpdatingCallStatus removes every pending post of this
    	// runnable.
    	handler.postDelayed(updateCallStatusRunnable, delayMillis);
    }

    private void startUpdatingCallStatus() {
    	startUpdatingCallStatus(0);
    }

    private void stopUpdatingCallStatus() {
	    // Sets the flag first so that a reply already in flight is dropped, then clears the
	    // pending posts.
	    isUpdateStopped = true;
		if (updateCallStatusRunnable != null) {
			handler.removeCallbacks(updateCallStatusRunnable);
		}
    }

    @Override
    public void onStart() {
    	super.onStart();

	    // The map manager is told about onStart before the progress bar is shown.
	    mapManager.onStart();

	    // The finding-taxi progress is shown before the first reply and while the ride is ABERTA
	    // or ENCAMINHADA; showDriverPicture hides it again once a prefix arrives.
	    if (taxiStatusResponse == null || taxiStatusResponse.getRideStatus().equalsIgnoreCase("ABERTA") || taxiStatusResponse.getRideStatus().equalsIgnoreCase("ENCAMINHADA")) {
	    	showFindingTaxiProgressBar();
	    }
    }

	@Override
	public void onStop() {
		super.onStop();
		// The picture task is cancelled and its field nulled, so showDriverPicture can start a
		// fresh fetch after the screen returns if no picture was gotten.
		cancelUpdatingDriverPicture();
		hideFindingTaxiProgressBar();
	}

	@Override
    public void onDestroyView() {
    	super.onDestroyView();
	    // Stops the loop so that no poll touches views that no longer exist.
	    stopUpdatingCallStatus();
        getView().setOnKeyListener(null);
    }
  
    private void getTaxiStatus() {
		// Skips the request entirely while polling is stopped.
		if (isUpdateStopped) return;

		progressBar.setVisibility(View.VISIBLE);

		// Rebuilt on every poll, so a driverMessage set since the last poll is included.
		TaxiStatusRequest taxiStatusRequest = createTaxiStatusRequest();

		TaxifoneServiceClientFactory.create().status(taxiStatusRequest, new OriginalServiceResultHandler() {

            @Override
            public void onSucess(final Object response) {
				// Drops a reply that arrives after polling was stopped, leaving the views
				// untouched.
				if (isUpdateStopped) return;

				progressBar.setVisibility(View.GONE);
				updateFindingTaxiProgressTextView();

                taxiStatusResponse = (TaxiStatusResponse) response;

				// A failed status keeps the previous screen and leaves polling running. An
				// authentication error sends the user to LoginActivity and finishes this activity.
				if (taxiStatusResponse.isStatusFail()) {
					Toast.makeText(getActivity(), StringUtils.notEmptyOrElse(taxiStatusResponse.getObs(), getString(R.string.unable_to_get_order_status)), Toast.LENGTH_SHORT).show();
					return;
				} else if (taxiStatusResponse.isStatusAuthenticationError()) {
					Activity activity = getActivity();
					Toast.makeText(activity, R.string.auth_error_log_in_again, Toast.LENGTH_SHORT).show();
					activity.startActivity(new Intent(activity, LoginActivity.class));
					activity.finish();
					return;
				}

                // Each helper reads taxiStatusResponse. showMessage may stop polling and open a
                // dialog; the others only update views.
                showTitle();
				showDriverPicture();
				showObservation();
				showPrefix();
				showModel();
				showCoop();
                showMessage();
	            showStatusLabel();

				// The code row is shown here for every status and hidden again just below for
				// ABERTA.
				codeTextView.setText(taxiStatusResponse.getCode());
				codeLayout.setVisibility(View.VISIBLE);

				destinationEditText.setText(taxiStatusResponse.getDestination());

				// Status branches compare while ignoring case. ABERTA shows only the passenger,
				// ENCAMINHADA adds the taxi, INICIADA shows the taxi and the destination, AVALIAR
				// opens the rating, and CANCELADA and FECHAR stop polling. Any other status leaves
				// the panels as they were.
				if (taxiStatusResponse.getRideStatus().equalsIgnoreCase("ABERTA")) {
					codeLayout.setVisibility(View.GONE);
					layoutCancel.setVisibility(View.VISIBLE);
					layoutRating.setVisibility(View.GONE);
                    showPassenger();
                    mapManager.hideTaxi();
                    mapManager.fitContent();

                    showCallButton();
                } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase("ENCAMINHADA")) {
					layoutCancel.setVisibility(View.VISIBLE);
                    
                    // The server decides whether the passenger may confirm boarding; the button's
                    // dialog leads to showRating.
                    if (taxiStatusResponse.showAlreadyEmbarked()) {
                    	alreadyEmbarkedButton.setVisibility(View.VISIBLE);
                    } else {
                    	alreadyEmbarkedButton.setVisibility(View.GONE);
                    }
                    
                    ratingButton.setVisibility(View.GONE);
					layoutRating.setVisibility(View.GONE);
                    showPassenger();
                    showTaxi();
                    mapManager.fitContent();

                    showCallButton();
                } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase("INICIADA")) {
			    	layoutCancel.setVisibility(View.VISIBLE);
                    alreadyEmbarkedButton.setVisibility(View.GONE);
                    
                    // The same flag that shows the already-embarked button during ENCAMINHADA
                    // shows the rating button once the ride is INICIADA.
                    if (taxiStatusResponse.showAlreadyEmbarked()) {
                    	ratingButton.setVisibility(View.VISIBLE);
                    } else {
                    	ratingButton.setVisibility(View.GONE);
                    }
					layoutRating.setVisibility(View.GONE);
                    showTaxi();

					String destination = taxiStatusResponse.getDestination();
					String latDestination = taxiStatusResponse.getLatDestination();
					String lngDestination = taxiStatusResponse.getLngDestination();
					// The destination marker needs a name and both coordinates. Without them the
					// passenger marker is hidden and the map refits to what remains.
					if (!StringUtils.isNullOrEmpty(destination) && !StringUtils.isNullOrEmpty(latDestination) && !StringUtils.isNullOrEmpty(lngDestination)) {
						showDestination(latDestination, lngDestination);
						mapManager.fitContent();

						// Example: lat "1.5" and lng "2.5" give "1.5,2.5". Null taxi coordinates
						// give "null,null" through String.format.
						String currentDestinationLatLngStr = String.format("%s,%s", latDestination, lngDestination);
						String currentTaxiLatLngStr = String.format("%s,%s", taxiStatusResponse.getLatTaxi(), taxiStatusResponse.getLngTaxi());

						// Records the new strings when either one has changed since the last
						// INICIADA reply. The first such reply always counts as changed, because
						// the stored strings start out null.
						if (latLngStrHasChanged(lastDestinationLatLngStr, currentDestinationLatLngStr) || latLngStrHasChanged(lastTaxiLatLngStr, currentTaxiLatLngStr)) {
							lastDestinationLatLngStr = currentDestinationLatLngStr;
							lastTaxiLatLngStr = currentTaxiLatLngStr;
						} else {
							return;
						}
					} else {
						mapManager.hidePassenger();
						mapManager.fitContent();
					}
				} else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase("AVALIAR")) {
					// showRating stops polling, so no later reply arrives unless something
					// restarts it.
					showRating();

					String latDestination = taxiStatusResponse.getLatDestination();
					String lngDestination = taxiStatusResponse.getLngDestination();
					if (!StringUtils.isNullOrEmpty(latDestination) && !StringUtils.isNullOrEmpty(lngDestination)) {
						showDestination(latDestination, lngDestination);
						// Deferred by 500 ms on a new Handler, so the taxi is hidden and the map
						// refit after the destination marker has been added.
						new Handler().postDelayed(() -> {
							mapManager.hideTaxi();
							mapManager.fitContent();
						}, 500);
					} else {
						showPassenger();
						mapManager.hideTaxi();
						mapManager.fitContent();
					}
                } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase("CANCELADA")) {
					// Polling ends here; the close button, which calls goToHome, is the way out of
					// this state.
					stopUpdatingCallStatus();
                	findingTaxiProgressLayout.setVisibility(View.GONE);
                	layoutCancel.setVisibility(View.GONE);
					layoutRating.setVisibility(View.GONE);
					multipleRatingButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                } else if (taxiStatusResponse.getRideStatus().equalsIgnoreCase("FECHAR")) {
					stopUpdatingCallStatus();
					// Polling is stopped before the activity is finished, so no further poll runs
					// against the closing screen.
					getActivity().runOnUiThread(() -> goToHome());
                }
            }

            @Override
            public void onFailure(String error) {
                try {
					// A failure that arrives after a stop is ignored, like a success would be.
					if (isUpdateStopped) return;

                	progressBar.setVisibility(View.GONE);
					// Polling keeps running after a failure, so the next tick retries.
					AppUtils.showToastLong(getActivity(),getResources().getString(R.string.msg_service_unavailable));
                } catch (Exception e) {
                	Log.e(TAG, "erro inesperado", e);
                }
            }
        });
    }
	
	/**
	 * True when there is no previous value or when the two strings differ; "1.5,2.5" against
	 * "1.5,2.5" gives false.
	 */
	private boolean latLngStrHasChanged(String previousLatLngStr, String currentLatLngStr) {
		return StringUtils.isNullOrEmpty(previousLatLngStr) || !previousLatLngStr.equals(currentLatLngStr);
	}
    
    private void showCallButton() {
    	// Hidden when there is no reply yet, or when there is no prefix and the cooperative name
    	// or phone is missing. Example: an empty prefix with both cooperative fields set still
    	// shows the button.
    	if (taxiStatusResponse == null
				|| (StringUtils.isNullOrEmpty(taxiStatusResponse.getPrefix()) && (StringUtils.isNullOrEmpty(taxiStatusResponse.getNomeCooperativa()) || StringUtils.isNullOrEmpty(taxiStatusResponse.getPhoneCooperativa())))) {
            callDriverButton.setVisibility(View.GONE);
		} else {
            callDriverButton.setVisibility(View.VISIBLE);
            // A new listener is set on every poll. It builds the menu from the reply that is
            // current when the button is clicked.
            callDriverButton.setOnClickListener(new ShowMessagesOnClickListener());
		}
    }
    
    private void showPassenger() {
    	if (taxiStatusResponse != null) {
    		// Coordinates that do not parse leave the passenger marker as it was.
    		LatLng passengerLatLng = parseLatLng(taxiStatusResponse.getLatPassenger(), taxiStatusResponse.getLngPassenger());
    		if (passengerLatLng != null) {
    			mapManager.showPassenger(passengerLatLng);
    		}
    	}
    }
    
    private void showTaxi() {
    	if (taxiStatusResponse != null) {
    		LatLng taxiLatLng = parseLatLng(taxiStatusResponse.getLatTaxi(), taxiStatusResponse.getLngTaxi());
    		if (taxiLatLng != null) {
    			// The ride status is passed along with the position.
    			mapManager.showTaxi(taxiLatLng, taxiStatusResponse.getRideStatus());
    		}
    	}
    }

	private void showDestination(String destinationLatStr, String destinationLngStr) {
		// Coordinates are parsed the same way as the other markers before being handed to the map.
		LatLng destination = parseLatLng(destinationLatStr, destinationLngStr);
		mapManager.showDestination(destination);
	}
    
    /**
     * Visibility is set to VISIBLE first. A new fetch starts when the prefix changes, or when no
     * picture has been gotten yet and no fetch is still running.
     */
    private void showDriverPicture() {
        driverPictureImageView.setVisibility(View.VISIBLE);
        
    	String prefix = taxiStatusResponse == null ? null : taxiStatusResponse.getPrefix();
		if (!StringUtils.isNullOrEmpty(prefix)) {
			// Example: prefix "12" after "12" with a picture already gotten does nothing. Prefix
			// "12" after "7" fetches at once, even while a fetch for "7" is running, because
			// updateDriverPicture cancels it.
			if (!prefix.equals(lastPrefix) || (!driverPictureGotten && (updateDriverPictureAsyncTask == null || updateDriverPictureAsyncTask.getStatus() == AsyncTask.Status.FINISHED))) {
				driverPictureGotten = false;
				updateDriverPicture(prefix, taxiStatusResponse.getCode());
				lastPrefix = prefix;
			}

			// Any prefix in the reply ends the finding-taxi progress display.
			hideFindingTaxiProgressBar();
		} else {
			driverPictureImageView.setVisibility(View.GONE);
			// Restores the placeholder and clears the fetch state, so the next prefix that arrives
			// starts a fresh fetch.
			driverPictureImageView.setImageResource(R.drawable.ic_person_gray_120px);
			driverPictureGotten = false;
			lastPrefix = null;
			cancelUpdatingDriverPicture();
		}
    }
    
    private void showObservation() {
		String obs = taxiStatusResponse == null ? null : taxiStatusResponse.getObs();
    	if (StringUtils.isNullOrEmpty(obs)) {
    		textObs.setVisibility(View.GONE);
    	} else {
    		textObs.setVisibility(View.VISIBLE);
    		textObs.setText(obs);
    	}
    }
    
    private void showPrefix() {
	    String prefix = taxiStatusResponse == null ? null : taxiStatusResponse.getPrefix();
	    if (!StringUtils.isNullOrEmpty(prefix)) {
	    	prefixLayout.setVisibility(View.VISIBLE);
	    	prefixTextView.setText(prefix);
	    } else {
	    	prefixLayout.setVisibility(View.GONE);
	    }
    }
    
    private void showModel() {
    	String model = taxiStatusResponse == null ? null : taxiStatusResponse.getModel();
    	if (StringUtils.isNullOrEmpty(model)) {
    		modelTextView.setVisibility(View.GONE);
    	} else {
    		modelTextView.setVisibility(View.VISIBLE);
    		modelTextView.setText(model);
    	}	
    }

    private void showCoop() {
        String coop = taxiStatusResponse == null ? null : taxiStatusResponse.getCoop();
        if (!StringUtils.isNullOrEmpty(coop)) {
            cooperLayout.setVisibility(View.VISIBLE);
            textCooper.setText(coop);
        } else {
            cooperLayout.setVisibility(View.GONE);
        }
    }
    
    private void showMessage() {
    	if (taxiStatusResponse != null && !StringUtils.isNullOrEmpty(taxiStatusResponse.getMsgClient())) {
			// Polling stops while the message dialog is open and restarts from its close button,
			// so the dialog is not shown again on each tick.
			stopUpdatingCallStatus();

    		getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Activity activity = getActivity();
					String title = activity.getResources().getString(R.string.message);
					String msg = taxiStatusResponse.getMsgClient();
					String closeText = activity.getResources().getString(R.string.close);
					AppUtils.showSimpleDialog(activity, title, msg, closeText, (dialog, which) -> {
						startUpdatingCallStatus();
						dialog.cancel();
					});
					
					// A notification sound plays along with the dialog.
					playSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
				}
			});
    	}
    }

    private void showStatusLabel() {
	    if (taxiStatusResponse != null && !StringUtils.isNullOrEmpty(taxiStatusResponse.getLabelStatus())) {
		    statusLabelTextView.setText(taxiStatusResponse.getLabelStatus());
		    statusLabelTextView.setVisibility(View.VISIBLE);
	    } else {
	    	statusLabelTextView.setText("");
        	statusLabelTextView.setVisibility(View.GONE);
        }
    }

    private void playSound(final Uri uri, final int streamType) {
        try {
        	// An earlier player is released before a new one is built, so at most one is held in
        	// the field.
        	if (mediaPlayer != null) {
        		mediaPlayer.release();
        	}
        	
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(streamType);
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            // Preparation runs asynchronously and playback starts in onPrepared. Any setup error
            // is logged at debug level and no sound plays.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "erro inesperado", e);
        }
    }
    
    private void updateDriverPicture(final String prefix, final String code) {
		// Any earlier fetch is cancelled so that only the newest prefix's result can reach the
		// image view.
		cancelUpdatingDriverPicture();

    	updateDriverPictureAsyncTask = new AsyncTask<Void, Void, DriverPictureResponse>() {

		    @Override
		    protected DriverPictureResponse doInBackground(Void... params) {
		        try {
		            // Runs on a background thread; any error is logged and becomes a null result.
		            return TaxifoneServiceClientFactory.create().driverPicture(prefix, code);
		        } catch (Exception e) {
		        	Log.e(LogUtil.getTag(CallStatusFragment.class), "erro ao obter imagem de motorista", e);
		            return null;
		        }
		    }

		    @Override
		    protected void onPostExecute(DriverPictureResponse response) {
		    	// AsyncTask does not call this for a task cancelled by
		    	// cancelUpdatingDriverPicture; it calls onCancelled instead. A successful reply
		    	// marks the picture as gotten even when its image is empty, so the same prefix is
		    	// not fetched again.
		    	if (response != null && response.isSuccess()) {
                    driverPictureGotten = true;
		        	String image = response.getImage();
		        	if (!StringUtils.isNullOrEmpty(image)) {
						// The image arrives as Base64 text and is decoded to bytes, then to a
						// bitmap.
						byte[] encodeByte = Base64.decode(image, Base64.DEFAULT);
		        		Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		        		driverPictureImageView.setImageBitmap(bitmap);
                        driverPictureImageView.setVisibility(View.VISIBLE);
		        	}
		        }
		    }
		}.execute();
    }
    
    private void cancelUpdatingDriverPicture() {
    	if (updateDriverPictureAsyncTask == null) return;

        updateDriverPictureAsyncTask.cancel(true);
        // Nulling the field lets showDriverPicture treat the fetch as absent.
        updateDriverPictureAsyncTask = null;
    }

	private boolean sendMessageIsItemTypeMessage(String item) {
		// Case-insensitive substring test against the type_message text. A chat item that contains
		// it opens free-text input instead of being sent as it is.
		return item.toLowerCase().contains(getString(R.string.type_message).toLowerCase());
	}

	private void sendMessageShowMessageInputDialog() {
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View editTextView = layoutInflater.inflate(R.layout.alertdialog_edittext, null);
		final EditText editText = (EditText) editTextView.findViewById(R.id.editText);

		new AlertDialog.Builder(getContext())
			.setCancelable(false)
			.setTitle(R.string.type_message)
			.setView(editTextView)
			.setPositiveButton(android.R.string.ok, (dialog, which) -> {
				// Stored for the next status request. Polling, stopped when the menu opened,
				// restarts on either button.
				driverMessage = editText.getText().toString();
				startUpdatingCallStatus();
			})
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
				startUpdatingCallStatus();
			})
			.show();
	}

    private void shareRide() {
		// The company id falls back to the company_code resource when the reply has none.
		Integer companyId = Integer.parseInt(StringUtils.isNullOrEmpty(taxiStatusResponse.getCompanyId()) ? getString(R.string.company_code) : taxiStatusResponse.getCompanyId());
		Integer rideCode = Integer.parseInt(taxiStatusResponse.getCode());
		Integer caesarCode = companyId * rideCode / 13;

		new ProgressDialogAsyncTask<String>(getActivity(), getString(R.string.loading)) {

			@Override
			protected String doInBackground() {
				try {
					// Runs in the background; an unsuccessful status or an exception yields null.
					RideRouteUrlResponse response = TaxifoneServiceClientFactory.create().rideRouteUrl(taxiStatusResponse.getCode());
					if (response.isStatusSuccess()) {
						return response.getUrl();
					}
				} catch (Exception e) {
					Log.e(TAG, "erro inesperado", e);
				}
				return null;
			}

			@Override
			protected void onSuccess(String rideRouteUrl) {
				try {
					// A null URL means the route link could not be obtained, so only a toast is
					// shown.
					if (rideRouteUrl == null) {
						Toast.makeText(getContext(), R.string.share_route_shortening_error, Toast.LENGTH_SHORT).show();
					} else {
						// The route link goes out through a plain-text ACTION_SEND intent, which
						// lets the user pick the app to share with.
						String shareText = getString(R.string.follow_my_route, rideRouteUrl);
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						startActivity(sendIntent);
					}
				} catch (Exception e) {
					Log.e(TAG, "erro inesperado", e);
				}
			}	
		}.execute();
	}
    
    private void callPhone(String phone) {
    	// A null number is ignored.
    	if (phone == null) return;

    	// ACTION_CALL places the call directly and needs CALL_PHONE. Without the permission, the
    	// number is kept and the request is made; onRequestPermissionsResult retries the call.
    	if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			phoneToCall = phone;
			requestPermissions(new String[] { android.Manifest.permission.CALL_PHONE }, PERMISSION_REQUEST_CALL_PHONE);
		} else {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phone));
			getActivity().startActivity(intent);
		}
    }

	/**
	 * Number held while the CALL_PHONE permission request is pending.
	 */
	private String phoneToCall;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, because callPhone asks for one permission. A denial
		// drops the call without any message.
		if (requestCode == PERMISSION_REQUEST_CALL_PHONE && grantResults.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				callPhone(phoneToCall);
			}
		}
	}

    private void cancelCall() {
    	// A boolean resource decides between asking for a reason and a plain yes/no confirmation.
    	if (getResources().getBoolean(R.bool.ask_ride_cancel_reason)) {
			showRideCancelReasonDialog();
		} else {
			showRideCancelConfirmDialog();
		}
    }

    private void showRideCancelReasonDialog() {
		// Three options; the middle one depends on whether the reply has a prefix. The chosen
		// label text itself is sent as the reason.
		final List<String> items = new ArrayList<>();
		items.add(getString(R.string.request_cancel_reason_dont_need_anymore));
		if (taxiStatusResponse != null && !StringUtils.isNullOrEmpty(taxiStatusResponse.getPrefix())) {
			items.add(getString(R.string.request_cancel_reason_driver_late));
		} else {
			items.add(getString(R.string.request_cancel_reason_no_driver_available));
		}
		items.add(getString(R.string.request_cancel_reason_others));

		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(R.string.request_cancel_reason)
				.setItems(items.toArray(new String[0]), (dialog, which) -> {
					dialog.dismiss();
					callCancelCall(items.get(which));
				})
				.setNegativeButton(getResources().getString(R.string.go_back), null)
				.show();
	}

	private void showRideCancelConfirmDialog() {
		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(R.string.attention)
				.setMessage(R.string.request_cancel_confirm)
				.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> callCancelCall(null))
				.setNegativeButton(getResources().getString(R.string.no), null)
				.show();
	}

	private void callCancelCall(String reason) {
		TaxiCancelRequest taxiCancelRequest = new TaxiCancelRequest();
		taxiCancelRequest.setVersion("201");
		taxiCancelRequest.setCompanyId(loginRequest.getCompanyid());
		taxiCancelRequest.setRe(loginRequest.getRe());
		taxiCancelRequest.setMobile(loginRequest.getMobile());
		// Uses the code from the latest reply. The cancel layout becomes visible only in status
		// branches, after a reply has set taxiStatusResponse.
		taxiCancelRequest.setCode(taxiStatusResponse.getCode());
		taxiCancelRequest.setReason(reason);

		TaxifoneServiceClientFactory.create().cancel(taxiCancelRequest, new OriginalServiceResultHandler() {

			@Override
			public void onSucess(Object response) {
				TaxiCancelResponse taxiCancelResponse = (TaxiCancelResponse) response;

				// Status "1" shows a toast with the ride code and leaves the screen; otherwise the
				// server's error is shown.
				if (taxiCancelResponse.getStatus().equals("1")) {
					String msg = String.format(getResources().getString(R.string.request_cancel_success), taxiStatusResponse.getCode());
					AppUtils.showToastLong(getActivity(), msg);
					goToHome();
				} else {
					AppUtils.showToastLong(getActivity(), taxiCancelResponse.getError());
				}
			}

			@Override
			public void onFailure(String error) {
				String msg = String.format(getResources().getString(R.string.request_cancel_error), error);
				AppUtils.showToastLong(getActivity(),msg);
			}
		});
	}

	private void ratingCall() {
		// The inline bar is truncated to whole stars: 4.5 becomes "4", and anything below 1
		// becomes "0", which is refused with an alert.
		final String rating = Integer.toString((int) ratingBar.getRating());
		if (rating.equals("0")) {
			AppUtils.showSimpleDialog(
					getActivity(),
					getResources().getString(R.string.attention),
					getResources().getString(R.string.rating_select_score),
					"OK"
			);
			return;
		}

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(String.format(getResources().getString(R.string.rating_confirmation), rating));
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				RatingRequest ratingRequest = new RatingRequest();
				ratingRequest.setVersion("201");
				ratingRequest.setCompanyId(loginRequest.getCompanyid());
				ratingRequest.setRe(loginRequest.getRe());
				ratingRequest.setMobile(loginRequest.getMobile());
				// The inline path sends a single score string with no item names.
				ratingRequest.setRating(rating);
				ratingRequest.setObs(textComment.getText().toString());
				ratingRequest.setCode(taxiStatusResponse.getCode());

				TaxifoneServiceClientFactory.create().rating(ratingRequest, new OriginalServiceResultHandler() {

					@Override
					public void onSucess(Object response) {
						RatingResponse ratingResponse = (RatingResponse) response;
						if (ratingResponse.getStatus().equals("1")) {
							AppUtils.showToastLong(getActivity(), getResources().getString(R.string.rating_success));
                            goToHome();
                        } else {
							AppUtils.showToastLong(getActivity(), ratingResponse.getError());
                        }
					}

					@Override
                    public void onFailure(String error) {
						AppUtils.showToastLong(getActivity(), String.format(getResources().getString(R.string.rating_error), error));
                    }
                });
			}      
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}   
		});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private LatLng parseLatLng(String latStr, String lngStr) {
        LatLng latLng = null;
        // Any exception yields null: a null string makes parseDouble throw NullPointerException,
        // and a malformed one makes it throw NumberFormatException.
        try {
            double lat = Double.parseDouble(latStr);
            double lng = Double.parseDouble(lngStr);
            latLng = new LatLng(lat, lng);
        } catch (Exception e) {
            latLng = null;
        }
        return latLng;
    }
    
	private TaxiStatusRequest createTaxiStatusRequest() {
		// Reads the account again on every poll, shadowing the field, so the account currently
		// saved in preferences is used.
		LoginRequest loginRequest = PreferencesUtils.getObject("account", LoginRequest.class);		

		TaxiStatusRequest taxiStatusRequest = new TaxiStatusRequest();
		taxiStatusRequest.setVersion("201");
		taxiStatusRequest.setCompanyId(loginRequest.getCompanyid());
		taxiStatusRequest.setName(loginRequest.getName());
		taxiStatusRequest.setRe(loginRequest.getRe());
		taxiStatusRequest.setMobile(loginRequest.getMobile());
		// Whatever driverMessage holds at build time rides along with this poll.
		taxiStatusRequest.setMsgDriver(driverMessage);

		return taxiStatusRequest;
	}

	/**
	 * Haversine great-circle distance; rad scales the central angle, so the result is in rad's
	 * units. Example: two points one degree of latitude apart on the same meridian give c1 of
	 * about 0.0174533 and a result of about 111108.
	 */
	public double distanceBetween(LatLng start, LatLng end) {
		double lat1 = start.latitude;
		double lat2 = end.latitude;
		double lng1 = start.longitude;
		double lng2 = end.longitude;

		double rad = 6366000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a1 = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c1 = 2 * Math.asin(Math.sqrt(a1));
		return rad * c1;
	}

	private LatLng centerBetween(LatLng a, LatLng b) {
		double radius = 0.5;
		double cLat = a.latitude + (b.latitude - a.latitude) * radius;
		double cLng = a.longitude + (b.longitude - a.longitude) * radius;

		return new LatLng(cLat, cLng);
	}

	private void goToHome() {
        // Sets the force flag on ConfigTracker, then finishes the hosting activity, which closes
        // this fragment along with it.
        ConfigTracker tracker = new ConfigTracker(getActivity());
        tracker.setForceConfigUpdate(true);
        getActivity().finish();
    }

	private void showTitle() {
		// Precedence: a non-empty title from the server, then a title picked by exact status
		// match, then the default request text. An unknown status keeps the default.
		String title = getString(R.string.request);
		if (taxiStatusResponse != null) {
			if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getTitle())) {
				title = taxiStatusResponse.getTitle();
			} else if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getRideStatus())) {
				String status = taxiStatusResponse.getRideStatus();
				if (status.equals("ABERTA")) {
					title = getString(R.string.locating_vehicle);
				} else if (status.equals("ENCAMINHADA")) {
					title = getString(R.string.vehicle_on_the_way);
				} else if (status.equals("INICIADA")) {
					title = getString(R.string.vehicle_on_the_way);
				} else if (status.equals("AVALIAR")) {
					title = getString(R.string.rate);
				} else if (status.equals("CONCLUIDA")) {
					title = getString(R.string.order_finished);
				} else if (status.equals("CANCELADA")) {
					title = getString(R.string.taxi_ride_canceled);
				} else if (status.equals("FECHAR")) {
					title = getString(R.string.order_finished);
				}
			}
		}
		getActivity().setTitle(title);
	}

	/**
	 * Builds the contact menu when the call button is clicked. Polling stops while the menu is
	 * open, and each choice restarts it, either directly or through a follow-up dialog.
	 */
	private class ShowMessagesOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
          stopUpdatingCallStatus();

          // Chat messages come first, and only when the reply has a prefix.
          final List<String> msgChatList = config.getMsgChatListList();
          final List<String> items = new ArrayList<>();

          if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getPrefix())) {
              items.addAll(msgChatList);
          }

          // Holds -1 when the option is absent. The wrapper lets the index be set after it is
          // created and still be read from the click lambda.
          final ValueWrapper<Integer> driverMenuOptionIndex = new ValueWrapper<>(-1);
          if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getNomeMotorista()) && !StringUtils.isNullOrEmpty(taxiStatusResponse.getPhoneMotorista())) {
              items.add(getResources().getString(R.string.call_driver));
			  driverMenuOptionIndex.val = items.size() - 1;
          }

          final ValueWrapper<Integer> cooperMenuOptionIndex = new ValueWrapper<>(-1);
          if (!StringUtils.isNullOrEmpty(taxiStatusResponse.getNomeCooperativa()) && !StringUtils.isNullOrEmpty(taxiStatusResponse.getPhoneCooperativa())) {
        	  String appName = getResources().getString(R.string.app_name);
			  items.add(getResources().getString(R.string.call_taxi_company, appName));
			  cooperMenuOptionIndex.val = items.size() - 1;
          }

		  // Share route is always last. Example: a prefix, three chat messages and driver details
		  // but no cooperative give chats at 0 to 2, call driver at 3 and share at 4, with the
		  // cooperative index left at -1.
		  items.add(getString(R.string.share_route));
		  final int shareRouteMenuOptionIndex = items.size() - 1;

			final ArrayAdapter<CharSequence> adapter = new ArrayAdapter(
					getActivity(),
					R.layout.app_simple_list_item,
					items.toArray(new String[0])
			);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.select_message);
			builder.setAdapter(adapter, (dialog, item) -> {
				// With no prefix there are no chat items, so every item is an action entry.
				// Otherwise, positions at or past the chat count are the action entries.
				if (StringUtils.isNullOrEmpty(taxiStatusResponse.getPrefix()) || item >= config.getMsgChatListList().size()) {
					if (item == shareRouteMenuOptionIndex) {
						startUpdatingCallStatus();
						shareRide();
					} else if (item == driverMenuOptionIndex.val) {
						final String phone = taxiStatusResponse.getPhoneMotorista();
						final String nome = taxiStatusResponse.getNomeMotorista();
						if (StringUtils.isNullOrEmpty(nome) || StringUtils.isNullOrEmpty(phone)) return;
						String alertMessage = String.format(getResources().getString(R.string.call_confirmation), nome, phone);

						AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity());
						builder4.setTitle(R.string.message);
						builder4.setMessage(alertMessage);
						builder4.setPositiveButton(R.string.yes, (dialog3, which) -> {
							try {
								// Polling resumes 2 seconds after the call is confirmed; a failure
								// to start the call is logged and shown in a toast.
								startUpdatingCallStatus(2000);
								callPhone(phone);
							} catch (Exception e) {
								Log.e(TAG, "erro inesperado", e);
								Toast.makeText(getActivity(), getString(R.string.could_not_make_call), Toast.LENGTH_SHORT).show();
							}
						});
						builder4.setNegativeButton(R.string.no, (dialog3, which) -> {
							startUpdatingCallStatus(2000);
						});
						builder4.setOnCancelListener(dialog3 -> startUpdatingCallStatus(2000));
						AlertDialog alert4 = builder4.create();
						alert4.show();
					} else if (item == cooperMenuOptionIndex.val) {
                        final String phone = taxiStatusResponse.getPhoneCooperativa();
                        final String coop = taxiStatusResponse.getNomeCooperativa();
                        if (StringUtils.isNullOrEmpty(coop) || StringUtils.isNullOrEmpty(phone)) return;
						String alertMessage = String.format(getResources().getString(R.string.call_confirmation), coop, phone);

						AlertDialog.Builder builder4 = new AlertDialog.Builder(getActivity());
						builder4.setTitle(R.string.message);
						builder4.setMessage(alertMessage);
						builder4.setPositiveButton(R.string.yes, (dialog3, which) -> {
							try {
								startUpdatingCallStatus(2000);
								callPhone(phone);
							} catch (Exception e) {
								Log.e(TAG, "erro inesperado", e);
								Toast.makeText(getActivity(), getString(R.string.could_not_make_call), Toast.LENGTH_SHORT).show();
							}
						});
                        builder4.setNegativeButton(R.string.no, (dialog3, which) -> {
                            startUpdatingCallStatus(2000);
                        });
                        builder4.setOnCancelListener(dialog3 -> startUpdatingCallStatus(2000));
						AlertDialog alert4 = builder4.create();
						alert4.show();
                    }
				} else {
					// Chat items either open free-text input or set the stored message directly
					// and resume polling.
					if (sendMessageIsItemTypeMessage(items.get(item))) {
						sendMessageShowMessageInputDialog();
					} else {
						driverMessage = msgChatList.get(item);
						startUpdatingCallStatus();
					}
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.close), (dialog1, which) -> {
				// Closing or cancelling the menu resumes polling after 2 seconds.
				startUpdatingCallStatus(2000);
			});
			builder.setOnCancelListener(dialog1 -> startUpdatingCallStatus(2000));
			builder.create().show();
        }
    }

	private void selectDestination() {
		// Polling stays stopped until the search returns and onActivityResult or the confirm
		// dialog restarts it.
		stopUpdatingCallStatus();
		Address baseAddress = new Address(Locale.getDefault());
		// The current destination text seeds the search as the street line.
		baseAddress.setThoroughfare(destinationEditText.getText().toString());
        Intent searchAddressActivityIntent = new Intent(getActivity(), AddressSearchActivity.class);
		searchAddressActivityIntent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_ADDRESS, baseAddress);
		if (taxiStatusResponse != null) {
			LatLng baseLatLng = parseLatLng(taxiStatusResponse.getLatDestination(), taxiStatusResponse.getLngDestination());
			// The search is centred on the destination when its coordinates parse, otherwise on
			// the passenger position. If neither parses, no base position is sent.
			baseLatLng = baseLatLng == null ? parseLatLng(taxiStatusResponse.getLatPassenger(), taxiStatusResponse.getLngPassenger()) : baseLatLng;
			if (baseLatLng != null) {
				searchAddressActivityIntent.putExtra(AddressSearchActivity.EXTRA_IN_BASE_LATLNG, baseLatLng);
			}
		}
        startActivityForResult(searchAddressActivityIntent, REQUEST_CODE_SEARCH_DESTINATION);
    }

	private void confirmChangeDestination(final Address destination) {
		new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setTitle(R.string.attention)
				.setMessage(getString(R.string.destination_change_confirmation, AddressService.format(destination)))
				.setPositiveButton(R.string.yes, (dialog, which) -> {
					// Yes sends the change, and changeDestination restarts polling on each of its
					// outcomes; No restarts polling at once.
					changeDestination(destination);
				})
				.setNegativeButton(R.string.no, (dialog, which) -> {
					startUpdatingCallStatus();
				})
				.show();
	}

	/**
	 * The call runs on the io scheduler and its result is handled on the main thread. Every
	 * outcome path ends by restarting polling. doOnError logs on the io thread, and the onError
	 * handler shows the failure dialog on the main thread.
	 */
	private void changeDestination(final Address destination) {
		// Returns null only to satisfy the Void result type; the dialog's OK restarts polling.
		Function<String,Void> showDestinationChangeFailedDialog = message -> {
			new AlertDialog.Builder(getActivity())
					.setCancelable(false)
					.setTitle(R.string.attention)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						startUpdatingCallStatus();
					})
					.show();
			return null;
		};
		Observable.fromCallable(() -> {
			return TaxifoneServiceClientFactory.create().changeDestination(taxiStatusResponse.getCode(), destination, loginRequest);
		})
				.doOnError(e -> {
					Log.e(TAG, "erro inesperado", e);
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(response -> {
					try {
						// A null reply uses the local error text, and an unsuccessful reply uses
						// the server's error text.
						if (response == null || !response.isStatusSuccess()) {
							showDestinationChangeFailedDialog.apply(response == null ? getString(R.string.change_destination_error) : response.getError());
							return;
						}
						// A server message is shown before polling resumes; without one, polling
						// resumes at once.
						if (!StringUtils.isNullOrEmpty(response.getMsg())) {
							new AlertDialog.Builder(getActivity())
									.setCancelable(false)
									.setTitle(R.string.attention)
									.setMessage(response.getMsg())
									.setPositiveButton(android.R.string.ok, (dialog, which) -> {
										startUpdatingCallStatus();
									})
									.show();
						} else {
							startUpdatingCallStatus();
						}
					} catch (Exception e) {
						Log.e(TAG, "erro inesperado", e);
					}
				}, e -> {
					// Errors from the call reach this handler on the main thread after doOnError
					// has logged them.
					showDestinationChangeFailedDialog.apply(getString(R.string.change_destination_error));
				});
	}

	private int zoomMap(double distanceM) {
		if (distanceM > 500000) return 6;
		else if (distanceM > 100000) return 8;
		else if (distanceM > 50000) return 9;
		else if (distanceM > 10000) return 11;
		else if (distanceM > 5000) return 12;
		else if (distanceM > 2000) return 14;
		else if (distanceM > 500) return 15;
		else return 16;
	}

	class UpdateCallStatusRunnable implements Runnable {

		@Override
		public void run() {
			// Skips the poll when stopped between posting and running.
			if (isUpdateStopped) return;

			getTaxiStatus();

			// If getTaxiStatus stopped polling during this call, the runnable is not posted again.
			if (isUpdateStopped) return;

			// Reposts itself at the fixed interval, so polling continues until
			// stopUpdatingCallStatus.
			handler.postDelayed(this, UPDATE_POSITION);
		}
	}

	/**
	 * Poll interval in milliseconds used by UpdateCallStatusRunnable.
	 */
	private static final long UPDATE_POSITION = 7000;

}
