/*
 * Holds one video frame as width, height, rotation, pixel format and one or more byte planes, and
 * caches each codec's encoded output under the codec key. The static colour factories all build
 * solid BGR frames through createCustom. encode fills the cache by calling the codec, while
 * getEncodedData only reads it, so a frame must be encoded for a key before a sender can fetch
 * that key's data. Every constructor funnels into the five-argument one, which rejects odd
 * dimensions.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;
import java.util.Objects;

public class VideoBuffer
extends Dynamic
{
	public static VideoBuffer createBlack(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 0, 0);
	}

	public static VideoBuffer createBlue(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 0, 255);
	}

	/**
	 * Writes each pixel as blue, green, red to match BGR, so the array is width*height*3 bytes;
	 * e.g. 4x2 gives 24. Values are cast to byte, so 255 becomes the pattern 0xFF. Odd dimensions
	 * make the constructor throw after the array is filled.
	 */
	public static VideoBuffer createCustom(int width, int height, int red, int green, int blue) throws Exception
	{
		int count = width * height;
		byte[] data = new byte[count * 3];
		int index = 0;

		byte r = (byte)red;
		byte g = (byte)green;
		byte b = (byte)blue;

		for (int i = 0; i < count; i++)
		{
			data[index++] = b;
			data[index++] = g;
			data[index++] = r;
		}

		return new VideoBuffer(width, height, new VideoPlane(data), VideoFormat.BGR);
	}

	public static VideoBuffer createCyan(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 255, 255);
	}

	public static VideoBuffer createDarkBlue(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 0, 128);
	}

	public static VideoBuffer createDarkGreen(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 128, 0);
	}

	public static VideoBuffer createDarkRed(int width, int height) throws Exception
	{
		return createCustom(width, height, 128, 0, 0);
	}

	public static VideoBuffer createGray(int width, int height) throws Exception
	{
		return createCustom(width, height, 128, 128, 128);
	}

	public static VideoBuffer createGreen(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 255, 0);
	}

	public static VideoBuffer createMagenta(int width, int height) throws Exception
	{
		return createCustom(width, height, 255, 0, 255);
	}

	public static VideoBuffer createOlive(int width, int height) throws Exception
	{
		return createCustom(width, height, 128, 128, 0);
	}

	public static VideoBuffer createPurple(int width, int height) throws Exception
	{
		return createCustom(width, height, 128, 0, 128);
	}

	public static VideoBuffer createRed(int width, int height) throws Exception
	{
		return createCustom(width, height, 255, 0, 0);
	}

	public static VideoBuffer createTeal(int width, int height) throws Exception
	{
		return createCustom(width, height, 0, 128, 128);
	}

	public static VideoBuffer createWhite(int width, int height) throws Exception
	{
		return createCustom(width, height, 255, 255, 255);
	}

	public static VideoBuffer createYellow(int width, int height) throws Exception
	{
		return createCustom(width, height, 255, 255, 0);
	}
	
	/**
	 * Encoded output per codec key; entries are added only by encode and never removed here.
	 */
	private HashMap<String, byte[]> __encodedData = new HashMap<String, byte[]>();

	/**
	 * A cached key returns its stored bytes; otherwise the codec encodes, and only non-null
	 * results are cached, so a null result is retried on the next call.
	 */
	byte[] encode(VideoCodec codec)
	{
		Holder<byte[]> encodedBuffer_ref = new Holder<byte[]>(null);
		boolean contains = HashMapExtensions.tryGetValue(__encodedData, codec.getKey(), encodedBuffer_ref);
		byte[] encodedBuffer = encodedBuffer_ref.getValue();
		if (!contains)
		{
			encodedBuffer = codec.encodeInternal(this);
			if (encodedBuffer != null)
			{
				HashMapExtensions.getItem(__encodedData).put(codec.getKey(), encodedBuffer);
			}
		}
		return encodedBuffer;
	}

	/**
	 * Each listed format maps to a fixed code; any other format, including Custom or null, yields
	 * 0.
	 */
	public static long fourCCFromFormat(VideoFormat format)
	{
		if (Objects.equals(format, VideoFormat.RGB)){ return 544694642L; }
		if (Objects.equals(format, VideoFormat.BGR)){ return 1195521074L; }
		if (Objects.equals(format, VideoFormat.NV12)){ return 842094158L; }
		if (Objects.equals(format, VideoFormat.NV21)){ return 825382478L; }
		if (Objects.equals(format, VideoFormat.I420)){ return 808596553L; }
		if (Objects.equals(format, VideoFormat.YV12)){ return 842094169L; }
		if (Objects.equals(format, VideoFormat.ARGB)){ return 1111970369L; }
		if (Objects.equals(format, VideoFormat.ABGR)){ return 1380401729L; }
		if (Objects.equals(format, VideoFormat.RGBA)){ return 1094862674L; }
		if (Objects.equals(format, VideoFormat.BGRA)){ return 1095911234L; }
		return 0;
	}

	/**
	 * Never encodes: returns null when this key has not been encoded, which
	 * RemoteVideoRenderProvider.render treats as a frame to skip.
	 */
	byte[] getEncodedData(String registrationKey)
	{
		Holder<byte[]> encodedBuffer_ref = new Holder<byte[]>(null);
		boolean contains = HashMapExtensions.tryGetValue(__encodedData, registrationKey, encodedBuffer_ref);
		byte[] encodedBuffer = encodedBuffer_ref.getValue();
		if (!contains)
		{
			return null;
		}
		return encodedBuffer;
	}
	
	private VideoFormat _format;

	public VideoFormat getFormat()
	{
		return _format;
	}

	public void setFormat(VideoFormat value)
	{
		_format = value;
	}

	public long getFourCC()
	{
		return fourCCFromFormat(getFormat());
	}

	private int _height;

	public int getHeight()
	{
		return _height;
	}

	public void setHeight(int value)
	{
		_height = value;
	}

	private VideoPlane[] __planes;

	/**
	 * Returns the first plane, or null when the array is null or empty.
	 */
	public VideoPlane getPlane()
	{
		return __planes == null || ArrayExtensions.getLength(__planes) == 0 ? null : __planes[0];
	}

	/**
	 * A null value is ignored and leaves the current planes in place; otherwise the planes become
	 * a single-element array.
	 */
	public void setPlane(VideoPlane value)
	{
		if (value != null)
		{
			__planes = new VideoPlane[] { value };
		}
	}

	public VideoPlane[] getPlanes()
	{
		return __planes;
	}

	public void setPlanes(VideoPlane[] value)
	{
		__planes = value;
	}

	/**
	 * Returns the first previous buffer, or null when none are set.
	 */
	public VideoBuffer getPreviousBuffer()
	{
		return getPreviousBuffers() == null || ArrayExtensions.getLength(getPreviousBuffers()) == 0 ? null : getPreviousBuffers()[0];
	}

	/**
	 * Null clears the previous buffers instead of storing a one-element array that holds null.
	 */
	public void setPreviousBuffer(VideoBuffer value)
	{
		if (value == null)
		{
			setPreviousBuffers(null);
		}
		else
		{
			setPreviousBuffers(new VideoBuffer[] { value });
		}
	}

	private VideoBuffer[] _previousBuffers;

	public VideoBuffer[] getPreviousBuffers()
	{
		return _previousBuffers;
	}

	public void setPreviousBuffers(VideoBuffer[] value)
	{
		_previousBuffers = value;
	}

	private int _rotate;

	public int getRotate()
	{
		return _rotate;
	}

	public void setRotate(int value)
	{
		_rotate = value;
	}

	private int _width;

	public int getWidth()
	{
		return _width;
	}

	public void setWidth(int value)
	{
		_width = value;
	}

	public VideoBuffer(int width, int height, VideoPlane plane, VideoFormat format) throws Exception
	{
		this(width, height, 0, new VideoPlane[] { plane }, format);
	}

	public VideoBuffer(int width, int height, VideoPlane[] planes) throws Exception
	{
		this(width, height, planes, VideoFormat.Custom);
	}

	public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes) throws Exception
	{
		this(width, height, rotate, planes, VideoFormat.Custom);
	}

	public VideoBuffer(int width, int height, VideoPlane[] planes, VideoFormat format) throws Exception
	{
		this(width, height, 0, planes, format);
	}

	public VideoBuffer(int width, int height, VideoPlane plane) throws Exception
	{
		this(width, height, plane, VideoFormat.Custom);
	}

	/**
	 * Both dimensions must be even, e.g. 640x480 passes while 641x480 throws; rotation, planes and
	 * format are stored unchecked.
	 */
	public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes, VideoFormat format) throws Exception
	{
		if (width % 2 != 0)
		{
			throw new Exception("Video width must be divisible by 2.");
		}

		if (height % 2 != 0)
		{
			throw new Exception("Video height must be divisible by 2.");
		}

		setWidth(width);
		setHeight(height);
		setRotate(rotate);
		setPlanes(planes);
		setFormat(format);
	}

	public VideoBuffer(int width, int height, int rotate, VideoPlane plane, VideoFormat format) throws Exception
	{
		this(width, height, rotate, new VideoPlane[] { plane }, format);
	}

	public VideoBuffer(int width, int height, int rotate, VideoPlane plane) throws Exception
	{
		this(width, height, rotate, plane, VideoFormat.Custom);
	}
}
