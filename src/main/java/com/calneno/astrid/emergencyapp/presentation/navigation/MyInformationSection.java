/*
 * Drawer entry that opens the first registration step under the my_information title and is always
 * enabled, so it stays reachable before the user is completed.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.presentation.registration.part1.RegistrationPart1Fragment;

public class MyInformationSection extends Section {

    public MyInformationSection() {
        super(R.string.my_information, RegistrationPart1Fragment.class);
    }

	@Override
	public boolean isEnabled(UserService userService) {
		return true;
	}
}
