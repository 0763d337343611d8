/*
 * Loads a tile-based level engine once per class: the static block reads collision shapes, config
 * section offsets and image group sizes, and loads every image plus the config and script packs.
 * loadLevel decodes a level record into m_cells, where each packed short holds tile, shape, object
 * and variant bits, and returns spawn bytes that spawnSprites turns into sprites on the eight
 * m_spriteLayers. moveSprite walks a sprite along its 8.8 fixed-point velocity, resolving hits
 * against cell shapes through collidesWithTiles and against sprite layers. runScript interprets
 * bytecode in m_script, with frame slot 7 as program counter and variables in three scopes (0
 * frame, 1 globals, 2 script locals). initScriptState must run before loadScript, because
 * loadScript writes into the scope-0 frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

	// /////////////////////////////////////////////
	// DECLARATIONS:
	// /////////////////////////////////////////////

	/** First image index of every image group. */
	private static short[] s_imageGroupOffsets;

	/** Start indices of the sections inside the config pack (1: tilesets, 2: object sets, 3: sprite definitions). */
	private static short[] s_sectionOffsets;

	/**
	 * Id of the tileset whose images and shape ids are currently built; -1 means none, so the next
	 * loadLevel rebuilds them.
	 */
	private byte m_loadedTilesetId = -1;

	/**
	 * Id of the object set whose definitions are built; -1 also marks a level without an object
	 * set.
	 */
	private byte m_loadedObjectSetId = -1;

	/**
	 * Every frame from img.pak in group order; an image is found as s_imageGroupOffsets[group]
	 * plus its index inside the group.
	 */
	private static Image[] s_images;

	/**
	 * Entries of config.pak: levels are indexed directly by level id, tilesets start at
	 * s_sectionOffsets[1], object sets at s_sectionOffsets[2], sprite definitions run from
	 * s_sectionOffsets[3] to the end.
	 */
	private static byte[][] s_configData;

	/**
	 * Views onto the map; each MapLayer is given this map, and addLayer grows the array by one at
	 * a time.
	 */
	public MapLayer[] m_layers = new MapLayer[0];

	/**
	 * The six header fields are copied from level bytes 12 to 15 (two of them split into nibbles)
	 * and zeroed by clearMap; nothing else in this class reads them.
	 */
	public byte m_header12High;

	public byte m_header12Low;

	public byte m_header13High;

	public byte m_header13Low;

	public byte m_header14;

	public byte m_header15;

	/** Collision shapes; index 0 is the base set, 1-3 are variants built per level. */
	public static HitBox[] s_tileShapes;

	/**
	 * Tile images in tile-index order, so the 7-bit tile number of a cell is the glyph index;
	 * rebuilt only when the tileset changes.
	 */
	public BitmapFont m_tileImages;

	/**
	 * Per cell: bits 0-6 tile, 7-8 tile variant, 9-12 shape or object id,
	 * 13-14 object variant, 15 object anchor.
	 */
	public short[][] m_cells;

	/**
	 * Shape id (one nibble) per tile index; merged into cell bits 9-12 at load and used again by
	 * restoreShape when an object is removed.
	 */
	public byte[] m_tileShapeIds;

	/**
	 * Column and row counts come from single unsigned level bytes, so each is at most 255.
	 */
	public short m_columns;

	public short m_rows;

	public byte m_tileWidth;

	public byte m_tileHeight;

	/**
	 * Map size in pixels, columns times tile width and rows times tile height.
	 */
	public int m_pixelWidth;

	public int m_pixelHeight;

	/**
	 * Three flags indexed by slot 5 of each placed object's definition; rebuilt for each level
	 * with an object set, null otherwise.
	 */
	public boolean[] m_usedObjectLayers;

	/**
	 * One image per object definition, so the object id is the glyph index.
	 */
	public BitmapFont m_objectImages;

	/**
	 * Nine bytes per object id: 0 image group, 1 image in group, 2 width and 3 height in cells, 4
	 * pixels the image is raised, 5 used-layer index, 6 shape id, 7 and 8 nibbles read after the
	 * spawn data.
	 */
	public byte[][] m_objectDefs;

	/**
	 * Indexed by sprite definition number relative to section 3; only the definitions listed by
	 * the current level are created, and spawns copy them.
	 */
	public static Sprite[] s_spriteTemplates;

	/**
	 * Eight layers of sprites; a sprite reference packs the layer in the high byte and the index
	 * in the low byte.
	 */
	public Sprite[][] m_spriteLayers;

	private static byte[][] s_scripts;

	/**
	 * Bytecode of the running script; its last three bytes are the script id, the local variable
	 * count and the local string count.
	 */
	private byte[] m_script;

	public short[][] m_variables = new short[3][];

	public String[][] m_strings = new String[3][];

	/**
	 * Scope and index of the write target, set by readTarget and consumed by the opcode that
	 * follows it.
	 */
	private int m_operandScope;

	private int m_operandIndex;

	static
	{
		byte[] gameConfig;
		// Byte 0 of gameconfig is the shape count, followed by one 9-byte record per shape.
		int shapeCount = (gameConfig = GraphicsHelper.getResourceBytes("/gameconfig"))[0] & 0xff;
		s_tileShapes = new HitBox[4];
		s_tileShapes[0] = new HitBox();
		int pos = 1;
		int shape = 0;
		while (shape < shapeCount)
		{
			// Record layout: one byte, a 4-byte int at pos+1, then four single bytes at pos+5 to
			// pos+8; only the base set 0 is built here, variants come per level.
			s_tileShapes[0].addShape(gameConfig[pos], GraphicsHelper.readIntAt(gameConfig, pos + 1), new byte[] {gameConfig[pos + 5], gameConfig[pos + 6], gameConfig[pos + 7], gameConfig[pos + 8]});
			shape++;
			pos += 9;
		}
		int sectionCount;
		s_sectionOffsets = new short[sectionCount = gameConfig[pos++] & 0xff];
		for (int section = 0; section < sectionCount; section++)
		{
			s_sectionOffsets[section] = (short) (gameConfig[pos++] & 0xff);
		}
		int groupCount;
		// Group offsets are a running sum of one-byte group sizes; sizes 3, 5 and 2 give offsets
		// 0, 3 and 8 and an imageCount of 10.
		s_imageGroupOffsets = new short[groupCount = gameConfig[pos++] & 0xff];
		int imageCount = 0;
		for (int group = 0; group < groupCount; group++)
		{
			s_imageGroupOffsets[group] = (short) imageCount;
			imageCount += gameConfig[pos++] & 0xff;
		}
		GraphicsHelper.loadProgress = 20;
		s_images = new Image[imageCount];
		// img.pak must be restored before getFrameImage is called, and releaseFrames follows only
		// once every image has been taken.
		GraphicsHelper.restoreResources("/img.pak");
		for (int image = 0; image < imageCount; image++)
		{
			s_images[image] = GraphicsHelper.getFrameImage(image);
			// Progress runs from 20 to 80 while images load; with 10 images, image 5 gives 20 + 60
			// * 5 / 10 = 50, multiplying before dividing so integer division does not drop to 0.
			GraphicsHelper.loadProgress = 20 + 60 * image / imageCount;
			Thread.yield();
		}
		s_configData = GraphicsHelper.restoreResources("/config.pak");
		// One template slot per sprite definition, the config entries from section 3 onward.
		s_spriteTemplates = new Sprite[s_configData.length - s_sectionOffsets[3]];
		s_scripts = GraphicsHelper.restoreResources("/scripts.pak");
		GraphicsHelper.releaseFrames();
		GraphicsHelper.loadProgress = 90;
	}

	/**
	 * Loads a level and returns its sprite spawn data.
	 */
	private byte[] loadLevel(int levelId)
	{
		// Layers, sprites and the grid are cleared first; the template array is recreated so that
		// only this level's sprites are filled in.
		clearLayers();
		resetSpriteLayers();
		clearMap();
		s_spriteTemplates = new Sprite[s_configData.length - s_sectionOffsets[3]];
		byte[] level;
		// The header holds five unsigned 16-bit offsets: variant list, object placements, spawn
		// data start and end, and sprite list; byte 10 carries the tileset id in its low 5 bits.
		int variantListOffset = GraphicsHelper.readShortAt(level = s_configData[levelId], 0) & 0xffff;
		int objectListOffset = GraphicsHelper.readShortAt(level, 2) & 0xffff;
		int spawnDataStart = GraphicsHelper.readShortAt(level, 4) & 0xffff;
		int spawnDataEnd = GraphicsHelper.readShortAt(level, 6) & 0xffff;
		int spriteListOffset = GraphicsHelper.readShortAt(level, 8) & 0xffff;
		byte tilesetId = (byte) (level[10] & 0x1f);
		// Tile images and shape ids are kept across levels that share a tileset. The same test further
		// down decides whether they are rebuilt.
		if (m_loadedTilesetId != tilesetId)
		{
			// m_loadedTilesetId is not updated here, so the same comparison further down still
			// sees the change.
			releaseTileset();
		}
		byte[] tileset = s_configData[s_sectionOffsets[1] + tilesetId];
		byte objectSetId = level[11];
		if (m_loadedObjectSetId != objectSetId)
		{
			releaseObjects();
		}
		byte[] objectSet = objectSetId != -1 ? s_configData[s_sectionOffsets[2] + objectSetId] : null;
		byte[][] spriteDefs = new byte[s_configData.length - s_sectionOffsets[3]][];
		// Copies the sprite definitions so that a definition number indexes them from 0.
		System.arraycopy(s_configData, s_sectionOffsets[3], spriteDefs, 0, spriteDefs.length);
		int pos = spriteListOffset;
		// Sprite list: a count byte, then one definition number per template; byte 0 of each
		// definition names its image group.
		byte spriteCount = level[pos++];
		for (int i = 0; i < spriteCount; i++)
		{
			byte def = level[pos++];
			s_spriteTemplates[def] = Sprite.create(spriteDefs[def], s_images, s_imageGroupOffsets[spriteDefs[def][0]]);
		}
		if (m_loadedTilesetId != tilesetId)
		{
			// Tileset layout: a tile count, then 3-byte runs (group, first image in group, run
			// length) until that many images are added, then the shape nibbles; runs (2,0,4) and
			// (2,10,3) add group-2 images 0-3 and 10-12.
			int tileCount = tileset[0] & 0xff;
			int tilePos = 1;
			m_tileImages = new BitmapFont();
			int added = 0;
			while (added < tileCount)
			{
				for (int k = 0; k < (tileset[tilePos + 2] & 0xff); k++)
				{
					m_tileImages.addImage(s_images[s_imageGroupOffsets[tileset[tilePos] & 0xff] + (tileset[tilePos + 1] & 0xff) + k]);
					added++;
				}
				tilePos += 3;
			}
			m_tileShapeIds = new byte[tileCount];
			// Shape ids are packed two per byte, high nibble first.
			for (int k = 0; k < tileCount; k++)
			{
				try
				{
					// Even tiles take the high nibble and odd tiles the low nibble, then the
					// position moves on; byte 0x3A gives tile 0 shape 3 and tile 1 shape 10. If
					// the bytes run out, the exception is swallowed and later ids stay 0.
					m_tileShapeIds[k] = (byte) ((k & 1) == 0 ? (tileset[tilePos] & 0xff) >>> 4 : tileset[tilePos++] & 0xf);
				}
				catch (Exception e)
				{
				}
			}
			m_loadedTilesetId = tilesetId;
		}
		if (objectSet != null)
		{
			if (m_loadedObjectSetId != objectSetId)
			{
				byte objectCount = objectSet[0];
				allocObjectDefs(objectCount);
				m_objectImages = new BitmapFont();
				int objectPos = 1;
				for (int k = 0; k < objectCount; k++)
				{
					// Bit layout of each 4-byte definition: 30-27 image group, 26-19 image in
					// group, 18-16 width, 15-13 height, 12-7 raise in pixels, 6-5 used layer, 4-0
					// shape.
					int packed = GraphicsHelper.readIntAt(objectSet, objectPos);
					m_objectDefs[k][0] = (byte) ((packed & 0x78000000) >>> 27);
					m_objectDefs[k][1] = (byte) ((packed & 0x7f80000) >>> 19);
					m_objectDefs[k][2] = (byte) ((packed & 0x70000) >>> 16);
					m_objectDefs[k][3] = (byte) ((packed & 0xe000) >>> 13);
					m_objectDefs[k][4] = (byte) ((packed & 0x1f80) >>> 7);
					m_objectDefs[k][5] = (byte) ((packed & 0x60) >>> 5);
					m_objectDefs[k][6] = (byte) (packed & 0x1f);
					m_objectImages.addImage(s_images[s_imageGroupOffsets[m_objectDefs[k][0]] + m_objectDefs[k][1]]);
					objectPos += 4;
				}
			}
			m_usedObjectLayers = new boolean[3];
		}
		// Stored even when -1, so the next level compares against this level's object set.
		m_loadedObjectSetId = objectSetId;
		m_header12High = (byte) ((level[12] & 0xf0) >>> 4);
		m_header12Low = (byte) (level[12] & 0xf);
		m_header13High = (byte) ((level[13] & 0xf0) >>> 4);
		m_header13Low = (byte) (level[13] & 0xf);
		m_header14 = level[14];
		m_header15 = level[15];
		m_columns = (short) (level[16] & 0xff);
		m_rows = (short) (level[17] & 0xff);
		m_tileWidth = level[18];
		m_tileHeight = level[19];
		m_pixelWidth = m_columns * m_tileWidth;
		m_pixelHeight = m_rows * m_tileHeight;
		// Cells are indexed [col][row] but stored row by row from byte 20, one byte each: the low
		// 7 bits are the tile, and bit 7 sets cell bit 8. Byte 0x85 gives tile 5 with
		// getTileVariant 2.
		m_cells = new short[m_columns][m_rows];
		int cellPos = 20;
		for (int row = 0; row < m_rows; row++)
		{
			for (int col = 0; col < m_columns; col++)
			{
				m_cells[col][row] = (short) (level[cellPos] & 0x7f);
				if ((level[cellPos++] & 0x80) != 0)
				{
					m_cells[col][row] |= 0x100;
				}
				// The shape id comes from the tileset loaded above, so the tileset must be ready
				// before the grid is decoded.
				m_cells[col][row] |= m_tileShapeIds[m_cells[col][row] & 0x7f] << 9;
			}
		}
		int variantPos = variantListOffset;
		// Variant list: a 16-bit count, then (col, row) byte pairs that set cell bit 7; together
		// with bit 8 a cell reaches variant 3.
		short variantCount = GraphicsHelper.readShortAt(level, variantPos);
		variantPos += 2;
		for (int k = 0; k < variantCount; k++)
		{
			m_cells[level[variantPos] & 0xff][level[variantPos + 1] & 0xff] |= 0x80;
			variantPos += 2;
		}
		int objectPos = objectListOffset;
		// placedCount counts single placements, not records. In the header byte, bit 7 means a
		// repeat-X byte follows, bit 6 a repeat-Y byte, bits 5/4 set the object variant bits, and
		// bits 0-3 give the object id; then come column and row. Header 0xC2 with repeats 3 and 2
		// for an object 2 cells wide and 1 high places six copies at columns 4, 6, 8 on rows 1 and
		// 2 when starting at (4,1).
		short placedCount = GraphicsHelper.readShortAt(level, objectPos);
		objectPos += 2;
		int placed = 0;
		while (placed < placedCount)
		{
			byte header;
			int repeatX = ((header = level[objectPos++]) & 0x80) == 0 ? 1 : level[objectPos++] & 0xff;
			int repeatY = (header & 0x40) == 0 ? 1 : level[objectPos++] & 0xff;
			int startCol = level[objectPos++] & 0xff;
			int row = level[objectPos++] & 0xff;
			boolean variantHigh = (header & 0x20) != 0;
			boolean variantLow = (header & 0x10) != 0;
			byte stepX = m_objectDefs[header & 0xf][2];
			byte stepY = m_objectDefs[header & 0xf][3];
			for (int ry = 0; ry < repeatY; ry++)
			{
				int col = startCol;
				for (int rx = 0; rx < repeatX; rx++)
				{
					placeObject(header & 0xf, col, row);
					setObjectVariantHigh(variantHigh, col, row);
					setObjectVariantLow(variantLow, col, row);
					col += stepX;
					placed++;
				}
				row += stepY;
			}
		}
		// Spawn data is copied out for spawnSprites; the object nibble bytes start right after it.
		byte[] spawnData = new byte[spawnDataEnd - spawnDataStart];
		System.arraycopy(level, spawnDataStart, spawnData, 0, spawnData.length);
		// After releaseObjects this array has length 0, so the loop runs only for a level with a
		// loaded object set.
		if (m_objectDefs != null)
		{
			int nibblePos = spawnDataEnd;
			for (int k = 0; k < m_objectDefs.length; k++)
			{
				m_objectDefs[k][7] = (byte) (level[nibblePos] >> 4 & 0xf);
				m_objectDefs[k][8] = (byte) (level[nibblePos] & 0xf);
				nibblePos++;
			}
		}
		// Only bits 1-3 of the result are tested, which are bits 5-7 of byte 10; bit 4 belongs to
		// the tileset id.
		setupShapeVariants(level[10] >> 4);
		GraphicsHelper.loadProgress = 100;
		return spawnData;
	}

	private void spawnSprites(byte[] data)
	{
		// Layout: a total count byte, then groups of template id, count, and count triples of
		// (col, row, flags); the total must equal the sum of the group counts.
		int pos = 1;
		int count;
		for (int remaining = data[0] & 0xff; remaining > 0; remaining -= count)
		{
			int template = data[pos++] & 0xff;
			count = data[pos++] & 0xff;
			for (int k = 0; k < count; k++)
			{
				Sprite sprite = s_spriteTemplates[template].copy();
				// The position is 8.8 fixed point: x is centred in the column, and y puts the
				// bottom of box 0 on the bottom edge of the row. With 16-pixel tiles, column 3
				// gives (48 + 8) << 8 = 14336, since + binds tighter than <<.
				sprite.setPosition((data[pos++] & 0xff) * m_tileWidth + (m_tileWidth >> 1) << 8, ((data[pos++] & 0xff) + 1) * m_tileHeight - (sprite.boxes.y(0) + sprite.boxes.height(0)) << 8);
				byte flags = data[pos++];
				sprite.status = 1;
				// Both low flag bits set selects action 2; the remaining bits are passed to
				// transform.
				if ((flags & 3) == 3)
				{
					sprite.setAction(2);
				}
				sprite.transform(flags >> 2);
				addSprite(sprite.layer, sprite);
			}
		}
	}

	private void setupShapeVariants(int variantMask)
	{
		// Variant sets 1-3 are built once from a copy of the base set and kept while later levels
		// keep the bit; a cleared bit drops the set. The half-tile sizes are in 8.8, so a 16-pixel
		// tile passes 2048.
		for (int variant = 1; variant < 4; variant++)
		{
			if ((variantMask & 1 << variant) != 0)
			{
				if (s_tileShapes[variant] == null)
				{
					s_tileShapes[variant] = s_tileShapes[0].copy();
					s_tileShapes[variant].prepareVariant(variant, m_tileWidth << 8 >> 1, m_tileHeight << 8 >> 1);
				}
			}
			else
			{
				s_tileShapes[variant] = null;
			}
		}
	}

	private MapLayer addLayer()
	{
		MapLayer[] layers = new MapLayer[m_layers.length + 1];
		System.arraycopy(m_layers, 0, layers, 0, m_layers.length);
		m_layers = layers;
		m_layers[m_layers.length - 1] = new MapLayer(this);
		return m_layers[m_layers.length - 1];
	}

	private void removeLayer(int index)
	{
		// Later layers shift down one place, so view indices handed out earlier by opcode 56 move.
		MapLayer[] layers = new MapLayer[m_layers.length - 1];
		System.arraycopy(m_layers, 0, layers, 0, index);
		System.arraycopy(m_layers, index + 1, layers, index, layers.length - index);
		m_layers = layers;
	}

	private void clearLayers()
	{
		m_layers = new MapLayer[0];
	}

	public final void paint(Graphics graphics)
	{
		// Each view rebuilds its sprite list from all eight layers in layer order before painting,
		// so sprites added since the last frame appear.
		for (int view = 0; view < m_layers.length; view++)
		{
			m_layers[view].clearSprites();
			for (int layer = 0; layer < m_spriteLayers.length; layer++)
			{
				for (int s = 0; s < m_spriteLayers[layer].length; s++)
				{
					m_layers[view].addSprite(m_spriteLayers[layer][s]);
				}
			}
			m_layers[view].paint(graphics);
		}
	}

	private void releaseTileset()
	{
		m_tileImages = null;
		m_tileShapeIds = null;
	}

	private void clearMap()
	{
		// Only per-level data is cleared; the tileset and object caches are left to the id checks
		// in loadLevel.
		m_cells = null;
		m_header12High = 0;
		m_header12Low = 0;
		m_header13High = 0;
		m_header13Low = 0;
		m_header14 = 0;
		m_header15 = 0;
		m_usedObjectLayers = null;
		m_columns = 0;
		m_rows = 0;
		m_tileWidth = 0;
		m_tileHeight = 0;
		m_pixelWidth = 0;
		m_pixelHeight = 0;
	}

	public final int getTile(int col, int row)
	{
		return m_cells[col][row] & 0x7f;
	}

	public final int getTileVariant(int col, int row)
	{
		return (m_cells[col][row] & 0x180) >>> 7;
	}

	public final int getShape(int col, int row)
	{
		// Bit 15 marks an object anchor, whose bits 9-12 hold the object id, so its shape comes
		// from definition slot 6; every other cell keeps its shape in bits 9-12.
		if ((m_cells[col][row] & 0x8000) == 0)
		{
			return (m_cells[col][row] & 0x1e00) >>> 9;
		}
		return m_objectDefs[getObjectId(col, row)][6];
	}

	private void setShape(int shape, int col, int row)
	{
		// 7680 is the mask 0x1E00, cell bits 9-12.
		m_cells[col][row] = (short) GraphicsHelper.mergeBits(m_cells[col][row], shape, 7680, 9);
	}

	public final boolean isObject(int col, int row)
	{
		if ((m_cells[col][row] & 0x8000) != 0)
		{
			return true;
		}
		return false;
	}

	public final int getObjectVariant(int col, int row)
	{
		// Bits 13-14, written by setObjectVariantLow (8192) and setObjectVariantHigh (16384).
		return (m_cells[col][row] & 0x6000) >>> 13;
	}

	private void setObjectVariantHigh(boolean set, int col, int row)
	{
		m_cells[col][row] = (short) GraphicsHelper.setBitFlag(m_cells[col][row], set, 16384);
	}

	private void setObjectVariantLow(boolean set, int col, int row)
	{
		m_cells[col][row] = (short) GraphicsHelper.setBitFlag(m_cells[col][row], set, 8192);
	}

	private int getObjectId(int col, int row)
	{
		// The same bits as the shape; they hold an object id only where bit 15 is set.
		return (m_cells[col][row] & 0x1e00) >>> 9;
	}

	/**
	 * Places an object anchored at the cell; a negative id removes the object anchored there.
	 */
	private void placeObject(int objectId, int col, int row)
	{
		// The anchor gets the object flag and id, and every other covered cell gets the object's
		// shape; coverage is clipped at the map's right and bottom edges.
		if (objectId >= 0)
		{
			m_usedObjectLayers[m_objectDefs[objectId][5]] = true;
			byte width = m_objectDefs[objectId][2];
			byte height = m_objectDefs[objectId][3];
			int lastCol = Math.min(col + width, m_columns) - 1;
			int lastRow = Math.min(row + height, m_rows) - 1;
			m_cells[col][row] = (short) GraphicsHelper.setBitFlag(m_cells[col][row], true, 32768);
			m_cells[col][row] = (short) GraphicsHelper.mergeBits(m_cells[col][row], objectId, 7680, 9);
			for (int r = lastRow; r >= row; r--)
			{
				for (int c = lastCol; c >= col; c--)
				{
					if (c != col || r != row)
					{
						setShape(m_objectDefs[objectId][6], c, r);
					}
				}
			}
		}
		else
		{
			// Removal reads the id back from the anchor and restores tile shapes on all covered
			// cells, the anchor included, so the image rectangle below uses the same object.
			objectId = getObjectId(col, row);
			byte width = m_objectDefs[objectId][2];
			byte height = m_objectDefs[objectId][3];
			int lastCol = Math.min(col + width, m_columns) - 1;
			int lastRow = Math.min(row + height, m_rows) - 1;
			m_cells[col][row] = (short) GraphicsHelper.setBitFlag(m_cells[col][row], false, 32768);
			for (int r = lastRow; r >= row; r--)
			{
				for (int c = lastCol; c >= col; c--)
				{
					restoreShape(c, r);
				}
			}
		}
		int imageWidth = m_objectImages.glyphWidth(objectId);
		int imageHeight = m_objectImages.glyphHeight(objectId);
		// The image is centred over the object's cell width, and its bottom sits on the bottom of
		// the covered rows raised by slot 4. With 16-pixel tiles, column 2, width 2 and a 24-pixel
		// image, left = 32 + (8 >> 1) = 36.
		int left = col * m_tileWidth + (m_objectDefs[objectId][2] * m_tileWidth - imageWidth >> 1);
		int top = (row + m_objectDefs[objectId][3]) * m_tileHeight - imageHeight - m_objectDefs[objectId][4];
		// Division truncates toward zero, so negative coordinates are clamped to 0 afterwards;
		// every view then redraws the clamped cell range.
		int firstCol = Math.max(left / m_tileWidth, 0);
		int firstRow = Math.max(top / m_tileHeight, 0);
		int endCol = Math.min((left + imageWidth - 1) / m_tileWidth, m_columns - 1);
		int endRow = Math.min((top + imageHeight - 1) / m_tileHeight, m_rows - 1);
		for (int k = this.m_layers.length - 1; k >= 0; k--)
		{
			this.m_layers[k].invalidate(firstCol, firstRow, endCol, endRow);
		}
	}

	private void restoreShape(int col, int row)
	{
		setShape(m_tileShapeIds[getTile(col, row)], col, row);
	}

	private void releaseObjects()
	{
		m_objectImages = null;
		// Leaves a zero-length array, not null, which loadLevel relies on when it loops over the
		// definitions.
		allocObjectDefs(0);
	}

	private void allocObjectDefs(int count)
	{
		m_objectDefs = new byte[count][9];
	}

	public final void addSprite(int layer, Sprite sprite)
	{
		// The new sprite takes index equal to the old length, which is what opcode 51 packs into
		// its reference.
		int length = m_spriteLayers[layer].length;
		m_spriteLayers[layer] = Sprite.resize(m_spriteLayers[layer], length, 1);
		m_spriteLayers[layer][length] = sprite;
	}

	private void removeSpriteAt(int layer, int index)
	{
		m_spriteLayers[layer] = Sprite.resize(m_spriteLayers[layer], index, -1);
	}

	public final void removeSprite(int layer, Sprite sprite)
	{
		// Searches from the end by identity and removes only the first match; a sprite that is
		// absent changes nothing.
		for (int k = m_spriteLayers[layer].length - 1; k >= 0; k--)
		{
			if (sprite == m_spriteLayers[layer][k])
			{
				removeSpriteAt(layer, k);
				return;
			}
		}
	}

	private void resetSpriteLayers()
	{
		m_spriteLayers = new Sprite[8][0];
	}

	public final int screenX(Sprite sprite, int view)
	{
		// View screen origin, minus its scroll, plus its offset, plus the sprite's pixel x.
		return m_layers[view].screenX - m_layers[view].viewX + m_layers[view].offsetX + sprite.x;
	}

	public final int screenY(Sprite sprite, int view)
	{
		return m_layers[view].screenY - m_layers[view].viewY + m_layers[view].offsetY + sprite.y;
	}

	public final Sprite[] getVisibleSprites(int view)
	{
		// A view number at or beyond the layer count yields an empty array.
		if (view < m_layers.length)
		{
			return m_layers[view].sprites;
		}
		return new Sprite[0];
	}

	/**
	 * Moves the sprite by its velocity, resolving collisions with tiles and sprites.
	 * Returns collision flags (2/0x80 vertical, 4/8 horizontal, 0x10/0x20 slope snap, 0x100 extra layer hit).
	 */
	public final int moveSprite(Sprite sprite, int extraLayer, boolean stopOnHit)
	{
		// Flags are OR-ed in and cleared again per axis when that axis moves a pixel further.
		int result = 0;
		// Probes one pixel lower to detect landing before the move. The y-- below puts the sprite
		// back.
		if (sprite.vy > 0 && MathUtil.toInt(sprite.fixedY + sprite.vy) > sprite.y)
		{
			sprite.y++;
			// Box 0 is tested against tile kinds with mask 3 and layer-0 sprites, and box 1
			// against mask 2 tiles and layer-0 sprites; any hit counts as landing.
			if (collidesWithTiles(sprite, 0, 3, true) || collidesAny(sprite, 0, m_spriteLayers[0], 0, true) || collidesWithTiles(sprite, 1, 2, true) || collidesAny(sprite, 1, m_spriteLayers[0], 1, true))
			{
				result = 2;
				if (stopOnHit)
				{
					sprite.vx = 0;
				}
				sprite.vy = 0;
			}
			sprite.y--;
		}
		// When the velocity changes neither pixel coordinate, nothing new can be touched, so the
		// velocity is just applied.
		if (MathUtil.toInt(sprite.fixedX + sprite.vx) == sprite.x && MathUtil.toInt(sprite.fixedY + sprite.vy) == sprite.y)
		{
			sprite.applyVelocity();
			return result;
		}
		int startX = sprite.fixedX;
		int startY = sprite.fixedY;
		int velX = sprite.vx;
		int velY = sprite.vy;
		// steps is the larger absolute velocity component; (steps >>> 8) + 1 steps are walked, and
		// when steps has a fractional part remX/remY hold what remains after the whole steps, used
		// for the last step.
		int steps = Math.max(Math.abs(velX), Math.abs(velY));
		int stepX = MathUtil.div(velX, steps);
		int stepY = MathUtil.div(velY, steps);
		boolean hasRemainder = (steps & 0xff) != 0;
		int remX = 0;
		int remY = 0;
		if (hasRemainder)
		{
			int whole = steps >>> 8;
			remX = velX - stepX * whole;
			remY = velY - stepY * whole;
		}
		boolean stopped = false;
		// Whether box 2 stands on mask-3 tiles at the start decides which of the slope blocks
		// below may run.
		boolean grounded = collidesWithTiles(sprite, 2, 3, true);
		// Limits a chunk to the steps that cover the larger of box size and tile size, so one
		// quick check per chunk cannot jump over a tile; a 12-pixel box on 16-pixel tiles with
		// stepX 256 allows 4096 / 256 = 16 steps.
		int chunkLimit = stepX != 0 ? (Math.max(sprite.boxes.width(0), m_tileWidth) << 8) / Math.abs(stepX) : Integer.MAX_VALUE;
		if (stepY != 0)
		{
			chunkLimit = Math.min(chunkLimit, (Math.max(sprite.boxes.height(0), m_tileHeight) << 8) / Math.abs(stepY));
		}
		int chunk;
		for (int remaining = (steps >>> 8) + 1; remaining > 0; remaining -= chunk)
		{
			chunk = Math.min(chunkLimit, remaining);
			// In the last chunk, a lone step with no fraction left means the move is done;
			// otherwise that chunk's final step uses the remainder.
			if (remaining - chunk == 0)
			{
				if (remaining == 1 && !hasRemainder)
				{
					return result;
				}
				sprite.setPosition(sprite.fixedX + (chunk - 1) * stepX + remX, sprite.fixedY + (chunk - 1) * stepY + remY);
			}
			else
			{
				sprite.setPosition(sprite.fixedX + chunk * stepX, sprite.fixedY + chunk * stepY);
			}
			// A cheap imprecise check at the chunk's end; only when it hits is the chunk walked
			// step by step from its start.
			if (collidesWithTiles(sprite, 0, -1, false) || collidesAny(sprite, 0, m_spriteLayers[0], 0, false) || extraLayer != -1 && collidesAny(sprite, 0, m_spriteLayers[extraLayer], 0, false))
			{
				// Something is in the way: retry the chunk step by step.
				sprite.setPosition(startX, startY);
				for (int step = 0; step < chunk; step++)
				{
					// The last step of the last chunk moves by the remainder rather than a full
					// step.
					if (remaining - chunk == 0 && step == chunk - 1)
					{
						if (!hasRemainder)
						{
							break;
						}
						stepX = remX;
						stepY = remY;
					}
					short prevX = sprite.x;
					short prevY = sprite.y;
					sprite.moveBy(stepX, stepY);
					boolean movedX = sprite.x != prevX;
					boolean movedY = sprite.y != prevY;
					// Only an axis whose pixel changed clears its old flags and can cause a new
					// hit.
					if (movedX || movedY)
					{
						if (movedX)
						{
							result &= ~0xc;
						}
						if (movedY)
						{
							result &= ~0x82;
						}
						boolean hitExtra;
						if (hitExtra = extraLayer != -1 && collidesAny(sprite, 0, m_spriteLayers[extraLayer], 0, true))
						{
							result |= 0x100;
						}
						// Box 1 against mask-2 tiles and layer-0 sprites blocks only while moving
						// down.
						if (hitExtra || collidesWithTiles(sprite, 0, 3, true) || collidesAny(sprite, 0, m_spriteLayers[0], 0, true)
								|| sprite.y > prevY && (collidesWithTiles(sprite, 1, 2, true) || collidesAny(sprite, 1, m_spriteLayers[0], 1, true)))
						{
							// First undo x alone: if that clears every hit it was a horizontal
							// hit, flagged 8 when moving right and 4 when moving left, with x
							// snapped to the previous pixel.
							sprite.moveBy(-stepX, 0);
							if (movedX && (extraLayer == -1 || !collidesAny(sprite, 0, m_spriteLayers[extraLayer], 0, true)) && !collidesWithTiles(sprite, 0, 3, true)
									&& !collidesAny(sprite, 0, m_spriteLayers[0], 0, true)
									&& (sprite.y <= prevY || !collidesWithTiles(sprite, 1, 2, true) && !collidesAny(sprite, 1, m_spriteLayers[0], 1, true)))
							{
								if (velX > 0)
								{
									result |= 8;
								}
								else
								{
									result |= 4;
								}
								sprite.fixedX = prevX << 8;
							}
							else
							{
								// Otherwise x is restored and y undone instead, flagging 2 for a
								// downward hit and 0x80 for an upward one; if x still collides it
								// is undone too.
								sprite.moveBy(stepX, -stepY);
								sprite.fixedY = prevY << 8;
								if (velY > 0)
								{
									result |= 2;
								}
								else
								{
									result |= 0x80;
								}
								if (movedX && (extraLayer != -1 && collidesAny(sprite, 0, m_spriteLayers[extraLayer], 0, true) || collidesWithTiles(sprite, 0, 3, true)
										|| collidesAny(sprite, 0, m_spriteLayers[0], 0, true)))
								{
									sprite.moveBy(-stepX, 0);
									if (velX > 0)
									{
										result |= 8;
									}
									else
									{
										result |= 4;
									}
									sprite.fixedX = prevX << 8;
								}
							}
							stopped = stopOnHit;
						}
					}
					// vx and vy are zeroed by their axis flags and otherwise restored to the
					// velocity captured before the walk.
					if ((result & 0xc) != 0)
					{
						sprite.vx = 0;
					}
					else
					{
						sprite.vx = velX;
					}
					if ((result & 0x82) != 0)
					{
						sprite.vy = 0;
					}
					else
					{
						sprite.vy = velY;
					}
					if (sprite.vx == 0 && sprite.vy == 0 || stopped)
					{
						break;
					}
				}
			}
			if (stopped)
			{
				break;
			}
			// Pixel y at the start of the chunk, the limit for all four slope adjustments.
			int targetY = MathUtil.toInt(startY);
			snapToFloor:
			{
				// The sprite started on the ground, is now higher and has lost contact: it moves
				// down a pixel at a time until box 2 touches tiles with both bit 4 and bit 1, then
				// steps back one pixel and flags 0x10. Passing targetY restores the saved y
				// instead.
				if (grounded && sprite.y < targetY && !collidesWithTiles(sprite, 2, 3, true))
				{
					int savedY = sprite.fixedY;
					do
					{
						sprite.y++;
						if (sprite.y > targetY)
						{
							sprite.setPosition(sprite.fixedX, savedY);
							break snapToFloor;
						}
					}
					while (!collidesWithTiles(sprite, 2, 4, true) || !collidesWithTiles(sprite, 2, 1, true));
					result |= 0x10;
					sprite.y--;
					sprite.fixedY = sprite.y << 8;
					sprite.vy = 0;
					// Pushes the sprite one whole pixel (256 in 8.8) at a time against its x
					// direction until box 0 is clear of mask-3 tiles.
					while (collidesWithTiles(sprite, 0, 3, true))
					{
						sprite.moveBy(velX > 0 ? -256 : 256, 0);
					}
				}
			}
			liftOutOfFloor:
			{
				// The sprite started airborne, is now lower and sunk into bit-4 and bit-1 tiles:
				// it moves up until box 2 is clear of mask-3 tiles, but never above targetY.
				if (!grounded && sprite.y > targetY && collidesWithTiles(sprite, 2, 4, true) && collidesWithTiles(sprite, 2, 1, true))
				{
					int savedY = sprite.fixedY;
					do
					{
						sprite.y--;
						if (sprite.y < targetY)
						{
							sprite.setPosition(sprite.fixedX, savedY);
							break liftOutOfFloor;
						}
					}
					while (collidesWithTiles(sprite, 2, 3, true));
					result |= 0x10;
					sprite.fixedY = sprite.y << 8;
					sprite.vy = 0;
					while (collidesWithTiles(sprite, 0, 3, true))
					{
						sprite.moveBy(velX > 0 ? -256 : 256, 0);
					}
				}
			}
			snapToPlatform:
			{
				// Same as the floor snap but for tiles with kind bit 2, flagged 0x20.
				if (grounded && sprite.y < targetY && !collidesWithTiles(sprite, 2, 2, true))
				{
					int savedY = sprite.fixedY;
					do
					{
						sprite.y++;
						if (sprite.y > targetY)
						{
							sprite.setPosition(sprite.fixedX, savedY);
							break snapToPlatform;
						}
					}
					while (!collidesWithTiles(sprite, 2, 4, true) || !collidesWithTiles(sprite, 2, 2, true));
					result |= 0x20;
					sprite.y--;
					sprite.fixedY = sprite.y << 8;
					sprite.vy = 0;
				}
			}
			liftOutOfPlatform:
			{
				// Lifts out of bit-2 tiles the same way, flagged 0x20.
				if (!grounded && sprite.y > targetY && collidesWithTiles(sprite, 2, 4, true) && collidesWithTiles(sprite, 2, 2, true))
				{
					int savedY = sprite.fixedY;
					do
					{
						sprite.y--;
						if (sprite.y < targetY)
						{
							sprite.setPosition(sprite.fixedX, savedY);
							break liftOutOfPlatform;
						}
					}
					while (collidesWithTiles(sprite, 2, 2, true));
					result |= 0x20;
					sprite.fixedY = sprite.y << 8;
					sprite.vy = 0;
				}
			}
			// The next chunk starts from where this one settled.
			startX = sprite.fixedX;
			startY = sprite.fixedY;
		}
		return result;
	}

	public static boolean collides(Sprite sprite, int box, Sprite other, int otherBox, boolean precise)
	{
		// Both sprites need collision enabled, and each box index must exist on its sprite.
		if (sprite.spriteCollision && other.spriteCollision && box < sprite.boxes.count && otherBox < other.boxes.count)
		{
			return Sprite.intersects(sprite, box, other, otherBox, precise);
		}
		return false;
	}

	public final boolean collidesAny(Sprite sprite, int box, Sprite[] others, int otherBox, boolean precise)
	{
		if (box < sprite.boxes.count && sprite.spriteCollision)
		{
			for (int k = others.length - 1; k >= 0; k--)
			{
				// The sprite itself is skipped, so one layer can be tested against its own member.
				if (sprite != others[k] && collides(sprite, box, others[k], otherBox, precise))
				{
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public final boolean collidesWithTiles(Sprite sprite, int box, int mask, boolean precise)
	{
		if (box < sprite.boxes.count && sprite.tileCollision && sprite.boxes.kinds[box] != 0)
		{
			// The box's pixel rectangle becomes a clamped cell range; left 20 with width 10 on
			// 16-pixel tiles covers column 1 only, since 29 / 16 = 1.
			int left = sprite.x + sprite.boxes.x(box);
			int top = sprite.y + sprite.boxes.y(box);
			int firstCol = left / m_tileWidth;
			int firstRow = top / m_tileHeight;
			int lastCol = (left + sprite.boxes.width(box) - 1) / m_tileWidth;
			int lastRow = (top + sprite.boxes.height(box) - 1) / m_tileHeight;
			if (firstCol < 0)
			{
				firstCol = 0;
			}
			if (lastCol >= m_columns)
			{
				lastCol = m_columns - 1;
			}
			if (firstRow < 0)
			{
				firstRow = 0;
			}
			if (lastRow >= m_rows)
			{
				lastRow = m_rows - 1;
			}
			int firstCellX = firstCol * m_tileWidth;
			int cellY = firstRow * m_tileHeight;
			for (int row = firstRow; row <= lastRow; row++)
			{
				int cellX = firstCellX;
				for (int col = firstCol; col <= lastCol; col++)
				{
					int shape = getShape(col, row);
					// The kind comes from the base shape set and is tested against the mask before
					// any geometry is checked.
					if ((s_tileShapes[0].kinds[shape] & mask) != 0)
					{
						int variant;
						// A non-zero object variant wins; otherwise a cell that is not an object
						// anchor uses its tile variant.
						if ((variant = getObjectVariant(col, row)) == 0 && !isObject(col, row))
						{
							variant = getTileVariant(col, row);
						}
						if (Sprite.intersectsTile(sprite, box, s_tileShapes[variant], shape, cellX, cellY, precise))
						{
							return true;
						}
					}
					cellX += m_tileWidth;
				}
				cellY += m_tileHeight;
			}
			return false;
		}
		return false;
	}

	public final int getVariable(int scope, int index)
	{
		return m_variables[scope][index];
	}

	public final String getString(int scope, int index)
	{
		return m_strings[scope][index];
	}

	public final void setVariable(int scope, int index, int value)
	{
		// Stored as a short, so 70000 is kept as 4464.
		m_variables[scope][index] = (short) value;
	}

	public final void initScriptState(short[] globals, String[] texts)
	{
		unloadScript();
		// A fresh 12-slot frame with slot 0 at -1 (the level id that opcode 38 sets) and slot 4 at
		// -3; the globals and texts arrays are referenced, not copied.
		m_variables[0] = new short[12];
		m_variables[0][4] = -3;
		m_variables[0][0] = -1;
		m_strings[0] = GraphicsHelper.newEmptyStrings(1);
		m_variables[1] = globals;
		m_strings[1] = texts;
	}

	public final void loadScript(int scriptId)
	{
		// Loading the script that is already running keeps its locals and position.
		if (m_script != null && m_script[m_script.length - 3] == scriptId)
		{
			return;
		}
		m_script = s_scripts[scriptId];
		m_variables[2] = new short[m_script[m_script.length - 2]];
		m_strings[2] = GraphicsHelper.newEmptyStrings(m_script[m_script.length - 1]);
		// Frame slots 6-11 restart at 0, so execution begins at byte 0 with no wait.
		for (int k = 6; k <= 11; k++)
		{
			m_variables[0][k] = 0;
		}
	}

	private void unloadScript()
	{
		m_variables[2] = null;
		m_strings[2] = null;
		// runScript does nothing while the locals are null.
		m_script = null;
	}

	/**
	 * Reads an operand at the frame's program counter: a variable reference or an inline constant.
	 */
	private int readValue(short[] frame)
	{
		short pc = frame[7];
		// Bits 6-7 select the scope; scopes 0-2 read the variable at the low 6 bits. Scope 3 is
		// inline, with bits 4-5 giving the size: 0 a signed byte, 1 a short, 2 an int, 3 no data
		// and value 0. Bytes 0xC0 0x05 yield 5 and advance the counter by 2.
		int scope = m_script[pc] >> 6 & 3;
		int value = 0;
		short next = (short) (pc + 1);
		switch (scope)
		{
			case 0:
			case 1:
			case 2:
				value = m_variables[scope][m_script[next - 1] & 0x3f];
				break;
			case 3:
				switch (m_script[next - 1] >> 4 & 3)
				{
					case 0:
						value = m_script[next];
						next++;
						frame[7] = next;
						return value;
					case 1:
						value = GraphicsHelper.readShortAt(m_script, next);
						next += 2;
						frame[7] = next;
						return value;
					case 2:
						value = GraphicsHelper.readIntAt(m_script, next);
						next += 4;
						frame[7] = next;
						return value;
					default:
						frame[7] = next;
						return value;
				}
			default:
				break;
		}
		frame[7] = next;
		return value;
	}

	private String readString(short[] frame)
	{
		short pc = frame[7];
		int scope = m_script[pc] >> 6 & 3;
		String text = "";
		short next = (short) (pc + 1);
		switch (scope)
		{
			case 0:
			case 1:
			case 2:
				text = m_strings[scope][m_script[next - 1] & 0x3f];
				break;
			case 3:
				{
					// An inline string has a 14-bit length, the low 6 bits of the first byte and
					// then the next byte, followed by UTF-8 bytes; 0xC0 0x03 plus three bytes
					// advances the counter by 5.
					byte[] raw = new byte[(m_script[next - 1] & 0x3f) << 8 | m_script[next] & 0xff];
					short start = (short) (next + 1);
					System.arraycopy(m_script, start, raw, 0, raw.length);
					next = (short) (start + raw.length);
					text = GraphicsHelper.decodeUtf8(raw);
					break;
				}
			default:
				break;
		}
		frame[7] = next;
		return text;
	}

	private void readTarget(short[] frame)
	{
		short pc = frame[7];
		m_operandScope = m_script[pc] >> 6 & 3;
		m_operandIndex = m_script[pc] & 0x3f;
		// The target must be read before any value operands, since both advance the same counter.
		frame[7] = (short) (pc + 1);
	}

	/**
	 * Resolves a sprite reference packed as layer in the high byte and index in the low byte.
	 */
	private Sprite spriteByRef(int ref)
	{
		// Reference 0x0203 means layer 2, index 3.
		return m_spriteLayers[ref >> 8 & 0xff][ref & 0xff];
	}

	private void pushFrame(int kind, int extraVariables, int extraStrings)
	{
		// The first 12 slots are copied, so the counter and current sprite carry on; extra slots
		// follow slot 12 and the kind goes in slot 2. The previous frame is not kept here.
		short[] frame = new short[12 + extraVariables];
		System.arraycopy(m_variables[0], 0, frame, 0, 12);
		frame[2] = (short) kind;
		m_variables[0] = frame;
		String[] texts = new String[1 + extraStrings];
		System.arraycopy(m_strings[0], 0, texts, 0, 1);
		m_strings[0] = texts;
	}

	/**
	 * Runs the loaded script until it yields. Frame slots: 6 current sprite, 7 program counter,
	 * 8 executed count, 9 wait counter, 11 last result.
	 */
	public final int runScript()
	{
		if (m_variables[2] != null)
		{
			short[] frame;
			// Slot 9 is the wait counter: 0 runs the script, a positive value counts down once per
			// call, and a negative value unloads the script.
			if ((frame = m_variables[0])[9] == 0)
			{
				boolean done = false;
				while (!done)
				{
					// The counter moves past the opcode before its operands are read.
					byte opcode = m_script[frame[7]];
					frame[7]++;
					// Opcode ranges fix the operand shape: below 4 a target, below 9 a target and
					// a value, below 18 a target and two values, below 26 none, below 46 one
					// value, below 63 two values. Operands are read even for opcodes without a
					// case, so the counter stays aligned.
					if (opcode < 4)
					{
						readTarget(frame);
						short[] target = m_variables[m_operandScope];
						switch (opcode)
						{
							case 2:
								target[m_operandIndex] = (short) -target[m_operandIndex];
								break;
							default:
								break;
						}
					}
					else if (opcode < 9)
					{
						readTarget(frame);
						short[] target = m_variables[m_operandScope];
						int value = readValue(frame);
						switch (opcode)
						{
							case 5:
								target[m_operandIndex] = (short) value;
								break;
							default:
								break;
						}
					}
					else if (opcode < 18)
					{
						readTarget(frame);
						short[] target = m_variables[m_operandScope];
						int value = readValue(frame);
						int value2 = readValue(frame);
						switch (opcode)
						{
							case 14:
								target[m_operandIndex] = (short) (value & value2);
								break;
							case 17:
								target[m_operandIndex] = (short) GraphicsHelper.setBitFlag(target[m_operandIndex], value != 0, value2);
								break;
							default:
								break;
						}
					}
					else if (opcode < 26)
					{
						switch (opcode)
						{
							case 20:
								// A wait of -1 makes the next call unload the script.
								frame[9] = -1;
								done = true;
								break;
							case 22:
								removeSpriteAt(frame[6] >> 8 & 0xff, frame[6] & 0xff);
								break;
							case 23:
								removeLayer(frame[6]);
								break;
							case 24:
								pushFrame(0, 0, 0);
								// The local reference must follow the new frame, or later writes
								// would go to the old array.
								frame = m_variables[0];
								break;
							case 25:
								spriteByRef(frame[6]).finish();
								break;
							default:
								break;
						}
					}
					else if (opcode < 46)
					{
						int value = readValue(frame);
						switch (opcode)
						{
							// Opcode 27 always jumps; 28 jumps when the last result is 0, 29 when
							// it is not, and 31 when it is at most 0.
							case 27:
								frame[7] = (short) value;
								break;
							case 28:
								if (frame[11] == 0)
								{
									frame[7] = (short) value;
								}
								break;
							case 29:
								if (frame[11] != 0)
								{
									frame[7] = (short) value;
								}
								break;
							case 31:
								if (frame[11] <= 0)
								{
									frame[7] = (short) value;
								}
								break;
							case 34:
								frame[9] = (short) value;
								done = true;
								break;
							case 35:
								frame[7] = (short) value;
								done = true;
								break;
							case 37:
								loadScript(value);
								done = true;
								break;
							case 38:
								// Loads the level whose config index is the value and spawns its
								// sprites, records the index in slot 0 and resets slot 5 to -1.
								spawnSprites(loadLevel(value));
								m_variables[0][0] = (short) value;
								m_variables[0][5] = -1;
								break;
							case 40:
								m_variables[0][4] = (short) value;
								break;
							case 41:
								m_variables[0][5] = (short) value;
								break;
							case 42:
								spriteByRef(frame[6]).setAction(value);
								break;
							case 43:
								spriteByRef(frame[6]).mode = (byte) value;
								break;
							case 44:
								spriteByRef(frame[6]).transform(value);
								break;
							case 45:
								Input.showPage(value);
								break;
							default:
								break;
						}
					}
					else if (opcode < 63)
					{
						int value = readValue(frame);
						int value2 = readValue(frame);
						switch (opcode)
						{
							case 48:
								// The difference serves as a comparison result for the branches;
								// operands 5 and 5 give 0, so opcode 28 jumps.
								frame[11] = (short) (value - value2);
								break;
							case 51:
								addSprite(value2, s_spriteTemplates[value].copy());
								// The new sprite's reference, layer << 8 | index, goes into slot
								// 11.
								frame[11] = (short) (value2 << 8 | m_spriteLayers[value2].length - 1);
								break;
							case 53:
								{
									Sprite sprite;
									(sprite = spriteByRef(frame[6]))
											.setPosition(value * m_tileWidth + (m_tileWidth >> 1) << 8, (value2 + 1) * this.m_tileHeight - (sprite.boxes.y(0) + sprite.boxes.height(0)) << 8);
									break;
								}
							case 55:
								// The first value packs the rectangle's cell column and row as
								// signed bytes (0x0203 gives column 2, row 3), and the second
								// packs its width and height in cells. The result is 0 on an
								// intersection and -1 otherwise.
								frame[11] = (short) (Sprite.intersectsRect(spriteByRef(frame[6]), 0, (byte) (value >> 8) * m_tileWidth, (byte) value * this.m_tileHeight,
										(value2 >> 8 & 0xff) * m_tileWidth, (value2 & 0xff) * this.m_tileHeight) ? 0 : -1);
								break;
							case 56:
								// A non-positive coordinate counts back from the edge, so -40 puts
								// x at viewWidth - 40; y uses screenHeight.
								addLayer().setPosition(value <= 0 ? GraphicsHelper.viewWidth + value : value, value2 <= 0 ? GraphicsHelper.screenHeight + value2 : value2);
								this.m_layers[this.m_layers.length - 1].setSize(GraphicsHelper.viewWidth, GraphicsHelper.viewHeight);
								frame[11] = (short) (this.m_layers.length - 1);
								break;
							case 60:
								// Centres the view in slot 6 on the sprite at layer value, index
								// value2, 16 pixels above its y.
								this.m_layers[frame[6]].centerOn(m_spriteLayers[value][value2].x, m_spriteLayers[value][value2].y - 16);
								break;
							case 61:
								spriteByRef(frame[6]).setAnimationFrame(value, value2);
								break;
							case 62:
								spriteByRef(frame[6]).moveBy(value << 8, value2 << 8);
								break;
							default:
								break;
						}
					}
					else if (opcode < 72)
					{
						switch (opcode)
						{
							case 64:
								readTarget(frame);
								m_strings[m_operandScope][m_operandIndex] = readString(frame);
								break;
							case 66:
								{
									readTarget(frame);
									String[] texts = m_strings[m_operandScope];
									int index = m_operandIndex;
									texts[index] = texts[index] + readString(frame);
									break;
								}
							case 69:
								{
									pushFrame(1, 0, 2);
									frame = m_variables[0];
									String[] texts;
									(texts = m_strings[0])[1] = readString(frame);
									texts[2] = readString(frame);
									break;
								}
							case 70:
								{
									short count = (short) readValue(frame);
									// A kind-2 frame holds the count in slot 12 and then count
									// pairs of values from slot 13; count 2 gives 17 slots and
									// three strings.
									pushFrame(2, count * 2 + 1, count);
									frame = m_variables[0];
									String[] texts = m_strings[0];
									frame[12] = count;
									for (int k = 0; k < count; k++)
									{
										frame[13 + k * 2] = (short) readValue(frame);
										frame[14 + k * 2] = (short) readValue(frame);
										texts[1 + k] = readString(frame);
									}
									break;
								}
							default:
								break;
						}
					}
					// Counts every executed opcode, the yielding one included.
					frame[8]++;
				}
				return 0;
			}
			if (frame[9] < 0)
			{
				unloadScript();
			}
			else
			{
				frame[9]--;
			}
		}
		return 0;
	}

	public TileMap()
	{
		// Sprite layers exist before any level loads, so paint and addSprite work on an empty map.
		resetSpriteLayers();
	}

	public final void invalidateCache()
	{
		// Forces the tileset, the object set and the sprite templates to be rebuilt on the next
		// level load.
		m_loadedTilesetId = -1;
		m_loadedObjectSetId = -1;
		// loadLevel recreates the template array before using it, so null here is safe for the
		// next load.
		s_spriteTemplates = null;
	}
}
