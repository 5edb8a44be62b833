package com.calneno.astrid.emergencyapp.domain.chaticon;

import com.google.gson.annotations.SerializedName;

/**
 * One <img/> element read with gson-xml; "@src" maps the src attribute.
 */
public class Img {

    @SerializedName("@src")
    private String src;

    public String getSrc() {
        return src;
    }
}
