/*
 * Sample service that splits the input string on spaces into Token objects, each carrying one
 * lowercase annotation, and returns them with the original string.
 */
package com.dalvaza.bee.samples.flisservice.token;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TokenExample {
   public TokenStream tokenize(TokenInput params) {
      System.out.println("Tokenizing " + params.str);
      
      // The split drops trailing empty strings but keeps inner ones, so "a  b" yields "a", "",
      // "b"; a null str throws NullPointerException here.
      String toks[] = params.str.split(" ");
      TokenStream ret = new TokenStream();
      ret.initialStream = params.str;
      ret.tokens = new ArrayList<Token>();
      for (String s: toks) {
         Token t = new Token();
         t.value = s;
         Annotation ann = new Annotation();
         ann.str = s.toLowerCase();
         ann.tag = "lowercase";
         ann.kind = 1;
         t.annotations.add(ann);
         ret.tokens.add(t);
      }
      
      return ret;
   }
}
