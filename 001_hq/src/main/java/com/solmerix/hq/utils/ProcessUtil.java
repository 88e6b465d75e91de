/*
 * Handles operating-system processes: finding this JVM's own id, finding other processes by name,
 * killing them, and probing whether an id is alive. Except for getPID, each method shells out
 * through Runtime.exec. It picks a Windows or Unix-style command through isWindows, which reads
 * the os.name property on every call. Failures are swallowed rather than thrown, so callers see a
 * null, a short or empty list, or nothing at all, never an exception.
 */
package com.solmerix.hq.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ProcessUtil {
  
  private ProcessUtil() { }
  
  /**
   * Tries three sources in turn, each reached only if the previous one throws. First is
   * ProcessHandle through reflection, so the class still loads on Java 8. Next is the JVM's
   * internal management object. Last is the runtime name, which has the form pid@host. Returns
   * null if all three fail.
   */
  public static String getPID() {
    try {
      // java 9 onward
      Class<?> processHandleClass = Class.forName("java.lang.ProcessHandle");
      Method currentMethod = processHandleClass.getMethod("current");
      Object currentProcessHandle = currentMethod.invoke(null);
      Method pidMethod = processHandleClass.getDeclaredMethod("pid");
      Object pid = pidMethod.invoke(currentProcessHandle);
      return String.valueOf(pid);
    }
    catch (Exception e) {
      // java 7 + 8
      try {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Reads a private field of the platform's runtime bean implementation; newer JVMs can
        // refuse setAccessible, which sends control to the last fallback.
        Field jvmField = runtime.getClass().getDeclaredField("jvm");
        jvmField.setAccessible(true);
        Object management = jvmField.get(runtime);
        Class<?> vmManagementClass = Class.forName("sun.management.VMManagement");
        Method getProcessIdMethod = vmManagementClass.getMethod("getProcessId");
        getProcessIdMethod.setAccessible(true);
        Integer pid = (Integer) getProcessIdMethod.invoke(management);
        return String.valueOf(pid);
      } catch (Exception e1) {
        try {
          String processName = ManagementFactory.getRuntimeMXBean().getName();
          // For a runtime name such as 4242@buildhost this returns 4242.
          return processName.split("@")[0];
        } catch (Exception e2) {
          return null;
        }
      }
    }
  }
  
  /**
   * Find the ids of processes whose listing line contains the given name.
   */
  public static List<String> findProcesses(String processNamePrefix) {
    List<String> processIds = new ArrayList<>();
    String command;
    if (isWindows()) {
      command = "cmd /c tasklist";
    } else {
      command = "ps -A";
    }
    try {
      Process process = Runtime.getRuntime().exec(command);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = reader.readLine()) != null) {
        // Matches case-insensitively anywhere in the line, not only at its start, so any line that
        // contains the text is picked up.
        if (line.toLowerCase().contains(processNamePrefix.toLowerCase())) {
          if (isWindows()) {
            // tasklist lines look like "java.exe   4242 Console 1 ...", so the id is the second
            // whitespace-separated token; the length check skips lines with fewer tokens.
            String[] tokens = line.split("\\s+");
            if (tokens.length > 1)
              processIds.add(tokens[1]);
          }
          else {
            // ps -A lines start with the id, often right-aligned with leading spaces, hence the
            // trim before taking the first token.
            String[] tokens = line.trim().split("\\s+");
            processIds.add(tokens[0]);
          }
        }
      }
      reader.close();
      // Waits for the listing command to end only after its output has been read to the end.
      process.waitFor();
    }
    catch (IOException e) {
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag so the caller can still see it; the ids collected so far are
      // still returned.
      Thread.currentThread().interrupt();
    }
    return processIds;
  }
  
  public static void killProcess(String PID) {
    try {
      if (isWindows()) {
        // Force-kills the process. The command is started but not awaited, and its exit status is
        // not checked.
        Runtime.getRuntime().exec("taskkill /F /PID " + PID);
      }
      else {
        Runtime.getRuntime().exec("kill -9 " + PID);
      }
    }
    catch (IOException e) { }
  }

  /**
   * Exit code 0 of the probe command counts as the process being present.
   */
  public static boolean exists(String PID) {
    // only plain numeric ids are handed to the shell
    if (PID == null || !PID.matches("\\d+")) {
      return false;
    }
    int code = 0;
    try {
      if (isWindows()) {
        // findstr exits with 0 only when the filtered tasklist output contains the id text, so the
        // exit code serves as the answer.
        code = Runtime.getRuntime().exec("cmd /c \"tasklist /FI \"PID eq " + PID + "\" | findstr "+PID+"\"").waitFor();
      }
      else {
        // kill -0 sends no signal; it exits with 0 when the process exists and this user may
        // signal it.
        code = Runtime.getRuntime().exec("kill -0 "+PID).waitFor();
      }
    }
    catch (Exception ignore) {
    }
    if (code==0) {
      return true;
    }
    else {
      return false;
    }
    
  }
  
  private static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }

  
}
