/*
 * Shows a bitmap scaled into the view and lets the user drag a four-corner crop outline over it.
 * Each point is stored in units of 0 to 10000 of the image width and height, so the values do not
 * depend on view size. Points 0 to 3 are corners and 4 to 7 are side midpoints; rect mode keeps
 * the outline axis-aligned with an optional aspect ratio, and book mode lets the top and bottom
 * midpoints move on their own to mark a fold. onTouchEvent picks the nearest handle on press and
 * turns finger movement back into normalized units through the inverted image matrix, while onDraw
 * maps all points forward again. A Magnifier lens shows a zoomed part of the bitmap around a
 * dragged corner, and when a callback is set each move also pushes the four corners and a button
 * icon to it as a CropFragment.
 */
package com.calroren.mycamera3.ui.croper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import app.crop.CropFragment;

import com.calroren.mycamera3.R;

public class CroperView extends AppCompatImageView{
    /**
     * CALCULATE and RESET are the two states onTouchEvent writes into the callback fragment's
     * m_cropAction, chosen by its m_settings.canCalculate flag.
     */
    public static enum CropAction{
        CALCULATE, RESET
    }

    /**
     * Declares no methods; onTouchEvent casts whatever is set here to CropFragment, so any other
     * implementation makes a drag with a handle selected throw ClassCastException.
     */
    public static interface CropCallback{
    }

    public boolean rectMode=false;
    public float aspectRatio=-1;  //Если меньше 0, соотношение сторон не учитывается, иначе в процессе редактирования на него устанавливается жесткое ограничение.
    public CropCallback callback=null;

    public void setCallback(CropCallback callback){
        this.callback=callback;
    }

    public Bitmap crossBitmap=null;

    /**
     * Builds the 48-pixel crosshair once and caches it in crossBitmap. Each arm is drawn first as
     * a 4-pixel half-transparent white line and then as a 2-pixel black line over it, so the cross
     * shows on both light and dark image areas; xy works out to 24.5.
     */
    public Bitmap getCross(){
        if(crossBitmap==null){
            int size=48;
            Bitmap bitmap=Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(bitmap);
            canvas.drawColor(Color.TRANSPARENT);
            Paint p=new Paint();
            final float xy=0.5f*(size+1);
            p.setColor(Color.WHITE);
            p.setAlpha(128);
            p.setStrokeWidth(4);
            canvas.drawLine(0, xy, size-1, xy, p);
            canvas.drawLine(xy, 0, xy, size-1, p);
            p.setColor(Color.BLACK);
            p.setStrokeWidth(2);
            canvas.drawLine(0, xy, size-1, xy, p);
            canvas.drawLine(xy, 0, xy, size-1, p);
            crossBitmap=bitmap;
        }
        return crossBitmap;
    }

    /**
     * Zoomed lens over the bitmap: a BitmapShader paints the circle drawn in onDraw, and refresh
     * moves the shader matrix so the selected point appears at the lens centre. ACTION_DOWN fills
     * radius, centre, bounds and scale before calling refresh; scale is the horizontal scale of
     * the fitted image matrix.
     */
    public class Magnifier{
        public BitmapShader shader;
        public Matrix shaderMatrix;
        public Paint paint;
        public float radius;
        public Bitmap crossBitmap;
        public float centerX, centerY, rightBound, leftBound;
        public boolean onRight; //точка в правой половине, лупа отображается слева если true
        public float scale;
        public boolean visible=false;

        public Magnifier(){
            // Reads the outer bitmap, so it may only be created after setImageBitmap has stored a
            // non-null one; CLAMP repeats the edge pixels when the lens looks past the image
            // border.
            shader=new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shaderMatrix=new Matrix();
            paint=new Paint();
            paint.setShader(shader);
            crossBitmap=getCross();
        }

