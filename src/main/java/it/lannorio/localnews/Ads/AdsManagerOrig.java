/*
 * Abstract base that shows or hides a primary and a secondary ViewFlipper by ad model whenever the
 * configuration changes. It picks the portrait (child 0) or landscape (child 1) view and hands
 * loading to four abstract ensure methods that subclasses implement. Both flippers must be set
 * before onConfigurationChanged runs, since neither is null checked.
 */
package it.lannorio.localnews.Ads;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ViewFlipper;

import it.lannorio.localnews.Interfaces.LifeCycleListener;

/**
 * Shows or hides two ad flippers depending on the ad model.
 */
public abstract class AdsManagerOrig implements LifeCycleListener {
	
	public ViewFlipper primaryFlipper;
	
	public ViewFlipper secondaryFlipper;
				
	/*
	 * the state
	 */

	public int adModel;
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {		
		
		boolean showFirst;
		boolean showSecond;
        // Model 1 shows both flippers, models 3 and 5 show only the primary, and every other value
        // hides both.
        if (adModel == 1) {
            showFirst = true;
            showSecond = true;
        } else {
            showFirst = adModel == 3 || adModel == 5;
            showSecond = false;
        }
        
		/*
		 * First
		 */
		if(showFirst) {
			primaryFlipper.setVisibility(View.VISIBLE);
			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {  
				primaryFlipper.setDisplayedChild(0);
				ensurePrimaryPortrait(configuration);
			} else {
				primaryFlipper.setDisplayedChild(1);
				ensurePrimaryLandscape(configuration);
			}
		} else
			primaryFlipper.setVisibility(View.GONE);
		/*
		 * Second
		 */
		if(showSecond) {
			secondaryFlipper.setVisibility(View.VISIBLE);
			if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {  
				secondaryFlipper.setDisplayedChild(0);
				ensureSecondaryPortrait(configuration);
			} else {
				secondaryFlipper.setDisplayedChild(1);
				ensureSecondaryLandscape(configuration);
			}
		} else
			secondaryFlipper.setVisibility(View.GONE);
	}

	public abstract void ensureSecondaryLandscape(Configuration configuration);
	
	public abstract void ensureSecondaryPortrait(Configuration configuration);
	
	public abstract void ensurePrimaryLandscape(Configuration configuration);
	public abstract void ensurePrimaryPortrait(Configuration configuration);
}
