/*
 * Search outcome holder: a success flag, total count, message, and result and suggestion lists,
 * which start false, empty or zero.
 */
package com.tencent.street;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class SearchResult
{
  public boolean success = false;

  public int totalCount;

  public String message = "";

  public List<Poi> results = new ArrayList();

  public List<Poi> suggestions = new ArrayList();
  private Hashtable<String, String> extras = new Hashtable();
}
