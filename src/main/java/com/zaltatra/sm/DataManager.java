/*
 * Keeps the loaded board and one cached page, and maps edits onto them. Board setters raise
 * Settings.isDataModified, and saveBoard writes board.dat only while that flag is set. Reads go
 * through a stream that resolves only the listed data classes, and any failure turns into null.
 * Page files are named per id by Util; create, delete and reorder replace or drop the cached page.
 * Export and import copy the internal files directory to or from a folder under external
 * Documents, after a confirmation dialog.
 */
package com.zaltatra.sm;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatra.sm.DataBoard.PagePreview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DataManager {
	private DataBoard curBoard;
	private DataPage curPage;
	
	private static final String BOARD_DATA_FILE = "board.dat";
	private static final String EXP_DATA_FILE = "HandwritingNotesData";
	
	/**
	 * Class names the reader may resolve. Any other class named in a data file makes resolveClass
	 * throw InvalidClassException, and the load methods catch it and return null. A field of a new
	 * class type added to DataBoard or DataPage must be listed here, or its files no longer load.
	 */
	private static final Set<String> DATA_CLASSES = new HashSet<String>(Arrays.asList(
			DataBoard.class.getName(),
			DataBoard.PagePreview.class.getName(),
			DataPage.class.getName(),
			DataPage.Line.class.getName(),
			DataPage.Line.Pt.class.getName(),
			ArrayList.class.getName(),
			String.class.getName()));
	
	private static ObjectInputStream openDataStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!DATA_CLASSES.contains(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in data file");
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Must run before the board accessors, which dereference curBoard. A missing or unreadable
	 * board.dat yields a fresh board with no previews.
	 */
	public void load(){
		curBoard = loadBoard();
		if(curBoard == null){
			curBoard = new DataBoard();
			curBoard.isMigrated = false;
		}
	}
	
	
	public boolean isMigrated(){
		return curBoard.isMigrated;
	}
	
	/**
	 * Each board setter raises Settings.isDataModified so that the next saveBoard writes the
	 * change.
	 */
	public void setMigrated(){
		curBoard.isMigrated = true;
		Settings.isDataModified = true;
	}
	
	
	public String getIsUseFingerOffset(){
		return curBoard.sIsUseFingerOffset;
	}
	
	public void setIsUseFingerOffset(String s){
		curBoard.sIsUseFingerOffset = s;
		Settings.isDataModified = true;
	}
	
	public String getTheme(){
		return curBoard.sTheme;
	}
	public void setTheme(String s){
		curBoard.sTheme = s;
		Settings.isDataModified = true;
	}
	
	
	
	//Board Data
	
	public ArrayList<PagePreview> getPagePreviewArray(){
		return curBoard.getPageDataArray();
	}
	
	
	/**
	 * The new blank DataPage shares the preview's id and becomes the cached page. Nothing reaches
	 * its page file until savePage.
	 */
	public int createPage(){
		int i = curBoard.createPage();
		curPage = new DataPage();
		curPage.id = i;
		Settings.isDataModified = true;
		return i;
	}
	
	/**
	 * Removes the preview, the cached page, and the page and bitmap files named after the id.
	 * File.delete results are not checked, so a missing file does not stop the call.
	 */
	public void deletePage(int id){
		curBoard.deletePage(id);
		curPage = null;
		
		File file = new File(Util.getPageFileName(id));
		file.delete();
		
		file = new File(Util.getBmpFileName(id));
		file.delete();
		
		Settings.isDataModified = true;
	}
	
	public void deleteAllPages(){
		// The size is read once because each deletePage removes index 0 and shrinks the list;
		// three pages mean three calls on whatever is first.
		int size = Settings.data.getPagePreviewArray().size();
		for(int i=0; i<size; i++)
			deletePage(getPagePreviewArray().get(0).id);
	}
	
	public PagePreview getPagePreview(int id){
		 return curBoard.getPage(id);
	}
	
	public void putOnFront(int id){
		curBoard.putOnFront(id);
		// Clearing the cache makes the next getPage read the page from its file again.
		curPage = null;
		
		Settings.isDataModified = true;
	}
	
	public int getPenColor(){
		return curBoard.penColor;
	}
	public int getPenSize(){
		return curBoard.penSize;
	}
	public void setPenColor(int c){
		curBoard.penColor = c;
		Settings.isDataModified = true;
	}
	public void setPenSize(int c){
		curBoard.penSize = c;
		Settings.isDataModified = true;
	}
	
	
	//Page Data
	public DataPage getPage(int id){
		// A cache hit needs matching ids. Otherwise the file is loaded and replaces the cache, so
		// a failed load caches and returns null.
		if(curPage != null && curPage.id == id){
			return curPage;
		}else{
			curPage = loadPage( Util.getPageFileName(id) );
			return curPage;
		}
	}
	
	//Save current page
	public void savePage(int id){
		// Writes whatever getPage returns, so an id with neither a cached page nor a readable file
		// writes nothing.
		savePage( Util.getPageFileName(id), getPage(id) );
	}
	
	/**
	 * A failed write is shown to the user, as the legacy BoardData.saveObject does.
	 */
	private void savePage(String fileName, DataPage data){
		if(data == null)return;
		
		FileOutputStream fou = null;
		ObjectOutputStream os = null;

		try {
			fou = new FileOutputStream(fileName);
			os = new ObjectOutputStream(fou);
			os.writeObject(data);
		} catch (Exception e) {
			Toast.makeText(Settings.currentContext, "Cannot save the data", Toast.LENGTH_SHORT).show();
		}
		finally{
			// The object stream is closed first so that its buffered bytes are flushed into the
			// file stream before that stream closes.
			try{if(os != null)os.close();}catch(Exception ex){}
			try{if(fou != null)fou.close();}catch(Exception ex){}
		}
	}
	


	private DataPage loadPage(String fileName){
		FileInputStream f = null;
		ObjectInputStream is = null;
		DataPage data = null;

		try {
			f = new FileInputStream(fileName);
			is = openDataStream(f);
			// A missing file, a class outside DATA_CLASSES or a non-DataPage object all end in the
			// catch and leave data null.
			data = (DataPage) is.readObject();
		} catch (Exception e) {
		}
		finally{
			try{if(f != null)f.close();}catch(Exception ex){}
			try{if(is != null)is.close();}catch(Exception ex){}
		}

		return data;
	}
	
	/**
	 * Skips writing unless something set Settings.isDataModified. The flag is cleared only when
	 * the write went through, so a failed one is tried again; the closest alarm is then
	 * recomputed from the in-memory board.
	 */
	public void saveBoard(){
		if(Settings.isDataModified == false)return;
		
		FileOutputStream fou = null;
		ObjectOutputStream os = null;

		try {
			// MODE_PRIVATE places board.dat in the app's internal files directory, which runExport
			// copies out.
			fou = Settings.currentContext.openFileOutput(BOARD_DATA_FILE , Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fou);
			os.writeObject(curBoard);
			Settings.isDataModified = false;
		} catch (Exception e) {
		}
		finally{
			try{if(os != null)os.close();}catch(Exception ex){}
			try{if(fou != null)fou.close();}catch(Exception ex){}
		}
		
		Alarm a = new Alarm();
		a.loadClosestAlarm(Settings.currentContext, curBoard, false);
	}
	
	
	public DataBoard loadBoard(
	){

		FileInputStream f = null;
		ObjectInputStream is = null;
		DataBoard data = null;

		try {
			f = Settings.currentContext.openFileInput(BOARD_DATA_FILE);
			is = openDataStream(f);
			// Any failure returns null, which load() replaces with a new board.
			data = (DataBoard) is.readObject();
		} catch (Exception e) {
		}
		finally{
			try{if(f != null)f.close();}catch(Exception ex){}
			try{if(is != null)is.close();}catch(Exception ex){}
		}

		return data;
	}
	
	
	/**
	 * Only asks for confirmation. OK runs runImport and then closes this dialog, and Cancel just
	 * closes it.
	 */
	public void importBoard(Context c)
	{
		Dialog dialog = new Dialog(c, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.delete_page_dlg_layout);

		dialog.findViewById(R.id.root_layout).setBackgroundColor(Settings.getThemeDlgBgrColor(c));
		
		TextView tv = dialog.findViewById(R.id.text);
		tv.setText("Do you wish to import and replace all notes from external storage 'HandwritingNotesData' folder?  WARNING!!! ALL EXISTING NOTES WILL BE LOST");
		
		Button OK = dialog.findViewById(R.id.dialogButtonOK);
		OK.setTextColor( Settings.getThemeBgrColor(c));
		OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){	
				
				runImport(c);
				
				dialog.dismiss();
			}
		});

		Button Cancel = dialog.findViewById(R.id.dialogButtonCancel);
		Cancel.setTextColor( Settings.getThemeBgrColor(c));
		Cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	public void exportBoard(Context c)
	{
		Dialog dialog = new Dialog(c, R.style.CustomDialogTheme);
		dialog.setContentView(R.layout.delete_page_dlg_layout);

		dialog.findViewById(R.id.root_layout).setBackgroundColor(Settings.getThemeDlgBgrColor(c));
		
		TextView tv = dialog.findViewById(R.id.text);
		tv.setText("Do you wish to export all notes to external storage to 'HandwritingNotesData' folder?");
		
		Button OK = dialog.findViewById(R.id.dialogButtonOK);
		OK.setTextColor( Settings.getThemeBgrColor(c));
		OK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){	
				
				runExport(c);
				
				dialog.dismiss();
			}
		});

		Button Cancel = dialog.findViewById(R.id.dialogButtonCancel);
		Cancel.setTextColor( Settings.getThemeBgrColor(c));
		Cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	private void runExport(Context c ){
		try{
			// The folder sits under the app-specific external Documents directory, and mkdirs
			// creates it when absent. If getExternalFilesDir returns null, as when storage is
			// unavailable, the exception reaches the catch and shows the error toast.
			File targetLocation = new File( c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + EXP_DATA_FILE);
			targetLocation.mkdirs();
			// The source is the internal files directory, which holds board.dat;
			// Util.copyDirectory does the copying.
			File sourceLocation = c.getFilesDir();
			Util.copyDirectory(sourceLocation, targetLocation);
			Toast.makeText(c, "Export was successfull", Toast.LENGTH_LONG).show();
		}catch(Exception ex){
			ex.printStackTrace();
			Toast.makeText(c, "Oops! Something went wrong", Toast.LENGTH_LONG).show();
		}
	}
	
	
	private void runImport(Context c ){
		try{
			File sourceLocation = new File(c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/" + EXP_DATA_FILE);
			File targetLocation = c.getFilesDir();
			// curBoard still holds the board loaded before the copy. The OK button therefore ends
			// the process with System.exit(0), so the next launch's load() reads the imported
			// board.dat.
			Util.copyDirectory(sourceLocation, targetLocation);

			Dialog dialog = new Dialog(c, R.style.CustomDialogTheme);
			dialog.setContentView(R.layout.ok_dlg_layout);
			dialog.findViewById(R.id.root_layout).setBackgroundColor(Settings.getThemeDlgBgrColor(c));
			TextView tv = dialog.findViewById(R.id.text);
			tv.setText("Your Notes were successfully restored. You need to restart the application.");
			Button OK = dialog.findViewById(R.id.dialogButtonOK);
			OK.setTextColor( Settings.getThemeBgrColor(c));
			OK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v){
					dialog.dismiss();
					System.exit(0);
				}
			});
			dialog.show();
		}catch(Exception ex){
			ex.printStackTrace();
			Toast.makeText(c, "Oops! Something went wrong", Toast.LENGTH_LONG).show();
		}
	}
	
}
