import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.VertexArray;

/**
 * Geometry read from a data stream and built from QuadMesh segments.
 */
public final class LaneSet {

	/** Shared normals of the 12 vertices, 3 byte components each. */
	public static final VertexArray normals;

	/** Normal data loaded into {@link #normals}. */
	public static final byte[] normalData = {
			(byte) 0, (byte) 0, (byte) 127, (byte) 0, (byte) 0, (byte) 127,
			(byte) 90, (byte) 0, (byte) 90, (byte) 90, (byte) 0, (byte) 90,
			(byte) 127, (byte) 0, (byte) 0, (byte) 127, (byte) 0, (byte) 0,

			(byte) 0, (byte) 0, (byte) 127, (byte) 0, (byte) 0, (byte) 127,
			(byte) -90, (byte) 0, (byte) 90, (byte) 90, (byte) 0, (byte) 90,
			(byte) -127, (byte) 0, (byte) 0, (byte) -127, (byte) 0, (byte) 0 };

	/** Number of segments. */
	public int segmentCount;

	/** Segment meshes. */
	public QuadMesh[] segments;

	public Appearance appearance;

	/** Holds random generator. */
	public Random random;

	/** Height read from the stream. */
	public int height;

	/** Divisor of the texture coordinates: the last short value read from the stream. */
	public int texScale;

	/** Vertex positions (12 vertices, 3 components each). */
	public short[] vertices;

	/** Two-component texture coordinates built from the read short values. */
	public VertexArray texCoords;

	/**
	 * Builds lane set from input stream.
	 */
	public LaneSet(DataInputStream input) throws Exception {
		// Read random seed.
		final int seed = input.readInt();
		// Read segment count.
		segmentCount = input.readInt();
		// Read height.
		height = input.readInt();

		// The stream holds, in order, ten ints, six shorts and three floats; this read order
		// defines the data format.
		final int width = input.readInt();
		final int taperRatio = input.readInt();
		// Read offset ranges (x/y/z).
		final int offsetVaryX = input.readInt();
		final int offsetVaryY = input.readInt();
		final int offsetVaryZ = input.readInt();

		final int verticalRatio = input.readInt();
		final int pavingSize = input.readInt();
		final int peakHeight = input.readInt();

		final short pavingDivisions = input.readShort();
		final short pavingXAttenuationRate = input.readShort();
		final short pavingZDivisions = input.readShort();
		final short pavingZAttenuationRate = input.readShort();
		final short pavingMiddleRate = input.readShort();
		texScale = input.readShort();

		// Read the three segment parameters.
		final float alpha = input.readFloat();
		final float beta = input.readFloat();
		final float gamma = input.readFloat();

		// normals is static, so every instance rewrites the same shared array.
		normals.set(0, 12, normalData);

		int i, j;

		int verticalDistortion, horizontalDistortion, inlinerDistortion;

		// Init random generator with generation seed.
		random = new Random(seed);

		// Build two-component texture coordinates from the read short values.
		final short[] texCoordData = new short[] {
				pavingDivisions, pavingXAttenuationRate, pavingZDivisions, pavingXAttenuationRate,
				pavingDivisions, pavingMiddleRate, pavingZDivisions, pavingMiddleRate,
				pavingZDivisions, pavingZAttenuationRate, pavingDivisions, pavingZAttenuationRate,

				pavingDivisions, pavingXAttenuationRate, pavingZDivisions, pavingXAttenuationRate,
				pavingDivisions, pavingMiddleRate, pavingZDivisions, pavingMiddleRate,
				pavingZDivisions, pavingZAttenuationRate, pavingDivisions, pavingZAttenuationRate };

		// 24 shorts give 12 vertices with two 2-byte components each.
		texCoords = new VertexArray(texCoordData.length / 2, 2, 2);

		// Short casts wrap values outside -32768 to 32767. For example width 500, verticalRatio
		// 100 and pavingSize 50 give -450.
		final short innerX = (short) (-width + verticalRatio - pavingSize);
		final short cornerZ = (short) peakHeight;
		final short innerZ = (short) (peakHeight - taperRatio);

		// Vertex positions; the second half mirrors the first along x.
		vertices = new short[] {
				(short) -(width + 600), 0, (short) (cornerZ + 600),
				(short) -(width + 600), (short) height, (short) (cornerZ + 600),
				(short) (-width + verticalRatio), 0, cornerZ,
				(short) (-width + verticalRatio), (short) height, cornerZ,
				innerX, 0, innerZ,
				innerX, (short) height, innerZ,

				(short) (width + 600), 0, (short) (cornerZ + 600),
				(short) (width + 600), (short) height, (short) (cornerZ + 600),
				(short) -(-width + verticalRatio), 0, cornerZ,
				(short) -(-width + verticalRatio), (short) height, cornerZ,
				(short) -innerX, 0, innerZ,
				(short) -innerX, (short) height, innerZ };

		// Fills all 12 vertices of texCoords.
		texCoords.set(0, texCoordData.length / 2, texCoordData);

		// Build segments.
		segments = new QuadMesh[segmentCount];

		// Holds segmentCount + 1 rows of 12 vertices times 3 offsets. A negative count throws.
		final int[][] vertexOffsets = new int[segmentCount + 1][12 * 3];

		// The first and last vertex rows stay zero; only the inner rows get
		// random offsets.
		for (i = 1; i < segmentCount; ++i) {
			// offsetVaryX, offsetVaryY and offsetVaryZ must be positive, since Random.nextInt(int)
			// rejects bounds of 0 or less. For example randomSigned(5) yields -5 to 4.
			for (j = 0; j < 12; ++j) {

				// Calculate horizontal distortion.
				horizontalDistortion = randomSigned(offsetVaryX);

				// Calculate inliner distortion.
				inlinerDistortion = nextRandomInt(offsetVaryY);

				// Calculate vertical distortion.
				verticalDistortion = randomSigned(offsetVaryZ);
				// Vertices 0, 1, 6 and 7 are the outermost ones and are raised by 100 more.
				if (j == 0 || j == 1 || j == 6 || j == 7) {
					verticalDistortion += 100;
				}

				// Store the offsets of vertex j.
				vertexOffsets[i][j * 3 + 0] = horizontalDistortion;
				// Unlike the other two offsets, this one is never negative.
				vertexOffsets[i][j * 3 + 1] = inlinerDistortion;
				vertexOffsets[i][j * 3 + 2] = verticalDistortion;
			}
		}

		// Build each segment from two consecutive vertex rows.
		for (i = 0; i < segmentCount; ++i) {
			// Segment i spans rows i and i + 1, so neighbouring segments share a row of offsets.
			segments[i] = new QuadMesh(this, vertexOffsets[i],
					vertexOffsets[i + 1], alpha, beta, gamma);
		}
	}

	/**
	 * Returns next random within range.
	 * 
	 * @param upperBound
	 *            for random
	 * @return integer 0 -> upperBound (exclusive)
	 */
	private int nextRandomInt(int upperBound) {
		// Return next random int.
		return random.nextInt(upperBound);
	}

	/**
	 * Returns random between -range -> +range.
	 * 
	 * @param range
	 *            +- from 0
	 * @return integer -range -> range (range exclusive)
	 */
	private int randomSigned(int range) {
		// Return next random signed number.
		return random.nextInt(range * 2) - range;
	}

	static {

		// Create object.
		normals = new VertexArray(12, 3, 1);

	}
}
