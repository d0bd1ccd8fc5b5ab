// Stand-in for the ProviGen 1.x API, written for this project because no registry serves that version.
package com.tjeannin.provigen.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Makes a column UNIQUE; value() is the ON CONFLICT clause, e.g. "REPLACE". */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Unique {
    String value();
}
