package app.form;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

final class PageLayout {
   private FormScreen owner;

   private int baseX;
   private int viewTop;
   private int canvasWidth;
   private int viewHeight;

   private int contentRight;
   private int viewportHeight;

   private int cursorX;
   private int currentY;
   private int scrollY;

   private int lineCount;
   private int elementCount;
   private int itemCount;
   private int linkCount;

   private int selectedIndex;

   private int lineHeight;

   private Vector items;
   private Vector links;
   private Vector inputItems;
   private int firstLine;
   private int lastLine;

   private boolean hasScrollbar;
   private int scrollBarX;
   private int scrollBarY;
   private int scrollBarWidth;
   private int scrollTrackHeight;
   private int thumbHeight;
   private int thumbWidth;

   protected static Vector lineHeights;
   protected static PageListener listener;

   protected static Image errorImage;
   protected static Vector images = new Vector();
   private String[] tagNames = new String[] {
      "text", "txtinput", "button",
      "savearg", "newline", "pic",
      "title", "bg", "info",
      "location", "prover", "ver",
      "vsturl", "cmd", "retid",
      "subretid", "nm", "partline",
      "blank"
   };

   PageLayout(FormScreen owner) {
      this.hasScrollbar = false;
      this.cursorX = 6;
      this.owner = owner;
      this.links = new Vector();
      this.items = new Vector();
      this.inputItems = new Vector();
      lineHeights = new Vector();
      this.baseX = 0;
      this.viewTop = FormScreen.titleBarHeight + 2;
      this.canvasWidth = FormScreen.screenWidth;
      this.viewHeight = FormScreen.screenHeight - FormScreen.barHeight - this.viewTop;
      this.scrollBarWidth = 5;
      this.scrollBarX = this.canvasWidth - this.scrollBarWidth - 1;
      this.scrollBarY = this.viewTop + 1;
      this.scrollTrackHeight = this.viewHeight - 2;
      this.thumbWidth = this.scrollBarWidth - 2;
      this.thumbHeight = 0;
      this.contentRight = this.canvasWidth - this.scrollBarWidth - 2;
      this.viewportHeight = this.viewHeight;

      try {
         errorImage = Image.createImage("/QQForum/error.png");
      } catch (Exception e) {
      }

   }

   private void addTextItem(String text, boolean isLink, int offsetX, int padding, int advance, int color, int fontSize, int fontStyle) {
      TextItem item = new TextItem(text, isLink, isLink ? this.linkCount : -1, this.lineCount, this.itemCount, this.owner);
      this.cursorX += offsetX;
      item.x = this.cursorX;
      item.y = this.currentY;
      item.textColor = color;
      item.fontSize = fontSize;
      item.fontStyle = fontStyle;
      this.cursorX += advance;
      if(this.lineHeight < this.owner.lineHeight) {
         this.lineHeight = this.owner.lineHeight;
      }

      this.addItem(item);
   }

   private void addItem(LayoutItem item) {
      if(this.items == null) {
         this.items = new Vector();
      }

      this.items.addElement(item);
      ++this.itemCount;
   }

   private LayoutItem itemAt(int index) {
      LayoutItem item;
      try {
         if(index < 0 || index >= this.itemCount) {
            return null;
         }

         item = (LayoutItem)this.items.elementAt(index);
      } catch (Exception e) {
         return null;
      }

      return item;
   }

   private void addLink(RequestData request) {
      if(this.links == null) {
         this.links = new Vector();
      }

      this.links.addElement(request);
      ++this.linkCount;
   }

   final RequestData currentLink() {
      return this.links.size() <= 0?null:(RequestData)this.links.elementAt(this.selectedIndex);
   }

   private int firstLinkOnLine(int line, int hint) {
      int linkIndex = -1;

      for(int index = 0; index < this.itemCount; ++index) {
         LayoutItem item;
         if((item = this.itemAt(index)).isLink && item.line == line) {
            linkIndex = item.linkIndex;
            break;
         }
      }

      return linkIndex;
   }

