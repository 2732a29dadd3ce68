// Stand-in for the Belmetix offer SDK's manager interface, which is not rebuilt here: only the
// members the app calls.
package com.belmetix.mobile.sdk;

public interface IAdManager {

	enum RegistrationMode {
		RegistrationAfterIntervalInLaunches
	}

	boolean hasValidRegistrationData();

	void startMultiOfferActivity();

	void setRegistrationInterval(int launches);

	void setRegistrationMode(RegistrationMode mode);

	void setRegistrationData(String key, String value);
}
