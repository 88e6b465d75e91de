/*
 * Builds Gson instances that read and write the model's java.time values, identifier types, file
 * index and Git branch type, each through its own registered adapter. Callers choose compact or
 * indented output. Every call returns a freshly built Gson, so no configuration is shared between
 * callers. A type has to be registered here before Gson uses its custom adapter instead of
 * reflecting over its fields.
 */
package com.solmerix.hq.utils;

import com.solmerix.hq.model.GitBranch;
import com.solmerix.hq.model.adapters.CommitEntryIDAdapter;
import com.solmerix.hq.model.adapters.CommitMasterIDAdapter;
import com.solmerix.hq.model.adapters.FileIndexAdapter;
import com.solmerix.hq.model.adapters.GitBranchAdapter;
import com.solmerix.hq.model.adapters.LocalDateAdapter;
import com.solmerix.hq.model.adapters.LocalDateTimeAdapter;
import com.solmerix.hq.model.adapters.LocalTimeAdapter;
import com.solmerix.hq.model.adapters.RepositoryIDAdapter;
import com.solmerix.hq.model.adapters.TaskEntryIDAdapter;
import com.solmerix.hq.model.adapters.TaskIDAdapter;
import com.solmerix.hq.model.adapters.TaskMasterIDAdapter;
import com.solmerix.hq.model.adapters.WorkspaceIDAdapter;
import com.solmerix.hq.model.identifiers.CommitEntryID;
import com.solmerix.hq.model.identifiers.CommitMasterID;
import com.solmerix.hq.model.identifiers.RepositoryID;
import com.solmerix.hq.model.identifiers.TaskEntryID;
import com.solmerix.hq.model.identifiers.TaskID;
import com.solmerix.hq.model.identifiers.TaskMasterID;
import com.solmerix.hq.model.identifiers.WorkspaceID;
import com.solmerix.hq.model.indexes.FileIndex;
import com.genuitec.gson.Gson;
import com.genuitec.gson.GsonBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class JsonUtil {
  /**
   * Compact single-line output with the same adapters as the two-argument form.
   */
  public static Gson createGson() {
    return createGson(false);
  }
  
  public static Gson createGson(boolean prettyPrinting) {
    // Each registration binds its adapter to that exact class, so a subclass of one of these types
    // is not covered by it; Gson needs registerTypeHierarchyAdapter for that.
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter());
    builder.registerTypeAdapter(LocalDate.class, new LocalDateAdapter());
    builder.registerTypeAdapter(LocalTime.class, new LocalTimeAdapter());
    builder.registerTypeAdapter(CommitEntryID.class, new CommitEntryIDAdapter());
    builder.registerTypeAdapter(CommitMasterID.class, new CommitMasterIDAdapter());
    builder.registerTypeAdapter(TaskID.class, new TaskIDAdapter());
    builder.registerTypeAdapter(WorkspaceID.class, new WorkspaceIDAdapter());
    builder.registerTypeAdapter(FileIndex.class, new FileIndexAdapter());
    builder.registerTypeAdapter(TaskEntryID.class, new TaskEntryIDAdapter());
    builder.registerTypeAdapter(TaskMasterID.class, new TaskMasterIDAdapter());
    builder.registerTypeAdapter(RepositoryID.class, new RepositoryIDAdapter());
    builder.registerTypeAdapter(GitBranch.class, new GitBranchAdapter());
    // Pretty printing only adds indentation and line breaks; the serialized fields are the same as
    // in compact output.
    if (prettyPrinting) {
      builder.setPrettyPrinting();
    }
    return builder.create();
  }
}