   // Odd directions search forward, even ones backward; 5 returns the selected link's line.
   private int findLine(int direction) {
      int currentLine = 0;
      int index;
      LayoutItem item;
      if(direction % 2 == 1) {
         index = 0;

         while(true) {
            if(index >= this.itemCount) {
               return -1;
            }

            if((item = this.itemAt(index)).linkIndex == this.selectedIndex) {
               currentLine = item.line;
               if(direction == 5) {
                  return currentLine;
               }
            }

            if(item.linkIndex > this.selectedIndex && item.isLink) {
               if(direction == 1 && item.line > currentLine) {
                  return item.line;
               }

               if(direction == 3) {
                  return item.line;
               }
            }

            ++index;
         }
      } else {
         for(index = this.itemCount - 1; index >= 0; --index) {
            if((item = this.itemAt(index)).linkIndex == this.selectedIndex) {
               currentLine = item.line;
            }

            if(this.firstLinkOnLine(currentLine + 1, 0) == this.selectedIndex) {
               ++currentLine;
            }

            if(item.linkIndex < this.selectedIndex && item.isLink) {
               if(direction == 0 && item.line < currentLine) {
                  return item.line;
               }

               if(direction == 2) {
                  return item.line;
               }
            }
         }

         return -1;
      }
   }

   final void navigateUp(int direction) {
      int nextLine = this.findLine(direction);
      int curLine = this.findLine(5);
      if(nextLine != -1) {
         if(direction == 0) {
            this.selectedIndex = this.firstLinkOnLine(nextLine, 0);
         } else if(direction == 2 && nextLine >= this.firstLine && this.selectedIndex > 0) {
            --this.selectedIndex;
         }
      }

      int middleLine = this.firstLine + (this.lastLine - this.firstLine) / 2 + 1;
      if(this.firstLine > 0) {
         boolean scroll = false;
         if(nextLine == -1) {
            scroll = true;
         } else if(direction == 0 && curLine <= middleLine) {
            scroll = true;
         } else if(curLine > nextLine & curLine <= middleLine) {
            scroll = true;
         } else if(direction == 3 && this.lineTop(nextLine, 1) < this.scrollY) {
            scroll = true;
         }

         if(scroll) {
            --this.firstLine;
         }
      }

   }

   final void navigateDown(int direction) {
      int nextLine = this.findLine(direction);
      int curLine = this.findLine(5);
      if(nextLine != -1) {
         if(direction == 1 && nextLine <= this.lastLine) {
            this.selectedIndex = this.firstLinkOnLine(nextLine, 0);
         } else if(direction == 3 && nextLine <= this.lastLine && this.selectedIndex < this.linkCount) {
            ++this.selectedIndex;
         }
      }

      int middleLine = this.firstLine + (this.lastLine - this.firstLine) / 2 + 1;
      if(this.currentY - this.scrollY >= this.viewportHeight) {
         boolean scroll = false;
         if(nextLine == -1) {
            scroll = true;
         } else if(direction == 1 && curLine >= middleLine) {
            scroll = true;
         } else if(direction == 3 && curLine < nextLine && curLine >= middleLine) {
            scroll = true;
         } else if(this.lineTop(nextLine, 0) > this.scrollY + this.viewportHeight) {
            scroll = true;
         }

         if(scroll) {
            ++this.firstLine;
         }
      }

   }

   private void newLine() {
      this.cursorX = 6;
      if(lineHeights == null) {
         lineHeights = new Vector();
      }

      lineHeights.addElement(new Integer(this.currentY));
      this.currentY += this.lineHeight;
      this.lineHeight = 0;
      ++this.lineCount;
   }

   // Returns the top of the given line, or of the line after it when which is not 0.
   private int lineTop(int line, int which) {
      if(line >= 0 && line < lineHeights.size()) {
         int top;
         try {
            if(which == 0) {
               top = ((Integer)lineHeights.elementAt(line)).intValue();
               return top;
            }

            top = this.lineTop(line + 1, 0);
         } catch (Exception e) {
            return 0;
         }

         return top;
      } else {
         return 0;
      }
   }

