/*
 * Defines the provider's authorities, content URIs, MIME types and table columns, plus static
 * helpers that turn column enums into SQL fragments and projection arrays. Each table class
 * (Share, User, Hotspot, Checkin) pairs a path taken from Table with a Column enum whose constants
 * carry SQLite type declarations, and derives its projection arrays from that enum when the class
 * loads. Follower and Follow describe joined results instead: their projections merge other
 * tables' columns minus an exclusion list, plus aliased names in their own Column enums. URI
 * helpers add path segments under each table's contentUri.
 */
package com.mivatro.mobile.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.mivatro.mobile.common.Each;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Constants for data provider. The contract between the client and the data provider
 * contains definitions for the supported URIs and columns.
 */
public class Contract {

  public static final String authority = "com.mivatro.mobile.provider"; 
  public static final Uri BASE_CONTENT_URI = 
      Uri.parse("content://" + authority); 
  
  public static final String authorityLocal = "com.mivatro.mobile.provider.local";
  public static final Uri BASE_CONTENT_URI_LOCAL =
      Uri.parse("content://" + authorityLocal);
  
  public enum SyncState {
    none,
    create,    
    read,
    update,    
    delete,
    creating,
    reading,    
    updating,    
    deleting,
    not_found,
    cached, 
    ignored;
    
    /**
     * Builds a selection on a column named after the constant, e.g. cached gives "cached=?"; the
     * value is bound separately through the selection arguments.
     */
    public String toWhereString() {
      return name() + "=?";
    }
    
    public String toWhereNotString() {
      return name() + "!=?";
    }
  }
  
  /**
   * Holds create and ignored, and needsCreateStates holds read, reading, not_found and cached;
   * both are built once from fixed lists when Contract loads.
   */
  public static final Set<SyncState> noUpdateSyncStates = 
      new HashSet<SyncState>(Arrays.asList(SyncState.create, SyncState.ignored));
  
  public static final Set<SyncState> needsCreateStates = 
      new HashSet<SyncState>(Arrays.asList( 
          SyncState.read, SyncState.reading, SyncState.not_found, SyncState.cached));  
  
  /**
   * Each constant's name() is used as a URI path segment and as a table name, e.g. followers gives
   * the path "followers".
   */
  public enum Table {
    hotspots,
    users,
    shares,
    follows,
    followers,
    checkins,
     
  }

  
  /**
   * Lets the helpers below work on any table's Column enum; name() is supplied by Enum itself, so
   * implementers only add the type and the selection builders.
   */
  public interface ColumnEnum {
    public String getType();
    public String name();
    public String toWhereString();
    public String toWhereNotString();
  }
  
  /**
   * Every implementation returns sync_state.name(), i.e. "sync_state", whichever constant it is
   * called on.
   */
  public interface HasSyncStateColumn {
    public String getSyncStateColumnName();
  }

  /**
   * Concatenates the arrays in argument order, keeping duplicates. Calls with exactly two arrays
   * resolve to the overload below instead, which gives the same concatenation.
   */
  public static ColumnEnum[] joinTableColumns(ColumnEnum[]...column) {
    List<ColumnEnum> ret = new ArrayList<ColumnEnum>();
    for (ColumnEnum[] col: column) {
      ret.addAll(Arrays.asList(col));
    }
    return  ret.toArray(new ColumnEnum[ret.size()]);
  }
  
  public static ColumnEnum[] joinTableColumns(ColumnEnum[] a, ColumnEnum ...b) {
    List<ColumnEnum> ret = new ArrayList<ColumnEnum>(Arrays.asList(a));
    ret.addAll(Arrays.asList(b));
    return  ret.toArray(new ColumnEnum[ret.size()]);
  }
  
