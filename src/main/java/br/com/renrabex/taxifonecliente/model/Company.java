package br.com.renrabex.taxifonecliente.model;

import android.util.Log;

import br.com.renrabex.taxifonecliente.util.StringUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Empresa do usuário corporativo (JSON de "empresas" do login) com a hierarquia
 * nível 1 > nível 2 > unidade > departamento > centro de custo. As listas no nível da empresa
 * valem quando a empresa não usa os níveis de cima.
 */
public class Company {

    private static final String TAG = "Company";

    private String id;

    @SerializedName("nome")
    private String name;

    private String extra1;
    private List<String> extra1List;
    private String extra2;
    private List<String> extra2List;

    @SerializedName("niveis1")
    private List<Level1> level1List;

    @SerializedName("niveis2")
    private List<Level2> level2List;

    @SerializedName("unidades")
    private List<Unit> units;

    @SerializedName("departamentos")
    private List<Department> departmentList;

    @SerializedName("centrosDeCusto")
    private List<String> costCenters;

    /**
     * Nunca devolve null: sem texto ou com JSON inválido a lista vem vazia.
     */
    public static List<Company> parseCompanies(String json) {
        if (StringUtils.isNullOrEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List<Company> companies = new Gson().fromJson(json, new TypeToken<List<Company>>() {}.getType());
            return companies != null ? companies : new ArrayList<Company>();
        } catch (Exception e) {
            Log.e(TAG, "erro ao ler empresas", e);
            return new ArrayList<>();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Nome do campo extra 1 (vazio quando a empresa não pede esse campo).
     */
    public String getExtra1() {
        return extra1;
    }

    public List<String> getExtra1List() {
        return extra1List;
    }

    public boolean isShowExtra1() {
        return !StringUtils.isNullOrEmpty(extra1);
    }

    public String getExtra2() {
        return extra2;
    }

    public List<String> getExtra2List() {
        return extra2List;
    }

    public boolean isShowExtra2() {
        return !StringUtils.isNullOrEmpty(extra2);
    }

    public List<Level1> getLevel1List() {
        return level1List;
    }

    public List<Level2> getLevel2List() {
        return level2List;
    }

    public List<Unit> getUnits() {
        return units;
    }

    public List<Department> getDepartmentList() {
        return departmentList;
    }

    public List<String> getCostCenters() {
        return costCenters;
    }

    // texto exibido no spinner
    @Override
    public String toString() {
        return name;
    }
}
