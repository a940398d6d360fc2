/*
 * Lets the user search a server for places by name, save a chosen result through PlaceManager, and
 * pick or delete an already saved place, then reports the outcome to the caller through the
 * activity result. Typing enables the search button. A click runs fetchPlaceTask in the
 * background, which builds the query, parses the JSON reply into RPlace rows, and then, on the UI
 * thread, stores them in searchResult and lists their labels. Tapping a result looks it up in
 * searchResult by the same position. Saved places are read from PlaceManager once in onCreate and
 * shown by placesAdapter.
 */
package it.lannorio.localnews.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.lannorio.localnews.DataBase.PlaceManager;
import it.lannorio.localnews.Globals;
import it.lannorio.localnews.R;
import it.lannorio.localnews.models.Place;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEditPlaceActivity extends AppCompatActivity  implements ListView.OnItemClickListener, TextWatcher
{
    public EditText searchField;
    public Button addButton;
    public ProgressBar progressBar;
    public ListView placesListView;
    /**
     * Filled once in onCreate from PlaceManager. The adapter and the row click handlers index into
     * it by list position.
     */
    public ArrayList<Place> savedPlaces;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Globals globals = Globals.getInstance(getApplicationContext());
        globals.init(getApplication());

        setContentView(R.layout.activity_add_edit_place);
        addButton = findViewById(R.id.button2);
        progressBar = findViewById(R.id.progressBar3);
        searchField = findViewById(R.id.editText);
        searchField.addTextChangedListener(this);
        // Stays disabled until onTextChanged sees at least two non-blank characters.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown here and hidden in onPostExecute, whether the fetch succeeded or not.
                progressBar.setVisibility(View.VISIBLE);
                (new fetchPlaceTask(AddEditPlaceActivity.this)).execute(searchField.getText().toString());
            }
        });
        placesListView = (ListView) findViewById(R.id.addPlacelistView);
        placesListView.setOnItemClickListener(this);

        ListView saved = findViewById(R.id.placeslistView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        savedPlaces = PlaceManager.getInstance().getPlaces();
        saved.setAdapter(new placesAdapter());

        // Default result code if the user leaves without choosing anything. Choosing or deleting a
        // place replaces it with 11211.
        setResult(13251);

        // The focus request is queued on the main looper, so it runs after onCreate has returned
        // and the layout exists.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                searchField.requestFocus();
            }
        });
    }




