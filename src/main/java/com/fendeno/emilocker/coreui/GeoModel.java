package com.fendeno.emilocker.coreui;

/**
 * A state or district.
 */
public class GeoModel {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Spinners show the object itself, so this is the name. */
    @Override
    public String toString() {
        return name;
    }
}
