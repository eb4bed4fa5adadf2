/*
 * Holds a fixed-capacity list of menu items in flat int arrays, tracks the selected item and a
 * vertical scroll offset, draws the list and turns numbered input actions into
 * GameMenu.handleCommand notifications. Items go in through addItem, which packs type, id, label
 * text id and value range into itemData; itemBounds holds each row's position and size. perform
 * changes the selection or an item's value and then re-clamps the scroll, and paint reads the same
 * arrays to draw labels, values and icons. Both perform and paint do nothing while layoutValid is
 * false, and addItem, reset, setAlignment and setLayoutMode all clear that flag.
 */
package unnamed;

import java.io.IOException;

final class ListMenu {

   /**
    * Maximum number of items; addItem drops items past this, and pageScroll uses it as its step
    * limit.
    */
   int capacity;
   int count;
   /**
    * Index of the highlighted item, or -1 after reset; perform and paint index the arrays with it
    * without a range check, so it must be valid before they run.
    */
   int selected;
   private int previousSelected;
   // 7 ints per item: type, id, label image id, value base, value count, current value, reserved
   int[] itemData;
   /**
    * Item id sent with command 0 by action 5; a negative value turns that action off.
    */
   int pendingSelect;
   // 5 ints per item: x, y, value x, width, height
   int[] itemBounds;
   Rect bounds;
   Font renderer;
   Font selectedRenderer;
   /**
    * Cleared by any change that affects geometry; while false, paint and perform return at once.
    */
   boolean layoutValid;
   boolean ready;
   private boolean wrap;
   /**
    * Decides whether stepValue wraps past either end of a value range or stops there; setLooping
    * always sets it back to true.
    */
   private boolean wrapValues;
   /**
    * Scrolling is enabled only while this is true: clampScroll and pageScroll are no-ops, and
    * paint neither offsets rows nor draws scroll arrows.
    */
   boolean focused;
   int lastAction;
   /**
    * First item index paint draws from; clampScroll moves it only when the selection scrolls above
    * the top.
    */
   private int firstVisible;
   /**
    * Vertical pixel offset of the view into the rows, kept in the range 0..scrollLimit by
    * clampScroll.
    */
   private int scrollPos;
   int scrollLimit;
   private int anchorX;
   private int anchorY;
   Image[] images;
   int padding;
   int spacing;
   /**
    * 0 and 1 draw every row, clipped to bounds; 2 draws only the selected row with dec/inc arrows
    * and no clip. Other values are mapped to 2 by setLayoutMode.
    */
   int mode;
   int gap;
   Sprite iconRenderer;
   int scrollUpIcon;
   int scrollDownIcon;
   private int prevIconId;
   private int nextIconId;
   int prevIconWidth;
   private int prevIconHeight;
   int nextIconWidth;
   private int nextIconHeight;
   private int decIconId;
   private int incIconId;
   int decIconWidth;
   private int decIconHeight;
   int incIconWidth;
   private int incIconHeight;
   int width;
   int height;
   int minWidth;
   int maxWidth;
   int maxHeight;
   int style;
   int elapsed;
   int interval;
   /**
    * Only checked for null to decide whether selection and activation notifications are sent; the
    * calls themselves go to the static GameMenu.handleCommand.
    */
   GameEngine listener;


   public ListMenu() {
      this.bounds = new Rect();
      // extra Rect, never stored
      new Rect();
      this.images = null;
      this.lastAction = -1;
      this.style = 0;
      this.mode = 2;
      this.wrapValues = true;
      this.focused = false;
      this.gap = 5;
      this.spacing = 5;
      this.padding = 5;
      this.incIconId = -1;
      this.decIconId = -1;
      this.scrollDownIcon = -1;
      this.scrollUpIcon = -1;
      this.nextIconId = -1;
      this.prevIconId = -1;
      this.bounds.set(0, 0, 0, 0);
      // Puts the selection, count and scroll into the empty state, so a new menu ignores paint and
      // perform until items exist and layout is valid.
      this.reset();
   }

