package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Provides access to a video capture device.
 */
public abstract class VideoCaptureProvider extends CaptureProvider {
	/**
	 * Each state flag has its own lock, so initialize, start/stop and destroy never wait on one
	 * another.
	 */
	protected VideoCaptureProvider()
	{
		__initialized = false;
		__running = false;
		__destroyed = false;
		
		__initializedLock = new Object();
		__runningLock = new Object();
		__destroyedLock = new Object();
	}
	
	
	private SingleAction<VideoCaptureMutedArgs> _onMuted;
	/**
	* Occurs when the video frames captured by the provider are muted.
	*/
	public SingleAction<VideoCaptureMutedArgs> addOnMuted(SingleAction<VideoCaptureMutedArgs> value) {
		// The combined delegate replaces the field. The same handler is returned so the caller can
		// pass it back to removeOnMuted.
		_onMuted = Delegate.combine(_onMuted, value);
		return value;
	}
	/**
	* Occurs when the video frames captured by the provider are muted.
	*/
	public void removeOnMuted(SingleAction<VideoCaptureMutedArgs> value) {
		_onMuted = Delegate.remove(_onMuted, value);
	}
	
	private SingleAction<VideoCaptureUnmutedArgs> _onUnmuted;
	/**
	* Occurs when the video frames captured by the provider are unmuted.
	*/
	public SingleAction<VideoCaptureUnmutedArgs> addOnUnmuted(SingleAction<VideoCaptureUnmutedArgs> value) {
		_onUnmuted = Delegate.combine(_onUnmuted, value);
		return value;
	}
	/**
	* Occurs when the video frames captured by the provider are unmuted.
	*/
	public void removeOnUnmuted(SingleAction<VideoCaptureUnmutedArgs> value) {
		_onUnmuted = Delegate.remove(_onUnmuted, value);
	}
	
	private SingleAction<VideoCapturePreviewMutedArgs> _onPreviewMuted;
	/**
	* Occurs when the video frames captured by the provider, and shown in the preview, are muted.
	*/
	public SingleAction<VideoCapturePreviewMutedArgs> addOnPreviewMuted(SingleAction<VideoCapturePreviewMutedArgs> value) {
		_onPreviewMuted = Delegate.combine(_onPreviewMuted, value);
		return value;
	}
	/**
	* Occurs when the video frames captured by the provider, and shown in the preview, are muted.
	*/
	public void removeOnPreviewMuted(SingleAction<VideoCapturePreviewMutedArgs> value) {
		_onPreviewMuted = Delegate.remove(_onPreviewMuted, value);
	}
	
	private SingleAction<VideoCapturePreviewUnmutedArgs> _onPreviewUnmuted;
	/**
	* Occurs when the video frames captured by the provider, and shown in the preview, are unmuted.
	*/
	public SingleAction<VideoCapturePreviewUnmutedArgs> addOnPreviewUnmuted(SingleAction<VideoCapturePreviewUnmutedArgs> value) {
		_onPreviewUnmuted = Delegate.combine(_onPreviewUnmuted, value);
		return value;
	}
	/**
	* Occurs when the video frames captured by the provider, and shown in the preview, are unmuted.
	*/
	public void removeOnPreviewUnmuted(SingleAction<VideoCapturePreviewUnmutedArgs> value) {
		_onPreviewUnmuted = Delegate.remove(_onPreviewUnmuted, value);
	}
	
	private SingleAction<VideoCaptureDisconnectedArgs> _onDisconnected;
	/**
	* Occurs when the capture provider is disconnected.
	*/
	public SingleAction<VideoCaptureDisconnectedArgs> addOnDisconnected(SingleAction<VideoCaptureDisconnectedArgs> value) {
		_onDisconnected = Delegate.combine(_onDisconnected, value);
		return value;
	}
	/**
	* Occurs when the capture provider is disconnected.
	*/
	public void removeOnDisconnected(SingleAction<VideoCaptureDisconnectedArgs> value) {
		_onDisconnected = Delegate.remove(_onDisconnected, value);
	}
	