        /**
         * The selected point is turned from 0-10000 units into bitmap pixels, zoomed by 1.5 times
         * the on-screen scale, and translated so that pixel lands at (centerX, centerY). Example:
         * scale 0.5 gives zoom 0.75; a point at pixel (400, 200) with the lens centred at (60, 60)
         * gets translation (60-300, 60-150) = (-240, -90).
         */
        public void refresh(){
            if(selectedIndex==-1) return;
            final float x=(float) corners[selectedIndex].x*imageWidth/10000.0f;
            final float y=(float) corners[selectedIndex].y*imageHeight/10000.0f;
            shaderMatrix.reset();
            final float zoom=1.5f*scale;
            // The lens sits at the top of the view, so it can only cover the point when the point
            // is in the top third; even then it switches sides only once the point reaches the
            // outer third under the lens, not at the halfway line, which stops it jumping back and
            // forth near the middle.
            if(corners[selectedIndex].y<3333){ //центр в верхней трети
                if((onRight && (corners[selectedIndex].x<3333))
                        || (!onRight && (corners[selectedIndex].x>6666))){ //центр в левой или правой трети
                    updateSide();
                }
            }
            //масштабируем
            shaderMatrix.postScale(zoom, zoom);
            //смещаем, центрируя заданную точку в центре
            shaderMatrix.postTranslate(centerX-x*zoom, centerY-y*zoom);
            shader.setLocalMatrix(shaderMatrix);
        }

        /**
         * Puts the lens on the side away from the point: a point right of the middle (x above
         * 5000) places it at the left, otherwise at the right. leftBound and rightBound are the
         * image edges pushed outward by one radius, so the lens sits just outside the image when
         * there is room and against the view edge when there is not.
         */
        public final void updateSide(){
            onRight=(corners[selectedIndex].x>5000);
            if(onRight){
                centerX=Math.max(radius, leftBound);
            }else{
                centerX=Math.min(CroperView.this.getWidth()-radius, rightBound);
            }
        }
    }

    ;
    public final int lineColor=Color.rgb(0, 0, 255);
    public final int activeHandleColor=Color.rgb(255, 0, 0);
    public final int idleFillColor=Color.rgb(192, 192, 255);
    public final int activeFillColor=Color.rgb(255, 192, 192);
    /**
     * -1 means nothing is selected; ACTION_UP always sets it back to -1.
     */
    public int selectedIndex=-1; //выбранная вершина 0,1,2,3 или середина стороны 4-7
    /**
     * Finger position at ACTION_DOWN; ACTION_MOVE adds the offset from it to anchorPoint.
     */
    public float downX, downY;
    /**
     * Image matrix captured at the first ACTION_DOWN that finds one; the press and release zooms
     * are both built from copies of it.
     */
    public Matrix baseMatrix;
    public float handleRadius;
    /**
     * Normalized position of the selected point at press time, so a drag moves it by the total
     * finger offset since the press rather than by summed steps.
     */
    public Point anchorPoint;
    /**
     * Zoom pivot in view pixels: the touch position, replaced by the selected handle's mapped
     * position when a handle is hit.
     */
    public float[] touchPoint=new float[2];
    public int imageWidth, imageHeight;
    /**
     * Corners 0 to 3 are treated by onDraw's handle wedges and by setRectMode as top-left,
     * top-right, bottom-right and bottom-left; slots 4 to 7 are the midpoints of sides 0-1, 1-2,
     * 2-3 and 3-0. In rect mode slot 4 is also overwritten with the rectangle centre.
     */
    public Point[] corners=new Point[8];
    /**
     * Only set to 0, here and in setImageBitmap.
     */
    public int angle=0;
    public Bitmap bitmap=null;
    public boolean magnifierEnabled=true;
    public Magnifier magnifier=null;
    public boolean showMiddleHandles=true;
    /**
     * In book mode midpoints 4 and 6 move on their own and form a fold line, and getCorners
     * reports 0, 4, 6, 3, the part left of the fold.
     */
    public boolean bookMode=false;