   /**
    * Moves scrollPos the least amount needed to show the whole selected row. Example: height 100,
    * row at y 120 with height 20, scrollPos 0; the bottom is 140 > 100, so scrollPos becomes 40,
    * then it is clamped to the range 0..scrollLimit.
    */
   private void clampScroll() {
      if(!this.focused) {
         return;
      } else {
         if(this.itemBounds[this.selected * 5 + 1] < this.scrollPos) {
            this.firstVisible = this.selected;
            this.scrollPos = this.itemBounds[this.selected * 5 + 1];
         }

         // A row taller than the view ends with its bottom edge aligned, so its top can still be
         // hidden.
         if(this.itemBounds[this.selected * 5 + 1] + this.itemBounds[this.selected * 5 + 4] > this.height + this.scrollPos) {
            this.scrollPos = this.itemBounds[this.selected * 5 + 1] + this.itemBounds[this.selected * 5 + 4] - this.height;
         }

         if(this.scrollPos < 0) {
            this.scrollPos = 0;
            return;
         } else {
            if(this.scrollPos > this.scrollLimit) {
               this.scrollPos = this.scrollLimit;
            }

         }
      }
   }

   /**
    * Pages by repeating a single-step action until the scroll offset changes. Each step runs
    * perform, so each one sends its own selection notification.
    */
   private void pageScroll(int action) throws IOException {
      if(!this.focused) {
         return;
      } else {
         int startPos = this.scrollPos;

         // Bounded by capacity, so at a non-wrapping end where scrolling never changes the loop
         // stops after capacity steps.
         for(int remaining = this.capacity; remaining > 0 && this.scrollPos == startPos; --remaining) {
            this.perform(action);
         }

      }
   }

   /**
    * The arrays are not cleared; count 0 simply makes earlier entries unreachable.
    */
   final void reset() {
      this.previousSelected = -1;
      this.selected = -1;
      this.count = 0;
      this.pendingSelect = -1;
      this.ready = false;
      this.layoutValid = false;
      this.scrollPos = 0;
      this.firstVisible = 0;
   }

