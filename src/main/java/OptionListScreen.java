import com.lanlatix.utils.MiscUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 *  This is a custom MenuScreen for storing only text type options. Elements
 *  in this menu are stored in a vector,
 * just like the default text List button type.
 */
public abstract class OptionListScreen extends MenuScreen{

	
	public final static int LAYOUT_NONE=0;
	public final static int LAYOUT_COMPACTCENTER=1;
	public final static int LAYOUT_CENTER=2;
	public final static int LAYOUT_WIDTH=3;
	private final static int LAYOUT_TOGGLE=1;
	/**
	 * Constant indicating that the next item
	 * should be selected. Used by <code>moveCursor</code> method.
	 */
	public static final int DOWN = 6;
	public static final int UP = 1;
	private int selectedIndex;
	private int focusIndex;
	public int visibleRows;
	private int anchorX;
	private int layoutMode;
	private int itemX[];
	private int itemWidths[];
	protected static Image backgroundImage = null;
	private SpriteAnimation marker=null;
	protected static boolean inGame=false;

	/**
	 *  Sets basic form parametres, loads the marker animation and the
	 *  background image.
	 *
	 * @param  name  The name passed to the superclass
	 */
	public OptionListScreen(String name){
		super(name);
		getWidth();
		getHeight();
		if (marker==null&&marker==null){
			marker=ResManager.getAnimSet(4);
			marker.setFrame(1);
		}
		// The background image is static, so it is loaded once and shared by every instance.
		if (backgroundImage==null){
			backgroundImage=ResManager.getAnimSet(2).getSheet();
		}
		setOrigin(20,20);
		setLayoutMode(LAYOUT_CENTER);
		focusIndex=-1; 
	}//CONSTRUCTOR

	public synchronized void paint(Graphics g){
		Graphics realGraphics=null;
		// With an offscreen buffer, everything is drawn there and then copied to the screen in one
		// drawImage.
		if (offscreenBuffer!=null){
			realGraphics=g;
			g=offscreenBuffer.getGraphics();
		}
		//Fill with black
		g.setColor(0x00000000);
		g.fillRect(0,0,screenWidth,screenHeight);
		if (backgroundImage!=null){
			int x=((backgroundImage.getWidth()));
			g.drawImage(backgroundImage,MiscUtils.halfAbsDiff(screenWidth,x),0,Graphics.TOP|Graphics.LEFT);	
		}
		if (title!=null){
			background.setState(2);
			background.drawFrame(g,20,originY);
			if (fontSet!=null){
				fontSet.drawString (g,MiscUtils.halfAbsDiff(screenWidth,fontSet.stringWidth(title)),
						originY+5,title);
			}
		}

		paintItems(g);
		// A focusIndex of -1 means no marker is drawn.
		if(focusIndex>=0&&marker!=null){
			// LAYOUT_TOGGLE has the same value as LAYOUT_COMPACTCENTER, so this branch runs in
			// compact-center mode, the only mode in which computeItemPositions fills itemX.
			if(layoutMode==LAYOUT_TOGGLE){
				marker.drawFrame(g,itemX[focusIndex],
						(focusIndex-itemCount)*cursor+ originY+spacing+4);
			}else{
				marker.drawFrame(g,anchorX,
						(selectedIndex-itemCount)*cursor+ originY+spacing+4);
			}

		}

		paintSoftKeys(g);
		if (realGraphics!=null){
			realGraphics.drawImage(offscreenBuffer,0,0,Graphics.LEFT|Graphics.TOP);
		}
		//Single off-screen pixel draw
		g.drawLine(-1,-1,-1,-1);
	}//paint

	/**
	 *  Obtains the item string specified by index.
	 *
	 * @param  index  Index of desired text content
	 * @return           Text string for specified index, or an empty string
	 *      if there are no items
	 */
	public final String getItem(int index){
		if (items.size()==0){
			return "";
		}
		return (String)items.elementAt(index);
	}//getItem

	/**
	 *  Obtains the index of the selected item.
	 *
	 * @return  Current selection's index
	 */
	public final int getSelected(){
		return selectedIndex;
	}//getSelected

	public final int getFocusIndex(){
		return focusIndex;
	}//getFocusIndex
	
