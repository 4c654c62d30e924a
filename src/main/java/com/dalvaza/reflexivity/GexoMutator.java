/*
 * Supplies the candidate classes for an annotated element from its @XmlElements annotation, with
 * each listed @XmlElement adding its type().
 */
package com.dalvaza.reflexivity;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.lang.reflect.AnnotatedElement;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

/**
 * Variant of {@link Mutator} to deal with the gexo access (@XmlElements/@XmlElement.type)
 */
public class GexoMutator extends Mutator {
    
    private enum TypeFunction implements Function<XmlElement,Class<?>> {
        INSTANCE
        ;
        @Override
        public Class<?> apply(XmlElement input) {
            return input.type();
        }
    }
    
    @Override
    protected Iterable<Class<?>> enumeratesClasses(String typeName, AnnotatedElement annotatedElement , Class<?> valueType) {
        // A null element and an element without @XmlElements both give an empty list, so only
        // elements with that annotation produce candidates.
        if (annotatedElement == null) {
            return Collections.emptyList();
        }
        
        // Is the element annotated with XmlElements ?
        XmlElements annotation = annotatedElement.getAnnotation(XmlElements.class);
        if (annotation == null) {
            return Collections.emptyList();
        }
                
        // Returns a lazy Guava view that reads each type from the annotation array during
        // iteration, in declaration order.
        return Iterables.transform(Arrays.asList(annotation.value()), TypeFunction.INSTANCE);
    }
}