   /**
    * Draws with the list's top-left at (x, y) and records that box in bounds, which the
    * scroll-arrow placement also uses.
    */
   final void paint(Canvas2 canvas, int x, int y) {
      if(this.ready && this.layoutValid) {
         this.bounds.set(x, y, this.width, this.height);
         if(this.mode != 2) {
            canvas.save();
            canvas.clip(this.bounds);
         }

         if(this.focused) {
            // Shifting the origin up by scrollPos lets every row keep its unscrolled coordinates.
            y -= this.scrollPos;
         }

         // Labels are pushed right to leave room for the cursor icon plus padding; with no icon
         // measured the shift is 0.
         int labelOffset = this.prevIconWidth > 0?this.prevIconWidth + this.padding:0;
         int valueOffset = this.decIconWidth > 0?this.decIconWidth + this.padding:0;
         switch(this.mode) {
         case 0:
         case 1:
            if(this.renderer == null || this.selectedRenderer == null) {
               break;
            }

            for(int index = this.firstVisible; index < this.count; ++index) {
               if(GameEngine.getText(this.itemData[index * 7 + 2]) != null) {
                  if(index != this.selected) {
                     this.renderer.drawText(canvas, this.images[index], x + this.itemBounds[index * 5] + labelOffset, y + this.itemBounds[index * 5 + 1]);
                  } else {
                     this.selectedRenderer.drawText(canvas, this.images[index], x + this.itemBounds[index * 5] + labelOffset, y + this.itemBounds[index * 5 + 1]);
                  }

                  // A value x of -1 marks a row without a value column.
                  if(this.itemBounds[index * 5 + 2] != -1) {
                     if(this.itemData[index * 7] == 5) {
                        this.renderer.drawText(canvas, this.getItemImage(index), x + this.itemBounds[index * 5 + 2] + valueOffset, y + this.itemBounds[index * 5 + 1]);
                     } else {
                        this.renderer.drawText(canvas, GameEngine.getText(this.itemData[index * 7 + 3] + this.itemData[index * 7 + 5]), x + this.itemBounds[index * 5 + 2] + valueOffset, y + this.itemBounds[index * 5 + 1]);
                     }
                  }
               }
            }

            if(this.iconRenderer != null && GameEngine.getText(this.itemData[this.selected * 7 + 2]) != null) {
               if(this.prevIconId >= 0) {
                  this.iconRenderer.setAnimation(this.prevIconId);
                  this.iconRenderer.setValue(0);
                  // Centres the icon on the row: icon height 16, row height 10 gives (16-10)>>1 =
                  // 3, so the icon is drawn 3 pixels above the row's top. Subtraction binds before
                  // the shift.
                  int offset = this.prevIconHeight - this.itemBounds[this.selected * 5 + 4] >> 1;
                  this.iconRenderer.draw(canvas, x + this.itemBounds[this.selected * 5], y + this.itemBounds[this.selected * 5 + 1] - offset);
               }

               if(this.nextIconId >= 0) {
                  this.iconRenderer.setAnimation(this.nextIconId);
                  this.iconRenderer.setValue(0);
                  int offset = this.nextIconHeight - this.itemBounds[this.selected * 5 + 4] >> 1;
                  this.iconRenderer.draw(canvas, x + this.itemBounds[this.selected * 5] + this.itemBounds[this.selected * 5 + 3] - this.nextIconWidth, y + this.itemBounds[this.selected * 5 + 1] - offset);
               }

               // Dec/inc arrows appear only on rows that have a value range.
               if(this.itemData[this.selected * 7 + 4] > 0 && GameEngine.getText(this.itemData[this.selected * 7 + 2]) != null) {
                  if(this.decIconId >= 0) {
                     this.iconRenderer.setAnimation(this.decIconId);
                     this.iconRenderer.setValue(0);
                     int offset = this.decIconHeight - this.itemBounds[this.selected * 5 + 4] >> 1;
                     this.iconRenderer.draw(canvas, x + this.itemBounds[this.selected * 5 + 2], y + this.itemBounds[this.selected * 5 + 1] - offset);
                  }

                  if(this.incIconId >= 0) {
                     this.iconRenderer.setAnimation(this.incIconId);
                     this.iconRenderer.setValue(0);
                     int offset = this.incIconHeight - this.itemBounds[this.selected * 5 + 4] >> 1;
                     this.iconRenderer.draw(canvas, x + this.itemBounds[this.selected * 5] + this.itemBounds[this.selected * 5 + 3] - this.incIconWidth, y + this.itemBounds[this.selected * 5 + 1] - offset);
                  }
               }
            }
            break;
         case 2:
            this.renderer.drawText(canvas, GameEngine.getText(this.itemData[this.selected * 7 + 2]), x + this.itemBounds[this.selected * 5] + valueOffset, y + this.itemBounds[this.selected * 5 + 1]);
            // minX starts at 1000 as an upper sentinel, so rows whose x is all beyond 1000 still
            // anchor the dec arrow at 1000.
            int minX = 1000;
            int maxWidth = -1;

            for(int index = 0; index < this.count; ++index) {
               minX = Math.min(this.itemBounds[index * 5], minX);
               maxWidth = Math.max(this.itemBounds[index * 5 + 3], maxWidth);
            }

            if(this.iconRenderer != null) {
               // The back arrow is hidden on the first item unless the list wraps, and the forward
               // arrow likewise on the last item.
               if((this.selected > 0 || this.wrap) && this.decIconId >= 0) {
                  this.iconRenderer.setAnimation(this.decIconId);
                  int offset = this.iconRenderer.bounds.height - this.itemBounds[this.selected * 5 + 4] >> 1;
                  this.iconRenderer.draw(canvas, x + minX, y + this.itemBounds[this.selected * 5 + 1] - offset);
               }

               if((this.selected < this.count - 1 || this.wrap) && this.incIconId >= 0) {
                  this.iconRenderer.setAnimation(this.incIconId);
                  int offset = this.iconRenderer.bounds.height - this.itemBounds[this.selected * 5 + 4] >> 1;
                  this.iconRenderer.draw(canvas, x + minX + maxWidth - this.incIconWidth, y + this.itemBounds[this.selected * 5 + 1] - offset);
               }
            }
         }

         if(this.focused && this.iconRenderer != null) {
            // Scroll arrows go at the right edge of the unscrolled bounds; wrap keeps both visible
            // at the ends.
            if(this.scrollUpIcon >= 0 && (this.scrollPos > 0 || this.wrap)) {
               this.iconRenderer.setAnimation(this.scrollUpIcon);
               this.iconRenderer.setValue(0);
               this.iconRenderer.draw(canvas, this.bounds.x + this.bounds.width - this.iconRenderer.bounds.width, this.bounds.y);
            }

            if(this.scrollDownIcon >= 0 && (this.scrollPos < this.scrollLimit || this.wrap)) {
               this.iconRenderer.setAnimation(this.scrollDownIcon);
               this.iconRenderer.setValue(0);
               this.iconRenderer.draw(canvas, this.bounds.x + this.bounds.width - this.iconRenderer.bounds.width, this.bounds.y + this.bounds.height - this.iconRenderer.bounds.height);
            }
         }

         if(this.mode != 2) {
            // Pairs with the save and clip made above for the same modes.
            canvas.restoreClip();
         }

      }
   }