  /**
   * Concatenates a then b, dropping any column equal to one in ex. Equality is enum identity, so
   * excluding Share.Column._id leaves User.Column._id in place.
   */
  public static ColumnEnum[] joinTableColumnsEx(ColumnEnum[] a, ColumnEnum[] b, ColumnEnum ...ex) {
    List<ColumnEnum> ret = new ArrayList<ColumnEnum>();
    List<ColumnEnum> excolumns = Arrays.asList(ex);
    ColumnEnum[][] allcolumns = new ColumnEnum[][] { a, b };
    for (ColumnEnum[] columns : allcolumns) {
      for (ColumnEnum column : columns) {
        if (!excolumns.contains(column)) {
          ret.add(column);
        }
      }
    }
    return  ret.toArray(new ColumnEnum[ret.size()]);
  }
  
  /**
   * Uses name(), not toString(), so no type declaration is included; an empty argument list gives
   * "".
   */
  public static String commaJoin(ColumnEnum...columns) {
      StringBuilder buf = new StringBuilder();
      for (ColumnEnum c: columns) {
          // Puts the separator before every name but the first.
          if (buf.length() != 0) {
            buf.append(", ");
          }
          buf.append(c.name());
      }
      return buf.toString();
  }
  
  /**
   * Appends the suffix after every name, e.g. suffix "=?" with Share _id and user_id gives "_id=?,
   * user_id=?".
   */
  public static String commaJoin(String suffix, ColumnEnum...columns) {
    StringBuilder buf = new StringBuilder();
    for (ColumnEnum c: columns) {
        if (buf.length() != 0) {
          buf.append(", ");
        }
        buf.append(c.name());
        buf.append(suffix);
    }
    return buf.toString();
  }
  
  /**
   * Qualifies each column with the table but keeps its plain name as the alias, e.g. ("shares",
   * Share.Column._id) gives "shares._id as _id".
   */
  public static String namespaceSelect(String tableName, ColumnEnum...columns) {
      StringBuilder buf = new StringBuilder();
      for (ColumnEnum c: columns) {
          if (buf.length() != 0) {
            buf.append(", ");
          }
          buf.append(tableName).append(".").append(c.name()).append(" as ").append(c.name());
      }
      return buf.toString();
  }
  
  /**
   * Aliases as model_column, e.g. ("users", "user", User.Column._id) gives "users._id as
   * user__id", the same form as the names in Follow.Column and Follower.Column.
   */
  public static String namespaceMap(String tableName, String modelName, ColumnEnum...columns) {
    StringBuilder buf = new StringBuilder();
    for (ColumnEnum c: columns) {
        if (buf.length() != 0) {
          buf.append(", ");
        }
        buf.append(tableName).append(".").append(c.name()).append(" as ").append(modelName).append("_").append(c.name());
    }
    return buf.toString();
  }
  
  /**
   * Returns an array as long as columns, writing each column's name() into the slot given by the
   * index that Each.withIndex pairs with it.
   */
  public static String[] createProjection(ColumnEnum...columns) {
    String[] ret = new String[columns.length];
    for (Each.Indexed<ColumnEnum> column: Each.withIndex(columns)) {
      ret[column.index] = column.value.name();
    }
    return ret;
  }
  
  public static class Follower implements BaseColumns {

    public static final String path = Table.followers.name();
    public static final Uri contentUri = Contract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    /**
     * Gives "vnd.android.cursor.dir/mivatro.syncadapter.followers". The item type uses
     * vnd.android.cursor.item.
     */
    public static final String collectionMimeType = 
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/mivatro.syncadapter." + path;  
    public static final String itemMimeType = 
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mivatro.syncadapter." + path;
 
    public static Uri contentUri(long hotspotId) {
      return contentUri.buildUpon().appendPath(Long.toString(hotspotId)).build();
    }
  
    public static Uri itemUri(long hotspotId, long userId) {
      return contentUri(hotspotId).buildUpon().appendPath(Long.toString(userId)).build();
    }
    
    /**
     * Share columns removed from the merged projection below, together with userMapColumns and
     * joinColumns.
     */
    public static ColumnEnum[] shareIdColumns = new ColumnEnum[] {
      Share.Column._id, Share.Column.last_updated, Share.Column.share_id, 
      Share.Column.hotspot_id, Share.Column.user_id, Share.Column.sync_state, Share.Column.shared_key};
    
