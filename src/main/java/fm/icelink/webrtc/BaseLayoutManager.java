/*
 * Computes rectangles for one local video view and any number of remote video views inside a
 * layout area, and tracks which view objects belong to which peer. getLayout picks a strategy from
 * the preset's mode (full fill, float local, float remote, block or inline grid); most strategies
 * build their grids with calculateTable and calculateInlineFrames, then every frame is mirrored
 * for the layout origin and the OnLayout callback is fired. The public add, remove, set and unset
 * methods validate arguments on the calling thread, then pass the change to the subclass's
 * runOnUIThread. The UI-side methods update a per-peer table under a lock, call addToContainer or
 * removeFromContainer, and call doLayout, which runs applyLayout and then fires OnLayoutComplete.
 * Batch variants set a flag so that doLayout runs once per batch instead of once per item.
 */
package fm.icelink.webrtc;

/**
 * Subclasses supply addToContainer, removeFromContainer, applyLayout and runOnUIThread. Because
 * the class extends LayoutPreset, the mode, alignment, direction, sizes and margins used by the
 * frame calculations are all read through the super getters.
 */
public abstract class BaseLayoutManager extends LayoutPreset
{
    public BaseLayoutManager()
    {
        // Passing null makes the main constructor fall back to the Facetime preset.
        this(null);
    }

    /**
     * Null falls back to LayoutPreset.getFacetime(). copyToPreset(this) applies the preset's
     * settings to this manager, and later frame math reads them through super. The origin starts
     * at TopLeft, so transformFrame leaves frames unmoved until a subclass calls setLayoutOrigin.
     */
    public BaseLayoutManager(LayoutPreset preset)
    {
        _remoteVideoControlsLock = new Object();
        _inBatch = false;
        if (preset == null)
        {
            preset = LayoutPreset.getFacetime();
        }
        preset.copyToPreset(this);
        setLayoutOrigin(LayoutOrigin.TopLeft);
    }

    private fm.SingleAction<fm.icelink.UnhandledExceptionArgs> _onUnhandledException;
    /**
     * Handlers are combined through fm.Delegate, so several subscribers can be attached. The same
     * value is returned so the caller can keep it and later pass it to removeOnUnhandledException.
     */
    public fm.SingleAction<fm.icelink.UnhandledExceptionArgs> addOnUnhandledException(fm.SingleAction<fm.icelink.UnhandledExceptionArgs> value)
    {
        _onUnhandledException = fm.Delegate.<fm.icelink.UnhandledExceptionArgs>combine(_onUnhandledException, value);
        return value;
    }

    /**
     * Holds a single OnLayout callback. The setter replaces it rather than combining, and
     * getLayout invokes it after the frames have been mirrored for the origin.
     */
    private fm.SingleAction<fm.icelink.webrtc.LayoutArgs> _onLayout;
    public fm.SingleAction<fm.icelink.webrtc.LayoutArgs> getOnLayout()
    {
        return _onLayout;
    }

    public void setOnLayout(fm.SingleAction<fm.icelink.webrtc.LayoutArgs> value)
    {
        _onLayout = value;
    }

    /**
     * Holds a single callback that doLayout invokes after applyLayout has run.
     */
    private fm.SingleAction<fm.icelink.webrtc.LayoutCompleteArgs> _onLayoutComplete;
    public fm.SingleAction<fm.icelink.webrtc.LayoutCompleteArgs> getOnLayoutComplete()
    {
        return _onLayoutComplete;
    }

    public void setOnLayoutComplete(fm.SingleAction<fm.icelink.webrtc.LayoutCompleteArgs> value)
    {
        _onLayoutComplete = value;
    }

    /**
     * Written only by setLocalVideoControlUI and unsetLocalVideoControlUI, which run inside the
     * delegates passed to runOnUIThread. The public setLocalVideoControl and
     * unsetLocalVideoControl methods read it on the calling thread to decide whether to schedule
     * anything.
     */
    private Object _localVideoControl;
    public Object getLocalVideoControl()
    {
        return _localVideoControl;
    }

    /**
     * Corner that frame coordinates are measured from; transformFrame uses it to mirror frames
     * that were computed with a top-left origin.
     */
    private LayoutOrigin _layoutOrigin;

    protected void setLayoutOrigin(LayoutOrigin value)
    {
        _layoutOrigin = value;
    }

    public LayoutOrigin getLayoutOrigin()
    {
        return _layoutOrigin;
    }

    /**
     * Maps each peer id to that peer's controls, newest at index 0 and oldest last.
     * removeRemoteVideoControlUI deletes the key once a peer's array would be empty, so getPeerIds
     * lists only peers that still have controls.
     */
    private java.util.HashMap<String, Object[]> _remoteVideoControlsTable = new java.util.HashMap<String, Object[]>();
    /**
     * Guards _remoteVideoControlsTable and _inBatch. Java monitors are reentrant, so the nested
     * acquisitions in the batch and lookup paths do not block.
     */
    private Object _remoteVideoControlsLock = new Object();

    /**
     * Set to true only while a batch add or remove runs, so that each single-item UI method skips
     * its own doLayout and the batch lays out once at the end.
     */
    private boolean _inBatch = false;

    /**
     * Every layout calculation assumes a top-left origin; this mirrors one frame in place for the
     * other three corners. For example, with layoutWidth 640, x 10 and width 160, TopRight gives x
     * = 640 - 10 - 160 = 470, so the frame's right edge sits 10 from the right side. BottomLeft
     * mirrors only y, and BottomRight mirrors both.
     */
    private static void transformFrame(LayoutFrame frame, LayoutOrigin origin, int layoutWidth, int layoutHeight)
    {
        boolean flipX = false;
        boolean flipY = false;
        LayoutOrigin originValue = origin;
        if (originValue == LayoutOrigin.TopRight)
        {
            flipX = true;
        }
        else if (originValue == LayoutOrigin.BottomRight)
        {
            flipX = true;
            flipY = true;
        }
        else if (originValue == LayoutOrigin.BottomLeft)
        {
            flipY = true;
        }

        if (flipX)
        {
            frame.setX(layoutWidth - frame.getX() - frame.getWidth());
        }
        if (flipY)
        {
            frame.setY(layoutHeight - frame.getY() - frame.getHeight());
        }
    }

    /**
     * Negative sizes are clamped to zero before any math. With no remotes the local frame fills
     * the area. Otherwise the preset mode picks the strategy, and any mode other than FloatLocal,
     * FloatRemote or Block falls through to the inline grid. The float and block helpers can write
     * default percentages back into the preset as a side effect.
     */
    public Layout getLayout(int layoutWidth, int layoutHeight, int remoteCount) throws Exception
    {
        if (layoutWidth < 0)
        {
            layoutWidth = 0;
        }
        if (layoutHeight < 0)
        {
            layoutHeight = 0;
        }

        // This initial value is replaced in every branch below.
        Layout singleLayout = new Layout();
        if (remoteCount == 0)
        {
            singleLayout = getSingleLayout(layoutWidth, layoutHeight);
        }
        else
        {
            LayoutMode layoutMode = super.getMode();
            if (layoutMode == LayoutMode.FloatLocal)
            {
                singleLayout = getFloatLocalLayout(layoutWidth, layoutHeight, remoteCount);
            }
            else if (layoutMode == LayoutMode.FloatRemote)
            {
                singleLayout = getFloatRemoteLayout(layoutWidth, layoutHeight, remoteCount);
            }
            else if (layoutMode == LayoutMode.Block)
            {
                singleLayout = getBlockLayout(layoutWidth, layoutHeight, remoteCount);
            }
            else
            {
                singleLayout = getInlineLayout(layoutWidth, layoutHeight, remoteCount);
            }
        }

        // Mirroring is applied after the strategy has run, so every strategy works only in
        // top-left coordinates.
        transformFrame(singleLayout.getLocalFrame(), getLayoutOrigin(), layoutWidth, layoutHeight);
        for (LayoutFrame frame : singleLayout.getRemoteFrames())
        {
            transformFrame(frame, getLayoutOrigin(), layoutWidth, layoutHeight);
        }

        // The callback is read once into a local, so a concurrent setOnLayout does not change
        // which handler is invoked here.
        fm.SingleAction<LayoutArgs> onLayout = getOnLayout();
        if (onLayout != null)
        {
            try
            {
                LayoutArgs args = new LayoutArgs();
                args.setLayout(singleLayout);
                args.setLayoutWidth(layoutWidth);
                args.setLayoutHeight(layoutHeight);
                args.setRemoteCount(remoteCount);
                args.setLayoutManager(this);

                // The handler receives the same Layout instance that is returned below.
                onLayout.invoke(args);
            }
            catch (Exception exception)
            {
                // If a subscriber marks the exception handled, it stops here. Otherwise it is
                // rethrown asynchronously, and the layout is still returned.
                if (!raiseUnhandledException(exception))
                {
                    fm.AsyncException.asyncThrow(exception, "BaseLayoutManager -> OnLayout");
                }
            }
        }

        return singleLayout;
    }

