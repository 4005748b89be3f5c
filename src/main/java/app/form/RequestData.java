/*
 * Holds the settings for one request. prepare builds its params table: each name in keys is looked
 * up in ScreenManager.cache, extraArg is added under a fixed key, and for type 2 the linked
 * button's widget titles and texts are added.
 */
package app.form;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RequestData {
   boolean enabled = false;
   byte type = 0;
   boolean closed = false;
   int count = 0;
   String prefix = "";
   String name = "";
   int priority = -1;
   String extraArg = "";
   short action;
   Vector keys;
   short scale = 1;
   int offsetX = 0;
   int weight = 1;
   int groupIndex = -1;
   int groupId;
   int voidFlag;
   int nullValue = 0;
   int gotoKey = 0;
   int charValue = 0;
   int byteValue = 0;
   int tryValue = 0;
   int newValue = 0;
   int color = -16777216;
   int minWidth;
   int minHeight;
   LayoutItem item = null;
   Hashtable params = null;
   String longText = "";
   String fallback = "";
   String category;
   String message;
   String url = "";
   String path = "";
   String value;
   boolean isLink;
   boolean isLocation;
   int alignCenter;
   int fontSize;
   int fontStyle;
   int fieldWidth;
   int inputMode;
   int constraint;
   int fieldSize;
   int inputType;
   int imageId;
   int align;
   int valign;
   int space;
   int height;

   RequestData() {
      this.groupId = -1;
      this.voidFlag = -1;
      this.minWidth = -1;
      this.minHeight = -1;
      this.category = "";
   }

   public final void prepare() {
      // params and keys are created lazily, so prepare works on a new instance. An existing params
      // keeps entries from earlier calls, including ones for keys that have since been removed.
      if (this.params == null) {
         this.params = new Hashtable();
      }

      if (this.keys == null) {
         this.keys = new Vector();
      }

      Enumeration keyList = this.keys.elements();

      while(keyList.hasMoreElements()) {
         String key = (String)keyList.nextElement();
         // Keys missing from the cache map to an empty string, because a Hashtable cannot hold
         // null values.
         this.params.put(key, ScreenManager.cache.containsKey(key) ? (String)ScreenManager.cache.get(key) : "");
      }

      if (!this.extraArg.equals("")) {
         // extraArg is stored under "ba", but only when it is non-empty.
         this.params.put("ba", this.extraArg);
      }

      // Type 2 requires item to be a ButtonItem whose items are already collected. A later widget
      // with the same title overwrites an earlier one.
      if (this.type == 2 && this.item != null) {
         // Throws ClassCastException if item is not a ButtonItem, and NullPointerException if
         // collectItems has not run.
         ButtonItem button = (ButtonItem)this.item;

         for(int i = 0; i < button.items.size(); ++i) {
            ButtonWidget widget = (ButtonWidget)button.items.elementAt(i);
            this.params.put(widget.title, widget.text);
         }
      }

   }
}
