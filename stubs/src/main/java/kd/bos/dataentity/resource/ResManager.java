/*
 * Stand-in for the platform class kd.bos.dataentity.resource.ResManager, written from this project's callers.
 */
package kd.bos.dataentity.resource;

/** Resource texts: the stand-in has only the source language, so the given text is returned with its {n} filled. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
