/*
 * Holds process descriptions bound from XML under a descriptions wrapper and serves them as a
 * KenProvider. getProcesses swaps the __LOCAL__ marker in each monitoring URL for the local
 * connect host, then returns the stored list itself.
 */
package com.dalvaza.bee.ken;

import com.dalvaza.bee.BeeUtils;

import exa.bee.ken2.KenProcessDescription;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
public class KenProcessList implements KenProvider {
  @XmlElement(name = "descriptions", namespace = "exa:com.dalvaza.bee.ken", required = true)
  protected Descriptions descriptions;

  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "", propOrder = { "desc" })
  public static class Descriptions {
    @XmlElement(name = "KenProcessDescription", namespace = "exa:exa.bee.ken2", required = true)
    protected List<KenProcessDescription> desc;
    public List<KenProcessDescription> getDesc() {
      if (desc == null) {
        desc = new ArrayList<KenProcessDescription>();
      }
      return this.desc;
    }
  }

  @Override
  public List<KenProcessDescription> getProcesses() {
  	if (descriptions==null) return  null;
  	for (KenProcessDescription kpd : descriptions.getDesc()) {
  		if (kpd.getMonitoringURL()!=null) {
  			// Rewrites the stored description rather than a copy, so the change persists across
  			// calls.
  			kpd.setMonitoringURL(kpd.getMonitoringURL().replace("__LOCAL__", BeeUtils.getLocalConnectHost()));
  		}
  	}
    // The getDesc call in the loop has already replaced a null list with an empty one, so this is
    // never null.
    return descriptions.desc;
  }
}
