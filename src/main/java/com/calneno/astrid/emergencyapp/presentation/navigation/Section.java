/*
 * Base drawer entry pairing a title string resource with the fragment class it opens. Subclasses
 * override isEnabled, while the base reports disabled. equals is not overridden, so list lookups
 * compare instances.
 */
package com.calneno.astrid.emergencyapp.presentation.navigation;

import android.content.Context;

import com.calneno.astrid.emergencyapp.application.UserService;

public class Section {
	private Class fragmentClass;
	private int title;

	public Section(int title, Class fragmentClass) {
		this.title = title;
		this.fragmentClass = fragmentClass;
	}

	public Class getFragmentClass() {
		return fragmentClass;
	}

	public String getTitle(Context context) {
		return context.getString(title);
	}

    public boolean of(Class fragmentClass) {
		return this.fragmentClass.equals(fragmentClass);
	}

	public boolean isEnabled(UserService userService) {
		return false;
	}
}
