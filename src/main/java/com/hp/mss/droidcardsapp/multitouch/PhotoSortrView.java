/*
 * Shows one image in a custom View that the user drags, pinches and rotates with touch gestures.
 * Touch events go to a MultiTouchController, which calls back into this view to hit-test, read and
 * write the image's centre, scale and angle. The inner Img keeps that geometry and draws the image
 * rotated about its centre. loadImages has to run after construction and after switchImages,
 * because until Img.load runs the size and bounds stay zero. The placement can be saved to
 * SharedPreferences under a per-photo label and restored from there later.
 */
package com.hp.mss.droidcardsapp.multitouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.hp.mss.droidcardsapp.multitouch.MultiTouchController.PointInfo;
import com.hp.mss.droidcardsapp.multitouch.MultiTouchController.PositionAndScale;

public class PhotoSortrView extends View implements MultiTouchController.MultiTouchObjectCanvas<PhotoSortrView.Img> {

   
    public  Drawable getImage() {
    	// Returns null when no Img exists, otherwise that Img's drawable, which is null after
    	// unload() of one loaded by resId.
    	if (mImage == null)
    		return null;
    	return mImage.getDrawable();
    }

    /**
     * The controller is built with this view as its callback target, so the overridden hit-test
     * and position methods below are driven by it.
     */
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);

    /**
     * Copy of the latest touch state, refreshed by selectObject and setPositionAndScale; only the
     * debug overlay reads it.
     */
    private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
    
	/**
	 * Each key is stored as photoLabel + "_" + key, so several photos can keep separate placements
	 * in one preferences file.
	 */
	private static final String KEY_UPDATE_SCALEXY = "updateScaleXY";
	private static final String KEY_UPDATE_SCALE = "updateScale";
	private static final String KEY_UPDATE_ANGLE = "updateAngle";
	private static final String KEY_ANGLE = "angle";
	private static final String KEY_SCALE_Y = "scaleY";
	private static final String KEY_SCALE_X = "scaleX";
	private static final String KEY_SCALE = "scale";
	private static final String KEY_POS_Y = "poxY";
	private static final String KEY_POS_X = "posX";
	private boolean mShowDebugInfo = false;
	private boolean singleTouch = false;
	
	/**
	 * The only image this view handles; switchImages replaces it with a new instance.
	 */
	Img mImage;
    
    /**
     * Bit flags: with UI_MODE_ROTATE (1) the anisotropic bit (2) is clear, so scaling stays
     * uniform and rotation is enabled.
     */
    private int mUIMode = UI_MODE_ROTATE;
	private Paint mLinePaintTouchPointCircle = new Paint();
	private static final int UI_MODE_ROTATE = 1;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;
	
	int previewNum;
    
    
    /**
     * The two shorter constructors delegate here, passing null attrs and defStyle 0 as needed.
     */
    public PhotoSortrView(Context context, AttributeSet attrs,int defStyle,Drawable image) {
    	super(context,attrs,defStyle);
        init(context,image);
    }
    
    
    public PhotoSortrView(Context context,Drawable image) {
        this(context, null,image);
    }
    
    public PhotoSortrView(Context context, AttributeSet attrs,Drawable image) {
        this(context, attrs, 0,image);
    }
    
    
    private void init(Context context,Drawable image) {

    	Resources res = context.getResources();
        
       // The new Img has its drawable and display size but zero width, height and bounds until
       // loadImages calls load.
       mImage = new Img(image,res);

        // Set some paint params.
        mLinePaintTouchPointCircle.setColor(Color.YELLOW);
        mLinePaintTouchPointCircle.setStrokeWidth(5);
        mLinePaintTouchPointCircle.setStyle(Style.STROKE);
        mLinePaintTouchPointCircle.setAntiAlias(true);
        setBackgroundColor(Color.TRANSPARENT);
    }
   
    /**
     * imageWidth and imageHeight become the Img's display width and height, overriding the values
     * taken from display metrics; angle is in degrees and only counts on the first load.
     */
    public void loadImages(Context context,int imageWidth,int imageHeight,int angle) {
    	Resources res = context.getResources();
        mImage.load(res,imageWidth,imageHeight,angle);
    }

    public void unloadImages() {
        mImage.unload();
    }

    /**
     * Every Img this view creates uses the Drawable constructor, so resId stays 0 and unload()
     * leaves the old drawable alone. The new Img starts with firstLoad true, so the next
     * loadImages centres it again and drops the earlier position.
     */
    public void switchImages(Context context,Drawable drawable) {
    	unloadImages();
    	Resources res = context.getResources();
    	mImage = new Img(drawable,res);
    }
    
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The debug overlay is drawn after the image so it appears on top.
        mImage.draw(canvas);

        if (mShowDebugInfo)
        	drawMultitouchDebugMarks(canvas);
    }

    /**
     * Draws up to two circles whose radius grows with pressure (pressure 0.5 gives 50 + 40 = 90
     * px) and, for two fingers, a line joining them.
     */
    private void drawMultitouchDebugMarks(Canvas canvas) {
        if(currTouchPoint.isDown()) {
            float[] xs = currTouchPoint.getXs();
            float[] ys = currTouchPoint.getYs();
            float[] pressures = currTouchPoint.getPressures();
            int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
            for(int i=0; i < numPoints; i++)
                canvas.drawCircle(xs[i], ys[i], 50 + pressures[i]*80, mLinePaintTouchPointCircle);
              if(numPoints == 2)
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mLinePaintTouchPointCircle);
        }
    }

    /**
     * Pass touch events to the MT controller.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All gesture handling is done by the controller; its return value tells Android whether
        // the event was consumed.
        return multiTouchController.onTouchEvent(event);
    }

    /**
     * Get the image that is under the single-touch point, or return null if none.
     */
    @Override
    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        // Only one image exists, so the hit test is just the rotated-rectangle check in
        // containsPoint.
        float x = touchPoint.getX(), y = touchPoint.getY();
        if (mImage.containsPoint(x, y))
        	return mImage;
        else
        	return null;
    }

    /**
     * Record the touch point of the selected object and redraw.
     */
    @Override
    public void selectObject(Img img, PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);
        invalidate();
    }


    /**
     * Get the current position and scale of the image.
     */
    @Override
    public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
        // In rotate mode this reports uniform scale on, per-axis scale off and rotation on. The
        // uniform scale is the mean of the two axes, so 1.5 and 2.5 give 2.
        objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
                (img.getScaleX() + img.getScaleY())/2,
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
                img.getScaleX(), img.getScaleY(),
                (mUIMode & UI_MODE_ROTATE) != 0,
                img.getAngle()
        );
    }

    /**
     * Set the position and scale of the dragged/stretched image.
     * @param img
     * @param newImgPosAndScale
     * @param touchPoint
     * @return true if the position and scale were set.
     */
    @Override
    public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
        // The touch point is recorded before the update so the debug marks follow the fingers even
        // when setPos refuses the change.
        currTouchPoint.set(touchPoint);
        // setPos returns false when either scale would go above 4.2; the view is redrawn only when
        // the image actually changed.
        boolean ok = img.setPos(newImgPosAndScale);
        if (ok)
        	invalidate();
        return ok;
    }

	/**
	 * Saves the same values the controller reads through getPositionAndScale, plus the mode flags
	 * that mUIMode currently implies.
	 */
	public void savePositionAndScale(final SharedPreferences prefs,String photoLabel) {
		final SharedPreferences.Editor editor = prefs.edit();

		PositionAndScale pos = new PositionAndScale();
		getPositionAndScale(mImage,pos);
		editor.putFloat(photoLabel+"_"+KEY_POS_X, pos.getXOff());
		editor.putFloat(photoLabel+"_"+KEY_POS_Y, pos.getYOff());
		editor.putFloat(photoLabel+"_"+KEY_SCALE, pos.getScale());
		editor.putFloat(photoLabel+"_"+KEY_SCALE_X, pos.getScaleX());
		editor.putFloat(photoLabel+"_"+KEY_SCALE_Y, pos.getScaleY());
		editor.putFloat(photoLabel+"_"+KEY_ANGLE, pos.getAngle());
		editor.putBoolean(photoLabel+"_"+KEY_UPDATE_SCALE, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0);
		editor.putBoolean(photoLabel+"_"+KEY_UPDATE_SCALEXY, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0);
		editor.putBoolean(photoLabel+"_"+KEY_UPDATE_ANGLE, (mUIMode & UI_MODE_ROTATE) != 0);
		
		// apply() updates the in-memory preferences at once and writes them to disk in the
		// background, so this call does not block.
		editor.apply();

	}
	
	/**
	 * The presence of the posX key decides whether anything is restored; the getter defaults
	 * (scale 1, angle 0) only cover individual keys missing beside it.
	 */
	public void restorePositionAndScale(final SharedPreferences prefs,String photoLabel) {
		if (prefs.contains(photoLabel+"_"+KEY_POS_X)) { // restore only if previously saved.
			PositionAndScale pos = new PositionAndScale();
			pos.set(prefs.getFloat(photoLabel+"_"+KEY_POS_X,0) , 
					prefs.getFloat(photoLabel+"_"+KEY_POS_Y,0), 
					prefs.getBoolean(photoLabel+"_"+KEY_UPDATE_SCALE,true), 
					prefs.getFloat(photoLabel+"_"+KEY_SCALE,1), 
					prefs.getBoolean(photoLabel+"_"+KEY_UPDATE_SCALEXY,false), 
					prefs.getFloat(photoLabel+"_"+KEY_SCALE_X,1), 
					prefs.getFloat(photoLabel+"_"+KEY_SCALE_Y,1), 
					prefs.getBoolean(photoLabel+"_"+KEY_UPDATE_ANGLE,true), 
					prefs.getFloat(photoLabel+"_"+KEY_ANGLE,0));

			// Img.setPos picks uniform or per-axis scale from the current mUIMode, not from the
			// saved flags, and it ignores a saved scale above 4.2, leaving the image where it was.
			mImage.setPos(pos);
		}
		
	}
	
	
    /**
     * Geometry of the single image. angle is in radians, and centerX/centerY is the centre on
     * screen. minX..maxX and minY..maxY form the unrotated box of the scaled image around that
     * centre. Rotation is applied only when drawing and hit-testing.
     */
    class Img {

        private Drawable drawable;
        private float angle, centerX, centerY, scaleX, scaleY, minX, maxX, minY, maxY;
        private int width, height, displayWidth, displayHeight;
        private boolean firstLoad;

        
		/**
		 * On a reload, an image lying wholly beyond this many pixels off one edge has its centre
		 * pulled back to that distance from the edge.
		 */
		static final float SCREEN_MARGIN = 100;
        private int resId;


        /**
         * Fetches the drawable right away; load() fetches it again by resId after unload() has
         * cleared it.
         */
        public Img(int resId, Resources res) {
        	this.resId = resId;
            firstLoad = true;
   
            getMetrics(res);
        	this.drawable = res.getDrawable(resId);
        }
        
        public Img(Drawable image, Resources res) {
        	firstLoad = true;
            getMetrics(res);
        	this.drawable = image;
        }
        
        /**
         * Orientation decides which metric dimension counts as width. Metrics of 1080 by 1920 in
         * landscape give a display width of 1920 and a height of 1080.
         */
        private void getMetrics(Resources res) {
            DisplayMetrics metrics = res.getDisplayMetrics();

            displayWidth = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(
                    metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
            displayHeight = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(
                    metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);

    
        }



        /**
         * Base size is scaled to cover the display: the larger of the two fit ratios wins. An
         * intrinsic 1000 by 500 image on 1080 by 1920 gives 1.08 and 3.84, so width 3840 and
         * height 1920. scaleX and scaleY then multiply this base size.
         */
        public void load(Resources res, int displayWidth, int displayHeight, int angle) {
        	
        	this.displayWidth = displayWidth;
        	this.displayHeight = displayHeight;
        	
            if ((drawable == null)) {
            	drawable = res.getDrawable(resId);
            }
            
    		float scale = 1;
    		if (drawable.getIntrinsicWidth() != displayWidth) {
    			scale = ((float) displayWidth) / drawable.getIntrinsicWidth();
    		}
    		if (drawable.getIntrinsicHeight() != displayHeight) {
    			float yscale = ((float) displayHeight) / drawable.getIntrinsicHeight();
    			if (yscale > scale)
    				scale = yscale;
    		}
    		width = (int) (drawable.getIntrinsicWidth() * scale);
    		height = (int) (drawable.getIntrinsicHeight()*scale);

    		float newCenterX;
    		float newCenterY;
    		float newScaleX;
    		float newScaleY;
    		float newAngle;
    		
            if (firstLoad) {
            	// Integer division before the float conversion, so a width of 1081 gives a centre
            	// of 540.
            	newCenterX = displayWidth/ 2;
            	newCenterY = displayHeight/ 2;
            	newScaleX = 1.0f;
            	newScaleY = 1.0f;
            	// The caller's angle is in degrees; 90 becomes π/2.
            	newAngle = (float) Math.toRadians(angle);

                firstLoad = false;
            } else {
            	newCenterX = centerX;
            	newCenterY = centerY;
            	
            	newScaleX = scaleX;
            	newScaleY = scaleY;
            	newAngle = this.angle;
            	// Uses the bounds from the previous setPos against the new display size. If the
            	// old maxX was 50, the centre moves to 100.
            	if ((maxX < SCREEN_MARGIN)) {
            		newCenterX = SCREEN_MARGIN;
            	}
            	else if ((minX > this.displayWidth - SCREEN_MARGIN)){
            		newCenterX = this.displayWidth - SCREEN_MARGIN;
            	}
            	if ((maxY < SCREEN_MARGIN)) {
            		newCenterY = SCREEN_MARGIN;
            	} 
            	else if ((minY > this.displayHeight - SCREEN_MARGIN)){
            		newCenterY = this.displayHeight- SCREEN_MARGIN;
            	}
            }
            // Recomputes the bounds from the new width and height; on later loads the kept scales
            // pass through the same 4.2 limit.
            setPos(newCenterX, newCenterY, newScaleX, newScaleY, newAngle);
            
           
        }

        /**
         * Only a drawable loaded by resId is dropped, because load() can fetch only that one again.
         */
        public void unload() {
        	if (resId != 0)
        		drawable = null;
        }

        /**
         * Set the position and scale of an image in screen coordinates
         */
        public boolean setPos(PositionAndScale newImgPosAndScale) {
            // In uniform mode both axes take the single getScale value, so any separate x and y
            // scales passed in are ignored.
            return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
                    ((mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale()),
                    ((mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale()),
                    newImgPosAndScale.getAngle()
            );
        }

        /**
         * A call whose new scale is above 4.2 returns false without changing anything, so a pinch
         * past the limit stops there and can still move or zoom back.
         */
        private boolean setPos(float centerX, float centerY, float newScaleX, float newScaleY, float angle) {
         
            // Half extents of the scaled image. A width of 1000 at scale 2 gives ws 1000, so with
            // centre 540 the box runs from -460 to 1540. The limit is checked before anything is
            // assigned, so a rejected call changes nothing.
            float ws = ((width / 2f) * newScaleX), hs = ((height / 2f) * newScaleY);
            // refuse updates that would take the scale past the limit
            if ((newScaleX > 4.2) || (newScaleY > (4.2)))
            	return false;

            this.centerX = centerX;
            this.centerY = centerY;

            this.scaleX = newScaleX;
            this.scaleY = newScaleY;

            this.angle = angle;

            minX = centerX - ws;
            minY = centerY - hs;
            maxX = centerX + ws;
            maxY = centerY + hs;
           
            return true;
        }
       
        /**
         * Clamp the scale and shift the image so that it keeps covering the display.
         */
        public void setPosValid() {
        	// Size of the axis-aligned box around the rotated, unscaled image; cos(π/2 - a) is sin
        	// a. A 400 by 200 image at 90 degrees gives newWidth 200 and newHeight 400.
        	float theta = (float) (Math.PI/2f-angle);
            float newWidth = Math.abs((height)*((float)Math.cos(theta)))+Math.abs((width)*((float)Math.cos(angle)));
            float newHeight = Math.abs((height)*((float)Math.sin(theta)))+Math.abs((width)*((float)Math.sin(angle)));
        	
        	
            // Both axes are reset together, so 0.8 and 3 become 1 and 1. The next block likewise
            // caps both at 4 if either is above 4.
            if ((scaleX < 1) || (scaleY < 1)) {
                scaleX = 1.0f;
                scaleY = 1.0f;
            }

            if ((scaleX > 4) || (scaleY > 4)) {
                scaleX = 4;
                scaleY = 4;
            }

    	    // make sure that image fills screen.
    		if ((scaleX*newWidth < displayWidth) || (scaleY*newHeight < displayHeight)) {
    			if (displayWidth/newWidth > displayHeight/newHeight) {
    				scaleX = (float) displayWidth/newWidth;
    				scaleY = (float) displayWidth/newWidth;
    			}
    			else {
    				scaleX = (float) displayHeight/newHeight;
    				scaleY = (float) displayHeight/newHeight;
    			}
    		}

        	float xoffset=0,yoffset=0;
        	
            // Unrotated box at the settled scale; its corners are rotated below to find the
            // image's edges on screen.
            float ws = (width/2f * scaleX);
            float hs = (height/2f * scaleY);
            float newMinX = centerX - ws;
            float newMinY = centerY - hs;
            float newMaxX = centerX + ws;
            float newMaxY = centerY + hs;
            
        	
            // Axis-aligned box around the rotated image at the settled scale, used for the
            // edge-gap checks further down.
            float ws2 = (newWidth/2f * scaleX);
            float hs2 = (newHeight/2f * scaleY);
            float newMinX2 = centerX - ws2;
            float newMinY2 = centerY - hs2;
            float newMaxX2 = centerX + ws2;
            float newMaxY2 = centerY + hs2;

            // Standard rotation of each corner about the centre by angle gives the on-screen
            // corners of the rotated image.
            float UL1x = centerX+(float) ((newMinX-centerX)*Math.cos(angle)-(newMinY-centerY)*Math.sin(angle));
            float UL1y = centerY+(float) ((newMinX-centerX)*Math.sin(angle)+(newMinY-centerY)*Math.cos(angle));
            float UR1x = centerX+(float) ((newMaxX-centerX)*Math.cos(angle)-(newMinY-centerY)*Math.sin(angle));
            float UR1y = centerY+(float) ((newMaxX-centerX)*Math.sin(angle)+(newMinY-centerY)*Math.cos(angle));
            float LL1x = centerX+(float) ((newMinX-centerX)*Math.cos(angle)-(newMaxY-centerY)*Math.sin(angle));
            float LL1y = centerY+(float) ((newMinX-centerX)*Math.sin(angle)+(newMaxY-centerY)*Math.cos(angle));
            float LR1x = centerX+(float) ((newMaxX-centerX)*Math.cos(angle)-(newMaxY-centerY)*Math.sin(angle));
            float LR1y = centerY+(float) ((newMaxX-centerX)*Math.sin(angle)+(newMaxY-centerY)*Math.cos(angle));
     
            
            // Each edge is tested in turn against the segment from the image centre to the display
            // centre, and the first edge that crosses it is used. A crossing means the display
            // centre lies outside the image. The resulting offset then pulls the image centre
            // toward the display centre by the distance from that centre to the edge.
            float[] intPoints = { 0, 0 };
            float[] intPoint;
            intPoint= getLineIntersection(UL1x, UL1y, UR1x, UR1y);
            if (intPoint==null) {
            	intPoint = getLineIntersection(UL1x, UL1y, LL1x, LL1y);
            }
            if (intPoint==null) {
            	intPoint = getLineIntersection(UR1x, UR1y, LR1x, LR1y);
            }
            if (intPoint==null) {
            	intPoint = getLineIntersection(LL1x, LL1y, LR1x, LR1y);
            }
            if ((intPoint != null) && (intPoint.length > 0)) {
            	intPoints[0] = intPoint[0];
            	intPoints[1] = intPoint[1];
          
            	// The offset is measured from the display centre. Subtracting it below moves the
            	// image centre that way.
            	xoffset = (intPoints[0])-(displayWidth/2);
            	yoffset = (intPoints[1])-(displayHeight/2);
                    
            } 
            //X offset
            if (newMinX2>5) {
             	if (!(Math.abs(xoffset) > Math.abs(newMinX2-5)))
             		xoffset = newMinX2-5;
             }
             else if (newMaxX2 < displayWidth-5){
             	if (!(Math.abs(xoffset) > Math.abs(newMaxX2-(displayWidth-5))))
             		xoffset = newMaxX2-(displayWidth-5);
 
             }
            
             //Y offset 
        	if (newMinY2>5) {
         		if (!(Math.abs(yoffset) > Math.abs(newMinY2-5)))
         			yoffset = newMinY2-5;
         	}
         	else if (newMaxY2 < displayHeight-5){
         		if (!(Math.abs(yoffset) > Math.abs(newMaxY2-(displayHeight-5))))
         			yoffset = newMaxY2-(displayHeight-5);
         	}
        	        	         
        	 // Only the centre and the unrotated box move. The scale fields were already set
        	 // above.
        	 minX = newMinX - xoffset;
             maxX = newMaxX - xoffset;
             centerX = centerX - xoffset;
             minY = newMinY - yoffset;
             maxY = newMaxY - yoffset;
             centerY = centerY - yoffset;

        }
   
		/**
		 * Returns null when the edge does not cross the segment from the image centre to the
		 * display centre. Otherwise it returns a point on that segment whose distance from the
		 * display centre equals the distance from the display centre to the edge.
		 */
		private float[] getLineIntersection(float x1, float y1, float x2, float y2) {
			float[] points = { 0, 0 };
			float p1x = centerX;
			float p1y = centerY;
			float p2x = displayWidth/2;
			float p2y = displayHeight/2;
			if (linesIntersect(x1, y1, x2, y2, p1x, p1y, p2x, p2y)) {
				double dist = ptSegDist(x1, y1, x2, y2, p2x, p2y);
				float dx = p1x-p2x;
				float dy = p1y-p2y;
				// Turns that distance into a fraction of the centre-to-centre length. An edge 30
				// px away with centres 120 px apart gives 0.25, placing the point 30 px toward the
				// image centre.
				dist = (float) dist/ (float) Math.hypot(dx,dy);
				points[0] =p2x+ (float) dist*dx;
				points[1] =p2y+ (float) dist*dy;
				return points;
			}
			else
				return null;

		}
        

    	/**
    	 * Shortest distance from point (px, py) to the segment (x1, y1)-(x2, y2). It uses the
    	 * nearer endpoint when the projection falls outside the segment, and the perpendicular
    	 * distance otherwise.
    	 */
    	public double ptSegDist(double x1, double y1, double x2, double y2,
    			double px, double py)
    	{
    		// Adjust vectors relative to x1,y1
    		// x2,y2 becomes relative vector from x1,y1 to end of segment
    		x2 -= x1;
    		y2 -= y1;
    		// px,py becomes relative vector from x1,y1 to test point
    		px -= x1;
    		py -= y1;
    		
    		double dot = px * x2 + py * y2;
    		double len2;
    		if (dot <= 0.0) {
    			// px,py is on the side of x1,y1 away from x2,y2
    			// distance to segment is distance to point x1,y1
    			len2 = px * px + py * py;
    		} else {
    			// px,py becomes relative vector from test point to x2,y2
    			px = x2 - px;
    			py = y2 - py;
    			dot = px * x2 + py * y2;
    			if (dot <= 0.0) {
    				// px,py is on the side of x2,y2 away from x1,y1
    				// distance to segment is distance to point x2,y2
    				len2 = px * px + py * py;
    			} else {
    				// The squared cross product divided by the squared segment length is the
    				// squared perpendicular distance. For segment (0,0)-(4,0) and point (2,3) this
    				// is 144 / 16 = 9, so the result is 3.
    				len2 = px * y2 - py * x2;
    				len2 = len2 * len2 / (x2 * x2 + y2 * y2);
    			}
    		}
    		// Floating-point rounding can leave a tiny negative value, and sqrt of a negative
    		// would give NaN.
    		if (len2 < 0)
    			len2 = 0;
    		return Math.sqrt(len2);
    	}


        
        /**
         * Respond to a double-tap - double the scale, or reset it to 1 once both scales are at least 2
         */
        public void respondToDoubleTap() {
            // 1.5 and 1.5 become 3 and 3. With 2.5 and 1.5 they become 5 and 3, which setPosValid
            // caps to 4 and 4. Only when both are at least 2 does the scale go back to 1, and
            // setPosValid may still raise it to cover the display.
            if(scaleX < 2 || scaleY < 2) {
            	scaleX *= 2f;
            	scaleY *= 2f;
            } else {
                scaleX = 1f;
                scaleY = 1f;
            }
            setPosValid();
        }

   /**
    * Returns true if the x, y point (in screen coordinates) lies within the rotated rectangle that bounds this image,
    * i.e. the segment from the image center to the point crosses none of its edges.
    */
       public boolean containsPoint(float x, float y) {

           // First rotate and translate
    	   float UL2x = centerX+(float) ((minX-centerX)*Math.cos(angle)-(minY-centerY)*Math.sin(angle));
           float UL2y = centerY+(float) ((minX-centerX)*Math.sin(angle)+(minY-centerY)*Math.cos(angle));
           float UR2x = centerX+(float) ((maxX-centerX)*Math.cos(angle)-(minY-centerY)*Math.sin(angle));
           float UR2y = centerY+(float) ((maxX-centerX)*Math.sin(angle)+(minY-centerY)*Math.cos(angle));
           float LL2x = centerX+(float) ((minX-centerX)*Math.cos(angle)-(maxY-centerY)*Math.sin(angle));
           float LL2y = centerY+(float) ((minX-centerX)*Math.sin(angle)+(maxY-centerY)*Math.cos(angle));
           float LR2x = centerX+(float) ((maxX-centerX)*Math.cos(angle)-(maxY-centerY)*Math.sin(angle));
           float LR2y = centerY+(float) ((maxX-centerX)*Math.sin(angle)+(maxY-centerY)*Math.cos(angle));
   
           return !(linesIntersect(UL2x, UL2y, UR2x, UR2y, centerX, centerY, x, y) ||
           		linesIntersect(UL2x, UL2y, LL2x, LL2y, centerX, centerY, x, y) ||
           		linesIntersect(UR2x, UR2y, LR2x, LR2y, centerX, centerY, x, y) ||
           		linesIntersect(LL2x, LL2y, LR2x, LR2y, centerX, centerY, x, y));


        }
        
        /**
         * Draw the image in the appropriate position, scale and rotation.
         */
        public void draw(Canvas canvas) {
            // save/restore keeps the rotation from affecting anything drawn later on this canvas.
            canvas.save();
            // Because min and max are symmetric about the centre, this midpoint equals
            // centerX/centerY, so the rotation pivots on the image centre.
            float midx = (maxX + minX) / 2;
            float midy = (maxY + minY) / 2;
            
            // The bounds are the unrotated box, truncated to int; the canvas rotation does the
            // turning.
            drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
            canvas.translate(midx, midy);
            // Canvas.rotate takes degrees, so π/2 radians becomes 90.
            canvas.rotate(angle*180/( (float)Math.PI));
            canvas.translate(-midx, -midy);
            drawable.draw(canvas);
            canvas.restore();
        }
 
        
        public Drawable getDrawable() {
        	return drawable;
        }


        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }


        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }
 
        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

		public float getMinX() {
			return minX;
		}

		public float getMaxX() {
			return maxX;
		}

		public float getMinY() {
			return minY;
		}

		public float getMaxY() {
			return maxY;
		}
        
        /**
         * Segment-to-segment test using cross products. crossA and crossB give the side of A's
         * line on which each end of B lies. Ends strictly on the same side mean no intersection.
         */
        public boolean linesIntersect(double ax0, double ay0, double ax1, double ay1, 
                double bx0, double by0, double bx1, double by1)
           {

      double Adx, Ady, crossA, Bdx, Bdy, crossB;
      double cax, cbx, cay, cby;
      boolean intersect = true;

      //  A's Dx,Dy
      Adx = ax1 - ax0;
      Ady = ay1 - ay0;

      cax = bx0 - ax0;
      cbx = bx1 - ax0;
      cay = by0 - ay0;
      cby = by1 - ay0;

      crossA = (Adx*cay) - (cax * Ady);
      crossB = (Adx*cby) - (cbx * Ady);

      // For collinear segments the result is true unless B's ends both lie on one side beyond A's
      // span, measured along whichever axis A moves on. A zero-length A gives false.
      if ((crossA == 0.0) && (crossB == 0.0))
      {
         //  If both are 0.0 lines are colinear. In this case, check for a
         //  "shadow" overlap.
      	
      	if (Adx != 0.0)
      	{
          	//  lines lie along X axis (more or less)
      		if (((cbx*cax) > 0.0) &&
      				(((cax*Adx) < 0.0) ||
      				 ((Adx > 0.0) ? ((cax > Adx) && (cbx > Adx)) : ((cax < Adx) && (cbx < Adx)))))
      		{
      			intersect = false;
      		}
      	}
      	else if (Ady != 0.0)
      	{
          	//  lines lie along Y axis (more or less)
      		if (((cby*cay) > 0.0) &&
      				(((cay*Ady) < 0.0) ||
      				 ((Ady > 0.0) ? ((cay > Ady) && (cby > Ady)) : ((cay < Ady) && (cby < Ady)))))
      		{
      			intersect = false;
      		}
      	}
      	else
      	{
      	      //   AB is a point, can't generate shadow
      		intersect = false;
      	}
      }
      else 
      {
         // B's ends lie on opposite sides of A or touch it. crossC then checks A's ends against B
         // the same way.
         if ((( crossA*crossB) <= 0 ))
         {
            // then see if A lies on opposite sides of B
            double crossC = (cax*cby) - (cbx*cay);
            if ((( crossC*(crossA + crossC - crossB)) <= 0 ) )
            	return intersect;
            intersect = false;
         }
         else
         {
            intersect = false;
         }
      }

      return intersect;
   	
   }
   
    } // img class


/**
 * Stores the flag for getSingleTouch; nothing else in this view reads it.
 */
@Override
public void setSingleTouch(boolean singleTouch) {
	this.singleTouch = singleTouch;
}

public boolean getSingleTouch() {
	return singleTouch;
}
    
@Override
public void setPositionAndScaleValid(Img image) {
	// Clamps the scale to the 1 to 4 range and the cover size, then shifts the image so it keeps
	// covering the display.
	image.setPosValid();
}


/**
 * Respond to a double-tap by passing it on to the image.
 */
@Override
public void respondToDoubleTap(Img image) {
	image.respondToDoubleTap();
}

}