    public static ColumnEnum[] userMapColumns = new ColumnEnum[] { 
      User.Column._id, User.Column.sync_state,
      User.Column.last_updated, User.Column.public_key };
    
    public static ColumnEnum[] joinColumns = new ColumnEnum[] {
      User.Column.user_id   
    };
    
    /**
     * Keeps the User columns not excluded (uid, first_name, last_name, provider, photo_url,
     * contact) followed by share_state and follow_state: 11 minus 5 plus 9 minus 7 gives 8
     * columns. It reads other classes' enums, which Java initializes on first access.
     */
    public static ColumnEnum[] baseProjectionColumns = joinTableColumnsEx(
      User.Column.values(),
      Share.Column.values(),  
      joinTableColumns(shareIdColumns,
        userMapColumns, joinColumns));
    
    /**
     * Mixes columns from three tables; createProjection keeps only their names, so the tables
     * these names come from are not part of the resulting strings.
     */
    public static final ColumnEnum[] idProjection = new ColumnEnum[] { 
      Hotspot.Column._id,  
      Hotspot.Column.hotspot_id,  
      User.Column.user_id, Share.Column.share_id 
    };
    public static final String[] idProjectionString = createProjection(idProjection);
    
    public enum Column implements ColumnEnum {
      user__id, // source: User.Column
      user_sync_state, //source: User.Column
      user_last_updated,  //source: User.Column
    ;
      /**
       * These constants declare no storage type, so getType returns null.
       */
      public String getType() { return null; }
      public String toWhereString() {
        return name() + "=?";
      }
      public String toWhereNotString() {
        return name() + "!=?";
      }
    } 
    
    public static final String tableName = path;
  }
  
  public static class Follow implements BaseColumns {
    public static final String path = Table.follows.name();
    public static final Uri contentUri = 
        Contract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    public static final String collectionMimeType = 
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/mivatro.syncadapter." + path;  
    public static final String itemMimeType = 
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mivatro.syncadapter." + path; 
    
    /**
     * Merged into defaultProjection ahead of the other columns and also excluded from
     * baseProjectionColumns, so each such column appears once.
     */
    public static ColumnEnum[] hotspotIdColumns = new ColumnEnum[] {
      Hotspot.Column._id, Hotspot.Column.last_updated,
      Hotspot.Column.hotspot_id, Hotspot.Column.user_id};
    
    public static ColumnEnum[] shareIdColumns = new ColumnEnum[] {
        Share.Column.sync_state, Share.Column.shared_key }; 
  
    // Columns used to help query
    public static ColumnEnum[] hotspotMapColumns = new ColumnEnum[] {
      Hotspot.Column.sync_state, Hotspot.Column.shared_key }; 
    
    public static ColumnEnum[] shareMapColumns = new ColumnEnum[] {
        Share.Column._id, Share.Column.user_id,
        Share.Column.last_updated }; 
    
    public static ColumnEnum[] userMapColumns = new ColumnEnum[] {
      User.Column._id, User.Column.sync_state,
      User.Column.last_updated }; 
    
    public static ColumnEnum[] joinedColumns = new ColumnEnum[] {
      Share.Column.hotspot_id, User.Column.user_id }; 
 
    public enum Column implements ColumnEnum {
      user__id, // source: User.Column
      user_sync_state, //source: User.Column
      user_last_updated, //source: User.Column
      share__id, //source: Share.Column
      share_user_id, //source: Share.Column
      hotspot_sync_state, //source: Hotspot.Column 
      share_last_updated, //source: Share.Column
    ;
      public String getType() { return null; }
      public String toWhereString() {
        return name() + "=?";
      }
      public String toWhereNotString() {
        return name() + "!=?";
      }
    }
    
