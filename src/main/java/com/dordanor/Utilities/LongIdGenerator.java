/*
 * Gives each distinct string, null included, a stable long id counting from 1 in first-seen order:
 * "a"→1, "b"→2, "a"→1.
 */
package com.dordanor.Utilities;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class LongIdGenerator {
   private Map<String, Long> mIds = new HashMap<>();
   private long mCount;

   public long getId(@Nullable String str) {
      Long id = mIds.get(str);
      if (id == null) {
         id = ++mCount;
         mIds.put(str, id);
      }
      return id;
   }
}