    /**
     * Returns a snapshot taken under the lock, so callers can iterate it while the table changes.
     * The order follows the HashMap's iteration order, not the order in which peers were added.
     */
    public String[] getPeerIds()
    {
        java.util.ArrayList<String> result = new java.util.ArrayList<String>();
        synchronized (_remoteVideoControlsLock)
        {
            for (String peerId : fm.HashMapExtensions.getKeys(_remoteVideoControlsTable))
            {
                result.add(peerId);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Index 0 holds the newest control because addRemoteVideoControlUI puts each new control in
     * front of the existing ones. Returns null for an unknown peer.
     */
    private Object getNewestRemoteVideoControl(String peerId) throws Exception
    {
        Object[] remoteVideoControls = getRemoteVideoControlsInternal(peerId);
        if (remoteVideoControls == null)
        {
            return null;
        }
        return remoteVideoControls[0];
    }

    /**
     * The last element is the oldest control. removeRemoteVideoControl uses this, so single
     * removals take a peer's controls away in the order they were added.
     */
    private Object getOldestRemoteVideoControl(String peerId) throws Exception
    {
        Object[] remoteVideoControls = getRemoteVideoControlsInternal(peerId);
        if (remoteVideoControls == null)
        {
            return null;
        }
        return remoteVideoControls[fm.ArrayExtensions.getLength(remoteVideoControls) - 1];
    }

    /**
     * A null id throws, while an unknown id returns null. When a peer has several controls, only
     * the newest is returned.
     */
    public Object getRemoteVideoControl(String peerId) throws Exception
    {
        if (peerId == null)
        {
            throw new Exception("Could not get remote video control. The peer ID cannot be null.");
        }
        return getNewestRemoteVideoControl(peerId);
    }

    /**
     * Reads the peer ids first, then looks them up in a separate call that takes the lock again.
     */
    public Object[] getRemoteVideoControls() throws Exception
    {
        return getRemoteVideoControls(getPeerIds());
    }

    /**
     * The result has one entry per id, in the same order as peerIds. Ids with no entry yield null,
     * and a null id inside the array throws from getRemoteVideoControl.
     */
    public Object[] getRemoteVideoControls(String[] peerIds) throws Exception
    {
        if (peerIds == null)
        {
            throw new Exception("Could not get remote video controls. The peer IDs cannot be null.");
        }
        java.util.ArrayList<Object> result = new java.util.ArrayList<Object>();
        synchronized (_remoteVideoControlsLock)
        {
            for (String peerId : peerIds)
            {
                result.add(getRemoteVideoControl(peerId));
            }
        }
        return result.toArray(new Object[0]);
    }

    /**
     * tryGetValue reports the result through a holder. The found flag, rather than the holder's
     * content, decides whether null is returned.
     */
    private Object[] getRemoteVideoControlsInternal(String peerId) throws Exception
    {
        if (peerId == null)
        {
            throw new Exception("The peer ID cannot be null.");
        }
        Object[] remoteVideoControls = null;
        boolean found = false;
        synchronized (_remoteVideoControlsLock)
        {
            fm.Holder<Object[]> remoteVideoControlsHolder = new fm.Holder<Object[]>(remoteVideoControls);
            found = fm.HashMapExtensions.tryGetValue(_remoteVideoControlsTable, peerId, remoteVideoControlsHolder);
            remoteVideoControls = remoteVideoControlsHolder.getValue();
            if (!found)
            {
                remoteVideoControls = null;
            }
        }
        return remoteVideoControls;
    }

    /**
     * Removes all remote controls, then the local one. Both steps only schedule work through
     * runOnUIThread, and the unset step logs a warning and returns false if no local control is
     * set.
     */
    public void reset() throws Exception
    {
        removeRemoteVideoControls();
        unsetLocalVideoControl();
    }

    /**
     * Returns false, with a warning, only for a null peer id or control. Otherwise it returns true
     * even when scheduling fails; that failure is only logged. The table change, the container add
     * and the layout all happen later, in addRemoteVideoControlUI.
     */
    public boolean addRemoteVideoControl(String peerId, Object remoteVideoControl) throws Exception
    {
        if (peerId == null)
        {
            fm.Log.warn("Could not add remote video control. The peer ID cannot be null.");
            return false;
        }

        if (remoteVideoControl == null)
        {
            fm.Log.warn("Could not add remote video control. The remote video control cannot be null.");
            return false;
        }

        try
        {
            // The arguments travel as Object and are cast back inside the delegate. An exception
            // raised inside the delegate is caught there, so only a failure thrown by
            // runOnUIThread itself reaches the catch below.
            runOnUIThread(new fm.DoubleAction<Object, Object>() { public void invoke(Object peerIdUNBOXED, Object remoteVideoControlUNBOXED) { try { addRemoteVideoControlUI((String)peerIdUNBOXED, remoteVideoControlUNBOXED); } catch (Exception ex) { } } }, peerId, remoteVideoControl);
        }
        catch (Exception exception)
        {
            fm.Log.error("Could not add remote video control.", exception);
        }

        return true;
    }

    /**
     * Each peer id is paired with the control at the same index, so both arrays must have the same
     * length. On a mismatch nothing is scheduled and false is returned.
     */
    public boolean addRemoteVideoControls(String[] peerIds, Object[] remoteVideoControls) throws Exception
    {
        if (peerIds == null)
        {
            fm.Log.warn("Could not add remote video controls. The peer IDs cannot be null.");
            return false;
        }

        if (remoteVideoControls == null)
        {
            fm.Log.warn("Could not add remote video controls. The remote video controls cannot be null.");
            return false;
        }

        // The UI loop indexes both arrays with the same i, so this length check keeps that loop in
        // bounds.
        if (fm.ArrayExtensions.getLength(peerIds) != fm.ArrayExtensions.getLength(remoteVideoControls))
        {
            fm.Log.warn("Could not add remote video controls. The number of peer IDs and remote video controls must match.");
            return false;
        }

        try
        {
            runOnUIThread(new fm.DoubleAction<Object, Object>() { public void invoke(Object peerIdsUNBOXED, Object remoteVideoControlsUNBOXED) { try { addRemoteVideoControlsUI((String[])peerIdsUNBOXED, (Object[])remoteVideoControlsUNBOXED); } catch (Exception ex) { } } }, peerIds, remoteVideoControls);
        }
        catch (Exception exception)
        {
            fm.Log.error("Could not add remote video controls.", exception);
        }

        return true;
    }

    /**
     * Runs inside the UI delegate. It holds the lock for the whole batch, so other threads see
     * either none or all of the batch's table changes.
     */
    private void addRemoteVideoControlsUI(String[] peerIds, Object[] remoteVideoControls) throws Exception
    {
        synchronized (_remoteVideoControlsLock)
        {
            // Suppresses the doLayout call in each addRemoteVideoControlUI so the batch triggers a
            // single layout.
            _inBatch = true;
            try
            {
                for (int i = 0; i < fm.ArrayExtensions.getLength(peerIds); i++)
                {
                    addRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
                }
            }
            finally
            {
                // Clearing the flag in finally keeps a failed item from leaving later single adds
                // with their layouts switched off.
                _inBatch = false;
            }
            // Runs once, after the flag is cleared, so applyLayout sees every control added in the
            // batch.
            doLayout();
        }
    }

    /**
     * Builds a new array with the new control first and the existing ones after it. For example,
     * existing [B, A] plus C becomes [C, B, A]. The same control object added twice is not
     * detected and is stored twice.
     */
    private void addRemoteVideoControlUI(String peerId, Object remoteVideoControl) throws Exception
    {
        synchronized (_remoteVideoControlsLock)
        {
            // the newest control goes first, followed by any existing ones.
            java.util.ArrayList<Object> remoteVideoControls = new java.util.ArrayList<Object>();
            remoteVideoControls.add(remoteVideoControl);
            Object[] remoteVideoControlsOld = getRemoteVideoControlsInternal(peerId);
            if (remoteVideoControlsOld != null)
            {
                fm.ArrayListExtensions.addRange(remoteVideoControls, remoteVideoControlsOld);
            }
            // The control is added to the container on every add, even when the peer already has
            // controls, so a peer can show several views.
            addToContainer(remoteVideoControl);

            // The table stores a fresh array rather than the ArrayList, so readers of the array
            // never see the list being changed.
            fm.HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, remoteVideoControls.toArray(new Object[0]));

            // Lays out immediately unless a batch is running; the batch method calls doLayout
            // itself.
            if (!_inBatch)
            {
                doLayout();
            }
        }
    }

    /**
     * Called from the UI-side methods for both local and remote controls, before the layout is
     * refreshed.
     */
    public abstract void addToContainer(Object videoControl);

    /**
     * Called by doLayout each time a control is added, removed, set or unset.
     */
    public abstract void applyLayout();

    /**
     * Returns the local block frame. frameMarginX and frameMarginY are output parameters that
     * getBlockLayout uses to reserve space. An absolute size or margin greater than zero wins over
     * its percentage. For example, an 800x600 area with default 25% sizes gives a 200x150 block,
     * and Center alignment places it at x = floor(600/2) = 300, y = floor(450/2) = 225.
     */
    private LayoutFrame calculateBlockFrame(int layoutWidth, int layoutHeight, fm.IntegerHolder frameMarginX, fm.IntegerHolder frameMarginY)
    {
        // set block width defaults if needed.
        if (super.getBlockWidth() == 0 && super.getBlockWidthPercent() == 0)
        {
            // The default is written back into the preset, so it persists for later layouts and
            // for getBlockWidthPercent callers.
            super.setBlockWidthPercent(.25);
        }
        if (super.getBlockHeight() == 0 && super.getBlockHeightPercent() == 0)
        {
            super.setBlockHeightPercent(.25);
        }

        // calculate frame size from block size and margin.
        int frameWidth = super.getBlockWidth() > 0 ? super.getBlockWidth() : (int)(layoutWidth * super.getBlockWidthPercent());
        int frameHeight = super.getBlockHeight() > 0 ? super.getBlockHeight() : (int)(layoutHeight * super.getBlockHeightPercent());
        // Margins do not move the block itself; they only enlarge the area that getBlockLayout
        // removes from the remote grid.
        frameMarginX.setValue(super.getBlockMarginX() > 0 ? super.getBlockMarginX() : (int)(layoutWidth * super.getBlockMarginXPercent()));
        frameMarginY.setValue(super.getBlockMarginY() > 0 ? super.getBlockMarginY() : (int)(layoutHeight * super.getBlockMarginYPercent()));

        // calculate x coordinate based on alignment.
        int frameX = 0;
        // The horizontal part of the alignment: Top, Center and Bottom centre the block, any Right
        // variant pushes it to the right edge, and everything else leaves x at 0.
        LayoutAlignment horizontalAlignment = super.getAlignment();
        if (horizontalAlignment == LayoutAlignment.Top || horizontalAlignment == LayoutAlignment.Center || horizontalAlignment == LayoutAlignment.Bottom)
        {
            // Goes negative when the block is wider than the layout. divideByTwo floors, so -5
            // becomes -3.
            frameX = divideByTwo(layoutWidth - frameWidth);
        }
        else if (horizontalAlignment == LayoutAlignment.TopRight || horizontalAlignment == LayoutAlignment.Right || horizontalAlignment == LayoutAlignment.BottomRight)
        {
            frameX = layoutWidth - frameWidth;
        }

        // calculate y coordinate based on alignment.
        int frameY = 0;
        // The vertical part of the alignment: Left, Center and Right centre the block vertically,
        // any Bottom variant pushes it down, and Top variants keep y at 0.
        LayoutAlignment verticalAlignment = super.getAlignment();
        if (verticalAlignment == LayoutAlignment.Left || verticalAlignment == LayoutAlignment.Center || verticalAlignment == LayoutAlignment.Right)
        {
            frameY = divideByTwo(layoutHeight - frameHeight);
        }
        else if (verticalAlignment == LayoutAlignment.BottomLeft || verticalAlignment == LayoutAlignment.Bottom || verticalAlignment == LayoutAlignment.BottomRight)
        {
            frameY = layoutHeight - frameHeight;
        }

        // return the calculated frame.
        return new LayoutFrame(frameX, frameY, frameWidth, frameHeight);
    }

    /**
     * Used for the local frame in FloatRemote mode, where the remote strip floats over it.
     */
    private LayoutFrame calculateFillFrame(int layoutWidth, int layoutHeight)
    {
        return new LayoutFrame(0, 0, layoutWidth, layoutHeight);
    }

    /**
     * The local float uses the same size, margin and alignment rules as a one-item remote strip,
     * so both float modes share one placement rule.
     */
    private LayoutFrame calculateFloatFrame(int layoutWidth, int layoutHeight)
    {
        return calculateFloatFrames(layoutWidth, layoutHeight, 1)[0];
    }

    /**
     * Builds a strip of remoteCount equal cells and places it by alignment. One float's size comes
     * from the absolute value or the percentage, and the strip grows in the layout direction but
     * never past the layout. For example, Horizontal, 800x600, 25% defaults, 3 remotes: each float
     * is 200x150, so the strip is min(800, 600) = 600 wide and 150 high, split into three 200x150
     * cells.
     */
    private LayoutFrame[] calculateFloatFrames(int layoutWidth, int layoutHeight, int remoteCount)
    {
        // set float width defaults if needed.
        if (super.getFloatWidth() == 0 && super.getFloatWidthPercent() == 0)
        {
            // As with the block defaults, these 25% values are stored in the preset and remain
            // after this call.
            super.setFloatWidthPercent(.25);
        }
        if (super.getFloatHeight() == 0 && super.getFloatHeightPercent() == 0)
        {
            super.setFloatHeightPercent(.25);
        }

        // calculate float size from float size and float margin size.
        int floatWidth = super.getFloatWidth() > 0 ? super.getFloatWidth() : (int)(layoutWidth * super.getFloatWidthPercent());
        int floatHeight = super.getFloatHeight() > 0 ? super.getFloatHeight() : (int)(layoutHeight * super.getFloatHeightPercent());
        int floatMarginX = super.getFloatMarginX() > 0 ? super.getFloatMarginX() : (int)(layoutWidth * super.getFloatMarginXPercent());
        int floatMarginY = super.getFloatMarginY() > 0 ? super.getFloatMarginY() : (int)(layoutHeight * super.getFloatMarginYPercent());

        // get maximum size of floating frames.
        if (super.getDirection() == LayoutDirection.Horizontal)
        {
            // Once the strip is capped, the cells shrink instead of running off the layout. For
            // example, 5 floats of 200 in an 800-wide area give an 800-wide strip.
            floatWidth = fm.MathAssistant.min(layoutWidth, floatWidth * remoteCount);
        }
        else
        {
            floatHeight = fm.MathAssistant.min(layoutHeight, floatHeight * remoteCount);
        }

        // get the inline frames and arrange within the boundary.
        LayoutFrame[] frames = calculateInlineFrames(floatWidth, floatHeight, remoteCount, 0, 0);

        // adjust y coordinates based on vertical alignment.
        LayoutAlignment verticalAlignment = super.getAlignment();
        // Top alignments offset by the margin. Vertical centring ignores the margin. Bottom
        // alignments keep the margin below the strip: with height 600, strip 150 and margin 10,
        // the offset is 600 - 150 - 10 = 440.
        if (verticalAlignment == LayoutAlignment.TopLeft || verticalAlignment == LayoutAlignment.Top || verticalAlignment == LayoutAlignment.TopRight)
        {
            for (LayoutFrame frame : frames)
            {
                frame.setY(frame.getY() + floatMarginY);
            }
        }
        else if (verticalAlignment == LayoutAlignment.Left || verticalAlignment == LayoutAlignment.Center || verticalAlignment == LayoutAlignment.Right)
        {
            for (LayoutFrame frame : frames)
            {
                frame.setY(frame.getY() + divideByTwo(layoutHeight - floatHeight));
            }
        }
        else if (verticalAlignment == LayoutAlignment.BottomLeft || verticalAlignment == LayoutAlignment.Bottom || verticalAlignment == LayoutAlignment.BottomRight)
        {
            for (LayoutFrame frame : frames)
            {
                frame.setY(frame.getY() + (layoutHeight - floatHeight - floatMarginY));
            }
        }

        // adjust x coordinates based on horizontal alignment.
        LayoutAlignment horizontalAlignment = super.getAlignment();
        // The horizontal offset mirrors the vertical one: the margin on the left for Left
        // variants, centred without margin, and width - strip - margin for Right variants.
        if (horizontalAlignment == LayoutAlignment.TopLeft || horizontalAlignment == LayoutAlignment.Left || horizontalAlignment == LayoutAlignment.BottomLeft)
        {
            for (LayoutFrame frame : frames)
            {
                frame.setX(frame.getX() + floatMarginX);
            }
        }
        else if (horizontalAlignment == LayoutAlignment.Top || horizontalAlignment == LayoutAlignment.Center || horizontalAlignment == LayoutAlignment.Bottom)
        {
            for (LayoutFrame frame : frames)
            {
                frame.setX(frame.getX() + divideByTwo(layoutWidth - floatWidth));
            }
        }
        else if (horizontalAlignment == LayoutAlignment.TopRight || horizontalAlignment == LayoutAlignment.Right || horizontalAlignment == LayoutAlignment.BottomRight)
        {
            for (LayoutFrame frame : frames)
            {
                frame.setX(frame.getX() + (layoutWidth - floatWidth - floatMarginX));
            }
        }

        return frames;
    }

    /**
     * Turns a grid cell into a visible frame by moving it back by half the inline margin and
     * shrinking it by the full margin. For example, margin 10, 2 columns over width 400: cells are
     * 205 wide starting at 5 and 210, giving frames [0..195] and [205..400], which are flush with
     * both edges and separated by a gap of 10.
     */
    private LayoutFrame calculateInlineFrame(int frameX, int frameY, int frameWidth, int frameHeight)
    {
        // An odd margin floors, so margin 5 moves by 2 but shrinks by 5.
        int halfInlineMargin = divideByTwo(super.getInlineMargin());
        frameX = frameX - halfInlineMargin;
        frameY = frameY - halfInlineMargin;
        frameWidth = frameWidth - super.getInlineMargin();
        frameHeight = frameHeight - super.getInlineMargin();

        return new LayoutFrame(frameX, frameY, frameWidth, frameHeight);
    }

    /**
     * Fills a grid over the area starting at (layoutX, layoutY), row by row for Horizontal and
     * column by column for Vertical. When the last row or column has fewer frames, the method
     * calls itself on the remaining strip so those frames stretch to fill it. The frames come back
     * in fill order, which getInlineLayout's index lookups and the remote frame order depend on.
     */
    private LayoutFrame[] calculateInlineFrames(int layoutWidth, int layoutHeight, int remoteCount, int layoutX, int layoutY)
    {
        // get the layout frames.
        java.util.ArrayList<LayoutFrame> frames = new java.util.ArrayList<LayoutFrame>();

        // get a table which will help us to lay out the frames.
        LayoutTable table = calculateTable(layoutWidth + super.getInlineMargin(), layoutHeight + super.getInlineMargin(), remoteCount);
        int columnCount = table.getColumnCount();
        int rowCount = table.getRowCount();
        int cellWidth = table.getCellWidth();
        int cellHeight = table.getCellHeight();
        int frameX;
        int frameY;
        int frameWidth;
        int frameHeight;
        int halfInlineMargin = divideByTwo(super.getInlineMargin());

        // if the layout direction is horizontal, get the rows first.
        int rowOverflow;
        if (super.getDirection() == LayoutDirection.Horizontal)
        {
            int rowCounter = 0;

            frameY = layoutY + halfInlineMargin;

            // The pixels left over after flooring the cell height, which is always fewer than
            // rowCount. For example, height 401, margin 0, 2 rows: the cell is 200 and the
            // overflow is 1.
            rowOverflow = layoutHeight - (rowCount * cellHeight) + super.getInlineMargin();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
            {
                // The first rowOverflow rows each get one extra pixel, so the rows exactly cover
                // the height (201 + 200 = 401 in the example above).
                int frameHeightAdjust = rowIndex < rowOverflow ? 1 : 0;
                int frameCount = columnCount;

                frameX = layoutX + halfInlineMargin;

                if (rowIndex == rowCount - 1)
                {
                    // last row needs special handling.
                    frameCount = remoteCount - rowCounter;

                    // With a single row, the normal column loop below lays out every frame; the
                    // split only applies to a partial final row.
                    if (rowCount > 1)
                    {
                        // frames handled as columns, this re-adjusts
                        // bounds for use in the new direction.
                        layoutX = frameX - halfInlineMargin;
                        // The remaining height runs from the top of the last row to the bottom of
                        // the area. For example, 3 frames in 400x400 form a 2x2 table; after the
                        // first row, the recursion gets 400x200 at y 200 and makes one 400x200
                        // frame.
                        layoutHeight = layoutHeight + layoutY - (frameY - halfInlineMargin);
                        layoutY = frameY - halfInlineMargin;

                        // split off the final row frames.
                        LayoutFrame[] rectangles = calculateInlineFrames(layoutWidth, layoutHeight, frameCount, layoutX, layoutY);

                        // merge the final frames with the overall result.
                        fm.ArrayListExtensions.addRange(frames, rectangles);
                        // The recursive call has produced every remaining frame, so the outer loop
                        // must not lay out this row again.
                        break;
                    }
                }

                // Uses frameCount rather than columnCount, so a final single row spreads its
                // leftover pixels over the frames it actually contains.
                int columnOverflow = layoutWidth - (frameCount * cellWidth) + super.getInlineMargin();
                for (int columnIndex = 0; columnIndex < frameCount; columnIndex++)
                {
                    int frameWidthAdjust = columnIndex < columnOverflow ? 1 : 0;

                    // determine the frame size and get its frame
                    frameWidth = cellWidth + frameWidthAdjust;
                    frameHeight = cellHeight + frameHeightAdjust;
                    LayoutFrame layoutFrame = calculateInlineFrame(frameX, frameY, frameWidth, frameHeight);
                    frames.add(layoutFrame);

                    // increment frame x coord.
                    frameX += cellWidth + frameWidthAdjust;

                    rowCounter++;
                }

                // increment frame y coord.
                frameY += cellHeight + frameHeightAdjust;
            }
        }
        else
        {
            // if the direction is vertical, get the columns first.
            int columnCounter = 0;
            frameX = layoutX + halfInlineMargin;

            // In this branch rowOverflow holds the leftover width after flooring the column width,
            // and the first that many columns get one extra pixel.
            rowOverflow = layoutWidth - (columnCount * cellWidth) + super.getInlineMargin();
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++)
            {
                int frameWidthAdjust = columnIndex < rowOverflow ? 1 : 0;
                int frameCount = rowCount;

                frameY = layoutY + halfInlineMargin;

                if (columnIndex == columnCount - 1)
                {
                    // last column needs special handling.
                    frameCount = remoteCount - columnCounter;

                    // Mirrors the horizontal split: a partial last column becomes its own grid
                    // over the strip from that column's left edge to the area's right edge.
                    if (columnCount > 1)
                    {
                        // frames handled as rows, this re-adjusts
                        // bounds for use in the new direction.
                        layoutWidth = layoutWidth + layoutX - (frameX - halfInlineMargin);
                        layoutX = frameX - halfInlineMargin;
                        layoutY = frameY - halfInlineMargin;

                        // split off the final column frames.
                        LayoutFrame[] rectangles = calculateInlineFrames(layoutWidth, layoutHeight, frameCount, layoutX, layoutY);

                        // merge the final frames with the overall result.
                        fm.ArrayListExtensions.addRange(frames, rectangles);
                        break;
                    }
                }

                // In this branch columnOverflow holds the leftover height within the column, given
                // out one pixel per frame from the top.
                int columnOverflow = layoutHeight - (frameCount * cellHeight) + super.getInlineMargin();
                for (int rowIndex = 0; rowIndex < frameCount; rowIndex++)
                {
                    int frameHeightAdjust = rowIndex < columnOverflow ? 1 : 0;

                    // get bounds and add frame to list.
                    frameWidth = cellWidth + frameWidthAdjust;
                    frameHeight = cellHeight + frameHeightAdjust;
                    LayoutFrame frame2 = calculateInlineFrame(frameX, frameY, frameWidth, frameHeight);
                    frames.add(frame2);

                    // increment the y coord.
                    frameY += cellHeight + frameHeightAdjust;

                    columnCounter++;
                }

                // increment the x coord.
                frameX += cellWidth + frameWidthAdjust;
            }
        }

        // return the layout frames.
        return frames.toArray(new LayoutFrame[0]);
    }

    /**
     * Chooses the column and row counts whose cells have the largest smaller side. It tries every
     * column count from remoteCount down to 1, using doubles so nothing is truncated until the
     * end. For example, 4 remotes in 800x600 score 4x1 → 200, 3x2 → 266.7, 2x2 → 300 and 1x4 →
     * 150, so the result is 2x2 with 400x300 cells. With remoteCount 0 the loop never runs and one
     * cell covers the whole area.
     */
    private static LayoutTable calculateTable(int layoutWidth, int layoutHeight, int remoteCount)
    {
        double bestSize = 0;
        double bestColumnCount = 1;
        double bestRowCount = 1;

        // start with as many columns as we have participants
        // and work back until a fit is found. any fit will be the
        // largest cell size as the boundary expands wide we are
        // shrinking the height of the cells and visa versa.
        // when we find the largest cell size, we choose that
        // layout.
        for (double columnCount = remoteCount; columnCount >= 1; columnCount--)
        {
            // The number of rows needed to hold every remote at this column count; the last row
            // may be partly empty.
            double rowCount = fm.MathAssistant.ceil(remoteCount / columnCount);
            double cellWidth = layoutWidth / columnCount;
            double cellHeight = layoutHeight / rowCount;

            double prospectiveBestSize = cellWidth < cellHeight ? cellWidth : cellHeight;
            // Because of >=, a tie goes to the later candidate, which has fewer columns.
            if (prospectiveBestSize >= bestSize)
            {
                bestSize = prospectiveBestSize;
                bestColumnCount = columnCount;
                bestRowCount = rowCount;
            }
        }

        // Flooring can leave up to one pixel per row or column unassigned; calculateInlineFrames
        // hands those back out as +1 adjustments.
        int cellWidth = (int)fm.MathAssistant.floor((layoutWidth / bestColumnCount));
        int cellHeight = (int)fm.MathAssistant.floor((layoutHeight / bestRowCount));

        return new LayoutTable((int)bestColumnCount, (int)bestRowCount, cellWidth, cellHeight);
    }

    /**
     * Floors instead of truncating, so negative odd values round down: -5 gives -3 rather than -2.
     * Several centring offsets can be negative when a frame is larger than its area.
     */
    private static int divideByTwo(int value)
    {
        return (int)fm.MathAssistant.floor(((double)value / 2));
    }

    /**
     * Runs synchronously on the caller's thread. The UI-side methods call it after each change (or
     * once per batch), and subclasses can call it directly.
     */
    public void doLayout()
    {
        applyLayout();

        fm.SingleAction<LayoutCompleteArgs> onLayoutComplete = getOnLayoutComplete();
        if (onLayoutComplete != null)
        {
            LayoutCompleteArgs args = new LayoutCompleteArgs();
            args.setLayoutManager(this);

            onLayoutComplete.invoke(args);
        }
    }

    /**
     * The local frame is the block, and the remotes are laid out in the space the block and its
     * margins leave free. Center splits the remotes into two groups on either side of the block.
     * The other alignments remove one band of block size plus one margin from the remote area.
     */
    private Layout getBlockLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        // get the block frame.
        int frameMarginX = 0;
        int frameMarginY = 0;
        // The holders act as output parameters that receive the margins calculateBlockFrame
        // resolves.
        fm.IntegerHolder frameMarginXHolder = new fm.IntegerHolder(frameMarginX);
        fm.IntegerHolder frameMarginYHolder = new fm.IntegerHolder(frameMarginY);
        LayoutFrame blockFrame = calculateBlockFrame(layoutWidth, layoutHeight, frameMarginXHolder, frameMarginYHolder);
        frameMarginX = frameMarginXHolder.getValue();
        frameMarginY = frameMarginYHolder.getValue();
        LayoutFrame frame = blockFrame;

        // non-float layout, put remote frames within the bounds of the layout, being
        // careful to leave an appropriate amount of space on one side for block frame.
        // get the frames that are available within the boundary.
        java.util.ArrayList<LayoutFrame> inlineFrames = new java.util.ArrayList<LayoutFrame>();
        if (super.getAlignment() == LayoutAlignment.Center)
        {
            // arrange within the remaining spill frames.
            int remoteCount0 = divideByTwo(remoteCount);
            int remoteCount1 = remoteCount - remoteCount0;

            int x = 0;
            int y = 0;
            if (super.getDirection() == LayoutDirection.Vertical)
            {
                // center alignment block frame is left aligned and no equal
                // space is left over, so check for horizontal space.
                int frameWidth = frame.getWidth() + frameMarginX + frameMarginX;
                int bounds = layoutWidth - frameWidth;

                // divide by two to split the available space.
                layoutWidth = divideByTwo(bounds);
                x = layoutWidth + frameWidth;
            }
            else
            {
                // center alignment block frame is top aligned and no equal
                // space is left over, so check for vertical space.
                int height = frame.getHeight() + frameMarginY + frameMarginY;
                int bounds = layoutHeight - height;

                // divide by two to split the available space.
                layoutHeight = divideByTwo(bounds);
                y = layoutHeight + height;
            }

            // Skipped when that group is empty; getLayout only calls this with at least one
            // remote, so the second group is never empty.
            if (remoteCount0 > 0)
            {
                LayoutFrame[] rectangles = calculateInlineFrames(layoutWidth, layoutHeight, remoteCount0, 0, 0);
                fm.ArrayListExtensions.addRange(inlineFrames, rectangles);
            }
            if (remoteCount1 > 0)
            {
                LayoutFrame[] rectangles = calculateInlineFrames(layoutWidth, layoutHeight, remoteCount1, x, y);
                fm.ArrayListExtensions.addRange(inlineFrames, rectangles);
            }
        }
        else
        {
            // calculate the upper bounds where the block frame starts.
            int x = 0;
            int y = 0;

            // block width plus margin.
            int width = frame.getWidth() + frameMarginX;

            // block height plus margin.
            int height = frame.getHeight() + frameMarginY;

            // Top puts the block at the top, so the remote area starts below it. Bottom keeps y at
            // 0 and only shortens the area. Left and Right do the same with widths.
            if (super.getAlignment() == LayoutAlignment.Top)
            {
                // top alignment boundary for top aligned block frame.
                y = height;
                layoutHeight = layoutHeight - height;
            }
            else if (super.getAlignment() == LayoutAlignment.Bottom)
            {
                // bottom alignment boundary bottom aligned block frame.
                layoutHeight = layoutHeight - height;
            }
            else if (super.getAlignment() == LayoutAlignment.Left)
            {
                // left alignment frame boundary for left aligned block frame.
                x = width;
                layoutWidth = layoutWidth - width;
            }
            else if (super.getAlignment() == LayoutAlignment.Right)
            {
                // right alignment frame boundary for right aligned block frame.
                layoutWidth = layoutWidth - width;
            }
            else
            {
                // alignment can be two directions. when text direction is vertical
                // we must check if alignment is top-left or bottom-left. if text
                // direction is horizontal then we must check if alignment is top-left
                // or top-right.
                if (super.getDirection() == LayoutDirection.Vertical)
                {
                    if (super.getAlignment() == LayoutAlignment.TopLeft || super.getAlignment() == LayoutAlignment.BottomLeft)
                    {
                        // if top-left or bottom-left, left by default.
                        x = width;
                    }

                    // deduct width.
                    layoutWidth -= width;
                }
                else
                {
                    if (super.getAlignment() == LayoutAlignment.TopLeft || super.getAlignment() == LayoutAlignment.TopRight)
                    {
                        // if top-left or top-right, top by default.
                        y = height;
                    }

                    // deduct height.
                    layoutHeight -= height;
                }
            }

            // things will automatically be arranged in the direction
            // of the block frame.
            LayoutFrame[] rectangles = calculateInlineFrames(layoutWidth, layoutHeight, remoteCount, x, y);
            fm.ArrayListExtensions.addRange(inlineFrames, rectangles);
        }

        // Uses the same block frame that calculateBlockFrame returned as the local frame.
        Layout singleLayout = new Layout();
        singleLayout.setLocalFrame(frame);
        singleLayout.setRemoteFrames(inlineFrames.toArray(new LayoutFrame[0]));
        return singleLayout;
    }

