/*
 * Mutable holder for one token's text and its annotations, starting empty.
 */
package com.dalvaza.bee.samples.flisservice.token;

import java.util.ArrayList;
import java.util.List;

public class Token {
   public String value;
   public List <Annotation> annotations = new ArrayList<Annotation>();
}
