/*
 * Holds the photo of a post in a view model bound to the layout and reports it to the hosting
 * activity. The photo starts as the data uri of the activity's intent, unless one is already set,
 * and is replaced by any image the user picks through an ACTION_GET_CONTENT request. Each change,
 * and the first setup in onActivityCreated, ends in notifyStateChanged, which calls the activity
 * only if it implements StateListener.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;

/**
 * The photo of a post: the photo the post screen was opened with (its intent's data), or one the user picks from
 * the gallery. Tells the screen ({@link StateListener}) when it has one.
 */
public class SocialPostPhotoFragment extends Fragment {

    /** The screen holding the fragment; told when the photo changes. */
    public interface StateListener {
        void onStateChanged(SocialPostPhotoFragmentViewModel photoFragmentViewModel);
    }

    /**
     * Request code that onActivityResult matches to tell the picker's answer apart from other
     * results, which go on to super.
     */
    private static final int PICK_PHOTO_REQUEST = 4101;

    private final SocialPostPhotoFragmentViewModel viewModel = new SocialPostPhotoFragmentViewModel();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SocialPostPhotoFragmentBinding binding = SocialPostPhotoFragmentBinding.inflate(inflater, container, false);
        binding.setViewModel(viewModel);
        // Any content provider that serves images can answer; the answer comes back to
        // onActivityResult with this request code.
        binding.socialPostAddPhoto.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO_REQUEST));
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Uri photo = getActivity().getIntent().getData();
        // The null check keeps a photo already set on this instance's view model from being
        // replaced by the intent's photo if onActivityCreated runs again.
        if (photo != null && viewModel.getUri() == null) {
            viewModel.setUri(photo);
        }
        // Runs with or without a photo, so a listening activity learns the starting state even
        // when there is none.
        notifyStateChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_PHOTO_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            setPhoto(data.getData());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setPhoto(Uri photo) {
        viewModel.setUri(photo);
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        // getActivity() is null once the fragment is detached, and instanceof is false for null,
        // so nothing is called then.
        if (getActivity() instanceof StateListener) {
            ((StateListener) getActivity()).onStateChanged(viewModel);
        }
    }
}
