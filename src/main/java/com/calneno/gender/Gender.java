/*
 * Holds a gender's machine identifier and display name, with no setters; equality and hashing use
 * both fields, so two instances with the same pair are interchangeable as list items or map keys.
 */
package com.calneno.gender;

public class Gender {

    private String identifier;
    private String name;

    public Gender(String identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Gender gender = (Gender) o;

        // Null fields are allowed: two nulls match here, and a null adds 0 to the hash.
        if (identifier != null ? !identifier.equals(gender.identifier) : gender.identifier != null)
            return false;
        if (name != null ? !name.equals(gender.name) : gender.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