   final void paint(Canvas2 canvas) {
      // Centres the list on the anchor: anchorX 120 and width 80 give x = 120 - 40 = 80.
      this.paint(canvas, this.anchorX - (this.width >> 1), this.anchorY - (this.height >> 1));
   }

   final void addItemAt(int id, int imageId) {
      // Adds a plain item of type 2 with no value range.
      this.addItem(2, id, imageId, 0, 0, 0, 0);
   }

   /**
    * When count has reached capacity the item is silently dropped. The last argument is ignored
    * and slot 6 is always stored as 0.
    */
   final void addItem(int type, int id, int imageId, int base, int valueCount, int value, int reserved) {
      Image image = GameEngine.getText(imageId);
      if(this.count >= this.capacity) {
         return;
      } else {
         int offset = this.count * 7;
         this.itemData[offset + 0] = type;
         this.itemData[offset + 1] = id;
         this.itemData[offset + 2] = imageId;
         this.itemData[offset + 3] = base;
         this.itemData[offset + 4] = valueCount;
         this.itemData[offset + 5] = value;
         this.itemData[offset + 6] = 0;
         this.images[this.count] = image;
         ++this.count;
         // New rows have no position yet, so drawing and input wait for layout to run again.
         this.layoutValid = false;
      }
   }

   final Image getItemImage(int index) {
      return this.getImageByValue(index, this.itemData[index * 7 + 5]);
   }

   /**
    * Only type 5 items get generated text: the decimal of base + value, so base 10 and value 3
    * give "13". Every other type returns null.
    */
   final Image getImageByValue(int index, int value) {
      if(this.itemData[index * 7] != 5) {
         return null;
      } else {
         int number = this.itemData[index * 7 + 3] + value;
         String empty = new String();
         String text = new StringBuffer().append(empty).append(number).toString();
         return new Image(text);
      }
   }

   /**
    * Action codes: 0 activate, 1 next, 2 previous, 3 and 4 step the value or send commands 6 and
    * 7, 5 send the pending selection, 6 page back, 7 page forward. The selected item's type is
    * read before the switch, so selected must be valid.
    */
   final void perform(int action) throws IOException {
      if(!this.layoutValid) {
         return;
      } else {
         this.lastAction = action;
         int type = this.itemData[this.selected * 7];
         switch(action) {
         case 0:
            // Type 2 items report their current value with command 0; any other type sends command
            // 1 with -1.
            if(type == 2 && this.listener != null) {
               GameMenu.handleCommand(0, this.itemData[this.selected * 7 + 1], this.itemData[this.selected * 7 + 5]);
               return;
            }

            if(this.listener != null) {
               GameMenu.handleCommand(1, this.itemData[this.selected * 7 + 1], -1);
               return;
            }
            break;
         case 1:
            this.previousSelected = this.selected;
            ++this.selected;
            if(this.selected >= this.count) {
               // Without wrap, moving past the end stays on the last item, so the notification
               // below becomes command 3 (no change) instead of command 2.
               if(!this.wrap && this.count >= 1) {
                  this.selected = this.count - 1;
               } else {
                  this.selected = 0;
               }
            }

            if(this.selected != this.previousSelected && this.listener != null) {
               GameMenu.handleCommand(2, this.itemData[this.selected * 7 + 1], -1);
            } else if(this.listener != null) {
               GameMenu.handleCommand(3, this.itemData[this.selected * 7 + 1], -1);
            }

            this.clampScroll();
            return;
         case 2:
            this.previousSelected = this.selected;
            --this.selected;
            // Without wrap, or with an empty list, moving before the start stays at index 0.
            if(this.selected < 0) {
               if(this.wrap && this.count != 0) {
                  this.selected = this.count - 1;
               } else {
                  this.selected = 0;
               }
            }

            if(this.selected != this.previousSelected && this.listener != null) {
               GameMenu.handleCommand(2, this.itemData[this.selected * 7 + 1], -1);
            } else if(this.listener != null) {
               GameMenu.handleCommand(3, this.itemData[this.selected * 7 + 1], -1);
            }

            this.clampScroll();
            return;
         case 3:
            if(type == 4 || type == 5) {
               // Direction 3 increases the value in stepValue and 4 decreases it.
               this.stepValue(this.selected, 3);
               return;
            }

            if(type == 2) {
               GameMenu.handleCommand(6, this.itemData[this.selected * 7 + 1], -1);
               return;
            }
            break;
         case 4:
            if(type == 4 || type == 5) {
               this.stepValue(this.selected, 4);
               return;
            }

            if(type == 2) {
               GameMenu.handleCommand(7, this.itemData[this.selected * 7 + 1], -1);
               return;
            }
            break;
         case 5:
            if(this.pendingSelect >= 0) {
               GameMenu.handleCommand(0, this.pendingSelect, -1);
               return;
            }
            break;
         case 6:
            // Action 6 pages with the previous-item action 2, and action 7 with the next-item
            // action 1.
            this.pageScroll(2);
            return;
         case 7:
            this.pageScroll(1);
         }

      }
   }