	/**
	 *  Selects the item at the given index. If the selected item is flagged,
	 *  the selection moves on to the following index.
	 *
	 * @param  index     The index of the item to select
	 * @param  topLevel  Whether the index is checked and applied
	 */
	public final void select(int index,boolean topLevel){
		if (topLevel){
			if (index>=0&&index<items.size()){
				selectedIndex=index;
			}else{
				
				return;
			}
		}
		// itemFlags runs parallel to items. If index runs past the end, the call returns and the
		// selection stays on the flagged item.
		if (((Boolean)itemFlags.elementAt(selectedIndex)).booleanValue()){
			index++;
			select(index,topLevel);
		}
	}//select

	public final void setFocusIndex (int index){
		// Out-of-range indexes are ignored, so itemX[focusIndex] stays within the array built from
		// items.size().
		if (index<0||index>=items.size()){
			return;
		}
		focusIndex=index;
	}//setFocusIndex

	/**
	 *  Resets the selections.
	 */
	public final synchronized void reset(){
		itemCount=0;
		select(0,true);
	}//reset

	public final synchronized void clear(){
		itemCount=0;
		focusIndex=-1;
		select(0,true);
		int oldSize=items.size();
		if (oldSize>0){
			for (int i=0;i<oldSize;i++){
				// Index 0 is removed oldSize times because each removal shifts the rest down. The
				// size is read before the loop because it shrinks.
				removeItem(0);
			}
		}
		rightCommand=null;
		leftCommand=null;
		title=null;
	}


	public static void setBackgroundImage(Image baseImage){
		backgroundImage=baseImage;
	}//setbackgroundImage

	/**
	 * Moves the cursor one item in the given direction, skipping flagged
	 * items, and repaints the screen.
	 *
	 * @param direction - cursor movement, available as UP or DOWN
	 */
	public final void moveCursor(int direction){
		// On an empty list, items.size()-1 would be -1, so nothing is moved.
		if(itemFlags.size()<=0){
			return;
		}
		switch(direction){
		case DOWN:
			if(selectedIndex<items.size()-1){
				selectedIndex++;
				// Scrolls one row once the selection reaches the bottom visible row, except on the
				// last item. With visibleRows 5 and itemCount 0, moving to index 4 gives 4-0>3, so
				// itemCount becomes 1 unless 4 is the last index.
				if(selectedIndex-itemCount>(visibleRows-2)
				&&selectedIndex!=items.size()-1){
					itemCount++;
				}
			}else{
				selectedIndex=0;
				itemCount=0;
			}
			// Flagged items are skipped by moving again in the same direction.
			if (((Boolean)itemFlags.elementAt(selectedIndex)).booleanValue()){
				moveCursor(DOWN);
			}
			break;
		case UP:
			if(selectedIndex>0){
				selectedIndex--;
				if(selectedIndex<itemCount+1){
					if (itemCount!=0){
						itemCount--;
					}
				}
			}else{
				selectedIndex=items.size()-1;
				// Wrapping to the end shows the last page. With 10 items and visibleRows 5,
				// selectedIndex is 9 and itemCount is 5, so rows 5 to 9 are shown. Short lists
				// clamp to 0.
				itemCount=selectedIndex-(visibleRows-1);
				if (itemCount<0){
					itemCount=0;
				}
			}
			if (((Boolean)itemFlags.elementAt(selectedIndex)).booleanValue()){
				moveCursor(UP);
			}
			break;
		default:
			// unknown direction
			break;
		}//switch
		repaint();
		// Forces the repaint to finish before moveCursor returns.
		serviceRepaints();
	}//moveCursor

	public final void setLayoutMode(int layoutMode){
		switch(layoutMode){
		case LAYOUT_NONE:
			this.layoutMode=LAYOUT_NONE;
			break;
		case LAYOUT_COMPACTCENTER:
			this.layoutMode=LAYOUT_COMPACTCENTER;
			break;
		case LAYOUT_CENTER:
			this.layoutMode=LAYOUT_CENTER;
			break;
		case LAYOUT_WIDTH:
			this.layoutMode=LAYOUT_WIDTH;
			break;
		// Unknown modes fall back to LAYOUT_NONE. The layout is applied only on the next refresh.
		default:
			this.layoutMode=LAYOUT_NONE;
			break;
		}
	}

	private void layoutByMode(int layoutMode){
		switch(layoutMode){
		case LAYOUT_NONE:
			refreshItems();
			break;
		case LAYOUT_COMPACTCENTER:
			computeItemPositions();
			break;
		case LAYOUT_CENTER:
			resetAnchor();
			break;
		case LAYOUT_WIDTH:
			break;
		default:
			refreshItems();
			break;
		}
	}

	private void refreshItems(){
		itemWidth(0);
		for(int i=1;i<items.size();i++){
			itemWidth(i);
		}
	}