    /**
     * Hotspot keeps wifi_state, name, bssid, hidden and cached_key (5); User keeps its columns
     * except _id, sync_state, last_updated and user_id (7); Share keeps share_id, share_state and
     * follow_state (3), giving 15 columns.
     */
    public static ColumnEnum[] baseProjectionColumns = joinTableColumnsEx(
       joinTableColumns(Hotspot.Column.values(), User.Column.values()),
       Share.Column.values(),  
       joinTableColumns(hotspotMapColumns, userMapColumns,
           shareMapColumns, joinedColumns, 
           hotspotIdColumns, shareIdColumns));
         
    /**
     * Field initializers run in declaration order, so baseProjectionColumns must stay above this
     * line; otherwise it is still null here and the join fails at class load. Total is 4 + 2 + 15
     * + 7 = 28 columns with no repeated name.
     */
    public static ColumnEnum[] defaultProjection = joinTableColumns(hotspotIdColumns,
        shareIdColumns, baseProjectionColumns, Column.values());
        
    public static final String[] defaultProjectionString = createProjection(defaultProjection);
    
    public static final ColumnEnum[] idProjection = new ColumnEnum[] {
      Hotspot.Column._id, Share.Column.share_id, 
      Hotspot.Column.hotspot_id, Hotspot.Column.user_id };
    public static final String[] idProjectionString = createProjection(idProjection);
    
    /**
     * E.g. 7 gives .../follows/7, which itemUri(long, String) extends with the hotspot name.
     */
    public static Uri contentByUserUri(long userId) {
      return contentUri.buildUpon().appendPath(Long.toString(userId)).build();
    }
  
    /**
     * The "_" segment separates a local row id, .../follows/_/5, from the user-id form
     * .../follows/5.
     */
    public static Uri itemUri(int rowId) {
      return contentUri.buildUpon().appendPath("_").appendPath(Integer.toString(rowId)).build();
    }
    
    public static Uri itemUri(long userId, String hotspotName) {
      return contentByUserUri(userId).buildUpon().appendPath(hotspotName).build();
    }
    
    /**
     * Gives .../follows/hotspot/42; the literal "hotspot" segment sits where contentByUserUri puts
     * a user id.
     */
    public static Uri itemByHotspotUri(long hotspotId) {
      return contentUri.buildUpon().appendPath("hotspot").appendPath(Long.toString(hotspotId)).build();
    }
    
    
    public static final String tableName = path;
  }
   
  public static class Share implements BaseColumns {
    public static final String path = Table.shares.name();
    public static final Uri  contentUri = Contract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    public static final String collectionMimeType = 
                         ContentResolver.CURSOR_DIR_BASE_TYPE  + "/mivatro.syncadapter." + path;
    public static final String itemMimeType = 
                         ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mivatro.syncadapter." + path;
    
    /**
     * Each constant's argument is its SQLite column declaration, kept in type; toString joins it
     * to the name, e.g. "_id INTEGER PRIMARY KEY".
     */
    public enum Column implements ColumnEnum, HasSyncStateColumn {
      _id("INTEGER PRIMARY KEY"),  
      sync_state("STRING NOT NULL DEFAULT 'none'"),
      share_id("LONG"),
      hotspot_id("LONG NOT NULL"),
      user_id("LONG NOT NULL"),
      share_state("STRING"),
      follow_state("STRING"),
      shared_key("STRING"),
      last_updated("LONG")
  ;
      private String type;
      
      Column(String s) { type = s; }
      public String getType() { return type; }
      public String toString() { return  String.format("%s %s", name(), type); }
      
      public String getSyncStateColumnName() {
        return sync_state.name();
      }
      
      public String toWhereString() {
        return name() + "=?";
      }
      
      public String toWhereNotString() {
        return name() + "!=?";
      }
    }
    public static final String tableName = path;
    /**
     * The whole enum in declaration order, so adding a constant widens the default projection too.
     */
    public static final Column[] defaultProjection = Column.values();
    public static final String[] defaultProjectionString = createProjection(defaultProjection);
    
