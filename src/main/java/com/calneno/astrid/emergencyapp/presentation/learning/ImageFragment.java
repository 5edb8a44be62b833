/*
 * Shows a single drawable full-size as one page of the learning pager. newInstance stores the
 * resource ID in a field, and onCreateView reads it when the view is built, so the ID must be set
 * before the view is created.
 */
package com.calneno.astrid.emergencyapp.presentation.learning;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.calneno.astrid.emergencyapp.R;

public class ImageFragment extends Fragment {

	private int drawableID;
	private ImageView imageView;

	public ImageFragment() {
		// Retaining the instance keeps drawableID across configuration changes, because the ID is
		// held only in this field and not in fragment arguments.
		this.setRetainInstance(true);
	}

	public static ImageFragment newInstance(Integer drawableID) {
		ImageFragment imageFragment = new ImageFragment();
		imageFragment.drawableID = drawableID;
		return imageFragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        imageView = view.findViewById(R.id.screen_shot_view);
        imageView.setImageResource(drawableID);
		return view;
	}
}
