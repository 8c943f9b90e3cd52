/*
 * Holds the board-wide state that is serialized as one object: pen color and size, string
 * settings, a migration flag and an ordered list of page previews. New pages get an id one above
 * the highest in use and a position stepped diagonally from the last preview. Deletion and
 * reordering find pages by id with a linear scan.
 */
package com.zaltatra.sm;

import android.graphics.Color;
import android.graphics.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class DataBoard implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean isMigrated = false;
	
	public int penColor = Color.BLACK;
	public int penSize = 2;
	
	public String sIsUseFingerOffset = "";
	public String sTheme = "";
	public String sAlarmPopup = "0";
	public String reserved_2 = "";
	public String reserved_3 = "";
	
	public ArrayList<PagePreview> arrPagePreview = null;

	
	
	public class PagePreview implements Serializable{
		
		private static final long serialVersionUID = 1L;
		public int id;
		public int pagePosX;
		public int pagePosY;
		public String alarmDT = "";
		
		public String reserved_2 = "";
		public String reserved_3 = "";
	};
	
	public int createPage(){
		PagePreview s = new PagePreview();
		s.id = generateId();
		Point pos = getLastPagePos();
		// Steps PAGES_OFFSET right unless a page SCREEN_X/ZOOM_FACTOR wide would then pass
		// SCREEN_X, in which case it steps left. For example, with offset 20, width 1000 and zoom
		// 4, a last x of 800 gives 800+20+250 > 1000, so x becomes 780. The next line applies the
		// same rule vertically.
		if(pos.x + Settings.PAGES_OFFSET + Settings.SCREEN_X/Settings.ZOOM_FACTOR > Settings.SCREEN_X) s.pagePosX = pos.x - Settings.PAGES_OFFSET; else s.pagePosX = pos.x + Settings.PAGES_OFFSET;
		if(pos.y + Settings.PAGES_OFFSET + Settings.SCREEN_Y/Settings.ZOOM_FACTOR > Settings.SCREEN_Y) s.pagePosY = pos.y - Settings.PAGES_OFFSET; else s.pagePosY = pos.y + Settings.PAGES_OFFSET;
		
		if( arrPagePreview == null)
			arrPagePreview = new ArrayList<PagePreview>();
		
		arrPagePreview.add(s);
		return s.id;
	}
	
	public void deletePage(int id 
			) {
		int index = getIndexById(id);
		if(index >= 0){
			arrPagePreview.remove(index);
		}
	}
	
	public void putOnFront(int id){
		int index = getIndexById(id);
		if(index < 0)return;
		// Bubbles the page to the last index while the pages after it keep their order: [A,B,C,D]
		// with B gives [A,C,D,B].
		for(int i=index; i< arrPagePreview.size()-1; i++){
			Collections.swap(arrPagePreview, i, i+1);
		}
	}
	
	private int getIndexById(int id){
		for(int i=0; i< arrPagePreview.size(); i++){
			if(arrPagePreview.get(i).id == id){
				return i;
			}
		}
		return -1;
	}
	
	public PagePreview getPage(int id){
		for(PagePreview p : arrPagePreview){
			if(p.id == id){
				return p;
			}
		}
		return null;
	}
	
	public ArrayList<PagePreview> getPageDataArray(){
		return arrPagePreview;
	}
	
	/**
	 * Ids {0,3,1} give 4, and an empty or null list gives 0. Deleting the highest page frees its
	 * id for reuse.
	 */
	private int generateId(){
		int id = 0;
		if(arrPagePreview != null && arrPagePreview.size() > 0)
			for(PagePreview h : arrPagePreview){
				if(h.id >= id){
					id = h.id+1;
				}
			}
		return id;
	}
	
	/**
	 * Gives (0,0) when there is no page yet.
	 */
	private Point getLastPagePos(){
		Point p = new Point(0,0);
		if(arrPagePreview != null && arrPagePreview.size() > 0){
			p.x = arrPagePreview.get(arrPagePreview.size()-1).pagePosX;
			p.y = arrPagePreview.get(arrPagePreview.size()-1).pagePosY;
		}
		return p;
	}

}
