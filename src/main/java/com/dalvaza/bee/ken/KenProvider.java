/*
 * Source of process descriptions; KenProcessList supplies them from bound XML.
 */
package com.dalvaza.bee.ken;

import exa.bee.ken2.KenProcessDescription;

import java.util.List;

public interface KenProvider {
  public List<KenProcessDescription> getProcesses() ;
}
