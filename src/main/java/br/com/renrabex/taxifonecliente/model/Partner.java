/*
 * Reads the partner list from JSON with Gson and groups it by state code for display.
 * partnersByState parses the text and sends each partner's state through toStateCode, which
 * accepts a two-letter code or a full state name. Partners with no usable code are dropped. Empty,
 * null or unparseable input yields an empty map, never null.
 */
package br.com.renrabex.taxifonecliente.model;

import android.util.Log;

import br.com.renrabex.taxifonecliente.util.BrazilUtils;
import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Parceiro listado na configuração (JSON de "parceiros").
 */
public class Partner {

    private static final String TAG = "Partner";

    @SerializedName("nome")
    private String name;

    @SerializedName("telefone")
    private String phone;

    @SerializedName("cidade")
    private String city;

    @SerializedName("estado")
    private String state;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    /**
     * Agrupa os parceiros pela sigla do estado (maiúscula, ex.: "SP"), na ordem em que aparecem.
     * O estado pode vir como sigla ou por extenso; parceiros sem estado reconhecido ficam de fora.
     */
    public static LinkedHashMap<String, List<Partner>> partnersByState(String json) {
        // LinkedHashMap keeps the states in the order their first partner appears in the JSON.
        LinkedHashMap<String, List<Partner>> partnersByState = new LinkedHashMap<>();

        if (StringUtils.isNullOrEmpty(json)) {
            return partnersByState;
        }

        List<Partner> partners;
        try {
            partners = new Gson().fromJson(json, new TypeToken<List<Partner>>() {}.getType());
        } catch (Exception e) {
            Log.e(TAG, "erro ao ler parceiros", e);
            return partnersByState;
        }

        // Gson can return null, for example for the JSON text null.
        if (partners == null) {
            return partnersByState;
        }

        for (Partner partner : partners) {
            // Null elements, such as those from a JSON null inside the array, are skipped.
            if (partner == null) {
                continue;
            }
            String stateCode = toStateCode(partner.state);
            // Covers a missing state and a name toStateCode could not turn into a code.
            if (StringUtils.isNullOrEmpty(stateCode)) {
                continue;
            }
            List<Partner> list = partnersByState.get(stateCode);
            if (list == null) {
                list = new ArrayList<>();
                partnersByState.put(stateCode, list);
            }
            list.add(partner);
        }

        return partnersByState;
    }

    private static String toStateCode(String state) {
        if (state == null) {
            return null;
        }
        state = state.trim();
        // Any two-character text is taken as a code without checking it, e.g. " sp " becomes "SP";
        // longer text goes to BrazilUtils.stateNameToCode.
        if (state.length() == 2) {
            return state.toUpperCase(Locale.ROOT);
        }
        return BrazilUtils.stateNameToCode(state);
    }
}
