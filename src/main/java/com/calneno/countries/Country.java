/*
 * Holds one country as three strings: an identifier, a display name and a telephone code, each set
 * once in the constructor. Two instances are equal when all three fields match, with null matching
 * only null.
 */
package com.calneno.countries;

public class Country {


    private String identifier;
    private String name;
    private String telephoneCode;

    public Country(String identifier, String name, String telephoneCode) {
        this.identifier = identifier;
        this.name = name;
        this.telephoneCode = telephoneCode;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getTelephoneCode() {
        return telephoneCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Country country = (Country) o;

        // Each field comparison treats two nulls as equal and a null against a non-null as
        // unequal, so nulls never throw here.
        if (identifier != null ? !identifier.equals(country.identifier) : country.identifier != null) return false;
        if (name != null ? !name.equals(country.name) : country.name != null) return false;
        return telephoneCode != null ? telephoneCode.equals(country.telephoneCode) : country.telephoneCode == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, using 0 for null, so equal countries
        // always get equal hash codes.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (telephoneCode != null ? telephoneCode.hashCode() : 0);
        return result;
    }
}
