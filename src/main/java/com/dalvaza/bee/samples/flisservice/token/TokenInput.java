/*
 * Request holder for the string that tokenize splits.
 */
package com.dalvaza.bee.samples.flisservice.token;

public class TokenInput {
   public String str;
}