   final void setAlignment(int style) {
      this.style = style;
      this.layoutValid = false;
   }

   /**
    * Out-of-range modes fall back to 2, and the layout is invalidated only on an actual change.
    */
   final void setLayoutMode(int mode) {
      if(mode < 0 || mode >= 3) {
         mode = 2;
      }

      if(this.mode != mode) {
         this.mode = mode;
         this.layoutValid = false;
      }

   }

   final void setAnchor(int x, int y) {
      this.anchorX = x;
      this.anchorY = y;
   }

   /**
    * A negative argument leaves that limit unchanged.
    */
   final void setMaxSize(int maxWidth, int maxHeight) {
      if(maxWidth >= 0) {
         this.maxWidth = maxWidth;
      }

      if(maxHeight >= 0) {
         this.maxHeight = maxHeight;
      }

   }

   final void setMinWidth(int minWidth) {
      this.minWidth = minWidth;
   }

   /**
    * A negative interval keeps the old interval, but elapsed is always restarted.
    */
   final void setInterval(int interval) {
      if(interval >= 0) {
         this.interval = interval;
      }

      this.elapsed = 0;
   }

   /**
    * Does not clear layoutValid, so the new spacing shows only after something else forces a
    * relayout.
    */
   final void setPadding(int padding, int spacing, int gap) {
      this.padding = padding;
      this.spacing = spacing;
      this.gap = gap;
   }

   /**
    * Value wrapping is forced on whatever wrap is.
    */
   final void setLooping(boolean wrap) {
      this.wrap = wrap;
      this.wrapValues = true;
   }

   /**
    * Icon sizes used by paint are not refreshed here; measureIcons must run afterwards.
    */
   final void setDecIncIcons(int decIconId, int incIconId) {
      this.decIconId = decIconId;
      this.incIconId = incIconId;
   }

   final void setCursorIcons(int prevIconId, int nextIconId) {
      this.prevIconId = prevIconId;
      this.nextIconId = nextIconId;
   }

   /**
    * Reads each configured icon's size by switching iconRenderer to that animation, so the
    * renderer is left on the last one measured. Without a renderer every size stays 0 and paint
    * adds no icon offsets.
    */
   final void measureIcons() {
      this.prevIconHeight = this.prevIconWidth = 0;
      this.nextIconHeight = this.nextIconWidth = 0;
      this.decIconHeight = this.decIconWidth = 0;
      this.incIconHeight = this.incIconWidth = 0;
      if(this.iconRenderer != null) {
         if(this.prevIconId >= 0) {
            this.iconRenderer.setAnimation(this.prevIconId);
            this.prevIconWidth = this.iconRenderer.bounds.width;
            this.prevIconHeight = this.iconRenderer.bounds.height;
         }

         if(this.nextIconId >= 0) {
            this.iconRenderer.setAnimation(this.nextIconId);
            this.nextIconWidth = this.iconRenderer.bounds.width;
            this.nextIconHeight = this.iconRenderer.bounds.height;
         }

         if(this.decIconId >= 0) {
            this.iconRenderer.setAnimation(this.decIconId);
            this.decIconWidth = this.iconRenderer.bounds.width;
            this.decIconHeight = this.iconRenderer.bounds.height;
         }

         if(this.incIconId >= 0) {
            this.iconRenderer.setAnimation(this.incIconId);
            this.incIconWidth = this.iconRenderer.bounds.width;
            this.incIconHeight = this.iconRenderer.bounds.height;
         }
      }

   }

