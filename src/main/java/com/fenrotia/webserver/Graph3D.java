/*
 * Keeps the state of one 3D graph: an ordered list of named GraphMesh objects, camera and scale
 * values, a projection matrix, and three axis MeshBuffers read from a binary file. getOrCreateMesh
 * creates or resets meshes. updateBounds then registers each one, chooses the focus mesh (largest
 * opacity[0] with a non-zero layer) and aligns the other meshes to it. recalcScale and arrange
 * compute camera positions from the combined bounds of the meshes. sendGraphState queues a
 * tab-separated text command for the window. writeResponse streams an HTTP/1.0 response with a
 * little-endian binary body selected by a request code. focusMesh, maxExtent and maxRange keep
 * their values between calls.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

final public class Graph3D {

	/**
	 * Static, so one value for every graph. When true, recalcScale skips fitting to the bounds,
	 * and sendGraphState sends "1" after the graph index instead of "0".
	 */
	public static boolean fixedScale=false;
	
	public static float baseScale=100.0f;
	
    
    /**
     * width and height are the viewport size that arrange passes to Matrix.projectPoint, and the
     * limits it clamps the projected point to.
     */
    public int width;
    public int height;

    public CtrlWin window;
    public int graphId;
    /**
     * Set by setOffset. offsetArray keeps the caller's array reference, and offsetCount is stored
     * as given.
     */
    public int offsetCount;
    public float[] offsetArray;

    GraphItem rect;
    public Object owner;
    public boolean visible;
    
    /**
     * A non-zero value makes wakeWaiters call notify and reset the value to zero. Zero makes
     * wakeWaiters return without locking.
     */
    byte waiters;
                        
    /**
     * The constructor replaces this with the three axis primitives built by Primitive.buildAxes.
     * sendGraphState casts each element to Primitive and writes it.
     */
    public Vector listeners;
    /**
     * Ordered GraphMesh list. Element 0 is the "current" mesh for arrange and onClick, and the
     * fallback in writeResponse when no name matches.
     */
    public Vector meshes;

	public int mode;
	 public boolean needsRedraw;
	 public long lastTime;
	 public long startTime;
	 public long stamp;
	 public int selectedIndex;
	 /**
	  * -1 means nothing is picked. In that state updateBounds resets the focus camera and realigns
	  * every mesh.
	  */
	 public int pickedIndex;
	 public boolean pickEnabled;
	 /**
	  * arrange reads this flag. When false, storedPos becomes the view centre. When true and
	  * recenter is false, the previous centre in lastPos is reused.
	  */
	 public boolean useStoredPos;
	 public boolean recenter;
	 
	 public float[] storedPos;
	 /**
	  * Last view centre, written by recalcScale (box centre) and arrange.
	  */
	 float[] lastPos;
	 public int viewMode;
	 /**
	  * recalcScale resets this to 2. It is replaced only when a focus mesh exists and either the
	  * fixed-scale texture branch or the bounds fit applies.
	  */
	 public float scaleFactor;
	 /**
	  * Largest box dimension times 10, never below 1. For example, a 0.05-wide box gives 0.5,
	  * which is raised to 1.
	  */
	 public float extent;
	 /**
	  * 16 floats, set to identity by the constructor and by arrange. arrange then premultiplies it
	  * by a caller transform when one is given.
	  */
	 public float[] projectionMatrix;
	 public float[] modelMatrix;
	 
	 public boolean matricesValid;
	 
	 public boolean inverted;
	 public boolean dataReady;
	 public boolean enabled;
	 	 
	 public int labelCount;	
	 public int tickCount;
	 /**
	  * Written raw in the default branch of writeResponse, so it must be non-null when a visible
	  * mesh is requested.
	  */
	 public ByteBuffer extraData;
	 /**
	  * primaryAxes and secondaryAxes hold MeshBuffer elements that the default branch of
	  * writeResponse serialises in that order. Both must be non-null there.
	  */
	 public Vector primaryAxes;
	 public Vector secondaryAxes;
	 public Object syncLock;
	 public boolean busy;
	 /**
	  * Three buffers filled by loadAxisFile. A null axes[0] means the file was not loaded;
	  * sendGraphState reports it as "0", and request 998 in writeResponse dereferences all three.
	  */
	 public MeshBuffer[] axes;
	 /**
	  * Set from the 4-byte header values at the start of the axis file.
	  */
	 public int textureDim;
	 public int alignOutput;
	 public boolean pending;
	 /**
	  * Largest opacity[0] seen among meshes with a non-zero layer. updateBounds divides each
	  * mesh's opacity by it to get the mesh's scaleFactor.
	  */
	 public float maxExtent;
	 /**
	  * Largest alpha[0] seen, or the alpha of the only mesh. recalcScale divides the fitted length
	  * by it, so with float division a zero value gives an infinite or NaN scale.
	  */
	 public float maxRange;
	 /**
	  * The reference mesh for alignMesh. It is chosen in updateBounds and stays null until some
	  * mesh has a non-zero layer and an opacity above zero.
	  */
	 GraphMesh focusMesh;
    
	    
	 /**
	  * After resetting every field, stores the window and id, builds three axis primitives (one
	  * per unit direction), and looks up the control index. When the id is not on the page it logs
	  * an error and skips the matrix reset and the axis file load. w must be non-null, because
	  * window.page is read.
	  */
	 public Graph3D(final CtrlWin w, final int id, final float[] offsets, final int count) {
		    super();
		    offsetCount = 0;
		    window = null;
		    graphId = 0;
		    rect = null;
		    owner = null;
	        visible = true;
		    waiters = 0;
		    listeners = null;
		    meshes = new Vector(12, 10);
		    mode = 0;
		    needsRedraw = true;
		    lastTime = -1L;
		    startTime = -1L;
		    stamp = -1L;
		    selectedIndex = -1;
		    pickedIndex = -1;
		    pickEnabled = false;
		    useStoredPos = true;
		    recenter = true;
		    storedPos = new float[3];
		    lastPos = new float[3];
		    viewMode = 0;
		    scaleFactor=2.0f;
		    extent = 1.0f;
		    projectionMatrix = new float[16];
		    modelMatrix = new float[16];
		    matricesValid = true;
		    inverted = false;
		    dataReady = true;
		    enabled = true;
		    labelCount = 0;
		    tickCount = 0;
		    extraData = null;
		    primaryAxes = null;
		    secondaryAxes = null;
		    syncLock = new Object();
		    busy = false;
		    axes = new MeshBuffer[3];
		    textureDim = 0;
		    alignOutput = 0;
		    pending = false;
		    maxExtent = 0.0f;
		    maxRange = 0.0f;
	        window=w;
	        
	        graphId=id;
	        
	        this.setOffset(offsets, count);
	        
	        // Every axis starts at the origin. Each row of matrix has a 1 in its axis' slot and a
	        // 1 in its fourth slot, and is passed with the matching unit direction.
	        final float[] O = { 0.0f, 0.0f, 0.0f };
	        final Vector children = new Vector(12,10);

	        
	        final float[][] matrix = new float[3][4];
	        matrix[0][0] = 1.0f;
	        matrix[0][1] = 0.0f;
	        matrix[0][2] = 0.0f;
	        matrix[0][3] = 1.0f;
	        matrix[1][0] = 0.0f;
	        matrix[1][1] = 1.0f;
	        matrix[1][2] = 0.0f;
	        matrix[1][3] = 1.0f;
	        matrix[2][0] = 0.0f;
	        matrix[2][1] = 0.0f;
	        matrix[2][2] = 1.0f;
	        matrix[2][3] = 1.0f;
	        final float[][] axis = { { 1.0f, 0.0f, 0.0f }, { 0.0f, 1.0f, 0.0f }, { 0.0f, 0.0f, 1.0f } };
	        	        
	        Primitive.buildAxes(O, axis[0], matrix[0], children);
            Primitive.buildAxes(O, axis[1], matrix[1], children);
            Primitive.buildAxes(O, axis[2], matrix[2], children);
                        
	        this.listeners = children;
	        
	        // indexOfControl returns -1 when the id is not found, which selects the error branch
	        // below.
	        final int j = window.page.indexOfControl(graphId);
	        
	        if (j == -1) {
	            ServerConfig.logError("MyGraph : wrong id");
	        } 
	        else {
	            Matrix.setIdentity(projectionMatrix);
	            Matrix.setIdentity(modelMatrix);
	            
	            dataReady=true;
	            matricesValid=true;
	            inverted=false;
	            
	            // Reads the file only while axes[0] is null, so the file is read at most once per
	            // instance unless that slot is cleared.
	            loadAxisFile();
	              
	            if (window.session != null) {
	                    final ControlItem ci = (ControlItem) window.page.controls.elementAt(j);
	                    if (ci == null) {
	                        ServerConfig.logError("MyGraph: wrong id");
	                    }
	            }
	            
	        }
	    }
	
	/**
	 * Linear scan that returns the first mesh whose name equals s, so with duplicate names the
	 * earlier mesh wins. A null s returns null without scanning. Each stored mesh must have a
	 * non-null name, because equals is called on it.
	 */
	public final GraphMesh findMesh(final String s) {
		
		if (s!=null){
			for (int i = 0; i < meshes.size(); i++) {
		    final GraphMesh gs = (GraphMesh) meshes.elementAt(i);
		    if (gs.name.equals(s)) {
		        return gs;
		    }
		  }
	  }
	    
	  return null;
	}

	
	/**
	 * Always resets the view flags and sets scaleFactor to 2 first. Without a focus mesh it stops
	 * there. With fixedScale set, it places the focus mesh at minus its scale and aligns all
	 * meshes. Otherwise it fits the camera to the union box of the meshes' children and stores the
	 * box centre in lastPos.
	 */
	final void recalcScale() {
        scaleFactor = 2.0f;
        pickedIndex = -1;
        useStoredPos = true;
        recenter = true;
        
        if (focusMesh == null) {
            return;
        }
        
        if (Graph3D.fixedScale) {
            for (int n = 0; n < 3; ++n) {
                focusMesh.cameraPosition[n] = -focusMesh.scale[n];
            }
            for (int n2 = 0; n2 < meshes.size(); ++n2) {
                final GraphMesh gs2 = (GraphMesh) meshes.elementAt(n2);
                alignMesh(gs2);
            }
            // The scale is 1.5 times the mean pivot-minus-offset span. For example, spans 2, 4 and
            // 6 give 12 × 1.5 / 3 = 6. It applies only when texturePath is set and is not the
            // literal "all".
            if (focusMesh.texturePath != null && !focusMesh.texturePath.equals("all")) {
            	scaleFactor = 1.5f * (focusMesh.pivot[0] - focusMesh.offset[0] + focusMesh.pivot[1] - focusMesh.offset[1] + focusMesh.pivot[2] - focusMesh.offset[2]) / 3.0f;
            	
            }
            return;
        }
        
        final float[] O = { 0.0f, 0.0f, 0.0f };
        final float[] scratch = { 0.0f, 0.0f, 0.0f };
        // When no child matches, computeBounds returns false, and scaleFactor stays 2 with
        // recenter still true.
        if (computeBounds(O, scratch)) {
            
        	extent = 0.0f;
            for (int i = 0; i < 3; i++) {
                final float dim = scratch[i]-O[i];
                if (dim > extent) {
                    extent = dim;
                }
            }
             
            extent *= 10.0f;
            if (extent < 1.0) {
                extent = 1.0f;
            }
            
            final float[] c = { 0.0f, 0.0f, 0.0f };
            c[0] = (O[0] + scratch[0]) / 2.0f;
            c[1] = (O[1] + scratch[1]) / 2.0f;
            c[2] = (O[2] + scratch[2]) / 2.0f;
            final float[] O2 = { 0.0f, 0.0f, 0.0f, 0.0f };
            focusMesh.updateWorldMatrix(true, false);
            // The focus world matrix is inverted, and the point (0, 0, 0.5, 1) is mapped through
            // the inverse. The camera is then placed at minus the box centre minus that mapped
            // point.
            final float[] inverseTransform = Matrix.copyMatrix(null);
            Matrix.invertMatrix(focusMesh.worldMatrix, inverseTransform);
            final float[] depthOffset = { 0.0f, 0.0f, 0.5f, 1.0f };
            Matrix.multiplyVector(inverseTransform, depthOffset, O2);
            
            for (int n4 = 0; n4 < 3; ++n4) {
                focusMesh.cameraPosition[n4] = -(c[n4] - O2[n4]);
            }
            
            // Mean box dimension times 1.5, divided by maxRange. For example, dimensions 2, 4 and
            // 6 with maxRange 2 give 12 × 1.5 / 3 / 2 = 3.
            final float len = (scratch[0]-O[0]+scratch[1]-O[1]+scratch[2]-O[2])*1.5f/3.f/maxRange;
                        
            scaleFactor = len;
                        
            // Clearing recenter with lastPos set to the centre lets arrange reuse this centre
            // while useStoredPos is true.
            recenter = false;
            for (int j = 0; j < 3; j++) {
                lastPos[j] = c[j];
            }
        }
    }

	
	/**
	 * Builds the axis-aligned union box of every child Mesh whose groupKey occurs as a substring
	 * of its parent's texturePath; a null texturePath accepts all children. The first match seeds
	 * both outputs. The outputs are only written when true is returned. When texturePath is
	 * non-null, groupKey must be non-null, because indexOf(null) throws.
	 */
	private boolean computeBounds(final float[] out1, final float[] out2) {
	    boolean start = false;
	    for (int i = 0; i < meshes.size(); i++) {
	        final GraphMesh gs = (GraphMesh) meshes.elementAt(i);
	        for (int j = 0; j < gs.children.size(); j++) {
	            final Mesh mi = (Mesh) gs.children.elementAt(j);
	            if (gs.texturePath == null || gs.texturePath.indexOf(mi.groupKey) != -1) {
	                if (!start) {
	                    out1[0] = mi.minBounds[0];
	                    out1[1] = mi.minBounds[1];
	                    out1[2] = mi.minBounds[2];
	                    out2[0] = mi.maxBounds[0];
	                    out2[1] = mi.maxBounds[1];
	                    out2[2] = mi.maxBounds[2];
	                    start = true;
	                }
	                else {
	                    if (mi.minBounds[0] < out1[0]) {
	                        out1[0] = mi.minBounds[0];
	                    }
	                    if (mi.minBounds[1] < out1[1]) {
	                        out1[1] = mi.minBounds[1];
	                    }
	                    if (mi.minBounds[2] < out1[2]) {
	                        out1[2] = mi.minBounds[2];
	                    }
	                    if (mi.maxBounds[0] > out2[0]) {
	                        out2[0] = mi.maxBounds[0];
	                    }
	                    if (mi.maxBounds[1] > out2[1]) {
	                        out2[1] = mi.maxBounds[1];
	                    }
	                    if (mi.maxBounds[2] > out2[2]) {
	                        out2[2] = mi.maxBounds[2];
	                    }
	                }
	            }
	        }
	    }
	    return start;
	}
	
	/**
	 * The focus mesh is simply placed at minus its scale. Any other mesh gets a point from
	 * Mesh.toNormalized of its rotation against the focus mesh's rotation and alpha. That point
	 * goes through the focus world matrix, then through the inverse of this mesh's own world
	 * matrix. The mesh's own toNormalized term is then subtracted to give its camera position.
	 */
	private void alignMesh(final GraphMesh gs) {
	   
	   // with no focus mesh yet there is nothing to align to
	   if (focusMesh == null)
	       return;
	   if (gs == focusMesh) {
	       for (int i = 0; i < 3; i++) {
	           gs.cameraPosition[i] = -gs.scale[i];
	       }
	       return;
	   }
	    
	   final float[] focusWorld = { 0.0f, 0.0f, 0.0f, 1.0f };
	    
	   for (int i = 0; i < 3; i++) {
	       focusWorld[i] = Mesh.toNormalized(gs.rotation[i], focusMesh.rotation[i], focusMesh.alpha[0]);
	   }
	    
	focusMesh.updateWorldMatrix(true, true);
	    
	    Matrix.multiplyVector(focusMesh.worldMatrix, focusWorld, null);
	    final float[] worldOrigin = gs.cameraPosition;
	    // worldOrigin is the same array as gs.cameraPosition, not a copy, so all three camera
	    // components are zero when the world matrix is recomputed next.
	    gs.cameraPosition[2] = (worldOrigin[0] = (worldOrigin[1] = 0.0f));
	    gs.updateWorldMatrix(true, true);
	    final float[] inverseTransform = new float[16];
	    Matrix.invertMatrix(gs.worldMatrix, inverseTransform);
	    
	    Matrix.multiplyVector(inverseTransform, focusWorld, null);
	    
	    final float[] O = { 0.0f, 0.0f, 0.0f, 1.0f };
	    
	        for (int i = 0; i < 3; i++) {
	            O[i] = Mesh.toNormalized(gs.rotation[i], gs.rotation[i], gs.alpha[0]);
	            gs.cameraPosition[i] = focusWorld[i] - O[i];
	        }
	    
		}
	
	/**
	 * Reads the little-endian axis file: two int header values, then, for each of three axes, the
	 * colorType, texType and total ints, a 132-byte block of floats, and the raw buffer bytes. A
	 * missing, non-regular or empty file is logged and leaves axes untouched. A short header read
	 * only prints a message and parsing continues.
	 */
	private void loadAxisFile() {
		
	if (axes[0]==null) {
	    final String s = FileUtil.resolvePath("@data/xyz.icm");
	    final File file = new File(s);
	    if (!file.exists() || !file.isFile() || file.length() == 0L) {
	        System.out.println("Axisn:bad file " + s);
	        return;
	    }
	    
	        try {
	            final BufferedInputStream dataInputStream = new BufferedInputStream(new FileInputStream(file));
	            
	            
	            // The same four bytes are reused. The rewind before each read returns the position
	            // to 0 so getInt decodes the bytes just read, not the next slot.
	            ByteBuffer tempByteBuffer = ByteBuffer.allocate(4);
	            tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	            
	           final int len1=4;
	           tempByteBuffer.rewind();
	           if (dataInputStream.read(tempByteBuffer.array(),0, len1) != len1) {
	            	
	            	System.out.println("ax texture width not enough bytes!");
	            }
	           this.textureDim=tempByteBuffer.getInt();
	           
	           tempByteBuffer.rewind();
	           if (dataInputStream.read(tempByteBuffer.array(),0, len1) != len1) {
	            	
	            	System.out.println("ax texture height  not enough bytes!");
	            }
	           this.textureDim=tempByteBuffer.getInt();
	   
	           for (int i = 0; i < 3; i++) {	           
	            
	            tempByteBuffer.rewind();
	            dataInputStream.read(tempByteBuffer.array(), 0, len1);
	            final int colorType = tempByteBuffer.getInt();
	            tempByteBuffer.rewind();
	            dataInputStream.read(tempByteBuffer.array(), 0, len1);
	            final int texType = tempByteBuffer.getInt();
	            tempByteBuffer.rewind();
	            dataInputStream.read(tempByteBuffer.array(), 0, len1);
	            int total = tempByteBuffer.getInt();
	             MeshBuffer as;
	             // An existing buffer is reallocated in place, so other holders of the same
	             // MeshBuffer see the new data.
	             if (this.axes[i] != null) {
	             	as = this.axes[i];
	                as.allocate(total, colorType, texType);
	            }
	            else {
	            	as = new MeshBuffer(null, total, colorType, texType);
	                this.axes[i] = as;
	            }
	                            
	            // 132 bytes = (18 vertex + 12 UV + 3 colour floats) × 4 bytes.
	            tempByteBuffer = ByteBuffer.allocate(132);
	            tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	            dataInputStream.read(tempByteBuffer.array(), 0, 132);
	            
	            for (int j = 0; j < 18; j++) {
	            	as.vertexData[j] = tempByteBuffer.getFloat();
	            }
	           
	            for (int k = 0; k < 12; k++) {
	            	as.uvData[k] = tempByteBuffer.getFloat();
	            }
	            
	            for (int l = 0; l < 3; l++) {
	            	
	            	as.colorData[l] = tempByteBuffer.getFloat();
	            }
	            
	            // The payload length comes from the buffer's capacity, which MeshBuffer sets from
	            // total and the two types. A short read leaves the remaining bytes as they were.
	            dataInputStream.read(as.buffer.array(), 0, as.buffer.capacity());
	                
	            }//3 axes
	                       
	            dataInputStream.close();
	            System.gc();
	            
	          } 
	        catch (final Exception ex) {
	           System.out.println("problemd reading axis binary file " + s + " " + ex.getMessage());
	           ex.printStackTrace();
	       }
	    }
	}
	
	/**
	 * Does nothing without a session. When window.source is null it opens a multi-command batch
	 * and closes it at the end; otherwise the message joins the caller's batch. paramCount 3 sends
	 * data[0..2] and any other value sends data[0..11], so data must be long enough. Example:
	 * index 2, fixedScale false, data {1, 2, 3}, axes loaded gives
	 * "graph3dSet\t2,0\t1.0\t2.0\t3.0\t1\t".
	 */
	final void sendGraphState(final int graphIndex, final float[] data, final int paramCount, final boolean includeChildren) {
		    if (window.session == null) {
		        return;
		    }
		    boolean flag = false;
		    if (window.source == null) {
		        WindowCommands.beginMultiCommand(window);
		        flag = true;
		    }
		    
		    final String flagString = fixedScale ? "1" : "0"; 
		    final String dataString = (paramCount == 3) ? ("graph3dSet\t" + graphIndex + "," + flagString + "\t" + data[0] + "\t" + data[1] + "\t" + data[2] + "\t" + ((this.axes[0] == null) ? "0" : "1") + "\t") : ("graph3dSet\t" + graphIndex + "," + flagString + "\t" + data[0] + "\t" + data[1] + "\t" + data[2] + "\t" + data[3] + "\t" + data[4] + "\t" + data[5] + "\t" + data[6] + "\t" + data[7] + "\t" + data[8] + "\t" + data[9] + "\t" + data[10] + "\t" + data[11] + "\t" + ((this.axes[0] == null) ? "0" : "1") + "\t");
		    
		    RequestDispatcher.queueMessage(window, dataString);
		   
		    // When requested, each axis primitive is written after the graph3dSet command and
		    // inside the same batch.
		    if (includeChildren) {
		        for (int k = 0; k < listeners.size(); k++) {
		            final Primitive cbl = (Primitive) listeners.elementAt(k);
		            cbl.write(window, this);
		        }
		    }
		    
		    // Only the call that opened the batch closes it, so a batch owned by the caller is
		    // left open.
		    if (!flag) {
		        return;
		    }
		    WindowCommands.endMultiCommand(window);
	}
	
	
	/**
	 * Registers a mesh's extents. A strictly larger opacity[0] on a mesh with a non-zero layer
	 * makes it the focus mesh, so ties keep the earlier focus. alpha[0] raises maxRange, and with
	 * only one mesh it always replaces maxRange, even with a smaller value. Then every mesh's
	 * scaleFactor is recomputed and, when nothing is picked, realigned.
	 */
	public final void updateBounds(final GraphMesh gs) {
	    
		if (gs.opacity[0] > maxExtent && gs.layer != 0) {
            maxExtent = gs.opacity[0];
            focusMesh = gs;
        }
        
		if (gs.alpha[0] > maxRange || meshes.size() == 1) {
            maxRange = gs.alpha[0];
        }
		
		    // With nothing picked, the focus mesh is put back at minus its scale before the others
		    // are aligned against it.
		    if (focusMesh!=null && this.pickedIndex==-1){
		    for (int i = 0; i < 3; i++) {
			    	focusMesh.cameraPosition[i] = -focusMesh.scale[i];
			}
		    }
		    
		  
		            
		    for (int i = 0; i < meshes.size(); i++) {
		      GraphMesh gx = (GraphMesh) meshes.elementAt(i);
	    
		      // Each mesh's scale is its extent relative to the largest extent, so the focus mesh
		      // gets 1; with no extent yet the scale stays as it is.
		      if (this.maxExtent > 0)
		          gx.scaleFactor=gx.opacity[0]/this.maxExtent;
		      
	   		  if (pickedIndex==-1){
	   			  alignMesh(gx);
	   		  }		
		   }
		 
	}
	
	
    /**
     * Chooses the mesh by name, falling back to the first mesh. Waits up to 100 × 10 ms for its
     * dirty flag to clear, ignoring interrupts. Writes HTTP/1.0 headers and then a binary body
     * selected by 999 - n. Every branch except n = 998 dereferences the chosen mesh, so an empty
     * mesh list fails there. The stream is closed at the end.
     */
    final void writeResponse(final OutputStream s, final int n, final String meshName){
    	
    	
    	try {

    		
    		GraphMesh currentGS = this.findMesh(meshName);
     	    
     	    if(currentGS==null && this.meshes.size()>0){
     	    	currentGS=(GraphMesh) this.meshes.elementAt(0);
    	    } 
     	    
     	   // wait until the mesh is no longer dirty
     	   int k=0;
     	   if (currentGS!=null)
	     	  while (currentGS.dirty && k<100) {		     		  	
		   			k++;
		   			try {Thread.sleep(10);} catch (InterruptedException ignored) {}		     			
		     }
     	   
        s.write("HTTP/1.0 200 OK\r\n".getBytes());
        s.write("Cache-Control: no-cache, must-revalidate\r\n".getBytes());
        s.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
      
       int write=0;
       
        // Example mapping: n = 998 → axis buffers, 996 or 995 → listener vertex blocks, 994 →
        // event count, 992 → per-group ambient colours. Any n outside 992..998 takes the default
        // branch.
        switch (999 - n)
        {
   	 
        
     	// Each axis sends a 144-byte header (3 ints plus 33 floats, 36 × 4 bytes) followed by its
     	// raw buffer. All three axes must be loaded.
     	case 1:
     		
     		final int N=3;
     		
    	   	for (int i = 0; i < N; ++i) {
    	        

    	            final ByteBuffer tempByteBuffer = ByteBuffer.allocate(144);
    	            tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    	            
    	            final MeshBuffer tx=this.axes[i];
    	            
    	            tempByteBuffer.rewind();
    	            tempByteBuffer.putInt(tx.width);
    	            tempByteBuffer.putInt(tx.height);
    	            tempByteBuffer.putInt(tx.format);
    	                 	          	           
    	            for (int j = 0; j <18; j++) {
    	                tempByteBuffer.putFloat(tx.vertexData[j]);
    	            }
    	            for (int j = 0; j <12; j++) {
    	                tempByteBuffer.putFloat(tx.uvData[j]);
    	            }
    	            for (int j = 0; j < 3; j++) {
    	                tempByteBuffer.putFloat(tx.colorData[j]);
    	            }
    	            
    	            s.write(tempByteBuffer.array());
    	            write+=tempByteBuffer.capacity();
    	             
    	            s.flush();

    	            s.write(tx.buffer.array());
    	            write += tx.buffer.capacity();
    	            
    	            if (window.sheetMode){
    	            	// Writes capacity % 4 zero bytes after the buffer. For example, a 10-byte
    	            	// buffer gets 2 extra bytes.
    	            	int rest=tx.buffer.capacity() % 4;
    	            	byte[] dumb = new byte[4]; 
    	            	if (rest!=0){
    	            		s.write(dumb,0,rest);
    	            		write+=rest;
    	            	}
    	            	
    	            }
    	        }
     		
    	   	break;
     	    	
     	 case 2:
     		 // non-empty track lists are rejected
     		 if (currentGS.tracks!=null && currentGS.tracks.size()>0){
     			 currentGS.tracks.elementAt(0);
     			 throw new NullPointerException();
     		 }
     		 break;
     	case 3:
     	case 4:
     		
        	  // The byte total returned by writeVertexBlocks replaces the running count, rather
        	  // than adding to it.
        	  write = writeVertexBlocks(s, currentGS.listeners);


     		break;

     		
     	case 5:
     		 
     		int numEvents = 0;

     	    //prima la count
     	    if (currentGS.events != null) {
     	    	numEvents = currentGS.events.size();
     	    }
     	    ByteBuffer tempByteBuffer = ByteBuffer.allocate(4);
             
     	    tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
             
     	    // Sends the event count as one little-endian int, with 0 when the events list is null.
     	    tempByteBuffer.putInt(numEvents);
     	    write += tempByteBuffer.capacity();
     	    s.write(tempByteBuffer.array());
             
     	    // non-empty event lists are rejected
     	    if (currentGS.events != null && currentGS.events.size() > 0) {
     	    	currentGS.events.elementAt(0);
     	    	throw new NullPointerException();
     	    }
     	    break;
    	         
         case 6:
         	// non-empty event lists are rejected
         	if (currentGS.events != null && currentGS.events.size() > 0) {
         		currentGS.events.elementAt(0);
         		ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
         		throw new NullPointerException();
    	    }

         			
         	break;
         	
         case 7:

        		// Sends 12 bytes (three floats) for each child group whose ambient entry is
        		// non-null, in child order and then group order 0..6. Groups without ambient data
        		// send nothing.
        		tempByteBuffer = ByteBuffer.allocate(4 * 3);
				tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                
				for (int j = 0; j < currentGS.children.size(); j++) {
                    final Mesh mi = (Mesh) currentGS.children.elementAt(j);
                    for (int i = 0; i < 7; ++i) {
                        if (mi.ambient[i] != null) {
                            tempByteBuffer.rewind();
                            tempByteBuffer.putFloat(mi.ambient[i][0]);
                            tempByteBuffer.putFloat(mi.ambient[i][1]);
                            tempByteBuffer.putFloat(mi.ambient[i][2]);
                            s.write(tempByteBuffer.array());
                     	}
                    }
                }
                s.flush();
       	 		break;   
     	default: 
     		
	   	      	// A visible mesh sends, for each child group with a non-zero count, an int n
	   	      	// followed by n floats from texCoords. Then come labelCount, tickCount, the raw
	   	      	// extraData bytes, and the primary and secondary axis lists. A hidden mesh sends
	   	      	// its children as vertex blocks instead.
	   	      	if(currentGS.visible){
	   	     		    
	   				tempByteBuffer = ByteBuffer.allocate(4);
					tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
					
					for (int j = 0; j < currentGS.children.size(); j++) {
	                    final Mesh mi = (Mesh) currentGS.children.elementAt(j);	                        
	                   
	                    for (int i = 0; i < 7; ++i) {
	                        if (mi.counts[i] != 0) {
	                        	
	                            tempByteBuffer.rewind();
	                            tempByteBuffer.putInt(mi.alphaFlags[i]);
	                            s.write(tempByteBuffer.array());
	                            write+=tempByteBuffer.capacity();
	                   
	                            if(mi.alphaFlags[i]!=0){
	                            	// alphaFlags[i] is both the sent length and the number of
	                            	// texCoords read, so texCoords[i] must hold at least that many
	                            	// floats.
	                            	final ByteBuffer valueBuffer = ByteBuffer.allocate(mi.alphaFlags[i]*4);
	                            	valueBuffer.order(ByteOrder.LITTLE_ENDIAN);	
	                            	
	                            	for (int m = 0; m < mi.alphaFlags[i]; ++m) {
	                                    valueBuffer.putFloat(mi.texCoords[i][m]);
	                                }	                            	
	                            
	                            s.write(valueBuffer.array());
		                        write+=valueBuffer.capacity();
		                        }
	                        }
	                      
	                    }
	                  
	               }
		           
	                
	                tempByteBuffer.rewind();
    	            tempByteBuffer.putInt(this.labelCount);
    	            s.write(tempByteBuffer.array());
    	            
    	            
    	            tempByteBuffer.rewind();
    	            tempByteBuffer.putInt(this.tickCount);
    	            s.write(tempByteBuffer.array());
    	            s.flush();
    	            
    	            s.write(this.extraData.array());
		            // Counts the labelCount and tickCount ints written above.
		            write += 4 * 2;
		            
		            write += this.extraData.capacity();
	                
		            
		            for (int ai = 0; ai < 2; ++ai) {
		                         // Pass 0 serialises primaryAxes and pass 1 serialises
		                         // secondaryAxes. Each list is preceded by its size and uses the
		                         // same 144-byte header layout as request 998.
		                         final Vector vis = (ai == 0) ? this.primaryAxes : this.secondaryAxes;
		                         final int n3 = vis.size();
		                         tempByteBuffer.rewind();
		                         tempByteBuffer.putInt(n3);
		                         s.write(tempByteBuffer.array());
		                         write+=4;
		                         
		                         final ByteBuffer tempByteBuffer3 = ByteBuffer.allocate(144);
		                         tempByteBuffer3.order(ByteOrder.LITTLE_ENDIAN);
		                         
		                         for (int j = 0; j < n3; ++j) {
		                             
		                        	final MeshBuffer axis = (MeshBuffer) vis.elementAt(j);
		                        	tempByteBuffer3.rewind();
		                        	tempByteBuffer3.putInt(axis.width);
		                        	tempByteBuffer3.putInt(axis.height);
		                        	tempByteBuffer3.putInt(axis.format);
		                            
		                            for (int m = 0; m < 18; ++m) {
		                            	tempByteBuffer3.putFloat(axis.vertexData[m]);
		                            }
		                            for (int m = 0; m < 12; ++m) {
		                            	tempByteBuffer3.putFloat(axis.uvData[m]);
		                            }
		                            for (int m = 0; m < 3; ++m) {
		                            	tempByteBuffer3.putFloat(axis.colorData[m]);
		                            }
		                            
		                            s.write(tempByteBuffer3.array());
		                            write+=tempByteBuffer3.capacity();
		                            
		                            s.flush();
		                            s.write(axis.buffer.array());
		                            write+=axis.buffer.capacity();
		                	        
		                            if (this.window.sheetMode){
		                            	int rest=axis.buffer.capacity() % 4;
		                            	byte[] dumb = new byte[4]; 
		                            	if (rest!=0){
		                            		s.write(dumb,0,rest);
		                            		write+=rest;
		                            	}
		                            }
		                       }
		                    }
	            
	   	}
	   	      else{
	   	        write = writeVertexBlocks(s, currentGS.children);
	   		}
     	}//switch
     
        // The count logged here is the body size tracked in write, excluding the HTTP headers.
        if (ServerConfig.debugEnabled){
	        System.out.println("solution bytes sent1="+write);
        }
        
    	if (window.sheetMode){ 
    		// In sheet mode, write % 4 zero bytes are appended. For example, 10 bytes sent gives 2
    		// more.
    		int rest=write % 4;
    		byte[] dumb = new byte[4]; 
    		if (rest!=0){
    			s.write(dumb,0,rest);
    			write+=rest;
    		}
    		if (ServerConfig.debugEnabled){
    			System.out.println("solution sent2="+write);
    		}
    	}
    	
    		       
		s.flush();
		// The stream is closed here, so the caller must not write to it afterwards.
		s.close();
		
		} catch (final Throwable e) {
			// Any Throwable, including an IOException from the stream, reaches the caller
			// unchanged even though the method declares no checked exceptions.
			throw sneakyThrow(e);
		}
		
	   
	}

	// rethrows any exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked, so the original object is thrown as is. The RuntimeException
		// return type exists only so callers can write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

	
	/**
	 * Writes the mesh count as an int and then, for each Mesh, one block per group with a non-zero
	 * count. If all seven counts are zero, group 6 is still sent with count 0. Returns the bytes
	 * written, including the leading count. A null vector writes a count of 0 and returns 4.
	 */
	private static int writeVertexBlocks(final OutputStream s, final Vector vx) throws IOException {
	    int write=4;
	    
        ByteBuffer tempByteBuffer = ByteBuffer.allocate(4);
 		tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
 		
 		tempByteBuffer.putInt(vx!=null?vx.size():0);
 		s.write(tempByteBuffer.array());
 		
	    if(vx != null) {
	    for (int k = 0; k < vx.size(); k++) {
	    	final Mesh mx = (Mesh) vx.elementAt(k);    
	    	
	    	int numGroups=0;
            for (int t = 0; t < 7; ++t){
            	// numGroups is the running sum of counts, so at t = 6 a zero value means all seven
            	// groups were empty.
            	numGroups+=mx.counts[t];  
            	// the last group is also sent when no earlier group had any vertices
            	if(mx.counts[t]!=0 || (t>=6 && numGroups==0)){
            	
    	
            	final int w = 3 * mx.counts[t] ; //3 coord per vertex
            	
            	final int c;
            	if (mx.hasColor != 0) {
            		c = 4 * mx.counts[t];
            	} else {
            		c = 0;
            	}
            	
            	// The block is 3 floats per vertex, plus 4 colour floats per vertex when hasColor
            	// is set, plus 32 bytes for five ints and three floats. Example: 10 vertices with
            	// colour gives 120 + 160 + 32 = 312 bytes.
            	final int t2 = w*4 + c*4 + 32;
            	
            	write+=t2;
    	         	            
    	            tempByteBuffer = ByteBuffer.allocate(t2);
    	   		
    	   			tempByteBuffer.order(ByteOrder.LITTLE_ENDIAN);

    	   			tempByteBuffer.putInt(mx.groupId);
    	   			tempByteBuffer.putInt(mx.counts[t]); 
    	   			tempByteBuffer.putInt(t);
    	   			tempByteBuffer.putInt(mx.mode);
    	   			    	   		
    	   	        // Groups without ambient data send three zero floats, so every block has the
    	   	        // same header layout.
    	   	        if (mx.ambient[t] != null) {
    	   	        	tempByteBuffer.putFloat(mx.ambient[t][0]);
    	   	        	tempByteBuffer.putFloat(mx.ambient[t][1]);
    	   	        	tempByteBuffer.putFloat(mx.ambient[t][2]);
    	   	        }
    	   	        else {
    	   	        	tempByteBuffer.putFloat(0.0f);
    	   	        	tempByteBuffer.putFloat(0.0f);
    	   	        	tempByteBuffer.putFloat(0.0f);
    	   	        }
    	   			//write color flag
    	   			int hasColor=(mx.hasColor);
    	   			
    	   			tempByteBuffer.putInt(hasColor);
    	   			
    	   			// positions[t] must hold at least 3 × counts[t] floats, and colors[t] 4 ×
    	   			// counts[t] floats when colour is sent.
    	   			for (int j = 0; j < w; j++) {
    	   			     	   		   
	   			     tempByteBuffer.putFloat(mx.positions[t][j]);
	   			        
	   			   }
    	   			
			         for (int j = 0; j < c ; j++) {
			   		     	   		   
			        	 tempByteBuffer.putFloat(mx.colors[t][j]);	   		        
			   		  }
			       
			        s.write(tempByteBuffer.array());    	   			            	            
            	}
            }//loop for all groups
 		}//end for all meshes
	 }
	    
	return write;
	}
	
	/**
	 * Resets the pick and view flags, places the focus mesh, and resets each mesh's parentMatrix
	 * before realigning it. It then picks a view centre: the union-box centre if any child
	 * matches, else the first mesh's scale. That centre is moved into world space, and each mesh's
	 * world-space eye is stored in its color array. An optional transform is applied about that
	 * point.
	 */
	public final void arrange(final float[] transform) {
		
	        selectedIndex = -1;
	        pickedIndex = -1;
	        pickEnabled = false;
	        useStoredPos = true;
	        recenter = true;
	        final float[] array = { 0.0f, 0.0f, 0.0f };
	        final int[] VpRec = new int[4];
	        
	        // The viewport rectangle starts at (0, 0) and spans width × height.
	        VpRec[2] = width;
	        VpRec[3] = height;
	        GraphMesh gs;
	        if (meshes.size() > 0) {
	            gs = (GraphMesh) meshes.elementAt(0);
	        }
	        else {
	            gs = null;
	        }
	        
            if (gs != null) {
	            final GraphMesh gs2 = gs;
	            gs2.updateWorldMatrix(true, true);
	            
	            Matrix.projectPoint(array, gs2.worldMatrix, gs2.localMatrix, VpRec, gs2.scale);
		             
	            // The projected point is clamped into the rectangle from 0 to width and 0 to
	            // height.
	            if (array[0] < 0.0f) {
	                array[0] = 0.0f;
	            }
	            
	            if (array[1] < 0.0f) {
	                array[1] = 0.0f;
	            }
	            
	            if (array[0] > width) {
	                array[0] = width;
	            }
	            if (array[1] > height) {
	                array[1] = height;
	            }
	            
	         }
	        Matrix.setIdentity(projectionMatrix);

            if (focusMesh!=null){
            
            for (int i = 0; i < 3; i++) {            		
            		focusMesh.cameraPosition[i] = -focusMesh.scale[i];
            }
            
            }
            
            
            
	        for (int k = 0; k < meshes.size(); k++) {
	            final GraphMesh gs3 = (GraphMesh) meshes.elementAt(k);
	            // parentMatrix is reset to identity on every call, so transforms from earlier
	            // calls do not accumulate.
	            Matrix.setIdentity(gs3.parentMatrix);
	            gs3.updateWorldMatrix(true, true);
	            
	            alignMesh(gs3);
	            
	           }
	        
	        // By default the view centre is the first mesh's scale. The box centre below replaces
	        // it whenever computeBounds finds a matching child.
	        final float[] O2 = { 0.0f, 0.0f, 0.0f, 1.0f };

	        GraphMesh current;
	         if(meshes.size()>0){
	        	 current=(GraphMesh) meshes.elementAt(0);}
	         else
	        	current=null;
	        
	        if (current!=null)
	        	for (int i = 0; i < 3; i++) O2[i]=current.scale[i];
	        
	        float[] scratch = { 0.0f, 0.0f, 0.0f };
            float[] O = { 0.0f, 0.0f, 0.0f };
            if (computeBounds(O, scratch)) {
		       
		            final float[] c = { 0.0f, 0.0f, 0.0f };
		            
		            c[0] = (O[0] + scratch[0]) /2.0f;
		            c[1] = (O[1] + scratch[1]) /2.0f;
		            c[2] = (O[2] + scratch[2]) /2.0f;
		            
		            for (int i = 0; i < 3; i++){
		            	O2[i]=c[i];
		            }
            }
		            
		         if (!useStoredPos){
		        	 recenter=false;
		        	 for (int i = 0; i < 3; i++){
		        		 O2[i]=storedPos[i];
		        		 lastPos[i] = O2[i];
		        	  }
		        	 
		         }
		         else{
		        	 if (!recenter){
		        		 for (int i = 0; i < 3; i++){
		        			 O2[i]=lastPos[i];
		        		 }
		        	}
		        	   
		         }
	
		         float[] worldOrigin = { 0.0f, 0.0f, 0.0f, 1.0f };
		         float[] eye = { 0.0f, 0.0f, 0.0f, 1.0f };
		         
		         // The centre is converted with Mesh.fromNormalized using the current mesh's
		         // rotation and alpha. Every other mesh converts it back with toNormalized against
		         // its own rotation and alpha. The current mesh uses the centre directly.
		         if (current!=null)
	        		 for (int i = 0; i < 3; i++) worldOrigin[i]=Mesh.fromNormalized(O2[i],current.rotation[i],current.alpha[0]);
		         
		            for (int k = 0; k < meshes.size(); k++) {
			            final GraphMesh g = (GraphMesh) meshes.elementAt(k);
			            for (int i = 0; i < 3; i++) {
			            	if (g==current)
			            		eye[i] = O2[i];
			            	else
	       	                   eye[i] = Mesh.toNormalized(worldOrigin[i],g.rotation[i],g.alpha[0]);
			            }
			            
			            g.updateWorldMatrix(false, true);
			            
			            // Multiplies eye by worldMatrix read as a column-major 4×4 (translation in
			            // elements 12..14), and stores the transformed point in g.color.
			            g.color[0]=(g.worldMatrix[0]*eye[0])+(g.worldMatrix[4]*eye[1])+(g.worldMatrix[8]*eye[2])+(g.worldMatrix[12]*eye[3]);
			            g.color[1]=(g.worldMatrix[1]*eye[0])+(g.worldMatrix[5]*eye[1])+(g.worldMatrix[9]*eye[2])+(g.worldMatrix[13]*eye[3]);
			            g.color[2]=(g.worldMatrix[2]*eye[0])+(g.worldMatrix[6]*eye[1])+(g.worldMatrix[10]*eye[2])+(g.worldMatrix[14]*eye[3]);
			            g.color[3]=(g.worldMatrix[3]*eye[0])+(g.worldMatrix[7]*eye[1])+(g.worldMatrix[11]*eye[2])+(g.worldMatrix[15]*eye[3]);
	             
	            }
		
            // transform premultiplies the projection matrix. For each mesh, fromOrigin × transform
            // × toOrigin applies it about that mesh's g.color point. The result premultiplies
            // parentMatrix. Example: with g.color (1, 2, 3), a rotation turns the mesh about (1,
            // 2, 3), not about the origin.
            if (transform!=null){
            	
            Matrix.multiplyMatrix(transform, projectionMatrix, projectionMatrix);
        	
		         for (int k = 0; k < meshes.size(); k++) {
		        	 final GraphMesh g = (GraphMesh) meshes.elementAt(k);	        	
		        	 final float[] toOrigin = Matrix.setIdentity(null);
		        	 toOrigin[12] = -g.color[0];
		        	 toOrigin[13] = -g.color[1];
		        	 toOrigin[14] = -g.color[2];
		        	 float[] fromOrigin = Matrix.setIdentity(null);
		        	 fromOrigin[12] = g.color[0];
		        	 fromOrigin[13] = g.color[1];
		        	 fromOrigin[14] = g.color[2];
		        	 			             
		         	float[] result=new float[16];
		        	
		         	 Matrix.multiplyMatrix(fromOrigin, transform,result);
			         Matrix.multiplyMatrix(result, toOrigin, result);
		        	 Matrix.multiplyMatrix(result, g.parentMatrix, g.parentMatrix);
		        	 
		         }
           }
		        	
		         
		     // The final projection uses the updated matrices of the first mesh, writing into the
		     // same array as the earlier projection.
		     if (current!=null){
		    	 current.updateWorldMatrix(true, true);
		    	 Matrix.projectPoint(array, current.worldMatrix, current.localMatrix, VpRec, current.scale);
		     }
		    	  
    	 FenroTiaBridge.noOpD();
	 	}   	 

	/**
	 * Keeps the caller's array, not a copy, so later changes to it are seen here.
	 */
	public final void setOffset(final float[] offsets, final int count) {
	    this.offsetCount = count;
	    this.offsetArray = offsets;
	}
	
	/**
	 * Returns the mesh with this name, creating and appending one if none exists. In both cases
	 * the mesh is reset: empty children, null listeners, tracks and paths, zeroed translation,
	 * rotation, pivot, offset and origin, alpha 1, opacity 0, scaleFactor 0 and layer 1. Reusing a
	 * name therefore discards its previous geometry.
	 */
	public final GraphMesh getOrCreateMesh(final String s) {
	
		GraphMesh meshFound= findMesh(s);
		
		if (meshFound==null) {	    	
			meshFound = new GraphMesh(this, s);
			meshes.add(meshFound);
		}
		
		if (meshFound.children!=null){
				FenroTiaBridge.noOpD();
			}
		
		meshFound.children = new Vector(10,12);
		meshFound.listeners = null;
		
		meshFound.tracks = null;
		
		meshFound.translation[0] =  (meshFound.translation[1] =  (meshFound.translation[2] = 0.0f));
		meshFound.rotation[0] =  (meshFound.rotation[1] =  (meshFound.rotation[2] = 0.0f));
		meshFound.texturePath = null;
		meshFound.meshPath = null;
		
		meshFound.pivot[0] = (meshFound.pivot[1] =  (meshFound.pivot[2] = 0.0f));
		meshFound.offset[0] = (meshFound.offset[1] =  (meshFound.offset[2] = 0.0f));
		
		meshFound.alpha[0] = 1.0f;
		meshFound.originX = 0.0f;
		meshFound.originY = 0.0f;
		meshFound.opacity[0] = 0.0f;
		
		meshFound.scaleFactor = 0.0f;
		meshFound.layer = 1;
		
	 return meshFound;
	}
	
	/**
	 * The unsynchronised check skips locking when no waiter is recorded. notify wakes at most one
	 * thread waiting on this object's monitor.
	 */
	public final void wakeWaiters() {
	    if (this.waiters == 0) {
	        return;
	    }
	    synchronized (this) {
	        this.notify();
	        this.waiters = 0;
	    }
	}   
	
	/**
	 * Clears the pick and the three time values. Removes the last entry of the first mesh's
	 * subItems when there is one. Posts a ControlEvent named "CLICK" to the window.
	 */
	public final void onClick() {
		    
		    pickedIndex = -1;
		    stamp = -1L;
		    lastTime = -1L;
		    startTime = -1L;
		    GraphMesh gs;
		    if (meshes.size() > 0) {
		        gs = (GraphMesh) meshes.elementAt(0);
		    }
		    else {
		        gs = null;
		    }
		    
		    if (gs != null) {
		        final int count = gs.subItems.size();
		        if (count > 0) {
		            gs.subItems.elementAt(count - 1);
		            gs.subItems.removeElementAt(count - 1);
		        }
		    }
		    
		    window.postEvent(new ControlEvent(null, null, null, null, 32758, -1, -1, -1, -1, -1, "CLICK", null));
	}

}
