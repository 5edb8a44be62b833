/*
 * Wraps GenderResource to supply the gender list for the stored context, with no caching here.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.content.Context;

import com.calneno.gender.Gender;
import com.calneno.gender.GenderResource;

import java.util.List;

public class GenderService {

    private Context context;

    public GenderService(Context context) {
        this.context = context;
    }

    public List<Gender> getGenders() {
        return GenderResource.getGenders(context);
    }
}
