/*
 * Drawer entry that opens the emergency call screen under the emergency_call title and is enabled
 * only once the user service reports the user completed.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.presentation.call.HomeFragment;

public class HomeSection extends Section {

	public HomeSection() {
		super(R.string.emergency_call, HomeFragment.class);
	}

	@Override
	public boolean isEnabled(UserService userService) {
		return userService.isUserCompleted();
	}
}
