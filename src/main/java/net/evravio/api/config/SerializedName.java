package net.evravio.api.config;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the YAML key of a config field; a dot nests the key under a section.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializedName {

    String value();
}
