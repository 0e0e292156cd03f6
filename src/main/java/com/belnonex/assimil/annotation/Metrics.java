/*
 * Runtime-retained field marker, so reflection can find annotated fields while the program runs.
 */
package com.belnonex.assimil.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Metrics {}