// ----------------------------------------------------------------------------
// ---- Add results listener
// ----------------------------------------------------------------------------

    public Result searchResult;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l)
    {
        // searchResult is null before the first search finishes and after a failed one. In that
        // case the list shows a single "Error" row, and tapping it does nothing. The size check
        // also ignores positions beyond the parsed results.
        if(searchResult!=null)
            if(searchResult.places!=null&&searchResult.places.size()>position)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddEditPlaceActivity.this);
                builder.setTitle(R.string.dialog_add_place_title);
                builder.setMessage(getString(R.string.dialog_add_place_text, searchResult.places.get(position).place.name));
                builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RPlace selected = searchResult.places.get(position);
                        PlaceManager.getInstance().addPlace(selected.place);
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("place", selected.place.name);
                        // 11211 together with the "place" extra tells the caller which place name
                        // to show.
                        setResult(11211, returnIntent);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.dialog_negative, null);
                builder.show();
            }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        // For example, " a " trims to "a" (length 1) and keeps the button disabled, while "ab"
        // enables it.
        if(s.toString().trim().length()<2) addButton.setEnabled(false);
        else addButton.setEnabled(true);
    }

    @Override
    public void afterTextChanged(Editable editable) { }



    public class Result {
        public List<RPlace> places;
    }

    /**
     * One server match. admin and countryName are optional and only feed the list label; place
     * holds the name, country and coordinates that get saved on confirmation.
     */
    public class RPlace
    {
        public String admin;
        public String countryName; // Country full name
        public Place place = new Place(); // Place object
    }

    public class fetchPlaceTask extends AsyncTask<String, Void, Result> {

        public AddEditPlaceActivity activity;


        public fetchPlaceTask(AddEditPlaceActivity activity) {
            this.activity = activity;
        }

        @Override
        public Result doInBackground(String... name) {

            // Example: searching "San Marco" with an Italian locale and a known location gives
            // "/api/place?name=San+Marco&lang=it&lat=…&lon=…". URLEncoder uses form encoding,
            // which turns spaces into "+".
            String uri = "/api/place";
            Locale currentLocale = getResources().getConfiguration().locale;
            String lang = currentLocale.getLanguage();
            uri += "?name=" + URLEncoder.encode(name[0])+"&lang="+lang;
            Location loc = null;
            Globals globals = Globals.getInstance(getApplicationContext());
            // lastLocation is preferred over searchLocation. If both are null, no coordinates are
            // sent.
            if(globals.lastLocation!=null) loc = globals.lastLocation;
            else if (globals.searchLocation!=null) loc = globals.searchLocation;
            if(loc!=null)uri += "&lat="+loc.getLatitude()+"&lon="+loc.getLongitude();
            try {
                String data = Globals.fetchFromServers(getApplicationContext(), uri);
                // An empty or null reply makes the task return null, which shows the "Error" row.
                if (data==null || "".equals(data)) return null;
                // Each element needs "coords" as a [lat, lon] array, plus "name" and "country". A
                // missing key throws a JSONException, which is caught below, and the whole result
                // becomes null instead of a partial list.
                JSONArray arr = new JSONArray(data);
                Result r = new Result();
                r.places = new ArrayList<>();
                for(int i=0; i< arr.length(); i++)
                {
                    JSONObject obj = arr.getJSONObject(i);
                    // Create RPlace object
                    RPlace rp = new RPlace();
                    // Coordinates
                    JSONArray coords = obj.getJSONArray("coords");
                    // The coordinates are narrowed from double to float to fit Place.
                    rp.place.lat = (float) coords.getDouble(0);
                    rp.place.lon = (float) coords.getDouble(1);
                    rp.place.name = obj.getString("name");
                    rp.place.country = obj.getString("country");
                    rp.admin = obj.has("admin") ? obj.getString("admin") : null;
                    rp.countryName = obj.has("countryname") ? obj.getString("countryname") : null;
                    // Add to list
                    r.places.add(rp);
                }
                return r;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSONException.
            return null;
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            ArrayList<String> places = new ArrayList<>();
            // Stored before rendering, so onItemClick reads the same list. Labels are added in the
            // same order, so each row's position equals its index in result.places.
            activity.searchResult = result;
            if(result==null) {
                places.add("Error");
                ListView list = placesListView;
                list.setAdapter(new ArrayAdapter<>(AddEditPlaceActivity.this, android.R.layout.simple_list_item_1, places));
            } else {
                for(RPlace p : result.places)
                {
                    String pName = p.place.name;
                    // Example: name "Springfield", admin "Illinois", countryName null and country
                    // "US" give "Springfield, Illinois, US". countryName wins over country when
                    // both are present.
                    if(p.admin!=null&&!p.admin.isEmpty()) pName += ", " + p.admin;
                    if(p.countryName!=null&&!p.countryName.isEmpty())
                        pName += ", " + p.countryName;
                    else if(p.place.country!=null&&!p.place.country.isEmpty())
                        pName += ", " + p.place.country;
                    places.add(pName);
                }

                ListView list = placesListView;
                list.setAdapter(new ArrayAdapter<>(AddEditPlaceActivity.this, android.R.layout.simple_list_item_1, places));
            }
        }
    }



// -----------------------------------------------------------------------
// ---- Saved places List
// -----------------------------------------------------------------------

    public class placesAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // Reports 0 rows when savedPlaces is null or empty.
            if(savedPlaces!=null && savedPlaces.size()>=1) return savedPlaces.size();
            else return 0;
        }

        @Override
        public Object getItem(int i)
        {
            if(savedPlaces!=null) return savedPlaces.get(i);

            else return null;
        }

        @Override
        public long getItemId(int i) { return i;}

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (savedPlaces == null) return null;

            LayoutInflater inflater = getLayoutInflater();
            // Each call inflates a fresh row and binds its two listeners to this row's position.
            View rowView = inflater.inflate(R.layout.activity_add_edit_list_item, parent, false);
            TextView placeName = (TextView) rowView.findViewById(R.id.place_name);
            placeName.setText(savedPlaces.get(position).name);

            Button delBtn = (Button) rowView.findViewById(R.id.delete_btn);
            delBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(AddEditPlaceActivity.this);
                    builder.setTitle(R.string.dialog_delete_place_title);
                    builder.setMessage(getString(R.string.dialog_delete_place_text,savedPlaces.get(position).name));
                    builder.setPositiveButton(R.string.dialog_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            final Place place = savedPlaces.get(position);
                            // The place is removed from PlaceManager, and the activity finishes
                            // with 11211 but no "place" extra, so the caller gets no name back.
                            PlaceManager.getInstance().removePlace(place);
                            setResult(11211);
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_negative, null);
                    builder.show();
                }
            });

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping a saved row returns its name the same way a new addition does,
                    // without changing the saved list.
                    Place place = savedPlaces.get(position);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("place", place.name);
                    setResult(11211, returnIntent);
                    finish();
                }
            });

            return rowView;
        }
    }

}
