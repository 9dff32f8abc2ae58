package com.mivatro.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivatro.mobile.R;
import com.mivatro.mobile.model.User;
import com.squareup.picasso.Picasso;

/**
 * Shows a user's first and last name and photo, laid out like a shared-with row.
 */
public class UserInfoFragment extends Fragment {

    public UserInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    /**
     * Needs the fragment's view, so call it only after onCreateView.
     */
    public void setUser(User user) {
        View view = getView();
        TextView firstName = (TextView) view.findViewById(R.id.header);
        firstName.setText(user.getFirstName());
        TextView lastName = (TextView) view.findViewById(R.id.subtext);
        lastName.setText(user.getLastName());
        ImageView image = (ImageView) view.findViewById(R.id.image);
        // The same person icon is used while the photo loads and when it fails.
        Picasso.with(getActivity())
                .load(user.getPhotoUrl())
                .placeholder(R.drawable.ic_social_person)
                .error(R.drawable.ic_social_person)
                .resizeDimen(R.dimen.list_detail_image_size, R.dimen.list_detail_image_size)
                .centerInside()
                .into(image);
    }
}