   private static String getStringAttr(Hashtable attrs, String key) {
      return attrs != null && attrs.get(key) != null?(String)attrs.get(key):"";
   }

   private static int parseIntAttr(String text) {
      int value;
      try {
         value = Integer.parseInt(text);
      } catch (Exception e) {
         value = -1;
      }

      return value;
   }

   private RequestData parseTag(Hashtable attrs) {
      RequestData request = new RequestData();
      String type = getStringAttr(attrs, "tpp");
      request.message = getStringAttr(attrs, "msg");
      if(type.equals("pwdinput")) {
         type = "txtinput";
      }

      for(int index = 0; index < this.tagNames.length; ++index) {
         if(type.equals(this.tagNames[index])) {
            request.type = (byte)index;
         }
      }

      request.url = getStringAttr(attrs, "url");
      request.path = getStringAttr(attrs, "href");
      if(request.path.length() > 1 || request.url.length() > 1) {
         request.isLink = true;
      } else {
         request.isLink = false;
      }

      String visitUrl = getStringAttr(attrs, "vsturl");
      if(!visitUrl.equals("")) {
         FormScreen.serverUrl = visitUrl;
      }
      request.offsetX = this.getIntAttr(attrs, "xo", 0);
      request.name = getStringAttr(attrs, "nm");
      request.value = getStringAttr(attrs, "va");
      request.groupId = parseIntAttr(getStringAttr(attrs, "bi"));
      request.extraArg = getStringAttr(attrs, "ba");
      Vector argList = null;
      String list;
      Vector parts;
      if((list = getStringAttr(attrs, "la")) != null && !list.equals("")) {
         parts = new Vector();

         while(true) {
            int separator = list.indexOf("&");
            if(separator == -1) {
               parts.addElement(list);
               argList = parts;
               break;
            }

            parts.addElement(list.substring(0, separator));
            list = list.substring(separator + 1);
         }
      }

      request.keys = argList;
      request.action = (short)this.getIntAttr(attrs, "cmd", 1);
      request.alignCenter = this.getIntAttr(attrs, "ac", 0);
      switch(request.type) {
      case 0:
         request.color = this.getIntAttr(attrs, "color", -16777216);
         request.fontSize = this.getIntAttr(attrs, "size", 0);
         request.fontStyle = this.getIntAttr(attrs, "style", 0);
         break;
      case 1:
         request.fieldWidth = this.getIntAttr(attrs, "len", 90);
         request.inputMode = this.getIntAttr(attrs, "inp", 0);
         request.constraint = this.getIntAttr(attrs, "ct", 0);
         request.fieldSize = this.getIntAttr(attrs, "sz", 100);
         request.inputType = this.getIntAttr(attrs, "typ", 0);
         break;
      case 5:
         request.imageId = this.getIntAttr(attrs, "id", -1);
         request.align = this.getIntAttr(attrs, "align", -1);
         request.valign = this.getIntAttr(attrs, "valign", -1);
         if(request.imageId > images.size()) {
            byte[] data = AppUtils.readResource(request.value);
            request.value = null;
            Image image = Image.createImage(data, 0, data.length);
            images.addElement(image);
         }
         break;
      case 17:
         request.color = this.getIntAttr(attrs, "color", -16777216);
         request.space = this.getIntAttr(attrs, "space", 0);
         request.height = this.getIntAttr(attrs, "height", 0);
         if(request.value.length() <= 0) {
            request.value = null;
         }
         break;
      case 18:
         int pixels = this.getIntAttr(attrs, "pixel", 0);
         this.cursorX += pixels;
         if(this.cursorX > this.contentRight) {
            this.newLine();
         }
         break;
      default:
         break;
      }

      return request;
   }