	private SingleAction<VideoDeviceNumberChangedArgs> _onDeviceNumberChanged;
	/**
	* Occurs when the device number has changed.
	*/
	public SingleAction<VideoDeviceNumberChangedArgs> addOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {
		_onDeviceNumberChanged = Delegate.combine(_onDeviceNumberChanged, value);
		return value;
	}
	/**
	* Occurs when the device number has changed.
	*/
	public void removeOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value) {
		_onDeviceNumberChanged = Delegate.remove(_onDeviceNumberChanged, value);
	}
	
	private SingleAction<VideoFrameCapturedArgs> _onFrame;
	/**
	* Occurs when a frame is captured.
	*/
	public SingleAction<VideoFrameCapturedArgs> addOnFrame(SingleAction<VideoFrameCapturedArgs> value) {
		_onFrame = Delegate.combine(_onFrame, value);
		return value;
	}
	/**
	* Occurs when a frame is captured.
	*/
	public void removeOnFrame(SingleAction<VideoFrameCapturedArgs> value) {
		_onFrame = Delegate.remove(_onFrame, value);
	}
	
	
	
	
	
	private int __deviceNumber;
	private NullableInteger __desiredDeviceNumber = new NullableInteger();
	private int __desiredHeight;
	private int __desiredWidth;
	private int __desiredFrameRate;
	private int __desiredClockRate;
	private boolean __muted;
	private Object __mutedLock = new Object();
	private boolean __previewMuted;
	private Object __previewMutedLock = new Object();
	
	private boolean __initialized;
	private boolean __running;
	private boolean __destroyed;
	private Object __initializedLock;
	private Object __runningLock;
	private Object __destroyedLock;
	
	
		
	/**
	 * Gets whether frames are currently muted.
	 * @return True if video frames are currently muted.
	 */
	public boolean getIsMuted()
	{
		return __muted;
	}
	
	/**
	 * Gets whether the preview is currently muted.
	 * @return True if the preview is currently muted.
	 */
	public boolean getIsPreviewMuted()
	{
		return __previewMuted;
	}
	
	
	public int getDeviceNumber()
	{
		return __deviceNumber;
	}
	
	/**
	 * Gets whether the provider has been initialized.
	 * @return True if the provider has been initialized.
	 */
	public boolean getIsInitialized()
	{
		synchronized (__initializedLock)
		{
			return __initialized;
		}
	}
	
	/**
	 * Gets whether the provider is running.
	 * @return True if the provider is running.
	 */
	public boolean getIsRunning()
	{
		synchronized (__runningLock)
		{
			return __running;
		}
	}
	
	/**
	 * Gets whether the provider has been destroyed.
	 * @return True if the provider has been destroyed.
	 */
	public boolean getIsDestroyed()
	{
		synchronized (__destroyedLock)
		{
			return __destroyed;
		}
	}
	
	/**
	 * Gets the label of the lens that the capture provider is associated with.
	 */
	public abstract String getLabel();
	
	/**
	 * Gets the available frame rate closest to the requested frame rate.
	 * @param desiredFrameRate The desired frame rate.
	 * @param availableFrameRates An array of available frame rates.
	 * @return The index of the closest available frame rate, 0 if no frame rate is desired, or -1 if no frame rates are available.
	 */
	public static int getClosestFrameRate(int desiredFrameRate, int[] availableFrameRates) {
		if (availableFrameRates == null) return -1;
		
		// A null or empty list yields -1. Otherwise the result is always a valid index.
		if (ArrayExtensions.getLength(availableFrameRates) == 0) return -1;
		
		// A non-positive desired rate means any rate will do, so the first entry is used.
		if (desiredFrameRate <= 0) return 0;

		// Example: desired 30 with {15, 24, 60} gives distances 15, 6 and 30, so index 1. The
		// strict < keeps the earlier index on a tie.
		int closestFrameRateIndex = 0;
		int closestFrameRateDistance = -1;
		for (int i = 0; i < ArrayExtensions.getLength(availableFrameRates); i++) {
			int availableFrameRate = availableFrameRates[i];
			int distance = getFrameRateDistance(desiredFrameRate, availableFrameRate);

			if (closestFrameRateDistance == -1 || distance < closestFrameRateDistance) {
				closestFrameRateIndex = i;
				closestFrameRateDistance = distance;
			}
		}

		return closestFrameRateIndex;
	}
	
	/**
	 * Gets the capture resolution closest to the requested resolution.
	 * @param desiredWidth The desired width.
	 * @param desiredHeight The desired height.
	 * @param availableWidths An array of available widths.
	 * @param availableHeights An array of available heights.
	 * @return The index of the closest available width and height pair, 0 if no size is desired or the arrays differ in length, or -1 if no sizes are available.
	 */
	public static int getClosestSize(int desiredWidth, int desiredHeight, int[] availableWidths, int[] availableHeights) {
		if (availableWidths == null || availableHeights == null) return -1;
		
		if (ArrayExtensions.getLength(availableWidths) == 0 || ArrayExtensions.getLength(availableHeights) == 0) return -1;
		
		// Arrays of different lengths cannot be paired, so this returns 0 rather than -1.
		if (ArrayExtensions.getLength(availableWidths) != ArrayExtensions.getLength(availableHeights)) return 0;
		
		// This is skipped when only one dimension is desired. The other, non-positive value then
		// still counts in the distance.
		if (desiredWidth <= 0 && desiredHeight <= 0) return 0;
		
		int closestResolutionIndex = 0;
		int closestResolutionDistance = -1;
		for (int i = 0; i < ArrayExtensions.getLength(availableWidths); i++) {
			int availableWidth = availableWidths[i];
			int availableHeight = availableHeights[i];

			int distance = getSizeDistance(desiredWidth, desiredHeight, availableWidth, availableHeight);

			if (closestResolutionDistance == -1 || distance < closestResolutionDistance) {
				closestResolutionIndex = i;
				closestResolutionDistance = distance;
			}
		}

		return closestResolutionIndex;
	}
	
	
	public NullableInteger getDesiredDeviceNumber()
	{
		return __desiredDeviceNumber;
	}
	
	public int getDesiredWidth()
	{
		return __desiredWidth;
	}
	
	public int getDesiredHeight()
	{
		return __desiredHeight;
	}
	
	public int getDesiredFrameRate()
	{
		return __desiredFrameRate;
	}
	
	public int getDesiredClockRate()
	{
		return __desiredClockRate;
	}
	
	/**
	* Gets the number of the first connected front lens.
	*/
	public abstract int getFrontDeviceNumber();
	
	/**
	* Gets the number of the first connected rear lens.
	*/
	public abstract int getRearDeviceNumber();
	
	public abstract String[] getDeviceNames();
	
	/**
	 * Gets the preview control that can be added to a Java UI to show the preview.
	 * @return The preview control.
	 */
	public abstract Object getPreviewControl();
	
	
	
	/**
	 * Returns the sum of the width and height differences. Example: 640x480 against 800x600 gives
	 * 160 + 120 = 280, and against 320x240 gives 320 + 240 = 560. A non-positive available
	 * dimension is ignored. When both are non-positive, only the height difference is used.
	 */
	public static int getSizeDistance(int desiredWidth, int desiredHeight, int availableWidth, int availableHeight) {
		if (availableWidth <= 0 || availableHeight <= 0) {
			if (availableWidth <= 0) {
				return MathAssistant.abs(availableHeight - desiredHeight);
			} else if (availableHeight <= 0) {
				return MathAssistant.abs(availableWidth - desiredWidth);
			} else {
				return -1;
			}
		} else {
			return ((MathAssistant.abs(availableWidth - desiredWidth) + MathAssistant.abs(availableHeight - desiredHeight)));
		}
	}
	
	/**
	 * A non-positive available rate yields -1 instead of a distance.
	 */
	public static int getFrameRateDistance(int desiredFrameRate, int availableFrameRate) {
		if (availableFrameRate > 0) {
			return MathAssistant.abs(availableFrameRate - desiredFrameRate);
		} else {
			return -1;
		}
	}
	
	boolean initializeInternal(VideoCaptureInitializeArgs captureArgs) throws Exception
	{
		synchronized (__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
			else
			{
				// The flag is set before initialize runs. If initialize throws, the flag stays
				// true and later calls return false.
				__initialized = true;
			}
			
			// The desired values are stored before initialize so that subclass code can read them
			// through the getters.
			__desiredDeviceNumber = captureArgs.getDeviceNumber();
			__desiredHeight = captureArgs.getHeight();
			__desiredWidth = captureArgs.getWidth();
			__desiredFrameRate = captureArgs.getFrameRate();
			__desiredClockRate = captureArgs.getClockRate();
			
			this.initialize(captureArgs);
			return true;
		}
	}
	
	/**
	 * Initializes the capture provider.
	 * @param captureArgs The arguments used for initialization.
	 */
	public abstract void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception;
	
	
	boolean startInternal() throws Exception
	{
		synchronized (__runningLock)
		{
			if (__running)
			{
				return false;
			}
			else
			{
				// The flag is set before start runs. It is cleared again if start returns false or
				// throws.
				__running = true;
			}
			
			boolean started = false;
			try
			{
				started = this.start();
				return started;
			}
			finally
			{
				if (!started)
				{
					__running = false;
				}
			}
		}
	}
	
	/**
	 * Starts video capture.
	 */
	public abstract boolean start() throws Exception;
	
	
	boolean stopInternal() throws Exception
	{
		synchronized (__runningLock)
		{
			if (!__running)
			{
				return false;
			}
			else
			{
				// The flag is cleared before stop runs, so a failing stop still leaves the
				// provider marked as not running.
				__running = false;
			}
			
			this.stop();
			return true;
		}
	}
	
	/**
	 * Stops video capture.
	 */
	public abstract void stop() throws Exception;
	
	
	
	/**
	 * Switches to the device with the specified number.
	 * @param deviceNumber The number of the device.
	 * @return Whether switching to the device was successful.
	 */
	public boolean switchToDeviceNumber(int deviceNumber)
	{
		// This compares against the current device number, not the desired one.
		if (deviceNumber != __deviceNumber)
		{
			try
			{
				// A false result, meaning capture was not running, is ignored. Capture is then
				// started on the new device regardless.
				this.stopInternal();
				
				// The desired number is set between stop and start so that start can read it.
				__desiredDeviceNumber = new NullableInteger(deviceNumber);
				
				return this.startInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not switch video capture to device {0}.", IntegerExtensions.toString(deviceNumber)), ex);
				return false;
			}
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Mutes video frames. All frames captured after this method is called will be muted.
	 */
	public boolean mute()
	{
		synchronized (__mutedLock)
		{
			// Returns false with no event when already muted.
			if (__muted)
			{
				return false;
			}
			else
			{
				__muted = true;
			}
		}
		
		// A local copy is taken so that a concurrent remove cannot change the handler between the
		// null check and the invoke. Handlers run after the lock is released.
		SingleAction<VideoCaptureMutedArgs> onMuted = _onMuted;
		if (onMuted != null)
		{
			VideoCaptureMutedArgs args = new VideoCaptureMutedArgs();
			args.setCaptureProvider(this);
			
			onMuted.invoke(args);
		}
		
		return true;
	}
	
	/**
	 * Unmutes video frames. All frames captured after this method is called will not be muted.
	 */
	public boolean unmute()
	{
		synchronized (__mutedLock)
		{
			if (__muted)
			{
				__muted = false;
			}
			else
			{
				return false;
			}
		}
		
		SingleAction<VideoCaptureUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null)
		{
			VideoCaptureUnmutedArgs args = new VideoCaptureUnmutedArgs();
			args.setCaptureProvider(this);
			
			onUnmuted.invoke(args);
		}
		
		return true;
	}
	
	/**
	 * Mutes the video preview.
	 */
	public boolean mutePreview() {
		synchronized (__previewMutedLock)
		{
			if (__previewMuted)
			{
				return false;
			}
			else
			{
				__previewMuted = true;
			}
		}
		
		SingleAction<VideoCapturePreviewMutedArgs> onPreviewMuted = _onPreviewMuted;
		if (onPreviewMuted != null)
		{
			VideoCapturePreviewMutedArgs args = new VideoCapturePreviewMutedArgs();
			args.setCaptureProvider(this);
			
			onPreviewMuted.invoke(args);
		}
		
		return true;
	}
	
	/**
	 * Unmutes the video preview.
	 */
	public boolean unmutePreview()
	{
		synchronized (__previewMutedLock)
		{
			if (__previewMuted)
			{
				__previewMuted = false;
			}
			else
			{
				return false;
			}
		}
		
		SingleAction<VideoCapturePreviewUnmutedArgs> onPreviewUnmuted = _onPreviewUnmuted;
		if (onPreviewUnmuted != null)
		{
			VideoCapturePreviewUnmutedArgs args = new VideoCapturePreviewUnmutedArgs();
			args.setCaptureProvider(this);
			
			onPreviewUnmuted.invoke(args);
		}
		
		return true;
	}
	
	
	boolean destroyInternal() throws Exception
	{
		// Only the first call destroys. If destroy throws, the flag stays true and Disconnected is
		// never raised.
		synchronized (__destroyedLock)
		{
			if (__destroyed)
			{
				return false;
			}
			else
			{
				__destroyed = true;
				this.destroy();
			}
		}
		
		// Disconnected is raised once, outside the lock, after destroy has returned.
		SingleAction<VideoCaptureDisconnectedArgs> onDisconnected = _onDisconnected;
		if (onDisconnected != null)
		{
			VideoCaptureDisconnectedArgs args = new VideoCaptureDisconnectedArgs();
			args.setCaptureProvider(this);
			
			onDisconnected.invoke(args);
		}
		
		return true;
	}
	
	/**
	 * Destroys the video capture provider.
	 * @throws Exception
	 */
	public abstract void destroy()
			throws Exception;
	
	/**
	 * Frames raised through this overload carry null peer IDs.
	 */
	protected void raiseFrame(VideoBuffer buffer) {
		this.raiseFrame(buffer, null);
	}
	
	protected void raiseFrame(VideoBuffer buffer, String[] peerIds) {
		SingleAction<VideoFrameCapturedArgs> onFrame = _onFrame;
		// Event args are only allocated when a frame handler is attached.
		if (onFrame != null)
		{
			VideoFrameCapturedArgs args = new VideoFrameCapturedArgs();
			args.setCaptureProvider(this);
			args.setBuffer(buffer);
			args.setPeerIds(peerIds);
			
			onFrame.invoke(args);
		}
	}
	
	/**
	 * The DeviceNumberChanged event fires even when the value is unchanged.
	 */
	public void setDeviceNumber(int value)
	{
		int lastDeviceNumber = __deviceNumber;
		__deviceNumber = value;
		
		SingleAction<VideoDeviceNumberChangedArgs> onDeviceNumberChanged = _onDeviceNumberChanged;
		if (onDeviceNumberChanged != null)
		{
			VideoDeviceNumberChangedArgs args = new VideoDeviceNumberChangedArgs();
			args.setCaptureProvider(this);
			args.setLastDeviceNumber(lastDeviceNumber);
			args.setDeviceNumber(value);
			
			onDeviceNumberChanged.invoke(args);
		}
	}
}
