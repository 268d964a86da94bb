/*
 * Holds app-wide constants and SharedPreferences keys, plus helpers that cache a neighbourhood
 * name and read back a cached address list. Both saveAtualLocationBairro overloads serialize an
 * Address with Gson, read its mSubLocality field from the JSON, and keep it in the static bairro
 * and in preferences under PREF_AERORODO_LOCALITY. getAddressFromSharedPreference decodes the list
 * stored under PREF_AERORODO, but only when the stored week number and locality match the current
 * ones.
 */
package br.com.renrabex.taxifonecliente.local;

import android.location.Address;
import android.util.Log;

import br.com.adavlissoftware.commons.utils.PreferencesUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Constants {

    /** Feature switches. ***********************************************/

    public static boolean resetCompany = false;


    /** Constants. ******************************************************/

    public static final String VERSION = "201";

    public static final int ACCOUNT_COMPANY = 1;
    public static final int ACCOUNT_PERSONAL = 2;

    public static final boolean AutoFitText = true;

    static public final int STATUS_PIN_NOT_CHECKED = 1;
    static public final int STATUS_PIN_CHECKED = 2;

    /**
     * true para salvar a busca de aeroportos e rodoviarias por semana
     */
    public static final boolean salvarAeroportoERodoviariaPorSemana = true;



    /** SharedPreferences. **********************************************/

    public static final String PREF_PIN = "pin";
    /**
     * These strings are the stored preference keys; changing one leaves values already saved under
     * the old key unread.
     */
    public static final String PREF_ACCOUNT = "account";
    public static final String PREF_ACCOUNT_TYPE = "account_type";
    public static final String PREF_ACCOUNT_STATUS = "account_status";
    public static final String PREF_CONFIG = "config";
    public static final String PREF_LOGIN_RESPONSE = "login_response";

    public static final String PREF_FAVORITES = "favorites";

    public final static String PREF_AERORODO = "aerorodo";
    public final static String PREF_AERORODO_LOCALITY = "aerorodo_locality";
    public final static String PREF_AERORODO_WEEKNUMBER = "aerorodo_weeknumber";

    /**
     * Last sub-locality saved by either overload; null before any save or when the address had
     * none.
     */
    public static String bairro;

    public static void saveAtualLocationBairro(List<Address> returnedAddress) {
        try {
            Gson gson = new Gson();
            String strReturnedAddress = gson.toJson(returnedAddress);
            JSONArray addressesJson = new JSONArray(strReturnedAddress);
            Log.i("getBairro",addressesJson.toString());
            // Gson writes Address fields under their Java names, hence mSubLocality; only the
            // first address counts. An empty list makes getJSONObject throw JSONException, which
            // is logged and leaves bairro unchanged.
            bairro = addressesJson.getJSONObject(0).optString("mSubLocality", null);
            PreferencesUtils.setString(Constants.PREF_AERORODO_LOCALITY,bairro);
        } catch (JSONException e) {
            Log.e("getbairro",e.toString());
        }
    }
    public static void saveAtualLocationBairro(Address returnedAddress) {
        try {
            Gson gson = new Gson();
            String strReturnedAddress = gson.toJson(returnedAddress);
            JSONObject jsonObject = new JSONObject(strReturnedAddress);
            Log.i("getBairro",jsonObject.toString());
            // Same as the list overload, but reads the field from the single serialized object.
            bairro = jsonObject.optString("mSubLocality", null);
            PreferencesUtils.setString(Constants.PREF_AERORODO_LOCALITY,bairro);
        } catch (JSONException e) {
            Log.e("getbairro",e.toString());
        }
    }

    public static List<Address> getAddressFromSharedPreference(String bairro){
        List<Address> address=null;
        try {
            Calendar c = Calendar.getInstance();
            int weekNumberPrefference=PreferencesUtils.getInt(Constants.PREF_AERORODO_WEEKNUMBER);
            // Only the week number is compared, not the year, so a list cached in the same week of
            // an earlier year also matches.
            int weekNumberAtual=c.get(Calendar.WEEK_OF_YEAR);
            boolean isFrommesmaSemana=weekNumberPrefference==weekNumberAtual;
            String nomeBairroPrefference=PreferencesUtils.getString(Constants.PREF_AERORODO_LOCALITY);
            // A null bairro argument throws here; the catch below swallows it and the method
            // returns null.
            boolean isFromMesmoLocal=bairro.equals(nomeBairroPrefference);
            if (isFrommesmaSemana && isFromMesmoLocal){
                // The TypeToken keeps the ArrayList element type so Gson builds Address objects;
                // if either check fails, or anything throws, the result is null.
                Type type = new TypeToken<ArrayList<Address>>(){}.getType();
                address=new Gson().fromJson(PreferencesUtils.getString(Constants.PREF_AERORODO),type);
            }
        }catch (Exception e){

        }
        return address;
    }

}
