/*
 * Stand-in for OpenMarkov's plugin Filter: the condition a class must meet to count as a plugin.
 */
package org.openmarkov.plugin;

import java.lang.annotation.Annotation;

public class Filter {
	private Class<? extends Annotation> annotation;

	public static Filter filter() {
		return new Filter();
	}

	public Filter toBeAnnotatedBy(Class<? extends Annotation> annotation) {
		this.annotation = annotation;
		return this;
	}

	public Class<? extends Annotation> getAnnotation() {
		return annotation;
	}

	public boolean accepts(Class<?> candidate) {
		return annotation == null || candidate.isAnnotationPresent(annotation);
	}
}
