/*
 * Declares three no-argument callbacks about call options and chat icons.
 */
package com.calneno.astrid.emergencyapp.application.icon;

public interface ConfigurationListener {

    void callOptionsUpdated();

    void callOptionsChanged();

    void chatIconsUpdated();

}
