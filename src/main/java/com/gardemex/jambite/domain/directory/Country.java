package com.gardemex.jambite.domain.directory;

/**
 * A line of res/raw/countries: name, ISO 3166 two-letter code and, when known, the dialling code.
 */
public class Country {

    private String name;
    private String countryIsoCode;
    private String code;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryIsoCode() {
        return countryIsoCode;
    }

    public void setCountryIsoCode(String countryIsoCode) {
        this.countryIsoCode = countryIsoCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
