/*
 * Loads a packed sprite sheet from a byte array and draws its cells, composite parts and timed
 * animation sequences onto a MIDP Graphics. The buffered constructor decodes run bytes and a
 * colour table, then expands each cell into a short pixel buffer on first use, and drawCached
 * blits it through DirectGraphics. The image constructor instead rebuilds one Image per cell from
 * shared header, palette and trailer bytes. Parts list a cell id with x/y offsets, and sequences
 * list a part id with a duration and a flip byte. drawFrame finds the entry for the elapsed time
 * and draws it through drawPart and draw.
 */
package app.ui;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Which constructor ran sets useImages, and draw uses it to pick image drawing or buffered
 * drawing.
 */
final public class Sprite 
{
	// bufferizzo di volta in volta solo i pixel da disegnare
	public Sprite(byte[] d,int cachesize,boolean usebuffer)
	{
		// Delegates with offset 0 and a null frame list, so every stored colour row becomes a
		// frame in file order.
		this(d,0,null,false,cachesize,false,usebuffer);
	}
	
	/**
	 * When true, pixelBuf is the static sharedBuffer, and offs is reloaded from sharedOffset
	 * before each cached draw.
	 */
	public boolean shared=false;
	/**
	 * Any read failure is caught and printed, leaving only the fields assigned so far.
	 */
	private Sprite(byte[] d,int ptr,int[] frames,boolean dup,int cachesize,boolean flip,boolean usebuffer)
	{
		shared=usebuffer;
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(d,ptr,d.length-ptr);
			DataInputStream din = new DataInputStream(in);
			
			useImages=false;
			
			// se il primo byte vale 1 segue il flag dei dati estesi (16 bit)
			if (din.readByte() == 1) extended=(din.readByte() == 1);
			
			// spriteData keeps a width and a height for each cell, in slots 2c and 2c+1, using one
			// byte each or two in extended mode.
			int img=din.readShort(); spriteCount=img;
		 	spriteData = new byte[spriteCount<<(extended?2:1)];
		 	int mx=0;
			for (int c=0;c<img;c++)
		 	{
				int cptr=c<<1;
				readPixel(din,spriteData,cptr);
				readPixel(din,spriteData,cptr+1);
				// mx tracks the largest cell area, for example 240 for a 12x20 cell, and feeds the
				// private buffer size.
				int cm=readValue(spriteData,cptr)*readValue(spriteData,cptr+1);
				if (cm>mx) mx=cm;
		 	}
			
			int cellNum=din.readByte();
			columns=din.readByte()&0xff;
			pixelBits=din.readByte()&0xff;
			// pixelsPerCell is 2 to the power pixelBits: 0 bits gives 1, and 3 bits gives 2<<2 =
			// 8.
			if (pixelBits==0) pixelsPerCell=1; else pixelsPerCell=2<<(pixelBits-1);

			// Each stored colour entry is a big-endian short of pp bytes.
			int pp=2;
			if (frames==null)
			{
				frames=new int[cellNum];
				for (int c=0;c<frames.length; c++)
					frames[c]=c;
			}
			frameCount=(byte)frames.length;

				
			byte[] celh=new byte[cellNum*columns*pp];
			int fs=columns*pixelsPerCell;
 			// One row of columns*pixelsPerCell shorts per frame, with each colour repeated
 			// pixelsPerCell times so that a single arraycopy can emit a run.
 			palette= new short[frameCount*fs];
			
			din.read(celh);
			
			// creo l'array palette con una riga di colonne per ogni frame, ogni valore ripetuto pixelsPerCell volte
			int tp =0;
			if (frames!=null)
			for (int q=0;q<frames.length;q++)
			{
				// Frame q takes its colours from stored row frames[q], which starts at
				// frames[q]*columns*2 in celh.
				tp=frames[q]*columns*pp;
				for (int col=0;col<columns;col++)
				{
					short kp=readShort(celh,tp);
					tp+=pp;
					for (int p=0;p<pixelsPerCell;p++) palette[fs*q+col*pixelsPerCell+p]=kp;
				}
			}
			
			if (dup)
			{
				pixels = new byte[cellNum*(columns<<1)];
				System.arraycopy(celh,0,pixels,0,cellNum*(columns<<1));
			}

			// Slot spriteCount*frame+cell holds that cell's start offset in pixelBuf, or -1 while
			// it is not rendered.
			cacheIndex = new int[img*frameCount];
			clearCache();
			
			// frame data
			
			int frameDataLength = din.readInt();
			// Cell c's run bytes span frameIndex[c] to frameIndex[c+1]; the extra last entry gives
			// the final cell its end.
			frameIndex = new int[img+1];
			for (int c=0;c<img ;c++ ) 
				frameIndex[c]=din.readInt();
			frameIndex[img]=frameDataLength;
			frameData = new byte[frameDataLength];
			for (int c=0;c<frameDataLength ;c++ ) frameData[c]=din.readByte();

			// Each run byte is split so that the top pixelBits bits hold the run length minus 1
			// and the remaining low bits hold the colour column.
			shifter=(byte)(8-pixelBits);
			mask=255>>>pixelBits;
			
			// parts
			
			int cnt=din.readShort();
			// Each stored short is used as the end of part p, counted in records of three values
			// (cell id, x, y), so it is multiplied by 3.
			partOffsets = new short[cnt+1];
			partOffsets[0]=0;
			for (int p=0;p<cnt;p++) partOffsets[p+1]=(short)(din.readShort()*3);
			
			partData = new byte[partOffsets[cnt]*(extended?2:1)];
			
			for (int b=0;b<partOffsets[cnt]/3;b++) 
			{
				int ptp=b*3;
				readPixel(din,partData,ptp);
				readPixel(din,partData,ptp+1);
				readPixel(din,partData,ptp+2);
			}
			
			// animations
			
			sequenceCount=din.readShort();
			sequenceOffsets = new short[sequenceCount+1];
			sequenceOffsets[0]=0;
			for (int q=0;q<sequenceCount;q++) 
				sequenceOffsets[q+1]=(short)(din.readShort()*3);
			
			sequenceData = new byte[sequenceOffsets[sequenceCount]];
			din.read(sequenceData);
			
			// Sums the unsigned duration bytes of each sequence; durations 10, 5 and 20 give 35,
			// which findFrame uses to wrap or clamp.
			sequenceTiming = new int[sequenceOffsets.length-1];
			for (int s=0;s<sequenceTiming.length;s++)
			{
				sequenceTiming[s]=0;
				int sl=(sequenceOffsets[s+1]-sequenceOffsets[s])/3;
				for (int sf=0;sf<sl;sf++)
					sequenceTiming[s]+=sequenceData[sequenceOffsets[s]+sf*3+1]&0xff;
			}	

			// DEFINIZIONE DIMENSIONI BUFFER GFX
			
			bmax= shared?16000:(mx>cachesize?mx:cachesize);
			pixelBuf=shared?sharedBuffer:new short[bmax];	
			if (shared)
			{
				// Only the first shared instance allocates sharedBuffer, and later ones reuse it
				// whatever their own sizes.
				if (sharedBuffer==null)
				{
					sharedBuffer=new short[bmax];
					sharedOffset=0;
				}
				pixelBuf=sharedBuffer;
			}
			if (shared)
			{
				// Registering the sprite lets clearAllCaches invalidate it when the shared buffer
				// restarts.
				if (instances==null) instances = new Vector();
				instances.addElement(this);
			}
		
			
			System.gc();
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * The next free slot in sharedBuffer, advanced by every shared instance.
	 */
	public static int sharedOffset;
	public static short[] sharedBuffer = null;
	/**
	 * Once writing restarts at 0, every cached offset in that buffer is stale. So a shared reset
	 * clears all registered caches, while a private reset clears only this one.
	 */
	private void resetBuffer()
	{
		if (shared) { clearAllCaches(); sharedOffset=0; }
		else { clearCache(); offs=0; }
	}

	private void clearCache()
	{
		int l=cacheIndex.length;
		for (int q=0;q<l;q++) cacheIndex[q]=-1;
	}

	/**
	 * Requires instances to be non-null, which holds after any shared instance has been built.
	 */
	private static void clearAllCaches()
	{
		Enumeration e = instances.elements();
		Sprite tempSpr;
		
		while (e.hasMoreElements())
		{
			tempSpr=(Sprite)e.nextElement();
			tempSpr.clearCache();
		}
	}
	

	/**
	 * Values at or above frameCount are ignored and the current frame is kept.
	 */
	public final void setFrame(int f)
	{
		if (f>=frameCount) return;
		currentFrame=(byte)f;
	}
	
    /**
     * The first draw of a cell in the current frame expands its runs into pixelBuf and records the
     * offset; later draws blit straight from that offset.
     */
    private void drawCached(Graphics g,int cellId,int x,int y,byte aflip)
	{

     	if (shared) offs=sharedOffset;
       
		int w=0;
        int h=0;
       	int ptr=0;
       
        w=getWidth(cellId);
        h=getHeight(cellId);
        
        // When w*h shorts no longer fit, everything is dropped and rendering starts at 0. For
        // example, with bmax 16000 and offs 15900, a 10x20 cell needs 200 and triggers a reset.
        if ((ptr=cacheIndex[spriteCount*currentFrame+cellId]) ==-1)
      	{	
            	int pos=offs;
            	// check if we have free buffer space
            	if (bmax-(pos+w*h)<0) { resetBuffer(); pos=0; }
            	
            	cacheIndex[spriteCount*currentFrame+cellId]=pos;
            	ptr=pos;
              
            	// render this frame to the buffer
            	for (int q=frameIndex[cellId];q<frameIndex[cellId+1];q++)
            	{
                	int cell=mask&frameData[q];
                	int mn=((frameData[q]&0xff)>>>shifter)+1;
                
                	// With pixelBits 3, byte 0xA5 gives colour column 0xA5&31 = 5 and length
                	// (165>>>5)+1 = 6. Since the length is at most pixelsPerCell, the copy stays
                	// inside that colour's repeated block.
                	System.arraycopy(palette,currentFrame*pixelsPerCell*columns+cell*pixelsPerCell,pixelBuf,pos,mn);
                
                	pos+=mn;
            	}
            
            	// calculate buffer pointer 
             
            	offs=pos;
            	
            	// Publishes the new end so that the next shared sprite appends after this cell.
            	if (shared) sharedOffset=offs;
      	}
      
        currentBuffer=pixelBuf;
      
        // ******************************
        // graphics part
        // ******************************

        int fx=0;
        int fy=0;
        
        // For negative coordinates, the Graphics is translated, the cell is drawn at 0,0, and the
        // translation is undone afterwards.
        boolean moved=( x < 0) || ( y < 0 );
        if (moved) { fx=x; fy=y; x=0; y=0; g.translate(fx,fy); }

        // The manipulation is non-zero only when aflip is 1; drawPixels reads w*h shorts from ptr
        // with scan length w.
        int manipulation=(aflip==1?8192:0);
            
        DirectGraphics dg=DirectUtils.getDirectGraphics(g);
        dg.drawPixels(currentBuffer,true,ptr,w,x,y,w,h,manipulation,4444);

        if (moved) g.translate(-fx,-fy);
	} 
	
	
	// immagini
	public Sprite(byte[] d,int ptr)
	{
		useImages=true;
		try
		{
				ByteArrayInputStream in = new ByteArrayInputStream(d,ptr,d.length-ptr);
				DataInputStream din = new DataInputStream(in);
				
				// se il primo byte vale 1 segue il flag dei dati estesi (16 bit)
				if (din.readByte() == 1) extended=(din.readByte() == 1);
				
				int img=din.readShort();
				spriteCount=img;

			 	spriteData = new byte[spriteCount<<(extended?2:1)];
				for (int c=0;c<img;c++)
			 	{
					int cptr=c<<1;
					readPixel(din,spriteData,cptr);
					readPixel(din,spriteData,cptr+1);
			 	}
				
				images = new Image[spriteCount*2];

				int pixelcount=0 ;
				// estraggo i 3 pezzi (header+palette+eof)
				
				byte[] hdr=new byte[din.readInt()]; din.read(hdr);
				byte[] pal=new byte[din.readInt()]; din.read(pal);
				byte[] eof=new byte[din.readInt()]; din.read(eof);
				
				pixelcount=din.readInt();

				// creo buffer di lavoro
				
				byte[] abu =new byte[hdr.length+pal.length+eof.length+pixelcount];
				
				System.arraycopy(hdr,0,abu,0,hdr.length);
				System.arraycopy(pal,0,abu,hdr.length,pal.length);
				
			   for (int s=0;s<img;s++)
					images[s]=readImage(din,abu,hdr,pal,eof,readUnsigned(spriteData,s<<1),readUnsigned(spriteData,(s<<1)+1));
			   
			   // pixelcount is reused as the number of mirrored images that follow, each preceded
			   // by the id of the cell whose size it takes.
			   pixelcount=din.readByte()&0xff;

				for (int s=0;s<pixelcount;s++)
				{
					int sprid=din.readByte()&0xff;
					images[sprid+img]=readImage(din,abu,hdr,pal,eof,getWidth(sprid),getHeight(sprid));
				}
			   
				// PARTs
				int cnt=din.readShort();
				partOffsets = new short[cnt+1];
				partOffsets[0]=0;
				int p=0;
				for (p=0;p<cnt;p++) partOffsets[p+1]=(short)(din.readShort()*3);
				
				partData = new byte[partOffsets[p=cnt]*(extended?2:1)];
				
				din.read(partData);
				
				// animations
				
				sequenceCount=din.readShort();
				sequenceOffsets = new short[sequenceCount+1];
				sequenceOffsets[0]=0;
				for (int q=0;q<sequenceCount;q++) 
					sequenceOffsets[q+1]=(short)(din.readShort()*3);
				
				sequenceData = new byte[sequenceOffsets[sequenceCount]];
				din.read(sequenceData);
				
				sequenceTiming = new int[sequenceOffsets.length-1];
				for (int s=0;s<sequenceTiming.length;s++)
				{
					sequenceTiming[s]=0;
					int sl=(sequenceOffsets[s+1]-sequenceOffsets[s])/3;
					for (int sf=0;sf<sl;sf++)
						sequenceTiming[s]+=sequenceData[sequenceOffsets[s]+sf*3+1]&0xff;
				}	

				frameCount=1;
				currentFrame=0;
				System.gc();
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	// ************************************ 
	// IMAGE METHODS
	// ************************************ 
	
	private static Image readImage(DataInputStream in,byte[] abu,byte[] hdr,byte[] pal,byte[] eof,int w,int h) throws IOException
	{
		int pp=hdr.length+pal.length;
		int tmpl=in.readInt();
		in.read(abu,pp,tmpl);
		System.arraycopy(eof,0,abu,pp+tmpl,eof.length);
		// abu->16 = width
		// abu->20 = height
		writeInt(w,abu,16);
		writeInt(h,abu,20);
		//write CRC32
		
		writeInt((int)crc32(abu,12,17),abu,29);
		return Image.createImage(abu,0,tmpl+pp+eof.length);
	}
	/**
	 * With flip 1, the mirrored image is used only when one was loaded; otherwise the plain image
	 * is drawn.
	 */
	private void drawImage(Graphics g, int imgId, int x, int y, byte aFlip)
	{
		if ((aFlip==1) && images[imgId+spriteCount]!=null) imgId+=spriteCount;
		g.drawImage(images[imgId],x,y,Graphics.TOP | Graphics.LEFT);
	}
	
	
	
	
		
	// **************************************
	private static int[] calc_crc_cache; 
	/**
	 * Table-driven CRC-32 whose table is built on the first call and kept. The register starts at
	 * all ones and is inverted at the end, and the result is returned unsigned in a long.
	 */
	private static long crc32(byte buffer[],int ptr, int len) 
	{
		// initializes table if needed
		if ( calc_crc_cache == null ) 
		{
    			calc_crc_cache = new int[256];
    			for ( int i=0, j; i<256; i++ ) 
			{
        			int value = i;
        			for ( j=8; --j>=0; ) 
				{
            				if ( (value&1)!=0 ) 
					{
            					value=(value>>>1)^0xedb88320;
            				}
					else 
					{
            					value=(value>>>1);
            				}
        			}
        			calc_crc_cache[i] = value;
    			}
		}
		// calcs
		int value = -1;
		while ( --len >= 0 ) 
		{
			value = (value>>>8) ^ calc_crc_cache[(value^buffer[ptr++])&0xff];		
		}
		return ~value&0xFFFFFFFFL;
	}
	// ************************************** 
	private static void writeInt(int value,byte[] array,int ptr)
	{
		array[ptr]=(byte)((value&0xff000000)>>24);
		array[ptr+1]=(byte)((value&0xff0000)>>16);
		array[ptr+2]=(byte)((value&0xff00)>>8);
		array[ptr+3]=(byte)(value&0xff);
	}
    
	private static short readShort(byte[] buffer,int ptr)
    {
      return (short)(((buffer[ptr]&0xff)<<8)|(buffer[ptr+1]&0xff));
   	}
	/**
	 * In extended mode, value ptr occupies bytes 2ptr and 2ptr+1, high byte first. It returns the
	 * bytes read, or 0 after a printed failure.
	 */
	private int readPixel(DataInputStream is,byte buf[],int ptr)
	{
		try
		{
			if (extended)
			{ int wptr=ptr<<1; buf[wptr]=is.readByte(); buf[wptr+1]=is.readByte(); return 2; }
			else { buf[ptr]=is.readByte(); return 1; }
		} catch (Exception e) { e.printStackTrace(); }
		return 0;			
	}
	public boolean extended;
	public final int getWidth(int id)
	{
		return readUnsigned(spriteData,(id<<1));
	}
	public final int getHeight(int id)
	{
		return readUnsigned(spriteData,(id<<1)+1);
	}

    /**
     * Spans from the smallest x offset to the largest x plus cell width. Cells at x=-4 with width
     * 10 and at x=3 with width 8 give -4 to 11, so 15. An empty part gives MIN_VALUE-MAX_VALUE,
     * which wraps to 1.
     */
    public final int getPartWidth(int id)
    {
    	int a=Integer.MAX_VALUE;
    	int b=Integer.MIN_VALUE;
     	for (int ptr=partOffsets[id];ptr<partOffsets[id+1];ptr+=3)
     	{
			int tx=readValue(partData,ptr+1);
			int tw=getWidth(readUnsigned(partData,ptr));
			a=Math.min(a,tx);
			b=Math.max(b,tx+tw);
     	}
     	return b-a;
    }

	/**
	 * Signed read, giving -32768..32767 in extended mode or -128..127 otherwise; it is used for
	 * offsets that may be negative.
	 */
	private int readValue(byte[] d,int ptr)
	{
		if (extended)
		{
			int tptr=ptr<<1;
			int tv=(d[tptr]<<8)|(d[tptr+1]&0xff);
			return tv;
		} else return d[ptr];
	}
	
	/**
	 * Unsigned counterpart of readValue, giving 0..65535 or 0..255.
	 */
	private int readUnsigned(byte[] d,int ptr)
	{
		if (extended)
		{
			int tptr=ptr<<1;
			return (0xffff&((d[tptr]<<8)|(d[tptr+1]&0xff)));
		} else return (0xff&d[ptr]);
	}
    
    public final int getPartHeight(int id)
    {
    	int a=Integer.MAX_VALUE;
    	int b=Integer.MIN_VALUE;
    	for (int ptr=partOffsets[id];ptr<partOffsets[id+1];ptr+=3)
    	{
			int tx=readValue(partData,ptr+2);
			int tw=getHeight(readUnsigned(partData,ptr));
			a=Math.min(a,tx);
			b=Math.max(b,tx+tw);
    	}
    	return b-a;
    }

    public final void draw(Graphics g,int id,int x,int y,byte flip)
    {
    	if (useImages) drawImage(g,id,x,y,flip);
        if (!useImages) drawCached(g,id,x,y,flip);
    }
    
    /**
     * With fl 1 the part is mirrored about x. For x=100, an offset of 5 and a width of 20, the
     * cell goes at 75 instead of 105, spanning 75..95.
     */
    public final void drawPart(Graphics g, int pid, int x, int y, byte fl)
    {
   		for (int ptr=partOffsets[pid];ptr<partOffsets[pid+1];ptr+=3)
    	{
    		int tf=readUnsigned(partData,ptr);
    		if (fl==1)
	    	draw(g,tf,x-readValue(partData,ptr+1)-getWidth(tf),y+readValue(partData,ptr+2),fl);
    		else
    	    	draw(g,tf,x+readValue(partData,ptr+1),y+readValue(partData,ptr+2),fl);
    		
    	}
    }

    /**
     * The entry's flip byte is XORed with aflip, so a pre-flipped entry drawn flipped comes out
     * plain. Returns -1 once a non-looping sequence has ended, otherwise the entry index.
     */
    public final int drawFrame(Graphics g,int num,long ms,int x,int y,byte aflip,boolean loop)
    {
    	int ptr=findFrame(num,ms,loop);
    	
    	byte fl=(byte)(sequenceData[ptr+2]^aflip);
        drawPart(g,sequenceData[ptr]&0xff,x,y,fl);
   
        if (ended) return -1;
        	else return frame;
    }
    
    public final void drawFrame(Graphics g,int num,long ms,int x,int y,boolean loop)
    {
    	drawFrame(g,num,ms,x,y,(byte)0,loop);
    }
    
    // DATA
    public byte[] spriteData;
    public short[] partOffsets;
    public byte[] partData;
    public short sequenceCount;
    public int[] sequenceTiming;
    public short[] sequenceOffsets;
    public byte[] sequenceData;
    
    public Image[] images;
    public boolean useImages;
    
    public int frame;
    public boolean ended;
   
    // WORKERS
    private int findFrame(int num,long ms,boolean loop)
    {
        ended=false;
        ms/=10;
        if (loop) ms%=sequenceTiming[num];
        else
        if (ms>=sequenceTiming[num]) { ms=sequenceTiming[num]; ended=true; }
        
        int q=0,mx=0;
        while(mx<ms)
        {
            int tml=sequenceData[sequenceOffsets[num]+q*3+1]&0xff;
            mx+=tml;
            if (mx<ms) q++;
        }
        
        frame=q;
        
        return sequenceOffsets[num]+q*3;
    }
	
	/**
	 * Capacity of pixelBuf in shorts, which resetBuffer enforces.
	 */
	public int bmax;
	public short[] pixelBuf = null;

	public int pixelBits;
	public int pixelsPerCell;

	public byte shifter;
	
	public byte[] pixels = null;
	public int cacheIndex[];
	public byte[] frameData;
	public int[] frameIndex;
	public int columns;
	
	/**
	 * Next free slot in pixelBuf for a private buffer.
	 */
	public int offs;
	
	public int mask;
	
	public static Vector instances;
	public short[] palette;
	
	private short[] currentBuffer;
	public byte frameCount;
	public byte currentFrame=0;
	public int spriteCount;
}
