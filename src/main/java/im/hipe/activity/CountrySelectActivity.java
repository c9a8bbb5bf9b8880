/*
 * Shows a list of countries sorted by name and returns the tapped country's code to the caller.
 * The country map comes from Storage if it is already held there. Otherwise it is loaded with a
 * CountryPhoneNumbersRequest on the offline spice manager, and the listener stores the result in
 * Storage for later opens. A tap puts the country code under EXTRA_COUNTRY_CODE with RESULT_OK and
 * finishes.
 */
package im.hipe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import im.hipe.Constants;
import im.hipe.R;
import im.hipe.Storage;
import im.hipe.adapter.CountrySelectAdapter;
import im.hipe.model.CountryPhoneNumber;
import im.hipe.model.CountryPhoneNumberMap;
import im.hipe.request.CountryPhoneNumbersRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CountrySelectActivity extends BaseActivity {

    private static final String TAG = "hipe.CountrySelectActivity";
    private ListView mListView;
    private CountrySelectAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar spinner shown while countries
        // load.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.auth_country_select);

        View vBack = findViewById(R.id.ivBack);
        vBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.country_select_your_country);

        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new CountrySelectAdapter(this, R.layout.auth_country_select_item);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryPhoneNumber country = (CountryPhoneNumber) parent.getItemAtPosition(position);
                onCountrySelected(country);
            }
        });

        getCountries();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left_small, R.anim.slide_out_right);
    }

    /**
     * Rebuilds the adapter from scratch: clear it, sort the map's values by name, then add each
     * one. String.compareTo is case-sensitive, so "Zambia" sorts before "aland".
     */
    private void updateCountries(CountryPhoneNumberMap countries) {
        mAdapter.clear();
        ArrayList<CountryPhoneNumber> countriesList = new ArrayList<>(countries.values());
        Collections.sort(countriesList, new Comparator<CountryPhoneNumber>() {
            @Override
            public int compare(CountryPhoneNumber lhs, CountryPhoneNumber rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });
        for (CountryPhoneNumber country : countriesList)
            mAdapter.add(country);

        // The list is notified once, after the whole batch has been added.
        mAdapter.notifyDataSetChanged();
    }

    private void onCountrySelected(CountryPhoneNumber country) {
        Intent intent = new Intent();
        intent.putExtra(Constants.EXTRA_COUNTRY_CODE, country.code);

        // Leaving through the back arrow finishes without setting a result, so the caller gets the
        // default RESULT_CANCELED.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void getCountries() {
        // The map is held on the Storage singleton. Only the first open sends a request; later
        // opens reuse the stored map.
        if (Storage.instance.mCountryPhoneNumberMap == null) {
            setProgressBarIndeterminateVisibility(true);
            CountryPhoneNumbersRequest request = new CountryPhoneNumbersRequest(this);
            getOfflineSpiceManager().execute(request, new CountryPhoneNumberRequestListener());
        } else {
            updateCountries(Storage.instance.mCountryPhoneNumberMap);
        }
    }

    private final class CountryPhoneNumberRequestListener implements RequestListener<CountryPhoneNumberMap> {
        @Override
        public void onRequestFailure(SpiceException e) {
            setProgressBarIndeterminateVisibility(false);
            Log.e(TAG, "Error in request country phone number", e);
        }

        @Override
        public void onRequestSuccess(CountryPhoneNumberMap countries) {
            setProgressBarIndeterminateVisibility(false);
            // Stored before the list is updated, so later opens skip the request.
            Storage.instance.mCountryPhoneNumberMap = countries;
            updateCountries(countries);
        }
    }
}
