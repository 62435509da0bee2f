package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

/**
 * Provides access to a video render device.
 */
public abstract class VideoRenderProvider extends RenderProvider {

	protected VideoRenderProvider() {
		__initialized = false;
		__destroyed = false;
		
		__initializedLock = new Object();
		__destroyedLock = new Object();
	}
	
	private SingleAction<VideoRenderMutedArgs> _onMuted;
	/**
	* Occurs when rendering of video frames is muted.
	*/
	public SingleAction<VideoRenderMutedArgs> addOnMuted(SingleAction<VideoRenderMutedArgs> value) {
		_onMuted = Delegate.combine(_onMuted, value);
		return value;
	}
	/**
	* Occurs when rendering of video frames is muted.
	*/
	public void removeOnMuted(SingleAction<VideoRenderMutedArgs> value) {
		_onMuted = Delegate.remove(_onMuted, value);
	}
	
	private SingleAction<VideoRenderUnmutedArgs> _onUnmuted;
	/**
	* Occurs when rendering of video frames is unmuted.
	*/
	public SingleAction<VideoRenderUnmutedArgs> addOnUnmuted(SingleAction<VideoRenderUnmutedArgs> value) {
		_onUnmuted = Delegate.combine(_onUnmuted, value);
		return value;
	}
	/**
	* Occurs when rendering of video frames is unmuted.
	*/
	public void removeOnUnmuted(SingleAction<VideoRenderUnmutedArgs> value) {
		_onUnmuted = Delegate.remove(_onUnmuted, value);
	}
	
	
	
	
	
	private boolean __initialized;
	private boolean __destroyed;
	private boolean __isMuted;
	/**
	 * This is volatile because getIsRendering reads it without a lock.
	 */
	private volatile boolean __isRendering;
	private Object __initializedLock;
	private Object __destroyedLock;
	private Object __mutedLock = new Object();
	
	private int __clockRate;
	
	/**
	 * Gets the expected clock rate of the video buffers passed into the render method.
	 * @return The expected clock rate of the provided video buffers.
	 */
	public int getClockRate()
	{
		return __clockRate;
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
	 * Gets the control that can be added to a Java UI to show the render.
	 * @return The render control.
	 */
	public abstract Object getControl();
	
	/**
	 * Gets whether rendering is currently muted.
	 * @return True if rendering is currently muted.
	 */
	public boolean getIsMuted()
	{
		synchronized (__mutedLock)
		{
			return __isMuted;
		}
	}
	
	/**
	 * Gets whether the render is rendering data. This is primarily useful for seeing if a muted provider is still rendering data.
	 * @return True if the render is rendering data.
	 */
	public boolean getIsRendering() {
		return __isRendering;
	}
	
	boolean initializeInternal(VideoRenderInitializeArgs renderArgs)
			throws Exception
	{
		synchronized (__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
			else
			{
				// The flag is set before initialize, so a throwing initialize still blocks later
				// attempts.
				__initialized = true;
			}
			
			__clockRate = renderArgs.getClockRate();
			this.initialize(renderArgs);
			return true;
		}
	}
	
	/**
	 * Initializes the render provider.
	 * @param renderArgs The arguments used for initialization.
	 */
	public abstract void initialize(VideoRenderInitializeArgs renderArgs)
			throws Exception;
	
	/**
	* Renders a video frame to the device.
	* @param buffer The buffer to render.
	*/
	public abstract void render(VideoBuffer buffer)
			throws Exception;
	
	void renderInternal(VideoBuffer buffer)
			throws Exception
	{
		try {
			// The flag stays true for the whole call, including the blanking done while muted. It
			// is cleared in finally even if render throws.
			__isRendering = true;
			
			if (this.getIsMuted()) {
				// A single plane of exactly width x height x 3 bytes counts as packed. Example:
				// 4x2 pixels gives 24 bytes.
				boolean isYUVPackedLayout = ArrayExtensions.getLength(buffer.getPlanes()) == 1 && buffer.getPlane().getLength() == (buffer.getWidth() * buffer.getHeight() * 3);
				
				// Muting overwrites the caller's plane data in place before render sees it.
				for (int i = 0; i < ArrayExtensions.getLength(buffer.getPlanes()); i++)
				{
					VideoPlane plane = buffer.getPlanes()[i];
					
					if (isYUVPackedLayout) {
						// packed 3 bytes per pixel - clear entire plane
						
						BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), ((byte)0));
					} else if (ArrayExtensions.getLength(buffer.getPlanes()) == 1)
					{
						// single-plane 4:2:0 - clear luma, set chroma to neutral
						
						int rgbLength = plane.getLength() * 2 / 3;
						// Example: a 640x480 plane of 460800 bytes has its first 307200 bytes set
						// to 0 and the remaining 153600 bytes set to 128.
						int alphaLength = plane.getLength() - rgbLength;
						
						BitAssistant.set(plane.getData(), plane.getIndex(), rgbLength, ((byte)0));
						BitAssistant.set(plane.getData(), plane.getIndex() + rgbLength, alphaLength, ((byte)128));
					}
					else if (i == 1 || i == 2) {
						// chroma planes - set to neutral
						
						BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), ((byte)128));
					}
					else
					{
						// luma plane - clear
						
						BitAssistant.set(plane.getData(), plane.getIndex(), plane.getLength(), ((byte)0));
					}
				}
			}
			
			this.render(buffer);
		} finally {
			__isRendering = false;
		}
	}
	
	/**
	 * Mutes the rendering of video frames. All frames rendered after this method is called will be muted.
	 */
	public boolean mute()
	{
		// Returns false with no event when already muted. The event is raised after the lock is
		// released.
		synchronized (__mutedLock)
		{
			if (__isMuted)
			{
				return false;
			}
			else
			{
				__isMuted = true;
			}
		}
		
		SingleAction<VideoRenderMutedArgs> onMuted = _onMuted;
		if (onMuted != null)
		{
			VideoRenderMutedArgs args = new VideoRenderMutedArgs();
			args.setRenderProvider(this);
			
			onMuted.invoke(args);
		}
		
		return true;
	}
	
	/**
	 * Unmutes the rendering of video frames. All frames rendered after this method is called will not be muted.
	 */
	public boolean unmute()
	{
		synchronized (__mutedLock)
		{
			if (__isMuted)
			{
				__isMuted = false;
			}
			else
			{
				return false;
			}
		}
		
		SingleAction<VideoRenderUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null)
		{
			VideoRenderUnmutedArgs args = new VideoRenderUnmutedArgs();
			args.setRenderProvider(this);
			
			onUnmuted.invoke(args);
		}
		
		return true;
	}
	
	boolean destroyInternal()
			throws Exception
	{
		// Only the first call destroys. Unlike the capture provider, no event is raised here.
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
			
			return true;
		}
	}
	
	/**
	 * Destroys the video render provider.
	 */
	public abstract void destroy() throws Exception;
}
