/*
 * Drawer entry that opens the learning pager under the how_to_use title; like the call entry, it
 * is enabled only after the user is completed.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import com.calneno.astrid.emergencyapp.R;
import com.calneno.astrid.emergencyapp.application.UserService;
import com.calneno.astrid.emergencyapp.presentation.learning.LearningFragment;

public class LearningSection extends Section {

    public LearningSection() {
        super(R.string.how_to_use, LearningFragment.class);
    }

	@Override
	public boolean isEnabled(UserService userService) {
		return userService.isUserCompleted();
	}
}
