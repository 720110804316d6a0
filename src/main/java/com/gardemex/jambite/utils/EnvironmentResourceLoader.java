/*
 * Loads application.properties from the app assets at construction, then answers lookups for keys
 * prefixed with the configured environment name.
 */
package com.gardemex.jambite.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EnvironmentResourceLoader {


    public Properties props = new Properties();

    public EnvironmentResourceLoader(AssetManager am) throws IOException {
        loadProps(am);
    }

    public void loadProps(AssetManager am) throws IOException {
        try (InputStream inputStream = am.open("application.properties")) {
            props.load(inputStream);
        }
    }

    public String getPropForCurrentEnvironment(String key){
        String env = props.getProperty("current.env", "local");
        // With current.env=prod, key api_url reads "prod_api_url". With no current.env set it
        // reads "local_api_url". A key that is absent returns null.
        String fullKey = env + "_" + key;
        return props.getProperty(fullKey);
    }
}
