/*
 * Runs an in-game purchase menu. It reads product data from a byte array and purchase settings
 * from application properties, lets the player step through products and pick a buy or catalogue
 * link, then asks the platform to open that link and destroys the MIDlet. Callers supply fonts
 * with setImages and data with loadData before open; key bits then go through handleCode,
 * handleInput applies them, and draw renders whichever screen menuState selects. setSlot
 * recomputes focus, soft keys and the whole vertical layout each time the selected product
 * changes. While the menu is inactive, handleCode instead reads digit sequences into the static
 * config array, which getProp consults ahead of the application properties.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.midlet.MIDlet;

public abstract class PurchaseMenu {
    
    /**
     * blink counts down from CYCLE and restarts. MARGIN is the arrow size in pixels, and SLOT_PAD
     * works out to 14.
     */
    private final static byte CYCLE = 6;
    private final static byte MARGIN = 8;
    private final static byte SLOT_PAD = 0+MARGIN+CYCLE;
    
    /**
     * Holds the most recent digits entered while the menu is inactive, four bits per digit.
     * Shifting a short keeps only the low 16 bits, so only the last four digits survive.
     */
    private short codeAccum = 0; 
    /**
     * 0 while collecting digits; 1 when the next digit is a value to store in config[codeTarget].
     */
    private int codeState = 0;
    private int codeTarget = -1;
    
    private final static byte[] config = new byte[5];  //[0] = mode, [1] = caturi mode (2 = disabled), [2] = buyuri mode (2 = disabled), [3] = product count limit (-1 for none), [4] = rotate order flag
    /**
     * Set once any override is stored. It makes open and hasPurchase reload the configuration and
     * makes getProp apply config first. Like config it is static, so all instances share it, and
     * the constructor does not clear it.
     */
    private static boolean configLoaded = false; 
    
    /**
     * Key bits gathered by handleCode while the menu is active; handleInput reads them and clears
     * them after every call.
     */
    private int   pressedKeys = 0;
    
    private boolean showBar = true;
    private Image leftButton = null;
    private Image rightButton = null;
    
    private MIDlet midlet = null;

    /**
     * Font objects for DrawUtil.setFont: 0 for body text, 1 and 2 for unfocused and focused
     * buttons, 3 for the soft-key bar, 4 for the overlay heading.
     */
    private Object[] images = null;

    private boolean active = false;
    
    private Image2 label = null;
    private int selected = 0;       //an index into productSlots, buyUris and catUris (invisible to caller)
    private int selectedId = 0;
    private String selectedUrl = null;
    
    private int focus = 0;          //0 == buy, 1 == cat, 2 == none (log only)
    private boolean hasBuy = true;
    private boolean hasCat = true;
    
    private String[] productIds = null;
    private short[] iconIds = null;
    private short[] buyIcons = null;
    private short[] catIcons = null;
    private int[] productSlots = null;

    private String[] buyUris = null;
    private String[] catUris = null;
    
    private int purchaseMode = 0;   // [0] == na, [1] == sa, [2] == dyn, [3] == dyn sa
    
    /**
     * 0 shows the product list, 1 waits to confirm opening selectedUrl, 2 shows info text. The
     * same value picks the branch in both handleInput and draw.
     */
    private int menuState = 0;         
    
    private boolean overlayVisible = false;
    
    /**
     * Wrapped forms of bitmaps[0] and bitmaps[4], built once in open and drawn by states 2 and 1.
     */
    private short[] titleFrames = null;
    private short[] waitFrames = null;
    
    /**
     * Wrapped text for the current slot. Layout and drawing use element 0 as the line count.
     */
    private short[] labelFrames = null;
    
    private Image catImage = null;
    private Image iconImage = null;
    private Image buyImage = null;
    
    /**
     * Both set by setSlot. buttonWidth is shared by the buy and cat buttons so they line up.
     */
    private int overlayHeight = 0;
    private int buttonWidth = 0;
    
    private int blink = CYCLE;
    
    /**
     * Vertical positions computed bottom-up in setSlot and read by draw; labelMidY is where the
     * arrows are centred.
     */
    private int labelY = 0;
    private int labelMidY = 0;
    
    private int titleY = 0;
    
    private int buyY = 0;
    private int catY = 0;
    
    private int footerH = 0;
    
    /**
     * Image codes filled by loadData and the images open builds from them. loadData reads exactly
     * bitmaps.length codes, so the two arrays must stay the same length.
     */
    private short[] slotCodes = new short[11];
    private Image[] bitmaps = new Image[11];
    
    private int height = -1;
    private int width = -1;
    
    private int savedColor = 0;
    
    /**
     * config is static, so creating an instance resets every override to -1 for all instances,
     * while configLoaded keeps its value.
     */
    public PurchaseMenu(int screenW, int screenH) {
        
        width = screenW;
        height = screenH;
        
        // -1 means not configured VIA tags. In this case, jad file will be consulted
        config[0] = -1;     //mode
        config[1] = -1;     //caturi
        config[2] = -1;     //buyuri
        config[3] = -1;     //product count
        config[4] = -1;     //rotate order
        
    }
    
    /**
     * Returns the logo for a product id or for "LOG". A null result makes setSlot and draw use a
     * text-only layout with iconImage in place of the logo.
     */
    public abstract Image2 loadLabel(String product);
    
    /**
     * setImages and loadData must run first, because open reads images, slotCodes and, through
     * loadConfig, productIds.
     */
    public final void open() {
        // Reloads when nothing is loaded yet, or whenever overrides exist, so codes entered since
        // the last call take effect.
        if (productSlots == null || configLoaded == true)
            loadConfig();
        
        //build bitmaps
        for (int i=0; i<bitmaps.length; i++)
            bitmaps[i] = DrawUtil.loadImage(slotCodes[i], null);
        
        selected = 0;
        
        active = true;
        menuState = 0;
        
        // Builds focus, soft keys and layout for the first slot.
        setSlot(0);
        
        //wrap info and wait texts
        DrawUtil.setFont(images[0]);
        // Wrap width leaves 5 pixels on each side.
        titleFrames = DrawUtil.wrapText(bitmaps[0], null, width-10, (short)124);   
        waitFrames = DrawUtil.wrapText(bitmaps[4], null, width-10, (short)124);
        
    }
    
    
    /**
     * Applies at most one action per call, checked in the order written, then drops every gathered
     * key bit, handled or not.
     */
    public final void handleInput() {
        
        //now, process
        switch (menuState) {
            case 0:
                
        // Previous and next are ignored when there are no slots, which keeps the modulo below from
        // dividing by zero.
        if ((pressedKeys & 0x804) != 0 && productSlots.length > 0) {
            // previous product
            selected--;
            if (selected < 0) {
                // Stepping back from 0 wraps to the last slot.
                selected = productSlots.length-1;
            }
            selectedId = productSlots[selected];
            setSlot(selected);
            break;
        }
        
        if ((pressedKeys & 0x2008) != 0 && productSlots.length > 0) {
            // next product
            selected++;
            // Wraps forward, e.g. with 3 slots, 2 becomes 3 and then 0.
            selected %= productSlots.length;
            selectedId = productSlots[selected];
            setSlot(selected);
            break;
        }
        
        // Focus can only move when both buttons exist; otherwise setSlot has already fixed it.
        if (((pressedKeys & 0x201) != 0 || (pressedKeys & 0x8002) != 0) && productSlots.length > 0 && hasBuy && hasCat) {
            // toggle focus between buy and cat
            if (focus == 1)
                focus = 0;
            else
                focus = 1;
            break;
        }
        
        // Clearing active hands keys back to the code reader in handleCode; isActive reports it.
        if ((pressedKeys & 0x80040) != 0) {
            active = false;
            break;
        }
        
        // With focus 2 neither branch matches, so the select key does nothing.
        if ((pressedKeys & 0x1030) != 0) {
            // process selection 
            if (focus == 0) {
                //process to buyuri
                selectedUrl = buyUris[selected];
                leftButton = bitmaps[7];
                rightButton = bitmaps[8];
                menuState = 1;
                break;
            }
            
            // In static mode, or in wapstatic mode with no catalogue URL, there is no link to
            // open, so the info text is shown with only the right soft key.
            if (focus == 1) {
                //process to caturi
                if (purchaseMode == 1 || (purchaseMode == 3 && (catUris[selected] == null || catUris[selected].compareTo("") == 0))) {
                    // no uri, show info only
                    leftButton = null;
                    rightButton = bitmaps[6];
                    menuState = 2;
                } else {
                    leftButton = bitmaps[7];
                    rightButton = bitmaps[8];
                    selectedUrl = catUris[selected];
                    menuState = 1;
                }
            }
        }
        
        break;
                
            case 1:  //PREACT
        
        // Backing out restores the default soft keys that setSlot set.
        if ((pressedKeys & 0x80040) != 0) {
            leftButton = bitmaps[5];
            rightButton = bitmaps[6];
            menuState = 0;
            break;
        }
        
        // Every step of the launch swallows its own exceptions, so the MIDlet is destroyed even if
        // the platform request fails.
        if ((pressedKeys & 0x20) != 0) {
            
            String url = selectedUrl;
             
            // The short sleep and yield before the request, and the longer one after it, give the
            // platform time between steps.
            try {Thread.sleep(20); Thread.yield();} catch (Exception e) {}
            
            try {midlet.platformRequest(url);} catch (Exception e) {}
            
            try {Thread.sleep(500); Thread.yield();} catch (Exception e) {}            
            
            try {SDKMIDlet.c(); midlet.notifyDestroyed();} catch (Exception e) {}

        }
        
        break;
                
            case 2:  //INFO
        
        if ((pressedKeys & 0x80040) != 0) {
            leftButton = bitmaps[5];
            rightButton = bitmaps[6];
            menuState = 0;
            break;
        }
        
        break;
                
            default:
        
        break;
                
        }
        
        // Clearing here means keys pressed in one state never carry over into the next.
        pressedKeys = 0;
    }
    
    public final boolean isActive() {
        return active;
    }
    
    /**
     * The caller's current colour is saved so every helper can restore it after drawing with its
     * own colours.
     */
    public final void draw(Brush g) {
        savedColor = g.graphics.getColor();
        drawBackground(g);
        g.setColor(savedColor);
         
        //now, process
        switch (menuState) {
            case 0:  //MAIN
        
            // The countdown runs 5,4,3,2,1,0, then -1 resets it to 6, a 7-frame cycle. The arrows
            // shift by blink>>1, i.e. 2,2,1,1,0,0,3 pixels, so they pulse.
            blink--;
            if (blink<0) {
                blink = CYCLE;
            }
        
        //draw overlay
        if (overlayVisible) {
            // The header bar is only drawn when setSlot found room for it above the logo.
            g.setColor(-16757361);
            
            DrawUtil.setFont(images[4]);
            g.fillRect(0,0,width,overlayHeight);
            
            g.setColor(savedColor);
            DrawUtil.drawText(bitmaps[9], width>>1, 1, DrawUtil.HCENTER|DrawUtil.TOP);
        }
        
        //draw label logo
        if (label != null) {

            g.drawImage(label, width>>1, labelY, DrawUtil.HCENTER|DrawUtil.TOP);

            // Arrows sit in the middle of each side gap. For example, width 176 and logo width 96
            // leave 40 pixels per side, so the left arrow is at 20-4=16 and the right at
            // 176-20+4=160.
            if (productSlots.length > 1) {
                //draw left/right arrows
                drawLeftArrow(g, (((width- label.image.getWidth())>>2)-(MARGIN>>1)), labelMidY);
                drawRightArrow(g, (width- ((width- label.image.getWidth())>>2)+(MARGIN>>1)), labelMidY);
            }
            
            DrawUtil.setFont(images[0]);
            //draw label below logo
            DrawUtil.drawWrappedText(catImage, labelFrames, 1, labelFrames[0], width>>1, titleY, DrawUtil.HCENTER|DrawUtil.TOP);
            
        } else {
            
            // With no logo, iconImage text takes the logo's place and the arrows move to the
            // screen edges.
            DrawUtil.setFont(images[0]);
            //draw bitmap instead of logo
            DrawUtil.drawText(iconImage, width>>1, labelY, DrawUtil.HCENTER|DrawUtil.TOP);
            //draw label instead of logo
            DrawUtil.drawWrappedText(catImage, labelFrames, 1, labelFrames[0], width>>1, titleY, DrawUtil.HCENTER|DrawUtil.TOP);
            
            if (productSlots.length > 1) {
                drawLeftArrow(g, 1, labelMidY);
                drawRightArrow(g, width-1, labelMidY);
            }
        }
        
        // Buy uses the fixed text bitmaps[10]; cat uses the slot's buyImage.
        if (hasBuy) {
            drawButton(g, buyY, buttonWidth, bitmaps[10], (focus == 0));
        }
        
        if (hasCat) {
            drawButton(g, catY, buttonWidth, buyImage, (focus == 1));
        }
                
                break;
                
            case 1:  //PREACT
                
        DrawUtil.setFont(images[0]);
        // Centred in the area above the soft-key bar, whose height footerH comes from setSlot.
        DrawUtil.drawWrappedText(bitmaps[4], waitFrames, 1, waitFrames[0], width>>1, ((this.height-this.footerH)>>1), DrawUtil.HCENTER|DrawUtil.VCENTER);
                
                break;
                
            case 2:  //INFO
                
        DrawUtil.setFont(images[0]);
        DrawUtil.drawWrappedText(bitmaps[0], titleFrames, 1, titleFrames[0], width>>1, ((this.height-this.footerH)>>1), DrawUtil.HCENTER|DrawUtil.VCENTER);
   
                break;
                
            default:
        
                break;
                
        }
        
        //draw buttons
        if (showBar) {
            // Soft keys are bottom-aligned 2 pixels inside the corners, corrected by the font
            // offset.
            DrawUtil.setFont(images[3]);
            
            if (leftButton != null)
                DrawUtil.drawText(leftButton, 2, this.height+DrawUtil.getFontOffset()-2, DrawUtil.LEFT|DrawUtil.BOTTOM);
            
            if (rightButton != null)
                DrawUtil.drawText(rightButton, width-2, this.height+DrawUtil.getFontOffset()-2, DrawUtil.RIGHT|DrawUtil.BOTTOM);
        }

    
    }
    
    public final void setImages(Object[] images) {
        this.images = images;
    }
    
    /**
     * While the menu is inactive, consumes key bits as digits for config overrides and returns 1
     * when a value was taken. While active, it only queues the bits for handleInput and returns 0.
     */
    public final byte handleCode(int arrowcode) {

        if (active == false) {
            byte col = -1;
            // The digit is the lowest set bit from bit 7 up to bit 16; for example, bit 7 gives 0
            // and bit 9 gives 2.
            for (int i=0; i<10; i++) {
                if ((arrowcode & (128<<i)) != 0) {
                    col = (byte)i;
                    break;
                }
            }
            
            // Any key without a digit bit discards the partial sequence.
            if (col == -1) {
                codeAccum = 0;
                codeState = 0;
                return 0;
            }
            
            //inactive, digit accumulation state
            if (codeState == 0) {
                
                // Digits are stored plus one, so digit 2 appends the nibble 3 and digit 0 still
                // leaves a mark.
                codeAccum <<= 4;
                codeAccum |= (col+1);
                
                // Each fixed value below either names which config entry the next digit sets or,
                // for one of them, sets config[4] straight away.
                if (codeAccum == -26472) {
                    codeTarget = 3;
                    codeState = 1;
                    return 0;
                }
                if (codeAccum == -26461) {
                    config[4] = 1;
                    configLoaded = true;
                    codeAccum = 0;
                    return 1;
                }
                
                if (codeAccum == -26475) {
                    codeTarget = 0;
                    codeState = 1;
                    return 0;
                }
                if (codeAccum == -26473) {
                    codeTarget = 1;
                    codeState = 1;
                    return 0;
                }
                if (codeAccum == -26476) {
                    codeTarget = 2;
                    codeState = 1;
                    return 0;
                }
                
                return 0;

            } else if (codeState == 1) {

            // Digits outside the range for the target are dropped: 0..3 for the mode, 0..2 for the
            // URL switches, any digit for the product limit. The state still resets either way.
            boolean error = false;
    
              // validation
              if (codeTarget == 0) {
                if (col < 0 || col > 3) {
                    error = true;
                }
              } else if (codeTarget == 2 || codeTarget == 1) {
                if (col < 0 || col > 2) {
                    error = true;
                }
              }
              
              if (!error) {
                config[codeTarget] = col;
                configLoaded = true;
              }
            
            codeState = 0;
            codeAccum = 0;

            return 1;
            }
            
    
            return 0;
            
        }
        

        
        // Bits accumulate until handleInput clears them, so several presses between calls are
        // handled together.
        pressedKeys |= arrowcode;
        
        return 0;
    }
    
    // RAW DATA INTERFACE
    public final void loadData(byte[] data) {
        // Layout: byte 0 is skipped, and byte 1 holds the product count N. Then come N strings,
        // each with a one-byte length; then three blocks of N shorts (icon ids, buy icons, cat
        // icons); then one short per bitmap code. Counts and lengths are signed bytes.
        int index = 0;
        index++;  //skip first byte
        
        int productsSize = data[index++];
        
        productIds = new String[productsSize];
        iconIds = new short[productsSize];
        buyIcons = new short[productsSize];
        catIcons = new short[productsSize];
        
        for (int i=0; i<productsSize; i++) {
            int size = data[index++];
            productIds[i] = new String(data, index, size);
            index += size;
        }
        
        // The three short blocks are read in one pass by offset. For N=2, the icon ids start at
        // index, buy icons 4 bytes later, cat icons 8 bytes later.
        int halfSize = productsSize<<1;
        int fullSize = productsSize<<2;
        
        for (int i=0; i<productsSize; i++) {
            iconIds[i] = DrawUtil.readShort(data, index);
            buyIcons[i] = DrawUtil.readShort(data, (index+halfSize));
            catIcons[i] = DrawUtil.readShort(data, (index+fullSize));
            index += 2;
        }
        
        // The loop moved index over the first block (2N bytes); this skips the other two (4N), 6N
        // in all.
        index += fullSize;
        
        for (int i=0; i<bitmaps.length; i++) {
            slotCodes[i] = DrawUtil.readShort(data, index);
            index += 2;
        }
    }
    
    /**
     * Loads the configuration lazily. A failed load leaves productSlots null, so the next call
     * tries again.
     */
    public final boolean hasPurchase() {
        
        if (productSlots == null || configLoaded == true)
            loadConfig();
        
        return (purchaseMode != 0);
    }
    
    /**
     * The clip is reset to the full screen so the fill covers everything, whatever clip the caller
     * left.
     */
    protected void drawBackground(Brush g) {
        g.setClip(0, 0, width, height);
        
        g.setColor(-1);
        g.fillRect(0, 0, width, height);
    }
    
    /**
     * Reads the mode and the comma-separated product list, then builds parallel arrays:
     * productSlots (a productIds index, or -1 for "LOG"), buyUris and catUris. Any return before
     * the arrays are built leaves purchaseMode at 0.
     */
    private void loadConfig() {
        
        // The midlet field is set here, and getProp and the launch in handleInput both depend on
        // it.
        midlet = (SDKMIDlet)DrawUtil.midletInstance;
        
        String mode = getProp("MG_Impl");
        
        if (mode == null) {
            purchaseMode = 0;
            return;
        }
        // Mode names are matched case-insensitively; an unknown name or "off" disables purchasing.
        mode = mode.toLowerCase();
        
        if (mode.equals("static"))
            purchaseMode = 1;
        else if (mode.equals("wap"))
            purchaseMode = 2;
        else if (mode.equals("wapstatic"))
            purchaseMode = 3;
        else {
            purchaseMode = 0;
            return;
        }
        
        String products = getProp("MG_PRODUCTS");
        
        if (products == null || products.length() == 0) {
            purchaseMode = 0;
            return;
        }
        
        //split by commas
        int startIndex = -1;
        int endIndex;
        int size = 0;
        // The first pass only counts the entries that will become slots: "LOG" and names found in
        // productIds. Unknown and empty names are skipped.
        do {
            String product;
            endIndex = products.indexOf(',', startIndex+1);
            if (endIndex == -1) {
                product = products.substring(startIndex+1);
            } else {
                product = products.substring(startIndex+1, endIndex);
            }
            startIndex = endIndex;

            if (product.equals("LOG")) {
                size++;
                continue;
            }
            
            //check its validity
            boolean productOk = false;
            
            // productIds must already be set by loadData.
            for (int i=0; i<productIds.length; i++) {
                if (productIds[i].equals(product)) {
                    productOk = true;
                    break;
                }
            }
            
            if (!productOk) continue;
            
            size++;
            
        } while (endIndex != -1);
        
        // With no usable entries, purchasing is disabled, but empty arrays are still allocated
        // below.
        if (size == 0)
            purchaseMode = 0;
        
        productSlots = new int[size];
        buyUris = new String[size];
        catUris = new String[size];
        
        startIndex = -1;
        // The second pass walks the same list again. It fills one slot per usable entry, so it
        // takes exactly as many as the first pass counted.
        for (int i=0; i<productSlots.length; i++) {
            String product;
            endIndex = products.indexOf(',', startIndex+1);
            if (endIndex == -1) {
                product = products.substring(startIndex+1);
            } else {
                product = products.substring(startIndex+1, endIndex);
            }
            startIndex = endIndex;

            if (product.equals("LOG")) {
                productSlots[i] = -1;
                buyUris[i] = null;
                catUris[i] = getProp("MG_CATURI_LOG");
                if (catUris[i] != null)
                    catUris[i] = catUris[i].trim();
                continue;
            }
            
            // -2 marks a name not found in productIds. The i-- below reuses that slot for the next
            // name, so unknown names leave no gaps.
            productSlots[i] = -2;
            buyUris[i] = null;
            catUris[i] = null;
            
            for (int j=0; j<productIds.length; j++) {
                if (productIds[j].equals(product)) {
                    
                    productSlots[i] = j;
                
                    buyUris[i] = getProp("MG_BUYURI_"+product);
                    catUris[i] = getProp("MG_CATURI_"+product);                    
                    
                    if (buyUris[i] != null)
                        buyUris[i] = buyUris[i].trim();

                    if (catUris[i] != null)
                        catUris[i] = catUris[i].trim();
                    break;
                }
            }
            
            if (productSlots[i] == -2)
                i--;
                
        }
        
    }

    /**
     * When overrides exist, they can disable URL lookups, replace the mode, and cut or rotate the
     * product list. Any key they do not handle, and any config entry still -1, falls back to the
     * application property.
     */
    private String getProp(String key) {
        
        //overrides entered via key codes take precedence
        if (configLoaded) {
            
            if (key.startsWith("MG_CATURI_")) {
                if (config[1] == 2)
                    return null;
            } else if (key.startsWith("MG_BUYURI_")) {
                if (config[2] == 2)
                    return null;
            }
            
            // If config[0] is -1, none of these cases match and the property is read normally.
            if (key.equals("MG_Impl")) {

                switch (config[0]) {
                    case 0:
                        return "off";
                    case 1:
                        return "static";
                    case 2:
                        return "wap";
                    case 3:
                        return "wapstatic";
                }
            }
            
            // The product list is always read from the real property and then changed here, so the
            // limit and rotation apply to the descriptor's list.
            if (key.equals("MG_PRODUCTS")) {
                
                String full = midlet.getAppProperty(key);
                if (full == null) {
                    return null;
                }
                
                // A limit of 0 returns an empty list, which makes loadConfig disable purchasing.
                if (config[3] == 0) {
                    return "";
                }
                
                String props = full.trim();
                
                // Keeps the first config[3] entries by cutting at that comma. For example, "A,B,C"
                // with limit 2 finds commas at 1 and 3 and keeps "A,B"; with fewer commas than the
                // limit the list is kept whole.
                if (config[3] != -1) {
                    
                    int i = -1;
                    
                    for (int x=0; x<config[3]; x++) {
                    
                        i = props.indexOf(',', i+1);
                        
                        if (i == -1) {
                            break;
                        }
                    }

                    if (i != -1)
                        props = props.substring(0, i);
                }
                
                // Moves the first entry to the end, e.g. "A,B,C" becomes "B,C,A"; a single entry
                // is returned as it is.
                if (config[4] != -1) {
                    int i = props.indexOf(',', 0);
                    
                    if (i == -1) {
                        return props;
                    } else {
                        return (props.substring(i+1) + ',' + props.substring(0, i));
                    }
                    
                } else {
                    return props;
                }
                
            }
        }
        
        //then, answer directly
        return midlet.getAppProperty(key);
    }
    
    /**
     * Rebuilds everything that depends on the chosen slot: label and images, which buttons exist,
     * focus, soft keys, and the layout computed from the bottom of the screen upward.
     */
    private void setSlot(int slot) {
                
        selectedId = productSlots[slot];
        
        //build proper label / bitmaps
        if (selectedId != -1) {
            //current choice is code
            label = loadLabel(productIds[selectedId]);
            catImage = DrawUtil.loadImage(catIcons[selectedId], null);
            buyImage = DrawUtil.loadImage(buyIcons[selectedId], null);
            iconImage = DrawUtil.loadImage(iconIds[selectedId], null);
            
            //set main focus/options for this slot
            switch (purchaseMode) {
                // Modes without a case here leave hasBuy, hasCat and focus as they were.
                case 1:
                    //static, focus is forced to cat
                    hasBuy = false;
                    hasCat = true;
                    focus = 1;
                    break;
                // A button exists only for a non-empty URL, and focus prefers buy; focus 2 means
                // neither exists.
                case 2:
                    //dynamic, focus is dynamic
                    hasBuy = (buyUris[slot] != null && buyUris[slot].compareTo("") != 0);
                    hasCat = (catUris[slot] != null && catUris[slot].compareTo("") != 0);
                    
                    if (hasBuy) {
                        focus = 0;
                    } else if (hasCat) {
                        focus = 1;
                    }
                    else {
                        focus = 2;
                    }
                    break;
                // Cat is always present in this mode because an empty catalogue URL shows the info
                // screen instead.
                case 3:
                    //dyn static, cat is always present
                    hasCat = true;
                    if (buyUris[slot] != null && buyUris[slot].compareTo("") != 0) {
                        hasBuy = true;
                        focus = 0;
                    } else {
                        hasBuy = false;
                        focus = 1;
                    }
                    break;
            }
            
        } else {
            //current choice is log
            label = loadLabel("LOG");
            
            catImage = bitmaps[1];
            buyImage = bitmaps[2];
            iconImage = bitmaps[3];
            
            // The log slot never has a buy button, and it loses cat only in wap mode without a log
            // URL.
            hasBuy = false;
            
            if (purchaseMode == 2 && (catUris[slot] == null || catUris[slot].compareTo("") == 0)) {
                //dynamic, log uri is null
                hasCat = false;
                focus = 2;
            }
            else {
                hasCat = true;
                focus = 1;
            }
        }
        
        // The left soft key is hidden when there is nothing to select.
        if (focus != 2) {
            leftButton = bitmaps[5];
        } else {
            leftButton = null;
        }
        rightButton = bitmaps[6];

        int currentY = 0;
        
        // Buttons start at four fifths of the width, e.g. 140 for width 176, and are widened below
        // if a label needs more.
        buttonWidth = (this.width<<2)/5;
        
        currentY = this.height; //bottom of graphics that we control
        footerH = 0;
        // The soft-key bar takes one line of font 3 at the bottom.
        if (showBar) {
            DrawUtil.setFont(images[3]);
            int buttonPad = DrawUtil.getFontHeight()-DrawUtil.getFontOffset();
            
            footerH = buttonPad;
            
            currentY -= buttonPad; //top of footer
        }

        // Cat sits lowest, with a 5-pixel gap, at the height of whichever font it will be drawn
        // in.
        currentY -= 2; //bottom of buy/cat button stack
        
        if (hasCat) {
            
            //place buttons below(well, above)
            currentY -= 5;
            if (focus == 1) {
                DrawUtil.setFont(images[2]);
            } else {
                DrawUtil.setFont(images[1]);
            }
            currentY -= DrawUtil.getFontHeight()-DrawUtil.getFontOffset();
            catY = currentY;
            
            // The width needed is text width plus a button-height allowance plus 6 on each side.
            int buttonWidth = DrawUtil.getTextWidth(buyImage)+6+
                    DrawUtil.getFontHeight()-DrawUtil.getFontOffset()+6;
            
            if (buttonWidth > this.buttonWidth)
                this.buttonWidth = buttonWidth;
        }
        
        // Buy is stacked above cat in the same way.
        if (hasBuy) {
        
            currentY -= 5;
            if (focus == 0) {
                DrawUtil.setFont(images[2]);
            } else {
                DrawUtil.setFont(images[1]);
            }
            currentY -= DrawUtil.getFontHeight()-DrawUtil.getFontOffset();
            buyY = currentY;
            
            int buttonWidth = DrawUtil.getTextWidth(bitmaps[10])+6+
                    DrawUtil.getFontHeight()-DrawUtil.getFontOffset()+6;
            
            if (buttonWidth > this.buttonWidth)
                this.buttonWidth = buttonWidth;
        }
        
        // With both buttons, buy moves up 2 more pixels to separate the pair.
        if (hasBuy && hasCat) {
            currentY -= 2;
            buyY = currentY;
        }
        
        currentY -= 2; //top of cat/buy button stack

        // The title text is stacked above the buttons, and the logo above the title.
        if (label != null) {
            
            DrawUtil.setFont(images[0]);
            labelFrames = DrawUtil.wrapText(catImage, null, this.width-2, (short)124);
            // The logo case subtracts one font offset from the text height, so the title sits
            // tighter under the logo than in the text-only case.
            int pixelHeight = (labelFrames[0]*(DrawUtil.getFontHeight())-DrawUtil.getFontOffset());

            titleY = currentY-pixelHeight;

            labelY = titleY-label.image.getHeight();
            labelMidY = labelY+(label.image.getHeight()>>1);
            
        } else {
            
            // Without a logo, the text is wrapped 7 pixels narrower, and one extra font line above
            // it holds iconImage.
            DrawUtil.setFont(images[0]);
            // account for left/right margins
            labelFrames = DrawUtil.wrapText(catImage, null, this.width - (SLOT_PAD>>1), (short)124);         
            int pixelHeight = (labelFrames[0]*(DrawUtil.getFontHeight()));
            
            titleY = currentY-pixelHeight;
            labelY = titleY-(DrawUtil.getFontHeight());
            
            labelMidY = labelY+((DrawUtil.getFontHeight()-DrawUtil.getFontOffset())>>1);
        }
        
        // What is left above the logo, minus one line, is first offered to the overlay header.
        currentY = labelY - 1;    //free space above the logo, minus one line
        
        //consume remaining space for overlay (if any)
        DrawUtil.setFont(images[4]);
        // The header is one line of font 4 plus 2 pixels, and it is drawn only if it fits.
        overlayHeight = DrawUtil.getFontHeight()-DrawUtil.getFontOffset()+1+1;
        if (currentY >= overlayHeight) {
            overlayVisible = true;
            currentY -= overlayHeight;
        }
        else {
            overlayVisible = false;
        }
        
        
        //add space distributed by a few rules (title space, label space, overlay space)
        if (currentY <= 0) return;

        // Leftover space is spread out. For example, with 100 pixels the logo moves up 70, the
        // title 45 and the buttons 20. That adds 25 between logo and title, 25 between title and
        // buttons, 20 below the buttons and 30 at the top.
        int em = (currentY*3)/10;
        int overlayHeightExtra = (currentY>>2);
        int logoHeightExtra = (currentY>>2);

        int difference = currentY-em;

        labelY -= difference;
        labelMidY -= difference;

        titleY -= (difference-overlayHeightExtra);

        buyY -= (difference-overlayHeightExtra-logoHeightExtra);

        catY -= (difference-overlayHeightExtra-logoHeightExtra);
        
    }
    
    /**
     * Draws a filled left-pointing triangle with its tip at origin and a vertical base MARGIN
     * pixels to the right, then outlines it.
     */
    private void drawLeftArrow(Brush g, int px, int py) {
        int origin = px+(blink>>1);
        g.setColor(-16757361);
        // Each vertical line is i pixels tall on each side of py, so height grows linearly from
        // the tip.
        for (int i=0; i<=MARGIN; i++) {
            g.drawLine(origin+i, py-i, origin+i, py+i);
        }
        
        g.setColor(-9462329);
        g.drawLine(origin, py, origin+MARGIN, py-MARGIN);
        g.drawLine(origin, py, origin+MARGIN, py+MARGIN);
        g.drawLine(origin+MARGIN, py-MARGIN, origin+MARGIN, py+MARGIN);
        g.setColor(savedColor);
    }
    
    /**
     * Mirror of drawLeftArrow: the tip is at origin and the base lies MARGIN pixels to the left.
     */
    private void drawRightArrow(Brush g, int px, int py) {
        int origin = px-(blink>>1);
        g.setColor(-16757361);
        for (int i=0; i<=MARGIN; i++) {
            g.drawLine(origin-i, py-i, origin-i, py+i);
        }
        
        g.setColor(-9462329);
        g.drawLine(origin, py, origin-MARGIN, py-MARGIN);
        g.drawLine(origin, py, origin-MARGIN, py+MARGIN);
        g.drawLine(origin-MARGIN, py-MARGIN, origin-MARGIN, py+MARGIN);
        g.setColor(savedColor);
    }
    
    /**
     * Draws one centred button at y=area using the shared width. Focus changes its font, or adds a
     * marker when the two fonts are the same object.
     */
    private void drawButton(Brush g, int area, int areaWidth, Image text, boolean focus) {
        
        boolean borderButton = false;
        
        if (focus) {
            DrawUtil.setFont(images[2]);
            // An identical focused font would make focus invisible, so a marker is drawn instead.
            if (images[2] == images[1])
                borderButton = true;
        } else {
            DrawUtil.setFont(images[1]);
        }

        int buttonHeight = DrawUtil.getFontHeight()-DrawUtil.getFontOffset();
        int padding = 3;

        // Height is one text line plus 3 pixels of padding plus 2 for the edges.
        int h = buttonHeight+padding+2;
        int w = areaWidth;

        int x = (this.width-areaWidth)>>1;
        int y = area;
        
        //erase behind button
        g.setColor(0xFF000000);
        // The full rectangle is filled first, and the inner fill stops one pixel short, leaving a
        // 1-pixel edge on the right and bottom.
        g.fillRect(x, y, w, h);

        g.setColor(-16757361);
        g.fillRect(x, y, w-1, h-1);

        g.setColor(-9462329);
        g.drawLine(x+1, y+1, x+w-2, y+1);
        g.drawLine(x+1, y+1, x+1, y+h-3);

        if (borderButton) {
            //focus marker when both fonts are the same
            g.setColor(-1);
            
            // The marker is a right-pointing triangle whose tip is at x+biasX, halfway down the
            // button. For a 12-pixel text line, columns run from x+9 back to x+4 with half-heights
            // 0 to 5.
            int biasX = (buttonHeight>>1)+3;
            int biasY = (h>>1);
            int span = (buttonHeight>>1)-1;
            
            for (int i=0; i<=span; i++) {
                g.drawLine((x+biasX)-i, (y+biasY)-i, (x+biasX)-i, (y+biasY)+i);
            }
            
        }
        
        g.setColor(savedColor);

        DrawUtil.drawText(text, this.width>>1, y+2, DrawUtil.TOP|DrawUtil.HCENTER);
    }
}
