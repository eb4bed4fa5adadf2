/*
 * Holds one isometric level: a height map built from cell records of four corner heights, a
 * scrolling tile picture, the level's objects and its particle effects. It draws all of these
 * around a world position. A level is loaded by calling start(mode) and then calling loadStep
 * repeatedly, one stage per call, until it returns true; release and unload drop the data and
 * sprites between levels. Every height, normal and cell query goes through selectCell, which fills
 * the shared corner and info fields that the helpers then read. tick moves objects and effects
 * each frame. render scrolls a ring-buffered tile page, sorts objects before or after the marker
 * sprite, and masks that sprite against terrain heights.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapScene
{
    /**
     * Readout sprite for the player's pending countdown; its charge for animation 3 also sets the
     * recover-time threshold in render.
     */
    private Sprite counter;
    /**
     * render reads this car's stunTimer and stunStart to draw the stun gauge, so setCar must run
     * before render.
     */
    private VehiclePhysics car;
    private GameEngine engine;

    /**
     * Time left on the pointer animation. tick subtracts elapsed time while this is not negative,
     * and render plays the pointer at pointerDuration minus this value.
     */
    public int pointerTimeLeft = -1;
    public final void setCar( final VehiclePhysics car ) { this.car = car; }
    /**
     * load reads the player's slot, and height queries and render read the player as well, so it
     * must be set before loading or drawing.
     */
    public final void setPlayer( final RaceController player ) { this.player = player; }

    /**
     * One byte per band cell, read unsigned as a record number into cellData. It holds mapHeight
     * times rowStride bytes and swapAnimFrame patches it.
     */
    private byte[] cellMap;
    /**
     * Tile-set number for each grid tile, row-major with gridCols per row; tileColumn and tileRow
     * turn an entry into source pixels.
     */
    private short[] tileIndex;

    private short gridCols;

    private short gridRows;
    private Image2 tileSet;

    /**
     * For each 8 by 8 pixel block, the clipIndex entry whose height record sampleTile decodes; the
     * layout matches tileIndex.
     */
    private short[] tileFlags;
    /**
     * Offsets into clipData, read as unsigned 16-bit values.
     */
    private short[] clipIndex;
    private byte[] clipData;

    private short mapWidth;
    private short mapHeight;
    /**
     * Half the band width: a cell is stored only when |x - z| is at most this value.
     */
    private short rowOffset;
    /**
     * Cells stored per map row, always 2 * rowOffset + 1.
     */
    private int rowStride;

    /**
     * Each record holds four corner heights followed by the info word, in the order loadCellRecord
     * reads them.
     */
    private int[] cellData; // 5 encoded ints per record
    /**
     * Two precomputed unit normals per record k: slot 2k is for the triangle getQuadrant calls 0,
     * slot 2k + 1 for the other.
     */
    private Vec3[] sectorVectors;

    private Actor[] actors;

    /**
     * Record currently copied into the corner fields. A value of -1 forces the next load, and it
     * must be reset whenever cellData or cellMap changes.
     */
    private int cachedIndex = -1;

    /**
     * Maps integer cell coordinates to a record and loads it. Example: with rowOffset 2 (rowStride
     * 5), x 3 and z 4 give |3 - 4| = 1, which is inside the band, and index 3 - (4 - 2) + 5 * 4 =
     * 21. Cells outside the band, or with negative or too large coordinates, use record 0.
     */
    private void selectCell( int x, int z )
    {
        // cells are stored as a diagonal band of width rowStride
        int index = Math.abs (x - z) > rowOffset ? -1 : ((x >= 0 && z >= 0 && x < mapWidth && z < mapWidth) ? x - (z- rowOffset) + rowStride * z : -1);
        // A computed index past the end of cellMap, or the -1 marker, also selects record 0, so a
        // lookup never indexes outside the array.
        if ( (index >= cellMap.length ) || (index < 0 ))
        {
            loadCellRecord( 0 );
            return;
        }
        // Masking makes the byte unsigned, so records 0 to 255 can be addressed.
        loadCellRecord( cellMap[index] & 0xff );
    }

    /**
     * Copies record i from cellData into the corner and info fields; the cache check makes
     * repeated lookups in the same cell cost nothing.
     */
    private void loadCellRecord(int i )
    {
        if( cachedIndex == i )
            return;

        i *= 5;
        cornerA = cellData[i++];
        cornerB = cellData[i++];
        cornerC = cellData[i++];
        cornerD = cellData[i++];
        cellInfo = cellData[i];
        // After four increments i is 5k + 4, and dividing by 5 gives k back: for record 3, i runs
        // from 15 to 19, and 19 / 5 is 3.
        cachedIndex = i / 5;
    }

    /**
     * Corner heights in 16.16 fixed point. heightAt's interpolation places A at the cell origin, B
     * one unit along the first coordinate, D one unit along the second, and C at the far corner.
     */
    private int cornerA;
    private int cornerB;
    private int cornerC;
    private int cornerD;
    /**
     * Info word: the low byte is the type returned by cellType, bits 16 to 23 are the flags
     * checked by testFlag, and the top byte is the tint returned by cellTint.
     */
    private int cellInfo;

    /**
     * Its size fixes mapPixW and mapPixH, and render repaints it into mapSprite every frame.
     */
    private Image2 hudSprite;
    /**
     * Drawable image the size of hudSprite. setMarker paints dots into it, and drawTiles draws it
     * row by row, masked by terrain.
     */
    private Image2 mapSprite;
    /**
     * The charges of its animations set pointer durations in setTarget; render also plays its
     * animation 1 as the stun display.
     */
    private Sprite gauge;

    private int mapPixW;
    private int mapPixH;

    private Sprite pointerA;
    private Sprite pointerB;
    private RaceController player;

    /**
     * loaded tracks the sprites from load and ready tracks the map data from loadStep; release
     * frees data only once ready is set.
     */
    private boolean loaded = false;
    private boolean ready = false;


    public MapScene( final GameEngine engine )
    {
        this.engine = engine;
    }

    /**
     * Loads the HUD sprites, first dropping any previous set. The player's current slot selects
     * the image variant; with no player set, slot 0 is used. Load stage 2 calls this, and stage 15
     * needs hudSprite to be present.
     */
    public final void load() throws IOException
    {
        if( loaded )
            unload();

        FixedMath.advanceLoading();

        int i = 0;
        if( this.player != null )
            i = this.player.getCurrentSlot();
        this.hudSprite = FixedMath.loadImage(2306, 2610 + this.engine.getValue(i + 1), false);
        this.gauge = FixedMath.loadGauge(2307, 2610 + this.engine.getValue(i + 1), 2308, false);
        this.pointerA = FixedMath.loadGauge(2309, -1, 2310, false);
        this.pointerB = FixedMath.loadGauge(2311, -1, 2312, false);
        this.counter = FixedMath.loadGauge(2606, -1, 2607, false);

        mapPixW = this.hudSprite.getWidth();
        mapPixH = this.hudSprite.getHeight();

        // A separate drawable copy, so that markers can be painted over it without drawing on
        // hudSprite itself.
        this.mapSprite = DrawUtil.createImage( mapPixW, mapPixH );

        loaded = true;
    }

    /**
     * Drops every sprite reference that load created; loadStep calls this before reloading.
     */
    public final void unload( )
    {
        this.hudSprite = null;
        this.mapSprite = null;
        this.gauge = null;
        this.pointerA = null;
        this.pointerB = null;
        this.counter = null;

        loaded = false;
    }

    /**
     * loading blocks a second start during a load, and step is the next loadStep stage. mode picks
     * the level's resources and also changes behaviour in tick and render.
     */
    private boolean loading = false;
    private int step;
    private int mode = 0;

    /**
     * Begins a staged load for newMode; loadStep does the work. A call made while a load is under
     * way is ignored, so the running load keeps its mode.
     */
    public final void start(int newMode )
    {
        if( loading )
            return;

        this.loading = true;
        this.step = 0;
        this.mode = newMode;

        FixedMath.advanceLoading();
    }

    /**
     * Level data stream: opened in stage 3, read by stages 4 to 12, and dropped in stage 13.
     */
    private DataInputStream input = null;

    /**
     * Runs one loading stage per call and advances step, so callers repeat it until it returns
     * true after stage 15. The order matters: rowStride from stage 6 and the grid sizes from stage
     * 7 size the arrays read in stages 8 and 11. After stage 15, further calls do nothing and
     * return false until start is called again.
     */
    public final boolean loadStep() throws IOException
    {
        FixedMath.advanceLoading();

        switch( this.step++ )
        {
            case 0:
            {
                // release must come first, because it acts only while ready is still set;
                // releaseMemory then follows both drops.
                release();
                unload();

                FixedMath.releaseMemory();
                break;
            }

            case 1:
            {
                // load map tile set
                int[] b = { -1, 1793, 1794, 2048, 2049, 2050, 2051, 2052, 2053, 2054, 2304,  2305 };
                // mode indexes this table directly, so valid modes run from 1 to 11; entry 0 is
                // -1.
                tileSet = FixedMath.loadImage( b[mode], false );
                break;
            }

            case 2:
            {
                // load reads the player's slot, so setPlayer must have been called before this
                // stage.
                load();
                break;
            }

            case 3:
            {
                int[] b = { -1, 30, 256, 257, 512, 513, 768, 769, 1024,1280, 1536, 1792, };
                // Same mode indexing as stage 1; the stream stays open in input for the stages
                // that follow.
                input = FixedMath.openResource( b[mode] );
                break;
            }

            case 4:
            {
                // The stream must start with the value 3; otherwise this call returns false
                // without reading the player settings.
                if( FixedMath.readInt(input) != 3 )
                    return false;
                player.setMaxTorque( FixedMath.readInt(input) );
                player.applyForce( FixedMath.readInt(input) );
                player.setGripLimit( FixedMath.readInt(input) );
                // The sixth value is read and discarded, so the speed limit that follows is read
                // from the right position.
                int timeout = FixedMath.readInt(input);
                FixedMath.readInt( input );
                player.updateTimeouts(timeout);
                player.setSpeedLimit( FixedMath.readInt(input) );

                break;
            }

            // map cell list
            case 5:
            {
                // Reads count records of five ints. After each record, loadCellRecord fills the
                // corner fields so that computeTileNormal can derive that record's two normals.
                short count = FixedMath.readShort( input );

                this.cellData = new int[ count * 5 ];
                this.sectorVectors = new Vec3[ count << 1 ];
                // The cache is cleared because record numbers now refer to the new cellData.
                this.cachedIndex = -1;

                int i = 0;
                for( int j = 0; j < count; j++ )
                {
                    this.cellData[i++] = FixedMath.readInt(input);
                    this.cellData[i++] = FixedMath.readInt(input);
                    this.cellData[i++] = FixedMath.readInt(input);
                    this.cellData[i++] = FixedMath.readInt(input);
                    this.cellData[i++] = FixedMath.readInt(input);

                    loadCellRecord( j );

                    int k = j << 1;
                    this.sectorVectors[k] = new Vec3();
                    // The sample points (0.25, 0.5) and (0.75, 0.5) fall in different triangles
                    // for both split directions. Without flag 1, 16384 + 32768 is below 65536 and
                    // 49152 + 32768 is not; with flag 1, 16384 < 32768 holds and 49152 < 32768
                    // does not.
                    computeTileNormal( 16384, 32768, this.sectorVectors[k++] );
                    this.sectorVectors[k] = new Vec3();
                    computeTileNormal( 49152, 32768, this.sectorVectors[k] );
                }
                break;
            }

            case 6:
            {
                mapWidth  = FixedMath.readShort(input);
                mapHeight = FixedMath.readShort(input);
                rowOffset  = FixedMath.readShort(input);
                // Example: rowOffset 10 gives rowStride 21 and a cellMap of mapHeight * 21 bytes.
                rowStride = ( rowOffset << 1 ) + 1;
                int i = mapHeight * rowStride;
                cellMap = new byte[ i ];
                for( int j = 0; j < i; j++ )
                    cellMap[j] = input.readByte();

                break;
            }

            case 7:
            {
                // cellW and cellH are tile sizes in pixels; they later set the page size, the
                // scroll steps and the world-to-screen scale.
                gridCols = FixedMath.readShort(input);
                gridRows = FixedMath.readShort(input);
                cellW = FixedMath.readShort(input);
                cellH = FixedMath.readShort(input);
                int count = gridCols * gridRows;
                tileIndex = new short[count];
                for( int u = 0; u < count; u++ )
                    tileIndex[u] = FixedMath.readShort(input);
                break;
            }

            case 8:
            {
                int count = gridCols * gridRows;
                // Same size and row-major layout as tileIndex.
                tileFlags = new short[count];
                for( int u = 0; u < count; u++ )
                    tileFlags[u] = FixedMath.readShort(input);
                break;
            }

            case 9: // objects
            {
                objectCount = FixedMath.readShort(input);
                // Sixteen slots beyond the stored objects let spawn add objects at run time. Every
                // slot gets an agent here, so spawn only reuses existing agents.
                objectCap = objectCount + 16;
                objects = new UnitAgent[ objectCap ];
                visibleIdx = new int[ objectCap ];
                for( int i = 0; i < objectCap; i++ )
                {
                    objects[i] = new UnitAgent();
                    if( i < objectCount )
                    {
                        UnitAgent e = objects[i];
                        e.reset();
                        e.actionType = input.readByte();
                        // Positions are stored in x, y, z order; nextPosition and previousPosition
                        // start equal to the position.
                        e.position.set( FixedMath.readInt(input), FixedMath.readInt(input), FixedMath.readInt(input) );
                        e.nextPosition.copyFrom( e.position );
                        e.previousPosition.copyFrom( e.position );
                        e.zone = input.readByte();
                        e.routeId = input.readByte();
                        e.routeIndex = input.readByte();
                        e.variant = FixedMath.readInt(input);
                        e.speed = FixedMath.readInt(input);
                        e.slot = input.readByte();
                    }
                }
                break;
            }

            case 10: // actors
            {
                short count = FixedMath.readShort(input);

                actors = new Actor[ count ];
                for( int j = 0; j < count; j++ )
                {
                    Actor a = actors[j] = new Actor();
                    a.id = FixedMath.readShort(input);
                    a.kind = FixedMath.readShort(input);
                    // The length is an unsigned byte, so each actor carries at most 255 bytes.
                    int length = input.readUnsignedByte();
                    a.data = new byte[length];
                    for( int k = 0; k < length; k++ )
                        a.data[k] = (byte) input.readUnsignedByte();
                }
                break;
            }

            case 11: //animated frames
            {
                frameCount = FixedMath.readShort(input);
                if( frameCount > 0 )
                {
                    frames = new FrameSet[ frameCount ];
                    for( int j = 0; j < frameCount; j++ )
                    {
                        FrameSet f = frames[j] = new FrameSet();

                        // Each stored row is a row number followed by rowStride cell bytes, hence
                        // the + 1. Tile and flag rows likewise hold gridCols entries after their
                        // row number, and swapAnimFrame depends on this layout.
                        int cellCount = FixedMath.readShort(input) * (rowStride + 1);
                        f.cells = new byte[cellCount];
                        for( int k = 0; k < cellCount; k++ )
                            f.cells[k] = input.readByte();

                        int tileCount = FixedMath.readShort(input) * (gridCols + 1);
                        f.tiles = new short[tileCount];
                        for( int k = 0; k < tileCount; k++ )
                            f.tiles[k] = FixedMath.readShort(input);

                        int flagCount = FixedMath.readShort(input) * (gridCols + 1);
                        f.flags = new short[flagCount];
                        for( int k = 0; k < flagCount; k++ )
                            f.flags[k] = FixedMath.readShort(input);
                    }
                }
                else
                {
                    // With no frames, only frame 0, the base map, exists.
                    frames = null;
                }

                // Frame 0 means the base map is showing, with no frame data swapped in.
                frameIndex = 0;
                break;
            }

            case 12:
            {
                // Counts are masked so that values above 32767 stay positive.
                int indexCount = FixedMath.readShort(input) & 65535;
                int dataCount = FixedMath.readShort(input) & 65535;
                clipIndex = new short[indexCount];
                for( int k = 0; k < indexCount; k++ )
                    clipIndex[k] = FixedMath.readShort(input);

                clipData = new byte[dataCount];
                for( int k = 0; k < dataCount; k++ )
                    clipData[k] = input.readByte();

                break;
            }

            case 13:
            {
                // Objects are started only after all map data is in place, because starting hands
                // them this map.
                for( int i = 0; i < this.objectCount; i++ )
                    this.objects[i].start( this.player, this );

                // Full map picture size in pixels; the short cast limits each side to 32767.
                viewW = (short)(this.gridCols * this.cellW);
                viewH = (short)(this.gridRows * this.cellH);
                input = null;
                break;
            }

            case 14:
            {
                int screenWidth = this.engine.getScreenWidth();
                int screenHeight = this.engine.getScreenHeight();

                // The page is one tile wider and taller than the screen, plus one more when the
                // screen is not a whole number of tiles. Example: width 240 with cellW 16 gives 16
                // columns; width 250 gives 15 + 1 + 1 = 17.
                this.sectorsX = screenWidth / cellW + 1;
                if( (screenWidth % cellW) != 0) this.sectorsX++;
                this.sectorsY = screenHeight / cellH + 1;
                if( (screenHeight % cellH) != 0) this.sectorsY++;

                this.pageW = sectorsX * cellW;
                this.pageH = sectorsY * cellH;

                // The page works as a ring buffer: rebuildView fills it, and render later shifts
                // scrollX and scrollY and redraws only the rows and columns that enter.
                this.pageSprite = DrawUtil.createImage( pageW, pageH );
                renderer = new Canvas2( pageSprite.getBrush(), pageW, pageH );
                rebuildView( 0, 0 );
                break;
            }

            case 15:
            {
                // depthScale converts world height into the threshold units render passes to
                // drawTiles. pixelStep is how far that threshold falls per marker row.
                depthScale = FixedMath.mul( cellW << 16, 80264 );
                pixelStep = FixedMath.mul( 114688, depthScale ) / this.hudSprite.getHeight();

                // The map is ready from here. The idle timer restarts, so frame cycling and mode 8
                // particles count from the end of loading.
                loading = false;
                ready = true;

                idleTicks = 0;
                FixedMath.releaseMemory();
                return true;
            }
        }

        return false;
    }

    /**
     * Frees map, object and page data, but only after a completed load. keyState is cleared, so
     * the next setKeys treats every held key as newly pressed.
     */
    public final void release( )
    {
        if( !ready )
            return;

        cellData = null;
        actors = null;
        frames = null;
        cellMap = null;
        tileIndex = null;
        tileFlags = null;
        clipIndex = null;
        clipData = null;
        objects = null;
        visibleIdx = null;

        tileSet = null;
        pageSprite = null;
        renderer = null;

        keyState = 0;
        ready = false;
    }

    /**
     * Pairs of start column and width, one pair per marker row; drawTiles reads it as span data,
     * and a start of -1 would skip that row.
     */
    public static final byte[] SIDE_TABLE = new byte[]{ 4, 6, 2, 10, 1, 12, 1, 12, 0, 14, 0, 14, 0, 14, 0, 14, 0, 14, 0, 14, 1, 12, 1, 12, 2, 10, 4, 6 };

    // =======================================================================
    // object actions/effects

    private UnitAgent[] objects;
    private int[] visibleIdx;

    private int objectCount;
    private int objectCap;
    private int visibleCount;
    private int keyState;

    /**
     * Picks one object with the given action type and zone, or returns -1 if none matches. The
     * k-th match replaces the current pick whenever random(k) returns 0, so later matches can
     * displace earlier ones.
     */
    public final int findObject( int actionType, int zone )
    {
        int result = -1;
        int count = 0;
        for( int i = 0; i < this.objectCount; i++ )
        {
            if( (this.objects[i].actionType == actionType) && (this.objects[i].zone == zone) )
            {
                count++;
                if( FixedMath.random(count) == 0 )
                    result = i;
            }
        }
        return( result );
    }

    /**
     * Returns the position of a type 0 object in the zone, falling back once to zone 0: the loop
     * update sets zone to 0 after the first pass, and a miss in zone 0 returns null. The vector
     * returned is the object's own position.
     */
    public final Vec3 findSpawn( int zone )
    {
        for( ;; zone = 0 )
        {
            int i = findObject( 0, zone );

            if( i >= 0 )
                return objects[i].position;

            if( zone == 0 )
                return null;
        }
    }

    /**
     * For a type 1 object in the zone, writes its variant and speed into q as x and y and returns
     * its position; when there is none, q is left unchanged.
     */
    public final Vec3 getObjectPos( final int zone, final Vec3 q )
    {
        int i = findObject( 1, zone );
        if( i >= 0 )
        {
            q.set(objects[i].variant, objects[i].speed, 0);
            return objects[i].position;
        }
        return null;
    }

    /**
     * frameIndex 0 shows the base map; a value k means frames[k - 1] is swapped into the map.
     */
    private FrameSet[] frames;
    private int frameIndex;
    private int frameCount;

    /**
     * Writes the surface normal at 16.16 point (sx, sy) into q, starting from the precomputed
     * normal of the triangle that holds the point. In cells with flag 8, nearby objects of types 8
     * and 13 with flag 4 replace it; the last such object wins.
     */
    public final void computeNormal( int sx, int sy, Vec3 q )
    {
        selectCell( sx >> 16, sy >> 16 );

        int fy = sy & 0xffff;
        int fx = sx & 0xffff;
        int quadrant = getQuadrant( fx, fy );
        Vec3 v = q;
        if( quadrant == 0 ) v.copyFrom( sectorVectors[cachedIndex << 1] );
        else                v.copyFrom( sectorVectors[( cachedIndex << 1 ) + 1] );

        if( testFlag( 8 ) )
        {
            for( int i = 0; i < this.objectCount; i++ )
            {
                UnitAgent e = this.objects[i];
                if( e.hasFlag( 4 ) )
                {
                    switch( e.actionType )
                    {
                        case 8:
                        {
                            // Objects more than 2.0 away on either axis are skipped. Here continue
                            // moves on to the next object, not just out of the switch.
                            if( (Math.abs( sx - e.position.x ) > 131072)|| (Math.abs( sy - e.position.y ) > 131072) )
                                continue;

                            Vec3 axis = FixedMath.allocVector( 65536, 0, 0 );
                            // The cross product of the x axis (1, 0, 0) with the slope (0, 1, s)
                            // reduces to (0, -s, 1) before normalizing, where s is scoreMove taken
                            // one unit back in y.
                            Vec3 slope = FixedMath.allocVector( 0, 65536, e.scoreMove( e.position.x, e.position.y - 65536, false, false ) );
                            q.x = FixedMath.mul( axis.y, slope.z ) - FixedMath.mul( axis.z, slope.y );
                            q.y = FixedMath.mul( axis.z, slope.x ) - FixedMath.mul( axis.x, slope.z );
                            q.z = FixedMath.mul( axis.x, slope.y ) - FixedMath.mul( axis.y, slope.x );
                            FixedMath.freeVectors();
                            q.normalize();
                            break;
                        }

                        case 13:
                        {
                            if( (Math.abs( sx - e.position.x ) > 131072) || (Math.abs( sy - e.position.y ) > 131072) )
                                continue;

                            // The tilt grows as the point nears the object in y. Example: with
                            // |dy| at 0.5 (32768), l1 is (131072 - 32768) * 2 = 196608, and it is
                            // negated when the object lies ahead in y. This normal is not
                            // normalized.
                            int l1 = 131072 - Math.abs( e.position.y - sy);
                            l1 = l1 << 1;
                            if( e.position.y > sy ) l1 = -l1;
                            q.set( 0, l1, 65536 );
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Interpolates terrain height over one triangle of the cell, with flag 1 choosing the split.
     * Local coordinates are reflected so that h0 sits at local (0, 0), h1 one unit along x and h2
     * one unit along y. Example: without flag 1, x = y = 0 gives cornerA, and x = 1.0 with y = 0
     * gives cornerB.
     */
    public final int heightAt( int sx, int sy )
    {
        selectCell( sx >> 16, sy >> 16 );

        // terrain height
        int y = sy & 65535;
        int x = sx & 65535;
        int j = getQuadrant( x, y );

        int h0;
        int h1;
        int h2;

        if( testFlag( 1 ) )
        {
            if( j == 0 )
            {
                y = 65536 - y;
                h0 = cornerD;
                h1 = cornerC;
                h2 = cornerA;
            }
            else
            {
                x = 65536 - x;
                h0 = cornerB;
                h1 = cornerA;
                h2 = cornerC;
            }
        }
        else if( j == 0 )
        {
            h0 = cornerA;
            h1 = cornerB;
            h2 = cornerD;
        }
        else
        {
            x = 65536 - x;
            y = 65536 - y;

            h0 = cornerC;
            h1 = cornerD;
            h2 = cornerB;
        }

        int height;
        // Equal corners return that height directly and skip the multiplications.
        if( h0 == h1 && h1 == h2 )
        {
            height = h0;
        }
        else
        {
            // near runs from h0 to h1 along x and far runs from h2 to h1. t is y scaled by a
            // SCALE_TABLE factor chosen by the top four bits of x, and the result blends near and
            // far by t. For x below 4096 the factor is 65536, so t equals y.
            int near = FixedMath.mul( x, h1 ) + FixedMath.mul( 65536 - x, h0 );
            int far = FixedMath.mul( x, h1 ) + FixedMath.mul( 65536 - x, h2 );
            int t = FixedMath.mul( y, SCALE_TABLE[x >> 12] );

            height = FixedMath.mul( t, far ) + FixedMath.mul( 65536 - t, near );
        }

        // Heights at or below zero are reported as -6553600, which is -100.0 in 16.16.
        if( height <= 0 )
            height = -6553600;

        return height;
    }

    /**
     * Plain height sample with both scoreMove options switched off.
     */
    public final int sampleHeight( int x, int z )
    {
        return sampleHeightAdjusted( x, z, false, false);
    }

    /**
     * Terrain height plus, in cells with flag 8, the scoreMove contribution of every object. A
     * player in STATE_COMPLETE_RACE over a cell whose cornerA is 0 gets 0xfffffff; that cornerA
     * comes from the cell heightAt just selected.
     */
    public final int sampleHeightAdjusted( int x, int z, boolean moving, boolean strict )
    {
        int sy = heightAt( x, z );
        if( ( player.getState() == RaceController.STATE_COMPLETE_RACE) && (cornerA == 0 ) )
            sy = 0xfffffff;
        if( testFlag( 8 ) )
        {
            for( int i = 0; i < this.objectCount; i++ )
                sy += this.objects[i].scoreMove( x, z, moving, strict );
        }
        return sy;
    }

    /**
     * Samples as a moving query. While the player's pending mode is neither 0 nor 2, it returns
     * 0xfffffff for a cell with cornerA 0, or when s exceeds the sample by more than heatCap -
     * 16384. Example: heatCap 65536, s 100000 and sample 40000 give 60000 > 49152, so the sample
     * is replaced.
     */
    public final int clampedHeight( int x, int z, int s )
    {
        int sy = sampleHeightAdjusted( x, z, true, false);
        if( (player.getPendingMode() != 0) && (player.getPendingMode() != 2) )
        {
            if( (cornerA == 0) || ((s - sy) > (player.getCar().heatCap - 16384)) )
                sy = 0xfffffff;
        }

        return sy;
    }

    /**
     * True when all four corners of the cell at (x, y) are equal.
     */
    public final boolean isFlat( int x, int y )
    {
        selectCell( x >> 16, y >> 16 );
        if( (cornerA == cornerB) && (cornerB == cornerC) && (cornerC == cornerD) )
            return true;

        return false;
    }

    /**
     * Changes the offset returned for cells without a special type; z becomes 0.
     */
    public final void nudge( int k )
    {
        defaultOffset.set( k, k, 0 );
    }

    /**
     * cellOffset returns these shared instances, so a caller that changes one alters it for every
     * later lookup.
     */
    private Vec3 defaultOffset = new Vec3( -73000, -73000 );
    private Vec3 offsetNorth = new Vec3( 0, 0 );
    private Vec3 offsetEast = new Vec3( -182500, -182500 );
    private Vec3 offsetSouth = new Vec3( -182500, -73000 );
    private Vec3 offsetWest = new Vec3( -73000, -182500 );
    private Vec3 offsetSky = new Vec3( -36500, -36500 );

    /**
     * Types 2, 3, 5, 6 and 11 have their own offset; every other type gets defaultOffset.
     */
    public final Vec3 cellOffset( int x, int y )
    {
        switch( cellType( x, y ) )
        {
            case 2:
                return offsetNorth;

            case 3:
                return offsetEast;

            case 5:
                return offsetSouth;

            case 6:
                return offsetWest;

            case 0xb:
                return offsetSky;
        }

        return defaultOffset;
    }

    /**
     * True when mask v shares any bit with the flag byte of the cell at (x, y).
     */
    public final boolean canMoveTo( int v, int x, int y)
    {
        selectCell( x >> 16, y >> 16 );
        return testFlag( v );
    }

    /**
     * The arithmetic shift keeps the sign, so a top byte of 0xFF yields -1, not 255.
     */
    public final int cellTint( int x, int y )
    {
        selectCell( x >> 16, y >> 16 );
        return cellInfo >> 24;
    }

    public final int cellType( int x, int y )
    {
        selectCell( x >> 16, y >> 16 );
        return cellInfo & 255;
    }

    /**
     * Advances one frame of time units: counts the pointer down, moves and triggers active
     * objects, cycles map frames, and ages the particles.
     */
    public final void tick( int time ) throws IOException
    {
        if( pointerTimeLeft >= 0 )
            pointerTimeLeft -= time;

        for( int i = 0; i < this.objectCount; i++ )
        {
            UnitAgent e = this.objects[i];
            // Objects with subState -1 or state 0 are idle and skip all of the logic below.
            if( (e.subState != -1) && (e.state != 0) )
            {
                int delta = time;

                // Types 4 and 5 run at half speed at player level 0, and flag 256 doubles speed;
                // every step below uses this scaled delta.
                if( (e.player.getLevel() == 0) && ((e.actionType== 5) || (e.actionType == 4)) )
                    delta >>= 1;

                if( e.hasFlag(256) )
                    delta <<= 1;

                e.delay -= delta;

                // targetPosition keeps the position from before this frame's move.
                e.targetPosition.copyFrom(e.position);

                e.position.addScaled( e.delta, delta );

                if( e.delay <= 0 )
                {
                    // The overshoot carries into the next period. Example: delay 10 and delta 16
                    // leave -6; if update then sets delay to 100, adding prev gives 94, so the
                    // schedule does not drift.
                    int prev = e.delay;
                    e.update( delta );
                    e.delay += prev;
                }

                // Type 3 objects never keep a negative remainder.
                if( (e.actionType== 3) && (e.delay < 0) )
                    e.delay = 0;

                // Flag 64 marks objects that hit the car on contact: within 0.5 for type 28 and
                // 1.0 otherwise. abort then gets power 1, 2, 4 or 7 by type, and types 26 and 22
                // also set state flag 0 in stages 8 and 9.
                if( e.hasFlag(64) )
                {
                    if (FixedMath.withinRange3(e.position.x - e.player.getCarX(),
                            e.position.y - e.player.getCarY(), e.position.z - e.player.getCarZ(), e.actionType == 28 ? 32768 : 65536))
                    {
                        int power = 1;
                        if( e.actionType== 5 ) power = 4;
                        if ( (e.actionType== 26 ) || ( e.actionType== 22  )) power = 2;
                        if( e.actionType == 28 ) power = 7;
                        if( ( e.actionType== 26) && ( e.player.getStage() == 8 ) )
                            e.player.setStateFlag( 0, true );
                        if( ( e.actionType == 22 ) && ( e.player.getStage() == 9 ) )
                            e.player.setStateFlag( 0, true );

                        e.player.abort( power );
                    }
                }

                // Flag 128 marks a one-shot trigger: within 1.0 of the car the object acts by
                // type, enters subState 9, and loses the flag, so it fires only once.
                if( e.hasFlag( 128 ) )
                {
                    if( FixedMath.withinRange3(e.position.x - e.player.getCarX(),
                            e.position.y - e.player.getCarY(), e.position.z - e.player.getCarZ(), 65536) )
                    {
                        if ( e.actionType == 15 && e.player.getStage() == 5 )
                        {
                            e.player.setFlagValue( 0, e.player.getFlagValue( 0 ) + 1 );
                            if( e.player.getFlagValue( 0 ) == 8 ) e.player.enqueueEvent( 8 );
                        }

                        if( e.actionType== 15 )
                        {
                            e.player.addSlotBalance( 3000, 1);
                            e.player.getHost().playSound(25);
                            e.phase = 4;
                        }

                        if ( e.actionType== 17)
                        {
                            // While the player is moving or has a pending mode of 0 or above other
                            // than 3, continue leaves flag 128 set. The trigger then retries on a
                            // later tick, and this object's remaining checks are skipped this
                            // frame.
                            if( e.player.isMoving() || ( e.player.getPendingMode() >= 0 && e.player.getPendingMode() != 3 ) )
                                continue;

                            e.player.scheduleEvent( e.zone, e.variant, 0 );
                            if( e.player.getStage() == 9 )
                                e.player.setFlagValue( 0, e.player.getFlagValue( 0 ) + 1 );
                        }
                        else if( e.actionType== 24 )
                        {
                            e.map.setFrame( e.variant );
                            if( e.player.getStage() == 11 )
                                e.player.setFlagValue( 0, e.player.getFlagValue( 0 ) + 1 );

                            e.player.getHost().playSound(33);
                        }

                        e.setSubState( 9 );
                        e.clearFlag( 128 );
                    }
                }

                if( (e.actionType== 9) && (e.subState == 0) )
                    e.updateState();

                // Type 11 sets flag 4 on reaching subState 5 while not blocked, and clears it
                // outside subState 5. Otherwise, in subState 5, on the tick when delay crosses
                // half of duration, it checks blocking one unit along x and calls moveTowards on
                // the player. Example: with duration 1000, this fires when delay goes from above
                // 500 to 500 or below.
                if( e.actionType == 11 )
                {
                    if( e.subState == 5 && !e.hasFlag( 4 ) && !e.isBlocked() )
                        e.setFlag( 4 );

                    else if( e.subState == 5 )
                    {
                        if( (e.delay <= (e.duration >> 1)) && ((e.delay + delta) > (e.duration >> 1)) )
                        {
                            // The one-unit shift is undone right after, so only isBlocked sees the
                            // shifted position.
                            e.position.x += 65536;
                            if (e.isBlocked() ) //block player
                                e.player.moveTowards( e.position.x, e.position.y, 196608, -200000, false, false, 750);

                            e.position.x -= 65536;
                        }

                    } else e.clearFlag( 4 );
                }

                // Type 8 uses variant as an elapsed-time counter.
                if ( e.actionType == 8 )
                    e.variant += delta;
                if( (e.actionType== 23) && (e.subState == 5) )
                {
                    // Variant 0 and variant 1 test boxes of the same size turned across the two
                    // axes. In stage 10, speed marks the first hit, so the flag counter rises only
                    // once.
                    if ((e.variant == 0 && e.player.getCar().overlapsBody( e.position.x - 65536, e.position.y - 262144, 32768, 262144 ) )
                            || ( ((e.variant == 1) && e.player.getCar().overlapsBody( e.position.x - 262144, e.position.y - 65536, 262144, 32768 ) ) ) )
                    {
                        e.player.abort( 7 );
                        if( e.player.getStage() == 10 && (e.speed != 1) )
                        {
                            e.speed = 1;
                            e.player.setFlagValue( 0, e.player.getFlagValue(0) + 1 );
                        }
                    }
                }

                if( e.actionType== 22 )
                {
                    // Type 22 ends once it falls to z 8.0 for variant 1, or to 2.0 for other
                    // variants.
                    if ( (e.variant == 1) && (e.position.z <= 524288) )
                        e.setSubState( 9 );

                    if( (e.variant != 1) && (e.position.z <= 131072) )
                        e.setSubState( 9 );
                }

                if( e.actionType== 28 )
                {
                    Effects fx = e.map.effects;
                    fx.add( 0, e.position.x, e.position.y, e.position.z, 0, 0, 0, 0xff000000, 1, 1000 );
                    // Red is 212 plus random(32), green is red minus 96 plus random(32), and blue
                    // stays 0.
                    int red = FixedMath.random( 32 ) + 212;
                    int green = red + FixedMath.random( 32 ) - 96;
                    int color = 0xff000000 | red << 16 | green << 8;
                    fx.addInterpolated( 0, e.position.x, e.position.y, e.position.z, e.position.x + FixedMath.random( 131072) - 65536, e.position.y + FixedMath.random( 131072) - 65536, e.position.z + 524288, color, 3, 500 );
                }
            }
        }

        // idleTicks drives both the frame cycle and the mode 8 particles, which consume it in
        // slices of 212.
        idleTicks += time;
        // In mode 6 with exactly three frames, the map moves on a frame after more than 1500 idle
        // units: frameIndex runs 0, 1, 2, 3 and then wraps to 0, the base map.
        if( (idleTicks > 1500) && (frameCount == 3) && (mode == 6) )
        {
            int fidx = frameIndex + 1;

            if ( fidx > frameCount ) fidx = 0;
            setFrame( fidx );

            idleTicks = 0;
        }

        if( shakeTicks > 0 )
        {
            cameraPos.addScaled( cameraDelta , time<<16);
            shakeTicks -= time;
            if( shakeTicks <= 0 )
                resetCamera( cameraSaved );
        }

        if ( mode == 8 )
        {
            // Each 212 units emits one particle at a random screen x, running from y at the screen
            // height to y 0; leftover time stays for the next tick.
            while( idleTicks > 212 )
            {
                int x = FixedMath.random( engine.getScreenWidth() )<<16;
                effects.addInterpolated( 0, x, engine.getScreenHeight() << 16, 0, x + FixedMath.random( 32) - 16, 0 , 0, 0x10 + FixedMath.random( 3), 4, 1500 + FixedMath.random( 1500) );
                idleTicks -= 212;
            }
        }

        // advance effect entries, 11 ints each
        Effects fx = this.effects;
        // Entries are 11 ints: kind at 0, position at 1 to 3, velocity at 4 to 6, flags at 8 and
        // remaining life at 9. base is the start of the current entry.
        int base = 0;
        for( int p = 0; p < fx.count; p++ )
        {
            int flags = fx.data[base + 8];
            // Flag 2 lowers the z velocity by 2 per time unit.
            if( (flags & 2) != 0 )
                fx.data[base + 6] += time * -2;

            fx.data[base + 1] += fx.data[base + 4] * time;
            fx.data[base + 2] += fx.data[base + 5] * time;
            fx.data[base + 3] += fx.data[base + 6] * time;

            // A flag 8 entry stops dead and loses flag 2 once it drops below the terrain under it.
            if( (flags & 8) != 0 )
            {
                int ground = fx.map.sampleHeight( fx.data[base + 1], fx.data[base + 2] );
                if( fx.data[base + 3] < ground )
                {
                    fx.data[base + 6] = 0;
                    fx.data[base + 5] = 0;
                    fx.data[base + 4] = 0;
                    fx.data[base + 8] &= ~2;
                }
            }

            // Kind 1 leaves a trail particle every tick, and when it expires it bursts into 25
            // plus random(30) sparks.
            if( fx.data[base] == 1 )
            {
                int px = fx.data[base + 1];
                int py = fx.data[base + 2];
                int pz = fx.data[base + 3];
                fx.addInterpolated( 0, px, py, pz, px + FixedMath.random( 65536 ) - 32768, py + FixedMath.random( 65536 ) - 32768, pz - FixedMath.random( 65536 ) - 65536,
                        -29696, 1, 300 );
            }

            fx.data[base + 9] -= time;
            if( fx.data[base + 9] < 0 )
            {
                if( fx.data[base] == 1 )
                {
                    int px = fx.data[base + 1];
                    int py = fx.data[base + 2];
                    int pz = fx.data[base + 3];
                    int spread = 196608;
                    int sparks = FixedMath.random( 30 ) + 25;
                    int shade = FixedMath.random( 5 ) << 1;
                    for( int k = 0; k < sparks; k++ )
                    {
                        int color = FixedMath.random( 2 ) + shade;
                        fx.addInterpolated( 0, px, py, pz, px + FixedMath.random( spread << 1 ) - spread, py + FixedMath.random( spread << 1 ) - spread,
                                pz + FixedMath.random( spread << 1 ) - spread, color, 5, FixedMath.random( 500 ) + 500 );
                    }
                }

                // replace the expired entry with the last one
                int last = (fx.count - 1) * 11;
                for( int k = 0; k < 11; k++ )
                    fx.data[base + k] = fx.data[last + k];
                fx.count--;
                // Stepping p back while leaving base unchanged makes the loop process the moved
                // entry at this same position.
                p--;
            }
            else
            {
                base += 11;
            }
        }
    }

    /**
     * cameraPos is reset to the world position on every render, and worldToScreen writes screen
     * coordinates into cameraTarget.
     */
    private Vec3 cameraPos = new Vec3();
    private Vec3 cameraTarget = new Vec3();
    private Vec3 cameraSaved = new Vec3();
    private Vec3 cameraDelta = new Vec3();
    private int shakeTicks = 0;

    private Effects effects = new Effects( this );
    /**
     * Starts gauge animation target, timed by that animation's charge; -1 turns the pointer off.
     * Either way, any hiding of the marker is cancelled.
     */
    public final void setTarget( final int target )
    {
        this.pointerMode = target;
        if ( pointerMode != -1 ) {
            this.pointerTimeLeft = this.pointerDuration = gauge.getCharge( target );
        }
        else
        {
            this.pointerDuration = 0;
            this.pointerTimeLeft = 0;
        }

        pendingSelect = false;
    }

    /**
     * Order in which modes follow one another.
     */
    private static final int[] LEVEL_STEPS = new int[]
            {
                    1 , 7 ,2, 9, 3, 8, 4, 5, 10, 11, 6
            };

    /**
     * Returns the mode after the current one. Example: mode 2 is at index 2, so 9 follows. The
     * last entry, 6, is followed by 0, and a mode not in the list restarts at 1.
     */
    public final int getNextMode()
    {
        for( int i = 0; i < ( LEVEL_STEPS.length - 1 ); i++ )
        {
            if( LEVEL_STEPS[i] == mode )
            {
                ++i;
                return( LEVEL_STEPS[i] );
            }
        }

        if (LEVEL_STEPS[ LEVEL_STEPS.length - 1] == mode )
            return( 0 );
        else
            return( LEVEL_STEPS[0] );
    }

    /**
     * Entry before position index; index must be at least 1 and inside the table.
     */
    public static int prevMode( final int index )
    {
        return( LEVEL_STEPS[index - 1] );
    }

    public static int lastMode()
    {
        return LEVEL_STEPS[LEVEL_STEPS.length - 1];
    }

    /**
     * Position of value in the mode order, or -1 if it is not there.
     */
    public static int indexOfMode( final int value )
    {
        for( int i = 0; i < LEVEL_STEPS.length; i++ )
            if( LEVEL_STEPS[i] == value )
                return i;

        return -1;
    }

    /**
     * The page is pageW by pageH pixels and holds sectorsX by sectorsY tiles. scrollX and scrollY
     * locate the ring buffer's logical origin on the page, and viewLeft and viewTop are the grid
     * tile shown at that origin.
     */
    private int pageW;
    private int pageH;
    private int sectorsX;
    private int sectorsY;
    private int scrollX;
    private int scrollY;
    private int viewLeft;
    private int viewTop;
    private short cellW;
    private short cellH;
    private short viewW;
    private short viewH;

    private Image2 pageSprite;
    private Canvas2 renderer;

    /**
     * The shift binds before the masks, so this tests bits 16 to 23 of cellInfo against mask.
     */
    private boolean testFlag( int mask )
    {
        if ( ( cellInfo >> 16 & 255 & mask ) != 0 )
            return true;
        return false;
    }

    /**
     * Returns the triangle, 0 or 1, that holds local 16.16 point (sx, sy). With flag 1 the split
     * runs from (0, 0) to (1, 1) and sx < sy gives 0; otherwise it runs from (1, 0) to (0, 1) and
     * sx + sy below 1.0 gives 0.
     */
    private int getQuadrant( int sx, int sy )
    {
        int quadrant;
        if( testFlag( 1 ) )
        {
            if ( sx < sy ) quadrant = 0;
            else           quadrant = 1;
        }
        else
        {
            if ( sx + sy < 65536 ) quadrant = 0;
            else                   quadrant = 1;
        }
        return quadrant;
    }

    /**
     * Normal for one triangle of the loaded record, built from corner height differences with z
     * set to 1.0 and then normalized; the record must be loaded first.
     */
    private void computeTileNormal( int sx, int sy, Vec3 q )
    {
        int quadrant = getQuadrant( sx, sy );
        if( testFlag( 1 ) )
        {
            if( quadrant == 0 ) q.set( cornerD - cornerC, cornerA - cornerD, 65536 );
            else                q.set( cornerA - cornerB, cornerB - cornerC, 65536 );
        }
        else
        {
            if( quadrant == 0 ) q.set( cornerA - cornerB, cornerA - cornerD, 65536 );
            else                q.set( cornerD - cornerC, cornerB - cornerC, 65536 );
        }
        q.normalize();
    }


    /**
     * Draws tileImg row by row over the span table, keeping only pixels whose terrain height does
     * not exceed the threshold. The threshold starts at baseHeight and falls by pixelStep each
     * row. Runs of kept pixels are drawn as one-pixel-high regions, and the result says whether
     * anything was drawn.
     */
    public final boolean drawTiles( Canvas2 canvas, Image2 tileImg, int baseHeight, int destX, int destY, int srcX, int srcY, int rowCount, byte[] spanData )
    {
        int curRow = destY - 1;
        boolean drewAny = false;

        for( int r = 0; r < rowCount; r++ )
        {
            int si = r << 1;
            int startX = spanData[si];
            curRow++;

            // A start of -1 marks an empty row; curRow has already advanced, so later rows keep
            // their place.
            if( startX == -1 )
                continue;

            int endX = startX + spanData[si + 1];
            int visRunLen = 0;
            int visRunStart = -1;
            boolean prevVisible = false;

            for( int px = startX; px < endX; px++ )
            {
                int py = curRow;
                int mapX = destX + px;

                int tileHeight;
                // Pixels right of or below the map count as 65535 and are hidden for ordinary
                // thresholds. Pixels above the map count as 0, which the next step turns into
                // -1048576, so they show unless the threshold is lower still.
                if( mapX < 0 || mapX >= this.viewW || py >= this.viewH )
                    tileHeight = 65535;
                else if( py < 0 )
                    tileHeight = 0;
                else
                {
                    // The height record is chosen per 8 by 8 pixel block and sampled at the
                    // pixel's place inside that block.
                    short idx = this.tileFlags[( mapX >> 3 ) + ( py >> 3 ) * this.gridCols];
                    int localZ = py & 7;
                    int localX = mapX & 7;
                    tileHeight = this.sampleTile( idx, localX, localZ, true );
                }

                if( tileHeight == 0 )
                    tileHeight = -1048576;

                // Example: a row spanning pixels 4 to 9 with only pixel 7 hidden draws two runs, 4
                // to 6 with length 3 and 8 to 9 with length 2.
                if( tileHeight <= baseHeight >> 16 )
                {
                    ++visRunLen;
                    if( !prevVisible )
                        visRunStart = px;
                    prevVisible = true;
                }
                else
                {
                    if( prevVisible && visRunLen > 0 )
                    {
                        canvas.drawRegion( tileImg, destX + visRunStart, destY + r, visRunLen, 1, srcX + visRunStart, srcY + r );
                        drewAny = true;
                        visRunLen = 0;
                    }
                    prevVisible = false;
                }
            }

            // A run that reaches the end of the row is drawn here.
            if( prevVisible && visRunLen > 0 )
            {
                canvas.drawRegion( tileImg, destX + visRunStart, destY + r, visRunLen, 1, srcX + visRunStart, srcY + r );
                drewAny = true;
            }

            baseHeight -= this.pixelStep;
        }

        return drewAny;
    }

    public final UnitAgent getObject(int index )
    {
        return this.objects[index];
    }

    public final Effects getEffects() {
        return( this.effects );
    }

    /**
     * Redraws the whole page from grid tile (gridX, gridZ) with scroll reset to zero. Only the row
     * is clamped here; both callers pass an already valid column.
     */
    private void rebuildView( int gridX, int gridZ )
    {
        this.viewLeft = gridX;
        this.viewTop = FixedMath.clamp(gridZ, 0, this.gridRows - this.sectorsY);
        this.scrollY = 0;
        this.scrollX = 0;
        for( int j = 0; j < this.sectorsX; j++ )
        {
            for( int k = 0; k < this.sectorsY; k++ )
            {
                int l = j + this.viewLeft + (k + this.viewTop) * this.gridCols;
                int tile = tileIndex[l];
                int tileX = tileColumn( tile );
                int tileY = tileRow( tile );
                int x = j * this.cellW;
                int z = k * this.cellH;
                this.renderer.drawRegion( this.tileSet, x, z, this.cellW, this.cellH, tileX, tileY );
            }
        }
    }

    /**
     * Tile numbers run down columns of 32. Example: tile 70 lies in column 70 >> 5 = 2 and row 70
     * & 31 = 6, so its source is (2 * cellW, 6 * cellH).
     */
    private int tileColumn( final int i )
    {
        return( ( i >> 5 ) * this.cellW );
    }

    private int tileRow( final int i )
    {
        return( ( i & 0x1f ) * this.cellH );
    }

    /**
     * Repaints one page column in two passes around the vertical wrap: from scrollY to the page
     * bottom, then from the page top up to scrollY, moving one grid row per tile. The map column
     * comes from the column's distance from scrollX, counted in 8-pixel units.
     */
    private void redrawColumn( int column )
    {
        int startX = column * this.cellW - this.scrollX;
        if( startX < 0 )
            startX += this.pageW;
        int mapIdx = this.viewLeft + (startX >> 3) + this.viewTop * this.gridCols;
        int tileX = column * this.cellW;
        for( int viewZ = this.scrollY; viewZ < this.pageH; viewZ += this.cellH )
        {
            final int viewIdx = this.tileIndex[mapIdx ];
            this.renderer.drawRegion(this.tileSet, tileX, viewZ, this.cellW, this.cellH, this.tileColumn(viewIdx), this.tileRow(viewIdx));
            mapIdx += this.gridCols;
        }

        for( int viewZ = 0; viewZ < this.scrollY; viewZ += this.cellH )
        {
            final int viewIdx = this.tileIndex[mapIdx];
            this.renderer.drawRegion(this.tileSet, tileX, viewZ, this.cellW, this.cellH, this.tileColumn(viewIdx), this.tileRow(viewIdx));
            mapIdx += this.gridCols;
        }
    }

    /**
     * Row counterpart of redrawColumn: from scrollX to the right edge, then from the left edge up
     * to scrollX, one grid column per tile.
     */
    private void redrawRow( int row )
    {
        int startZ = row * this.cellH - this.scrollY;
        if( startZ < 0 )
            startZ += this.pageH;
        int mapIdx = this.viewLeft + ((this.viewTop + (startZ >> 3)) * this.gridCols);
        final int tileZ = row * this.cellH;
        for( int viewX = this.scrollX; viewX < this.pageW; viewX += this.cellW )
        {
            final int viewIdx = this.tileIndex[mapIdx];
            this.renderer.drawRegion(this.tileSet, viewX, tileZ, this.cellW, this.cellH, this.tileColumn(viewIdx), this.tileRow(viewIdx));
            ++mapIdx;
        }

        for( int viewX = 0; viewX < this.scrollX; viewX += this.cellW )
        {
            final int viewIdx = this.tileIndex[mapIdx];
            this.renderer.drawRegion(this.tileSet, viewX, tileZ, this.cellW, this.cellH, this.tileColumn(viewIdx), this.tileRow(viewIdx));
            ++mapIdx;
        }
    }

    private int cameraX;
    private int cameraY;

    /**
     * Sets cameraPos and cameraSaved to q and stops any drift.
     */
    private void resetCamera( final Vec3 q )
    {
        this.cameraPos.copyFrom(q);
        this.cameraSaved.copyFrom(q);
        this.cameraDelta.set(0, 0, 0);
        this.shakeTicks = 0;
    }


    /**
     * Draws the scene around worldPos. It centres the camera on that point inside the map and
     * fills any gaps, scrolls the tile page, and draws objects before and after the marker sprite.
     * The marker is drawn in between, and f's translation is restored at the end.
     */
    public final void render( final Canvas2 f, final Vec3 worldPos )
    {
        resetCamera( worldPos );
        worldToScreen( this.cameraPos, this.cameraTarget );
        int w = f.width;
        int h = f.height;
        this.cameraX = w >> 1;
        this.cameraY = h >> 1;

        this.cameraX -= this.cameraTarget.x;
        this.cameraY -= this.cameraTarget.y;

        // A map narrower than the screen is centred; otherwise the camera is clamped so nothing
        // beyond the left or right map edge shows.
        if( w >= this.viewW )
        {
            this.cameraX = w - this.viewW >> 1;

        } else if( this.cameraX > 0 )
        {
            this.cameraX = 0;

        } else if( this.cameraX + this.viewW < w )
            this.cameraX = w - this.viewW;

        // The camera cannot move past the map's bottom edge.
        final int minY = -(this.viewH - h);
        if( this.cameraY < minY ) this.cameraY = minY;
        // A gap above the map is filled with a colour chosen by mode and capped at three quarters
        // of the screen height. Modes 5 and 7 pin the camera to the map top instead of showing the
        // gap.
        if( ( this.mode != 5 && this.mode != 7 ) || (this.cameraY <= 0) )
        {
            if( this.cameraY > 0 )
            {
                final int maxY = ((h >> 2) * 3);
                if( this.cameraY > maxY ) this.cameraY = maxY;
                Rect rect = FixedMath.obtainRect();
                rect.set(0, 0, w, this.cameraY);
                int color = -16777216;
                switch( this.mode )
                {
                    case 8:
                        color = -10114365;
                        break;

                    case 9:
                        color = -14123556;
                        break;
                }
                f.fillRect( rect, color );
                FixedMath.recycleRect( rect );
            }
        } else this.cameraY = 0;

        // Opaque black bars fill both sides when the screen is wider than the map.
        if( w > this.viewW )
        {
            final int barW = w - this.viewW >> 1;
            Rect rect1 = FixedMath.obtainRect();
            rect1.set(0, 0, barW, h);
            f.fillRect( rect1, -16777216 );
            rect1.x = w - barW;
            f.fillRect( rect1, -16777216 );
            FixedMath.recycleRect( rect1 );
        }

        f.translate( this.cameraX, this.cameraY );

        int srcX = 0;
        int srcY = 0;

        // Target grid position, in 8-pixel tiles, from the camera offset.
        int tx = -this.cameraX >> 3;
        int ty = -this.cameraY >> 3;

        do
        {
            tx = FixedMath.clamp( tx, 0, this.gridCols - this.sectorsX);
            ty = FixedMath.clamp( ty, 0, this.gridRows - this.sectorsY);

            // A jump of more than 8 tiles in total is redrawn in full. Otherwise the loop moves
            // the view one column and one row at a time, repainting only what enters, until the
            // view reaches the target.
            if (Math.abs(tx - this.viewLeft) + Math.abs(ty - this.viewTop) > 8 )
            {
                rebuildView( tx, ty );

                break;
            }
            int tile;
            if( tx < this.viewLeft )
            {
                this.viewLeft--;
                this.scrollX -= cellW;
                if( this.scrollX < 0 ) this.scrollX += this.pageW;

                // The page column just left of the old scroll origin becomes the new leftmost
                // column.
                tile = this.scrollX >> 3;
                redrawColumn( tile );
            }
            else if( tx > this.viewLeft )
            {
                this.viewLeft++;
                // The old leftmost page column is reused for the column entering on the right.
                tile = this.scrollX;
                this.scrollX += this.cellW;

                if( this.scrollX >= this.pageW ) this.scrollX -= this.pageW;
                tile >>= 3;
                redrawColumn( tile );
            }

            if( ty < this.viewTop )
            {
                this.viewTop--;
                this.scrollY -= this.cellH;

                if( this.scrollY < 0 ) this.scrollY += this.pageH;
                tile = this.scrollY >> 3;
                redrawRow( tile );
            }
            else if( ty > this.viewTop )
            {
                this.viewTop++;
                tile = this.scrollY;
                this.scrollY += this.cellH;
                if( this.scrollY >= this.pageH ) this.scrollY -= this.pageH;
                tile /= 8;
                redrawRow( tile );
            }
        } while( tx != this.viewLeft || ty != this.viewTop);

        // The page is drawn in four pieces so the ring buffer appears unwrapped: from the scroll
        // origin to the page corner, then the pieces wrapped across the right edge, the bottom
        // edge and both.
        srcX = this.viewLeft * this.cellW;
        srcY = this.viewTop * this.cellH;
        int w1 = this.pageW - this.scrollX;
        int h1 = this.pageH - this.scrollY;
        f.drawRegion( this.pageSprite, srcX, srcY, this.pageW, this.pageH, this.scrollX, this.scrollY );
        f.drawRegion( this.pageSprite, srcX + w1, srcY, this.scrollX, this.pageH, 0, this.scrollY );
        f.drawRegion( this.pageSprite, srcX, srcY + h1, this.pageW, this.scrollY, this.scrollX, 0 );
        f.drawRegion( this.pageSprite, srcX + w1, srcY + h1, this.pageW, this.pageH, 0, 0 );
        worldToScreen( worldPos, this.cameraTarget );
        // Threshold for the marker's top row: world height times depthScale plus mapPixH steps of
        // pixelStep. It falls one step per row and ends one step above the scaled height on the
        // last row.
        this.heightOffset = FixedMath.mul( worldPos.z, this.depthScale );
        this.heightOffset += this.mapPixH * this.pixelStep;
        // Depth key x + y, which orders the effects in their two passes around the marker.
        final int carDepth = worldPos.x + worldPos.y;
        this.visibleCount = 0;

        // objects behind the player are drawn now, the rest after the player
        for( int idx = 0; idx < this.objectCount; idx++ )
        {
            boolean drawNow;
            final UnitAgent e = this.objects[idx];

            // Type 4 objects in subState 5 always wait until after the marker.
            if( (e.actionType == 4) && (e.subState == 5) )
            {
                drawNow = false;

            } else
            {
                // Phase 0 compares x + y depth and phase 2 compares x. Phase 1 compares y unless
                // the object's x extent lies wholly to one side. Phase 3 uses the extent box and
                // then height. Phase 4 and unknown phases draw first.
                switch( e.phase )
                {
                    case 0:
                    {
                        drawNow = ( (e.position.x + e.position.y) > (worldPos.x + worldPos.y ) );

                        break;
                    }

                    case 1:
                    {
                        if( e.extent != 0 && (e.position.x - e.extent) > worldPos.x ) drawNow = true;

                        else if( e.extent != 0 && (e.position.x + e.extent) < worldPos.x ) drawNow = false;

                        else drawNow = ( e.position.y > worldPos.y );

                        break;
                    }

                    case 2:
                    {
                        drawNow = ( e.position.x  > worldPos.x );

                        break;
                    }

                    case 3:
                    {
                        if( (worldPos.x > (e.position.x + e.extent)) || (worldPos.y > (e.position.y + e.extent)) )
                            drawNow = false;

                        else if( (worldPos.x < (e.position.x - e.extent)) || (worldPos.y < (e.position.y - e.extent)) )
                            drawNow = true;

                        else drawNow = (e.position.z - worldPos.z) < 400;
                        break;
                    }

                    case 4:
                    {
                        drawNow = true;
                        break;
                    }

                    default:
                    {
                        drawNow = true;
                        break;
                    }
                }
            }
            if( drawNow )            {
                this.objects[idx].draw( f );
            } else this.visibleIdx[this.visibleCount++] = idx;
        }

        this.effects.draw( f, carDepth, 0 );

        // The cell under the car decides marker hiding; tx is reused as 1 when that cell's cornerA
        // is 0.
        this.selectCell( this.player.getCarX() >> 16, this.player.getCarY() >> 16 );
        tx = this.cornerA == 0 ? 1 : 0;
        if( tx == 0 ) this.pendingSelect = false;

        if (this.player.getPendingMode() == 2) this.pendingSelect = false;
        if (!this.player.isMoving() )
        {
            // With a pointer mode set, the pointer and gauge animations play at elapsed time
            // pointerDuration - pointerTimeLeft. Otherwise the masked marker is drawn. If none of
            // it shows while the car's cell has cornerA 0, pendingSelect hides it until setTarget,
            // pending mode 2 or a cell with nonzero cornerA clears the flag.
            if( this.pointerMode != -1)
            {
                if (this.pointerMode == 5)
                    this.drawSprite( f, this.pointerA, 0, this.pointerDuration - this.pointerTimeLeft, this.cameraTarget.x, this.cameraTarget.y );
                if( this.pointerMode == 6)
                    this.drawSprite( f, this.pointerB, 0, this.pointerDuration - this.pointerTimeLeft, this.cameraTarget.x, this.cameraTarget.y );
                this.drawSprite( f, this.gauge, this.pointerMode, this.pointerDuration - this.pointerTimeLeft, this.cameraTarget.x, this.cameraTarget.y );

            }

            else
            {

                if( ( this.player.getState() != RaceController.STATE_RESETREQ) && !this.pendingSelect)                {
                    if( !this.drawTiles( f, this.mapSprite, this.heightOffset, this.cameraTarget.x - ( this.mapPixW >> 1 ), this.cameraTarget.y - this.mapPixH, 0, 0, this.mapPixH, SIDE_TABLE ) && ( tx != 0) )
                        this.pendingSelect = true;
                }
            }

            int stun = this.car.stunTimer;
            if( stun > 0 )            {
                // Elapsed stun time counts up as stunStart minus the time remaining.
                stun = this.car.stunStart - stun;

                this.drawSprite( f, this.gauge, 1, stun, this.cameraTarget.x, this.cameraTarget.y );
            }

            if( this.player.getPendingMode() >= 0 )
            {
                int animation = this.player.getPendingMode();
                int value = this.player.getPendingValue() - this.player.getCountdown();

                // Pending mode 2 during an active race shows the recover time with animation 3, or
                // animation 4 once that time exceeds the counter's charge for animation 3. Pending
                // mode 3 always uses animation 5.
                if( (animation == 2) && this.player.isRaceActive())
                {
                    animation = 2;
                    value = this.player.getRecoverTime();
                    animation++;
                    if( value > this.counter.getCharge( 3 ) ) animation++;

                }

                if( this.player.getPendingMode() == 3)
                    animation = 5;
                this.counter.setValue(value);
                // Below 3000 remaining, the counter blinks, showing for the first 250 of each 500.
                // Example: 2700 leaves 200 and shows, 2900 leaves 400 and hides; pending mode 3
                // never blinks.
                if( (this.player.getCountdown() > 3000) || ((this.player.getCountdown() % 500) < 250) || (this.player.getPendingMode() == 3) )                {
                    this.drawSprite( f, this.counter, animation, value, this.cameraTarget.x, this.cameraTarget.y );
                }
            }

            if( ( this.player.getPendingMode() >= 0) && (this.player.getPendingMode() != 1) )
            {
                // worldPos.z is overwritten with the ground height, which changes the caller's
                // vector, so the 8 by 4 shadow sits on the terrain. fillArc draws on the raw
                // graphics, so f's translation is added by hand.
                worldPos.z = this.sampleHeight( worldPos.x, worldPos.y );
                worldToScreen( worldPos, this.cameraTarget );
                int shadowX = this.cameraTarget.x - 4;
                int shadowY = this.cameraTarget.y - 2;
                f.graphics.setColor( 0 );
                f.graphics.fillArc( shadowX + f.translateX, shadowY + f.translateY, 8, 4, 0, 360 );
            }
        }

        for( int k = 0; k < this.visibleCount; k++ )
            this.objects[this.visibleIdx[k]].draw( f );


        // hudSprite is painted back over mapSprite after the marker has been drawn, so dots set
        // with setMarker from now on appear in the next frame.
        this.mapSprite.getBrush().drawImage( this.hudSprite, 0, 0, 20 );
        effects.draw( f, carDepth, 1 );
        f.translate( -this.cameraX, -this.cameraY );
    }
    /**
     * heightAt indexes this with x >> 12. The 17th entry is reached only when a reflected x equals
     * 65536, and there it makes t zero.
     */
    private static final int[] SCALE_TABLE = { 65536, 69905, 74898, 80659, 87381, 95325, 104857, 116508,  131072,  149796, 174762, 209715, 262144, 349525, 524288, 1048576, 0 };


    /**
     * Centres the sprite horizontally on x and raises it by half of mapPixH plus its own height.
     */
    private void drawSprite(Canvas2 f,Sprite sprite, int animation, int time, int x, int y )
    {
        sprite.setAnimation( animation );
        sprite.setValue( time );
        x -= sprite.bounds.width >> 1;
        y -= ( this.mapPixH + sprite.bounds.height ) >> 1;

        sprite.draw( f, x, y );
    }

    /**
     * Paints a 2 by 2 dot into mapSprite at (x, y), in 16.16 units where -1.0 to 1.0 spans the
     * image. Example: mapPixW 40 and x 32768 give 20 + (20 * 32768 >> 16) = 30.
     */
    public final void setMarker( int x, int y, int col )
    {
        // hud map position
        Brush g = this.mapSprite.getBrush();

        x = this.mapPixW / 2 + ((this.mapPixW / 2) * x >> 16);
        y = this.mapPixH / 2 + ((this.mapPixH / 2) * y >> 16);

        g.setColor(col);
        g.fillRect( x, y, 2, 2 );

    }

    /**
     * Isometric projection into map-picture pixels: x becomes (x - y) * cellW and y becomes ((x +
     * y) / 2 + z) * cellH, both rounded out of 16.16. Then x is centred and y is measured up from
     * the bottom. Example: cellW 16, cellH 8 and world (1.0, 0, 0) give (viewW / 2 + 16, viewH -
     * 4).
     */
    public final void worldToScreen( final Vec3 world, final Vec3 out )
    {
        out.x = world.x - world.y;
        out.y = (( world.x + world.y ) >> 1) + world.z;
        out.x *= this.cellW;
        out.y *= this.cellH;

        out.x += 32768;
        out.y += 32768;
        out.x >>= 16;
        out.y >>= 16;
        out.x += this.viewW >> 1;
        out.y = this.viewH - out.y;

    }

    private int heightOffset;
    public int depthScale;
    public int pixelStep;

    /**
     * Decodes the record at clipIndex[tileIdx]: a kind byte, a little-endian 16-bit base height,
     * then data. Kind 0 is flat; kind 1 points to another record and adds its own base; kind 2
     * packs two 4-bit heights per byte; kind 3 stores one byte per pixel with cellW bytes per row;
     * kind 4 stores 16-bit heights eight per row. Other kinds give 0.
     */
    private int sampleTile( int tileIdx, int localX, int localZ, boolean useBaseHeight )
    {
        int off = clipIndex[ tileIdx ] & 65535;
        int baseH = 0;

        if( useBaseHeight )
        {
            baseH = (clipData[off+1] & 255) | ((clipData[off+2] & 255) << 8);
        }
        off += 3;

        switch( clipData[off-3] )
        {
            case 0: return baseH;

            case 1:
            {
                int aoff = (clipData[off+1] & 255) << 8;
                aoff = aoff | (clipData[off] & 255);

                return sampleTile( aoff, localX, localZ, false ) + baseH;
            }

            case 2:
            {
                // Example: localX 3 and localZ 0 read byte off + 1, and because x is odd they take
                // its high nibble.
                int nibble = clipData[ off + (localX + localZ * cellW >> 1) ] & 255;
                if( (localX & 1) == 0 ) return (nibble & 15) + baseH;
                else                    return (nibble >> 4) + baseH;
            }

            case 3:
            {
                return( clipData[ off + localX + localZ * cellW ] & 255 ) + baseH;
            }

            case 4:
            {
                // Each entry is two bytes, found at (localX + localZ * 8) * 2.
                off += (localX + (localZ << 3) << 1);

                return( (clipData[off+1] & 255) << 8 | clipData[off] & 255 ) + baseH;
            }
        }
        return 0;
    }

    /**
     * pendingSelect hides the marker. pointerDuration is the full length of the current pointer
     * animation, and pointerMode is the gauge animation playing, or -1 for none.
     */
    private boolean pendingSelect = false;
    private int pointerDuration = -1;
    public int pointerMode = -1;

    private int idleTicks = 0;

    /**
     * Adds an object in the next spare slot and starts it; when all objectCap slots are taken, the
     * call does nothing.
     */
    public final void spawn( byte type, int x, int y, int z, byte zone, int variant, int extra) throws IOException
    {
        if( this.objectCount == this.objectCap )
        {
            return;
        }

        UnitAgent e = this.objects[this.objectCount++];
        e.reset();
        e.actionType = type;
        e.position.set( x, y, z );
        e.nextPosition.copyFrom( e.position );
        e.previousPosition.copyFrom( e.position );
        e.zone = zone;
        e.variant = variant;
        e.speed = 0;
        e.routeId = -1;
        e.routeIndex = 0;
        e.start( this.player, this );
    }


    /**
     * Swaps agent with the last active object and shrinks the count. The agent stays in the array
     * past objectCount, where spawn can reuse it, and the order of the remaining objects changes.
     */
    public final void removeObject( final UnitAgent agent )
    {
        for( int k = 0; k < this.objectCount; k++ )
            if( this.objects[k] == agent )
            {
                final UnitAgent e = this.objects[k];
                this.objects[k] = this.objects[--this.objectCount];
                this.objects[this.objectCount] = e;
                break;
            }

    }

    public final int getRowOffset( )
    {
        return( this.rowOffset );
    }

    /**
     * Applies an 8-bit key state, acting only on bits that changed since the last call. Objects
     * with flag 8 whose slot contains a changed bit are switched on or off according to their
     * state, and the player is notified. Example: keyState 0101 and keys 0110 differ in 0011, so
     * mask 1 is released and mask 2 is pressed.
     */
    public final void setKeys( final int keys ) throws IOException
    {
        final int i = keys & 255;
        // k shifts right as mask shifts left, so bit 0 of k always matches mask; the loop stops
        // once no changed bits remain.
        for( int mask = 1, k = this.keyState ^ i; (k & 255) != 0; mask <<= 1 )
        {
            if( (k & 1) != 0 )
            {
                if( (i & mask) != 0 )
                {
                    for( int n = 0; n < this.objectCount; n++ )
                    {
                        final UnitAgent e = this.objects[n];
                        if( e.hasFlag(8) && ((e.slot & mask) != 0) )
                            switch( e.state )
                            {
                                case 2:
                                    e.subState = 0;
                                    e.delay = e.duration = e.variant;

                                    break;

                                case 4: e.update( 0 );
                                    break;
                                case 5: e.setFlag(256);
                                    break;

                                // State 6 aims the car at a point 2.0 behind the object in y. Its
                                // velocity is the distance scaled by inv of a travel time equal to
                                // two thirds of variant.
                                case 6:
                                {
                                    e.subState = 0;
                                    e.delay = e.duration = e.variant;
                                    e.player.setButton( 512, true );
                                    final VehiclePhysics car = e.player.getCar();
                                    final int targetX = e.position.x;
                                    final int targetY = e.position.y - 131072;
                                    final int travel = ((e.variant * 2) / 3);

                                    final int dx = targetX - car.pos.x;
                                    final int dz = targetY - car.pos.y;
                                    // Example: variant 1500 gives travel 1000, and (1000 << 16) /
                                    // 1000 = 65536 is passed to inv.
                                    final int sp = FixedMath.inv( (travel << 16) / 1000 );
                                    final int fx = FixedMath.mul( dx, sp );
                                    final int fz = FixedMath.mul( dz, sp );
                                    car.target.set( targetX, targetY, 0 );
                                    car.setTargetDelta( fx, fz );
                                    car.targetSpeed = car.targetDelta.length();
                                    car.hasTarget = true;
                                    car.clampTarget = true;
                                    e.speed = 1;
                                    break;
                                }
                            }
                    }
                    this.player.onSwitchOn( mask );
                    // In mode 1, pressing mask 1 also adds time to a slot.
                    if( ( this.mode == 1) && ( mask == 1 ) )
                        this.player.addSlotTime( 1000, 1 );
                }
                else
                {
                    for( int n = 0; n < this.objectCount; n++ )
                    {
                        final UnitAgent e = this.objects[n];
                        if( e.hasFlag(8) && ((e.slot & mask) != 0) )
                            switch( e.state )
                            {
                                case 2:
                                    e.setSubState(-1);
                                    break;

                                case 4:
                                    e.setSubState(9);
                                    break;

                                case 5:
                                    e.clearFlag(256);
                                    break;
                            }
                    }
                    this.player.onSwitchOff( mask );
                }
            }
            k >>= 1;
        }

        this.keyState = i;
    }

    /**
     * Clears the given bits from the current key state through setKeys; any IOException is
     * dropped.
     */
    public final void releaseKeys( final int keys )
    {
        final int k = this.keyState & ~keys;
        try { setKeys( k ); }
        catch( final IOException ex ) { }
    }

    public final Actor getActor( final int i )
    {
        return this.actors[i];
    }

    /**
     * Swaps frame i's stored rows with the live map rows, so calling it twice restores the map.
     * Cell, tile and flag rows each begin with a row number. The cell cache is reset, and tile
     * rows visible on the page are redrawn at their wrapped page position.
     */
    private void swapAnimFrame( final int i )
    {
        final FrameSet frame = this.frames[i];
        int index = 0;
        final byte[] cells = frame.cells;
        final int cellRows = cells.length / (1 + this.rowStride);

        for( int r = 0; r < cellRows; r++ )
        {
            final int start = cells[index++] * this.rowStride;
            for( int c = 0; c < this.rowStride; c++ )
            {
                byte value = cells[index];
                cells[index++] = this.cellMap[start + c];
                this.cellMap[start + c] = value;
            }
        }
        this.cachedIndex = -1;
        final short[] tiles = frame.tiles;
        int tileIdx = 0;
        int tileRows = tiles.length / (1 + this.gridCols);

        for( int r = 0; r < tileRows; r++ )
        {
            final short row = tiles[tileIdx++];
            final int start = row * this.gridCols;
            for( int c = 0; c < this.gridCols; c++ )
            {
                short value = tiles[tileIdx];
                tiles[tileIdx++] = this.tileIndex[start + c];
                this.tileIndex[start + c] = value;
            }

            // redraw the row if it is on the page
            if( (row >= this.viewTop) && (row < (this.viewTop + this.sectorsY)) )
            {
                // Example: sectorsY 16, viewTop 10, row 12 and a scrollY of 14 tiles give 2 + 14 =
                // 16, which wraps to page row 0.
                int pageRow = (row - this.viewTop) + (this.scrollY / this.cellH);
                if( pageRow >= this.sectorsY ) pageRow -= this.sectorsY;
                this.redrawRow( pageRow );
            }
        }
        final short[] flags = frame.flags;
        int flagIdx = 0;
        final int flagRows = flags.length / (1 + this.gridCols);

        for( int r = 0; r < flagRows; r++ )
        {
            final int start = flags[flagIdx++] * this.gridCols;
            for( int c = 0; c < this.gridCols; c++ )
            {
                final short value = flags[flagIdx];
                flags[flagIdx++] = this.tileFlags[start + c];
                this.tileFlags[start + c] = value;
            }
        }

    }

    /**
     * Undoes the current frame by swapping it again, then swaps in frame i; i = 0 leaves the base
     * map showing.
     */
    private void setFrame( final int i )
    {
        if( this.frameIndex != 0 )
            swapAnimFrame( this.frameIndex - 1 );
        this.frameIndex = i;
        if( this.frameIndex != 0 )
            swapAnimFrame( this.frameIndex - 1 );
    }

};
