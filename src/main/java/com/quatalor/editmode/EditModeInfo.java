/*
 * Runtime-retained class annotation that marks an edit-mode plugin; its name is the key
 * EditModeManager registers the class under.
 */
package com.quatalor.editmode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Edit mode annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface EditModeInfo {
    String name();

    String icon();

    // Annotated classes that omit tooltip get "[default]".
    String tooltip() default "[default]";
}
