package br.com.renrabex.taxifonecliente.repository;

/**
 * android.location.Address como o Gson o gravava (nomes dos campos internos).
 */
class MigrationAddress {

	String mFeatureName;
	String mThoroughfare;
	String mSubThoroughfare;
	String mSubLocality;
	String mSubAdminArea;
	String mAdminArea;
	String mCountryName;
	String mPostalCode;
	double mLatitude;
	double mLongitude;
}