    @SuppressLint("NewApi")
    public CroperView(Context context, AttributeSet attrs){
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // setLayerType is absent on old platform versions; catching NoSuchMethodError lets
        // construction go on there without the software layer.
        try{
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        catch(NoSuchMethodError e){
        }

        // 12 density-independent pixels in screen pixels; the cast requires the context to be a
        // ContextWrapper, such as an Activity.
        this.handleRadius=12*((ContextWrapper) context).getBaseContext().getResources().getDisplayMetrics().density;
        // All eight slots get a Point starting at (0, 0), so the arithmetic elsewhere never meets
        // null.
        for(int i=0; i<corners.length; ++i){
            corners[i]=new Point();
        }
    }

    /**
     * Recomputes side midpoints with integer halving. Unless all is true, book mode skips slots 4
     * and 6 so a moved fold stays put; the wrapping side 3-0 is done after the loop. Example:
     * corners 0=(1000, 2000) and 1=(5001, 2000) give slot 4 = (3000, 2000).
     */
    public final void updateMidpoints(boolean all){
        for(int i=0; i<3; ++i){
            if(all || !bookMode || (i!=0 && i!=2)){
                corners[i+4].x=(corners[i].x+corners[i+1].x)/2;
                corners[i+4].y=(corners[i].y+corners[i+1].y)/2;
            }
        }
        corners[3+4].x=(corners[3].x+corners[0].x)/2;
        corners[3+4].y=(corners[3].y+corners[0].y)/2;
    }

    /**
     * Scales the image to fit 90% of the view on the tighter axis and centres it; the
     * cross-multiplied test compares aspect ratios without division. Example: view 1000x800, image
     * 2000x1000: ww 900, hh 720, 900*1000 is not above 720*2000, so scale is 900/2000 = 0.45, the
     * image becomes 900x450 and is offset by (50, 175).
     */
    public void fitImage(){
        final int w=getWidth();
        final int h=getHeight();

        Matrix matrix=new Matrix();
        int ww=w-w/10;
        int hh=h-h/10;
        float scale=(((ww*imageHeight)>(hh*imageWidth)) ? ((float) hh)/imageHeight : ((float) ww)/imageWidth);
        matrix.postScale(scale, scale);
        matrix.postTranslate((w-imageWidth*scale)/2, (h-imageHeight*scale)/2);
        setImageMatrix(matrix);
    }

    /**
     * Fills the caller's array, which must hold four non-null Points; any exception is swallowed,
     * so a short array is left partly filled.
     */
    public void getCorners(Point[] corners){
        try{
            if(bookMode){
                corners[0].x=this.corners[0].x;
                corners[0].y=this.corners[0].y;
                corners[1].x=this.corners[4].x;
                corners[1].y=this.corners[4].y;
                corners[2].x=this.corners[6].x;
                corners[2].y=this.corners[6].y;
                corners[3].x=this.corners[3].x;
                corners[3].y=this.corners[3].y;
            }else{
                for(int i=0; i<4; ++i){
                    corners[i].x=this.corners[i].x;
                    corners[i].y=this.corners[i].y;
                }
            }
        }catch(Exception e){
        }
    }

    public int getAngle(){
        return angle;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }

    public boolean getRectMode(){
        return rectMode;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);

        Matrix matrix=new Matrix();
        int ww=w-w/10;
        int hh=h-h/10;
        float scale=(((ww*imageHeight)>(hh*imageWidth)) ? ((float) hh)/imageHeight : ((float) ww)/imageWidth);
        matrix.postScale(scale, scale);
        matrix.postTranslate((w-imageWidth*scale)/2, (h-imageHeight*scale)/2);
        setImageMatrix(matrix);
    }

    public void setBookMode(boolean f){
        bookMode=f;
    }

