/*
 * Keeps parsed attributes in one flat String array as uri, local name, qualified name, type and
 * value. add appends and grows the array, and setValue replaces a single value in place.
 */
package app.form;

public final class Attributes {
   int count = 0;
   // each attribute occupies five consecutive slots
   String[] slots = null;

   public final void add(String uri, String localName, String qName, String type, String value) {
      int needed = this.count + 1;
      if (needed > 0) {
         int capacity = -1;
         // A missing or empty array starts at 25 slots. A full array keeps its length as the base
         // for doubling. If there is still room, capacity stays -1 and nothing is reallocated.
         if (this.slots == null || this.slots.length == 0) {
            capacity = 25;
         } else if (this.slots.length < needed * 5) {
            capacity = this.slots.length;
         }

         if (capacity > 0) {
            // Doubles until every needed slot fits. With 25 slots, the sixth attribute needs 30,
            // so capacity becomes 50.
            for(; capacity < needed * 5; capacity <<= 1) {
            }

            String[] grown = new String[capacity];
            if (this.count > 0) {
               System.arraycopy(this.slots, 0, grown, 0, this.count * 5);
            }

            this.slots = grown;
         }
      }

      this.slots[this.count * 5] = uri;
      this.slots[this.count * 5 + 1] = localName;
      this.slots[this.count * 5 + 2] = qName;
      this.slots[this.count * 5 + 3] = type;
      this.slots[this.count * 5 + 4] = value;
      ++this.count;
   }

   public final void setValue(int position, String value) {
      // Positions at or past count throw even when the array has spare slots.
      if (position >= 0 && position < this.count) {
         this.slots[position * 5 + 4] = value;
      } else {
         throw new ArrayIndexOutOfBoundsException("Attempt to modify attribute at illegal index: " + position);
      }
   }
}
