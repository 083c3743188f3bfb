/*
 * Plain public data fields of a created-task reply.
 */
package com.torvito.sdk.backend.model;

public class GigsCreatedResponse {
  public int task_id;
  public int coin;
  public int submitted_id;
  public String title;
}
