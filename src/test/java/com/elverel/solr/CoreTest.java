/*
 * Checks that a Core constant's toString gives its Solr core name, while name() keeps the Java
 * constant's spelling.
 */
package com.elverel.solr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoreTest {
  @Test
  public void toStringIsTheSolrCoreNameWhileNameStaysTheConstant() {
    assertEquals("flow_draft", Core.FLOW_DRAFT.toString());
    assertEquals("FLOW_DRAFT", Core.FLOW_DRAFT.name());
  }
}