    public static final Column[] idProjection = new Column[] {  
        Column._id, Column.hotspot_id, Column.user_id, Column.share_id };
    public static final String[] idProjectionString = createProjection(idProjection);
    
    
    public static Uri itemUri(int rowId) {
      return contentUri.buildUpon().appendPath("_").appendPath(Integer.toString(rowId)).build();
    }
    
    /**
     * Gives .../shares/42/7, hotspot id first, then user id.
     */
    public static Uri itemUri(long hotspotId, long userId) {
      return contentUri.buildUpon().appendPath(Long.toString(hotspotId))
          .appendPath(Long.toString(userId)).build();
    }
    
  }
 
  public static class User implements BaseColumns {
    public static final String path = Table.users.name(); 
    public static final Uri  contentUri = Contract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    public static final String collectionMimeType = 
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/mivatro.syncadapter." + path;  
    public static final String itemMimeType = 
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mivatro.syncadapter." + path;
    
    public enum Column implements ColumnEnum, HasSyncStateColumn {
      _id("INTEGER PRIMARY KEY"),  
      sync_state("STRING NOT NULL DEFAULT 'none'"),
      user_id("LONG NOT NULL"),
      uid("STRING"),
      first_name("STRING"),
      last_name("STRING"),
      provider("STRING"),
      photo_url("STRING"),
      contact("STRING"),
      public_key("STRING"),
      last_updated("LONG")
  ;
      private String type;
      
      Column(String s) { type = s; }
      public String getType() { return type; }
      public String toString() { return  String.format("%s %s", name(), type); }
      
      public String getSyncStateColumnName() {
        return sync_state.name();
      }
      
      public String toWhereString() {
        return name() + "=?";
      }
      
      public String toWhereNotString() {
        return name() + "!=?";
      }
    }
    public static final String tableName = path;
    public static final Column[] defaultProjection = Column.values();
    public static final String[] defaultProjectionString = createProjection(defaultProjection);
    /**
     * idProjectionString below lists the same two columns directly rather than using this array,
     * so the two must be changed together.
     */
    public static final Column[] idProjection = new Column[] {
      Column._id, Column.user_id
    };
    public static final String[] idProjectionString = createProjection(Column._id, Column.user_id);
    
    /**
     * Uri.Builder.appendPath encodes the segment, so an id containing "/" stays a single segment.
     */
    public static Uri itemUri(String userId) {
      return contentUri.buildUpon().appendPath(userId).build();
    }
    
    /**
     * Overload choice matters: an int argument selects itemUri(int) and gives .../users/_/5, while
     * a long gives .../users/5.
     */
    public static Uri itemUri(long userId) {
      return itemUri(Long.toString(userId));
    }
    
    public static Uri itemUri(int rowId) {
      return contentUri.buildUpon().appendPath("_").appendPath(Integer.toString(rowId)).build();
    }
  }
  

  public static class Hotspot implements BaseColumns {
    public static final String path = Table.hotspots.name(); 
    public static final Uri contentUri = Contract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    public static final String collectionMimeType = 
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/mivatro.syncadapter." + path;  
    public static final String itemMimeType = 
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mivatro.syncadapter." + path;
    
    /**
     * The constant called name does not clash with Enum.name(); fields and methods live in
     * separate namespaces, and name.name() returns "name".
     */
    public enum Column implements ColumnEnum, HasSyncStateColumn {
      _id("INTEGER PRIMARY KEY"),
      sync_state("STRING NOT NULL DEFAULT 'none'"),
      wifi_state("STRING NOT NULL DEFAULT 'none'"),
      hotspot_id("LONG"),
      name("STRING"),
      bssid("STRING"),
      hidden("INTEGER"),
      shared_key("STRING"),
      cached_key("STRING"),
      user_id("LONG"),
      last_updated("LONG")
      ;
      private String type;
      
      Column(String s) { type = s; }
      public String getType() { return type; }
      public String toString() { return  String.format("%s %s", name(), type); }
      
      public String toWhereString() {
        return name() + "=?";
      }
      
      public String toWhereNotString() {
        return name() + "!=?";
      }
      
