/*
 * Applies a batch of registry changes received through the jBeegistryUpdate service call. Each
 * entry becomes a delete, a plain value addition, or the addition of an object parsed from the
 * entry's value for its service group. All of them are collected into one BeegistryChange, applied
 * together through GlobalBeegistry, and an accepted status is returned.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.BeegistryChange;
import com.dalvaza.bee.GlobalBeegistry;

import exa.bee.BeegistryChangeStatus;
import exa.bee.JBeegistryUpdate;
import exa.bee.JBeegistryUpdateEntry;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/** Adds and remove entries in the beegistry */
@XmlRootElement
public class BeegistryUpdater {
   /**
    * Unchecked, so it leaves jBeegistryUpdate without a throws clause; inside this class the name
    * Error refers to this type rather than java.lang.Error.
    */
   static public class Error extends RuntimeException {
      private static final long serialVersionUID = 1L;
      public Error(String message) {
         super(message);
      }
      public Error(final String message, final Throwable cause) {
         super(message, cause);
      }
   }

   // /BeegistryUpdater/jBeegistryUpdate
   public BeegistryChangeStatus jBeegistryUpdate(JBeegistryUpdate params) {
      logger.info("Dynamic config update starting");
      long now = System.currentTimeMillis();
      {
         BeegistryChange change = new BeegistryChange();
         // Any bad entry throws before applyChanges, so nothing in the batch is applied; a valid
         // delete followed by an entry of type "update" changes nothing.
         for (JBeegistryUpdateEntry entry : params.getJBeegistryUpdateEntry()) {
            if (entry.getType().equals("delete")) {
               change.addDelete(entry.getKey());
            } else if (entry.getType().equals("simple_add")) {
               change.addEntry(entry.getKey(), entry.getValue());
            } else if (entry.getType().equals("complex_add")) {
               try {
                  Object ret = GlobalBeegistry.instance().parseObject(entry.getValue(),
                        entry.getServiceGroup());
                  change.addEntry(entry.getKey(), ret);
               } catch (Exception e) {
                  String errorMessage = "Failed to handle dynamic entry: " + entry.getKey();
                  throw new Error(errorMessage, e);
               }
            } else {
               throw new Error("Illegal change entry, type " + entry.getType());
            }
         }
         GlobalBeegistry.instance().applyChanges(change);
      }
      logger.info("Dynamic config update done in " + (System.currentTimeMillis() - now) + "ms");
      BeegistryChangeStatus ret = new BeegistryChangeStatus();
      // Accepted is always true here; failures surface only as exceptions.
      ret.setAccepted(true);
      return ret;
   }
   private static Logger logger = Logger.getLogger("bee");
}
