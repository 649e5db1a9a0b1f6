// Stand-in for the Places SDK (see Places): a search icon and a text field; the typed query is looked
// up with Android's Geocoder when the keyboard's search key is pressed, and the first address in the
// chosen country goes to the PlaceSelectionListener.
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {

    private String country;
    private EditText query;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(android.R.drawable.ic_menu_search);
        layout.addView(icon);
        query = new EditText(requireContext());
        query.setSingleLine();
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Any editor action runs the search, not only the search key, and the action is always
        // consumed.
        query.setOnEditorActionListener((view, actionId, event) -> search(view.getText().toString()));
        layout.addView(query, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return layout;
    }

    private boolean search(String text) {
        try {
            // The Geocoder is asked for at most five matches and the country filter runs only on
            // those, so a place in that country ranked beyond the fifth is never found.
            List<Address> addresses = new Geocoder(requireContext()).getFromLocationName(text, 5);
            for (Address address : addresses)
                if (country == null || country.equals(address.getCountryCode())) {
                    listener.onPlaceSelected(new Place(new LatLng(address.getLatitude(), address.getLongitude()), address.getAddressLine(0)));
                    return true;
                }
            listener.onError(new Status(CommonStatusCodes.ERROR, "No place found"));
        } catch (IOException e) {
            listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()));
        }
        return true;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    //The Geocoder gives every field at once
    public void setPlaceFields(List<Place.Field> fields) {
    }

    public void setHint(CharSequence hint) {
        query.setHint(hint);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }
}
