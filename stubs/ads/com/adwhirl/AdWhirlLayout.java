// Stand-in for the AdWhirl ad mediation SDK, which is not rebuilt here: an empty view that a
// screen can hold where the ad banner would be. It fetches and shows no ad.
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	private AdWhirlInterface adWhirlInterface;

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		// The key is ignored here; the real AdWhirl layout uses it to fetch its ad setup.
		super(context);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
		adWhirlInterface = i;
	}
}
