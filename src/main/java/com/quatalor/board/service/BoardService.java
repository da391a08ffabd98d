/*
 * Serves the message board: categories, posts whose text is stored in chunks, file references
 * attached to posts, and replies, all kept in the igcbrd tables. execute borrows one connection
 * from the IGCBASE pool, reads the option parameter and passes that connection to a single private
 * handler. Each handler runs its SQL statements one after another on that connection and returns
 * an ActionResult. The handlers share no fields; they read only the inherited request context,
 * user session and server. getPost calls itself with nested=true to load a post's neighbours,
 * savePost replaces a post's content and file rows by deleting them and inserting them again, and
 * deletePost removes child rows before the post row.
 */
package com.quatalor.board.service;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.jdbc.SqlUtil;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.board.Category;
import com.quatalor.model.board.Post;
import com.quatalor.model.board.Reply;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardService
  extends RequestHandler
{
  private static final Logger log = LoggerFactory.getLogger(BoardService.class);
  
  public BoardService(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag)
  {
    // The sixth superclass argument is fixed to false; every other argument is passed through in
    // the order it was received.
    super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
  }
  
  @Override
  public ActionResult execute()
  {
    // result stays null when option matches none of the known values, and that null is what
    // execute returns.
    ActionResult result = null;
    Connection connection = null;
    try
    {
      connection = server.connectionManager.getConnection("IGCBASE");
      
      // The option value picks the handler by exact, case-sensitive comparison.
      String option = requestContext.parameters.get("option");
      if (option.equals("list"))
      {
        result = listPosts(connection);
      }
      else
      {
        if (option.equals("list_category"))
        {
          result = listCategories(connection);
        }
        else
        {
          if (option.equals("add_categ"))
          {
            result = addCategory(connection);
          }
          else if (option.equals("del_categ"))
          {
            result = deleteCategory(connection);
          }
          else if (option.equals("get"))
          {
            // Passing nested=false makes getPost load the full post, including content, files,
            // replies and neighbours, and raise its read count.
            result = getPost(connection, requestContext.parameters.get("uid"), false);
          }
          else if (option.equals("save"))
          {
            result = savePost(connection);
          }
          else if (option.equals("save_reply"))
          {
            result = saveReply(connection);
          }
          else
          {
            if (option.equals("delete")) {
              result = deletePost(connection);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      // A failure from any handler lands here. The connection is released and the variable is
      // cleared before the finally block runs, so the second release call gets null. The error is
      // then logged and returned as an error result with code 900 and the exception's message.
      server.connectionManager.releaseConnection("IGCBASE", connection);
      connection = null;
      log.error("error on board service", e);
      return errorResult(900, e.getMessage(), e);
    }
    finally
    {
      // This runs after a normal return and also after the catch block.
      server.connectionManager.releaseConnection("IGCBASE", connection, 2);
      connection = null;
    }
    return result;
  }
  
  /**
   * Creates a category only if no existing row has the same name. The name lookup and the insert
   * are two separate statements on the caller's connection.
   */
  private ActionResult addCategory(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    
    String sql = "";
    List<Object> parameters = new ArrayList();
    
    String name = null;
    String title = null;
    
    sql = "SELECT n10.cuid, n10.name, n10.title, n10.sid, n10.cdate, n10.mdate FROM igcbrdcateg n10  WHERE name=?";
    
    name = requestContext.parameters.get("name");
    title = requestContext.parameters.get("title");
    parameters.add(name);
    
    boolean foundName = false;
    try
    {
      pstmt = connection.prepareStatement(sql);
      try
      {
        SqlUtil.bindParams(pstmt, parameters, 0);
        
        rs = pstmt.executeQuery();
        // Only existence matters here. Any matching row sets the flag, however many rows there
        // are.
        while (rs.next()) {
          foundName = true;
        }
        rs.close();
        rs = null;
      }
      finally
      {
        if (pstmt != null) {
          pstmt.close();
        }
        pstmt = null;
      }
    }
    catch (SQLException e)
    {
      throw new GenericException(e);
    }
    // Rejecting here leaves the table unchanged. The message reaches the client through execute's
    // error result.
    if (foundName) {
      throw new GenericException("name already exists");
    }
    sql = "INSERT INTO igcbrdcateg (cuid, name, title, sid, cdate, mdate) VALUES ( ?, ?, ?, ?, ?, ?)";
    
    parameters.clear();
    // The new cuid is a fresh UUID text. The creator's internal id is stored as sid, and cdate and
    // mdate are each taken from the current time in milliseconds.
    parameters.add(CommonUtil.newUuidText());
    parameters.add(name);
    parameters.add(title);
    parameters.add(userSession.internalId);
    parameters.add(Long.valueOf(CommonUtil.currentMillis()));
    parameters.add(Long.valueOf(CommonUtil.currentMillis()));
    try
    {
      pstmt = connection.prepareStatement(sql);
      try
      {
        SqlUtil.bindParams(pstmt, parameters, 0);
        pstmt.executeUpdate();
      }
      finally
      {
        if (pstmt != null) {
          pstmt.close();
        }
        pstmt = null;
      }
    }
    catch (SQLException e)
    {
      throw new GenericException(e);
    }
    // A successful add returns a result that carries no data.
    ActionResult result = new ActionResult();
    
    return result;
  }
  
  /**
   * Deletes a category only when no post in igcbrdmain still points at its cuid. This method
   * therefore does not remove a category that posts still reference.
   */
  private ActionResult deleteCategory(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String sql = "";
    List<Object> parameters = new ArrayList();
    try
    {
      String cuid = null;
      
      sql = "SELECT iuid FROM igcbrdmain  WHERE cuid=?";
      
      cuid = requestContext.parameters.get("cuid");
      parameters.add(cuid);
      
      boolean refExists = false;
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          
          rs = pstmt.executeQuery();
          // Any referencing post is enough to block the delete, however many there are.
          while (rs.next()) {
            refExists = true;
          }
          rs.close();
          rs = null;
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      if (refExists) {
        throw new GenericException("need to remove content before delete category!");
      }
      sql = "DELETE FROM igcbrdcateg WHERE cuid=?";
      
      parameters.clear();
      parameters.add(cuid);
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      ActionResult result = new ActionResult();
      
      return result;
    }
    catch (Exception e)
    {
      throw new GenericException(e);
    }
  }
  
  /**
   * Returns all categories as Category objects, newest cdate first. An empty table gives an empty
   * list, not null.
   */
  private ActionResult listCategories(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    ArrayList<Object> parameters = new ArrayList();
    String sql = "";
    
    // title is selected twice; the loop reads it by column name, so the duplicate has no effect on
    // the mapped object.
    sql = "SELECT n10.cuid, n10.name, n10.title, n10.sid, n10.title, n10.cdate, n10.mdate FROM igcbrdcateg n10  ORDER BY cdate DESC";
    
    List<Category> data = new ArrayList();
    try
    {
      pstmt = connection.prepareStatement(sql);
      try
      {
        // The query has no placeholders and the parameter list is empty, so nothing is bound.
        SqlUtil.bindParams(pstmt, parameters, 0);
        
        rs = pstmt.executeQuery();
        while (rs.next())
        {
          Category entry = new Category();
          entry.id = rs.getString("cuid");
          entry.sessionId = rs.getString("sid");
          entry.name = rs.getString("name");
          entry.title = rs.getString("title");
          
          entry.setCdate(rs.getLong("cdate"));
          entry.setMdate(rs.getLong("mdate"));
          
          // Both timestamps are turned into text with the session's formatting settings, so the
          // displayed form depends on the requesting user.
          entry.mdateText = CommonUtil.formatWithConfig(userSession, entry.getMdate());
          entry.cdateText = CommonUtil.formatWithConfig(userSession, entry.getCdate());
          
          data.add(entry);
        }
        rs.close();
        rs = null;
      }
      finally
      {
        if (pstmt != null) {
          pstmt.close();
        }
        pstmt = null;
      }
    }
    catch (SQLException e)
    {
      throw new GenericException(e);
    }
    ActionResult result = new ActionResult();
    result.data = data;
    
    return result;
  }
  
  /**
   * Lists post headers, optionally filtered by category, and attaches each listed post's file
   * references. Content and replies are not loaded here.
   */
  private ActionResult listPosts(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    List<Object> parameters = new ArrayList();
    String sql = "";
    String cuid = null;
    String categ = null;
    
    cuid = requestContext.parameters.get("cuid");
    categ = requestContext.parameters.get("categ");
    
    sql = "SELECT n10.iuid, n10.cuid, n10.sid, n10.author, n10.read_cnt, n10.title, n10.cdate, n10.mdate, n10.priority, n11.title AS categ FROM igcbrdmain n10 INNER JOIN igcbrdcateg n11 ON n10.cuid=n11.cuid ";
    // A cuid filter takes precedence over a category name. For example, cuid=X with categ=news
    // filters on n10.cuid only. With both missing or empty, every post is listed.
    if ((cuid != null) && (!cuid.isEmpty())) {
      sql = sql + " WHERE n10.cuid=?";
    } else if ((categ != null) && (!categ.isEmpty())) {
      sql = sql + " WHERE n11.name=?";
    }
    // Posts are ordered by priority first, then newest first. A post with priority 1 therefore
    // appears before any priority 0 post, whatever their dates.
    sql = sql + " ORDER BY n10.priority DESC, n10.cdate DESC";
    
    List<Post> data = new ArrayList();
    // These conditions must match the branch above. The same tests decide both the WHERE clause
    // and the single bound value, so the number of placeholders equals the number of parameters.
    if ((cuid != null) && (!cuid.isEmpty())) {
      parameters.add(cuid);
    } else if ((categ != null) && (!categ.isEmpty())) {
      parameters.add(categ);
    }
    // Indexes the listed posts by iuid. File rows from the second query can then be added to the
    // same Post objects that are held in data.
    Map<String, Post> iuids = new HashMap();
    try
    {
      pstmt = connection.prepareStatement(sql);
      try
      {
        SqlUtil.bindParams(pstmt, parameters, 0);
        
        rs = pstmt.executeQuery();
        while (rs.next())
        {
          Post entry = new Post();
          entry.id = rs.getString("iuid");
          entry.categoryId = rs.getString("cuid");
          entry.categoryName = rs.getString("categ");
          entry.sessionId = rs.getString("sid");
          entry.title = rs.getString("title");
          
          entry.setCdate(rs.getLong("cdate"));
          entry.setMdate(rs.getLong("mdate"));
          
          entry.mdateText = CommonUtil.formatWithConfig(userSession, entry.getMdate());
          entry.cdateText = CommonUtil.formatWithConfig(userSession, entry.getCdate());
          
          entry.author = rs.getString("author");
          // The category title, read through the alias categ, becomes categoryName. The post's
          // priority is selected but not copied into the Post.
          entry.readCount = rs.getInt("read_cnt");
          
          data.add(entry);
          
          iuids.put(entry.id, entry);
        }
        rs.close();
        rs = null;
      }
      finally
      {
        if (pstmt != null) {
          pstmt.close();
        }
        pstmt = null;
      }
    }
    catch (SQLException e)
    {
      throw new GenericException(e);
    }
    // Attach the file references of every listed post
    sql = "SELECT n10.iuid, n10.cuid, n10.sid, n10.author, n10.read_cnt, n10.title, n10.cdate, n10.mdate, n10.priority, n11.fuid, n11.name FROM igcbrdmain n10 INNER JOIN igcbrdfiles n11 ON n10.iuid=n11.buid ";
    try
    {
      pstmt = connection.prepareStatement(sql);
      try
      {
        // This query has no filter and joins every post with its files. Rows whose iuid was not
        // listed above, such as posts outside the requested category, fail the map check and are
        // skipped.
        rs = pstmt.executeQuery();
        while (rs.next())
        {
          String iuid = rs.getString("iuid");
          String fuid = rs.getString("fuid");
          String fname = rs.getString("name");
          if (iuids.containsKey(iuid))
          {
            // Each file becomes a map with the keys fuid and fname, the same shape that savePost
            // reads back from a submitted post.
            Map<String, String> map = new HashMap();
            map.put("fuid", fuid);
            map.put("fname", fname);
            iuids.get(iuid).getFiles().add(map);
          }
        }
        rs.close();
        rs = null;
        
        // The result is built inside the inner try, so the statement is closed by the finally
        // block after the return value has been prepared.
        ActionResult result = new ActionResult();
        result.data = data;
        
        return result;
      }
      finally
      {
        if (pstmt != null) {
          pstmt.close();
        }
        pstmt = null;
      }
    }
    catch (Exception e)
    {
      throw new GenericException(e);
    }
  }
  
  /**
   * Loads one post by iuid. With nested=false it also loads content, files and replies, raises the
   * read count, and loads the previous and next posts of the same category.
   */
  private ActionResult getPost(Connection connection, String uid, boolean nested)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    List<Object> parameters = new ArrayList();
    String sql = "";
    try
    {
      Post entry = null;
      
      sql = "SELECT iuid, author, title, priority, cuid, read_cnt, cdate, mdate FROM igcbrdmain WHERE iuid=?";
      
      // For an unknown uid no row is found and entry stays null. All later steps are then skipped,
      // and the result carries null data.
      parameters.add(uid);
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          rs = pstmt.executeQuery();
          if (rs.next())
          {
            entry = new Post();
            entry.categoryId = rs.getString("cuid");
            entry.id = rs.getString("iuid");
            entry.author = rs.getString("author");
            entry.title = rs.getString("title");
            entry.priority = rs.getInt("priority");
            entry.readCount = rs.getInt("read_cnt");
            entry.setCdate(rs.getLong("cdate"));
            entry.setMdate(rs.getLong("mdate"));
            
            entry.mdateText = CommonUtil.formatWithConfig(userSession, entry.getMdate());
            entry.cdateText = CommonUtil.formatWithConfig(userSession, entry.getCdate());
          }
          rs.close();
          rs = null;
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      // A nested call stops after the main row, so neighbours are loaded without content, files,
      // replies, a read-count increase or neighbours of their own. This is also what stops the
      // recursion after one level.
      if (!nested && entry != null)
      {
        sql = "SELECT n10.cuid, n10.iuid, n10.seq, n10.content  FROM igcbrdcnt n10  WHERE n10.iuid=?  ORDER BY n10.seq ASC";
        
        parameters.clear();
        parameters.add(uid);
        try
        {
          pstmt = connection.prepareStatement(sql);
          try
          {
            SqlUtil.bindParams(pstmt, parameters, 0);
            
            rs = pstmt.executeQuery();
            while (rs.next()) {
              // Chunks arrive in ascending seq order and are added one at a time. finishContent is
              // called once, after the last chunk has been added.
              entry.addContent(rs.getString("content"));
            }
            entry.finishContent();
            rs.close();
            rs = null;
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
        }
        catch (SQLException e)
        {
          throw new GenericException(e);
        }
        sql = "SELECT n10.fuid, n10.name FROM igcbrdfiles n10 WHERE n10.buid=?";
        
        parameters.clear();
        parameters.add(uid);
        try
        {
          pstmt = connection.prepareStatement(sql);
          try
          {
            SqlUtil.bindParams(pstmt, parameters, 0);
            
            rs = pstmt.executeQuery();
            while (rs.next())
            {
              Map<String, String> map = new HashMap();
              map.put("fuid", rs.getString("fuid"));
              map.put("fname", rs.getString("name"));
              // Files use the same fuid and fname map shape as in listPosts.
              entry.getFiles().add(map);
            }
            rs.close();
            rs = null;
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
        }
        catch (SQLException e)
        {
          throw new GenericException(e);
        }
        // Replies are ordered by last modification, most recent first. Their dates are set as
        // numbers but are not formatted to text here.
        sql = "SELECT n10.ruid, n10.sid, n10.title, n10.cdate, n10.mdate FROM igcbrdrep n10 WHERE n10.pid=? ORDER BY n10.mdate DESC";
        
        parameters.clear();
        parameters.add(uid);
        try
        {
          pstmt = connection.prepareStatement(sql);
          try
          {
            SqlUtil.bindParams(pstmt, parameters, 0);
            
            rs = pstmt.executeQuery();
            while (rs.next())
            {
              Reply reply = new Reply();
              reply.id = rs.getString("ruid");
              reply.title = rs.getString("title");
              reply.sessionId = rs.getString("sid");
              reply.setCdate(rs.getLong("cdate"));
              reply.setMdate(rs.getLong("mdate"));
              entry.getReplies().add(reply);
            }
            rs.close();
            rs = null;
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
        }
        catch (SQLException e)
        {
          throw new GenericException(e);
        }
        // The increment runs after the main row was read, so the returned readCount is the value
        // before this view. For example, a stored 4 is returned as 4 and the row becomes 5.
        sql = "UPDATE igcbrdmain SET read_cnt=read_cnt+1 WHERE iuid=?";
        
        parameters.clear();
        parameters.add(uid);
        try
        {
          pstmt = connection.prepareStatement(sql);
          try
          {
            SqlUtil.bindParams(pstmt, parameters, 0);
            pstmt.executeUpdate();
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
        }
        catch (SQLException e)
        {
          throw new GenericException(e);
        }
        // Look up the neighbouring posts of the same category
        sql = "SELECT iuid FROM igcbrdmain WHERE cuid=? ORDER BY priority DESC, cdate DESC";
        
        parameters.clear();
        parameters.add(entry.categoryId);
        String previous = null;
        String next = null;
        try
        {
          pstmt = connection.prepareStatement(sql);
          try
          {
            SqlUtil.bindParams(pstmt, parameters, 0);
            rs = pstmt.executeQuery();
            
            boolean found = false;
            String iuid = null;
            // This walks the category's posts in the same order that listPosts uses. previous
            // keeps the last id seen before the match, and next takes the first id after it. For
            // the order A, B, C and the current post B, previous is A and next is C. For A,
            // previous stays null and next is B.
            while (rs.next())
            {
              iuid = rs.getString("iuid");
              if (iuid.equals(entry.id))
              {
                found = true;
              }
              else
              {
                if (found)
                {
                  next = iuid;
                  
                  break;
                }
                previous = iuid;
              }
            }
            rs.close();
            rs = null;
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
        }
        catch (SQLException e)
        {
          throw new GenericException(e);
        }
        // Each neighbour is loaded with nested=true. If a neighbour's row has disappeared between
        // queries, its data is null and the field is left unset.
        if (previous != null)
        {
          ActionResult subResult = getPost(connection, previous, true);
          if (subResult.data != null) {
            entry.previousPost = ((Post)subResult.data);
          }
        }
        if (next != null)
        {
          ActionResult subResult = getPost(connection, next, true);
          if (subResult.data != null) {
            entry.nextPost = ((Post)subResult.data);
          }
        }
      }
      ActionResult result = new ActionResult();
      result.data = entry;
      
      return result;
    }
    catch (Exception e)
    {
      throw new GenericException(e);
    }
  }
  
  private ActionResult deletePost(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    List<Object> parameters = new ArrayList();
    String sql = "";
    try
    {
      String uid = null;
      
      // The post id is read from the request attributes, while the other handlers read their ids
      // from the parameters.
      uid = requestContext.attributes.get("uid");
      // Without duty only the author may delete the post
      if (!userSession.hasDuty())
      {
        sql = "SELECT sid FROM igcbrdmain WHERE iuid=?";
        
        parameters.clear();
        parameters.add(uid);
        String sid = null;
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          rs = pstmt.executeQuery();
          if (rs.next()) {
            sid = rs.getString("sid");
          }
          rs.close();
          rs = null;
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
        // A missing post gives a null sid and is rejected the same way as a post owned by another
        // user. Users with duty skip this lookup entirely.
        if ((sid == null) || (!sid.equals(userSession.internalId))) {
          throw new GenericException("security error!");
        }
      }
      // Replies, file references and content chunks are deleted before the post row, matched by
      // pid, buid and iuid respectively, so no child rows are left pointing at a deleted post.
      sql = "DELETE FROM igcbrdrep WHERE pid=?";
      
      parameters.clear();
      parameters.add(uid);
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      sql = "DELETE FROM igcbrdfiles WHERE buid=?";
      
      parameters.clear();
      parameters.add(uid);
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      sql = "DELETE FROM igcbrdcnt WHERE iuid=?";
      
      parameters.clear();
      parameters.add(uid);
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      sql = "DELETE FROM igcbrdmain WHERE iuid=?";
      
      parameters.clear();
      parameters.add(uid);
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      // A successful delete returns a result without data. Deleting an id that matches no rows
      // also ends here when the caller has duty.
      ActionResult result = new ActionResult();
      
      return result;
    }
    catch (Exception e)
    {
      throw new GenericException(e);
    }
  }
  
  /**
   * Inserts one reply under the post named by the uid parameter.
   */
  private ActionResult saveReply(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    try
    {
      List<Object> parameters = new ArrayList();
      Reply entry = new Reply();
      entry.id = CommonUtil.newUuidText();
      entry.title = requestContext.parameters.get("title");
      
      String sql = "INSERT INTO igcbrdrep (ruid, pid, sid, title, cdate, mdate) VALUES (?, ?, ?, ?, ?, ?)";
      
      parameters.add(entry.id);
      // The parent post id is stored as pid. That is the column getPost and deletePost use to find
      // a post's replies.
      parameters.add(requestContext.parameters.get("uid"));
      parameters.add(userSession.internalId);
      parameters.add(entry.title);
      parameters.add(Long.valueOf(CommonUtil.currentMillis()));
      parameters.add(Long.valueOf(CommonUtil.currentMillis()));
      // try-with-resources closes the statement even when the insert fails, so no manual finally
      // block is needed here.
      try (PreparedStatement pstmt = connection.prepareStatement(sql))
      {
        SqlUtil.bindParams(pstmt, parameters, 0);
        pstmt.executeUpdate();
      }
      ActionResult result = new ActionResult();
      // Returns the new Reply with its generated id and title so the caller can show it without
      // reloading the post. Its dates are not filled in.
      result.data = entry;
      
      return result;
    }
    catch (Exception e)
    {
      throw new GenericException(e);
    }
  }
  
  /**
   * Inserts or updates a post, then rewrites its content chunks and file references. Each step is
   * a separate statement on the caller's connection.
   */
  private ActionResult savePost(Connection connection)
    throws GenericException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    List<Object> parameters = new ArrayList();
    String sql = "";
    try
    {
      String uid = null;
      String iuid = null;
      
      // The payload is cast to a Post. For users without duty the priority is forced to 0 before
      // either the update or the insert, so they cannot raise a post's position.
      Post entry = (Post)requestContext.payload;
      if (!userSession.hasDuty()) {
        entry.priority = 0;
      }
      // A non-empty id means the existing post is updated. A null or empty id means a new post is
      // created. In both cases iuid holds the id used later for the content and file rows.
      if ((entry.id != null) && (!entry.id.isEmpty()))
      {
        iuid = entry.id;
        // Without duty only the author may change the post
        if (!userSession.hasDuty())
        {
          sql = "SELECT sid FROM igcbrdmain WHERE iuid=?";
          
          parameters.clear();
          parameters.add(entry.id);
          String sid = null;
          pstmt = connection.prepareStatement(sql);
          try
          {
            SqlUtil.bindParams(pstmt, parameters, 0);
            rs = pstmt.executeQuery();
            if (rs.next()) {
              sid = rs.getString("sid");
            }
            rs.close();
            rs = null;
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
          if ((sid == null) || (!sid.equals(userSession.internalId))) {
            throw new GenericException("security error!");
          }
          // Clears the list used by the ownership lookup, so the UPDATE parameters start at the
          // first placeholder.
          parameters.clear();
        }
        
        sql = "UPDATE igcbrdmain SET cuid=?, sid=?, title=?, mdate=?, author=?, priority=? WHERE iuid=?";
        
        parameters.add(entry.categoryId);
        // sid is overwritten with the current user. After an edit by a user with duty, the post
        // therefore passes later ownership checks only for that user.
        parameters.add(userSession.internalId);
        parameters.add(entry.title);
        parameters.add(Long.valueOf(CommonUtil.currentMillis()));
        parameters.add(entry.author);
        parameters.add(Integer.valueOf(entry.priority));
        parameters.add(entry.id);
      }
      else
      {
        iuid = CommonUtil.newUuidText();
        
        sql = "INSERT INTO igcbrdmain(iuid, cuid, sid, title, author, cdate, mdate, priority, read_cnt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        parameters.add(iuid);
        parameters.add(entry.categoryId);
        parameters.add(userSession.internalId);
        parameters.add(entry.title);
        parameters.add(entry.author);
        parameters.add(Long.valueOf(CommonUtil.currentMillis()));
        parameters.add(Long.valueOf(CommonUtil.currentMillis()));
        parameters.add(Integer.valueOf(entry.priority));
        // A new post starts with read_cnt 0. cdate and mdate are each read from the current time.
        parameters.add(Integer.valueOf(0));
      }
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          SqlUtil.bindParams(pstmt, parameters, 0);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      // Existing content chunks are removed first, so the stored content is rewritten from
      // scratch. For a new post this deletes nothing.
      sql = "DELETE FROM igcbrdcnt WHERE iuid=?";
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          pstmt.setString(1, iuid);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      // The content is stored in chunks of 1000 characters, ordered by seq
      sql = "INSERT INTO igcbrdcnt(cuid, iuid, seq, content) VALUES (?, ?, ?, ?)";
      
      String content = entry.getContent();
      // toClip counts the characters still to store and drops by 1000 per chunk. For a content
      // length of 2500 the chunks are 0-1000 (seq 0), 1000-2000 (seq 1) and 2000-2500 (seq 2),
      // after which toClip is -500 and the loop ends.
      int toClip = content.length();
      
      int batch = 1000;
      int seq = 0;
      int count = 0;
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          while (toClip > 0)
          {
            String chunk = null;
            if (toClip > batch) {
              // count stays 0, so chunk n covers the characters from n*1000 up to (n+1)*1000 of
              // content. The last chunk runs to the end of content.
              chunk = content.substring(count + seq * batch, batch + seq * batch);
            } else {
              chunk = content.substring(count + seq * batch, content.length());
            }
            int clipSeq = seq;
            
            parameters.clear();
            // Each chunk row stores the post's category id alongside iuid and seq. getPost reads
            // chunks back by iuid, ordered by seq.
            parameters.add(entry.categoryId);
            parameters.add(iuid);
            parameters.add(Integer.valueOf(clipSeq));
            parameters.add(chunk);
            
            SqlUtil.bindParams(pstmt, parameters, 0);
            pstmt.addBatch();
            
            toClip -= batch;
            seq++;
          }
          // All chunks are sent in one batch. Content of length 0 adds nothing to the batch.
          pstmt.executeBatch();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      // File references are replaced the same way as the content: all rows for the post are
      // deleted, then the submitted list is inserted.
      sql = "DELETE FROM igcbrdfiles WHERE buid=?";
      try
      {
        pstmt = connection.prepareStatement(sql);
        try
        {
          pstmt.setString(1, iuid);
          pstmt.executeUpdate();
        }
        finally
        {
          if (pstmt != null) {
            pstmt.close();
          }
          pstmt = null;
        }
      }
      catch (SQLException e)
      {
        throw new GenericException(e);
      }
      sql = "INSERT INTO igcbrdfiles (buid, fuid, name) VALUES (?, ?, ?)";
      // A null or empty file list leaves the post with no file rows, since the delete above has
      // already run.
      if ((entry.getFiles() != null) && (!entry.getFiles().isEmpty())) {
        try
        {
          pstmt = connection.prepareStatement(sql);
          try
          {
            for (int i = 0; i < entry.getFiles().size(); i++)
            {
              String fuid = (String)((Map)entry.getFiles().get(i)).get("fuid");
              String fname = (String)((Map)entry.getFiles().get(i)).get("fname");
              // Entries with a null or empty fuid are skipped. fname is stored as given, even when
              // it is null.
              if ((fuid != null) && (!fuid.isEmpty()))
              {
                parameters.clear();
                parameters.add(iuid);
                parameters.add(fuid);
                parameters.add(fname);
                
                SqlUtil.bindParams(pstmt, parameters, 0);
                pstmt.addBatch();
              }
            }
            pstmt.executeBatch();
          }
          finally
          {
            if (pstmt != null) {
              pstmt.close();
            }
            pstmt = null;
          }
        }
        catch (SQLException e)
        {
          throw new GenericException(e);
        }
      }
      // Success returns an empty result. The caller learns the id of a new post only by listing
      // the posts again.
      ActionResult result = new ActionResult();
      
      return result;
    }
    catch (Exception e)
    {
      throw new GenericException(e);
    }
  }
}
