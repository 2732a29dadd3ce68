// Stand-in for the Belmetix offer SDK, which is not rebuilt here: the manager keeps the
// registration data it is given and shows no offer.
package com.belmetix.mobile.sdk;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public class AdManagerFactory {

	public static IAdManager createInstance(Application application) {
		return new IAdManager() {
			private final Map<String, String> registrationData = new HashMap<String, String>();

			public boolean hasValidRegistrationData() {
				return registrationData.containsKey("first_name") && registrationData.containsKey("last_name")
						&& registrationData.containsKey("email");
			}

			public void startMultiOfferActivity() {
			}

			public void setRegistrationInterval(int launches) {
			}

			public void setRegistrationMode(RegistrationMode mode) {
			}

			public void setRegistrationData(String key, String value) {
				registrationData.put(key, value);
			}
		};
	}
}