	private void computeItemPositions(){
		itemX=null;
		itemWidths=null;
		itemX=new int[items.size()];
		itemWidths=new int[items.size()];
		for(int i=0;i<items.size();i++){
			itemWidths[i]=MiscUtils.halfAbsDiff(screenWidth,itemWidth(i));
			// The marker sits left of the centred text, with a 3 pixel gap. This needs marker to
			// be loaded.
			itemX[i]=itemWidths[i]-marker.frameWidth-3;
		}
	}

	private void resetAnchor(){
		anchorX=0;
	}

	public final void fire(){
		// Selecting sends List.SELECT_COMMAND to this screen's own commandAction.
		commandAction(List.SELECT_COMMAND,this);
	}//fire

	//Recomputes row metrics, visible rows and item layout
	protected final void refresh(){
		getWidth();
		getHeight();
		int w=0;
		if (title!=null){
			selected=MiscUtils.halfAbsDiff(screenWidth,fontSet.stringWidth(title));
			spacing=(background.frameHeight)+0;
		}else{
			spacing=0;
		}
		cursor=(background.frameHeight)+0;
		pageOffset=fontBaseline+2;
		if (leftCommand!=null){
			w=fontSet.stringWidth(leftCommand.getLabel());
		}
		if (rightCommand!=null){
			if (fontSet.stringWidth(rightCommand.getLabel())>w){
				w=fontSet.stringWidth(rightCommand.getLabel());
			}
		}
		pageSize=w;
		if (inGame){
			// The row pitch is the background frame height, which must be nonzero. With originY
			// 20, spacing 30 and cursor 30, this gives (310-50)/30 = 8 rows, or 7 in game.
			visibleRows=(270-originY-spacing)/cursor;
		}else{
			visibleRows=(310-originY-spacing)/cursor;
		}
		// With no items, layout is skipped and itemX keeps its previous contents.
		if (items.size()>0){
			layoutByMode(layoutMode);
		}
	}//refresh

	/**
	 * Updates each available item string and highlights the currently selected
	 * option.
	 *
	 * @param  g  javax.microedition.lcdui Graphics object to be used in drawing
	 */
	public final void paintItems(Graphics g){
		// itemCount is used as the index of the first visible row. moveCursor keeps
		// itemCount+count within items.size().
		int count=(visibleRows<items.size())?visibleRows:items.size();
		for (int i=0;i<count;i++){
			if (((Boolean)itemFlags.elementAt(itemCount+i)).booleanValue()){
				background.setState(6);
			}else{
				background.setState(0);
			}
			background.drawFrame(g,originX,originY+spacing+i*cursor);
			if ((itemCount+i)==selectedIndex){
				background.setState(1);
				g.setClip(0,0,screenWidth,screenHeight);
				background.drawFrame(g,originX,originY+spacing+i*cursor);
			}
			fontSet.drawString(g,MiscUtils.halfAbsDiff(screenWidth,fontSet.stringWidth((String)items.elementAt(itemCount+i))),
					originY+spacing+5+i*cursor,(String)items.elementAt(itemCount+i));
		}
	}//paintItems

	/**
	 * Draws the labels of the defined commands.
	 *
	 * @param  g  javax.microedition.lcdui Graphics object to be used in drawing
	 */
	private void paintSoftKeys(Graphics g){
		if (inGame){
			if (leftCommand!=null&&fontSet!=null)
				fontSet.drawString (g,18+MiscUtils.halfAbsDiff(fontSet.
						stringWidth(leftCommand.getLabel()),95),291,
						leftCommand.getLabel());
			if (rightCommand!=null&&fontSet!=null)
				fontSet.drawString (g,169+MiscUtils.halfAbsDiff(fontSet.
						stringWidth(rightCommand.getLabel()),53),
						291,rightCommand.getLabel());
			g.setClip( 0, 0, getWidth(), getHeight() );
			BoardCanvas.drawHighlight(g,0x85,0x12d);
		}else{
			if (leftCommand!=null&&fontSet!=null)
				fontSet.drawString (g,0,310, leftCommand.getLabel());
			if (rightCommand!=null&&fontSet!=null)
				fontSet.drawString (g,screenWidth-fontSet.
						stringWidth(rightCommand.getLabel()), 310,rightCommand.getLabel());
			g.setClip( 0, 0, getWidth(), getHeight() );
			BoardCanvas.drawHighlight(g,0x6e,0x12d);
		}
	}//paintSoftKeys

}//OptionListScreen
