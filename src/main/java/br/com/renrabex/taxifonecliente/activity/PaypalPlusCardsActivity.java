/*
 * Lets the user save a credit card with PayPal Plus inside a WebView, by running a small BRL
 * validation payment. On creation it fetches an access token from the app's own service. It then
 * uses that token to create a payment directly against the PayPal REST API, and on success loads a
 * bundled HTML page and injects the approval URL, user data and remembered cards through a
 * JavaScript call. The page answers through a JavaScript bridge; a checkout message makes the
 * app's server execute the payment, stores the remembered cards in preferences and finishes with
 * RESULT_OK. Each step runs in its own AsyncTask and starts the next one from onPostExecute,
 * passing state through the fields updatedToken, approvalUrl and paymentId.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import br.com.renrabex.taxifonecliente.R;
import br.com.renrabex.taxifonecliente.app.TaxifoneClientApplication;
import br.com.renrabex.taxifonecliente.model.PaypalPlusUserData;
import br.com.renrabex.taxifonecliente.remote.model.ConfigResponse;
import br.com.renrabex.taxifonecliente.remote.model.LoginRequest;
import br.com.renrabex.taxifonecliente.remote.model.LoginResponse;
import br.com.renrabex.taxifonecliente.remote.model.PaypalPlusTokenResponse;
import br.com.renrabex.taxifonecliente.service.TaxifoneServiceClientFactory;
import br.com.renrabex.taxifonecliente.util.Preferences;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaypalPlusCardsActivity extends ConfigTrackingActivity
{
  /**
   * getBaseUrl compares the mode only against PAYPAL_MODE_LIVE, so any other value, including
   * null, selects the sandbox host.
   */
  public static final String PAYPAL_MODE_SANDBOX = "sandbox";
  public static final String PAYPAL_MODE_LIVE = "live";
  public static final boolean PAYPAL_FORCE_SANDBOX = false;
  public static final boolean PAYPAL_FORCE_LOCAL_EXECUTE_PAYMENT = false;

  /**
   * Intent extra key for a serializable PaypalPlusUserData. renderPaymentSelectionIFrame and
   * executeValidationPayment both dereference it, so the starting intent must supply it.
   */
  public static final String EXTRA_IN_PAYPAL_PLUS_USER_DATA = "EXTRA_IN_PAYPAL_PLUS_USER_DATA";

  /**
   * Sent as both the transaction total and the single item's price in the create request, and
   * again to the server on execution, so one change here keeps all three equal.
   */
  private static final String VALIDATION_PAYMENT_VALUE = "5.00";
  private static final String TAG = PaypalPlusCardsActivity.class.getSimpleName();

  private Toolbar toolbar;
  private WebView webView;
  private JsInterface jsInterface;
  private Button continueButton;

  /**
   * Written on the background thread of updateAccessTokenAndContinue and read through
   * getPaypalPlusAccessToken once that task has finished; null until then.
   */
  private String updatedToken;
  /**
   * Filled only from an "approval_url" link in a created payment. While it stays null or empty,
   * createValidationPaymentAndContinue shows its error dialog instead of loading the page.
   */
  private String approvalUrl;
  /**
   * Id of the created payment, passed to the server when the checkout message arrives.
   */
  private String paymentId;

  /**
   * Makes renderPaymentSelectionIFrame run only after the first page finishes loading; later page
   * finishes are ignored.
   */
  private boolean isPaymentSelectionIFrameRendered = false;

  private String getPaypalPlusAccessToken()
  {
    return updatedToken;
  }

  /**
   * cr must be non-null; an exception here is caught by the calling task and reported as a
   * configuration error.
   */
  private String getPaypalPlusProfile(ConfigResponse cr)
  {
    return cr.getPaypalPlusProfile();
  }

  /**
   * Enables JavaScript, installs the bridge and the buttons, then starts the token, payment and
   * page chain. The WebView stays blank until a payment with an approval URL exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.paypal_plus_cards_activity);
    toolbar = (Toolbar) findViewById(R.id.actionbar_toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    webView = (WebView) findViewById(R.id.webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        // The only page this code loads is the local asset, loaded after approvalUrl is set, so
        // the render call sees the URL already filled in.
        if (isPaymentSelectionIFrameRendered == false)
        {
          renderPaymentSelectionIFrame();
          isPaymentSelectionIFrameRendered = true;
        }
      }
    });

    jsInterface = new JsInterface();
    // Exposed to page script as window.jsInterface; the page reports back through onPostMessage.
    webView.addJavascriptInterface(jsInterface, "jsInterface");

    Button cancelButton = (Button) findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finish();
      }
    });

    continueButton = (Button) findViewById(R.id.continueButton);
    continueButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // Hands the action to the page's paypalPlusDoContinue function; any outcome returns
        // asynchronously through jsInterface.onPostMessage.
        webView.loadUrl("javascript:paypalPlusDoContinue()");
      }
    });

    // First step of the chain; each later step is started from the previous task's onPostExecute.
    updateAccessTokenAndContinue();
  }

  /**
   * Asks the app's service client for a PayPal Plus token off the UI thread. An exception, null
   * token or empty token shows a dialog whose OK closes the activity; otherwise it moves on to
   * createValidationPaymentAndContinue.
   */
  private void updateAccessTokenAndContinue()
  {
    final Activity activity = this;
    new AsyncTask<Void, Void, Void>()
    {
      private ProgressDialog progressDialog;
      private boolean isError;
      private String errorMessage;

      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        // Not cancelable, so the user cannot act on the screen until the task dismisses it.
        progressDialog = new ProgressDialog(activity, 0);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.wait);
        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
        progressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... voids)
      {
        try
        {
          PaypalPlusTokenResponse paypalPlusTokenResponse = TaxifoneServiceClientFactory.create().getPaypalPlusAccessToken();
          updatedToken = paypalPlusTokenResponse.getToken();
        }
        catch (Exception e)
        {
          Log.e(TAG, "erro inesperado", e);
          isError = true;
        }
        return null;
      }

      @Override
      protected void onCancelled()
      {
        if (progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss();
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
        // A cancelled task dismisses its dialog in onCancelled, so nothing more is done here.
        if (isCancelled())
          return;

        if (progressDialog.isShowing())
          progressDialog.dismiss();

        // An exception and a missing token both lead to the same dialog and default message.
        if (isError || StringUtils.isNullOrEmpty(updatedToken))
        {
          if (errorMessage == null)
            errorMessage = "Não foi possível obter token.";

          new AlertDialog.Builder(activity)
              .setMessage(errorMessage)
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  finish();
                }
              }).show();
        }
        else
        {
          // Reached only with a non-empty token, which the next task reads through
          // getPaypalPlusAccessToken.
          createValidationPaymentAndContinue();
        }
      }
    }.execute((Void) null);
  }

  /**
   * Single-use JSON POST to PayPal's v1 REST API. Call execute() first: getStatusCode and
   * getJsonContent only read the status and body that execute stores.
   */
  class PaypalRestRequest
  {
    public static final String METHOD_PAYMENTS_PAYMENT = "payments/payment";
    private static final String PAYPAL_SANDBOX_BASE_URL = "https://api.sandbox.paypal.com/v1/";
    private static final String PAYPAL_LIVE_BASE_URL = "https://api.paypal.com/v1/";

    private String postBody;
    private Map<String, String> headers;
    private String urlFragment;
    private String mode;
    private int statusCode;
    private String responseText;


    /**
     * headers and postBody must be non-null, since execute iterates the map and encodes the body.
     */
    public PaypalRestRequest(String urlFragment, Map<String, String> headers, String postBody, String mode)
    {
      this.urlFragment = urlFragment;
      this.headers = headers;
      this.postBody = postBody;
      this.mode = mode;
    }

    public String getBaseUrl()
    {
      if (PAYPAL_MODE_LIVE.equals(mode))
        return PAYPAL_LIVE_BASE_URL;
      return PAYPAL_SANDBOX_BASE_URL;
    }

    public int execute() throws Exception
    {
      HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(getBaseUrl() + this.urlFragment).openConnection();
      urlConnection.setRequestMethod("POST");

      urlConnection.setRequestProperty("Content-Type", "application/json");

      // Caller headers are set after Content-Type, so a caller-supplied Content-Type would replace
      // the JSON one.
      for (Map.Entry<String, String> header : headers.entrySet())
      {
        urlConnection.setRequestProperty(header.getKey(), header.getValue());
      }
      urlConnection.setDoOutput(true);

      OutputStream os = urlConnection.getOutputStream();
      // The body is sent as UTF-8 bytes, matching the non-ASCII text in the payment description.
      urlConnection.getOutputStream().write(this.postBody.getBytes("UTF-8"));
      os.close();
      // Reading the response code completes the request; the code is kept for getStatusCode.
      statusCode = urlConnection.getResponseCode();
      InputStream is = null;
      // HttpURLConnection throws from getInputStream for error statuses, so the error stream is
      // read instead and an error body still reaches responseText.
      try
      {
        is = urlConnection.getInputStream();
      }
      catch (Exception e)
      {
        is = urlConnection.getErrorStream();
      }
      final StringBuilder sb = new StringBuilder();
      final BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;

      // readLine drops line breaks, so responseText is the body with its lines joined, which is
      // still valid JSON text.
      while ((line = br.readLine()) != null)
      {
        sb.append(line);
      }

      br.close();
      responseText = sb.toString();

      return urlConnection.getResponseCode();
    }

    public int getStatusCode()
    {
      return statusCode;
    }

    /**
     * Throws if the stored body is not a JSON object; callers catch it and treat it as a failure.
     */
    public JSONObject getJsonContent() throws Exception
    {
      return new JSONObject(this.responseText);
    }
  }

  /**
   * Builds the create-payment request: a "sale" intent paid via "paypal", the given experience
   * profile, one BRL item at VALIDATION_PAYMENT_VALUE, and redirect URLs, authorized with the
   * bearer token.
   */
  private PaypalRestRequest createValidationPaymentRequest(String token, String paypalPlusExperienceProfile) throws Exception
  {
    String urlFragment = PaypalRestRequest.METHOD_PAYMENTS_PAYMENT;

    // The tabs are whitespace between JSON tokens, so the text parses the same without them.
    String postBody =
        "{"
            + "\t\"intent\":\"sale\","
            + "\t\"payer\":{"
            + "\t\t\"payment_method\":\"paypal\""
            + "\t},"
            + "\t\"experience_profile_id\":\"" + paypalPlusExperienceProfile + "\","
            + "\t\"transactions\":["
            + "\t\t{"
                + "\t\t\t\"amount\":{"
                  + "\t\t\t\t\"currency\":\"BRL\","
                  + "\t\t\t\t\"total\":\"" + VALIDATION_PAYMENT_VALUE + "\""
                  + "\t\t\t},"
            + "\t\t\t\"description\":\"Validação de cartão.\","
            + "\t\t\t\"payment_options\":{"
            + "\t\t\t\t\"allowed_payment_method\":\"IMMEDIATE_PAY\""
            + "\t\t\t},"
            + "\t\t\t\"item_list\":{"
            + "\t\t\t\t\"items\":["
            + "\t\t\t\t\t{"
                  + "\t\t\t\t\t\t\"name\":\"Validação de cartão.\","
                  + "\t\t\t\t\t\t\"description\":\"Validação de cartão para uso no app.\","
                  + "\t\t\t\t\t\t\"quantity\":\"1\","
                  + "\t\t\t\t\t\t\"price\":\"" + VALIDATION_PAYMENT_VALUE + "\","
                  + "\t\t\t\t\t\t\"currency\":\"BRL\""
                  + "\t\t\t\t\t}"
                       + "\t\t\t\t]"
                       + "\t\t\t}"
                       + "\t\t}"
                       + "\t],"
            + "\t\"redirect_urls\":{"
            + "\t\t\"return_url\":\"http://www.paypal.com\","
            + "\t\t\"cancel_url\":\"http://www.paypal.com\""
            + "\t}"
            + "}";

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Authorization", "Bearer " + token);


    // getPaypalPlusMode returns the live constant, so this request targets the live host.
    String mode = getPaypalPlusMode();

    return new PaypalRestRequest(urlFragment, headers, postBody, mode);
  }

  /**
   * Second step: reads the config from preferences, posts the create request, and accepts only a
   * response with state "created". From it, paymentId and the approval link are stored. On success
   * it shows guidance about saving the card and loads the local page.
   */
  private void createValidationPaymentAndContinue()
  {
    final Activity activity = this;
    new AsyncTask<Void, Void, Void>()
    {
      private ProgressDialog progressDialog;
      private boolean isError;
      private String errorMessage;

      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity, 0);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.wait);
        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
        progressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... voids)
      {
        try
        {
          ConfigResponse cr = Preferences.getConfigResponse();

          PaypalRestRequest paypalRestRequest =
              createValidationPaymentRequest(
                  getPaypalPlusAccessToken(),
                  getPaypalPlusProfile(cr)
              );
          paypalRestRequest.execute();
          // Statuses of 400 and above are not parsed; approvalUrl stays null and the error dialog
          // follows without an exception.
          if (paypalRestRequest.getStatusCode() < 400)
          {
            JSONObject content = paypalRestRequest.getJsonContent();
            // getString throws when "state" is missing; the catch below then marks the task as
            // failed.
            if (content != null && content.getString("state").equals("created"))
            {
              paymentId = content.getString("id");
              JSONArray links = content.getJSONArray("links");
              if (links != null)
              {
                // The first link whose rel is approval_url wins; links with any other rel are
                // skipped.
                for (int i = 0; i < links.length(); i++)
                {
                  JSONObject link = links.getJSONObject(i);
                  if (link.getString("rel").equals("approval_url"))
                  {
                    approvalUrl = link.getString("href");
                    break;
                  }
                }
              }
            }
          }
        }
        catch (Exception e)
        {
          Log.e(TAG, "erro ao realizar pagamento de validação paypal plus", e);
          isError = true;
        }
        return null;
      }

      @Override
      protected void onCancelled()
      {
        if (progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss();
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
        if (isCancelled())
          return;

        if (progressDialog.isShowing())
          progressDialog.dismiss();

        // Covers an exception, an error status, a state other than "created" and a response with
        // no approval link.
        if (isError || StringUtils.isNullOrEmpty(approvalUrl))
        {
          if (errorMessage == null)
            errorMessage = "Não foi possível configurar cartão de crédito.";

          new AlertDialog.Builder(activity)
              .setMessage(errorMessage)
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  finish();
                }
              }).show();
        }
        else
        {
          // show() does not block, so the page starts loading at once underneath this dialog.
          new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                  .setTitle(R.string.attention)
                  .setMessage("Selecione opção \"Salve o número do meu cartão de crédito para a próxima compra\" para que você possa usar o cartão no táxi.")
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                      // The second warning appears only when remembered cards were already saved
                      // for this login.
                      if (!StringUtils.isNullOrEmpty(Preferences.user.getLoginResponse().getPaypalPlusRememberedCards()))
                      {
                        new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                                .setTitle(R.string.attention)
                                .setMessage("Somente toque no botão \"Confirmar\" se você adicionar um novo cartão.")
                                .setPositiveButton(android.R.string.ok, null).show();
                      }
                    }
                  })
              .show();
          // When this page finishes loading, the WebViewClient calls renderPaymentSelectionIFrame
          // once.
          loadLocalPaypalPlusPage();
        }
      }
    }.execute((Void) null);
  }

  /**
   * Calls the page's renderPaymentSelectionIFrame with eight strings in a fixed order: approval
   * URL, mode, first name, last name, email, phone, CPF and remembered-cards JSON, or an empty
   * string when there is none. This order must match the page function's parameters.
   */
  private void renderPaymentSelectionIFrame()
  {
    PaypalPlusUserData ud = (PaypalPlusUserData) getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);
    String paypalPlusRememberedCardsJson = Preferences.user.getLoginResponse().getPaypalPlusRememberedCards();

    // Each value passes through toJsStringLiteral, so quotes or backslashes in user data stay
    // inside their string argument.
    String jsCallParams =
        toJsStringLiteral(approvalUrl)
            + "," + toJsStringLiteral(getPaypalPlusMode())
            + "," + toJsStringLiteral(ud.firstName)
            + "," + toJsStringLiteral(ud.lastName)
            + "," + toJsStringLiteral(ud.email)
            + "," + toJsStringLiteral(ud.phone)
            + "," + toJsStringLiteral(ud.cpf)
            + "," + toJsStringLiteral(StringUtils.isNullOrEmpty(paypalPlusRememberedCardsJson)
                ? "" : paypalPlusRememberedCardsJson);

    String js = "javascript:renderPaymentSelectionIFrame(" + jsCallParams
        + ")";
    webView.loadUrl(js);
  }

  private static String toJsStringLiteral(String value)
  {
    return JSONObject.quote(String.valueOf(value))
        .replace("%", "\\u0025")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
  }

  private void loadLocalPaypalPlusPage()
  {
    String js = "file:///android_asset/paypal_plus.html";
    webView.loadUrl(js);
  }

  /**
   * Bridge methods are called on a WebView background thread, not the UI thread, so all UI and
   * AsyncTask work is posted with runOnUiThread.
   */
  class JsInterface
  {
    /**
     * Expects JSON object text with an "action" key. A missing key or unparsable text throws and
     * ends in the dialog that closes the activity. Example: {"action":"checkout","result":{...}}
     * starts executeValidationPayment with the whole object.
     */
    @JavascriptInterface
    public void onPostMessage(final String message)
    {
      Log.d(TAG, "onPostMessage: " + message);

      try
      {
        JSONObject jo = new JSONObject(message);

        if (jo.getString("action").equals("checkout"))
        {
          // executeValidationPayment starts an AsyncTask, which must start on the UI thread.
          runOnUiThread(() -> executeValidationPayment(jo));
        }
        // Checked separately from the action, so one message can both start checkout and scroll
        // the page.
        if (jo.has("result") && jo.getString("result").equals("error"))
        {
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // Scrolls the page back to the top when the page reports an error result.
              webView.loadUrl("javascript:window.scrollTo(0,0)");
            }
          });
        }
      }
      catch (Exception e)
      {
        // Any parse or key error lands here; OK on this dialog finishes the activity.
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            new AlertDialog.Builder(PaypalPlusCardsActivity.this)
                .setMessage("Não foi possível realizar pagamento.")
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    finish();
                  }
                })
                .show();
          }
        });
      }
    }

    /**
     * This method and disableContinue have empty bodies, so page calls to them do not change the
     * native continue button.
     */
    @JavascriptInterface
    public void enableContinue()
    {
    }

    @JavascriptInterface
    public void disableContinue()
    {
    }
  }

  /**
   * Builds the PayPal execute call. Example: paymentId "PAY-1" and payerId "X" give fragment
   * payments/payment/PAY-1/execute and body { "payer_id" : "X" }.
   */
  private PaypalRestRequest createExecutePaymentRequest(String token, String paymentId, String payerId)
  {
    String urlFragment = PaypalRestRequest.METHOD_PAYMENTS_PAYMENT + "/" + paymentId + "/execute";

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Authorization", "Bearer " + token);

    String mode = getPaypalPlusMode();

    String postBody = "{ \"payer_id\" : \"" + payerId + "\" }";

    return new PaypalRestRequest(urlFragment, headers, postBody, mode);
  }

  /**
   * Returns the live constant without checking PAYPAL_FORCE_SANDBOX, so the REST host, the page
   * and the server call all use live mode.
   */
  public static String getPaypalPlusMode()
  {
    return PAYPAL_MODE_LIVE;
  }

  /**
   * Third step, started from a checkout message. It reads payer_id and rememberedCards from the
   * message's "result" and stores the cards in the saved login response and the user data in
   * paypal preferences. It then asks the app's server to execute the payment with the stored login
   * email and password, paymentId, payer id, amount, cards and mode.
   */
  private void executeValidationPayment(final JSONObject result)
  {
    final Activity activity = this;
    new AsyncTask<Void, Void, Void>()
    {
      private ProgressDialog progressDialog;
      private boolean isError;

      @Override
      protected void onPreExecute()
      {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity, 0);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.wait);
        progressDialog.setMessage(activity.getResources().getString(R.string.loading));
        progressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... voids)
      {
        try
        {
          // A missing "result", "payer", "payer_info", "payer_id" or "rememberedCards" throws
          // here, and the catch marks the task as failed.
          JSONObject p = result.getJSONObject("result");
          String payerId = p.getJSONObject("payer").getJSONObject("payer_info").getString("payer_id");
          String paypalPlusRememberedCardsJson = p.getString("rememberedCards");

          LoginResponse loginResponse = Preferences.user.getLoginResponse();
          // Preferences are updated before the server call, so the new remembered cards stay saved
          // even if execution fails.
          loginResponse.setPaypalPlusRememberedCards(paypalPlusRememberedCardsJson);

          Log.d(TAG, "paypal plus remcard: "+paypalPlusRememberedCardsJson);

          Preferences.user.setLoginResponse(loginResponse);

          PaypalPlusUserData ud = (PaypalPlusUserData) getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);
          Preferences.paypal.setPaypalPlusUserData(ud);

          TaxifoneClientApplication.isDebuggable();

          // the payment is always executed by the server
          LoginRequest loginRequest = Preferences.user.getLoginRequest();
          // A response whose isStatusSuccess is false counts as a failure, just like an exception.
          isError = !TaxifoneServiceClientFactory.create()
              .executePaypalPayment(
                  loginRequest.getEmail(),
                  loginRequest.getPassword(),
                  paymentId,
                  payerId,
                  VALIDATION_PAYMENT_VALUE,
                  paypalPlusRememberedCardsJson,
                  getPaypalPlusMode()
              ).isStatusSuccess();
        }
        catch (Exception e)
        {
          Log.e(TAG, "erro ao realizar pagamento de validação paypal plus", e);
          isError = true;
        }
        return null;
      }

      @Override
      protected void onCancelled()
      {
        if (progressDialog != null && progressDialog.isShowing())
          progressDialog.dismiss();
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
        if (isCancelled())
          return;

        if (progressDialog.isShowing())
          progressDialog.dismiss();

        // This error dialog has no listener, so it only closes and the activity stays open on the
        // page.
        if (isError)
        {
          new AlertDialog.Builder(PaypalPlusCardsActivity.this)
              .setMessage("Não foi possível realizar pagamento.")
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, null)
              .show();
        }
        else
        {
          PaypalPlusUserData ud = (PaypalPlusUserData) getIntent().getSerializableExtra(EXTRA_IN_PAYPAL_PLUS_USER_DATA);

          String fmtCPF = "";
          // Example: CPF "12345678901" gives "(123) ", CPF "12" gives "(12) ", and an empty CPF
          // leaves fmtCPF empty, so the message has no parentheses.
          if (!StringUtils.isNullOrEmpty(ud.cpf))
            fmtCPF = "(" + ud.cpf.substring(0, ud.cpf.length()<3?ud.cpf.length():3) + ") ";

          String message = "Pagamento realizado com sucesso. Você deverá inserir os 3 primeiros dígitos do seu CPF "+fmtCPF+"no aparelho do motorista para realizar o pagamento do pedido.";

          new AlertDialog.Builder(PaypalPlusCardsActivity.this)
              .setTitle(R.string.attention)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // Only this path sets RESULT_OK; every other way of finishing leaves Android's
                  // default RESULT_CANCELED.
                  setResult(Activity.RESULT_OK);
                  finish();
                }
              })
              .create().show();
        }
      }
    }.execute((Void) null);
  }


  /**
   * The toolbar's up arrow closes the screen just as the cancel button does, without setting a
   * result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
