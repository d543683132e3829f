/*
 * Read-only lookup of cities stored in the city table, where each text value is kept wrapped in
 * double quotes. Queries add those quotes to their arguments, and parse strips them before filling
 * a City. parse then passes the country value through Countries.getCountryName. Results come
 * either filtered by postal code and country, sorted by name, or unfiltered.
 */
package ro.calmevan.wistim.data_sets;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ro.calmevan.wistim.data_model.City;
import ro.calmevan.wistim.database.CityTable;
import ro.calmevan.wistim.database.DatabaseOpenHelper;
import ro.calmevan.wistim.utils.Countries;

public class CityDS {
    private static CityDS instance = null;

    /**
     * Single shared instance, created on the first call.
     */
    public static CityDS getInstance() {
        if (instance == null) {
            instance = new CityDS();
        }
        return instance;
    }

    //-----------------------------------------------------------------------------------
    private DatabaseOpenHelper dbOpenHelper;
    private SQLiteDatabase db;

    private CityDS() {
        dbOpenHelper = DatabaseOpenHelper.getInstance();
        db = dbOpenHelper.getWritableDatabase();
    }

    //-----------------------------------------------------------------------------------
    public List<City> findByPostalCode(String postal_code, String country) {
        // For postal code 12345 and country AB the arguments become "\"12345\"" and "\"AB\"".
        // Results are ordered by the stored name.
        Cursor cursor = null;
        List<City> cities = new ArrayList<>();

        // Values are stored wrapped in double quotes
        String[] selectionArgs = {"\"" + postal_code + "\"", "\"" + country + "\""};

        try {
            cursor = db.query("city",
                    CityTable.COLUMNS,
                    "postal_code = ? AND " +
                            "(country)" + " = ? ",
                    selectionArgs,
                    null,
                    null,
                    "name");

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    City city = parse(cursor);
                    cities.add(city);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cities;
    }

    //-----------------------------------------------------------------------------------
    public List<City> findAll() {
        // Returns every city with no filter or ordering; an empty table yields an empty list.
        Cursor cursor = null;
        List<City> cities = new ArrayList<>();

        try {
            cursor = db.query("city",
                    CityTable.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    City city = parse(cursor);
                    cities.add(city);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cities;
    }

    //-----------------------------------------------------------------------------------
    private City parse(Cursor cursor) {
        // After unquoting, the country value goes through Countries.getCountryName, so City holds
        // that converted value rather than the stored text.
        City city = new City();
        
        city.setPostalCode(removeCitationMarks(cursor.getString(cursor.getColumnIndex("postal_code"))));
        city.setCountry(Countries.getCountryName(removeCitationMarks(cursor.getString(cursor.getColumnIndex("country")))));
        city.setName(removeCitationMarks(cursor.getString(cursor.getColumnIndex("name"))));

        return city;
    }

    //-----------------------------------------------------------------------------------
    private String removeCitationMarks(String text) {
        // Drops the first and last characters without checking that they are quotes. For example
        // "\"Oslo\"" gives Oslo, while null or anything shorter than three characters, such as
        // "\"\"", gives the empty string.
        if (text == null || text.length() < 3) {
            return "";
        }

        return text.substring(1, text.length() - 1);
    }
}