      public String getSyncStateColumnName() {
        return sync_state.name();
      }
    }
    public static final String tableName = path;
    public static final Column[] defaultProjection = Column.values();
    public static final String[] defaultProjectionString = createProjection(defaultProjection);
    
    public static final Column[] idProjection = new Column[] {  
        Column._id, Column.hotspot_id, Column.user_id, Column.name };
    public static final String[] idProjectionString = createProjection(idProjection);
    
    public static Uri itemUri(String hotspotId) {
      return contentUri.buildUpon().appendPath(hotspotId).build();
    }
    
    public static Uri itemUri(long hotspotId) {
      return itemUri(Long.toString(hotspotId));
    }
    
    public static Uri itemUri(int rowId) {
      return contentUri.buildUpon().appendPath("_").appendPath(Integer.toString(rowId)).build();
    }
    
    /**
     * Gives .../hotspots/7/Home for user 7 and hotspot name "Home", each part encoded as its own
     * segment.
     */
    public static Uri itemUri(long userId, String hotspotName) {
      return contentUri.buildUpon().appendPath(Long.toString(userId)).appendPath(hotspotName).build();
    }
    
    /**
     * The literal "by-address" segment keeps this form apart from the user-id and row-id paths,
     * e.g. .../hotspots/by-address/Home/addr.
     */
    public static Uri itemUri(String name, String address) {
      return contentUri.buildUpon().appendPath("by-address").appendPath(name).appendPath(address).build();
    }
    
    /**
     * Adds a query parameter "refresh" set to "true" or "false"; the path is unchanged.
     */
    public static Uri itemUri(String name, String address, boolean refresh) {
      return itemUri(name, address).buildUpon().appendQueryParameter("refresh", Boolean.valueOf(refresh).toString()).build();
    }
  }

  public static class Checkin implements BaseColumns {

    public static final String path = Table.checkins.name();
    public static final Uri contentUri = Contract.BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    public static final String collectionMimeType = 
        ContentResolver.CURSOR_DIR_BASE_TYPE + "/mivatro.syncadapter." + path;  
    public static final String itemMimeType = 
        ContentResolver.CURSOR_ITEM_BASE_TYPE + "/mivatro.syncadapter." + path;
    
    public enum Column implements ColumnEnum, HasSyncStateColumn {
      _id("INTEGER PRIMARY KEY"),
      sync_state("STRING NOT NULL DEFAULT 'none'"),
      checkin_id("LONG"),
      hotspot_id("LONG NOT NULL"),
      user_id("LONG NOT NULL"),
      timestamp("LONG"),
      data("STRING"),
      last_updated("LONG")
      ;
      private String type;
      
      Column(String s) { type = s; }
      public String getType() { return type; }
      public String toString() { return  String.format("%s %s", name(), type); }
      
      public String getSyncStateColumnName() {
        return sync_state.name();
      }
      
      public String toWhereString() {
        return name() + "=?";
      }
      
      public String toWhereNotString() {
        return name() + "!=?";
      }
    }
    public static final String tableName = path;
    public static final Column[] defaultProjection = Column.values();
    public static final String[] defaultProjectionString = createProjection(defaultProjection);
    
    public static final Column[] idProjection = new Column[] {  
        Column._id, Column.hotspot_id, Column.user_id };
    public static final String[] idProjectionString = createProjection(idProjection);
    
    public static Uri itemUri(int rowId) {
      return contentUri.buildUpon().appendPath("_").appendPath(Integer.toString(rowId)).build();
    }
    
    /**
     * The method shares its name with the contentUri field; inside it the bare name refers to the
     * field, so this gives .../checkins/42.
     */
    public static Uri contentUri(long hotspotId) {
      return contentUri.buildUpon().appendPath(Long.toString(hotspotId)).build();
    }
    
    /**
     * Gives .../checkins/42/7, built on the single-id form above.
     */
    public static Uri contentUri(long hotspotId, long userId) {
      return contentUri(hotspotId).buildUpon().appendPath(Long.toString(userId)).build();
    }
  }
}
