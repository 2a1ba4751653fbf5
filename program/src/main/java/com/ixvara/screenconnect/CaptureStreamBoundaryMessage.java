/*
 * Marks a message class as a stream boundary; runtime retention lets CaptureStreamManager detect
 * it by reflection.
 */
package com.ixvara.screenconnect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface CaptureStreamBoundaryMessage {
}
