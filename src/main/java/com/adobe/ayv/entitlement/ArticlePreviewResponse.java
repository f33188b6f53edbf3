/*
 * Holds article preview entitlement data. The defaults mean previews are disabled, no limits are
 * set and no previews are consumed.
 */
package com.adobe.ayv.entitlement;

import java.util.HashSet;
import java.util.Set;

public class ArticlePreviewResponse extends EntitlementResponse {
  public boolean enabled = false;
  public String period = null;
  public int threshold = 0;
  public long nextPeriodStart = 0;
  public int remainingPreviews = 0;
  public Set<String> consumedPreviews = new HashSet();
}
