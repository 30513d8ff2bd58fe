/*
 * Shows one image whose drawable resource id is passed through the arguments built by newInstance
 * and read back in onCreateView.
 */
package com.braviza.filmizaade.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.braviza.filmizaade.R;

public class TutorialFragment extends Fragment {

    private static final String ARGUMENT_IMAGE_RES = "arg_image_res";
    private static final String TAG = "TutorialActivity";

    /**
     * Arguments are kept when the fragment is recreated, so the image id is stored there and not
     * in a field.
     */
    public static TutorialFragment newInstance(int imageRes) {
        final TutorialFragment fragment = new TutorialFragment();

        final Bundle bundle = new Bundle();
        bundle.putInt(ARGUMENT_IMAGE_RES, imageRes);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container.
        final View rootView = inflater.inflate(R.layout.fragment_tutorial, null);

        // Reads the id put in by newInstance; getArguments is null if the fragment was created
        // without it.
        final int resourceId = getArguments().getInt(ARGUMENT_IMAGE_RES);

        final ImageView imageView = rootView.findViewById(R.id.tutorial_bg);
        imageView.setImageResource(resourceId);

        return rootView;
    }
}
