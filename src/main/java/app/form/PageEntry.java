/*
 * Pairs an array of Hashtables with a RequestData and provides two static string helpers:
 * case-insensitive equality and trimming of whitespace and control characters.
 */
package app.form;

import java.util.Hashtable;

public class PageEntry {
   public Hashtable[] tables = null;
   public RequestData data = null;

   public static boolean equalsIgnoreCase(String first, String second) {
      // Returns false if either string is null or the lengths differ, so two nulls are not equal.
      if (first != null && second != null && first.length() == second.length()) {
         int length = first.length();
         char[] firstChars = first.toCharArray();
         int firstPos = 0;
         char[] secondChars = second.toCharArray();
         int secondPos = 0;
         if (0 <= first.length() - length && 0 <= second.length() - length) {
            while(length-- > 0) {
               char left = firstChars[firstPos++];
               char right = secondChars[secondPos++];
               // Characters that differ are compared upper-cased and then lower-cased, so
               // characters whose case mappings match either way count as equal.
               if (left != right) {
                  left = Character.toUpperCase(left);
                  right = Character.toUpperCase(right);
                  if (left != right && Character.toLowerCase(left) != Character.toLowerCase(right)) {
                     return false;
                  }
               }
            }

            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   public static String trim(String text) {
      int end = text.length();
      int start = 0;
      char[] chars = text.toCharArray();

      // Every char at or below a space counts as blank, so "\t ab \n" becomes "ab".
      while(start < end && chars[start] <= ' ') {
         ++start;
      }

      while(start < end && chars[end - 1] <= ' ') {
         --end;
      }

      // Returns the same instance when nothing was removed.
      return start <= 0 && end >= text.length() ? text : text.substring(start, end);
   }

   public PageEntry() {
   }

   public PageEntry(Hashtable[] tables, int position, RequestData data) {
      this.tables = tables;
      this.data = data;
   }
}