    /**
     * Copies corners 0 to 3 and recomputes all four midpoints, including book mode's 4 and 6, so
     * any moved fold is reset to the side centres. A null or short array is ignored silently,
     * possibly after part of it was copied.
     */
    public void setCorners(Point[] corners){
        try{
            for(int i=0; i<4; ++i){
                this.corners[i].x=corners[i].x;
                this.corners[i].y=corners[i].y;
            }
            updateMidpoints(true);
        }catch(Exception e){

        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap){
        super.setImageBitmap(bitmap);
        angle=0;
        if(bitmap!=null){
            this.bitmap=bitmap;
            imageWidth=bitmap.getWidth();
            imageHeight=bitmap.getHeight();
            if(magnifierEnabled) magnifier=new Magnifier();
        }else if(this.bitmap!=null){
            this.magnifier=null;
            this.bitmap.recycle();
            this.bitmap=null;
            System.gc();
            System.runFinalization();
            System.gc();
        }
    }

    /**
     * Turning rect mode on squares the outline by averaging: corners 0 and 3 share their mean x, 1
     * and 2 theirs, 0 and 1 share their mean y, 3 and 2 theirs. Example: 0=(1000, 1200) and
     * 3=(1400, 8000) both get x 1200. Midpoints are left as they were.
     */
    public void setRectMode(boolean f){
        rectMode=f;
        if(f && corners!=null && corners[0]!=null){
            corners[0].x=(corners[0].x+corners[3].x)/2;
            corners[3].x=corners[0].x;
            corners[1].x=(corners[1].x+corners[2].x)/2;
            corners[2].x=corners[1].x;
            corners[0].y=(corners[0].y+corners[1].y)/2;
            corners[1].y=corners[0].y;
            corners[3].y=(corners[3].y+corners[2].y)/2;
            corners[2].y=corners[3].y;
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        if(corners[0]!=null && bitmap!=null){
            float[] pts=new float[16];
            for(int i=0; i<8; ++i){
                pts[i*2]=(float) corners[i].x*imageWidth/10000.0f;
                pts[2*i+1]=(float) corners[i].y*imageHeight/10000.0f;
            }
            getImageMatrix().mapPoints(pts);
            Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG);
            DashPathEffect dashEffect=new DashPathEffect(new float[]{3, 3}, 1);

            for(int i=0; i<4; ++i){
                paint.setColor(lineColor);
                paint.setPathEffect(dashEffect);
                paint.setStrokeWidth(2);

                float x0=pts[2*i];
                float y0=pts[2*i+1];
                float x1=(i==3) ? pts[0] : pts[2*(i+1)];
                float y1=(i==3) ? pts[1] : pts[2*(i+1)+1];
                float startX=x0;
                float startY=y0;
                // In book mode the top side is drawn as 0 to 4 then 4 to 1, and the bottom as 2 to
                // 6 then 6 to 3, so those sides bend through the free midpoints.
                if(bookMode){
                    if(i==0){
                        startX=pts[8];
                        startY=pts[9];
                        canvas.drawLine(x0, y0, startX, startY, paint);
                        x1=pts[2];
                        y1=pts[3];
                    }else if(i==2){
                        startX=pts[12];
                        startY=pts[13];
                        canvas.drawLine(x0, y0, startX, startY, paint);
                        x1=pts[6];
                        y1=pts[7];
                    }
                }
                canvas.drawLine(startX, startY, x1, y1, paint);

                // Each corner handle is a three-quarter disc whose missing quarter points into the
                // outline. Angles run clockwise from the positive x axis on the y-down canvas, so
                // corner 0 starts at 90 and leaves out 0 to 90, the lower-right quarter.
                float startAngle=(i==0 ? 90
                        : (i==1 ? 180
                        : (i==2 ? 270
                        : (i==3 ? 0
                        : 0))));
                float sweepAngle=(i==0 ? 270
                        : (i==1 ? 270
                        : (i==2 ? 270
                        : (i==3 ? 270
                        : 0.0f))));

                paint.setPathEffect(null);
                paint.setStrokeWidth(8);
                RadialGradient fillGradient;
                // The selected handle is marked by its gradient colours; the colour set on paint
                // here is replaced before paint draws another line.
                if(i==selectedIndex){  //Выделенная точка
                    paint.setColor(activeHandleColor);
                    fillGradient=new RadialGradient(x0, y0, handleRadius,
                            activeFillColor, activeHandleColor, Shader.TileMode.MIRROR);
                }else{
                    fillGradient=new RadialGradient(x0, y0, handleRadius,
                            idleFillColor, lineColor, Shader.TileMode.MIRROR);
                }
                fill.setShader(fillGradient);
                RectF mRect=new RectF(x0-handleRadius, y0-handleRadius, x0+handleRadius, y0+handleRadius);
                canvas.drawArc(mRect, startAngle, sweepAngle, true, fill);
            } //end of for

            // The fold line joins midpoints 4 and 6.
            if(bookMode){
                paint.setColor(lineColor);
                paint.setPathEffect(dashEffect);
                paint.setStrokeWidth(2);
                canvas.drawLine(pts[8], pts[9], pts[12], pts[13], paint);
            }
            // With book mode alone, only 4 and 6, the fold ends, are drawn; rect mode hides all
            // midpoint handles.
            if((showMiddleHandles || bookMode) && !rectMode){ //вывод промежуточных точек
                for(int i=4; i<8; ++i){
                    if(showMiddleHandles || (i!=5 && i!=7)){
                        float x0=pts[2*i];
                        float y0=pts[2*i+1];

                        paint.setPathEffect(null);
                        paint.setStrokeWidth(8);
                        RadialGradient fillGradient;
                        if(i==selectedIndex){  //Выделенная точка
                            paint.setColor(activeHandleColor);
                            fillGradient=new RadialGradient(x0, y0, handleRadius,
                                    activeFillColor, activeHandleColor, Shader.TileMode.MIRROR);
                        }else{
                            fillGradient=new RadialGradient(x0, y0, handleRadius,
                                    idleFillColor, lineColor, Shader.TileMode.MIRROR);
                        }
                        fill.setShader(fillGradient);
                        RectF mRect=new RectF(x0-handleRadius, y0-handleRadius, x0+handleRadius, y0+handleRadius);
                        float startAngle, sweepAngle;
                        // Half discs facing outward: 4 covers the upper half (180 to 360), 5 the
                        // right, 6 the lower and 7 the left.
                        startAngle=(i==4 ? 180
                                : (i==5 ? 270
                                : (i==6 ? 0
                                : (i==7 ? 90
                                : 0))));
                        sweepAngle=(i==4 ? 180
                                : (i==5 ? 180
                                : (i==6 ? 180
                                : (i==7 ? 180
                                : 0.0f))));
                        canvas.drawArc(mRect, startAngle, sweepAngle, true, fill);
                    }
                }
            }
        }
        if(magnifier!=null && magnifier.visible){
            //рисуем круг с лупой
            canvas.drawCircle(magnifier.centerX, magnifier.centerY, magnifier.radius, magnifier.paint);
            //рисуем крестик
            Rect src=new Rect(0, 0, magnifier.crossBitmap.getWidth(), magnifier.crossBitmap.getHeight());
            // The crosshair is scaled into a square half the lens radius across, centred on the
            // lens.
            int r=(int) (0.25f*magnifier.radius);
            Rect dst=new Rect((int) magnifier.centerX-r, (int) magnifier.centerY-r, (int) magnifier.centerX+r, (int) magnifier.centerY+r);
            canvas.drawBitmap(magnifier.crossBitmap, src, dst, null);
        }
    }

    /**
     * Rect mode only, and only for corners 0 to 3. The dragged corner first carries neighbour1,
     * which shares its x, and neighbour2, which shares its y, keeping a rectangle. With a ratio
     * set, width is read from side 0-1 and height from side 0-3, the longer one is cut back, and
     * the dragged corner moves so the opposite corner stays. Example: ratio 1.5, width 8000,
     * height 4000: 8000 exceeds 6000, so width becomes 6000 and height stays 4000.
     */
    public final void enforceAspectRatio(){
        if(!rectMode) return;
        int neighbour1, neighbour2;
        if(selectedIndex==0){
            neighbour1=3;
            neighbour2=1;
        }else if(selectedIndex==1){
            neighbour1=2;
            neighbour2=0;
        }else if(selectedIndex==2){
            neighbour1=1;
            neighbour2=3;
        }else if(selectedIndex==3){
            neighbour1=0;
            neighbour2=2;
        }else{
            return;
        }
        corners[neighbour1].x=corners[selectedIndex].x;
        corners[neighbour2].y=corners[selectedIndex].y;
        if(aspectRatio<0) return;
        int deltaX=corners[1].x-corners[0].x;
        int deltaY=corners[3].y-corners[0].y;
        int resX, resY;
        if(deltaX>deltaY*aspectRatio){ //Limit horizontal spread
            resX=(int) (deltaY*aspectRatio+0.5);
            resY=deltaY;
        }else{ //Limit vertical spread
            resX=deltaX;
            resY=(int) (deltaX/aspectRatio+0.5);
        }
        // Each case measures from the corners that share x or y with the opposite corner, e.g.
        // dragging 2 keeps 0's x and y as the origin.
        switch(selectedIndex){
            case 0:
                corners[0].x=corners[1].x-resX;
                corners[0].y=corners[3].y-resY;
                break;
            case 1:
                corners[1].x=corners[0].x+resX;
                corners[1].y=corners[3].y-resY;
                break;
            case 2:
                corners[2].x=corners[0].x+resX;
                corners[2].y=corners[0].y+resY;
                break;
            case 3:
                corners[3].x=corners[1].x-resX;
                corners[3].y=corners[0].y+resY;
                break;
        }
        // the neighbours follow the shrunk corner, so the rectangle stays one
        corners[neighbour1].x=corners[selectedIndex].x;
        corners[neighbour2].y=corners[selectedIndex].y;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean handled=true;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:{
                // Kept after the first press, so every later press and release zooms relative to
                // this fitted matrix.
                if(baseMatrix==null){
                    baseMatrix=getImageMatrix();
                }
                if(baseMatrix==null){
                    handled=super.onTouchEvent(event);
                    break;
                }
                Matrix matrix=new Matrix(baseMatrix);
                // Without a magnifier the image is zoomed by 1.5 around the pivot; with one the
                // lens does the zooming and the scale stays 1.
                final float scale=((magnifier==null) ? 1.5f : 1.0f);
                downX=event.getX();
                downY=event.getY();
                setScaleType(ImageView.ScaleType.MATRIX);

                final float x=event.getX();
                final float y=event.getY();
                try{
                    float[] pts=new float[16];
                    for(int i=0; i<8; ++i){
                        pts[i*2]=(float) corners[i].x*imageWidth/10000.0f;
                        pts[2*i+1]=(float) corners[i].y*imageHeight/10000.0f;
                    }
                    getImageMatrix().mapPoints(pts);
                    int index=-1;

                    // In rect mode, slot 4 is reused as the rectangle centre and made hit-testable
                    // so the whole rectangle can be dragged. pts was mapped before this update, so
                    // the centre is mapped into it again.
                    int nearestTest=(showMiddleHandles || bookMode) && !rectMode ? 8 : 4;
                    if(rectMode){
                        ++nearestTest;
                        corners[4].x=(corners[0].x+corners[1].x)/2;
                        corners[4].y=(corners[0].y+corners[3].y)/2;
                        getImageMatrix().mapPoints(pts, 8, new float[]{(float) corners[4].x*imageWidth/10000.0f, (float) corners[4].y*imageHeight/10000.0f}, 0, 1);
                    }
                    //ищем ближайший угол
                    float min_r2=0x1000000;
                    for(int i=0; i<nearestTest; ++i){
                        float x0=pts[2*i];
                        float y0=pts[2*i+1];
                        float r2=(x0-x)*(x0-x)+(y0-y)*(y0-y);
                        if(r2<min_r2){
                            index=i;
                            min_r2=r2;
                        }
                    }
                    selectedIndex=index;
                    //запрет на выделение промежуточных точек 5 и 7
                    if(!showMiddleHandles && (index==5 || index==7)) selectedIndex=-1;
                }catch(Exception e){
                    selectedIndex=-1;
                }

                touchPoint[0]=event.getX();
                touchPoint[1]=event.getY();

                if(selectedIndex>=0){
                    anchorPoint=new Point(corners[selectedIndex].x, corners[selectedIndex].y);
                    // Integer arithmetic truncates the handle to whole bitmap pixels before
                    // mapping through baseMatrix, e.g. x 3333 on a 1001-pixel width gives 333.
                    touchPoint[0]=corners[selectedIndex].x*imageWidth/10000;
                    touchPoint[1]=corners[selectedIndex].y*imageHeight/10000;
                    baseMatrix.mapPoints(touchPoint);
                }

                matrix.postScale(scale, scale, touchPoint[0], touchPoint[1]);

                setImageMatrix(matrix);
                // The lens follows corners, or any handle in book mode; its radius is an eighth of
                // the shorter view side in whole pixels, and centerY equal to it puts the lens
                // against the top edge.
                if(magnifier!=null && 0<=selectedIndex && (selectedIndex<4 || bookMode)){
                    //включаем лупу
                    float[] values=new float[9];
                    baseMatrix.getValues(values);
                    magnifier.scale=values[0];
                    magnifier.radius=Math.min(getWidth(), getHeight())/8;
                    magnifier.centerY=magnifier.radius;
                    magnifier.visible=true;

                    //определяем левую и правую границы для перемещения лупы
                    float[] lrBounds=new float[]{0, 0, bitmap.getWidth(), 0};
                    baseMatrix.mapPoints(lrBounds);//координаты в пределах imageView
                    magnifier.rightBound=lrBounds[2]+magnifier.radius;
                    magnifier.leftBound=lrBounds[0]-magnifier.radius;
                    magnifier.updateSide();

                    magnifier.refresh();
                }
                invalidate();
            }
            break;
            case MotionEvent.ACTION_MOVE:{
                // The press-time point is mapped to view pixels, shifted by the finger's offset
                // since the press, and mapped back through the inverted matrix; a matrix that
                // cannot be inverted skips the move. Example: a 2000-pixel-wide image at scale 0.5
                // and a 100-pixel drag right moves the point 200 bitmap pixels, which is 1000
                // units.
                if(selectedIndex!=-1){
                    Matrix matrix=new Matrix();
                    if(getImageMatrix().invert(matrix)){
                        //перемещаем точку
                        float[] pts=new float[2];
                        pts[0]=(float) anchorPoint.x*imageWidth/10000.0f;
                        pts[1]=(float) anchorPoint.y*imageHeight/10000.0f;
                        getImageMatrix().mapPoints(pts);
                        pts[0]=pts[0]+(event.getX()-downX);
                        pts[1]=pts[1]+(event.getY()-downY);
                        matrix.mapPoints(pts);
                        if(selectedIndex<4){ //перемещение угла
                            corners[selectedIndex].x=(int) (pts[0]*10000.0f/imageWidth);
                            corners[selectedIndex].y=(int) (pts[1]*10000.0f/imageHeight);
                            enforceAspectRatio();
                            updateMidpoints(false);
                        }else if(rectMode && selectedIndex==4){ //перемещение всего прямоуг.
                            int dx=(int) (pts[0]*10000.0f/imageWidth)-corners[4].x;
                            int dy=(int) (pts[1]*10000.0f/imageHeight)-corners[4].y;
                            for(int i=0; i<5; ++i){
                                corners[i].x+=dx;
                                corners[i].y+=dy;
                            }
                        }else{ //перемещение середины стороны
                            int dx=(int) (pts[0]*10000.0f/imageWidth)-corners[selectedIndex].x;
                            int dy=(int) (pts[1]*10000.0f/imageHeight)-corners[selectedIndex].y;
                            // A book-mode fold end moves alone; any other midpoint carries both
                            // ends of its side, i-4 and i-3, with 7 wrapping to corners 0 and 3.
                            if(bookMode && (selectedIndex==4 || selectedIndex==6)){
                                corners[selectedIndex].x+=dx;
                                corners[selectedIndex].y+=dy;
                            }else{
                                if(selectedIndex!=7){
                                    corners[selectedIndex-4].x+=dx;
                                    corners[selectedIndex-3].x+=dx;
                                    corners[selectedIndex-4].y+=dy;
                                    corners[selectedIndex-3].y+=dy;
                                }else{
                                    corners[0].x+=dx;
                                    corners[3].x+=dx;
                                    corners[0].y+=dy;
                                    corners[3].y+=dy;
                                }
                                enforceAspectRatio();
                                updateMidpoints(false);
                            }
                        }

                        // Same condition the press used to show the lens, so the zoomed view
                        // follows the dragged point.
                        if(magnifier!=null && (0<=selectedIndex && selectedIndex<4 || bookMode)) magnifier.refresh();
                        invalidate();
                        // The reselect button icon is switched to match canCalculate, with
                        // setImageResource called only when the stored action changes; fresh
                        // copies of corners 0 to 3 then replace m_settings.points, so later drags
                        // do not alter the stored points.
                        if(callback!=null){
                            /*Перерисовка кисточки на кнопке*/
                            ImageButton mButton=(ImageButton)((CropFragment)callback).getActivity().findViewById(R.id.reselect);
                            if(((CropFragment)callback).m_settings.canCalculate){
                                if(((CropFragment)callback).m_cropAction!=CropAction.CALCULATE){
                                    mButton.setImageResource(R.drawable.crop);
                                    ((CropFragment)callback).m_cropAction=CropAction.CALCULATE;
                                }
                            }else{
                                if(((CropFragment)callback).m_cropAction!=CropAction.RESET){
                                    mButton.setImageResource(R.drawable.select_all);
                                    ((CropFragment)callback).m_cropAction=CropAction.RESET;
                                }
                            }
                            Point[] points=new Point[4];
                            for(int i=0; i<4; ++i){
                                points[i]=new Point(corners[i]);
                            }
                            ((CropFragment)callback).m_settings.points=points;

                        }
                    }
                }
                handled=super.onTouchEvent(event);
            }
            break;
            case MotionEvent.ACTION_UP:{
                // Release rebuilds the matrix from baseMatrix, scaling by 2/3 around the same
                // pivot when there is no magnifier and by 1 otherwise, and hides the lens for
                // corners or in book mode.
                if(baseMatrix==null){
                    handled=super.onTouchEvent(event);
                    break;
                }
                Matrix matrix=new Matrix(baseMatrix);
                float scale=((magnifier==null) ? (2.0f/3.0f) : 1.0f);

                matrix.postScale(scale, scale, touchPoint[0], touchPoint[1]);

                setScaleType(ImageView.ScaleType.MATRIX);
                setImageMatrix(matrix);
                if(magnifier!=null && (0<=selectedIndex && selectedIndex<4 || bookMode)) magnifier.visible=false;
                // Clearing the selection ends the drag; moves are ignored until the next press
                // selects a handle.
                selectedIndex=-1;
                invalidate();
            }
            break;
            default:
                handled=super.onTouchEvent(event);
                break;
        }
        return handled;
    }
}
