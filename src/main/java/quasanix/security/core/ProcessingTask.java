/*
 * Keeps one process-wide list of task names that callers add, check and remove; duplicates are
 * kept, and each remove drops one occurrence.
 */
package quasanix.security.core;

import java.util.ArrayList;

/**
 * 任务操作类
 *
 */
public class ProcessingTask {
    private static ArrayList<String> task = new ArrayList<>();

    public static void addTask(String name) {
        task.add(name);
    }

    public static boolean isProcessing(String name) {
        return task.contains(name);
    }

    public static void rmTask(String name) {
        task.remove(name);
    }
}
