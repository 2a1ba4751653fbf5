/*
 * Runtime-visible annotation for types, giving a byte message ID and an optional processor class
 * that defaults to Object.class.
 */
package com.ixvara.screenconnect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Message {
	byte messageID();
	Class<?> processorClass() default Object.class;
}
