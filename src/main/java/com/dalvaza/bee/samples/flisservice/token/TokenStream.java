/*
 * Response holder pairing the original input string with its tokens.
 */
package com.dalvaza.bee.samples.flisservice.token;

import java.util.List;

public class TokenStream {
   public String initialStream;
   public List<Token> tokens;
}