   /**
    * Steps an item's value one place inside 0..valueCount-1. With wrapValues, valueCount 3 and
    * value 2, a step up gives 3, which wraps to 0; without wrapValues it stays at 2.
    */
   private void stepValue(int index, int direction) throws IOException {
      if(index < 0) {
         return;
      } else {
         int value = this.itemData[index * 7 + 5];
         if(direction == 4) {
            --value;
         } else {
            ++value;
         }

         if(this.wrapValues) {
            if(value < 0) {
               value = this.itemData[index * 7 + 4] - 1;
            } else if(value >= this.itemData[index * 7 + 4]) {
               value = 0;
            }
         } else if(value < 0) {
            value = 0;
         } else if(value >= this.itemData[index * 7 + 4]) {
            value = this.itemData[index * 7 + 4] - 1;
         }

         // Moves the value's x by old width minus new width, so the text keeps its right edge.
         // Going from "9" (width 6) to "10" (width 12) gives delta -6, which moves x 6 pixels
         // left.
         if(this.itemData[index * 7 + 5] != value) {
            int delta;
            if(this.itemData[index * 7] == 5) {
               delta = this.renderer.stringWidth(this.getImageByValue(index, value));
               delta = this.renderer.stringWidth(this.getItemImage(index)) - delta;
            } else {
               delta = this.renderer.stringWidth(GameEngine.getText(this.itemData[this.selected * 7 + 3] + value));
               delta = this.renderer.stringWidth(GameEngine.getText(this.itemData[this.selected * 7 + 3] + this.itemData[this.selected * 7 + 5])) - delta;
            }

            this.itemBounds[this.selected * 5 + 2] += delta;
            this.itemData[index * 7 + 5] = value;
            GameMenu.handleCommand(4, this.itemData[this.selected * 7 + 1], this.itemData[this.selected * 7 + 5]);
         } else {
            // A step clamped at an edge sends command 5 with the unchanged value instead of
            // command 4.
            GameMenu.handleCommand(5, this.itemData[this.selected * 7 + 1], this.itemData[this.selected * 7 + 5]);
         }

      }
   }

   /**
    * Sets a value without sending a command; only the first item with a matching id is changed,
    * and an unknown id or an equal value does nothing.
    */
   public final void updateValue(int id, int value) {
      int found = -1;
      int oldValue = 0;

      for(int index = 0; index < this.count; ++index) {
         if(this.itemData[index * 7 + 1] == id) {
            oldValue = this.itemData[index * 7 + 5];
            if(oldValue == value) {
               return;
            }

            this.itemData[index * 7 + 5] = value;
            found = index;
            break;
         }
      }

      if(found < 0) {
         return;
      }

      int delta;
      if(this.itemData[found * 7] == 5) {
         delta = this.renderer.stringWidth(this.getItemImage(found));
         delta -= this.renderer.stringWidth(this.getImageByValue(found, oldValue));
      } else {
         delta = this.renderer.stringWidth(GameEngine.getText(this.itemData[found * 7 + 3] + this.itemData[found * 7 + 5]));
         delta -= this.renderer.stringWidth(GameEngine.getText(this.itemData[found * 7 + 3] + oldValue));
      }

      // Same right-edge keeping as stepValue, with delta taken as new minus old and then
      // subtracted.
      this.itemBounds[found * 5 + 2] -= delta;
   }

   /**
    * Selects the first item with this id and scrolls it into view before notifying. Unlike perform
    * it does not check layoutValid.
    */
   public final void selectById(int id) {
      if(id < 0) {
         return;
      } else {
         for(int index = 0; index < this.count; ++index) {
            if(this.itemData[index * 7 + 1] == id) {
               this.previousSelected = this.selected;
               this.selected = index;
               this.clampScroll();

               try {
                  if(this.selected != this.previousSelected && this.listener != null) {
                     GameMenu.handleCommand(2, this.itemData[this.selected * 7 + 1], -1);
                  } else if(this.listener != null) {
                     GameMenu.handleCommand(3, this.itemData[this.selected * 7 + 1], -1);
                  }
               } catch (IOException ignored) {
                  ;
               }

               return;
            }
         }

      }
   }
}
