/*
 * Copies one revision row from a JDBC result set, read by column name, into private fields exposed
 * only through getters.
 */
package com.quatalor.export;

import java.sql.ResultSet;

public class RevisionRecord {

  private String  itemUid;

  private String  parentId;

  private String  contentName;

  private String  description;

  private String  memo;

  private int     mcType;

  private String  node;

  /**
   * Filled from column revise; status comes from pstatus.
   */
  private int     revision;

  private long    modifiedDate;

  private int     status;

  /**
   * Reads the row the caller has already positioned with next(). SQL NULL gives null for strings
   * and 0 for the numeric fields. Any read failure, such as an absent column, surfaces as
   * IllegalStateException with the cause attached.
   */
  public RevisionRecord(ResultSet rs) {

    try {

      this.itemUid = rs.getString("iuid");
      this.parentId = rs.getString("pid");

      this.contentName = rs.getString("cname");

      this.description = rs.getString("description");

      this.memo = rs.getString("memo");

      this.mcType = rs.getInt("mctype");

      this.node = rs.getString("node");
      this.revision = rs.getInt("revise");

      this.modifiedDate =  rs.getLong("mdate");
      this.status = rs.getInt("pstatus");

    } catch (Exception e1) {
      throw new IllegalStateException("Unable to read revision record", e1);
    }
  }

  public String getItemUid() {
    return itemUid;
  }

  public String getParentId() {
    return parentId;
  }

  public String getContentName() {
    return contentName;
  }

  public String getDescription() {
    return description;
  }

  public String getMemo() {
    return memo;
  }

  public int getMcType() {
    return mcType;
  }

  public String getNode() {
    return node;
  }

  public int getRevision() {
    return revision;
  }

  public long getModifiedDate() {
    return modifiedDate;
  }

  public int getStatus() {
    return status;
  }

}
