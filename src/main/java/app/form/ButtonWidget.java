package app.form;

import javax.microedition.lcdui.Graphics;

final class ButtonWidget extends LayoutItem {
    

    final int mapKindToFlag() {
        int buttonKind = 0;
        switch(kind) {

        case 5: // '\005'
            buttonKind = 1;
         break;

        case 1: // '\001'
            buttonKind = 2;
         break;

        case 4: // '\004'
            buttonKind = 3;
         break;

        case 6: // '\006'
            buttonKind = 4;
         break;

        case 3: // '\003'
            buttonKind = 5;
         break;

        case 7: // '\007'
            buttonKind = 0x020000;
         break;

        case 2: // '\002'
            buttonKind = 65536;
         break;

        }
        return buttonKind;
    }

    final void setText(String text) {

        this.text = text;
        displayText = AppUtils.tailFitting(this.text, width - 4);
        
        if(mapKindToFlag() == 65536) {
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
        return height + 2;
    }

    final void paint(int y, int row, Graphics g) {

        int x2 = x;
        if(linkIndex == row) {
            if(selected) {
                g.setColor(16777215);
                g.fillRect(x, y, width, height);
                g.setColor(ScreenManager.focusedFieldBorderColor);
                g.drawRect(x2, y, width - 1, height - 1);
                g.setColor(167930);
                g.drawRect(x2 + 1, y + 1, width - 3, height - 3);
                g.setColor(ScreenManager.editingTextColor);
            } else {
                g.setColor(ScreenManager.focusedFieldColor);
                g.fillRect(x, y, width, height);
                g.setColor(ScreenManager.focusedFieldBorderColor);
                g.drawRect(x2, y, width - 1, height - 1);
                g.setColor(167930);
                g.drawRect(x2 + 1, y + 1, width - 3, height - 3);
                g.setColor(ScreenManager.focusedFieldTextColor);
            }
        } else {
            g.setColor(ScreenManager.fieldColor);
            g.fillRect(x, y, width, height);
            g.setColor(ScreenManager.fieldBorderColor);
            g.drawRect(x2, y, width - 1, height - 1);
            g.setColor(ScreenManager.fieldTextColor);
        }
        if(displayText != null) {
            g.drawString(displayText, x2 + 3, y, 20);
        }
    }

    ButtonWidget(int x, int y, int w, byte align, int r, int fieldKind, int extraValue, FormScreen canvas) {
        super(true, x, y, w, align);
        tag = -1;
        index = 0;
        height = canvas.lineHeight;
        selected = false;
        kind = 0;
        extra = 0;
        kind = fieldKind;
        extra = extraValue;
    }

    String text;
    String title;
    String displayText;
    boolean selected;
    int index;
    int tag;
    private int kind;
    int extra;
}
