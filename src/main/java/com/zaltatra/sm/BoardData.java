package com.zaltatra.sm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class holds main properties of the project to persist them
 */
public class BoardData implements Serializable
{
    private static final long serialVersionUID = 1L;    
    
    /**
     * Private internal file holding the whole serialized board.
     */
    private static final String DATA_FILE = "HwrNotes.dat";
	
	/**
	 * Null until the first page is created or a board is loaded. getIndexById, getPage and
	 * deleteAllPages dereference it without checking.
	 */
	private ArrayList<PageData>	arrPageData = null;//an array of data on PageData 

	public int penColor = Color.BLACK;
	public int penSize = 2;
	public boolean isUseFingerOffset = false;	
	
	/**
	 * Changing field types or removing fields breaks reading files saved with serialVersionUID 1;
	 * the spare string fields let new values be added without that.
	 */
	public String sIsUseFingerOffset = "";
	public String sTheme = "";
	public String reserved_3 = "";
	public String reserved_4 = "";	
	public String reserved_5 = "";   
    
//---------------------------------------------------------------------------------------------
	public BoardData() 
	{						
	}	
//---------------------------------------------------------------------------------------------
	/**
	 * Create a new page
	 */
	public int createPage()
	{
		PageData data = new PageData();
				
		//find a free id to assign to a new page
		data.id = generateId();
				
		//get lastly created page position and set position for a new page
		Point xy = getLastPagePos();
		// Cascades each new page 50 px from the last one, stepping back when the next step plus a
		// quarter of the screen would pass the edge. For example, with SCREEN_X 800 and last x
		// 650, 650 + 50 + 200 > 800, so x becomes 600.
		if (xy.x + Settings.PAGES_OFFSET + Settings.SCREEN_X/Settings.ZOOM_FACTOR > Settings.SCREEN_X)
		{
			xy.x -= Settings.PAGES_OFFSET;
		}
		else
		{
			xy.x += Settings.PAGES_OFFSET;
		}
			
		if (xy.y + Settings.PAGES_OFFSET + Settings.SCREEN_Y/Settings.ZOOM_FACTOR > Settings.SCREEN_Y)
		{
			xy.y -= Settings.PAGES_OFFSET;
		}
		else
		{
			xy.y += Settings.PAGES_OFFSET;
		}		
		data.pagePosX = xy.x;
		data.pagePosY = xy.y;
			
		if (arrPageData == null) arrPageData = new ArrayList<>();

		arrPageData.add(data);
					
		return data.id;
	}//createPage()
	
	//--- delete page ---
	/**
	 * Delete a page
	 */
	public void deletePage(int id)
	{		
		int index = getIndexById(id);
		if (index >= 0)
		{
			arrPageData.remove(index);
		}
	}
	
	//--- delete page ---
	/**
	 * Delete all pages
	 */
	public void deleteAllPages()
	{		
		arrPageData.clear();
		Settings.isDataModified = true;
	}
	
//---------------------------------------------------------------------------------------------	
	public void putOnFront(int id)
	{				
		int index = getIndexById(id);
		if (index >= 0)
		{
			// Moving the page last makes it draw on top and keeps the others in their order.
			arrPageData.add(arrPageData.remove(index));
		}
	}
	
//---------------------------------------------------------------------------------------------
    private int getIndexById(int id)
    {    	 	
    	//find item with specified id
		PageData data;
		int length = arrPageData.size();
		for (int i = 0; i < length; i++)
		{
			data = arrPageData.get(i);			
			if (data.id == id)
			{
				return i;//found
			}
		}
		
		return -1;//not found
    }

//--------------------------------------------------------------------------------------------- 
	public PageData getPage(int id)
	{
		//find item with specified id
		for (PageData data : arrPageData)
		{			
			if (data.id == id)
			{
				return data;//found			
			}
		}
		
		return null;
	}
	
//--------------------------------------------------------------------------------------------- 
	public ArrayList<PageData> getPageDataArray()
	{
		return arrPageData;
	}	
	
//---------------------------------------------------------------------------------------------	
    private int generateId()
    {    	 	
    	//next id after the largest one in use
    	int id = 0;
    	
    	if (arrPageData != null && arrPageData.size() > 0)
        {
	    	for (PageData pageData : arrPageData)
	    	{
	    		// Gives max id + 1, or 0 for an empty list. Ids of deleted top pages can be
	    		// reused.
	    		if (pageData.id >= id) 
	    		{
	    			id = pageData.id + 1;
	    		}	    		
	    	}
        }
		
		return id;
    }
    
//---------------------------------------------------------------------------------------------
	//Method returns Point with coordinates of the last page
    private Point getLastPagePos()
    {
    	Point pnt = new Point(0, 0);
  
    	if (arrPageData != null && arrPageData.size() > 0)
    	{
    		pnt.x = arrPageData.get(arrPageData.size() - 1).pagePosX;
    		pnt.y = arrPageData.get(arrPageData.size() - 1).pagePosY;
    	}
    	
    	return pnt;
    }

//=============================================================
    /**
     * Method used for serialization
     */
	public static boolean saveObject(Context context, BoardData objToSave)
	{		
		FileOutputStream os = null;
		ObjectOutputStream oos = null;
        try   
        {
        	os = context.openFileOutput(DATA_FILE, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(os); 
            oos.writeObject(objToSave);
        }   
        catch(Exception e)
        {
        	// Failure still resets isDataModified, so the same changes are not retried
        	// automatically.
        	Toast.makeText(Settings.currentContext, "Cannot save the data", Toast.LENGTH_SHORT).show();              
        	Settings.isDataModified = false;
            return false;  
        }   
        
        finally//close output streams on both try and exception
        {
			try
            {
				if(oos != null) oos.close();
				if (os != null) os.close();
            }
			catch(Exception e) {}
        }    
        
		Settings.isDataModified = false;
        return true;     
	}	

//---------------------------------------------------------------------------------------------
	public static BoardData getObject(Context context) 
	{		
		// Returns null when the file is missing, unreadable or of an incompatible class.
		BoardData obj = null;
		
		FileInputStream is = null;
		ObjectInputStream ois = null;	    
        try   
        {
        	is = context.openFileInput(DATA_FILE);
            ois = new ObjectInputStream(is);
            obj = (BoardData)ois.readObject();
        }          
        catch(Exception e)//file doesn't exist or cannot be read
        {                
        }  
         
        //close input streams on both try and exception
        try
        {
			if (is != null) is.close();
			if(ois != null) ois.close();
        }
        catch(Exception e) {}         
         
        return obj;        
	}	
}//Class BoardData
