package ro.calmevan.wistim.data_model;

/**
 * Plain holder for one row of the city table, used to fill in the city from a postal code.
 */
public class City {
    private String postalCode;
    private String country;
    private String name;

    /**
     * Every field starts null until its setter runs.
     */
    public City() {
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * Holds the country name that CityDS looked up, not the raw country code.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
