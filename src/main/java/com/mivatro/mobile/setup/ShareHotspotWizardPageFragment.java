/*
 * Shows the share-hotspot wizard page: a spinner of hotspots and a password field with a
 * show-password checkbox. The controller fills the page through setHotspotList, setSelectedHotspot
 * and the other setters, and hears the user's choices through a ShareHotspotPageListener. Those
 * setters touch views made in onCreateView, so they work only once the view exists. The spinner's
 * adapter and the hotspots field hold the same array, which lets a selected position map back to
 * its Hotspot.
 */
package com.mivatro.mobile.setup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivatro.mobile.R;
import com.mivatro.mobile.fragment.TogglePasswordText;
import com.mivatro.mobile.model.Hotspot;

public class ShareHotspotWizardPageFragment extends AbstractSetupWizardPageFragment {

    public interface ShareHotspotPageListener {
        void onCreate();
        void onHotspotSelected(Hotspot hotspot);
        void onPasswordEntered(String password);
        void onShowPasswordChecked(boolean checked);
    }

    /**
     * Starts as a listener that does nothing, so events raised before setListener are dropped
     * rather than failing on null.
     */
    private ShareHotspotPageListener listener = new ShareHotspotPageListener() {
        @Override
        public void onCreate() {}
        @Override
        public void onHotspotSelected(Hotspot hotspot) {}
        @Override
        public void onPasswordEntered(String password) {}
        @Override
        public void onShowPasswordChecked(boolean checked) {}
    };

    private Spinner hotspotSpinner;
    private TogglePasswordText passwordInput;
    private Hotspot[] hotspots;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Signals the listener once the activity is created; by then onCreateView has built the
        // views that the setters use.
        listener.onCreate();
    }

    public void setListener(ShareHotspotPageListener listener) {
        this.listener = listener;
    }

    public void setPasswordEnabled(boolean enabled) {
        passwordInput.setEnabled(enabled);
    }

    /**
     * Selects the first spinner item whose name equals the hotspot's name; if nothing matches, the
     * selection stays as it was. A null hotspot changes nothing.
     */
    public void setSelectedHotspot(Hotspot hotspot) {
        if (null != hotspot) {
            SpinnerAdapter adapter = hotspotSpinner.getAdapter();
            for (int i=0; i<adapter.getCount(); ++i) {
                Hotspot item = (Hotspot) adapter.getItem(i);
                if (item.getName().equals(hotspot.getName())) {
                    hotspotSpinner.setSelection(i);
                    break;
                }
            }
            if (null != hotspot.getCachedKey()) {
                // Setting the text fires afterTextChanged, so the listener also receives the
                // cached key through onPasswordEntered.
                passwordInput.getPassword().setText(hotspot.getCachedKey());
            }
        }
    }

    public void setHotspotList(Hotspot[] hotspots) {
        // Items are drawn with the hotspot name instead of the default toString text, both in the
        // closed spinner and in its drop-down.
        ArrayAdapter<Hotspot> adapter = new ArrayAdapter<Hotspot>(getActivity(), android.R.layout.simple_spinner_item, hotspots) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        hotspotSpinner.setAdapter(adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Kept so onItemSelected can turn a position back into a Hotspot; it is the same array
        // that was given to the adapter.
        this.hotspots = hotspots;
    }

    public void setShowPassword(boolean show) {
        // setChecked runs the checkbox listener only when the state changes; that listener toggles
        // the field and reports back to the page listener.
        passwordInput.getCheckbox().setChecked(show);
    }

    public boolean isShowPassword() {
        return passwordInput.getCheckbox().isChecked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_share_hotspot, container, false);
        hotspotSpinner = (Spinner) view.findViewById(R.id.hotspot_spinner);
        hotspotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the stored array directly.
                listener.onHotspotSelected(hotspots[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        passwordInput = (TogglePasswordText) view.findViewById(R.id.show_password);
        passwordInput.getPassword().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reports the full text after every edit, including the text set by
                // setSelectedHotspot.
                listener.onPasswordEntered(s.toString());
            }
        });
        passwordInput.getCheckbox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates how the field shows its text before telling the listener.
                passwordInput.showPassword(isChecked);
                listener.onShowPasswordChecked(isChecked);
            }
        });
        return view;
    }
}
