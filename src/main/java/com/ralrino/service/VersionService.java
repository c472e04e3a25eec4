/*
 * Declares access to the running version, the latest build and its URL, version comparison and
 * update state.
 */
package com.ralrino.service;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.StringProperty;

public interface VersionService {

    String getVersion();

    StringProperty updateMessageProperty();

    void setLatest(String build, String url);

    int compare(String value);

    void openLatestBuild();

    BooleanBinding hasNewVersion();
}
