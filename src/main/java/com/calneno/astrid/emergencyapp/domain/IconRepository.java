/*
 * Keeps icons as a set of Gson JSON strings under a single key in private SharedPreferences. Each
 * change reads the whole set into a list, edits it and writes the full set back with a synchronous
 * commit. Because a HashSet is used, list order is not preserved between calls. getIconForPath
 * handles paths with the "local_id_" prefix by building a DefaultIcon without any storage lookup.
 * Any other path is matched against the stored image URIs.
 */
package com.calneno.astrid.emergencyapp.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IconRepository {

	private static final String PREFS_KEY = "icon_repository_key";
	private static final String ICONS_KEY = "icon_key";
	private SharedPreferences preferences;
	private Gson gson;

	public IconRepository(Context context) {
		preferences = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		gson = new Gson();
	}

	public List<Icon> getIcons() {
		Set<String> iconsJson = preferences.getStringSet(ICONS_KEY, new HashSet<String>());
		List<Icon> icons = new ArrayList<>();
		for(String iconJson : iconsJson) {
			icons.add(gson.fromJson(iconJson, Icon.class));
		}
		return icons;
	}

	public void putIcons(List<Icon> icons) {
		// Icons that serialize to identical JSON collapse into one entry here.
		Set<String> iconStrings = new HashSet<>();
		for(Icon icon : icons) {
			iconStrings.add(gson.toJson(icon));
		}
		// Replaces the previously stored set as a whole.
		preferences.edit().putStringSet(ICONS_KEY, iconStrings).commit();
	}

	public Icon getIconForPath(String path) {
        try {
            // A null path throws here and the catch turns it into null. hasIcon screens out null
            // before it gets this far.
            if (isLocalPath(path)) {
                return createLocalIcon(path);
            } else{
                for (Icon icon : getIcons()) {
                    // The first stored icon with a matching URI wins. A stored icon with a null
                    // URI throws, and the catch then makes the whole lookup return null.
                    if (icon.getImageURI().equals(path)) {
                        return icon;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            Log.e("IconRepository", e.toString());
            return null;
        }
	}

    private boolean isLocalPath(String path) {
        return path.startsWith("local_id_");
    }

    private Icon createLocalIcon(String path) {
        return new DefaultIcon(path);
    }

	public boolean hasIcon(String path) {
		// A null or empty path counts as already having an icon.
		return path == null || path.length() == 0 || getIconForPath(path) != null;
	}

	public void removeIcon(Icon icon) {
		List<Icon> icons = getIcons();
		// Matches by Icon.equals and removes the first equal entry. When nothing matches, the
		// unchanged set is written back.
		icons.remove(icon);
		putIcons(icons);
	}

	/**
	 * Adding an icon equal to a stored one has no effect once saved, because the set drops the
	 * duplicate. Call-option and chat icons are added from two threads at once, so one add at a time.
	 */
	public synchronized void addIcon(Icon icon) {
		List<Icon> icons = getIcons();
		icons.add(icon);
		putIcons(icons);
	}
}