   private int getIntAttr(Hashtable attrs, String key, int fallback) {
      String text = getStringAttr(attrs, key);
      int value;
      if((value = parseIntAttr(text)) == -1) {
         value = fallback;
      }

      return value;
   }

   final boolean buildPage(Hashtable[] tags, byte mode) {
      boolean built = false;

      try {
         RequestData request;
         if(images == null) {
            images = new Vector();
         }

         images.removeAllElements();

         for(int index = 0; index < tags.length; ++index) {
            request = this.parseTag(tags[index]);

            try {
               switch(request.type) {
               case 0:
                  this.addTextTag(request);
                  break;
               case 1:
               case 2: {
                  String name = request.name;
                  LayoutItem widget = null;
                  if(request.type == 1) {
                     ButtonWidget input = new ButtonWidget(this.linkCount, this.lineCount, this.itemCount, request.type, request.inputMode, request.constraint, request.inputType, this.owner);
                     if(input.inputType == 0) {
                        if(input.getConstraints() == TextField.PASSWORD) {
                           FormScreen.clearPasswordInput();
                        } else {
                           FormScreen.clearNumericInput();
                        }
                     }

                     input.title = request.name;
                     input.width = request.fieldWidth;
                     input.maxSize = request.fieldSize;
                     input.setText(request.value);
                     if(request.type == 1) {
                        if(name.equals("_uin")) {
                           input.setText(ScreenManager.cache.containsKey(name) ? (String)ScreenManager.cache.get(name) : "");
                           FormScreen.numericInput.setMaxLength(request.fieldSize);
                        } else if(name.equals("_pwd")) {
                           FormScreen.passwordInput.setMaxLength(request.fieldSize);
                        }
                     }

                     input.groupId = request.groupId;
                     widget = input;
                     request.item = input;
                     this.inputItems.addElement(widget);
                  } else if(request.type == 2) {
                     ButtonItem button = new ButtonItem(this.linkCount, this.lineCount, this.itemCount, this.owner);
                     button.setLabel(request.value);
                     button.groupId = request.groupId;
                     button.collectItems(this.inputItems);
                     widget = button;
                     request.item = button;
                  }

                  if(widget != null) {
                     if(request.alignCenter == 1) {
                        this.cursorX = (this.contentRight - widget.getWidth()) / 2;
                     }

                     if(this.cursorX + widget.getWidth() > this.contentRight) {
                        this.newLine();
                     }

                     if(widget.getHeight() > this.lineHeight) {
                        this.lineHeight = widget.getHeight();
                     }

                     widget.x = this.cursorX + 1;
                     widget.y = this.currentY;
                     this.cursorX += widget.getWidth();
                     this.addItem(widget);
                     this.addLink(request);
                  }
                  break;
               }
               case 3:
                  ScreenManager.cache.put(request.name, request.value);
                  break;
               case 4:
                  this.newLine();
                  break;
               case 5: {
                  boolean linked = request.isLink;
                  int linkIndex;
                  if(linked) {
                     linkIndex = this.linkCount;
                  } else {
                     linkIndex = -1;
                  }

                  ImageItem imageItem = new ImageItem(linked, linkIndex, this.lineCount, this.itemCount);
                  if(request.alignCenter == 1) {
                     if(this.cursorX != 6) {
                        this.newLine();
                     }

                     this.cursorX = (this.contentRight - imageItem.getWidth()) / 2;
                  }

                  Image image;
                  if(images.size() > 0 && request.imageId > 0 && request.imageId <= images.size()) {
                     image = (Image)images.elementAt(request.imageId - 1);
                  } else {
                     image = errorImage;
                     request.imageId = -1;
                  }

                  imageItem.imageId = request.imageId;
                  imageItem.width = image.getWidth();
                  imageItem.height = image.getHeight();
                  imageItem.horizontalAlign = request.align;
                  imageItem.verticalAlign = request.valign;
                  if(this.cursorX + image.getWidth() > this.contentRight) {
                     this.newLine();
                  }

                  imageItem.x = this.cursorX;
                  imageItem.y = this.currentY;
                  this.cursorX += image.getWidth();
                  if(image.getHeight() > this.lineHeight) {
                     this.lineHeight = image.getHeight();
                  }

                  if(request.isLink) {
                     this.addLink(request);
                  }

                  this.addItem(imageItem);
                  break;
               }
               case 6:
                  FormScreen.pageTitle = request.value;
                  break;
               case 7: {
                  ScreenManager.cache.put("msg", request.message);
                  ScreenManager.cache.put("respCode", request.value);
                  if(listener != null) {
                     listener.onResult(true);
                  }

                  this.owner.closeSession();
                  break;
               }
               case 9: {
                  FormScreen.progressState = 0;
                  FormScreen.currentRequest = request;
                  request.isLocation = true;
                  request.path = request.value;
                  this.owner.dispatchRequest(request);
                  break;
               }
               case 17: {
                  SeparatorRow separator = new SeparatorRow(request.isLink, request.isLink?this.linkCount:-1, this.lineCount, this.itemCount, request.type);
                  separator.setup(request.value, request.space, request.height, request.color);
                  separator.y = this.currentY;
                  this.cursorX = ScreenManager.width - request.space;
                  if(request.height > this.lineHeight) {
                     this.lineHeight = request.height;
                  }

                  this.addItem(separator);
                  break;
               }
               default:
                  break;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            ++this.elementCount;
         }

         this.newLine();
         lineHeights.addElement(new Integer(this.currentY));
         if(this.currentY > this.viewportHeight) {
            this.hasScrollbar = true;
            this.thumbHeight = this.viewportHeight * 10000 / this.currentY * (this.scrollTrackHeight - 2) / 10000;
            if(this.thumbHeight < this.owner.lineHeight) {
               this.thumbHeight = this.owner.lineHeight;
            }
         }

         built = true;
      } catch (Exception e) {
      }

      return built;
   }

   private void addTextTag(RequestData request) {
      int offsetX = request.offsetX;
      String text = request.value;
      text = text.equals("")?"\u0000":text;
      int textWidth = AppUtils.font.stringWidth(text);
      int available = this.contentRight - this.cursorX;
      if(request.alignCenter == 1) {
         if(this.cursorX != 6) {
            this.newLine();
         }

         available = this.contentRight;
         if(textWidth <= available) {
            this.cursorX = (this.contentRight - textWidth) / 2;
         }
      }

      if(textWidth <= available) {
         this.addTextItem(text, request.isLink, offsetX, 0, textWidth, request.color, request.fontSize, request.fontStyle);
      } else {
         String head = AppUtils.firstLineFitting(text, available);
         if(head != null) {
            String shown = head.indexOf(10) == -1?head:head.substring(0, head.length() - 1);
            this.addTextItem(shown, request.isLink, offsetX, 0, 0, request.color, request.fontSize, request.fontStyle);
            this.newLine();
         }

         String rest;
         if(head != null && !head.equals("")) {
            rest = text.substring(head.length());
         } else {
            rest = text;
         }

         if(!rest.equals("")) {
            String[] lines = AppUtils.splitLines(rest, AppUtils.font, this.contentRight);

            for(int index = 0; index < lines.length; ++index) {
               if(this.cursorX != 6) {
                  this.newLine();
               }

               String line = lines[index];
               this.addTextItem(line, request.isLink, offsetX, 0, AppUtils.font.stringWidth(line), request.color, request.fontSize, request.fontStyle);
            }
         }
      }

      if(request.isLink) {
         this.addLink(request);
      }

   }

   final void paint(Graphics g) {
      boolean overlayShown = false;
      FormScreen.drawBar(g, 0, 0, this.canvasWidth, FormScreen.titleBarHeight);
      ScreenManager.paintTiles(g, 1);
      g.setColor(ScreenManager.titleColor);
      g.drawString(FormScreen.pageTitle, this.canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
      g.setClip(0, this.viewTop, this.scrollBarX - 2, this.viewportHeight);
      if(lineHeights.size() > 0) {
         this.scrollY = this.lineTop(this.firstLine, 0);
      } else {
         this.scrollY = 0;
      }

      this.lastLine = 0;

      for(int index = 0; index < this.itemCount; ++index) {
         LayoutItem item;
         if((item = this.itemAt(index)) != null && item.line >= this.firstLine) {
            if(item.y - this.scrollY > this.viewportHeight) {
               break;
            }

            item.paint(item.y - this.scrollY + this.viewTop, this.selectedIndex, g);
            ButtonWidget input;
            if(this.selectedIndex == item.linkIndex && item.kind == 1 && (input = (ButtonWidget)item).inputType == 0) {
               if(input.getConstraints() == TextField.NUMERIC) {
                  if(this.currentLink().name.equals("_uin") && input.editing) {
                     FormScreen.numericInput.tickTimer(input);
                     ButtonWidget field = (ButtonWidget)item;
                     FormScreen.numericInput.paintCursor(g, item.x + 3 + g.getFont().stringWidth(input.displayText), item.y - this.scrollY + this.viewTop + 2, item.getWidth());
                  }
               } else if(input.getConstraints() == TextField.PASSWORD && input.editing) {
                  FormScreen.passwordInput.tickTimer(input);
                  ButtonWidget field = (ButtonWidget)item;
                  FormScreen.passwordInput.paintCursor(g, item.x + 3 + g.getFont().stringWidth(input.displayText), item.y - this.scrollY + this.viewTop + 2, item.getWidth());
                  overlayShown = true;
               }
            }

            this.lastLine = item.line;
         }
      }

      if(overlayShown) {
         FormScreen.passwordInput.paintSymbolPicker(g);
      }

      if(this.itemCount == 0 && FormScreen.progressState == 0) {
         g.setColor(ScreenManager.textColor);
         g.drawString("\u6b63\u5728\u8fde\u63a5\u4e2d\uff0c\u8bf7\u7a0d\u5019...", ScreenManager.width >> 1, ScreenManager.height - FormScreen.barHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      }

      if(this.hasScrollbar) {
         g.setClip(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollTrackHeight);
         // Thumb offset scaled by 10000 to keep integer precision.
         int progress = this.scrollY * 10000 / (this.currentY - this.viewportHeight);
         int thumbOffset = this.scrollTrackHeight - this.thumbHeight;
         thumbOffset = progress * thumbOffset / 10000;
         g.setColor(ScreenManager.scrollTrackColor);
         g.fillRect(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollTrackHeight);
         g.setColor(ScreenManager.scrollBorderColor);
         g.drawRect(this.scrollBarX, this.scrollBarY, this.scrollBarWidth, this.scrollTrackHeight);
         g.setColor(ScreenManager.scrollThumbColor);
         g.fillRect(this.scrollBarX + 2, this.scrollBarY + 1 + thumbOffset, this.thumbWidth, this.thumbHeight);
      }

   }

   final void reset() {
      this.clearAll(false);
      this.cursorX = 6;
      this.currentY = 0;
      this.scrollY = 0;
      this.lineCount = 0;
      this.elementCount = 0;
      this.itemCount = 0;
      this.linkCount = 0;
      this.selectedIndex = 0;
      this.firstLine = 0;
      this.lastLine = 0;
      this.hasScrollbar = false;
      this.lineHeight = 0;
      FormScreen.pageTitle = "";
   }

   final void clearAll(boolean release) {
      try {
         this.links.removeAllElements();
         this.items.removeAllElements();
         lineHeights.removeAllElements();
         this.inputItems.removeAllElements();
         if(!release) {
            return;
         }

         this.links = null;
         this.items = null;
         lineHeights = null;
         this.inputItems = null;
         errorImage = null;
         images = null;
      } catch (Exception e) {
      }

   }
}
