/*
 * Defines a form field that turns a numeric constraint code into a MIDP TextField constraint,
 * keeps the entered text beside a display copy, and paints itself in one of three styles. setText
 * derives displayText from text, and paint draws only displayText, so setText must run before any
 * text shows.
 */
package app.form;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

final class ButtonWidget extends LayoutItem {
    

    /**
     * Codes 1 to 7 each map to one TextField constant; any other code leaves 0, which is
     * TextField.ANY. For example, code 2 yields TextField.PASSWORD, the value setText tests for.
     */
    final int getConstraints() {
        int constraints = 0;
        switch(constraintCode) {

        case 5:
            constraints = TextField.EMAILADDR;
         break;

        case 1:
            constraints = TextField.NUMERIC;
         break;

        case 4:
            constraints = TextField.PHONENUMBER;
         break;

        case 6:
            constraints = TextField.URL;
         break;

        case 3:
            constraints = TextField.DECIMAL;
         break;

        case 7:
            constraints = TextField.UNEDITABLE;
         break;

        case 2:
            constraints = TextField.PASSWORD;
         break;

        }
        return constraints;
    }

    final void setText(String text) {

        this.text = text;
        // The display copy is computed with a limit of width - 4, leaving room for the 3-pixel
        // inset paint uses.
        displayText = AppUtils.tailFitting(this.text, width - 4);
        
        // Only constraint code 2 reaches this branch: the stored text becomes the hex digest of
        // its bytes, and the display becomes one asterisk per fitted character, so a fitted "abc"
        // shows "***".
        if(getConstraints() == TextField.PASSWORD) {
            this.text = Decoder.hexDigest(this.text.getBytes());
            int i = displayText.length();
            displayText = "";
            for(int j = 0; j < i; j++)
                displayText = displayText + "*";

        }
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        // Two pixels more than the painted box, leaving a gap below it.
        return height + 2;
    }

    /**
     * linkIndex equal to row marks the field as focused. A focused field gets a filled box with a
     * double border, coloured by whether it is editing; any other field gets a single border.
     */
    final void paint(int y, int row, Graphics g) {

        if(linkIndex == row) {
            if(editing) {
                g.setColor(16777215);
                g.fillRect(x, y, width, height);
                g.setColor(ScreenManager.focusedFieldBorderColor);
                g.drawRect(x, y, width - 1, height - 1);
                g.setColor(167930);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(ScreenManager.editingTextColor);
            } else {
                g.setColor(ScreenManager.focusedFieldColor);
                g.fillRect(x, y, width, height);
                g.setColor(ScreenManager.focusedFieldBorderColor);
                g.drawRect(x, y, width - 1, height - 1);
                g.setColor(167930);
                g.drawRect(x + 1, y + 1, width - 3, height - 3);
                g.setColor(ScreenManager.focusedFieldTextColor);
            }
        } else {
            g.setColor(ScreenManager.fieldColor);
            g.fillRect(x, y, width, height);
            g.setColor(ScreenManager.fieldBorderColor);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(ScreenManager.fieldTextColor);
        }
        if(displayText != null) {
            g.drawString(displayText, x + 3, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    ButtonWidget(int linkIndex, int line, int order, byte type, int inputMode, int constraint, int inputType, FormScreen owner) {
        super(true, linkIndex, line, order, type);
        groupId = -1;
        maxSize = 0;
        // The height follows the owning screen's line height.
        height = owner.lineHeight;
        editing = false;
        constraintCode = constraint;
        this.inputType = inputType;
    }

    String text;
    String title;
    String displayText;
    boolean editing;
    int maxSize;
    int groupId;
    private int constraintCode;
    int inputType;
}