    /**
     * Returns, in array order, the indexes of frames whose y equals the largest y. The first pass
     * counts matches so the second can fill an exactly sized array.
     */
    private int[] getBottomRowIndexes(LayoutFrame[] frames)
    {
        int y = getYMax(frames);
        int matchCount = 0;

        int i;

        // count matches.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getY() == y)
            {
                matchCount++;
            }
        }

        // allocate a new index array.
        int matchIndex = 0;
        int[] matches = new int[matchCount];

        // copy match indexes.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getY() == y)
            {
                matches[matchIndex++] = i;
            }
        }

        return matches;
    }

    /**
     * Returns the indexes of frames whose x equals getXMid, which is the existing column position
     * closest to the midpoint between the leftmost and rightmost columns.
     */
    private int[] getCenterColumnIndexes(LayoutFrame[] frames)
    {
        int x = getXMid(frames);
        int matchCount = 0;

        int i;

        // count matches.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getX() == x)
            {
                matchCount++;
            }
        }

        // allocate a new index array.
        int matchIndex = 0;
        int[] matches = new int[matchCount];

        // copy match indexes.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getX() == x)
            {
                matches[matchIndex++] = i;
            }
        }

        return matches;
    }

    /**
     * Returns the indexes of frames whose y equals getYMid, which is the existing row position
     * closest to the vertical midpoint.
     */
    private int[] getCenterRowIndexes(LayoutFrame[] frames)
    {
        int y = getYMid(frames);
        int matchCount = 0;

        int i;

        // count matches.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getY() == y)
            {
                matchCount++;
            }
        }

        // allocate a new index array.
        int matchIndex = 0;
        int[] matches = new int[matchCount];

        // copy match indexes.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getY() == y)
            {
                matches[matchIndex++] = i;
            }
        }

        return matches;
    }

    /**
     * The local frame floats over a full grid of all remotes. The two are computed separately, so
     * the float overlaps whichever remote frames lie beneath it.
     */
    private Layout getFloatLocalLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        Layout singleLayout = new Layout();
        singleLayout.setLocalFrame(calculateFloatFrame(layoutWidth, layoutHeight));
        singleLayout.setRemoteFrames(calculateInlineFrames(layoutWidth, layoutHeight, remoteCount, 0, 0));
        return singleLayout;
    }

    /**
     * The local view fills the whole area, and the remotes sit in a float strip placed by
     * alignment.
     */
    private Layout getFloatRemoteLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        Layout singleLayout = new Layout();
        singleLayout.setLocalFrame(calculateFillFrame(layoutWidth, layoutHeight));
        singleLayout.setRemoteFrames(calculateFloatFrames(layoutWidth, layoutHeight, remoteCount));
        return singleLayout;
    }

    /**
     * Lays out remoteCount + 1 grid cells, picks one cell for the local view according to
     * alignment, and gives the rest to the remotes in grid order. Middle picks use divideByTwo of
     * the candidate count: 3 candidates choose index 1, and 4 choose index 2, the right-hand one
     * of the middle pair. Any alignment not matched below keeps index 0.
     */
    private Layout getInlineLayout(int layoutWidth, int layoutHeight, int remoteCount)
    {
        // get all frames.
        LayoutFrame[] frames = calculateInlineFrames(layoutWidth, layoutHeight, remoteCount + 1, 0, 0);

        // set the index to the first frame.
        int index = 0;

        // our default set of frames put the local frame at the top-left.
        LayoutAlignment alignmentTopLeft = super.getAlignment();
        if (alignmentTopLeft == LayoutAlignment.TopLeft)
        {
            // top-left coordinates will pretty much always be the first frame.
            // if the direction if the layout is vertical it will at the top, but if
            // the direction of the layout is horizontal, it will be at the left.
            index = 0;
        }
        else
        {
            LayoutAlignment alignmentTop = super.getAlignment();
            if (alignmentTop == LayoutAlignment.Top)
            {
                // if top center we get the first row and take the frame at the center.
                int[] indexes = getTopRowIndexes(frames);
                // Indexes are in fill order, so the middle entry of the top row is its centre
                // frame.
                index = indexes[divideByTwo(fm.ArrayExtensions.getLength(indexes))];
            }
            else
            {
                LayoutAlignment alignmentTopRight = super.getAlignment();
                if (alignmentTopRight == LayoutAlignment.TopRight)
                {
                    LayoutDirection directionTopRight = super.getDirection();
                    if (directionTopRight == LayoutDirection.Horizontal)
                    {
                        // if the layout direction is horizontal, we get the top row and take the last frame.
                        int[] indexes = getTopRowIndexes(frames);
                        // In Horizontal fill order the top row's last entry is its rightmost
                        // frame.
                        index = indexes[fm.ArrayExtensions.getLength(indexes) - 1];
                    }
                    else
                    {
                        // if the layout direction is vertical, we get the right column and take the first frame.
                        int[] indexes = getRightColumnIndexes(frames);
                        // In Vertical fill order the right column's first entry is its topmost
                        // frame.
                        index = indexes[0];
                    }
                }
                else
                {
                    LayoutAlignment alignmentLeft = super.getAlignment();
                    if (alignmentLeft == LayoutAlignment.Left)
                    {
                        // if left center we get the left column and take the frame in the center.
                        int[] indexes = getLeftColumnIndexes(frames);
                        index = indexes[divideByTwo(fm.ArrayExtensions.getLength(indexes))];
                    }
                    else
                    {
                        LayoutAlignment alignmentCenter = super.getAlignment();
                        if (alignmentCenter == LayoutAlignment.Center)
                        {
                            // if the direction is horizontal we get the center row and take the frame in the center.
                            LayoutDirection directionCenter = super.getDirection();
                            if (directionCenter == LayoutDirection.Horizontal)
                            {
                                // Centre takes the middle frame of the row nearest the vertical
                                // midpoint. With an even number of rows, that is the row found by
                                // getYMid's tie rule.
                                int[] indexes = getCenterRowIndexes(frames);
                                index = indexes[divideByTwo(fm.ArrayExtensions.getLength(indexes))];
                            }
                            else
                            {
                                // if the layout direction is vertical, we get the center column and take the frame in the center.
                                int[] indexes = getCenterColumnIndexes(frames);
                                index = indexes[divideByTwo(fm.ArrayExtensions.getLength(indexes))];
                            }
                        }
                        else
                        {
                            LayoutAlignment alignmentRight = super.getAlignment();
                            if (alignmentRight == LayoutAlignment.Right)
                            {
                                // if right center we get the right column and take the frame in the center.
                                int[] indexes = getRightColumnIndexes(frames);
                                index = indexes[divideByTwo(fm.ArrayExtensions.getLength(indexes))];
                            }
                            else
                            {
                                LayoutAlignment alignmentBottomLeft = super.getAlignment();
                                if (alignmentBottomLeft == LayoutAlignment.BottomLeft)
                                {
                                    // if the layout direction is horizontal, we take the first frame of the bottom row.
                                    LayoutDirection directionBottomLeft = super.getDirection();
                                    if (directionBottomLeft == LayoutDirection.Horizontal)
                                    {
                                        int[] indexes = getBottomRowIndexes(frames);
                                        index = indexes[0];
                                    }
                                    else
                                    {
                                        // if the layout direction is vertical, we get the left column and take the last frame.
                                        int[] indexes = getLeftColumnIndexes(frames);
                                        // In Vertical fill order the left column's last entry is
                                        // its bottom frame.
                                        index = indexes[fm.ArrayExtensions.getLength(indexes) - 1];
                                    }
                                }
                                else
                                {
                                    LayoutAlignment alignmentBottom = super.getAlignment();
                                    if (alignmentBottom == LayoutAlignment.Bottom)
                                    {
                                        // if bottom center we get the bottom row and take the frame in the center.
                                        int[] indexes = getBottomRowIndexes(frames);
                                        index = indexes[divideByTwo(fm.ArrayExtensions.getLength(indexes))];
                                    }
                                    else
                                    {
                                        LayoutAlignment alignmentBottomRight = super.getAlignment();
                                        if (alignmentBottomRight == LayoutAlignment.BottomRight)
                                        {
                                            // the last frame will ALWAYS be the bottom right coordinate.
                                            index = fm.ArrayExtensions.getLength(frames) - 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // create the result by taking the selected frame for
        // the local user frame.
        Layout singleLayout = new Layout();
        // This frame object becomes the local frame and is left out of the remote array below.
        singleLayout.setLocalFrame(frames[index]);
        // remove the selected frame from the frames list
        // and set our remote layout frames.
        singleLayout.setRemoteFrames(spliceLayoutFrame(frames, index));

        return singleLayout;
    }

    /**
     * Returns, in array order, the indexes of frames whose x equals the smallest x, which make up
     * the leftmost column.
     */
    private int[] getLeftColumnIndexes(LayoutFrame[] frames)
    {
        int x = getXMin(frames);
        int matchCount = 0;

        int i;

        // count matches.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getX() == x)
            {
                matchCount++;
            }
        }

        // allocate a new index array.
        int matchIndex = 0;
        int[] matches = new int[matchCount];

        // copy match indexes.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getX() == x)
            {
                matches[matchIndex++] = i;
            }
        }

        return matches;
    }

    /**
     * Returns, in array order, the indexes of frames whose x equals the largest x, which make up
     * the rightmost column.
     */
    private int[] getRightColumnIndexes(LayoutFrame[] frames)
    {
        int x = getXMax(frames);
        int matchCount = 0;

        int i;

        // count matches.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getX() == x)
            {
                matchCount++;
            }
        }

        // allocate a new index array.
        int matchIndex = 0;
        int[] matches = new int[matchCount];

        // copy match indexes.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getX() == x)
            {
                matches[matchIndex++] = i;
            }
        }

        return matches;
    }

    /**
     * Used when there are no remotes. No remote frames are set, and the local frame covers the
     * area from (0,0).
     */
    private static Layout getSingleLayout(int layoutWidth, int layoutHeight)
    {
        Layout singleLayout = new Layout();
        singleLayout.setLocalFrame(new LayoutFrame(0, 0, layoutWidth, layoutHeight));
        return singleLayout;
    }

    /**
     * Returns, in array order, the indexes of frames whose y equals the smallest y, which make up
     * the top row.
     */
    private int[] getTopRowIndexes(LayoutFrame[] frames)
    {
        int y = getYMin(frames);
        int matchCount = 0;

        int i;

        // count matches.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getY() == y)
            {
                matchCount++;
            }
        }

        // allocate a new index array.
        int matchIndex = 0;
        int[] matches = new int[matchCount];

        // copy match indexes.
        for (i = 0; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            if (frames[i].getY() == y)
            {
                matches[matchIndex++] = i;
            }
        }

        return matches;
    }

    private static int getXMax(LayoutFrame[] frames)
    {
        if (fm.ArrayExtensions.getLength(frames) == 0)
        {
            return frames[0].getX();
        }

        // get the maximum value.
        int x = frames[0].getX();

        for (int i = 1; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            LayoutFrame frame = frames[i];

            if (frame.getX() > x)
            {
                x = frame.getX();
            }
        }

        return x;
    }

    /**
     * Finds the target floor((min + max) / 2) and returns the frame x closest to it, so the result
     * is always an x that some frame actually has. For example, x values 0, 267 and 534 give
     * target 267. Columns at 0 and 400 give target 200 and an equal distance of 200 to both.
     */
    private static int getXMid(LayoutFrame[] frames)
    {
        // if all frames share one x coordinate, return it.
        int xMin = getXMin(frames);
        int xMax = getXMax(frames);
        if (xMin == xMax)
        {
            return xMin;
        }
        int targetX = divideByTwo((xMin + xMax));

        // get the smallest matching difference from the
        // middle to any frame's x coordinate.
        int x = frames[0].getX();
        int smallestDeltaX = fm.MathAssistant.abs((targetX - x));

        for (int i = 1; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            LayoutFrame frame = frames[i];
            int currentDeltaX = fm.MathAssistant.abs((targetX - frame.getX()));

            // if the current difference is smaller than we record it.
            if (currentDeltaX < smallestDeltaX)
            {
                x = frame.getX();
                smallestDeltaX = currentDeltaX;
            }
        }

        return x;
    }

    private static int getXMin(LayoutFrame[] frames)
    {
        if (fm.ArrayExtensions.getLength(frames) == 0)
        {
            return frames[0].getX();
        }

        // get the minimum value.
        int x = frames[0].getX();

        for (int i = 1; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            LayoutFrame frame = frames[i];

            if (frame.getX() < x)
            {
                x = frame.getX();
            }
        }

        return x;
    }

    private static int getYMax(LayoutFrame[] frames)
    {
        if (fm.ArrayExtensions.getLength(frames) == 0)
        {
            return frames[0].getY();
        }

        // get the maximum value.
        int y = frames[0].getY();

        for (int i = 1; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            LayoutFrame frame = frames[i];

            if (frame.getY() > y)
            {
                y = frame.getY();
            }
        }

        return y;
    }

    /**
     * Works like getXMid on y values. For example, rows at 0 and 300 give target 150, and the tie
     * keeps the first frame's y.
     */
    private static int getYMid(LayoutFrame[] frames)
    {
        // if all frames share one y coordinate, return it.
        int yMin = getYMin(frames);
        int yMax = getYMax(frames);
        if (yMin == yMax)
        {
            return yMin;
        }
        int targetY = divideByTwo((yMin + yMax));

        // get the smallest matching difference from the
        // middle to any frame's y coordinate.
        int y = frames[0].getY();
        int smallestDeltaY = fm.MathAssistant.abs((targetY - y));

        for (int i = 1; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            LayoutFrame frame = frames[i];
            int currentDeltaY = fm.MathAssistant.abs((targetY - frame.getY()));

            // if the current difference is smaller than we record it.
            if (currentDeltaY < smallestDeltaY)
            {
                y = frame.getY();
                smallestDeltaY = currentDeltaY;
            }
        }

        return y;
    }

    private static int getYMin(LayoutFrame[] frames)
    {
        if (fm.ArrayExtensions.getLength(frames) == 0)
        {
            return frames[0].getY();
        }

        // get the minimum value.
        int y = frames[0].getY();

        for (int i = 1; i < fm.ArrayExtensions.getLength(frames); i++)
        {
            LayoutFrame frame = frames[i];

            if (frame.getY() < y)
            {
                y = frame.getY();
            }
        }

        return y;
    }

    /**
     * Concatenates the two arrays into a new one, frames1 first, keeping each array's order;
     * spliceLayoutFrame uses it to rejoin the pieces on either side of a removed frame.
     */
    private static LayoutFrame[] mergeLayoutFrames(LayoutFrame[] frames1, LayoutFrame[] frames2)
    {
        int length1 = fm.ArrayExtensions.getLength(frames1);
        int length2 = fm.ArrayExtensions.getLength(frames2);

        LayoutFrame[] resultFrames = new LayoutFrame[length1 + length2];
        int i;

        for (i = 0; i < length1; i++)
        {
            resultFrames[i] = frames1[i];
        }

        for (i = 0; i < length2; i++)
        {
            resultFrames[i + length1] = frames2[i];
        }

        return resultFrames;
    }

    /**
     * Returns true only when a subscriber set Handled. The field is read once into a local so a
     * concurrent remove cannot change it between the null check and the invoke.
     */
    private boolean raiseUnhandledException(Exception exception) throws Exception
    {
        fm.SingleAction<fm.icelink.UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
        if (onUnhandledException != null)
        {
            fm.icelink.UnhandledExceptionArgs args = new fm.icelink.UnhandledExceptionArgs();
            args.setException(exception);
            fm.icelink.UnhandledExceptionArgs eventArgs = args;

            try
            {
                onUnhandledException.invoke(eventArgs);
            }
            catch (Exception exception2)
            {
                // A subscriber that throws has its exception rethrown asynchronously, and the
                // Handled flag it may have set before throwing is still returned.
                fm.AsyncException.asyncThrow(exception2, "BaseLayoutManager -> OnUnhandledException");
            }

            return eventArgs.getHandled();
        }
        else
        {
            return false;
        }
    }

    /**
     * Called from the UI-side remove and unset methods, before the layout is refreshed.
     */
    public abstract void removeFromContainer(Object videoControl);

    /**
     * Removes one previously added handler from the combined delegate and leaves any others
     * attached.
     */
    public void removeOnUnhandledException(fm.SingleAction<fm.icelink.UnhandledExceptionArgs> value)
    {
        _onUnhandledException = fm.Delegate.<fm.icelink.UnhandledExceptionArgs>remove(_onUnhandledException, value);
    }

    /**
     * Removes the peer's oldest control, which is looked up now on the calling thread, so the UI
     * step removes that specific object. An unknown peer schedules nothing but still returns true.
     * Only a null id returns false.
     */
    public boolean removeRemoteVideoControl(final String peerId) throws Exception
    {
        if (peerId == null)
        {
            fm.Log.warn("Could not remove remote video control. The peer ID cannot be null.");
            return false;
        }

        final Object remoteVideoControl = getOldestRemoteVideoControl(peerId);

        if (remoteVideoControl != null)
        {
            try
            {
            runOnUIThread(new fm.DoubleAction<Object, Object> () { public void invoke(Object peerIdUNBOXED, Object remoteVideoControlUNBOXED) { try { removeRemoteVideoControlUI((String)peerIdUNBOXED, remoteVideoControlUNBOXED); } catch (Exception ex) { } } }, peerId, remoteVideoControl);
            }
            catch (Exception exception)
            {
                fm.Log.error("Could not remove remote video control.", exception);
            }

        }

        return true;
    }

    /**
     * Covers every peer listed at the time of the call.
     */
    public void removeRemoteVideoControls() throws Exception
    {
        removeRemoteVideoControls(getPeerIds());
    }

    /**
     * Each id is paired with getRemoteVideoControls' result for it, which is the newest control,
     * so a batch removes one control per peer. A null id inside the array makes that lookup throw,
     * which is caught below and logged, and nothing is scheduled.
     */
    public boolean removeRemoteVideoControls(String[] peerIds) throws Exception
    {
        if (peerIds == null)
        {
            fm.Log.warn("Could not remove remote video controls. The peer IDs cannot be null.");
            return false;
        }

        try
        {
            runOnUIThread(new fm.DoubleAction<Object, Object>() { public void invoke(Object peerIdsUNBOXED, Object remoteVideoControlsUNBOXED) { try { removeRemoteVideoControlsUI((String[])peerIdsUNBOXED, (Object[])remoteVideoControlsUNBOXED); } catch (Exception ex) { } } }, peerIds, getRemoteVideoControls(peerIds));
        }
        catch (Exception exception)
        {
            fm.Log.error("Could not remove remote video controls.", exception);
        }

        return true;
    }

    /**
     * The batch counterpart of removeRemoteVideoControlUI: the lock is held throughout, per-item
     * layouts are suppressed, and doLayout runs once at the end.
     */
    private void removeRemoteVideoControlsUI(String[] peerIds, Object[] remoteVideoControls) throws Exception
    {
        synchronized (_remoteVideoControlsLock)
        {
            _inBatch = true;
            try
            {
                for (int i = 0; i < fm.ArrayExtensions.getLength(peerIds); i++)
                {
                    removeRemoteVideoControlUI(peerIds[i], remoteVideoControls[i]);
                }
            }
            finally
            {
                _inBatch = false;
            }
            doLayout();
        }
    }

    /**
     * Rebuilds the peer's list without the given control and calls removeFromContainer with that
     * control. It then either stores the shorter array or, if nothing is left, deletes the peer's
     * key.
     */
    private void removeRemoteVideoControlUI(String peerId, Object remoteVideoControl) throws Exception
    {
        synchronized (_remoteVideoControlsLock)
        {
            java.util.ArrayList<Object> remoteVideoControls = new java.util.ArrayList<Object>();
            Object[] remoteVideoControlsOld = getRemoteVideoControlsInternal(peerId);
            if (remoteVideoControlsOld != null)
            {
                fm.ArrayListExtensions.addRange(remoteVideoControls, remoteVideoControlsOld);
            }
            // ArrayList.remove(Object) drops only the first element equal to the control, so a
            // control stored twice loses one copy per call.
            remoteVideoControls.remove(remoteVideoControl);
            removeFromContainer(remoteVideoControl);

            // Deleting the key instead of storing an empty array keeps getPeerIds and the lookups
            // from returning peers with no controls.
            if (fm.ArrayListExtensions.getCount(remoteVideoControls) == 0)
            {
                fm.HashMapExtensions.remove(_remoteVideoControlsTable, peerId);
            }
            else
            {
                fm.HashMapExtensions.getItem(_remoteVideoControlsTable).put(peerId, remoteVideoControls.toArray(new Object[0]));
            }

            if (!_inBatch)
            {
                doLayout();
            }
        }
    }

    /**
     * Every change to the table or to the local control goes through this method. The UI-side
     * methods depend on it invoking the delegate with arg1 and arg2 in that order.
     */
    public abstract void runOnUIThread(fm.DoubleAction<Object, Object> delegate, Object arg1, Object arg2) throws Exception;

    /**
     * Returns false, with a warning, for a null control or when one is already set. The field
     * itself is assigned later, inside the scheduled delegate. Returns true even if scheduling
     * throws, and that failure is only logged.
     */
    public boolean setLocalVideoControl(final Object localVideoControl)
    {
        if (localVideoControl == null)
        {
            fm.Log.warn("Could not set local video control. The local video control cannot be null.");
            return false;
        }

        if (getLocalVideoControl() != null)
        {
            fm.Log.warn("Could not set local video control. A local video control already exists.");
            return false;
        }

        if (localVideoControl != null)
        {
            try
            {
            runOnUIThread(new fm.DoubleAction<Object, Object> () { public void invoke(Object localVideoControlUNBOXED, Object unusedUNBOXED) { try { setLocalVideoControlUI(localVideoControlUNBOXED, unusedUNBOXED); } catch (Exception ex) { } } }, localVideoControl, null);
            }
            catch (Exception exception)
            {
                fm.Log.error("Could not set local video control.", exception);
            }

        }

        return true;
    }

    /**
     * Runs inside the UI delegate. It stores the control before adding it to the container so that
     * the layout triggered next can see it through getLocalVideoControl.
     */
    private void setLocalVideoControlUI(Object localVideoControl, Object o)
    {
        _localVideoControl = localVideoControl;
        addToContainer(localVideoControl);

        doLayout();
    }

    /**
     * Returns a new array without the element at index, in the original order. For example, length
     * 5 and index 2 take elements 0–1 and 3–4, giving 4 frames.
     */
    private static LayoutFrame[] spliceLayoutFrame(LayoutFrame[] frames, int index)
    {
        return mergeLayoutFrames(takeLayoutFrames(frames, 0, index), takeLayoutFrames(frames, index + 1, fm.ArrayExtensions.getLength(frames) - (index + 1)));
    }

    /**
     * Copies count references starting at startIndex into a new array. A count of 0 gives an empty
     * array, which happens when the spliced index is first or last.
     */
    private static LayoutFrame[] takeLayoutFrames(LayoutFrame[] frames, int startIndex, int count)
    {
        LayoutFrame[] results = new LayoutFrame[count];
        for (int i = 0; i < fm.ArrayExtensions.getLength(results); i++)
        {
            results[i] = frames[startIndex + i];
        }
        return results;
    }

    /**
     * Captures the current control on the calling thread and passes it to the UI step, which
     * clears the field and removes that object. Returns false only when no control is set.
     */
    public boolean unsetLocalVideoControl()
    {
        Object localVideoControl = getLocalVideoControl();

        if (localVideoControl == null)
        {
            fm.Log.warn("Could not unset local video control. A local video control does not exist.");
            return false;
        }

        try
        {
            runOnUIThread(new fm.DoubleAction<Object, Object> () { public void invoke(Object localVideoControlUNBOXED, Object unusedUNBOXED) { try { unsetLocalVideoControlUI(localVideoControlUNBOXED, unusedUNBOXED); } catch (Exception ex) { } } }, localVideoControl, null);
        }
        catch (Exception exception)
        {
            fm.Log.error("Could not unset local video control.", exception);
        }

        return true;
    }

    /**
     * The field is cleared before removeFromContainer and doLayout, so the layout that follows no
     * longer reports a local control.
     */
    private void unsetLocalVideoControlUI(Object localVideoControl, Object o)
    {
        _localVideoControl = null;
        removeFromContainer(localVideoControl);

        doLayout();
    }
}
