package app.form;

public final class Attributes {
   int count = 0;
   // each attribute occupies five consecutive slots
   String[] attributes = null;

   /**
    * Grows to 25 slots on first use, then doubles. For example, a sixth attribute needs 30 slots,
    * so 25 becomes 50.
    */
   public final void add(String first, String second, String third, String fourth, String value) {
      int needed = this.count + 1;
      if (needed > 0) {
         int capacity = -1;
         if (this.attributes == null || this.attributes.length == 0) {
            capacity = 25;
         } else if (this.attributes.length < needed * 5) {
            capacity = this.attributes.length;
         }

         if (capacity > 0) {
            for(; capacity < needed * 5; capacity <<= 1) {
            }

            String[] grown = new String[capacity];
            if (this.count > 0) {
               // Copies only the count * 5 slots in use.
               System.arraycopy(this.attributes, 0, grown, 0, this.count * 5);
            }

            this.attributes = grown;
         }
      }

      this.attributes[this.count * 5] = first;
      this.attributes[this.count * 5 + 1] = second;
      this.attributes[this.count * 5 + 2] = third;
      this.attributes[this.count * 5 + 3] = fourth;
      this.attributes[this.count * 5 + 4] = value;
      ++this.count;
   }

   /**
    * Only the value slot, the fifth of each group, can be changed.
    */
   public final void setValue(int position, String value) {
      if (position >= 0 && position < this.count) {
         this.attributes[position * 5 + 4] = value;
      } else {
         throw new ArrayIndexOutOfBoundsException("Attempt to modify attribute at illegal index: " + position);
      }
   }
}
